/*
 * Tests role upload through QuataVanApi.onUpRole and payment through GameActivity.pay for a player
 * logged in by Steps.loggedIn, which already waits for the first role upload. Payment results come
 * back through the pay page's appAndroidJS bridge, which these tests call by reflection as the
 * page's script would. The server's payModel decides whether a web pay page opens or the order is
 * handed to the platform's onPayment; the @After hook puts it back to "1".
 */
package com.quatavan.android;

import android.webkit.WebView;
import android.widget.TextView;

import com.quatavan.android.bean.QuataVanPay;
import com.quatavan.android.bean.QuataVanRole;
import com.quatavan.android.core.QuataVanApi;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.platform.QuataVanPlatform;
import com.quatavan.android.ui.ConfirmDialog;
import com.quatavan.android.ui.LoginDialog;
import com.quatavan.android.ui.WebViewDialog;
import com.quatavan.example.GameActivity;
import com.quatavan.example.Host;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoleAndPayTest extends SdkTestBase {

    @After
    public void defaultPayModel() {
        // The server outlives the test, so the pay model changed by one test is reset for the
        // next.
        server.payModel = "1";
    }

    @Test
    public void roleUploadReachesTheServer() {
        GameActivity game = Steps.loggedIn(Steps.unique("player")).get();
        // loggedIn already made the first upload, so this is the second; the wait matches the
        // whole event text, including the new role name.
        QuataVanApi.getInstance().onUpRole(GameActivity.role().setRoleId("2002").setRoleName("Mage"));
        Host.waitFor("second upload", () -> game.events.contains("onUpRoleFinished QuataVanState{code=success, msg='角色上报成功'} Mage"));
        assertEquals("2002", server.lastRole().get("roleId"));
        // The server name comes from GameActivity.role()'s defaults, since only the id and name
        // were changed.
        assertEquals("S1", server.lastRole().get("serverName"));
    }

    @Test
    public void invalidRoleIdsAreSkipped() {
        GameActivity game = Steps.loggedIn(Steps.unique("player")).get();
        // This is the role stored by the upload during login; it must still be the same object
        // afterwards.
        QuataVanRole stored = SdkStore.getRole();
        int events = game.events.size();
        // A role id of "0" and an empty server id are both rejected before any request: no role is
        // stored and no callback is added.
        QuataVanApi.getInstance().onUpRole(GameActivity.role().setRoleId("0"));
        QuataVanApi.getInstance().onUpRole(GameActivity.role().setServerId(""));
        // A short idle gives any work that was wrongly posted a chance to run before the checks.
        Host.idle(100);
        assertSame(stored, SdkStore.getRole());
        assertEquals(events, game.events.size());
    }

    @Test
    public void roleUploadWithoutLoginToasts() {
        Steps.startGame();
        // The login dialog showing means no one is logged in yet.
        Host.dialog(LoginDialog.class);
        QuataVanApi.getInstance().onUpRole(GameActivity.role());
        Host.idle(100);
        // Without a login, the upload only shows the not-logged-in toast and stores no role.
        assertEquals(SdkCore.getApplication().getString(R.string.quatavan_not_login), Steps.toast());
        assertEquals(null, SdkStore.getRole());
    }

    /** Opens the pay page of a new order and returns its web view. */
    private WebView payPage(GameActivity game) {
        // pay() creates an order on the server and opens a WebViewDialog for it.
        game.pay();
        WebViewDialog page = Host.dialog(WebViewDialog.class);
        WebView web = page.findViewById(R.id.ywWebView);
        Host.waitFor("pay url", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The loaded page is the server's pay page for the newest order number.
        assertEquals(server.baseUrl() + "/pay?orderNum=" + server.lastOrderNum(), shadowOf(web).getLastLoadedUrl());
        return web;
    }

    private static void payFinishJS(WebView web, String orderNum, int type) throws Exception {
        // The object registered under "appAndroidJS" is looked up and gamePayFinishJS is invoked
        // on it, as the page's script would call it; setAccessible lets the reflective call
        // through regardless of the class's access.
        Object bridge = shadowOf(web).getJavascriptInterface("appAndroidJS");
        Method method = bridge.getClass().getMethod("gamePayFinishJS", String.class, int.class);
        method.setAccessible(true);
        method.invoke(bridge, orderNum, type);
    }

    @Test
    public void paidOrderGivesSuccess() throws Exception {
        GameActivity game = Steps.loggedIn(Steps.unique("player")).get();
        WebView web = payPage(game);
        String orderNum = server.lastOrderNum();
        // markPaid returns true here, so the order was found and is now marked paid on the server.
        assertTrue(server.markPaid(orderNum));
        payFinishJS(web, orderNum, 1);
        Host.waitFor("pay success", () -> Steps.has(game.events, "onPayFinished", "success"));
        // The success event ends with the order number it belongs to.
        assertTrue(game.events.get(game.events.size() - 1).endsWith(orderNum));
    }

    @Test
    public void unpaidOrderGivesErrorAndClosedPageCancel() throws Exception {
        GameActivity game = Steps.loggedIn(Steps.unique("player")).get();
        // The order was never marked paid, so the same bridge call now yields error.
        payFinishJS(payPage(game), server.lastOrderNum(), 1);
        Host.waitFor("pay error", () -> Steps.has(game.events, "onPayFinished", "error"));
        assertFalse(Steps.has(game.events, "onPayFinished", "success"));

        payPage(game);
        // Closing the pay page with its close button reports cancel, not success.
        Host.tap(ShadowDialog.getLatestDialog(), R.id.ywClose);
        Host.waitFor("pay cancel", () -> Steps.has(game.events, "onPayFinished", "cancel"));
        assertFalse(Steps.has(game.events, "onPayFinished", "success"));
    }

    @Test
    public void failedOrderOffersCancelAndRetry() {
        GameActivity game = Steps.loggedIn(Steps.unique("player")).get();
        // A price of "abc" is rejected, and an error dialog shows.
        QuataVanPay pay = new QuataVanPay().setProductId("gem60").setProductName("60 gems").setProductPrice("abc");
        QuataVanApi.getInstance().onPay(pay);
        ConfirmDialog error = Host.dialog(ConfirmDialog.class);
        assertEquals("订单金额错误", ((TextView) error.findViewById(R.id.ywMessage)).getText().toString());
        // The positive button tries the order again; it fails again, so a new error dialog shows
        // (a different object from the first).
        Host.tap(error, R.id.ywPositive);
        ConfirmDialog again = Host.dialog(ConfirmDialog.class);
        assertNotSame(error, again);
        // The negative button gives up, and the game gets cancel.
        Host.tap(again, R.id.ywNegative);
        Host.waitFor("pay cancel", () -> Steps.has(game.events, "onPayFinished", "cancel"));
    }

    @Test
    public void payModel2HandsThePaymentToThePlatform() {
        GameActivity game = Steps.loggedIn(Steps.unique("player")).get();
        QuataVanPay[] handed = new QuataVanPay[1];
        // The platform is replaced by one that records the order it is handed instead of paying.
        SdkCore.setPlatform(new QuataVanPlatform() {
            @Override
            public void onPayment(QuataVanPay pay) {
                handed[0] = pay;
            }
        });
        // payModel "2" makes the SDK give the order to the platform's onPayment instead of opening
        // the web pay page.
        server.payModel = "2";
        game.pay();
        Host.waitFor("platform pays", () -> handed[0] != null);
        assertEquals(server.lastOrderNum(), handed[0].getOrderNum());
        // No web pay page opens in this model.
        assertFalse(ShadowDialog.getLatestDialog() instanceof WebViewDialog);
    }
}
