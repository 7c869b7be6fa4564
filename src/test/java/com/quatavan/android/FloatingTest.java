/*
 * Tests the floating ball after login: when it is shown or hidden, how a tap opens the control
 * centre, and how it lays out at tiny sizes. The control-centre test checks the URL its WebView
 * loads for each tab and waits for the tab icons to load.
 */
package com.quatavan.android;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quatavan.android.core.QuataVanApi;
import com.quatavan.android.ui.ControlDialog;
import com.quatavan.android.ui.ExitDialog;
import com.quatavan.android.ui.YWUIFloating;
import com.quatavan.android.widget.YWFloating;
import com.quatavan.example.GameActivity;
import com.quatavan.example.Host;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FloatingTest extends SdkTestBase {

    @Test
    public void ballShowsAfterLoginAndHidesUnderDialogsAndWhenPaused() {
        ActivityController<GameActivity> game = Steps.loggedIn(Steps.unique("player"));
        YWUIFloating ball = YWUIFloating.getInstance();
        assertTrue(ball.isShowing());

        // The ball hides while ExitDialog is up and returns after the cancel button, ywPositive.
        QuataVanApi.getInstance().onExit();
        ExitDialog exit = Host.dialog(ExitDialog.class);
        assertFalse(ball.isShowing());
        Host.tap(exit, R.id.ywPositive);
        Host.waitFor("ball back after the dialog", ball::isShowing);

        game.pause();
        // Runs the posted work so the hide caused by pause has happened before the check.
        Host.idle(0);
        assertFalse(ball.isShowing());
        game.resume();
        Host.waitFor("ball back on resume", ball::isShowing);
    }

    @Test
    public void tapOpensControlCentreWithTheLoginsFloatItems() {
        Steps.loggedIn(Steps.unique("player"));
        YWUIFloating ball = YWUIFloating.getInstance();
        Host.idle(500);
        // A down and an up at the same point 50 ms apart count as a tap and not a drag.
        long now = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 300, 0));
        ControlDialog control = Host.dialog(ControlDialog.class);

        WebView web = control.findViewById(R.id.ywWebView);
        // The tab group is the second child of the dialog's content view.
        RadioGroup tabs = (RadioGroup) ((android.view.ViewGroup) control.getContentView()).getChildAt(1);
        assertEquals(2, tabs.getChildCount());
        RadioButton account = (RadioButton) tabs.getChildAt(0), service = (RadioButton) tabs.getChildAt(1);
        assertEquals("账号", account.getText().toString());
        String user = "userId=" + server.lastRole().get("userId");
        // Each tab loads baseUrl plus its own path; the query carries the userId the server last
        // received and server and role ids 1 and 1001.
        assertEquals(server.baseUrl() + "/float/account?" + user + "&cpServerId=1&cpRoleId=1001", shadowOf(web).getLastLoadedUrl());
        service.setChecked(true);
        assertEquals(server.baseUrl() + "/float/service?" + user + "&cpServerId=1&cpRoleId=1001", shadowOf(web).getLastLoadedUrl());

        // The icons arrive asynchronously; until then the checked-state drawable is some other
        // kind of drawable.
        Host.waitFor("icons", () -> icon(account) instanceof BitmapDrawable && icon(service) instanceof BitmapDrawable);
    }

    /** A ball laid out under two pixels wide keeps its shaders instead of failing the layout. */
    @Test
    public void ballLaysOutAtOnePixel() {
        Steps.loggedIn(Steps.unique("player"));
        // Reads the private ball widget and lays it out at 1x1 pixel; reaching getWidth means
        // layout did not throw.
        YWFloating ball = Steps.field(YWUIFloating.getInstance(), "ball");
        ball.layout(0, 0, 1, 1);
        assertEquals(1, ball.getWidth());
    }

    /** The checked-state icon of a tab: a BitmapDrawable once both icons are fetched. */
    private static Drawable icon(RadioButton tab) {
        // Index 1 of the compound drawables is the top one; the lookup picks the entry for the
        // checked state.
        StateListDrawable states = (StateListDrawable) tab.getCompoundDrawables()[1];
        return states.getStateDrawable(states.findStateDrawableIndex(new int[]{android.R.attr.state_checked}));
    }
}
