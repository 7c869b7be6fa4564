/*
 * Tests what happens after a password login, using the server fake inherited from SdkTestBase: the
 * real-name step, the phone-binding step, the trumpet list with its entry countdown, the bulletin
 * pager with its indicator, and logout. Each test turns on one server flag before submitLogin and
 * then follows the dialog that flag adds. The @After method turns every flag off again. Results
 * are read from the game's recorded event strings, from toasts and from the dialogs' own widgets.
 */
package com.quatavan.android;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatavan.android.core.SdkStore;
import com.quatavan.android.data.IdentifyResult;
import com.quatavan.android.data.TrumpetData;
import com.quatavan.android.ui.BindPhoneDialog;
import com.quatavan.android.ui.BulletinDialog;
import com.quatavan.android.ui.IdentifyDialog;
import com.quatavan.android.ui.LoginDialog;
import com.quatavan.android.ui.YWUIFloating;
import com.quatavan.android.utils.YWUtils;
import com.quatavan.android.widget.YWIndicator;
import com.quatavan.android.widget.pager.ViewPager;
import com.quatavan.example.GameActivity;
import com.quatavan.example.Host;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: after login, real name, phone binding, trumpets (sub-accounts) and the bulletin; logout. */
public class AfterLoginTest extends SdkTestBase {

    /**
     * Clears every step flag and the notice count so a following login runs without extra dialogs.
     */
    @After
    public void plainLogins() {
        server.identifyRequired = server.phoneBindRequired = server.trumpetEnabled = false;
        server.notices = 0;
    }

    /**
     * Registers a fresh account with password secret1, starts the game and submits the login form.
     * It returns without waiting for onLoginFinished, so callers can step through whatever dialog
     * the flags add first.
     */
    private GameActivity submitLogin() {
        String account = Steps.unique("gina");
        server.addAccount(account, "secret1");
        GameActivity game = Steps.startGame();
        Steps.submitLogin(Host.dialog(LoginDialog.class), account, "secret1");
        return game;
    }

    @Test
    public void identifyDuringLoginStoresAdulthood() {
        server.identifyRequired = true;
        GameActivity game = submitLogin();
        IdentifyDialog identify = Host.dialog(IdentifyDialog.class);
        // An empty form is refused at once with a toast, before any request.
        Host.tap(identify, R.id.ywSubmit);
        assertEquals("请输入真实姓名", Steps.toast());
        Host.type(identify, R.id.ywFullName, "张三");
        // This ID code has 17 characters and is refused asynchronously, so the test waits for the
        // toast and for the dialog to show again; the 18-character code further down is accepted.
        Host.type(identify, R.id.ywIDCode, "11010119900101123");
        Host.tap(identify, R.id.ywSubmit);
        Steps.waitToast("身份证号错误");
        Host.waitFor("identify again", identify::isShowing);
        // An empty expected message matches any onLoginFinished event, so this checks that no
        // login event was sent at all.
        assertFalse(Steps.has(game.events, "onLoginFinished", ""));
        Host.type(identify, R.id.ywIDCode, "110101199001011234");
        Host.tap(identify, R.id.ywSubmit);
        Steps.waitEvent(game.events, "onLoginFinished", "success");
        // Reads the store's idResult field directly to check that the accepted identity is
        // recorded as adult.
        assertTrue(Steps.<IdentifyResult>field(SdkStore.getInstance(), "idResult").isAdult());
    }

    @Test
    public void bindPhoneDuringLogin() {
        server.phoneBindRequired = true;
        GameActivity game = submitLogin();
        BindPhoneDialog bind = Host.dialog(BindPhoneDialog.class);
        // Requesting a code with no phone number gives only a toast; with a number the fake server
        // issues a code that smsCode reads back.
        Host.tap(bind, R.id.ywRequest);
        assertEquals("请输入手机号", Steps.toast());
        String phone = Steps.phone("137");
        Host.type(bind, R.id.ywAccount, phone);
        Host.tap(bind, R.id.ywRequest);
        Steps.waitToast("验证码已发送");
        Host.waitFor("bind again", bind::isShowing);
        Host.tap(bind, R.id.ywSubmit);
        assertEquals("请输入验证码", Steps.toast());
        Host.type(bind, R.id.ywSafety, server.smsCode(phone));
        Host.tap(bind, R.id.ywSubmit);
        Steps.waitEvent(game.events, "onLoginFinished", "success");
        // The success toast is checked after the login event, so it must still be the latest toast
        // at that point.
        assertEquals("绑定成功", Steps.toast());
    }

    @Test
    public void trumpetsListAddRenameAndEnter() {
        server.trumpetEnabled = true;
        GameActivity game = submitLogin();
        Dialog trumpets = Steps.dialog("TrumpetDialog");
        ListView list = trumpets.findViewById(R.id.ywTrumpets);
        // A single row at first: the logged-in account itself.
        Host.waitFor("trumpet list", () -> list.getAdapter().getCount() == 1);

        Host.tap(trumpets, R.id.ywSubjoin);
        Host.type(trumpets, R.id.ywTrumpet, "alt two");
        Host.tap(trumpets, R.id.ywSubmit);
        // The space in "alt two" breaks the name rule, so the toast appears and the count stays at
        // one.
        assertEquals("小号名称只能包含中文、字母和数字", Steps.toast());
        Host.type(trumpets, R.id.ywTrumpet, "alt2");
        Host.tap(trumpets, R.id.ywSubmit);
        Host.waitFor("trumpet added", () -> list.getAdapter().getCount() == 2);
        // The new trumpet is at index 0, so the original account moves to index 1.
        assertEquals("alt2", ((TrumpetData) list.getAdapter().getItem(0)).getRemark());

        // getView builds a detached row, so the taps below go straight to that row's views and not
        // through the ListView.
        View row = list.getAdapter().getView(1, null, list);
        Steps.tap(row.findViewById(R.id.ywTptWrite));
        ((TextView) row.findViewById(R.id.ywTptInput)).setText("main2");
        Steps.tap(row.findViewById(R.id.ywTptSubmit));
        // The item is captured before the rename is confirmed, and the wait polls that same
        // object, so the rename must update it in place.
        TrumpetData main = (TrumpetData) list.getAdapter().getItem(1);
        Host.waitFor("renamed", () -> "main2".equals(main.getRemark()));

        // Entering logs the game in as this trumpet's uid and closes the dialog.
        Steps.tap(row.findViewById(R.id.ywTptEnter));
        Steps.waitEvent(game.events, "onLoginFinished", "success");
        assertEquals(main.getUid(), game.user.getUid());
        assertFalse(trumpets.isShowing());
    }

    @Test
    public void firstTrumpetIsEnteredAfterFifteenSeconds() {
        server.trumpetEnabled = true;
        GameActivity game = submitLogin();
        ListView list = Steps.dialog("TrumpetDialog").findViewById(R.id.ywTrumpets);
        Host.waitFor("trumpet list", () -> list.getAdapter().getCount() == 1);
        // 14000 ms falls before a 15-second countdown and the further 3000 ms (17000 in total)
        // falls after it, so the first trumpet is entered only in that window.
        Host.idle(14000);
        assertFalse(Steps.has(game.events, "onLoginFinished", ""));
        Host.idle(3000);
        Steps.waitEvent(game.events, "onLoginFinished", "success");
        assertEquals(((TrumpetData) list.getAdapter().getItem(0)).getUid(), game.user.getUid());
    }

    /** A layout pass restarts the first row's countdown from the start; after a tap in a row none restarts it. */
    @Test
    public void trumpetCountdownRestartsOnLayoutUntilTheUserTaps() {
        server.trumpetEnabled = true;
        submitLogin();
        ListView list = Steps.dialog("TrumpetDialog").findViewById(R.id.ywTrumpets);
        Host.waitFor("trumpet list", () -> list.getAdapter().getCount() == 1);
        // Ten seconds pass and then the data change lays the list out again; ten more (20 s in
        // all) would exceed one countdown, so the list still showing proves the restart.
        Host.idle(10000);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        Host.idle(10000);
        assertTrue("not entered yet", list.isShown());
        // After this tap, 20 s is more than a full countdown, yet the list stays shown, so the tap
        // stops automatic entry altogether.
        Steps.tap(list.getChildAt(0).findViewById(R.id.ywTptName));
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        Host.idle(20000);
        assertTrue("not entered after a tap", list.isShown());
    }

    @Test
    public void bulletinShowsTheNoticesInThePager() {
        // With two notices the pager has two WebView pages, loading /notice?id=1 and /notice?id=2.
        server.notices = 2;
        GameActivity game = submitLogin();
        BulletinDialog bulletin = Host.dialog(BulletinDialog.class);
        assertTrue(Steps.has(game.events, "onLoginFinished", "success"));
        ViewPager pager = bulletin.findViewById(R.id.ywViewPage);
        assertEquals(server.baseUrl() + "/notice?id=1", shownUrl(pager));
        pager.setCurrentItem(1);
        assertEquals(server.baseUrl() + "/notice?id=2", shownUrl(pager));
        YWIndicator indicator = bulletin.findViewById(R.id.ywIndicator);
        // currentIndex is private and is read through Steps.field; it follows the pager's page.
        assertEquals(1, (int) Steps.field(indicator, "currentIndex"));

        // Each dot is centred half a width in and the next one is width plus spacing further on.
        // For example, 4 and 8 pixels would give centres at 2 and 14.
        int width = YWUtils.dpToPx(4), spacing = YWUtils.dpToPx(8);
        indicator.setIndicatorWidth(width);
        List<Float> dots = new ArrayList<>();
        // The Canvas subclass records only the x of each drawCircle call; other drawing calls go
        // to the base Canvas.
        indicator.onDraw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                dots.add(cx);
            }
        });
        assertEquals(Arrays.asList(width / 2f, width / 2f + width + spacing), dots);
        // Dropping to one dot resets the index to 0. After the layout pass run by idle(0), the
        // view is exactly one dot wide.
        indicator.setIndicatorCount(1);
        Host.idle(0);
        assertEquals(0, (int) Steps.field(indicator, "currentIndex"));
        assertEquals(width, indicator.getWidth());
    }

    /**
     * Returns the URL last loaded into the visible page, taken from the Robolectric WebView
     * shadow, or null when no child is visible. Every child is cast to WebView, so any other kind
     * of child would throw ClassCastException.
     */
    private static String shownUrl(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) {
                return shadowOf((WebView) pager.getChildAt(i)).getLastLoadedUrl();
            }
        }
        return null;
    }

    @Test
    public void logoutEndsTheLoginAndHidesTheBall() {
        // The ball must be up before logout, or the final check would prove nothing.
        GameActivity game = Steps.loggedIn(Steps.unique("ivy")).get();
        Host.waitFor("ball shown", YWUIFloating.getInstance()::isShowing);
        game.logout();
        Steps.waitEvent(game.events, "onLogoutFinished", "success");
        // Logout must both clear the stored login and take the floating ball down.
        assertFalse(SdkStore.isLoggedIn());
        assertFalse(YWUIFloating.getInstance().isShowing());
    }
}
