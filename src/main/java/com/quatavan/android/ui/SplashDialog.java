/*
 * Shows a full-screen splash image for two seconds, then notifies the platform, dismisses itself
 * and runs the stored callback. showSplash runs the callback at once if SdkStore says a splash was
 * already shown. Otherwise it stores the callback in a static field, builds a dialog using the
 * portrait or landscape drawable found by name, displays it and cancels any previous splash.
 * display marks the splash as shown; if no drawable was found, it runs the finish step at once
 * instead of showing.
 */
package com.quatavan.android.ui;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;

public class SplashDialog extends BaseDialog implements Runnable {
    /**
     * Delay in milliseconds between the dialog showing and run().
     */
    private static final long DISPLAY_DURATION_MS = 2_000;
    private static Runnable onDismissCallback;
    private static SplashDialog current;

    private SplashDialog() {
        int resId;
        if (YWUtils.isPortrait()) {
            // getIdentifier returns 0 when the drawable does not exist. The content view then
            // stays unset, and display skips straight to run().
            resId = getDrawableId("quatavan_splash_port");
        } else {
            resId = getDrawableId("quatavan_splash_land");
        }
        if (resId != 0) {
            setContentView(createImageView(resId));
        }
    }

    private int getDrawableId(String name) {
        return getContext().getResources().getIdentifier(name, "drawable", getContext().getPackageName());
    }

    public static void showSplash(Runnable callback) {
        if (SdkStore.isSplashShown()) {
            if (YWUtils.isNotEmpty(callback)) {
                callback.run();
            }
            return;
        }
        if (YWUtils.isNotEmpty(callback)) {
            // A null callback leaves any earlier stored callback in place.
            onDismissCallback = callback;
        }
        SplashDialog dialog = new SplashDialog();
        dialog.display();
        // The previous splash is cancelled after the new one is displayed; its onCancel removes
        // its pending run.
        if (YWUtils.isNotEmpty(current)) {
            current.cancel();
        }
        current = dialog;
    }

    public static boolean isSplashShowing() {
        return YWUtils.isNotEmpty(current) && current.isShowing();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Removing the pending run keeps a cancelled splash from reaching run() and firing the
        // callback.
        getContentView().removeCallbacks(this);
        super.onCancel(dialog);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The two-second timer starts only once the dialog is actually on screen.
        getContentView().postDelayed(this, DISPLAY_DURATION_MS);
    }

    @Override
    public void run() {
        YWLogger.d("[onSplash] closed.");
        SdkCore.getPlatform().showSplash();
        dismiss();
        if (YWUtils.isNotEmpty(onDismissCallback)) {
            onDismissCallback.run();
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // The given params are replaced, so the content always fills the dialog.
        super.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private View createImageView(int resId) {
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(resId);
        return imageView;
    }

    @Override
    public void display() {
        // The flag is set before showing, so any later showSplash call runs its callback directly.
        SdkStore.getInstance().setSplashShown(true);
        if (YWUtils.isNotEmpty(getContentView())) {
            YWLogger.d("[onSplash] showing...");
            super.display();
        } else {
            run();
        }
    }
}
