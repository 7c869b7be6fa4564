/*
 * Turns a channel's raw outcomes into QuataVanState objects and passes them to the
 * QuataVanPlatform methods that notify SdkCore. The methods are final, so subclasses call them but
 * cannot change them. Init, login, logout and role reports reach the base class through super., so
 * a subclass override with the same signature is not entered again.
 */
package com.quatavan.android.platform;

import android.support.annotation.Keep;

import com.quatavan.android.bean.QuataVanPay;
import com.quatavan.android.bean.QuataVanRole;
import com.quatavan.android.bean.QuataVanState;
import com.quatavan.android.ui.LoginDialog;
import com.quatavan.android.utils.YWUtils;

/**
 * 用来调用回调函数
 */
@Keep
public abstract class QuataVanChannel extends QuataVanPlatform {

    /**
     * Exit and payment results go through this., so a subclass override of onExit(state) or
     * onPayment(state, pay) would receive them.
     */
    @Keep
    public final void onExitCancel() {
        this.onExit(QuataVanState.ofCancel("cancel"));
    }

    @Keep
    public final void onExitSuccess() {
        this.onExit(QuataVanState.ofSuccess("success"));
    }

    /**
     * super. matters here: LongMaoChannel overrides onInit(state) to start KyzhLib, so this.onInit
     * would go back into initialization instead of notifying SdkCore.
     */
    @Keep
    public final void onInitFailure(String msg) {
        super.onInit(QuataVanState.ofError(msg));
    }

    @Keep
    public final void onInitSuccess() {
        super.onInit(QuataVanState.ofSuccess("success"));
    }

    @Keep
    public final void onLoginFailure(String msg) {
        super.onLogin(QuataVanState.ofError(msg), null);
    }

    /**
     * The value passed in is used as the open id for a LoginDialog login on the main thread; no
     * QuataVanState is reported here directly.
     */
    @Keep
    public final void onLoginSuccess(final String openID) {
        // 切回主线程处理登录结果
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {

                LoginDialog.loginWithOpenId(openID).login();
            }
        });
    }

    /**
     * Logout, payment and role failures all carry the fixed message "failure", so the channel's
     * own error text is not passed on.
     */
    @Keep
    public final void onLogoutFailure() {
        super.onLogout(QuataVanState.ofError("failure"));
    }

    @Keep
    public final void onLogoutSuccess() {
        super.onLogout(QuataVanState.ofSuccess("success"));
    }

    @Keep
    public final void onPaymentFailure(QuataVanPay pay) {
        this.onPayment(QuataVanState.ofError("failure"), pay);
    }

    @Keep
    public final void onPaymentSuccess(QuataVanPay pay) {
        this.onPayment(QuataVanState.ofSuccess("success"), pay);
    }

    @Keep
    public final void onUpRoleFailure(QuataVanRole role) {
        super.onUpRole(QuataVanState.ofError("failure"), role);
    }

    @Keep
    public final void onUpRoleSuccess(QuataVanRole role) {
        super.onUpRole(QuataVanState.ofSuccess("success"), role);
    }

}
