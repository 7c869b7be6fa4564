/*
 * Registers through each of the three forms reached from the login dialog (account, quick and
 * phone), then checks that the game gets onLoginFinished success and that SdkStore's user name is
 * the new account. The helper open() first taps the form's button without the protocol box ticked,
 * to check the refusal toast, then ticks the box and taps again. Account names and phone numbers
 * come from Steps, so they do not repeat on the server, which keeps accounts across tests.
 */
package com.quatavan.android;

import android.app.Dialog;
import android.os.Environment;

import com.quatavan.android.core.SdkStore;
import com.quatavan.android.ui.LoginDialog;
import com.quatavan.android.utils.LoginCache;
import com.quatavan.example.GameActivity;
import com.quatavan.example.Host;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.*;

/** Job: registration by account, quick (generated account) and phone with an SMS code. */
public class RegisterTest extends SdkTestBase {

    /**
     * Both the login form and each register dialog have their own protocol box: before it is
     * ticked, the button only toasts, and after ticking it opens the named dialog.
     */
    private Dialog open(int button, String dialog) {
        LoginDialog form = Host.dialog(LoginDialog.class);
        Host.tap(form, button);
        assertEquals("请先阅读并同意服务协议和隐私政策", Steps.toast());
        Steps.tickProtocol(form);
        Host.tap(form, button);
        // The register dialog classes are package-private, so they are found by their simple name.
        return Steps.dialog(dialog);
    }

    @Test
    public void accountRegistrationLogsIn() {
        GameActivity game = Steps.startGame();
        Dialog register = open(R.id.ywRegAccount, "QuickRegisterDialog");
        String account = Steps.unique("frank");
        Host.type(register, R.id.ywAccount, account);
        Host.type(register, R.id.ywPassword, "secret1");
        // Passwords that do not match are refused with a toast before any request; the second
        // password field is then corrected and the form submitted again.
        Host.type(register, R.id.ywPassword2, "secret2");
        Steps.tickProtocol(register);
        Host.tap(register, R.id.ywRegister);
        assertEquals("两次输入的密码不一致", Steps.toast());
        Host.type(register, R.id.ywPassword2, "secret1");
        Host.tap(register, R.id.ywRegister);
        Steps.waitEvent(game.events, "onLoginFinished", "success");
        assertEquals(account, SdkStore.getUserName());
        // LoginCache remembers the newly registered account as its last login.
        assertEquals(account, LoginCache.getLast().account);
    }

    @Test
    public void quickRegistrationLogsInWithAGeneratedAccount() {
        GameActivity game = Steps.startGame();
        Dialog register = open(R.id.ywRegQuick, "QuickRegisterDialog");
        String account = Steps.text(register, R.id.ywAccount);
        // The generated account is "br" followed by six word characters, and both password fields
        // are filled with the same generated password.
        assertTrue(account.matches("br\\w{6}"));
        assertEquals(Steps.text(register, R.id.ywPassword), Steps.text(register, R.id.ywPassword2));
        Steps.tickProtocol(register);
        Host.tap(register, R.id.ywRegister);
        Steps.waitEvent(game.events, "onLoginFinished", "success");
        assertEquals(account, SdkStore.getUserName());
        // Quick registration also saves a picture under DCIM/Screenshots on external storage; the
        // test only checks that at least one file is there.
        File[] shots = new File(Environment.getExternalStorageDirectory(), "DCIM/Screenshots").listFiles();
        assertTrue(shots != null && shots.length > 0);
    }

    @Test
    public void phoneRegistrationWithTheSmsCodeLogsIn() {
        GameActivity game = Steps.startGame();
        Dialog register = open(R.id.ywRegPhone, "PhoneRegisterDialog");
        // The number is "139" plus the sequence padded to eight digits; for example, a sequence
        // value of 42 gives 13900000042.
        String phone = Steps.phone("139");
        Host.type(register, R.id.ywAccount, phone);
        Steps.tickProtocol(register);
        Host.tap(register, R.id.ywRequest);
        Steps.waitToast("验证码已发送");
        // The form is typed into again only after it is showing once more.
        Host.waitFor("register form again", register::isShowing);
        // After a code is sent, the request button stays disabled.
        assertFalse(register.findViewById(R.id.ywRequest).isEnabled());
        Host.type(register, R.id.ywPassword, "secret1");
        Host.tap(register, R.id.ywRegister);
        // Registering without the code only toasts and sends nothing.
        assertEquals("请输入验证码", Steps.toast());
        // The server reports the code it issued for this phone number, so the test can type it as
        // a user would.
        Host.type(register, R.id.ywSafety, server.smsCode(phone));
        Host.tap(register, R.id.ywRegister);
        Steps.waitEvent(game.events, "onLoginFinished", "success");
        assertEquals(phone, SdkStore.getUserName());
    }
}
