/*
 * Wraps a response body as a JSONObject and reads its envelope: success is a "code" of 1, the
 * developer message is "msg", and the payload is the "data" object.
 */
package com.quatavan.android.data;

import com.quatavan.android.utils.YWLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:Api返回的json
 */
public class ApiResponse extends JSONObject implements HttpResult {
    /**
     * 状态码成功
     */
    private static final int CODE_SUCCESS = 1;

    public ApiResponse(String json) throws JSONException {
        super(json);
    }

    /**
     * 获取错误码（用于判断）
     *
     * @return 判断返回值是否成功
     */
    public boolean isSuccess() {
        try {
            // A missing or non-integer code is logged and counts as failure instead of throwing.
            return getInt("code") == CODE_SUCCESS;
        } catch (JSONException e) {
            YWLogger.e(e);
            return false;
        }
    }

    /**
     * 获取开发者用提示信息
     *
     * @return 异常提示信息
     */
    public String getMessage() {
        try {
            return getString("msg");
        } catch (JSONException e) {
            YWLogger.e(e);
            return "";
        }
    }

    /**
     * 获取业务结果数据
     *
     * @return 数据
     */
    public JSONObject getData() throws JSONException {
        // Unlike the two methods above, a missing or non-object "data" throws JSONException to the
        // caller.
        return getJSONObject("data");
    }
}
