// Stand-in for the channel's sign-in and billing SDK (com.kyzh.sdk2): answer to KyzhLib.startPay.
package com.kyzh.sdk2.listener;

public interface PayListener {
    /** The order {@code cpOrderId} was paid. */
    void success(String cpOrderId);

    void error(String errorMsg);
}
