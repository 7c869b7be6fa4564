/*
 * Opens the SDK's web pages (find password, protocol links and the control centre) and calls the
 * appAndroidJS bridge methods directly, as the page's script would. The helpers find the WebView
 * inside a dialog and the object registered as the bridge, which is the dialog itself, cast to
 * BaseDialog. openLink taps a clickable span of a TextView, reads the URL the new WebViewDialog
 * loaded, cancels it and waits for the calling dialog to show again.
 */
package com.quatavan.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.data.IdentifyResult;
import com.quatavan.android.ui.BaseDialog;
import com.quatavan.android.ui.ControlDialog;
import com.quatavan.android.ui.IdentifyDialog;
import com.quatavan.android.ui.LoginDialog;
import com.quatavan.android.ui.ProtocolDialog;
import com.quatavan.android.ui.WebViewDialog;
import com.quatavan.android.ui.YWUIAgreement;
import com.quatavan.android.ui.YWUIFloating;
import com.quatavan.android.utils.LoginCache;
import com.quatavan.example.GameActivity;
import com.quatavan.example.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job: web pages (find password, protocol links) and the appAndroidJS bridge. */
public class WebPagesTest extends SdkTestBase {

    private static WebView webView(Dialog dialog) {
        return dialog.findViewById(R.id.ywWebView);
    }

    private static BaseDialog bridge(Dialog dialog) {
        // The bridge object registered under "appAndroidJS" is cast to BaseDialog, so its JS
        // methods can be called as plain Java.
        return (BaseDialog) shadowOf(webView(dialog)).getJavascriptInterface("appAndroidJS");
    }

    /** Taps the index-th link of a text view and returns the URL of the page it opens (then closed). */
    private static String openLink(Dialog dialog, int id, int index) {
        TextView view = dialog.findViewById(id);
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[index].onClick(view);
        WebViewDialog page = Host.dialog(WebViewDialog.class);
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        page.cancel();
        // The calling dialog is not showing while the page is open; the helper waits until it is
        // back before returning.
        Host.waitFor("back from the page", dialog::isShowing);
        return url;
    }

    @Test
    public void findPasswordPageAndItsBridge() {
        GameActivity game = Steps.startGame();
        LoginDialog form = Host.dialog(LoginDialog.class);
        Host.tap(form, R.id.ywForgot);
        WebViewDialog page = Host.dialog(WebViewDialog.class);
        // The forgot button loads the find-password URL from the init result.
        assertEquals(server.baseUrl() + "/getpwd", shadowOf(webView(page)).getLastLoadedUrl());

        BaseDialog js = bridge(page);
        // copyTextJS puts the text on the system clipboard and shows a toast.
        js.copyTextJS("10001");
        ClipboardManager clipboard = game.getSystemService(ClipboardManager.class);
        assertEquals("10001", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        assertEquals("复制成功", Steps.toast());
        // openUrlByBrowserJS hands the URL to an ACTION_VIEW intent instead of loading it in the
        // WebView.
        js.openUrlByBrowserJS(server.baseUrl() + "/fcm");
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "/fcm", browser.getDataString());
        // exitWebViewJS closes the page, and the login form shows again.
        js.exitWebViewJS();
        assertFalse(page.isShowing());
        Host.waitFor("login form again", form::isShowing);
    }

    /** Custom schemes: a subresource starts nothing; a phone link on a device without a dialer does not crash. */
    @Test
    public void customSchemesOnAPage() {
        GameActivity game = Steps.startGame();
        Host.tap(Host.dialog(LoginDialog.class), R.id.ywForgot);
        WebView web = webView(Host.dialog(WebViewDialog.class));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A data: URL requested as a subresource (not the main frame) must start no activity.
        client.shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("data:image/png;base64,iVBORw0KGgo="); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        assertNull(shadowOf(game).getNextStartedActivity());
        // checkActivities(true) makes startActivity throw when no activity can handle the intent,
        // as on a device without a dialer; the client must still report the URL as handled instead
        // of crashing.
        shadowOf(game.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "phone://10086"));
    }

    @Test
    public void protocolLinksOpenTheirPages() {
        Activity launcher = Robolectric.buildActivity(YWUIAgreement.class).setup().get();
        ProtocolDialog protocol = Host.dialog(ProtocolDialog.class);
        TextView message = protocol.findViewById(R.id.ywMessage);
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);
        // The launcher's first link opens the type=2 contract page in a browser intent, because no
        // WebViewDialog is used there.
        assertTrue(shadowOf(launcher).getNextStartedActivity().getDataString().startsWith(server.baseUrl() + "/contract?type=2"));

        Steps.startGame();
        LoginDialog form = Host.dialog(LoginDialog.class);
        String base = server.baseUrl();
        // The login form's protocol text holds two links, for type 1 and type 2, and its
        // adult-notice text links to /fcm.
        assertEquals(base + "/contract?type=1", openLink(form, R.id.ywProtocol, 0));
        assertEquals(base + "/contract?type=2", openLink(form, R.id.ywProtocol, 1));
        assertEquals(base + "/fcm", openLink(form, R.id.ywProAdult, 0));
        Steps.tickProtocol(form);
        Host.tap(form, R.id.ywRegAccount);
        // The account register dialog has its own protocol text, and its second link is the type=2
        // page.
        assertEquals(base + "/contract?type=2", openLink(Steps.dialog("QuickRegisterDialog"), R.id.ywProtocol, 1));
    }

    @Test
    public void controlCentreBridgeChangesPasswordIdentityAndAccount() {
        String account = Steps.unique("hank");
        GameActivity game = Steps.loggedIn(account).get();
        YWUIFloating ball = YWUIFloating.getInstance();
        Host.waitFor("ball shown", ball::isShowing);
        // After an idle, a down and an up at the same point make one tap on the floating ball,
        // which opens the control centre.
        Host.idle(1000);
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ControlDialog control = Host.dialog(ControlDialog.class);
        BaseDialog js = bridge(control);

        // Changing the password through the bridge updates the cached login; the cached value
        // passed through BRNative.d equals the new password.
        js.onPwdChangeJS("pw" + account, "newpw1");
        assertEquals("newpw1", BRNative.d(LoginCache.getLast().password));

        js.bindIdentifyJS();
        IdentifyDialog identify = Host.dialog(IdentifyDialog.class);
        Host.type(identify, R.id.ywFullName, "李四");
        Host.type(identify, R.id.ywIDCode, "110101201501011234");
        Host.tap(identify, R.id.ywSubmit);
        Steps.waitToast("实名认证成功");
        // The SDK keeps the identify result only in a private field, so Steps.field reads it; this
        // ID number gives a result that is not adult.
        assertFalse(Steps.<IdentifyResult>field(SdkStore.getInstance(), "idResult").isAdult());

        // changeAccountJS logs out, which the game receives as onLogoutFinished, and closes the
        // control centre.
        js.changeAccountJS();
        Steps.waitEvent(game.events, "onLogoutFinished", "success");
        assertFalse(SdkStore.isLoggedIn());
        assertFalse(control.isShowing());
    }
}
