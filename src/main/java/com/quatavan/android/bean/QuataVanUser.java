/*
 * Holds a user's openId and token, read through getUid, which returns openId, and getToken; the
 * class declares no setters and no constructor.
 */
package com.quatavan.android.bean;

import android.support.annotation.Keep;

@Keep
public class QuataVanUser {
    @Keep
    private String openId;
    @Keep
    private String token;

    @Keep
    public String getToken() {
        return token;
    }

    @Keep
    public String getUid() {
        return openId;
    }

    @Override
    public String toString() {
        return "QuataVanUser{" +
                "openId='" + openId + '\'' +
                ", token='" + token + '\'' +
                '}';
    }
}
