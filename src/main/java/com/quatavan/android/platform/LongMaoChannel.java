/*
 * Connects the SDK's channel layer to KyzhLib. Parameters read from ParamsManager drive
 * KyzhLib.init, and each KyzhLib callback becomes one of the QuataVanChannel report methods
 * (onInitSuccess, onLoginSuccess, onLogoutSuccess and so on), which pass results on to SdkCore.
 * Initialization can start from onProtocol or from onInit; sdkIsInitialized, set only in the init
 * success callback, lets a later onInit answer at once. The activity captured by either call is
 * reused for login, payment, the floating view and the lifecycle filters, so one of them must run
 * before onLogin or onPayment. Role and payment requests are kept in fields so their asynchronous
 * answers can report them back.
 */
package com.quatavan.android.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.kyzh.sdk2.init.KyzhLib;
import com.kyzh.sdk2.listener.AccountListener;
import com.kyzh.sdk2.listener.GuestLoginListener;
import com.kyzh.sdk2.listener.InitListener;
import com.kyzh.sdk2.listener.LogoutListener;
import com.kyzh.sdk2.listener.PayListener;
import com.yw.ParamsManager;
import com.quatavan.android.bean.QuataVanPay;
import com.quatavan.android.bean.QuataVanRole;
import com.quatavan.android.bean.QuataVanState;
import com.quatavan.android.event.YWLifecycleListener;
import com.quatavan.android.utils.YWUtils;

/**
 * 基于 KyzhLib 的渠道对接，参数从 ParamsManager 读取。
 */
public class LongMaoChannel extends QuataVanChannel implements YWLifecycleListener {
    static final String TAG = "SDK 接口日志";
    /**
     * Set from getActivity() in onProtocol and onInit and null until one of them runs; it is
     * handed to KyzhLib for init, payment and the floating view, and used to filter lifecycle
     * callbacks.
     */
    private Activity activity;
    private QuataVanPay brsdkPay;
    private QuataVanRole brsdkRole;
    /**
     * Becomes true only in the KyzhLib init success callback, so an init error leaves it false and
     * a later initSDK call starts init again.
     */
    private boolean sdkIsInitialized;

    /**
     * ParamsManager keys: FLAG supplies the channel code used in setSdkCode, and the other three
     * are passed to KyzhLib.init.
     */
    static final String FLAG = "flag";
    static final  String APPID     = "APPID";
    static final  String LOGIN_KEY = "LOGIN_KEY";
    static final  String PAY_KEY   = "PAY_KEY";
    /**
     * Records that initialization was started through onProtocol, so the init success callback
     * also reports the protocol step as agreed.
     */
    private boolean isOnProtocol;

    /**
     * The implicit super() has already run the overridden setSdkCode, which initializes
     * ParamsManager on demand; registering as a lifecycle listener is what feeds the onActivity
     * callbacks below.
     */
    public LongMaoChannel() {
        Log.e(TAG, "LongMaoChannel" );
        addOnLifecycleListener(this);
        if( ! ParamsManager.getInstance().isInit()) {
            ParamsManager.getInstance().init(getContext());
        }
    }

    /**
     * Both arguments are ignored: the sdk code is the FLAG parameter and the payment code is that
     * flag plus "_sdk", e.g. flag "abc" gives "abc" and "abc_sdk". This runs from the base class
     * constructor, before this class's constructor body, which is why ParamsManager is initialized
     * here too.
     */
    @Override
    public void setSdkCode(String sdkCode, String paymentCode) {
        if( ! ParamsManager.getInstance().isInit()) {
            Log.e(TAG, "setSdkCode init" );
            ParamsManager.getInstance().init(getContext());
        }
        String flag = ParamsManager.getInstance().getStringParam(FLAG);
        Log.e(TAG, "flag:" + flag);
        super.setSdkCode(flag, flag+"_sdk");
    }

    /**
     * Captures the activity and starts initialization; a KyzhLib success then reports both
     * protocol end and init success, while an error reports only the init failure.
     */
    @Override
    public void onProtocol() {
        Log.e(TAG, "onProtocol");
        activity = getActivity();
        isOnProtocol = true;//发起了onProtocol调用
        initSDK();
    }

    /**
     * Called when the game asks for init, possibly after onProtocol already did the work; the
     * state argument is not used.
     */
    @Override
    public void onInit(QuataVanState state) {
        activity = getActivity();
        // Already initialized from onProtocol: the game's own init still gets its answer.
        if (sdkIsInitialized) onInitSuccess(); else initSDK();
    }

    /**
     * Reads the three keys, calls KyzhLib.init, then registers the account-switch and
     * account-deletion listeners; the body is skipped only once an init success has set the flag.
     */
    private void initSDK() {
        Log.e(TAG, "initSDK" );
        if (! sdkIsInitialized) {
            String appId        = ParamsManager.getInstance().getStringParam(APPID);
            String loginKey     = ParamsManager.getInstance().getStringParam(LOGIN_KEY);
            String payKey       = ParamsManager.getInstance().getStringParam(PAY_KEY);
            Log.e(TAG, "KyzhLib.init" );
            KyzhLib.init(activity, appId, loginKey, payKey, true, true, new InitListener() {
                        @Override
                        public void success() {
                            Log.e(TAG, "init success");
                            sdkIsInitialized = true;
                            // Protocol end is reported before init success, so SdkCore hears of
                            // the agreement first.
                            if (isOnProtocol) {
                                onProtocolEnd(true);
                            }
                            onInitSuccess();
                        }

                        @Override
                        public void error() {
                            Log.e(TAG, "init error");
                            onInitFailure("sdk初始化失败");
                        }
                    });

            // An account switch inside KyzhLib is reported to the game as a logout: the floating
            // view is closed and onLogoutSuccess runs.
            KyzhLib.setChangeAmountListener(new LogoutListener() {
                @Override
                public void success() {
                    Log.e( TAG,  "账号切换成功");
                    KyzhLib.closeFloatingView(activity);//关闭浮点
                    onLogoutSuccess();
                }
                @Override
                public void error(String errorMsg) {
                    Log.e( TAG,  "账号切换失败：" + errorMsg);
                    onLogoutFailure();
                }
            });

            // Account deletion is handled like a switch: close the floating view and report a
            // logout.
            KyzhLib.LogoffAmount(new GuestLoginListener() {
                @Override
                public void success() {
                    Log.e( TAG,  "账号注销 success: ");
                    KyzhLib.closeFloatingView(activity);
                    onLogoutSuccess();
                }
                @Override
                public void error(String errorMsg) {
                    Log.e( TAG,  "账号注销 error: " + errorMsg);
                    onLogoutFailure();
                }
            });
        }
    }

    /**
     * autoLogin is only logged. On success the token, not openId, goes to onLoginSuccess, which
     * logs in through LoginDialog on the main thread; then the floating view is opened on the
     * captured activity.
     */
    @Override
    public void onLogin(boolean autoLogin) {
        Log.e(TAG, "onLogin:" + autoLogin);
        KyzhLib.startLogin(new AccountListener() {
            @Override
            public void success(String openId, String token) {
                Log.e(TAG, "onLogin success:" + openId + "   " + token);
                onLoginSuccess(token);
                KyzhLib.openFloatingView(activity);
            }

            @Override
            public void error(String errorMsg) {
                Log.e(TAG, "onLogin error:" + errorMsg);
                onLoginFailure(errorMsg);
            }
        });
    }

    /** 空字符串转换 */
    private String fmtNull(String val) {
        // null and "" both become "无", e.g. a role with no power value sends "无"; any other string
        // is returned as is.
        return TextUtils.isEmpty(val) ? "无" : val;
    }

    /**
     * Same empty test, but with a default chosen by the caller.
     */
    private String fmtNull(String val, String def) {
        return TextUtils.isEmpty(val) ? def : val;
    }


    /**
     * Empty or null fields are sent to KyzhLib as "无". The role is stored in brsdkRole and the
     * callbacks report that field, so they pass back the role stored by the latest onUpRole call.
     */
    @Override
    public void onUpRole(QuataVanState state,QuataVanRole brsdkRole) {
        Log.e(TAG, "onUpRole:" + brsdkRole.toString());
        this.brsdkRole = brsdkRole;
        String serverId = fmtNull(brsdkRole.getServerId());
        String serverName = fmtNull(brsdkRole.getServerName());
        KyzhLib.pushRoleInfo(fmtNull(brsdkRole.getRoleName()),//角色名称
                fmtNull(brsdkRole.getRoleId()),//角色ID
                fmtNull(brsdkRole.getRoleLevel()),//角色等级
                fmtNull(brsdkRole.getRolePower()),//角色战力
                serverId,
                serverName,
                new GuestLoginListener() {
                    @Override
                    public void success() {
                        Log.e(TAG, "onUpRole success");
                        onUpRoleSuccess(LongMaoChannel.this.brsdkRole);
                    }
                    @Override
                    public void error(String msg) {
                        Log.e(TAG, "onUpRole error");
                        onUpRoleFailure(LongMaoChannel.this.brsdkRole);
                    }
                });
    }

    /**
     * The price string is taken as cents: "1000" parses to 1000.0f and is sent as the text "10.0".
     * A null or non-numeric price throws from Float.parseFloat before KyzhLib is called. Callbacks
     * report the stored brsdkPay.
     */
    @Override
    public void onPayment(QuataVanPay brsdkPay) {
        Log.e(TAG, "onPayment:" + brsdkPay.toString());
        this.brsdkPay = brsdkPay;
        String productPrice = brsdkPay.getProductPrice();
        // 价格由分换算为元
        float money = Float.parseFloat(productPrice)/100;
        Log.e(TAG, "onPayment productPrice:" + productPrice);
        KyzhLib.startPay(activity,
                this.brsdkPay.getOrderNum(),
                this.brsdkPay.getServerId(),
                ""+money,
                this.brsdkPay.getRoleId(),
                this.brsdkPay.getOrderNum(),
                new PayListener() {
                    @Override
                    public void success(String cpOrderId) {
                        Log.e(TAG, "onPayment success");
                        onPaymentSuccess(LongMaoChannel.this.brsdkPay);
                    }

                    @Override
                    public void error(String errorMsg) {
                        Log.e(TAG, "onPayment error");
                        onPaymentFailure(LongMaoChannel.this.brsdkPay);
                    }
                });
    }

    /**
     * state is only logged. KyzhLib.logOut does the work, and its answer goes through
     * onLogoutSuccess or onLogoutFailure, which call the base onLogout(state) rather than this
     * override.
     */
    @Override
    public void onLogout(QuataVanState state) {
        Log.e(TAG, "onLogout:" + state.toString());
        KyzhLib.logOut(new LogoutListener() {
            @Override
            public void success() {
                Log.e(TAG, "onLogout success");
                onLogoutSuccess();
            }

            @Override
            public void error(String errorMsg) {
                Log.e(TAG, "onLogout error:" + errorMsg);
                onLogoutFailure();
            }
        });
    }

    /**
     * Keeps the base exit dialog and only adds a log line.
     */
    @Override
    public void onExit() {
        Log.e(TAG, "onExit");
        super.onExit();
    }

    /**
     * Replaces the base toggle of the built-in floating view with a log line, so show and hide
     * requests do nothing here; KyzhLib's floating view is opened at login and closed on account
     * switch or deletion.
     */
    @Override
    public void onFloating(boolean isShow) {
        Log.e(TAG, "onFloating");
    }

    private void onRealName(String s) {
    }

    private void channelToast(String msg) {
    }

    /**
     * Each lifecycle callback reacts only to the activity captured in onProtocol or onInit,
     * compared by identity; callbacks for any other activity are ignored.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(activity == this.activity) YWUtils.isNotEmpty(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if(activity == this.activity) YWUtils.isNotEmpty(activity);

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(activity == this.activity) YWUtils.isNotEmpty(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(activity == this.activity) YWUtils.isNotEmpty(activity);

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(activity == this.activity) YWUtils.isNotEmpty(activity);

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if(activity == this.activity) YWUtils.isNotEmpty(activity);
    }

    @Override
    public void onConfiguration(Configuration newConfig) { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
}
