/*
 * Holds the adult flag of a real-name check, where isAdult is true only for the string "1", so
 * null or any other value reads as not adult.
 */
package com.quatavan.android.data;

import android.support.annotation.Keep;
import android.text.TextUtils;

/**
 * @Description:实名认证数据
 */
public class IdentifyResult {
    /**
     * 是否成年
     * 1-是
     */
    @Keep
    private String isAdult;

    /**
     * 判断用户是否成年
     *
     * @return 是否成年
     */
    public boolean isAdult() {
        return TextUtils.equals(isAdult, "1");
    }

    @Override
    public String toString() {
        return "BRIDResult{" +
                "isAdult='" + isAdult + '\'' +
                '}';
    }
}
