package com.quatavan.android.utils;

import android.util.Log;

/**
 * The SDK's log. The tag carries the calling class and method; a message with no arguments is
 * logged as it is, since URLs may hold '%'.
 */
public class YWLogger {
    private static final String TAG = "QuataVan";

    private static String format(String msg, Object... args) {
        if (msg == null) return "";
        // A null msg logs as empty text.
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }

    private static String caller() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // [0] is caller() itself, [1] the public log method and [2] its caller. caller() must be
        // called directly from the log methods, or the tag names the wrong class.
        StackTraceElement e = trace.length > 2 ? trace[2] : trace[trace.length - 1];
        String cls = e.getClassName();
        // For example, "com.quatavan.android.utils.LoginCache" gives "LoginCache.getAccounts: ".
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName() + ": ";
    }

    public static void d(String msg, Object... args) {
        Log.d(TAG, caller() + format(msg, args));
    }

    public static void w(Throwable e) {
        Log.w(TAG, caller(), e);
    }

    public static void w(Throwable e, String msg, Object... args) {
        Log.w(TAG, caller() + format(msg, args), e);
    }

    public static void e(Throwable e) {
        Log.e(TAG, caller(), e);
    }

    public static void e(Throwable e, String msg, Object... args) {
        Log.e(TAG, caller() + format(msg, args), e);
    }

    /**
     * Logs the call stack that led here.
     */
    public static void track() {
        // The Throwable is never thrown. It only carries the stack.
        Log.d(TAG, caller(), new Throwable("track"));
    }
}
