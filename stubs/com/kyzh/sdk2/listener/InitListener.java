// Stand-in for the channel's sign-in and billing SDK (com.kyzh.sdk2): answer to KyzhLib.init.
package com.kyzh.sdk2.listener;

public interface InitListener {
    void success();

    void error();
}
