/*
 * Shows a web page as a side menu in a dialog fragment. The window is white and full-screen,
 * pinned to the top-left corner, 320dp wide in portrait and 350dp otherwise, and spans the full
 * height. initView wires the back key, the window sizing, the WebView with its JavaScript bridge
 * and then an optional reflective hook. Sizing is redone on attach, on resume, on configuration
 * change and on each keyboard show or hide; while the keyboard is up, the height shrinks by the
 * keyboard's height. onDestroy tears the WebView down and clears the field, which the back-key
 * listener checks for null.
 */
package com.ixtalor.sdk.ui.webmenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixtalor.sdk.core.base.BaseDialogFragment;
import com.ixtalor.sdk.core.util.DisplayHelper;
import com.ixtalor.sdk.core.util.LogHelper;
import com.ixtalor.sdk.ui.webmenu.js.MenuJavascript;
import com.ixtalor.sdk.ui.webmenu.js.MenuWebChromeClient;
import com.ixtalor.sdk.ui.webmenu.js.MenuWebViewClient;
import com.ixtalor.sdk.ui.webmenu.utils.KeyboardUtils;
import com.ixtalor.sdk.ui.webmenu.utils.WebMediaCompatTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewMenuFragment extends BaseDialogFragment {
    /**
     * URL loaded when the view is built; it stays null when the no-argument constructor is used.
     */
    private String load_url;
    private WebView webView;
    private WebSettings webSettings;
    private WebMediaCompatTools mediaCompat;

    public WebViewMenuFragment(String url) {
        LogHelper.d("请求url:" + url);
        load_url = url;
    }

    /**
     * Public no-argument constructor so the framework can recreate the fragment; load_url is then
     * null.
     */
    public WebViewMenuFragment() {
    }

    @Override
    protected void initView(View view) {
        Window window = getDialog().getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setNavigationBarColor(Color.WHITE);
        }
        // Back walks the page history. While the WebView can go back, both the down and the up
        // events are consumed but only the up event navigates, so one press steps back one page.
        // With no history it returns false and the dialog handles Back itself.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        webView.goBack();
                    }
                    return true;
                }
                return false;
            }
        });

        // Sizes the window once the content view is attached to it; detaching needs no action.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                refreshWindowSize(getResources().getConfiguration());
            }

            @Override
            public void onViewDetachedFromWindow(View view) {

            }
        });
        initWebView(view);
        // Optional integration looked up by reflection; when its class or methods are absent, only
        // an error is logged and the menu works without it.
        initJiaSuQi(view);
        // Keyboard changes resize the dialog. On show, the height becomes the tracked view height
        // minus the keyboard height; on hide, it goes back to MATCH_PARENT. Both callbacks check
        // getActivity() because they can arrive after the fragment is detached, when
        // getResources() would throw.
        KeyboardUtils.getInstance().setKeyboard(getActivity(), new KeyboardUtils.ViewChange() {
            @Override
            public void keyboardShow(int height) {
                try {
                    if (getActivity() != null) {
                        refreshWindowSize(getResources().getConfiguration(), height);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void keyboardHide() {
                try {
                    if (getActivity() != null) {
                        refreshWindowSize(getActivity().getResources().getConfiguration());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initJiaSuQi(View view) {
        try {
            // Looked up by name so there is no compile-time dependency; a missing class ends up in
            // the catch below and is only logged.
            Class<?> aClass = Class.forName("com.chna.speed.jiasuqi.JiaSuUtils");
            Method getInstance = aClass.getMethod("getInstance");
            // getInstance is static, hence the null receiver.
            Object jiaSuUtils = getInstance.invoke(null);
            // init receives the host Activity and this dialog's root view.
            Method init = aClass.getMethod("init", Activity.class, View.class);
            init.invoke(jiaSuUtils, getActivity(), view);

        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                 IllegalAccessException e) {
            LogHelper.e("加速器相关未找到");
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(View view) {
        // Looks the WebView up by its resource name in the inflated layout.
        webView = (WebView) findViewById(view, "xt_webview_menu");
        webSettings = webView.getSettings();
        //设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        // 支持viewport
        webSettings.setUseWideViewPort(true);
        // 缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        // 使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置支持DOMStorage
        webSettings.setDomStorageEnabled(true);
        // 设置支持DataBase
        webSettings.setDatabaseEnabled(true);
        // 单列布局
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        //隐藏缩放按钮
        webSettings.setDisplayZoomControls(false);
        //禁用文件访问
        webSettings.setAllowFileAccess(false);
        //允许JS自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Keeps the platform's default user agent and appends " __webSdk" to it, so every request
        // from this WebView carries that suffix.
        String userAgent = webSettings.getUserAgentString();
        webSettings.setUserAgentString(userAgent+" __webSdk");

        //优先渲染
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //缓存路径
        String appCachePath = view.getContext().getFilesDir().getAbsolutePath() + "/cache/";
        // Cache directory under the app's internal files directory, that is <filesDir>/cache/.
        webSettings.setAppCachePath(appCachePath);
        //支持应用缓存
        webSettings.setAppCacheEnabled(true);
        //支持数据库
        webSettings.setDatabaseEnabled(true);
        //启用地理定位
        webSettings.setGeolocationEnabled(true);
        //HTML5的本地存储
        webSettings.setDomStorageEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(true);
        // Clients and the bridge are installed before loadUrl, so the first page is already
        // handled by them.
        webView.setWebViewClient(new MenuWebViewClient(getActivity(), load_url));
        mediaCompat = new WebMediaCompatTools();
        // The chrome client handles file chooser requests from the page, such as input elements of
        // type file.
        webView.setWebChromeClient(new MenuWebChromeClient(getActivity(), mediaCompat));
        // Exposes MenuJavascript to page scripts as window.Android; the bridge holds this
        // fragment, the activity and the WebView.
        webView.addJavascriptInterface(new MenuJavascript(this, getActivity(), webView), "Android");
        webView.loadUrl(load_url);
    }

    @Override
    protected String dialogStyle() {
        return "XTSDK.ThemeOverlay.Menu";
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_webview_menu";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the size on every resume, so the window matches the current orientation.
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes newConfig instead of reading getResources(), so the new orientation picks the
        // width.
        refreshWindowSize(newConfig);
    }

    /**
     * 刷新 Dialog 在横屏和竖屏下的大小及位置
     *
     * @param newConfig 当前配置（含屏幕方向）
     */
    private void refreshWindowSize(Configuration newConfig) {
        // Portrait gets 320dp and any other orientation gets 350dp. The height is MATCH_PARENT and
        // the window is anchored top-left.
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        int widthDp = isPortrait ? 320 : 350;
        int width = DisplayHelper.dp2px(getActivity(), widthDp);
        setDialogWidthAndHeight(width, ViewGroup.LayoutParams.MATCH_PARENT);
        setGravity(Gravity.START | Gravity.TOP);
    }

    private void refreshWindowSize(Configuration newConfig, int height) {
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        int widthDp = isPortrait ? 320 : 350;
        int width = DisplayHelper.dp2px(getActivity(), widthDp);
        // Height in pixels is the tracked view height minus the keyboard height, e.g. 1920 - 700 =
        // 1220, so the top-anchored dialog ends where the keyboard begins.
        int h = KeyboardUtils.getInstance().getCurViewHeight() - height;
        setDialogWidthAndHeight(width, h);
        setGravity(Gravity.START | Gravity.TOP);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // true also deletes the disk cache, not only the memory cache.
            webView.clearCache(true);
            // Child views are detached before destroy(). The field is then nulled, so the back-key
            // listener sees null and stops touching the WebView.
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }
}
