/*
 * A dialog that hosts a YWWebView and exposes itself to page scripts as "appAndroidJS". loadUrl
 * stores the URL and loads it only while the dialog is showing, so open() loads whatever URL was
 * set before it. Scripts call e() to reload the current page and f() to go back one entry, both
 * posted to the view. The web view is resumed on start, paused on stop and released on dismiss.
 */
package com.quatavan.android.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.quatavan.android.R;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;
import com.quatavan.android.widget.YWWebView;

@SuppressLint("JavascriptInterface")
public class WebViewDialog extends BaseDialog {

    private YWWebView webView;
    private String    url;

    public WebViewDialog(String title) {
        // setContentView assigns webView, so it has to run before exposeBridge.
        setContentView(R.layout.quatavan_webview);
        exposeBridge(this);
        setTitleText(YWUtils.fmtNull(title));
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    public WebViewDialog loadUrl(String url) {
        this.url = url;
        // Before the dialog is showing the URL is only saved; open() loads it later.
        if (isShowing()) {
            webView.loadUrl(url);
            YWLogger.d(url);
        }
        return this;
    }

    @JavascriptInterface
    public void e() {
        YWLogger.d("");
        // WebView calls script-bridge methods on a thread other than the UI thread, so the work is
        // posted to the view.
        webView.post(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                loadUrl(webView.getUrl());
            }
        });
    }

    @JavascriptInterface
    public void f() {
        YWLogger.d("");
        webView.post(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                if(webView.canGoBack()) {
                    webView.setGoBacking(true);
                    webView.goBack();
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        webView.release();
        YWLogger.d("");
    }

    @Override
    public void onStart() {
        super.onStart();
        webView.onResume();
        YWLogger.d("");
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.onPause();
        YWLogger.d("");
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        webView = findViewById(R.id.ywWebView);
    }

    public void exposeBridge(Object object) {
        webView.addJavascriptInterface(object, "appAndroidJS");
    }

    @Override
    public void applyLayoutParams(WindowManager.LayoutParams lp) {
        super.applyLayoutParams(lp);
        int screenWidth = YWUtils.getScreenWidth();
        int screenHeight = YWUtils.getScreenHeight();

        // In landscape the window is a square as wide as the shorter edge, so 1920x1080 gives
        // 1080x1080. Otherwise the width is the shorter edge and the height is two thirds of the
        // screen height in portrait, so 1080x1920 gives 1280.
        if (screenWidth > screenHeight) {
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.width = Math.min(screenHeight, screenWidth);
            lp.height = Math.min(screenHeight, screenWidth);
        } else {
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.height = YWUtils.isPortrait() ? screenHeight * 2 / 3 : screenWidth;
            lp.width = Math.min(screenWidth, screenHeight);
        }
        lp.windowAnimations = R.style.quatavan_bottom_in_out;
    }

    @Override
    public void open() {
        super.open();
        loadUrl(url);
    }

}
