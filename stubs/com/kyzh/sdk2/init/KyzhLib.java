// Stand-in for the channel's sign-in and billing SDK (com.kyzh.sdk2): answers at once on the
// caller's thread. init, role upload and logout succeed; login answers a per-install open id and a
// fresh token; a payment answers unpaid (error) unless a test called setNextPaymentPaid(true)
// first. raiseAccountSwitch() / raiseLogoff() let a test raise what the channel's own UI would.
package com.kyzh.sdk2.init;

import android.app.Activity;

import com.kyzh.sdk2.listener.AccountListener;
import com.kyzh.sdk2.listener.GuestLoginListener;
import com.kyzh.sdk2.listener.InitListener;
import com.kyzh.sdk2.listener.LogoutListener;
import com.kyzh.sdk2.listener.PayListener;

import java.util.UUID;

public class KyzhLib {
    private static final String OPEN_ID = "kyzh_" + UUID.randomUUID().toString().replace("-", "");
    private static LogoutListener changeAmountListener;
    private static GuestLoginListener logoffListener;
    private static boolean nextPaymentPaid;

    public static void init(Activity activity, String appId, String loginKey, String payKey,
                            boolean landscape, boolean debug, InitListener listener) {
        listener.success();
    }

    /** Keeps the listener told of an account switch made in the channel's UI. */
    public static void setChangeAmountListener(LogoutListener listener) {
        changeAmountListener = listener;
    }

    /** Keeps the listener told of an account deregistered in the channel's UI. */
    public static void LogoffAmount(GuestLoginListener listener) {
        logoffListener = listener;
    }

    public static void startLogin(AccountListener listener) {
        listener.success(OPEN_ID, UUID.randomUUID().toString().replace("-", ""));
    }

    public static void pushRoleInfo(String roleName, String roleId, String roleLevel, String rolePower,
                                    String serverId, String serverName, GuestLoginListener listener) {
        listener.success();
    }

    /** Answers paid only when a test set the next payment paid; the setting is used up. */
    public static void startPay(Activity activity, String orderId, String serverId, String money,
                                String roleId, String cpOrderId, PayListener listener) {
        boolean paid = nextPaymentPaid;
        nextPaymentPaid = false;
        if (paid) {
            listener.success(cpOrderId);
        } else {
            listener.error("Payment not completed");
        }
    }

    public static void logOut(LogoutListener listener) {
        listener.success();
    }

    public static void openFloatingView(Activity activity) {
    }

    public static void closeFloatingView(Activity activity) {
    }

    /** Test hook: the next startPay answers paid (once). */
    public static void setNextPaymentPaid(boolean paid) {
        nextPaymentPaid = paid;
    }

    /** Test hook: raises an account switch to the kept listener, if any. */
    public static void raiseAccountSwitch() {
        if (changeAmountListener != null) changeAmountListener.success();
    }

    /** Test hook: raises an account deregistration to the kept listener, if any. */
    public static void raiseLogoff() {
        if (logoffListener != null) logoffListener.success();
    }
}
