// Stand-in for the channel's sign-in and billing SDK (com.kyzh.sdk2): plain success / error
// answer (role upload, account deregistration).
package com.kyzh.sdk2.listener;

public interface GuestLoginListener {
    void success();

    void error(String errorMsg);
}
