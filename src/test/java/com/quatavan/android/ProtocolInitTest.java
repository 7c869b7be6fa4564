/*
 * Covers the startup jobs: the YWUIAgreement launcher's protocol dialog when the user agrees or
 * denies, the remembered agreement, and QuataVanApi init on success, with a missing AppKey and
 * with an update flagged by the server. In the tests whose path ends in an app exit,
 * Host.stopExits runs first; the exit then shows as a SecurityException thrown out of the tap, and
 * Host.exited becomes true.
 */
package com.quatavan.android;

import android.app.Activity;
import android.content.Intent;

import com.quatavan.android.core.QuataVanApi;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.ui.ConfirmDialog;
import com.quatavan.android.ui.LoginDialog;
import com.quatavan.android.ui.ProtocolDialog;
import com.quatavan.android.ui.UpdateDialog;
import com.quatavan.android.ui.YWUIAgreement;
import com.quatavan.android.utils.YWShared;
import com.quatavan.example.GameActivity;
import com.quatavan.example.Host;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: protocol (agree, deny, remembered, YWUIAgreement) and init (success, missing keys, update). */
public class ProtocolInitTest extends SdkTestBase {

    @After
    public void noUpdate() {
        // The server object outlives each test, so a flag set by one test is cleared before the
        // next one runs.
        server.updateAvailable = false;
    }

    @Test
    public void agreeingStartsTheGameAndIsRemembered() {
        // setup() creates, starts and resumes the launcher; with no stored agreement, it shows the
        // protocol dialog.
        Activity launcher = Robolectric.buildActivity(YWUIAgreement.class).setup().get();
        ProtocolDialog protocol = Host.dialog(ProtocolDialog.class);
        Host.tap(protocol, R.id.ywPositive);
        // The game activity is started after the tap and not during it, so the test waits for the
        // intent before reading it.
        Host.waitFor("game started", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertTrue(YWShared.getInstance().isProtocolAccepted());

        // Second half: once the agreement is stored, showProtocol reports success to the listener,
        // and the latest dialog is still the first one, so no new dialog was shown.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).get();
        QuataVanApi.getInstance().setEventListener(game);
        QuataVanApi.getInstance().showProtocol();
        Steps.waitEvent(game.events, "onProtocolEnd", "success");
        assertSame(protocol, ShadowDialog.getLatestDialog());
    }

    @Test
    public void denyingCancelsAndExits() {
        Host.stopExits();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).get();
        QuataVanApi.getInstance().setEventListener(game);
        Activity launcher = Robolectric.buildActivity(YWUIAgreement.class).setup().get();
        ProtocolDialog protocol = Host.dialog(ProtocolDialog.class);
        Host.idle(500);
        // Denying exits the app; with exits stopped, the exit comes out of the tap as a
        // SecurityException.
        assertThrows(SecurityException.class, () -> Host.tap(protocol, R.id.ywNegative));
        assertTrue(Host.exited);
        // Before exiting, the listener still gets the cancel result; nothing is remembered and no
        // game activity is started.
        assertTrue(Steps.has(game.events, "onProtocolEnd", "cancel"));
        assertFalse(YWShared.getInstance().isProtocolAccepted());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void initStoresTheResultAndReportsSuccess() {
        GameActivity game = Steps.startGame();
        Steps.waitEvent(game.events, "onInitFinished", "success");
        // The find-password URL in the init result is built from the server's base URL.
        assertEquals(server.baseUrl() + "/getpwd", SdkStore.getInitResult().getFindPasswordUrl());
        // After a successful init, the login dialog follows.
        Host.dialog(LoginDialog.class);
    }

    @Test
    public void missingAppKeyShowsTheErrorDialog() {
        Host.stopExits();
        // A bare resumed activity gives the SDK an activity on which to show its error dialog.
        Robolectric.buildActivity(Activity.class).setup();
        // An empty AppKey stops init before any result is stored.
        QuataVanApi.getInstance().onInit(GameActivity.APP_ID, "");
        ConfirmDialog error = Host.dialog(ConfirmDialog.class);
        assertEquals("未配置 AppId 或 AppKey", Steps.text(error, R.id.ywMessage));
        assertNull(SdkStore.getInitResult());
        Host.idle(500);
        // Confirming the error exits the app, which shows here as a SecurityException.
        assertThrows(SecurityException.class, () -> Host.tap(error, R.id.ywPositive));
        assertTrue(Host.exited);
    }

    @Test
    public void flaggedUpdateIsShownBeforeLogin() {
        server.updateAvailable = true;
        GameActivity game = Steps.startGame();
        UpdateDialog update = Host.dialog(UpdateDialog.class);
        Host.tap(update, R.id.ywPositive);
        // The update dialog's positive button opens the server's download URL through an intent.
        Intent download = shadowOf(game).getNextStartedActivity();
        assertEquals(server.baseUrl() + "/download", download.getDataString());
        Host.dialog(LoginDialog.class);
    }
}
