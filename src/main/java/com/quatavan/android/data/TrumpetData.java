/*
 * Extends the user bean with a remark and a token for the 小号 account. YWLoginResult.UserData
 * carries one of these, and toString appends the parent's text after these two fields.
 */
package com.quatavan.android.data;

import android.support.annotation.Keep;

import com.quatavan.android.bean.QuataVanUser;

/**
 * @Description:小号信息
 */
public class TrumpetData extends QuataVanUser {
    /**
     * 提示文字
     */
    @Keep
    private String remark;
    /**
     * 小号token
     */
    @Keep
    private String trumpetToken;

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTrumpetToken() {
        return trumpetToken;
    }

    @Override
    public String toString() {
        return "BRTrumpet{" +
                "remark='" + remark + '\'' +
                ", trumpetToken='" + trumpetToken + '\'' +
                "} " + super.toString();
    }

    public String getRemark() {
        return remark;
    }
}
