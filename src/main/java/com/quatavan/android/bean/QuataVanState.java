/*
 * Immutable result of an operation: one Code, success, cancel or error, and a message. The
 * constructor is private, so instances come only from the three static factories, each passing a
 * fixed non-null Code; hence exactly one of isSuccess, isCancel and isError is true for any
 * instance.
 */
package com.quatavan.android.bean;

import android.support.annotation.Keep;

@Keep
public class QuataVanState {
    private final Code code;
    private final String msg;

    private QuataVanState(Code code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * The message is stored as given, so null is allowed and shows as msg='null' in toString.
     */
    public static QuataVanState ofSuccess(String msg) {
        return new QuataVanState(Code.success, msg);
    }

    public static QuataVanState ofCancel(String msg) {
        return new QuataVanState(Code.cancel, msg);
    }

    public static QuataVanState ofError(String msg) {
        return new QuataVanState(Code.error, msg);
    }

    @Keep
    public Code getCode() {
        return code;
    }

    @Keep
    public String getMsg() {
        return msg;
    }

    @Keep
    public boolean isCancel() {
        return getCode() == Code.cancel;
    }

    @Keep
    public boolean isError() {
        return getCode() == Code.error;
    }

    @Keep
    public boolean isSuccess() {
        return getCode() == Code.success;
    }

    @Override
    public String toString() {
        return "QuataVanState{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }

    @Keep
    public enum Code {
        /**
         * Constant order fixes the ordinals, so inserting a constant shifts them; toString prints
         * the name.
         */
        success, cancel, error;

        Code() {
        }
    }
}
