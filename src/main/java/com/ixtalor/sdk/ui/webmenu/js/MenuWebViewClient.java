/*
 * Steers navigation in the menu WebView. SSL errors cancel the load, links with certain app
 * schemes open in other apps, and every other link is reloaded into the same view with a fixed
 * Referer header. Any request whose URL contains /undefined or /expired shows
 * TokenExceedAlertDialog, and each finished page gets the WebViewUtils settings applied.
 */
package com.ixtalor.sdk.ui.webmenu.js;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtalor.sdk.core.util.LogHelper;
import com.ixtalor.sdk.ui.auth.TokenExceedAlertDialog;
import com.ixtalor.sdk.ui.webmenu.utils.WebViewUtils;

import java.util.HashMap;
import java.util.Map;

public class MenuWebViewClient extends WebViewClient {
    private String base_url;
    private Activity activity;

    public MenuWebViewClient(Activity activity, String load_url) {
        this.activity = activity;
        base_url = load_url;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // cancel() stops the load on any certificate error; proceed() is never called.
        handler.cancel();
        LogHelper.d("onReceivedSslError");
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        LogHelper.d("onReceivedError");
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        LogHelper.d("onReceivedHttpError");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.e("Main URL:", url);
        // A new header map is built on each call. The Referer is attached only to pages loaded by
        // this method, not to the fragment's first loadUrl.
        Map<String, String> header = new HashMap<String, String>();
        header.put("Referer", "https://api.sdk.example");
        try {
            // Payment, mail, phone and messaging schemes are handed to another app through
            // ACTION_VIEW and are never loaded in the WebView.
            if (url.startsWith("weixin://") //微信
                    || url.startsWith("alipays://") //支付宝
                    || url.startsWith("mailto:") //邮件
                    || url.startsWith("tel:")//电话
                    || url.startsWith("mqqwpa://")
            ) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            // No app takes the link: it is consumed rather than loaded as a page.
            return true;
        }
        // Loading the page here and returning true replaces the default navigation so the header
        // is sent, e.g. a plain https link is reloaded with the Referer added.
        view.loadUrl(url, header);
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        LogHelper.d("WebResourceRequest："+request.getUrl());
        String url = String.valueOf(request.getUrl());
        // Substring match anywhere in the URL, query included. Returning null still lets the
        // WebView load the request normally.
        if (url.contains("/undefined") || url.contains("/expired")) {
            TokenExceedAlertDialog.show(activity);
            return null;
        }
        return super.shouldInterceptRequest(view, request);
    }

    //页面加载完成后应用设置
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Reapplied after each finished page load.
        WebViewUtils.setSetting(activity, view);
    }

}
