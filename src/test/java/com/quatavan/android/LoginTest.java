/*
 * Tests account-and-password login: the form's checks in order, the saved accounts in LoginCache,
 * and automatic login with the last saved account. Saved passwords are encoded with BRNative.e, as
 * the tests store them. Success is judged by the game's onLoginFinished event and SdkStore's login
 * state.
 */
package com.quatavan.android;

import android.view.View;
import android.widget.ListView;

import com.brplug.brgame.BRNative;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.ui.LoginDialog;
import com.quatavan.android.utils.LoginCache;
import com.quatavan.example.GameActivity;
import com.quatavan.example.Host;

import org.junit.Test;

import static org.junit.Assert.*;

/** Job: login by account and password, the form's checks, saved accounts, auto login. */
public class LoginTest extends SdkTestBase {

    @Test
    public void passwordLoginEndsWithTheUser() {
        String account = Steps.unique("alice");
        server.addAccount(account, "secret1");
        GameActivity game = Steps.startGame();
        Steps.submitLogin(Host.dialog(LoginDialog.class), account, "secret1");
        Steps.waitEvent(game.events, "onLoginFinished", "success");
        assertNotNull(game.user.getUid());
        assertTrue(SdkStore.isLoggedIn());
        // A successful login records the account as the last one in LoginCache.
        assertEquals(account, LoginCache.getLast().account);
    }

    @Test
    public void formChecksAndWrongPasswordAreToldAndGiveNoLogin() {
        String account = Steps.unique("bob");
        server.addAccount(account, "secret1");
        GameActivity game = Steps.startGame();
        LoginDialog form = Host.dialog(LoginDialog.class);
        Host.tap(form, R.id.ywSubmit);
        // The checks run in a fixed order: protocol tick, then account, then password. Each one
        // refuses the submit with a toast until it is met.
        assertEquals("请先阅读并同意服务协议和隐私政策", Steps.toast());
        Steps.tickProtocol(form);
        Host.tap(form, R.id.ywSubmit);
        assertEquals("请输入账号", Steps.toast());
        Host.type(form, R.id.ywAccount, account);
        Host.tap(form, R.id.ywSubmit);
        assertEquals("请输入密码", Steps.toast());
        Host.type(form, R.id.ywPassword, "wrong");
        Host.tap(form, R.id.ywSubmit);
        // A wrong password is told by an asynchronous toast; the form then shows again and no
        // login event is sent.
        Steps.waitToast("密码错误");
        Host.waitFor("form again", form::isShowing);
        assertFalse(Steps.has(game.events, "onLoginFinished", ""));
        assertFalse(SdkStore.isLoggedIn());
    }

    @Test
    public void autoLoginUsesTheLastAccountWithoutTyping() {
        String account = Steps.unique("carol");
        server.addAccount(account, "secret1");
        LoginCache.save("1", account, BRNative.e("secret1"));
        GameActivity game = Steps.startGame();
        LoginDialog panel = Host.dialog(LoginDialog.class);
        assertEquals(account, Steps.text(panel, R.id.ywAccount));
        // The auto-login panel shows the saved account but has no password field.
        assertNull(panel.findViewById(R.id.ywPassword));
        Steps.waitEvent(game.events, "onLoginFinished", "success");
        assertEquals(account, SdkStore.getUserName());
    }

    @Test
    public void failedAutoLoginIsToldAndShowsTheForm() {
        String account = Steps.unique("carl");
        server.addAccount(account, "secret1");
        // The saved password "changed" does not match the server's secret1, so auto login fails
        // and the full form returns with the account filled in.
        LoginCache.save("1", account, BRNative.e("changed"));
        GameActivity game = Steps.startGame();
        LoginDialog form = Host.dialog(LoginDialog.class);
        Steps.waitToast("密码错误");
        Host.waitFor("form", () -> form.isShowing() && form.findViewById(R.id.ywPassword) != null);
        assertEquals(account, Steps.text(form, R.id.ywAccount));
        assertFalse(Steps.has(game.events, "onLoginFinished", ""));
    }

    @Test
    public void switchReturnsToTheFormWhoseSavedAccountsPickAndDelete() {
        String first = Steps.unique("dave"), last = Steps.unique("erin");
        server.addAccount(last, "secret2");
        LoginCache.save("1", first, BRNative.e("secret1"));
        // The account saved last is the one auto login uses.
        LoginCache.save("2", last, BRNative.e("secret2"));
        GameActivity game = Steps.startGame();
        LoginDialog form = Host.dialog(LoginDialog.class);
        // Waits until the auto-login reply is held in pendingTask, so the switch below comes after
        // the reply and still prevents the login.
        Host.waitFor("auto login reply", () -> Steps.field(form, "pendingTask") != null);
        Host.tap(form, R.id.ywSwitch);
        // Four seconds pass with no login event, so the switch dropped the held result. The form
        // is then filled with the decoded saved password.
        Host.idle(4000);
        assertFalse(Steps.has(game.events, "onLoginFinished", ""));
        assertEquals("secret2", Steps.text(form, R.id.ywPassword));

        Host.tap(form, R.id.ywRecord);
        ListView list = Steps.field(form, "accountListView");
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 holds the account saved first, so the list shows the latest account first.
        View row = list.getAdapter().getView(1, null, list);
        Steps.tap(row.findViewById(R.id.ywAccount));
        assertEquals(first, Steps.text(form, R.id.ywAccount));
        assertEquals("secret1", Steps.text(form, R.id.ywPassword));
        // Picking a row fills the form and removes the list from the screen.
        assertNull(list.getParent());

        Host.tap(form, R.id.ywRecord);
        row = list.getAdapter().getView(1, null, list);
        Steps.tap(row.findViewById(R.id.ywDelete));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, LoginCache.getAccounts().size());
        // Deleting the first account leaves only the last one, which stays the auto-login account.
        assertEquals(last, LoginCache.getLast().account);
    }
}
