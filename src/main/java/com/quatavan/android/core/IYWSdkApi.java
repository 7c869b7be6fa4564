/*
 * Declares the calls a game makes into the SDK. Results come back through the YWEventListener set
 * with setEventListener, which the example registers before calling onInit.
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

/**
 * The SDK's public API, reached through QuataVanApi.getInstance().
 */
@Keep
public interface IYWSdkApi {
    void getOAID(YWOAIDListener oaidListener);

    /**
     * Forwarded from the game Activity's own onActivityResult, as are onConfiguration and
     * onRequestPermissionsResult.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onAppCreate(Application application);

    void onConfiguration(Configuration configuration);

    void onExit();

    void onInit(String appId, String appKey);

    void onInit();

    /**
     * The example calls this only after onInitFinished reports success.
     */
    void onLogin();

    void onLogout();

    void onPay(QuataVanPay pay);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onUpRole(QuataVanRole role);

    void removeListener(YWEventListener eventListener);

    void setEventListener(YWEventListener eventListener);

    void showProtocol();
}
