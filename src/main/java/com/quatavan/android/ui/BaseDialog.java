/*
 * Full-screen base dialog that binds to the activity ActivityTracker reports as current and turns
 * the window into a transparent, title-less, immersive surface. It registers itself as its own
 * cancel, dismiss and show listener. Subclasses set content through setContentView, which wraps
 * the view in one reused FrameLayout and looks up optional close, title and message views by id.
 * Showing passes false to SdkCore.notifyFloating, and hiding or dismissing passes
 * SdkStore.isLoggedIn. The static current field lets each newly shown dialog dismiss the one
 * before it. The @JavascriptInterface methods are reachable from page script and post their UI
 * work to the main thread.
 */
package com.quatavan.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.quatavan.android.R;
import com.quatavan.android.core.ActivityTracker;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.core.QuataVanApi;
import com.quatavan.android.utils.LoginCache;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;

import java.lang.reflect.Field;
import java.util.Objects;

/*
 * 弹窗基类
 * */
public abstract class BaseDialog extends Dialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener, DialogInterface.OnShowListener, View.OnClickListener {
    /**
     * The dialog shown most recently. onShow sets it, the next dialog's onShow reads it, and
     * YWUIFloating.show reads it to refuse showing while it is still up. Being static, it keeps
     * pointing at a dialog until another one shows.
     */
    public static BaseDialog current;

    /**
     * Created once on the main looper and shared by every instance through getUiHandler.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private FrameLayout container;
    private View contentView;
    private ImageView close;
    private TextView titleView;
    private TextView messageView;

    public BaseDialog() {
        this(R.style.quatavan_dialog_base);
    }

    public BaseDialog(int styleResId) {
        // A current activity must exist, and the window must exist right after super; otherwise
        // requireNonNull throws before any styling is applied.
        super(ActivityTracker.getCurrentActivity(), styleResId);
        Window window = Objects.requireNonNull(getWindow());
        // requestWindowFeature inside applyWindowStyle has to run before any content is set, which
        // is why it happens in the constructor.
        applyWindowStyle(window);
        this.setCanceledOnTouchOutside(true);
        this.setOnDismissListener(this);
        this.setOnCancelListener(this);
        this.setOnShowListener(this);
        // close is still null here, so this call only sets the cancel behaviour. setContentView
        // does not reapply it to the close view it finds later.
        setCancelable(true);
    }

    public void applyWindowStyle(Window window) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
        // The attributes are read, adjusted by applyLayoutParams, then written back, so an
        // override of applyLayoutParams decides the final window size and flags.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        applyLayoutParams(layoutParams);
        window.setAttributes(layoutParams);//设置窗口属性
    }

    public int getDialogWidth() {
        // Takes the shorter screen side, caps it at 480 dp, then subtracts 64 dp. With dpToPx(480)
        // = 960 and dpToPx(64) = 128, a 1080x2340 screen gives min(1080, 960) - 128 = 832.
        final int max = YWUtils.dpToPx(480);
        int width = Math.min(YWUtils.getScreenHeight(), YWUtils.getScreenWidth());
        return Math.min(width, max) - YWUtils.dpToPx(64);
    }

    public int getDialogHeight() {
        // Caps only the screen height, not the shorter side. With the same numbers, a height of
        // 2340 gives 960 - 128 = 832, and a landscape height of 700 gives 572.
        final int max = YWUtils.dpToPx(480);
        return Math.min(YWUtils.getScreenHeight(), max) - YWUtils.dpToPx(64);
    }

    /**
     * Side of a square dialog.
     */
    public int getDialogSize() {
        // Tied to getDialogWidth, so a subclass that overrides the width changes the square side
        // too.
        return getDialogWidth();
    }

    /**
     * The main-looper handler all dialogs share.
     */
    public Handler getUiHandler() {
        return uiHandler;
    }

    public void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        // The window always fills the screen, so any smaller box has to come from the content
        // view's own size.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;//设置宽度
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;//设置高度
        // Assigns rather than ORs, so every flag already on these params is replaced by this pair.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;//允许窗口全屏显示
        // The cutout mode is set by reflection. Where the field does not exist, getDeclaredField
        // throws, a warning is logged, and the window keeps its default cutout behaviour.
        try {
            Field field = layoutParams.getClass().getDeclaredField("layoutInDisplayCutoutMode");
            field.setAccessible(true);
            field.set(layoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        } catch (Throwable e) {
            YWLogger.w(e, "Reflection shaped screen attribute error");
        }
    }

    @Override
    public void setContentView(@NonNull View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with a null parent, so root layout params in the XML are dropped and the view
        // fills the container.
        setContentView(View.inflate(getContext(), layoutResID, null));
    }

    @Override
    public void setContentView(@NonNull View view, ViewGroup.LayoutParams params) {
        contentView = view;
        // The container is created on the first call only. Later calls just replace its child, so
        // the same FrameLayout stays the window content.
        if (YWUtils.isEmpty(getContainer())) {
            container = new FrameLayout(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            super.setContentView(container, layoutParams);
        }
        getContainer().removeAllViews();
        getContainer().addView(view, params);
        // Looked up after the new view is attached. Each one is null when the layout lacks that
        // id, and the setters below then do nothing.
        close = findViewById(R.id.ywClose);
        titleView = findViewById(R.id.ywTitle);
        messageView = findViewById(R.id.ywMessage);
        YWUtils.setSafeClickListener(close, this);
    }

    public FrameLayout getContainer() {
        return container;
    }

    public <V extends View> V getContentView() {
        return (V) contentView;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // Until setContentView has found a close view, this changes only whether the dialog can be
        // cancelled.
        if (YWUtils.isNotEmpty(close)) {
            close.setVisibility(cancelable ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitle(String title) {
        if (YWUtils.isNotEmpty(titleView)) {
            titleView.setText(YWUtils.fmtNull(title));
        }
    }

    public void setMessage(String message) {
        if (YWUtils.isNotEmpty(messageView)) {
            // A message that isNotEmpty rejects hides the view rather than leaving a blank line.
            if (YWUtils.isNotEmpty(message)) {
                messageView.setText(YWUtils.fmtNull(message));
                messageView.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setMessageText(String message) {
        setMessage(message);
    }

    /**
     * The one show entry under the names callers use. Each name passes on to the next, so the
     * override of any of them is reached: showIfNeeded, display, login, start, prepare, open,
     * createAndShow.
     */
    public void showIfNeeded() { display(); }

    public void display() { login(); }

    public void login() { start(); }

    public void start() { prepare(); }

    public void prepare() { open(); }

    /**
     * Every name in the chain above, and each alias below, ends at createAndShow.
     */
    public void open() { createAndShow(); }

    /**
     * Other names for open().
     */
    public void refreshOnShow() { open(); }

    public void loadInitialUrl() { open(); }

    public void startUpload() { open(); }

    public void logout() { open(); }

    public void createAndShow() {
        // super.show() bypasses this class's show override, so the floating notice comes from the
        // onShow listener instead. Any exception is logged and swallowed, and the dialog then
        // stays unshown.
        try {
            super.create();
            super.show();
        } catch (Throwable e) {
            YWLogger.w(e);
        }
    }

    @Override
    public void show() {
        super.show();
        // Runs only when show() is called directly; onShow then repeats the same call.
        SdkCore.getInstance().notifyFloating(false);
    }

    @Override
    public void hide() {
        // Dialog.hide does not fire the dismiss listener, so this is where a hidden dialog
        // restores the floating state from the login state.
        SdkCore.getInstance().notifyFloating(SdkStore.isLoggedIn());
        super.hide();
    }

    @Override
    public void dismiss() {
        try {
            // Exceptions thrown while dismissing are logged and swallowed, so callers need no
            // guard.
            super.dismiss();
        } catch (Throwable e) {
            YWLogger.e(e);
        }
    }

    /**
     * Nothing extra is needed on cancel: cancelling also dismisses, so onDismiss does the cleanup.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        SdkCore.getInstance().notifyFloating(SdkStore.isLoggedIn());
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Keeps a single dialog visible. A previous current that is still showing is dismissed
        // first, and its onDismiss notifies with the login state before the false notice that
        // follows.
        if (YWUtils.isNotEmpty(current) && current.isShowing()) {
            current.dismiss();
        }
        current = this;
        SdkCore.getInstance().notifyFloating(false);
        if (YWUtils.isNotEmpty(getWindow())) {
            getWindow().getDecorView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close view is routed here; a click on it cancels the dialog, which also
        // dismisses it.
        if (v.getId() == R.id.ywClose) {
            cancel();
        }
    }

    @JavascriptInterface
    @Keep
    public void copyTextJS(final String text) {
        YWLogger.d("%s", text);
        // Page-script calls arrive off the main thread, so the clipboard and toast work is posted
        // through YWUtils.mainThread.
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                YWUtils.copyToClipboard(text);
                YWUtils.shortToast(getStringRes(R.string.quatavan_copy_success));
            }
        });
    }

    @JavascriptInterface
    @Keep
    public void openUrlByBrowserJS(final String url) {
        YWLogger.d("%s"+ url);
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                YWUtils.openUrl(url);
            }
        });
    }

    @JavascriptInterface
    @Keep
    public void changeAccountJS() {
        YWLogger.d("");
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                // Logout runs before dismiss, so the dismiss notice reads SdkStore.isLoggedIn as
                // it stands after onLogout.
                QuataVanApi.getInstance().onLogout();
                dismiss();
            }
        });
    }

    @JavascriptInterface
    @Keep
    public void onPwdChangeJS(String oldPwd, String newPwd) {
        // Runs on the page-script thread without posting. It needs a stored login result with an
        // account, and the cache receives BRNative.e of the new password under that user name.
        String userName = SdkStore.getLoginResult().getAccount().getUserName();
        YWLogger.d("%s %s %s", userName, userName, "******");
        LoginCache.savePassword(userName, BRNative.e(newPwd));
    }

    @JavascriptInterface
    @Keep
    public void exitWebViewJS() {
        YWLogger.d("");
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                // Calls Dialog.dismiss directly, skipping this class's dismiss override and its
                // exception guard; onDismiss still fires.
                BaseDialog.super.dismiss();
            }
        });
    }

    @JavascriptInterface
    @Keep
    public void bindIdentifyJS() {
        YWLogger.d("");
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                // If this dialog is still current and showing, the new dialog's onShow dismisses
                // it.
                new IdentifyDialog().createAndShow();
            }
        });
    }

    public static String getStringRes(@StringRes int strRes, Object... formatArgs) {
        // Resolves through the application context, so no dialog instance is needed; formatArgs
        // are applied as format arguments to the string.
        return SdkCore.getApplication().getString(strRes, formatArgs);
    }

    public static String getString(@StringRes int strRes, Object... formatArgs) {
        return getStringRes(strRes, formatArgs);
    }

    public static String getResString(@StringRes int strRes, Object... formatArgs) {
        return getStringRes(strRes, formatArgs);
    }

}
