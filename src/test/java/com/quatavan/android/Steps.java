package com.quatavan.android;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quatavan.android.ui.LoginDialog;
import com.quatavan.android.utils.YWShared;
import com.quatavan.example.GameActivity;
import com.quatavan.example.Host;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A user's steps on the login side, shared by the login-side tests.
 */
final class Steps {
    /**
     * The seed stays below one million, so eight digits in phone() hold it even after many calls.
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 1000000));

    /** Taps a view outside a dialog's own tree (a list row). */
    static void tap(View view) {
        // Lets earlier work finish before the click; idle(0) afterwards runs what the click
        // posted.
        Host.idle(500);
        view.performClick();
        Host.idle(0);
    }

    /** The newest showing dialog of a package-private ui class. */
    static Dialog dialog(String uiClass) {
        try {
            // The dialog classes are package-private, so they are found by name.
            return Host.dialog(Class.forName("com.quatavan.android.ui." + uiClass).asSubclass(Dialog.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void tickProtocol(Dialog dialog) {
        Host.check(dialog, R.id.ywProtocol);
    }

    static String text(Dialog dialog, int id) {
        // String.valueOf also turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    /** The text of the newest toast (the SDK's toasts carry their own TextView). */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast was shown in this test.
        return toast == null ? null : String.valueOf(((TextView) toast.getView()).getText());
    }

    static void waitToast(String text) {
        Host.waitFor("toast " + text, () -> text.equals(toast()));
    }

    /** A name or number no other test of this run used (the server stand-in lives as long as the JVM). */
    static String unique(String prefix) {
        return prefix + SEQ.incrementAndGet();
    }

    static String phone(String prefix) {
        // Prefix plus eight zero-padded digits: "139" and 12345 give "13900012345", an 11-digit
        // number.
        return prefix + String.format("%08d", SEQ.incrementAndGet());
    }

    /** The example game, started with the protocol accepted before; it inits and asks for login. */
    static GameActivity startGame() {
        // Marks the agreement as accepted, so the game skips the protocol and goes straight to
        // init.
        YWShared.getInstance().setProtocol(true);
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    static void submitLogin(LoginDialog form, String account, String password) {
        Host.type(form, R.id.ywAccount, account);
        Host.type(form, R.id.ywPassword, password);
        tickProtocol(form);
        Host.tap(form, R.id.ywSubmit);
    }

    /** Registers an account on the server and logs the game into it through the form; the game then uploads its role. */
    static ActivityController<GameActivity> loggedIn(String account) {
        // The password is derived from the account, so callers can rebuild it as "pw" + account.
        Host.server.addAccount(account, "pw" + account);
        YWShared.getInstance().setProtocol(true);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        submitLogin(Host.dialog(LoginDialog.class), account, "pw" + account);
        // The role upload comes last in the login, so once it has happened the login is complete.
        waitEvent(controller.get().events, "onUpRoleFinished", "success");
        return controller;
    }

    /** Whether a callback came with the state code ("" for any). */
    static boolean has(List<String> events, String callback, String code) {
        // Prefix match, so a code of "" matches any state of that callback.
        for (String event : events) if (event.startsWith(callback + " QuataVanState{code=" + code)) return true;
        return false;
    }

    static void waitEvent(List<String> events, String callback, String code) {
        Host.waitFor(callback + " " + code, () -> has(events, callback, code));
    }

    /** A private field's value, for results the SDK keeps without a getter. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        // getDeclaredField sees only the class's own fields, so the search walks up the
        // superclasses.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new AssertionError("no field " + name);
    }

    private Steps() {
    }
}
