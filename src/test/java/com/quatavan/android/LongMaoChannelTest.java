/*
 * Runs the example game with LongMaoChannel as the SDK platform, named through ChannelGame's
 * config. Each job goes from GameActivity through the channel and KyzhLib back to the game's
 * listener. launch and start go through the agreement Activity and open GameActivity from the
 * Intent that Activity started. The tests drive payment and account switching through KyzhLib's
 * setNextPaymentPaid and raiseAccountSwitch. The @After method restores the server settings that
 * single tests change.
 */
package com.quatavan.android;

import com.kyzh.sdk2.init.KyzhLib;
import com.quatavan.android.core.QuataVanApi;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.platform.LongMaoChannel;
import com.quatavan.android.ui.ExitDialog;
import com.quatavan.android.ui.IdentifyDialog;
import com.quatavan.android.ui.YWUIAgreement;
import com.quatavan.android.utils.YWShared;
import com.quatavan.example.GameActivity;
import com.quatavan.example.GameApplication;
import com.quatavan.example.Host;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The example game built for the LongMao channel: each job goes through LongMaoChannel and the
 * channel's SDK (KyzhLib) to the game's callback.
 */
@Config(application = LongMaoChannelTest.ChannelGame.class)
public class LongMaoChannelTest extends SdkTestBase {

    /** The example game whose channel config names the plug-in, as its quatavan_channel.json would. */
    public static class ChannelGame extends GameApplication {
        @Override
        public void onCreate() {
            // The config is parsed before super.onCreate, so the channel class is already named by
            // the time the base application runs. The first test checks that the platform became
            // LongMaoChannel.
            SdkStore.getInstance().parseRemoteConfig("{\"brChannel\":\"" + LongMaoChannel.class.getName() + "\"}");
            super.onCreate();
        }
    }

    @After
    public void payPageAgain() {
        // Undoes payIsUnpaidUnlessTheChannelPays and cancelledRealNameStillEndsTheLogin, which
        // change these two settings.
        server.payModel = "1";
        server.identifyRequired = false;
    }

    /** Launches the game as a new user does: protocol (through the channel), then the game's Activity. */
    private GameActivity launch() {
        // The role upload comes after a finished login, so waiting for it means the game is fully
        // in.
        GameActivity game = start();
        Host.waitFor("role upload", () -> has(game, "onUpRoleFinished"));
        return game;
    }

    private GameActivity start() {
        YWUIAgreement agreement = Robolectric.buildActivity(YWUIAgreement.class).setup().get();
        // The agreement Activity starts the game itself; its Intent is reused so GameActivity
        // starts as it would on a device.
        Host.waitFor("the game's Activity", () -> shadowOf(agreement).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(GameActivity.class, shadowOf(agreement).getNextStartedActivity())
                .setup().get();
    }

    private static boolean has(GameActivity game, String event) {
        // Matches by prefix, so a name alone or a name with the start of a state both work.
        return game.events.stream().anyMatch(e -> e.startsWith(event));
    }

    private static String last(GameActivity game) {
        // Throws IndexOutOfBoundsException while no event has been recorded.
        return game.events.get(game.events.size() - 1);
    }

    @Test
    public void protocolInitializesTheChannelAndReportsProtocolThenInit() {
        assertTrue(SdkCore.getPlatform() instanceof LongMaoChannel);
        // The game object only serves as the listener. It is registered before the agreement runs,
        // so it records exactly onProtocolEnd and then onInitFinished.
        GameActivity game = new GameActivity(); // the game's listener, there before the launcher
        QuataVanApi.getInstance().setEventListener(game);
        Robolectric.buildActivity(YWUIAgreement.class).setup();
        Host.waitFor("init", () -> game.events.size() == 2);
        assertTrue(game.events.get(0).startsWith("onProtocolEnd QuataVanState{code=success"));
        assertTrue(game.events.get(1).startsWith("onInitFinished QuataVanState{code=success"));
        assertTrue(YWShared.getInstance().isProtocolAccepted());
    }

    @Test
    public void initAfterTheProtocolIsAnsweredByTheChannel() {
        GameActivity game = launch();
        assertTrue(game.events.get(0).startsWith("onInitFinished QuataVanState{code=success"));
    }

    @Test
    public void loginSendsTheChannelTokenToLoginPlatform() {
        GameActivity game = launch();
        assertTrue(has(game, "onLoginFinished QuataVanState{code=success"));
        assertTrue(SdkStore.isLoggedIn());
        // The channel's username is "longmao_" followed by 32 lowercase hex characters.
        assertTrue(SdkStore.getUserName().matches("longmao_[0-9a-f]{32}"));
    }

    /** The real name skipped (its dialog cancelled) during the channel's login: the login still ends in success. */
    @Test
    public void cancelledRealNameStillEndsTheLogin() {
        server.identifyRequired = true;
        GameActivity game = start();
        // Cancelling the real-name dialog still lets the channel's login finish and upload the
        // role.
        Host.dialog(IdentifyDialog.class).cancel();
        Host.waitFor("role upload", () -> has(game, "onUpRoleFinished"));
        assertTrue(has(game, "onLoginFinished QuataVanState{code=success"));
        assertTrue(SdkStore.isLoggedIn());
    }

    @Test
    public void roleGoesToTheServerAndTheChannel() {
        GameActivity game = launch();
        // The role upload is the last event, with role name Hero, and the server received role id
        // 1001.
        assertEquals("onUpRoleFinished QuataVanState{code=success, msg='success'} Hero", last(game));
        assertEquals("1001", server.lastRole().get("roleId"));
    }

    @Test
    public void payIsUnpaidUnlessTheChannelPays() {
        GameActivity game = launch();
        // With pay model 2 the payment goes to the channel. An unpaid channel result becomes an
        // error event carrying the server's order number.
        server.payModel = "2";
        game.pay();
        Host.waitFor("unpaid", () -> last(game).startsWith("onPayFinished"));
        assertEquals("onPayFinished QuataVanState{code=error, msg='failure'} " + server.lastOrderNum(), last(game));
        // Makes the next KyzhLib payment succeed; the recorded payment code is then longmao_sdk.
        KyzhLib.setNextPaymentPaid(true);
        game.pay();
        Host.waitFor("paid", () -> last(game).startsWith("onPayFinished QuataVanState{code=success"));
        assertTrue(last(game).endsWith(server.lastOrderNum()));
        assertEquals("longmao_sdk", SdkStore.getPaymentCode());
    }

    @Test
    public void logoutGoesThroughTheChannel() {
        GameActivity game = launch();
        game.logout();
        Host.waitFor("logout", () -> last(game).startsWith("onLogoutFinished QuataVanState{code=success"));
        assertFalse(SdkStore.isLoggedIn());
    }

    @Test
    public void accountSwitchInTheChannelLogsTheGameOut() {
        GameActivity game = launch();
        // A switch raised inside the channel's SDK reaches the game as a successful logout.
        KyzhLib.raiseAccountSwitch();
        Host.waitFor("logout", () -> last(game).startsWith("onLogoutFinished QuataVanState{code=success"));
    }

    @Test
    public void exitShowsTheSdkExitDialog() {
        GameActivity game = launch();
        Host.stopExits();
        game.exit();
        // ywNegative confirms the exit, and the game gets a successful onExitFinished.
        Host.tap(Host.dialog(ExitDialog.class), R.id.ywNegative);
        Host.waitFor("exit", () -> Host.exited);
        assertTrue(last(game).startsWith("onExitFinished QuataVanState{code=success"));
    }
}
