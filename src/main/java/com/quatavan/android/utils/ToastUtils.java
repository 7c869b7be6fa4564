/*
 * Shows one styled toast at a time on the main thread. All three public methods lead into
 * displayToast. When displayToast is called off the main thread, it hands the call to the main
 * thread through YWUtils.mainThread and showToast, which come back into it. On the main thread it
 * builds a white-on-dark TextView, cancels the toast held in the shared currentToast, and shows a
 * new one in its place.
 */
package com.quatavan.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.quatavan.android.R;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;

class ToastUtils {

    /** 当前展示的 toast */
    private static Toast    currentToast;

    public static void showToast(String message, int duration) {
        displayToast(message, duration);
    }

    public static void showLongToast(String message) {
        displayToast(message, Toast.LENGTH_LONG);
    }

    public static void showShortToast(String message) {
        displayToast(message, Toast.LENGTH_SHORT);
    }

    private static void displayToast(String message, int duration) {
        // Off the main thread nothing is built here; the same message and duration are sent to the
        // main thread, where this check passes.
        if (!YWUtils.isMainThread()) {
            YWUtils.mainThread(new YWUtils.Worker() {
                @Override
                public void onRunning() throws Throwable {
                    ToastUtils.showToast(message, duration);
                }
            });
            return;
        }

        // 获取全局上下文
        Context ctx = SdkCore.getApplication();
        // If the message or the application context fails YWUtils.isNotEmpty, the method returns
        // without showing anything.
        if (!YWUtils.isNotEmpty(message) || !YWUtils.isNotEmpty(ctx)) {
            return;
        }

        // Vertical padding is 8sp in pixels and horizontal padding is twice that, so a value of p
        // gives left and right padding of 2p.
        final int padding = YWUtils.spToPx(8.0F);

        TextView textView = new TextView(ctx);
        textView.setBackground(ctx.getDrawable(R.drawable.quatavan_r8_black75));
        // The 16sp pixel size is multiplied by the stored system font scale; the PX unit stops
        // TextView from scaling it again.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, YWUtils.spToPx(16.0F) * SdkStore.getSysFontScale());
        textView.setPadding(padding * 2, padding, padding * 2, padding);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setText(message);

        // 关闭上个 toast
        if (YWUtils.isNotEmpty(currentToast)) {
            // Cancels the previous toast so that a new message replaces it right away instead of
            // waiting behind it.
            currentToast.cancel();
        }

        // 重新展示 toast
        currentToast = new Toast(ctx);
        // Lifted from the bottom by a fifth of the screen height; for example, a 2000 px screen
        // gives a 400 px offset.
        currentToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0, YWUtils.getScreenHeight() / 5);
        currentToast.setDuration(duration);
        currentToast.setView(textView);
        currentToast.show();
    }

    public ToastUtils() {}

}
