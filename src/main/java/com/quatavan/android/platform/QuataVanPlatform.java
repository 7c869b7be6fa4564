/*
 * Base platform layer that channels extend. It records the sdk, payment and channel codes in
 * SdkStore, and offers static helpers for the current activity, the application, HTTP and the main
 * thread. It also gives default behavior for each game request: protocol, init, login, logout,
 * role upload, payment, exit and floating view. Results flow back through SdkCore's notify
 * methods, usually reached via QuataVanChannel's report methods. Both constructors call
 * setSdkCode, so a subclass override sees that call before its own constructor body runs.
 */
package com.quatavan.android.platform;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import com.brplug.base64.Base64;
import okhttp3.Response;
import com.quatavan.android.bean.QuataVanPay;
import com.quatavan.android.bean.QuataVanRole;
import com.quatavan.android.bean.QuataVanState;
import com.quatavan.android.bean.QuataVanUser;
import com.quatavan.android.core.ActivityTracker;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.data.YWLoginResult;
import com.quatavan.android.data.QuataVanConfig;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.event.YWLifecycleListener;
import com.quatavan.android.event.YWValueListener;
import com.quatavan.android.ui.ExitDialog;
import com.quatavan.android.ui.LoginDialog;
import com.quatavan.android.ui.ProtocolDialog;
import com.quatavan.android.ui.YWUIFloating;
import com.quatavan.android.utils.YWHashMap;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWShared;
import com.quatavan.android.utils.YWUtils;

import java.util.Map;

import org.json.JSONObject;

public class QuataVanPlatform {

    private String sdkCode = "unknown";

    /**
     * Delegates with "yxchannelmain" as the sdk code, which makes setSdkCode try the channel from
     * YWUtils.getChannel.
     */
    public QuataVanPlatform() {
        this("yxchannelmain", "boRan");
    }

    public QuataVanPlatform(String sdkCode, String paymentCode) {
        this.setSdkCode(sdkCode, paymentCode);
    }

    @Keep
    public static Activity getActivity() {
        return ActivityTracker.getCurrentActivity();
    }

    @Keep
    public static Application getContext() {
            return SdkCore.getApplication();
    }

    @Keep
    public static void httpGet(String url, YWHashMap params, YWHttpListener listener) {
        YWUtils.httpGet(url, params, listener);
    }

    @Keep
    public static void httpPost(String url, YWHashMap params, YWHttpListener listener) {
        YWUtils.httpPost(url, params, listener);
    }

    @Keep
    public static void mainThread(YWUtils.Worker worker) {
        YWUtils.mainThread(worker);
    }

    /**
     * Relays a request through the SDK server. The url, headers map and data map are sent
     * Base64-encoded to /handle_request, with the mode text as type. The server's urlResData field
     * is decoded and passed to successCallback. Maps that YWUtils.isEmpty reports as empty are
     * sent as an encoded empty string. Failures call failureCallback with the info text, so
     * neither callback may be null.
     */
    @Keep
    public static void onReqRedirect(final String url, ReqMode reqMode, Map<String, String> headers,
                                     Map<String, String> datas, final YWValueListener<String> successCallback,
                                     final YWValueListener<String> failureCallback) {
        String headersJson = YWUtils.isEmpty(headers) ? "" : new JSONObject(headers).toString();
        String dataJson = YWUtils.isEmpty(datas) ? "" : new JSONObject(datas).toString();

        httpPost(
                SdkStore.getUserPhoneUrl("/handle_request"),
                new YWHashMap("url", Base64.encode(url))
                        .put("headers", Base64.encode(headersJson))
                        .put("data", Base64.encode(dataJson))
                        .put("type", reqMode.mode),
                new YWHttpListener() {
                    @Override
                    public void onSuccess(Response response) throws Throwable {
                        JSONObject data = checkSuccess(response).getData();
                        String decode = Base64.decode(data.getString("urlResData"));

                        YWLogger.d(decode);
                        successCallback.onValue(decode);
                    }

                    @Override
                    public void onFailure(Throwable t, String info) {
                        failureCallback.onValue(info);
                        YWLogger.w(t, info);
                    }
                });
    }

    /**
     * Posts real-name data for an open id. The listener gets true only when the answer passes
     * checkSuccess, and false on any failure. status is sent as its number, e.g. PiStatus.process
     * as 2.
     */
    @Keep
    public static void onSendIdentify(String openId, String realName, String identify, String pi,
                               PiStatus status, final YWValueListener<Boolean> listener) {
        httpPost(SdkStore.getUserApiUrl("/game/sdk/identify"),
                new YWHashMap("platformOpenId", openId)
                        .put("realName", realName)
                        .put("identify", identify)
                        .put("pi", pi)
                        .put("piStatus", status.code),
                new YWHttpListener() {
                    @Override
                    public void onFailure(Throwable t, String info) {
                        listener.onValue(false);
                        YWLogger.w(t, info);
                    }

                    @Override
                    public void onSuccess(Response response) throws Throwable {
                        // A body that is not a success answer throws here and reaches onFailure.
                        YWLogger.d(checkSuccess(response).getMessage());
                        listener.onValue(true);
                    }
                });
    }

    /**
     * Registration goes to the shared ActivityTracker, not to this object.
     */
    @Keep
    public void addOnLifecycleListener(YWLifecycleListener listener) {
        ActivityTracker.getInstance().addListener(listener);
    }

    @Keep
    public String getMetaData(String key, String def) {
        return YWUtils.getMetaData(SdkCore.getApplication(), key, def);
    }

    @Keep
    public <T> T getParams(String key, T def) {
        return SdkStore.getRemoteValue(key, def);
    }

    private void noop() { }

    @Keep
    public void showSplash() {
    }

    /**
     * Default exit shows ExitDialog; a channel with its own exit flow reports through
     * onExitSuccess or onExitCancel.
     */
    @Keep
    public void onExit() {
        new ExitDialog().show();
    }

    @Keep
    public void onFloating(boolean onOff) {
        YWUIFloating.getInstance().setVisible(onOff);
    }

    /**
     * Default init only reports the given state; a channel that overrides this to start its own
     * SDK must reach it through super, as QuataVanChannel.onInitSuccess does.
     */
    @Keep
    public void onInit(QuataVanState state) {
        SdkCore.getInstance().notifyInitEnd(state);
    }

    @Keep
    public void onLogin(boolean isAutoLogin) {
        LoginDialog.create(isAutoLogin).login();
    }

    @Keep
    public void onLogout(QuataVanState state) {
        SdkCore.getInstance().notifyLogoutEnd(state);
    }

    /**
     * Empty by default; a channel overriding it starts payment and reports back through
     * onPayment(state, payment).
     */
    @Keep
    public void onPayment(QuataVanPay pay) { }

    @Keep
    public void onPayment(QuataVanState state, QuataVanPay payment) {
        SdkCore.getInstance().notifyPayEnd(state, payment);
    }

    @Keep
    public void onProtocol() {
        new ProtocolDialog().showIfNeeded();
    }

    /**
     * Only a success state records agreement in YWShared; every state, cancel or error included,
     * is passed on to SdkCore.
     */
    @Deprecated
    @Keep
    public void onProtocolEnd(QuataVanState state) {
        if(state.getCode() == QuataVanState.Code.success) {
            YWShared.getInstance().setProtocol(true);
        }
        SdkCore.getInstance().notifyProtocolEnd(state);
    }

   /**
    * true records agreement and reports success with an empty message; false reports cancel and
    * leaves the stored agreement as it was.
    */
   @Keep
   public void onProtocolEnd(boolean agreement){
        if (agreement){
            YWShared.getInstance().setProtocol(true);
            SdkCore.getInstance().notifyProtocolEnd(QuataVanState.ofSuccess(""));
        }else {
            SdkCore.getInstance().notifyProtocolEnd(QuataVanState.ofCancel(""));
        }
    }

    @Keep
    public void onRegister(YWLoginResult ywLoginResult){
    }

    /**
     * Both arguments are logged through toString, so state and role must not be null or this
     * throws before SdkCore is notified.
     */
    @Keep
    public void onUpRole(QuataVanState state, QuataVanRole roleInfo) {
        Log.d("onUpRole", state.toString());
        Log.d("onUpRole", roleInfo.toString());
        SdkCore.getInstance().notifyUpRoleEnd(state, roleInfo);
    }

    @Keep
    public void removeLifecycleListener(YWLifecycleListener listener) {
        ActivityTracker.getInstance().removeListener(listener);
    }

    /**
     * Stores the sdk and payment codes, then derives the channel code. For "yxchannelmain", a
     * non-empty channel from YWUtils.getChannel replaces it: channel "abc" gives channel code
     * "abc", while an empty channel keeps "yxchannelmain". Any other sdk code becomes the channel
     * code unchanged.
     */
    @Keep
    public void setSdkCode(String sdkCode, String paymentCode) {
        this.sdkCode = sdkCode;

        SdkStore.getInstance().setSdkPlatform(sdkCode);//渠道code
        SdkStore.getInstance().setPaymentCode(paymentCode);//支付
        String code = sdkCode;
        if(TextUtils.equals(code, "yxchannelmain")) {
            String channel = YWUtils.getChannel(getContext(), QuataVanConfig.walleChannel);
            if(!TextUtils.isEmpty(channel)) code = channel;
        }
        SdkStore.getInstance().setChannelCode(code);
    }

    @Keep
    public void onExit(QuataVanState state) {
        SdkCore.getInstance().notifyExitEnd(state);
    }

    @Keep
    public void onLogin(QuataVanState state, QuataVanUser user) {
        SdkCore.getInstance().notifyLoginEnd(state, user);
    }

    /**
     * code is the number onSendIdentify sends as piStatus.
     */
    @Keep
    public enum PiStatus {
        unknown(0), success(1), process(2), failure(3);

        public int code;

        PiStatus(int code) {
            this.code = code;
        }

    }

    /**
     * mode is the text onReqRedirect sends as the type field.
     */
    @Keep
    public enum ReqMode {
        postJson("postJson"), postForm("postForm"), get("get");

        public String mode;

        ReqMode(String mode) {
            this.mode = mode;
        }
    }

}
