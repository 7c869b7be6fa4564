/*
 * Plays one scripted session of the example game inside a single Robolectric test, tapping the
 * SDK's dialogs through Host. Each step waits for the result of the one before it, which shows up
 * as a new dialog, a callback recorded by GameActivity or Host's exit flag, so the steps only work
 * in the written order.
 */
package com.quatavan.example;

import android.webkit.WebView;

import com.quatavan.android.R;
import com.quatavan.android.ui.ExitDialog;
import com.quatavan.android.ui.LoginDialog;
import com.quatavan.android.ui.ProtocolDialog;
import com.quatavan.android.ui.WebViewDialog;
import com.quatavan.android.ui.YWUIAgreement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example game under Robolectric against the server stand-in and plays one session as a new
 * user would: agree, register, log in, upload a role, open a payment and close the pay page, log out,
 * exit. What the game receives is printed as "[game] ...".
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    @SuppressWarnings("removal")
    public void session() throws Exception {
        // The server is started, and the config pointed at it, before any Activity exists, so that
        // the SDK's first requests already go to it.
        Host.startServer();
        Host.stopExits();
        try {
            play();
        } finally {
            // Cleanup runs even when a wait times out. It restores normal exits for later tests in
            // the same JVM, and it clears the server so the next startServer builds a new one.
            System.setSecurityManager(null);
            Host.server.stop();
            Host.server = null;
        }
    }

    private void play() {
        ActivityController<YWUIAgreement> launcher = Robolectric.buildActivity(YWUIAgreement.class).setup();
        Host.tap(Host.dialog(ProtocolDialog.class), R.id.ywPositive);
        // Robolectric records the Intent but does not start the Activity, so the test polls for it
        // with peek, which leaves it in place, and then builds GameActivity from it with get.
        Host.waitFor("the game's Activity", () -> shadowOf(launcher.get()).peekNextStartedActivity() != null);
        GameActivity game = Robolectric.buildActivity(GameActivity.class,
                shadowOf(launcher.get()).getNextStartedActivity()).setup().get();

        LoginDialog login = Host.dialog(LoginDialog.class);
        Host.check(login, R.id.ywProtocol);
        Host.tap(login, R.id.ywRegAccount);
        // The register form is a separate dialog, so the wait ends as soon as the newest dialog is
        // no longer the login one.
        Host.waitFor("the register form", () -> ShadowDialog.getLatestDialog() != login);
        android.app.Dialog register = ShadowDialog.getLatestDialog();
        // The clock gives each run a different account; for example, 1234567 ms gives
        // "player34567".
        String account = "player" + System.currentTimeMillis() % 100000;
        Host.type(register, R.id.ywAccount, account);
        Host.type(register, R.id.ywPassword, "secret123");
        Host.type(register, R.id.ywPassword2, "secret123");
        Host.check(register, R.id.ywProtocol);
        Host.tap(register, R.id.ywRegister);
        // Registering sets off login and role upload through GameActivity's callbacks, so this one
        // wait covers the whole chain.
        Host.waitFor("the role upload", () -> game.events.stream().anyMatch(e -> e.startsWith("onUpRoleFinished")));

        game.pay();
        WebViewDialog payPage = Host.dialog(WebViewDialog.class);
        WebView page = payPage.findViewById(R.id.ywWebView);
        System.out.println("[host] pay page " + shadowOf(page).getLastLoadedUrl());
        Host.tap(payPage, R.id.ywClose);
        Host.waitFor("the pay result", () -> game.events.stream().anyMatch(e -> e.startsWith("onPayFinished")));

        game.logout();
        Host.waitFor("the logout", () -> game.events.stream().anyMatch(e -> e.startsWith("onLogoutFinished")));
        game.exit();
        // Tapping ywNegative leads to System.exit, which the exit guard turns into the exited
        // flag.
        Host.tap(Host.dialog(ExitDialog.class), R.id.ywNegative);
        Host.waitFor("the exit", () -> Host.exited);
    }
}
