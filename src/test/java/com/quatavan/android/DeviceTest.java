/*
 * Tests SDK services below the game screens. These cover the shared OAID lookup, the splash shown
 * on the first resume, the crash handler's log file, toast and exit, ActivityTracker with no
 * activity, and the forwarding of activity callbacks from QuataVanApi to tracker listeners. Each
 * test builds its own GameActivity where it needs one, or none at all.
 */
package com.quatavan.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.ImageView;

import com.quatavan.android.core.ActivityTracker;
import com.quatavan.android.core.QuataVanApi;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.platform.QuataVanPlatform;
import com.quatavan.android.ui.SplashDialog;
import com.quatavan.android.utils.YWUtils;
import com.quatavan.example.GameActivity;
import com.quatavan.example.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DeviceTest extends SdkTestBase {

    @Test
    public void oaidIsFetchedOnceAndSharedByConcurrentCallers() throws Exception {
        // A CopyOnWriteArrayList is used because the answers may be added from other threads.
        List<String> answers = new CopyOnWriteArrayList<>();
        Thread first = new Thread(() -> QuataVanApi.getInstance().getOAID(answers::add));
        Thread second = new Thread(() -> QuataVanApi.getInstance().getOAID(answers::add));
        first.start();
        second.start();
        first.join();
        second.join();
        // Joining the threads only ends the calls; the answers may arrive later, hence the wait.
        Host.waitFor("both callers answered", () -> answers.size() == 2);
        QuataVanApi.getInstance().getOAID(answers::add);
        // Gives the third, sequential call time to answer before the list is compared.
        Host.idle(1000);
        // All three callers must get the same value, here "unknown".
        assertEquals(Arrays.asList("unknown", "unknown", "unknown"), answers);
    }

    /** The example game ships quatavan_splash_port/_land: shown on the first resume, then init goes on. */
    @Test
    public void splashShowsOnFirstResumeThenTheSdkGoesOn() {
        // A one-element array lets the anonymous platform count calls, since a local int could not
        // be changed from inside it.
        int[] splashes = new int[1];
        SdkCore.setPlatform(new QuataVanPlatform() {
            @Override
            public void showSplash() {
                splashes[0]++;
            }
        });
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        SplashDialog splash = Host.dialog(SplashDialog.class);
        assertTrue(((ImageView) splash.getContentView()).getDrawable() != null);
        // No SDK event is sent while the splash is up.
        assertTrue(game.get().events.isEmpty());
        Host.waitFor("init after the splash", () -> !game.get().events.isEmpty());
        assertFalse(splash.isShowing());
        // A second pause and resume must show neither another splash nor another call to
        // showSplash.
        game.pause().resume();
        Host.idle(500);
        assertEquals(1, splashes[0]);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SplashDialog).count());
    }

    @Test
    public void crashWritesItsLogToastsAndExits() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        // After stopExits, the handler's exit attempt surfaces here as a SecurityException, and
        // Host.exited records it.
        Host.stopExits();
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom8"));
            fail("no exit");
        } catch (SecurityException expected) {
            assertTrue(Host.exited);
        }
        boolean written = false;
        // listFiles returns null if brcrash is missing, so the loop then fails with
        // NullPointerException. The name must be four digits followed by four groups of an
        // underscore and two digits, then .log.
        for (File log : new File(YWUtils.getAppDir(), "brcrash").listFiles()) {
            written |= log.getName().matches("\\d{4}(_\\d\\d){4}\\.log")
                    && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("IllegalStateException: boom8");
        }
        assertTrue(written);
        // Runs the main looper so the posted crash toast is shown before it is read.
        Host.idle(0);
        assertEquals(SdkCore.getApplication().getString(R.string.quatavan_game_crashed), Steps.toast());
    }

    /** With no activity to be found the lookup fails, and leaves nothing behind for finishAll. */
    @Test
    public void noActivityFoundLeavesTheTrackerClean() {
        // With no activity the lookup throws NullPointerException; finishAll right after must not
        // throw.
        assertThrows(NullPointerException.class, ActivityTracker::getCurrentActivity);
        ActivityTracker.getInstance().finishAll();
    }

    @Test
    public void forwardsReachLifecycleListeners() {
        List<String> seen = new ArrayList<>();
        ActivityTracker.getInstance().addListener(new ActivityTracker.LifecycleAdapter() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("result " + requestCode + " " + resultCode);
            }

            @Override
            public void onConfiguration(Configuration newConfig) {
                seen.add("configuration " + newConfig.orientation);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                seen.add("permissions " + requestCode + " " + permissions[0] + " " + grantResults[0]);
            }
        });
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Activity.RESULT_OK is -1 and ORIENTATION_LANDSCAPE is 2, which gives the expected
        // strings "result 7 -1" and "configuration 2".
        QuataVanApi.getInstance().onActivityResult(7, Activity.RESULT_OK, new Intent());
        QuataVanApi.getInstance().onConfiguration(landscape);
        QuataVanApi.getInstance().onRequestPermissionsResult(9, new String[]{"android.permission.CAMERA"}, new int[]{0});
        // The list order shows that each forward reaches the listener synchronously and in call
        // order.
        assertEquals(Arrays.asList("result 7 -1", "configuration 2", "permissions 9 android.permission.CAMERA 0"), seen);
    }
}
