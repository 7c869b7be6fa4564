/*
 * Holds the settings returned by initialisation and turns its string flags into booleans and
 * links. Each flag is compared as text with TextUtils.equals, so a null field reads as false.
 * Update state lives in the nested UpGame. When it is absent, isUpGame, isUpGameOptional and
 * isForceUpdate return false and getUpGameUrl returns an empty string. Many later methods are
 * second names that forward to the earlier getters, so both sets of names return the same values.
 */
package com.quatavan.android.data;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.quatavan.android.utils.YWUtils;

/**
 * @Description:初始化的返回结果
 */
public class YWInitResult {
    /**
     * 是否更新游戏
     */
    private static final String NEED_VERSION = "1";
    /**
     * 游戏id
     */
    @Keep
    private String gameId;
    /**
     * 渠道id
     */
    @Keep
    private String channelId;
    /**
     * 登录模式 1-传统模式
     */
    @Keep
    private String loginMode;
    /**
     * SDK标题
     */
    @Keep
    private String sdkTitle;
    /**
     * 防沉迷信息URL
     */
    @Keep
    private String fcmUrl;
    /**
     * 隐私政策
     */
    @Keep
    private String ysUrl;
    /**
     * 用户协议
     */
    @Keep
    private String xyUrl;
    /**
     * 找回密码链接
     */
    @Keep
    private String getPwdUrl;
    /**
     * 游戏升级信息
     */
    @Keep
    private UpGame upGame;
    /**
     * 是否需要认证游戏
     */
    @Keep
    private String authBox;
    /**
     * Package of the companion app for one-tap login (empty: none)
     */
    @Keep
    private String packageName;
    /**
     * 1: the channel plug-in is not enabled for this game (the SDK's own flows are used)
     */
    @Keep
    private String channelInvalid;

    /**
     * Its static accessors take the instance as an argument and dereference it, so they need a
     * non-null UpGame. Each caller in the outer class checks this with YWUtils.isNotEmpty first.
     */
    @Keep
    public static class UpGame {
        /**
         * 游戏是否有更新版本
         * 1=更新
         */
        @Keep
        private String isUp;
        /**
         * 下载链接
         */
        @Keep
        private String dUrl;
        /**
         * 1: the update must be taken (the prompt cannot be closed)
         */
        @Keep
        private String isForce;

        public static String getIsUp(UpGame upGame) {
            return upGame.isUp;
        }

        public static String getDUrl(UpGame upGame) {
            return upGame.dUrl;
        }

        @Override
        public String toString() {
            return "UpGame{" +
                    "isUp='" + isUp + '\'' +
                    ", dUrl='" + dUrl + '\'' +
                    ", isForce='" + isForce + '\'' +
                    '}';
        }
    }

    /**
     * 获取游戏id
     *
     * @return 游戏id
     */
    public String getGameId() {
        return gameId;
    }

    /**
     * 获取渠道id
     *
     * @return 渠道id
     */
    public String getChannelId() {
        return channelId;
    }

    /**
     * 获取登录模式信息
     *
     * @return 是否传统模式
     */
    public boolean isLoginMode() {
        // True only for "1". For example, "0", "2" and null all give false.
        return TextUtils.equals(loginMode, "1");
    }

    /**
     * 获取sdk标题
     *
     * @return sdk标题
     */
    public String getSdkTitle() {
        return sdkTitle;
    }

    /**
     * 获取防沉迷信息链接
     *
     * @return 防沉迷信息链接
     */
    public String getFcmUrl() {
        return fcmUrl;
    }

    /**
     * 获取隐私政策
     *
     * @return 隐私政策
     */
    public String getYsUrl() {
        return ysUrl;
    }

    /**
     * 获取用户协议
     *
     * @return 用户协议
     */
    public String getXyUrl() {
        return xyUrl;
    }

    /**
     * 获取忘记密码链接
     *
     * @return 忘记密码链接
     */
    public String getPwdUrl() {
        return getPwdUrl;
    }

    /**
     * 判断游戏是否有更新版本
     *
     * @return 是否需要更新
     */
    public boolean isUpGame() {
        // The && stops at a missing UpGame, so getIsUp is never called with null. An isUp of "1"
        // gives true, and any other value gives false.
        return YWUtils.isNotEmpty(upGame) && TextUtils.equals(UpGame.getIsUp(upGame), NEED_VERSION);
    }

    /**
     * 判断是否提示更新（状态不为3且有下载链接）
     *
     * @return 是否需要更新
     */
    public boolean isUpGameOptional() {
        // Only "3" is excluded, and a link is also required. For example, isUp null with dUrl "x"
        // gives true, isUp "3" gives false, and isUp "1" with an empty link gives false.
        return YWUtils.isNotEmpty(upGame) && !TextUtils.equals(UpGame.getIsUp(upGame), "3") && YWUtils.isNotEmpty(getUpGameUrl());
    }

    /**
     * 获取更新地址链接
     *
     * @return 更新地址链接
     */
    public String getUpGameUrl() {
        // Used by isUpGameOptional and getUpdateUrl. When there is no UpGame it returns an empty
        // string, otherwise the link passed through YWUtils.fmtNull.
        return YWUtils.isNotEmpty(upGame) ? YWUtils.fmtNull(UpGame.getDUrl(upGame)) : "";
    }

    /**
     * 是否需要认证游戏防沉迷
     *
     * @return 是否需要
     */
    public String getAuthBox() {
        // Returned as raw text, so the caller decides which values mean the check is needed.
        return authBox;
    }

    /**
     * Package of the companion app for one-tap login
     */
    public String getPackageName() {
        return packageName;
    }

    public boolean isChannelInvalid() {
        // Only "1" gives true, and null reads as false.
        return TextUtils.equals(channelInvalid, "1");
    }

    public boolean isForceUpdate() {
        // Reads isForce directly because UpGame has no static accessor for it. Only "1" counts as
        // forced, so a missing UpGame or null isForce gives false.
        return YWUtils.isNotEmpty(upGame) && TextUtils.equals(upGame.isForce, "1");
    }

    public String getUpdateUrl() {
        return getUpGameUrl();
    }

    public String getFindPasswordUrl() {
        return getPwdUrl();
    }

    /**
     * getServiceUrl and getAgreementUrl both return xyUrl.
     */
    public String getServiceUrl() {
        return getXyUrl();
    }

    public String getAgreementUrl() {
        return getXyUrl();
    }

    /**
     * getPrivacyPolicyUrl and getPrivacyUrl both return ysUrl.
     */
    public String getPrivacyPolicyUrl() {
        return getYsUrl();
    }

    public String getPrivacyUrl() {
        return getYsUrl();
    }

    public String getLibraryName() {
        return getSdkTitle();
    }

    /**
     * The anti-addiction page
     */
    public String getProtocolUrl() {
        // Returns fcmUrl.
        return getFcmUrl();
    }

    @Override
    public String toString() {
        return "BRInitResult{" +
                "gameId='" + gameId + '\'' +
                ", channelId='" + channelId + '\'' +
                ", loginMode='" + loginMode + '\'' +
                ", sdkTitle='" + sdkTitle + '\'' +
                ", fcmUrl='" + fcmUrl + '\'' +
                ", ysUrl='" + ysUrl + '\'' +
                ", xyUrl='" + xyUrl + '\'' +
                ", getPwdUrl='" + getPwdUrl + '\'' +
                ", upGame=" + upGame +
                ", authBox=" + authBox +
                ", packageName=" + packageName +
                ", channelInvalid=" + channelInvalid +
                '}';
    }
}
