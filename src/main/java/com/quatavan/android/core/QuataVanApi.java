/*
 * Public entry point of the SDK: one instance, held by an enum constant and returned as IYWSdkApi,
 * whose methods log their arguments and hand the work to SdkCore, SdkStore or ActivityTracker.
 * onAppCreate passes the Application to SdkCore.init, while the other calls reach SdkCore through
 * SdkCore.getInstance(). Activity results and permission results go straight to ActivityTracker
 * and from there to its listeners, while configuration changes go to SdkCore. Event listeners are
 * added and removed through static SdkCore methods.
 */
package com.quatavan.android.core;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.annotation.Keep;

import com.quatavan.android.bean.QuataVanPay;
import com.quatavan.android.bean.QuataVanRole;
import com.quatavan.android.event.YWEventListener;
import com.quatavan.android.event.YWOAIDListener;
import com.quatavan.android.utils.YWJson;
import com.quatavan.android.utils.YWLogger;

import java.util.Arrays;

/**
 * 对外接口类
 * getInstance().xxx
 */
@Keep
public class QuataVanApi implements IYWSdkApi {

    public enum Instance {
        /**
         * 唯一对象
         */
        INSTANCE;

        /**
         * The JVM initialises an enum constant once, so every caller of getInstance receives this
         * same object, even across threads.
         */
        public QuataVanApi instance = new QuataVanApi();
    }

    @Keep
    public static IYWSdkApi getInstance() {
        return Instance.INSTANCE.instance;
    }

    @Override
    @Keep
    public void getOAID(YWOAIDListener oaidListener) {
        YWLogger.d("");
        SdkCore.getInstance().fetchOaid(oaidListener);
    }

    @Keep
    public SdkCore getSdkCore() {
        return SdkCore.getInstance();
    }

    @Override
    @Keep
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        YWLogger.d("%d %d %s", requestCode, resultCode, data);
        ActivityTracker.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @Keep
    public void onAppCreate(Application application) {
        YWLogger.d("");
        SdkCore.init(application);
    }

    @Override
    @Keep
    public void onConfiguration(Configuration configuration) {
        YWLogger.d("");
        SdkCore.getInstance().onConfigurationChanged(configuration);
    }

    @Override
    @Keep
    public void onExit() {
        YWLogger.d("");
        SdkCore.getInstance().requestExit();
    }

    @Override
    @Keep
    public void onInit(String appId, String appKey) {
        YWLogger.d("%s %s", appId, appKey);
        // The id and key are stored before the no-argument onInit runs, so they are already in
        // SdkStore when startInitFlow starts.
        SdkStore.getInstance().setAppId(appId);
        SdkStore.getInstance().setAppKey(appKey);
        onInit();
    }

    @Override
    @Keep
    public void onInit() {
        YWLogger.d("");
        SdkCore.getInstance().startInitFlow();
    }

    /**
     * Since there is a single instance, this is true only for the first onLogin call in the
     * process.
     */
    private boolean firstLogin = true;

    @Override
    @Keep
    public void onLogin() {
        YWLogger.d("");
        // The flag is read before it is cleared, so the first call passes true and every later
        // call passes false.
        SdkCore.getInstance().requestLogin(firstLogin);
        firstLogin = false;
    }

    @Override
    @Keep
    public void onLogout() {
        YWLogger.d("");
        // Logging out goes through LogoutDialog, which clears the login and tells the platform.
        SdkCore.getInstance().requestLogout();
    }

    @Override
    @Keep
    public void onPay(QuataVanPay pay) {
        // The whole payment object, role fields included, is serialised to JSON for the debug log
        // before SdkCore receives it.
        YWLogger.d("%s", YWJson.toJson(pay));
        SdkCore.getInstance().pay(pay);
    }

    @Override
    @Keep
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        YWLogger.d("%d %s %s", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));
        ActivityTracker.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    @Keep
    public void onUpRole(QuataVanRole role) {
        YWLogger.d("%s", YWJson.toJson(role));
        SdkCore.getInstance().upRole(role);
    }

    @Override
    @Keep
    public void removeListener(YWEventListener eventListener) {
        YWLogger.d("");
        SdkCore.removeListener(eventListener);
    }

    @Override
    @Keep
    public void setEventListener(YWEventListener eventListener) {
        YWLogger.d("");
        SdkCore.addListener(eventListener);
    }

    @Override
    @Keep
    public void showProtocol() {
        YWLogger.track();
        YWLogger.d("");
        SdkCore.getInstance().checkProtocol();
    }

    /**
     * Private, so the enum holder is the only place an instance is created.
     */
    private QuataVanApi() {
    }
}
