/*
 * Carries the outcome of each API call back to the game, each with a QuataVanState.
 */
package com.quatavan.android.event;

import android.support.annotation.Keep;

import com.quatavan.android.bean.QuataVanPay;
import com.quatavan.android.bean.QuataVanRole;
import com.quatavan.android.bean.QuataVanState;
import com.quatavan.android.bean.QuataVanUser;

/**
 * The game's callbacks, registered with QuataVanApi.setEventListener. All run on the main thread.
 */
@Keep
public interface YWEventListener {
    @Keep
    void onProtocolEnd(QuataVanState state);

    @Keep
    void onInitFinished(QuataVanState state);

    /**
     * The example keeps the user only when the state is a success.
     */
    @Keep
    void onLoginFinished(QuataVanState state, QuataVanUser user);

    @Keep
    void onLogoutFinished(QuataVanState state);

    @Keep
    void onUpRoleFinished(QuataVanState state, QuataVanRole role);

    /**
     * The example reads the order number from the pay it gets back.
     */
    @Keep
    void onPayFinished(QuataVanState state, QuataVanPay pay);

    @Keep
    void onExitFinished(QuataVanState state);
}
