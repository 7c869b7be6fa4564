package com.quatavan.android.error;

import com.quatavan.android.data.ApiResponse;

/**
 * A server answer whose code is not success. The message is the answer's msg, shown to the user.
 */
public class YWResponseException extends Throwable {
    /**
     * This extends Throwable, not Exception, so a catch of Exception does not catch it. The full
     * answer stays reachable through getResponse.
     */
    private final ApiResponse response;

    public YWResponseException(ApiResponse response) {
        // response must not be null. Its msg becomes the exception's message.
        super(response.getMessage());
        this.response = response;
    }

    public ApiResponse getResponse() {
        return response;
    }
}
