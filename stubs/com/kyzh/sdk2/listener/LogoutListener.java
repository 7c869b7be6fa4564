// Stand-in for the channel's sign-in and billing SDK (com.kyzh.sdk2): answer to a logout or an
// account switch.
package com.kyzh.sdk2.listener;

public interface LogoutListener {
    void success();

    void error(String errorMsg);
}
