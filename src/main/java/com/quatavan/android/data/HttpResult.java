package com.quatavan.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A checked server answer, as the register dialogs hold it (ApiResponse).
 */
public interface HttpResult {
    /**
     * The answer's msg
     */
    String getMessage();

    /**
     * The answer's data object
     */
    JSONObject getData() throws JSONException;
}
