/*
 * Holds the SDK's process-wide state in one singleton. There are three YWHashMap stores: appConfig
 * filled from the signed and plain asset JSON, remoteConfig from the channel file, and deviceInfo
 * set at runtime. It also keeps the parsed init, login, identity and role results. Static getters
 * look up a key with a typed default, and URL getters join a configured host, or a QuataVanConfig
 * constant, with a path. Parsers write into the existing map objects, which are never reassigned,
 * and login state is derived from the stored token rather than kept as a flag.
 */
package com.quatavan.android.core;

import com.brplug.brgame.BRNative;
import com.brplug.encrypt.BRRSA;
import com.quatavan.android.bean.QuataVanRole;
import com.quatavan.android.data.IdentifyResult;
import com.quatavan.android.data.YWInitResult;
import com.quatavan.android.data.YWLoginResult;
import com.quatavan.android.data.QuataVanConfig;
import com.quatavan.android.platform.QuataVanPlatform;
import com.quatavan.android.utils.YWHashMap;
import com.quatavan.android.utils.YWJson;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;

import org.json.JSONObject;

public class SdkStore {
    private static SdkStore instance = new SdkStore();
    private YWHashMap deviceInfo = new YWHashMap();
    private YWHashMap remoteConfig = new YWHashMap();
    private YWHashMap appConfig = new YWHashMap();
    private QuataVanRole role;
    private YWInitResult initResult;
    private YWLoginResult loginResult;
    private IdentifyResult idResult;

    /**
     * Seeds "ddd" before any parsing, so isDebug already has a value at parseSignConfig's first
     * log check.
     */
    private SdkStore() {
        // default config
        appConfig.put("ddd", BRNative.ddd());
    }

    public static SdkStore getInstance() {
        return instance;
    }

    public static String getUserPhoneUrl(String path) {
        // A "UserPhone" key in appConfig takes precedence over QuataVanConfig.userPhone;
        // SdkCore.init calls this with path "".
        return YWUtils.fmtUrl(getConfigValue("UserPhone", QuataVanConfig.userPhone), path);
    }

    public static String getUserApiUrl(String path) {
        return YWUtils.fmtUrl(getConfigValue("UserApi", QuataVanConfig.userApi), path);
    }

    public static String getPayPhoneUrl(String path) {
        return YWUtils.fmtUrl(getConfigValue("PayPhone", QuataVanConfig.payPhone), path);
    }

    public static String getSdkWebUrl(String path) {
        return YWUtils.fmtUrl(getConfigValue("SDKWebHost", QuataVanConfig.sdkHost), path);
    }

    /**
     * True only when a login result exists with a non-empty token; clearLoginResult makes it
     * false.
     */
    public static boolean isLoggedIn() {
        return YWUtils.isNotEmpty(getUserToken());
    }

    public static String getUserName() {
        // Returns "" when there is no login result.
        return YWUtils.isNotEmpty(getLoginResult()) ? getLoginResult().getUserData().getUserName() : "";
    }

    public static String getUserToken() {
        // Returns "" when there is no login result or no token. It does not check getUserData
        // for null.
        return YWUtils.isNotEmpty(getLoginResult()) && YWUtils.isNotEmpty(getLoginResult().getUserData().getUserToken()) ? getLoginResult().getUserData().getUserToken() : "";
    }

    public static QuataVanRole getRole() {
        return getInstance().role;
    }

    public static YWInitResult getInitResult() {
        return getInstance().initResult;
    }

    public static YWLoginResult getLoginResult() {
        return getInstance().loginResult;
    }

    /**
     * Failures are logged as errors and not rethrown, so init goes on with whatever keys made it
     * into appConfig.
     */
    public void parseAppConfig(String json) {
        try {
            if (isDebug()) YWLogger.d("%s", json);
            YWJson.toBRMap(json, appConfig);
        } catch (Throwable e) {
            YWLogger.e(e, "Configuration failed", json);
        }
    }

    /**
     * Same as parseAppConfig, but targets remoteConfig and logs failures only as warnings.
     */
    public void parseRemoteConfig(String json) {
        try {
            if (isDebug()) YWLogger.d("%s", json);
            YWJson.toBRMap(json, remoteConfig);
        } catch (Throwable e) {
            YWLogger.w(e, "Configuration failed", json);
        }
    }

    public void setAppId(String appId) {
        appConfig.put("AppId", appId);
    }

    public void setAppKey(String appKey) {
        appConfig.put("AppKey", appKey);
    }

    public void setChannelCode(String channelCode) {
        deviceInfo.put("channelCode", channelCode);
    }

    public void setDeviceOaid(String deviceOaid) {
        // SdkCore.fetchOaid also writes the "loading" marker through here.
        deviceInfo.put("deviceOAID", deviceOaid);
    }

    public void setSdkPlatform(String sdkPlatform) {
        deviceInfo.put("sdkPlatform", sdkPlatform);
    }

    public void setPaymentCode(String paymentCode) {
        deviceInfo.put("paymentCode", paymentCode);
    }

    public void setInstallId(String installId) {
        deviceInfo.put("installId", installId);
    }

    public void setMacAddress(String macAddress) {
        deviceInfo.put("macAddress", macAddress);
    }

    public void setAndroidId(String androidId) {
        deviceInfo.put("androidId", androidId);
    }

    public void setAndroidImei(String androidImei) {
        deviceInfo.put("androidIMEI", androidImei);
    }

    public static boolean isDebug() {
        // False when "ddd" is absent.
        return getInstance().appConfig.get("ddd", false);
    }

    public static String getAppId() {
        return getConfigValue("AppId", "");
    }

    public static String getAppKey() {
        return getConfigValue("AppKey", "");
    }

    public static String getPluginClassName() {
        // Reads remoteConfig only, so a "brChannel" key in quatavan_config.json has no effect
        // here.
        return getRemoteValue("brChannel", QuataVanPlatform.class.getName());
    }

    public static String getDeviceOaid() {
        return getInstance().deviceInfo.get("deviceOAID", "");
    }

    public static boolean isSplashShown() {
        return getInstance().appConfig.get("splashShown", false);
    }

    public static String getChannelCode() {
        return getInstance().deviceInfo.get("channelCode", "");
    }

    public static String getSdkPlatform() {
        // Falls back to "yxchannelmain" until setSdkPlatform is called.
        return getInstance().deviceInfo.get("sdkPlatform", "yxchannelmain");
    }

    public static String getPaymentCode() {
        // Falls back to "boRan" until setPaymentCode is called.
        return getInstance().deviceInfo.get("paymentCode", "boRan");
    }

    public static String getInstallId() {
        return getInstance().deviceInfo.get("installId", "");
    }

    public static String getMacAddress() {
        return getInstance().deviceInfo.get("macAddress", "");
    }

    public static String getAndroidId() {
        return getInstance().deviceInfo.get("androidId", "");
    }

    public static String getAndroidImei() {
        return getInstance().deviceInfo.get("androidIMEI", "");
    }

    public static float getSysFontScale() {
        return getInstance().deviceInfo.get("sysFontScale", 1f);
    }

    /**
     * First merges the plain JSON into appConfig, then reads its "Sign" value. That value is
     * decrypted by BRRSA.decryptByPublic with the built-in string, and the decrypted JSON is
     * merged into appConfig as well. If "Sign" is missing or decryption throws, the catch logs the
     * error and the keys from the first merge remain.
     */
    public void parseSignConfig(String json) {
        try {
            if (isDebug()) YWLogger.d("%s", json);
            YWJson.toBRMap(json, appConfig);

            // 用公钥解密签名内容并合并到配置
            String sign = getConfigValue("Sign", "");
            BRRSA rsa = new BRRSA("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCXVfYj8uxD08XhVbHOCMRW2FmY21PdAokpnWB1HNCDn4TBu7N/eNvV6MRgGAZyhFAq3okPy4FMVLCP7YX8bt/kU1kkQT2su0+m6wTivkMD6WIpij8nJjLuhk2HHeMptzfwdFecfGNnDYSzCUqUCzkB/ghBfqZQl5o31ttlwIYlyQIDAQAB");
            String data = rsa.decryptByPublic(sign);
            YWJson.toBRMap(data, appConfig);
            if (isDebug()) YWLogger.d("%s", appConfig);
        } catch (Throwable e) {
            e.printStackTrace();
            YWLogger.e(e, "Sign config failed", json);
        }
    }

    /**
     * loginResult is assigned only after toBean returns, so a failed parse leaves the previous
     * value.
     */
    public void parseLoginResult(JSONObject json) {
        try {
            YWLogger.d("%s", json);
            loginResult = YWJson.toBean(json, new YWLoginResult());
            YWLogger.d("LoginResult: %s", loginResult);
        } catch (Throwable e) {
            YWLogger.e(e, "Login parsing failed");
        }
    }

    public void parseIdResult(JSONObject json) {
        try {
            YWLogger.d("%s", json);
            idResult = YWJson.toBean(json, new IdentifyResult());
            YWLogger.d("IDResult: %s", idResult);
        } catch (Throwable e) {
            YWLogger.e(e, "Real-name resolution failed");
        }
    }

    public static String getPlatformName() {
        return getInstance().appConfig.get("Platform", "");
    }

    /**
     * After this call, isLoggedIn is false and getUserName returns "".
     */
    public void clearLoginResult() {
        loginResult = null;
    }

    /**
     * Reads appConfig only; getRemoteValue below reads the separate remoteConfig map.
     */
    public static <T> T getConfigValue(String key, T value) {
        return getInstance().appConfig.get(key, value);
    }

    public static <T> T getRemoteValue(String key, T value) {
        return getInstance().remoteConfig.get(key, value);
    }

    public void setSplashShown(boolean shown) {
        appConfig.put("splashShown", shown);
    }

    public void setSysFontScale(float sysFontScale) {
        deviceInfo.put("sysFontScale", sysFontScale);
    }

    public void setRole(QuataVanRole role) {
        this.role = role;
    }

    /**
     * Once this stores a result, SdkCore.requestLogin stops polling; a failed parse leaves the
     * previous value.
     */
    public void parseInitResult(JSONObject json) {
        try {
            YWLogger.d("%s", json);
            initResult = YWJson.toBean(json, new YWInitResult());
            YWLogger.d("InitResult: %s", initResult);
        } catch (Throwable e) {
            YWLogger.e(e, "Initialization parsing failed");
        }
    }
}
