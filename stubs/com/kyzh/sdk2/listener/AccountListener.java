// Stand-in for the channel's sign-in and billing SDK (com.kyzh.sdk2): answer to KyzhLib.startLogin.
package com.kyzh.sdk2.listener;

public interface AccountListener {
    /** Signed in as {@code openId}, with a fresh session {@code token}. */
    void success(String openId, String token);

    void error(String errorMsg);
}
