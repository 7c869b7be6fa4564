package com.quatavan.example;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quatavan.android.core.SdkStore;
import com.quatavan.server.SdkServer;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of a run under Robolectric: the server stand-in, the game's config pointed at it,
 * a user's taps, and the main looper turning while the SDK talks to the server.
 */
public class Host {
    public static SdkServer server;
    /** Set when the SDK asks the process to exit; the exit itself is stopped on the host's side. */
    public static volatile boolean exited;

    /**
     * Starts the server stand-in once and points the URLs of the game's quatavan_config.json at its port.
     */
    public static SdkServer startServer() throws IOException {
        // The server is started once. Later calls reuse it but still rewrite the config.
        if (server == null) server = new SdkServer().start();
        String url = server.baseUrl();
        // All four base URLs point at the same server. The JSON is built by concatenation, so the
        // URL must hold no quote.
        SdkStore.getInstance().parseAppConfig("{\"UserPhone\":\"" + url + "\",\"UserApi\":\"" + url
                + "\",\"PayPhone\":\"" + url + "\",\"SDKWebHost\":\"" + url + "\"}");
        return server;
    }

    /**
     * Stops System.exit from ending the JVM that hosts the app, and records that it was asked for.
     */
    @SuppressWarnings("removal")
    public static void stopExits() {
        // Reset so an exit from an earlier run cannot satisfy the wait for this one.
        exited = false;
        System.setSecurityManager(new SecurityManager() {
            // Left empty so every other permission passes, including ExampleRun replacing this
            // manager with null.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited = true;
                System.out.println("[host] the app exited (" + status + ")");
                // Throwing is what stops the exit. The SDK's exit call ends in this
                // SecurityException.
                throw new SecurityException("exit stopped by the host");
            }
        });
    }

    /** Turns the main looper, about in step with real time, until the condition holds (20 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 s of wall time, not looper time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The looper's clock advances 10 ms and the thread then sleeps 10 ms. Tasks posted
            // from network threads get time to arrive, and delays run roughly in real time.
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs the tasks due now, such as those posted just as the condition came true.
        idle(0);
    }

    /** Runs the main looper's tasks due within the next ms milliseconds. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until the newest dialog is of the given class and showing, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T dialog(Class<T> type) {
        // A dialog can be the newest one before it is shown, so isShowing is checked as well.
        waitFor(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return (T) ShadowDialog.getLatestDialog();
    }

    /** Taps a view as a user does: the SDK ignores a tap within 500 ms of the one before. */
    public static void tap(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        if (view == null) throw new AssertionError("no view " + id);
        // Moves the looper clock 500 ms so the SDK's guard against repeated taps lets this one
        // through.
        idle(500);
        view.performClick();
        // Runs the tasks the click posted.
        idle(0);
    }

    /**
     * The view must be a CompoundButton. A missing id fails here with a NullPointerException.
     */
    public static void check(Dialog dialog, int id) {
        ((CompoundButton) dialog.findViewById(id)).setChecked(true);
    }

    /**
     * The view must be a TextView. A missing id fails here with a NullPointerException.
     */
    public static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }
}
