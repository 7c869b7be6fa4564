/*
 * Acts as the game side of the SDK: it forwards Activity events to QuataVanApi and chains the
 * start-up calls in its callbacks, so that init success leads to login and login success leads to
 * a role upload. Every callback goes through print, which appends to events; ExampleRun polls that
 * list by callback name, and the user field keeps the last successful login.
 */
package com.quatavan.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.quatavan.android.bean.QuataVanPay;
import com.quatavan.android.bean.QuataVanRole;
import com.quatavan.android.bean.QuataVanState;
import com.quatavan.android.bean.QuataVanUser;
import com.quatavan.android.core.QuataVanApi;
import com.quatavan.android.event.YWEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The example game's Activity, started by YWUIAgreement once the protocol is accepted. It calls the SDK
 * as a game does: init on create, login when init ends, role upload when logged in; pay, logout and exit
 * come from the game's own buttons (here the public methods). Every callback is printed and kept.
 */
public class GameActivity extends Activity implements YWEventListener {
    /**
     * Both values are handed to onInit when the Activity is created.
     */
    public static final String APP_ID = "10001";
    public static final String APP_KEY = "example-app-key";
    /**
     * Entries are added in the order the callbacks arrive, and each starts with the callback's
     * name, which is what the test matches its prefixes against.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * Set only when login succeeds, so it stays null after a failed login.
     */
    public QuataVanUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener has to be set before onInit, or onInitFinished would not reach this
        // Activity.
        QuataVanApi.getInstance().setEventListener(this);
        QuataVanApi.getInstance().onInit(APP_ID, APP_KEY);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before super.onDestroy so that a destroyed Activity gets no
        // further callbacks.
        QuataVanApi.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Each call returns a new role carrying the online event; pay uses the same server id, role id
     * and name.
     */
    public static QuataVanRole role() {
        return new QuataVanRole().setServerId("1").setServerName("S1").setRoleId("1001").setRoleName("Hero")
                .setRoleLevel("10").setVipLevel("1").setRoleEvent(QuataVanRole.Event.online);
    }

    public void pay() {
        QuataVanPay pay = new QuataVanPay().setProductId("gem60").setProductName("60 gems").setProductPrice("600");
        pay.setServerId("1").setRoleId("1001").setRoleName("Hero");
        QuataVanApi.getInstance().onPay(pay);
    }

    public void logout() {
        QuataVanApi.getInstance().onLogout();
    }

    public void exit() {
        QuataVanApi.getInstance().onExit();
    }

    private void print(String event, QuataVanState state, Object detail) {
        // For example, print("onUpRoleFinished", state, "Hero") adds the event name, the state's
        // text and " Hero"; a null detail adds nothing after the state.
        String line = event + " " + state + (detail == null ? "" : " " + detail);
        events.add(line);
        System.out.println("[game] " + line);
    }

    @Override
    public void onProtocolEnd(QuataVanState state) {
        print("onProtocolEnd", state, null);
    }

    @Override
    public void onInitFinished(QuataVanState state) {
        print("onInitFinished", state, null);
        // Login is started only from here, so a failed init leaves the game logged out and no
        // dialog appears.
        if (state.isSuccess()) QuataVanApi.getInstance().onLogin();
    }

    @Override
    public void onLoginFinished(QuataVanState state, QuataVanUser user) {
        print("onLoginFinished", state, user);
        if (state.isSuccess()) {
            this.user = user;
            // The role is uploaded only after a successful login, so the test reaches
            // onUpRoleFinished only through a working init and login.
            QuataVanApi.getInstance().onUpRole(role());
        }
    }

    @Override
    public void onLogoutFinished(QuataVanState state) {
        print("onLogoutFinished", state, null);
    }

    @Override
    public void onUpRoleFinished(QuataVanState state, QuataVanRole role) {
        print("onUpRoleFinished", state, role.getRoleName());
    }

    @Override
    public void onPayFinished(QuataVanState state, QuataVanPay pay) {
        print("onPayFinished", state, pay.getOrderNum());
    }

    @Override
    public void onExitFinished(QuataVanState state) {
        print("onExitFinished", state, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded after the Activity has handled it; the two other overrides below
        // forward their events the same way.
        QuataVanApi.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        QuataVanApi.getInstance().onConfiguration(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        QuataVanApi.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
