/*
 * A WebView subclass that applies fixed settings at construction, sends non-network links to
 * system intents or the clipboard, and swaps a failed main-page load for a built-in error page.
 * Its nested view client records the URL of each network page as it starts and, when an error is
 * reported for that same URL, stores an HttpErrorInfo on the view. The chrome client then renders
 * the error page once progress reaches 80. The fields currentUrl, errorInfo and goingBack are the
 * state these clients share, reached through the static accessors at the end. Callers finish with
 * release, which destroys the view.
 */
package com.quatavan.android.widget;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quatavan.android.R;
import com.quatavan.android.core.ActivityTracker;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Lint is silenced for enabling JavaScript and for JavaScript interfaces across the whole class;
 * every constructor ends in initView, so settings and clients are always installed.
 */
@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class YWWebView extends WebView {

    // Static error page shown by renderErrorPage: a title saying the content failed to load, an
    // .error paragraph asking the user to check the network and retry, and a reload button whose
    // link calls appAndroidJS.e(). The closing body tag is the splice point where renderErrorPage
    // inserts its script. Because the script lands after the .error element,
    // getElementsByClassName can find it.
    private static final String ERROR_PAGE_HTML =
            "<html lang=\"zn-CN\">" +
                    "<head>" +
                    "<meta charset=\"utf-8\">" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0\">" +
                    "<style>" +
                    "html,body {" +
                    "width: 100%;" +
                    "height: 100%;" +
                    "margin: 0;" +
                    "padding: 0;" +
                    "background-color: #FFFFFF;" +
                    "}" +
                    ".content {" +
                    "top: 50%;" +
                    "width: 100%;" +
                    "margin: -146px auto;" +
                    "position: relative;" +
                    "}" +
                    ".title {" +
                    "margin:30px auto 0;" +
                    "text-align: center;" +
                    "color: #888888;" +
                    "font-size: 1em;" +
                    "background-image: -webkit-linear-gradient(bottom,#00AEFB,#58CCFF);" +
                    "-webkit-background-clip: text;" +
                    "-webkit-text-fill-color: transparent;" +
                    "}" +
                    ".error {" +
                    "margin: 16px auto 0;" +
                    "text-align: center;" +
                    "color: #CCCCCC;" +
                    "width: 80%;" +
                    "font-size: 0.8em;" +
                    "line-height: 24px;" +
                    "}" +
                    ".button {" +
                    "border: 1px solid #EEE;" +
                    "background: #EEE;" +
                    "padding: 6px 8px 6px 8px;" +
                    "border-radius: 5px;" +
                    "font-size: 0.8em;" +
                    "text-decoration: none;" +
                    "color: #03A9F4;" +
                    "}" +
                    ".button:active {" +
                    "border: 1px solid #03A9F4;" +
                    "background: #03A9F4;" +
                    "color: #FFF;" +
                    "}" +
                    ".button a {" +
                    "-webkit-tap-highlight-color: rgba(255, 255, 255, 0);" +
                    "-webkit-user-select: none;" +
                    "-moz-user-focus: none;" +
                    "-moz-user-select: none;" +
                    "}" +
                    "</style>" +
                    "</head>" +
                    "<body>" +
                    "<div class=\"content\">" +
                    "<p class=\"title\">内容加载失败</p>" +
                    "<p class=\"error\">请检查网络后重试~</p>" +
                    "<p style=\"text-align:center;margin:24px auto 0;\">" +
                    "<a class=\"button\" href=\"javascript: appAndroidJS.e();\">重新加载</a>" +
                    "</p>" +
                    "</div>" +
                    "</body>" +
                    "</html>";
    private static final String SET_HTML_SCRIPT = "javascript: document.getElementsByTagName('html')[0].innerHTML=\"%s\";";
    // Formatted with the reason and code: reason "Not Found" and code 404 make the .error
    // paragraph read "Not Found(404)". Inside a script element the leading "javascript:" parses as
    // a statement label, so the assignment still runs.
    private static final String ERROR_TEXT_SCRIPT = "javascript: document.getElementsByClassName('error')[0].innerHTML = \"%s(%d)\";";

    // One failure of the current page. It holds either an HTTP status and reason phrase from
    // onReceivedHttpError, or a WebResourceError code and description from onReceivedError. The
    // static getters dereference their argument, so passing null throws NullPointerException.
    public static class HttpErrorInfo {

        private final int statusCode;
        private final String reason;
        private final String url;

        public HttpErrorInfo(int statusCode, String reason, String url) {
            this.statusCode = statusCode;
            this.reason = reason;
            this.url = url;
        }

        public static String getReason(HttpErrorInfo errorInfo) {
            return errorInfo.reason;
        }

        public static int getStatusCode(HttpErrorInfo errorInfo) {
            return errorInfo.statusCode;
        }
    }

    // Set only by onPageStarted, and only for http or https URLs, so the about:blank and data
    // loads of the error page leave it unchanged. Null until the first network page starts.
    public String currentUrl = null;

    // Mirrors the settings' user agent: the default string is captured at the end of
    // configureSettings, and setUserAgent replaces it.
    private String userAgent = null;
    // Pending error for currentUrl, where null means none. It is cleared whenever a page starts
    // and after the error page has been rendered.
    private HttpErrorInfo errorInfo = null;
    // One-shot flag. The next shouldOverrideUrlLoading call consumes it and resets it to false.
    private boolean goingBack = false;

    // Uses whatever ActivityTracker reports as the current activity as this view's context.
    public YWWebView() {
        this(ActivityTracker.getCurrentActivity());
    }

    public YWWebView(Context context) {
        this(context, null);
    }

    public YWWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // The other constructors all funnel here, so initView runs once, after the WebView itself has
    // been built.
    public YWWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    // Returns the last network URL seen in onPageStarted, not WebView's own URL. While the error
    // page is showing it still reports the page that failed.
    @Override
    public String getUrl() {
        return currentUrl;
    }

    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Arms goingBack so the next navigation is let through without custom-scheme handling.
    public void setGoBacking(boolean goingBack) {
        this.goingBack = goingBack;
    }

    // Keeps the field and the live settings in step, so getUserAgent returns what the WebView
    // actually sends.
    public void setUserAgent(String userAgent) {
        WebSettings webSettings = getSettings();
        this.userAgent = userAgent;
        webSettings.setUserAgentString(userAgent);
    }

    // initWebView installs the clients and view options before configureSettings adjusts the
    // WebSettings.
    public void initView(Context context, AttributeSet attrs) {
        setFocusableInTouchMode(true);
        setFocusable(true);
        initWebView();
        configureSettings();
    }

    public void initWebView() {
        setBackgroundColor(Color.WHITE);
        WebView.setWebContentsDebuggingEnabled(SdkStore.isDebug());
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Renders the view into a hardware layer.
        setLayerType(YWWebView.LAYER_TYPE_HARDWARE, null);
        // Enables cookies globally, and third-party cookies for this view.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        // From Android P, a WebView data directory cannot be shared across processes. Any process
        // whose name differs from the package name therefore gets a suffix equal to its process
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = YWUtils.getProcessName(getContext());
            String defaultProcessName = getContext().getPackageName();
            if (!TextUtils.equals(processName, defaultProcessName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        // These client instances are what drive the error-page flow and the custom-scheme
        // handling; replacing them disables both.
        setWebChromeClient(new YWWebView.ChromeClient());
        setWebViewClient(new YWWebView.ViewClient());
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void configureSettings() {
        WebSettings webSettings = super.getSettings();
        // Private app directory used only as the geolocation database path below.
        File cacheDir = getContext().getDir("brWebView", Context.MODE_PRIVATE);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDefaultFontSize(16);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDefaultTextEncodingName(StandardCharsets.UTF_8.name());
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(cacheDir.getAbsolutePath());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setMinimumFontSize(12);
        webSettings.setNeedInitialFocus(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(false);
        webSettings.setTextZoom(100);
        webSettings.setUseWideViewPort(true);
        // Lets HTTPS pages load HTTP subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // file: access is allowed, but scripts in file: pages cannot reach other file: URLs or
        // other origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSavePassword(true);
        // Read last so it reflects the settings' default user agent.
        userAgent = webSettings.getUserAgentString();
    }

    // Requires a recorded error, because HttpErrorInfo.getReason throws when errorInfo is null.
    // The reason and code are read while the HTML is built, before the field is cleared.
    private void renderErrorPage() {
        YWLogger.d("%s", currentUrl);
        loadUrl("about:blank");
        // The error text is set by the page's own script, once its document exists.
        loadDataWithBaseURL(null, ERROR_PAGE_HTML.replace("</body>", "<script>" + String.format(Locale.getDefault(), ERROR_TEXT_SCRIPT, HttpErrorInfo.getReason(errorInfo), HttpErrorInfo.getStatusCode(errorInfo)) + "</script></body>"), "text/html", "UTF-8", null);
        // Clearing stops later progress callbacks of 80 or more, including those from the error
        // page's own load, from rendering the page again.
        errorInfo = null;
        invalidate();
    }

    // Tears down in this order: blank the content, detach from the parent, drop child views, stop
    // loading, then destroy. The instance must not be used afterwards.
    public void release() {
        loadDataWithBaseURL(null, "", "text/html", StandardCharsets.UTF_8.name(), null);
        if (YWUtils.isNotEmpty(getParent())) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        stopLoading();
        super.destroy();
    }

    // Shows the error page once loading has progressed far enough, for YWWebView instances only.
    public static class ChromeClient extends WebChromeClient {

        @Override
        public void onRequestFocus(WebView view) {
            // Defers requestFocus to the view's message queue rather than calling it inside the
            // callback.
            view.post(new YWUtils.Worker() {
                @Override
                public void onRunning() throws Throwable {
                    view.requestFocus();
                }
            });
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // At 80% or more, any error recorded for the current page replaces it. Other WebView
            // types are ignored.
            if (newProgress >= 80 && view instanceof YWWebView) {
                YWWebView webView = (YWWebView) view;
                if (YWUtils.isNotEmpty(getErrorInfo(webView))) {
                    showErrorPage(webView);
                }
            }

        }

    }

    // Handles navigation and records errors for the page in currentUrl. It refuses SSL errors,
    // HTTP auth requests and client-certificate requests.
    public static class ViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        /**
         * Fires for subresources as well as the main page; notifyLoadError keeps only errors whose
         * URL equals currentUrl.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            YWLogger.d("%s", request.getUrl().toString());
            String url = request.getUrl().toString();
            notifyLoadError(view, error.getErrorCode(), String.valueOf(error.getDescription()), url, request, error);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            view.copyBackForwardList();
        }

        /**
         * Returning null lets the WebView load every request from the network as usual.
         */
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return null;
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Subresources are only logged; links with a custom scheme are handled once, in
            // shouldOverrideUrlLoading.
            YWLogger.d("%s", request.getUrl().toString());
            return null;
        }

        /**
         * Decides whether the WebView loads a URL itself (false) or the app handles it (true).
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            YWLogger.d("%s", url);
            if (view instanceof YWWebView) {
                YWWebView webView = (YWWebView) view;
                // After setGoBacking(true), exactly one navigation is allowed through and the flag
                // is reset.
                if (YWWebView.isGoingBack(webView)) {
                    YWWebView.setGoingBack(webView, false);
                    return false;
                }
            }
            // http and https go to the default handling, which lets the WebView load them.
            if (URLUtil.isNetworkUrl(url)) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            // Every other scheme is consumed here. True is returned even when handleCustomScheme
            // fails, so the WebView never tries to load it.
            handleCustomScheme(view, url);
            return true;
        }

        /**
         * Same logic as the String overload, keyed on the request's URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            YWLogger.d("%s", request.getUrl().toString());
            if (view instanceof YWWebView) {
                YWWebView webView = (YWWebView) view;
                if (YWWebView.isGoingBack(webView)) {
                    YWWebView.setGoingBack(webView, false);
                    return false;
                }
            }
            if (URLUtil.isNetworkUrl(request.getUrl().toString())) {
                return super.shouldOverrideUrlLoading(view, request);
            }
            handleCustomScheme(view, request.getUrl().toString());
            return true;
        }

        /**
         * Pages that need HTTP authentication fail instead of prompting.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            handler.cancel();
        }

        /**
         * Each new page starts with no pending error. Only network URLs update currentUrl, so
         * "about:blank" or a data load keeps the failed page's URL.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (view instanceof YWWebView) {
                YWWebView webView = (YWWebView) view;
                setErrorInfo(webView, null);
                if (URLUtil.isNetworkUrl(url)) {
                    webView.currentUrl = url;
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            String url = request.getUrl().toString();
            if (view instanceof YWWebView) {
                YWWebView webView = (YWWebView) view;
                if (!TextUtils.equals(url, webView.currentUrl)) {
                    return;
                }
                YWLogger.d("%s", request.getUrl().toString());
                setErrorInfo(webView, new HttpErrorInfo(errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), url));
            }
        }

        /**
         * The request continues without a client certificate.
         */
        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            request.ignore();
        }

        /**
         * Any certificate error stops the load.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        /**
         * Shows a toast, then returns the default handler's result.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            YWUtils.shortToast(view.getContext().getString(R.string.quatavan_webview_error));
            return super.onRenderProcessGone(view, detail);
        }

        /**
         * Maps link schemes to actions by prefix. The rest of the URL is passed through raw,
         * without decoding. It returns true when the URL was consumed, and false for network URLs
         * or when the fallback launch throws.
         */
        private boolean handleCustomScheme(WebView view, String url) {
            if (URLUtil.isNetworkUrl(url)) {
                return false;
            }
            if (YWUtils.fmtNull(url).startsWith("phone://")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + url.substring(8)));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    YWLogger.e(e, "Failed to launch: %s", url);
                }
            }
            else if (YWUtils.fmtNull(url).startsWith("email://")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + url.substring(8)));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    YWLogger.e(e, "Failed to launch: %s", url);
                }
            }
            else if (YWUtils.fmtNull(url).startsWith("local://") || YWUtils.fmtNull(url).startsWith("share://")) {
                // local:// and share:// are consumed without further action
            }
            else if (YWUtils.fmtNull(url).startsWith("copy://")) {
                ClipData clipboardData = ClipData.newPlainText("text", url.substring(7));
                ClipboardManager clipboardManager = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(clipboardData);
                YWUtils.shortToast(view.getContext().getString(R.string.quatavan_copy_success));
            }
            else {
                // Any other scheme is handed to the system as ACTION_VIEW.
                try {
                    YWLogger.d("Query: %s", url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK lets the launch work even when the view's context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    view.getContext().startActivity(intent);
                    YWLogger.d("Launch: %s", url);
                }
                catch (Throwable throwable) {
                    YWLogger.e(throwable, "Failed to launch: %s", url);
                    return false;
                }
            }
            return true;
        }

        /**
         * Records an error only when url matches currentUrl, and only on a YWWebView. A later
         * error for the same page overwrites the earlier one.
         */
        private void notifyLoadError(WebView view, int errorCode, String description, String url, @Nullable WebResourceRequest request, @Nullable WebResourceError error) {
            if (view instanceof YWWebView) {
                YWWebView webView = (YWWebView) view;
                if (!TextUtils.equals(url, webView.currentUrl)) {
                    return;
                }
                setErrorInfo(webView, new HttpErrorInfo(errorCode, description, url));
            }
        }

    }

    // Static accessors that let the nested clients read and change a view's goingBack and
    // errorInfo.
    public static boolean isGoingBack(YWWebView webView) {
        return webView.goingBack;
    }

    // Returns the value just stored.
    public static boolean setGoingBack(YWWebView webView, boolean goingBack) {
        return webView.goingBack = goingBack;
    }

    // Renders immediately. The view must have a recorded error, or the call throws
    // NullPointerException.
    public static void showErrorPage(YWWebView webView) {
        webView.renderErrorPage();
    }

    // Returns the stored value. Passing null clears any pending error.
    public static HttpErrorInfo setErrorInfo(YWWebView webView, HttpErrorInfo errorInfo) {
        return webView.errorInfo = errorInfo;
    }

    public static HttpErrorInfo getErrorInfo(YWWebView webView) {
        return webView.errorInfo;
    }

}
