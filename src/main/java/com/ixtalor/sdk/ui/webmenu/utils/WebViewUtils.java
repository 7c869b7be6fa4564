/*
 * Copies the text selected in a page by injecting JavaScript. setSetting takes any object and acts
 * only when it is an android WebView, then setCopy runs the script.
 */
package com.ixtalor.sdk.ui.webmenu.utils;

import android.app.Activity;
import android.content.ClipboardManager;
import android.webkit.WebView;

public class WebViewUtils {

    /**
     * The generic parameter lets callers pass any view type, and anything that is not a WebView is
     * silently ignored.
     */
    public static <T> void setSetting(Activity activity, T webView) {
        if (webView instanceof WebView) {
            setCopy(activity, (WebView) webView);
        }
    }

    /**
     * 复制网页中选中的文本
     */
    private static void setCopy(Activity activity, WebView webView) {
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);

        // The script saves the current range and puts the selection into a hidden input. It
        // focuses and selects that input so execCommand('copy') copies its value, then restores
        // the range so the page's visible selection is unchanged. With no selection, getRangeAt(0)
        // throws and the script stops.
        webView.loadUrl("javascript:(function() { " +
                "var selection = window.getSelection(); " +
                "var range = selection.getRangeAt(0); " +
                "var newNode = document.createElement('input'); " +
                "newNode.style.display = 'none'; " +
                "newNode.value = selection.toString(); " +
                "document.body.appendChild(newNode); " +
                "newNode.focus(); " +
                "newNode.select(); " +
                "document.execCommand('copy'); " +
                "selection.removeAllRanges(); " +
                "selection.addRange(range); " +
                "})()");

    }

}
