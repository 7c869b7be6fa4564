/*
 * Passes file chooser requests from the menu page to the shared WebMediaCompatTools instance and
 * copies the page's console output to logcat.
 */
package com.ixtalor.sdk.ui.webmenu.js;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixtalor.sdk.ui.webmenu.utils.WebMediaCompatTools;

public class MenuWebChromeClient extends WebChromeClient {
    private Activity activity;

    /**
     * Only the activity is stored.
     */
    public MenuWebChromeClient(Activity activity, WebMediaCompatTools mediaCompat) {
        this.activity = activity;
    }

    /**
     * 打开文件选择器
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true tells the WebView that filePathCallback will be answered by this code.
        getFile(filePathCallback, fileChooserParams);
        return true;
    }

    public void getFile(ValueCallback<Uri[]> filePathCallback, FileChooserParams fileParams) {
        String acceptTypes = "";
        for (String acceptType : fileParams.getAcceptTypes()) {
            acceptTypes += acceptType;
        }
        WebMediaCompatTools.getInstance().startPictureForUris(activity, filePathCallback, acceptTypes);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        //输出网页的js控制台信息
        Log.d("WebView", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
        // Returning true marks the message as handled, so the WebView's own console logging is
        // skipped.
        return true;
    }
}
