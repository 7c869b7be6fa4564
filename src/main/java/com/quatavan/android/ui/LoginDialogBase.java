/*
 * Drives the whole login sequence from one dialog. Account login posts the credentials;
 * onLoginResult stores the parsed result and the local cache, then chains identity check, phone
 * binding, trumpet choice, and completion. Each step opens a follow-up dialog whose callback calls
 * the next, while this dialog stays hidden and is reshown and recentred if a step is cancelled.
 * With autoLogin and a cached login, the constructor shows a compact bottom layout and sends the
 * request at once, holding the result until 3 s after the request started; tapping the account
 * skips the wait, and the switch view aborts to manual login. The session-key constructor logs in
 * by openId through login(), then reports success and caches the returned credentials after an
 * optional identity check.
 */
package com.quatavan.android.ui;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import okhttp3.Call;
import okhttp3.Response;
import com.quatavan.android.R;
import com.quatavan.android.bean.QuataVanState;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.data.ApiResponse;
import com.quatavan.android.data.TrumpetData;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.utils.LoginCache;
import com.quatavan.android.utils.YWHashMap;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWShared;
import com.quatavan.android.utils.YWUtils;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录对话框基础类
 * 提供用户登录的基础功能，包括账号密码登录和第三方平台登录
 * 支持使用本地缓存的账号密码自动登录
 */
abstract class LoginDialogBase extends BaseDialog {
    // 自定义会话密钥，用于第三方平台登录
    private String sessionKey;

    // 登录请求时间戳，用于记录请求发起的时间
    private long lastRequestTime;

    // 登录请求对象，用于管理和取消登录请求
    private Call loginCall;

    // 自动登录标记，表示如果有本地存储的账号密码，是否启用自动登录功能
    private boolean autoLoginPending;

    // 待处理任务，用于延迟执行的登录结果处理任务
    private Runnable pendingTask;


    /**
     * 构造登录对话框，启用自动登录时读取本地缓存的账号密码
     *
     * @param autoLogin 是否启用自动登录
     */
    public LoginDialogBase(boolean autoLogin) {
        // 禁用触摸外部取消对话框
        setCanceledOnTouchOutside(false);
        // 禁用返回键取消对话框
        setCancelable(false);
        // 如果启用自动登录，尝试从本地获取缓存的登录信息
        if (autoLogin) {
            LoginCache.CachedLogin cachedLogin = LoginCache.getLastLogin();
            // 如果本地有缓存的登录信息，执行自动登录
            if (YWUtils.isNotEmpty(cachedLogin)) {
                autoLoginPending = true;
                setContentView(R.layout.quatavan_automatic);
                // The cached password passes through BRNative.d here; onLoginResult stores it back
                // through BRNative.e.
                populateAccount(cachedLogin.account, BRNative.d(cachedLogin.password));
                // Returning skips showCentered so the bottom layout set by populateAccount stays.
                return;
            }
        }
        // 否则显示居中的登录界面
        showCentered();
    }

    /**
     * 第三方平台登录
     *
     * @param sessionKey 第三方平台会话密钥
     */
    public LoginDialogBase(String sessionKey) {
        // 将 SDK 平台标识和会话密钥组合作为自定义会话密钥
        this.sessionKey = SdkStore.getSdkPlatform() + "_" + sessionKey;
    }

    /// 有会话密钥时使用第三方平台登录，否则执行默认流程
    @Override
    public void login() {
        if (YWUtils.isNotEmpty(sessionKey)) {
            // 第三方平台登录
            loginWithOpenId(sessionKey);
        } else {
            super.login();
        }
    }

    /**
     * 登录请求，账号密码登录功能，接受用户输入的账号密码并发起登录流程
     *
     * @param account  用户名
     * @param password 密码
     */
    public Call requestUserLogin(String account, String password) {
        // Hidden while the request runs; the failure callback shows it again.
        hide();

        lastRequestTime = SystemClock.uptimeMillis();
        YWHashMap params = new YWHashMap("userName", account).put("userTemp", password);
        // Auto-login passes a null title; manual login passes the login hint.
        String dialogTitle = autoLoginPending ? null : getString(R.string.quatavan_login_hint);
        return YWUtils.httpPost(SdkStore.getUserPhoneUrl("/login/user"), params, new YWHttpListener(dialogTitle) {
            @Override
            public void onFailure(Throwable ex, String message) {
                super.onFailure(ex, message);

                // 登录失败时退出自动登录状态并重新显示登录框
                if (autoLoginPending) {
                    // Cleared before showCentered so applyWindowLayout switches to full width and
                    // zero padding.
                    autoLoginPending = false;

                    LoginDialogBase.this.showCentered();
                }
                LoginDialogBase.this.show();
            }

            @Override
            public void onSuccess(Response result) throws Throwable {
                ApiResponse response = checkSuccess(result);
                onLoginResult(response.getData(), account, password);
            }
        });
    }

    /**
     * 处理登录结果，处理登录接口返回的结果，包括实名认证、手机绑定和后续流程
     * 如果是自动登录，确保显示加载弹窗的最小时间
     *
     * @param obj      登录接口返回的JSON对象
     * @param account  用户名
     * @param password 密码
     */
    public void onLoginResult(final JSONObject obj, final String account, final String password) throws JSONException {
        // 计算自动登录的时间间隔，确保加载弹窗显示至少3秒
        long interval = SystemClock.uptimeMillis() - lastRequestTime;
        // Only auto-login waits: a reply after 1200 ms is deferred by 1800 ms so 3000 ms pass in
        // all. The flag is cleared first so the deferred re-entry at the call below falls through
        // to processing.
        if (interval < 3000 && autoLoginPending) {
            autoLoginPending = false;

            // 延迟到满3秒后再处理登录结果
            getUiHandler().postDelayed(pendingTask = new YWUtils.Worker() {
                @Override
                public void onFailure(Throwable ex) {
                    super.onFailure(ex);

                    // Mirrors a failed request: show the error, recentre, and reshow the login
                    // dialog.
                    YWUtils.shortToast(YWUtils.getErrorMessage(ex));
                    // 与登录请求失败一样，重新显示登录框
                    LoginDialogBase.this.showCentered();
                    LoginDialogBase.this.show();
                }

                @Override
                public void onRunning() throws Throwable {
                    // 执行登录结果处理逻辑
                    pendingTask = null;
                    onLoginResult(obj, account, password);
                }
            }, 3000 - interval);
            return;
        }
        autoLoginPending = false;

        // 解析登录响应 JSON
        SdkStore.getInstance().parseLoginResult(obj);

        // 更新本地缓存
        LoginCache.save(SdkStore.getLoginResult().getUser().getUserId(), account, BRNative.e(password));

        // 处理注册成功回调
        registerIfNeeded(obj);

        // 继续登录流程
        checkIdentify();
    }

    /**
     * 检查实名认证：按需显示实名认证对话框
     */
    private void checkIdentify() {
        // The login dialog stays hidden through the follow-up dialogs; cancelling one of them
        // reshows it.
        hide();

        if (SdkStore.getLoginResult().isIdentifyRequired()) {
            // A completed identity check moves on to phone binding; cancelling returns to the
            // login dialog, and show() clears the half-finished login result.
            new IdentifyDialog() {
                @Override
                public void applyResult(ApiResponse response) throws JSONException {
                    super.applyResult(response);
                    checkPhoneBinding();
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                    super.onCancel(dialog);
                    LoginDialogBase.this.show();
                    LoginDialogBase.this.showCentered();
                }
            }.login();
        } else {
            checkPhoneBinding();
        }
    }

    /**
     * 检查电话绑定流程：显示电话绑定对话框
     */
    private void checkPhoneBinding() {
        // Prompts only when the server requires binding and YWShared reports the day has changed;
        // otherwise the flow goes straight to the trumpet choice.
        if (SdkStore.getLoginResult().isPhoneBindRequired() && YWShared.getInstance().isPhoneBindDayChanged()) {
            // Any dismissal continues to the trumpet choice, a successful bind or a cancel alike,
            // because cancelling a dialog also dismisses it.
            new BindPhoneDialog() {
                @Override
                public void dismiss() {
                    super.dismiss();
                    chooseTrumpet();
                }
            }.login();
        } else {
            chooseTrumpet();
        }
    }

    /**
     * 显示 TrumpetDialog，选择完成后结束登录流程，取消时重新显示登录框
     */
    private void chooseTrumpet() {
        new TrumpetDialog() {
            @Override
            public void applyTrumpet(TrumpetData trumpet) {
                super.applyTrumpet(trumpet);
                completeLoginFlow();
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                LoginDialogBase.this.show();
                LoginDialogBase.this.showCentered();
            }
        }.refreshOnShow();
    }

    /**
     * 完成登录流程：关闭对话框、回调登录成功并显示公告
     */
    private void completeLoginFlow() {
        // The dialog closes before the platform callback, so nothing from this flow stays on
        // screen.
        dismiss();
        TrumpetData trumpet = SdkStore.getLoginResult().getUser().getTrumpet();
        SdkCore.getPlatform().onLogin(QuataVanState.ofSuccess(""), trumpet);
        showNotice();
    }

    /**
     * 显示公告对话框
     */
    private void showNotice() {
        // The bulletin appears only when the login result carries non-empty text, after the login
        // callback has fired.
        if (YWUtils.isNotEmpty(SdkStore.getLoginResult().getBulletin())) {
            new BulletinDialog().prepare();
        }
    }

    /**
     * 注册成功回调，如果登录结果中包含注册标记，则回调注册成功接口
     *
     * @param obj 登录接口返回的JSON对象
     */
    private void registerIfNeeded(final JSONObject obj) throws JSONException {
        // has() guards the lookup, so a reply without "_register" does not throw.
        if (obj.has("_register") && obj.getBoolean("_register")) {
            SdkCore.getPlatform().onRegister(SdkStore.getLoginResult());
        }
    }

    /**
     * 以居中方式布局对话框窗口
     */
    public void showCentered() {
        applyWindowLayout(Gravity.CENTER);
    }

    /**
     * 处理点击事件
     *
     * @param view 点击的视图
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        // 处理点击 ID 为 ywAccount 的视图
        if (view.getId() == R.id.ywAccount) {
            // Removing the callback before running it prevents a second run when the delay would
            // have expired.
            if (YWUtils.isNotEmpty(pendingTask)) {
                // 移除任务，并立即执行
                getUiHandler().removeCallbacks(pendingTask);
                pendingTask.run();
            }
        } else if (view.getId() == R.id.ywSwitch) {
            // 重新显示登录对话框
            getUiHandler().removeCallbacks(pendingTask);
            if (YWUtils.isNotEmpty(loginCall)) {
                loginCall.cancel();
            }
            show();
            showCentered();
        }
    }

    /**
     * 显示对话框
     */
    @Override
    public void show() {
        // Clears any stored login result every time the dialog is shown, so a reshow after a
        // failed or cancelled step starts clean.
        SdkStore.getInstance().clearLoginResult();
        super.show();
    }

    /**
     * 自动登录时使用的输入内容
     *
     * @param userName  用户名
     * @param password  密码
     */
    private void populateAccount(final String userName, final String password) {
        // autoLoginPending is already true here, so the window gets the compact padded layout at
        // the bottom.
        applyWindowLayout(Gravity.BOTTOM);

        TextView accountView = findViewById(R.id.ywAccount);
        accountView.setText(userName);

        YWUtils.setSafeClickListener(findViewById(R.id.ywSwitch), this);
        YWUtils.setSafeClickListener(findViewById(R.id.ywAccount), this);

        // The request is sent from the constructor, before the dialog is shown.
        loginCall = requestUserLogin(userName, password);
    }

    /**
     * 登录请求，用于第三方平台登录
     *
     * @param openId 第三方平台用户ID
     */
    private void loginWithOpenId(final String openId) {
        lastRequestTime = SystemClock.uptimeMillis();

        YWHashMap params = new YWHashMap("openId", openId);
        YWUtils.httpPost(SdkStore.getUserPhoneUrl("/login/platform"), params, new YWHttpListener() {
            @Override
            public void onFailure(Throwable ex, String message) {
                super.onFailure(ex, message);

                // This path reports the error through notifyLoginEnd and does not reshow any
                // dialog.
                QuataVanState error = QuataVanState.ofError(message);
                SdkCore.getInstance().notifyLoginEnd(error, null);
            }

            @Override
            public void onSuccess(Response result) throws Throwable {
                ApiResponse response = checkSuccess(result);
                finishLoginSuccess(response, openId);
            }
        });
    }

    /**
     * 登录成功后，执行后续流程，包括关闭对话框、更新缓存等
     *
     * @param result 登录结果
     * @param openId 第三方平台用户ID
     */
    private void finishLoginSuccess(ApiResponse result, String openId) throws JSONException {
        // Closed before parsing; the rest of this path runs without this dialog.
        dismiss();

        // 解析登录响应 JSON
        SdkStore.getInstance().parseLoginResult(result.getData());

        // 实名认证流程
        runAfterIdentify(new YWUtils.Worker() {
            @Override
            public void onFailure(Throwable ex) {
                YWLogger.w(ex);
                QuataVanState error = QuataVanState.ofError(ex.getMessage());
                SdkCore.getInstance().notifyLoginEnd(error, null);
            }

            @Override
            public void onRunning() throws Throwable {
                // 回调登录成功
                TrumpetData trumpet = SdkStore.getLoginResult().getUser().getTrumpet();
                SdkCore.getPlatform().onLogin(QuataVanState.ofSuccess(""), trumpet);

                // 更新本地缓存
                byte[] data = SdkStore.getLoginResult().getUser().getUserTemp().getBytes(StandardCharsets.UTF_8);
                String userTemp = new String(Base64.decode(data, Base64.NO_WRAP));
                LoginCache.save(SdkStore.getLoginResult().getUser().getUserId(),
                        SdkStore.getLoginResult().getUser().getUserName(),
                        BRNative.e(userTemp));
            }
        });
    }

    /**
     * 按需完成实名认证后执行指定的任务
     *
     * @param task 要执行的任务
     */
    private void runAfterIdentify(YWUtils.Worker task) {
        // Unlike checkIdentify, cancelling the identity dialog still runs the task, so this path
        // reports the login either way.
        if (SdkStore.getLoginResult().isIdentifyRequired()) {
            new IdentifyDialog() {
                @Override
                public void applyResult(ApiResponse response) throws JSONException {
                    super.applyResult(response);
                    task.run();
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                    super.onCancel(dialog);
                    task.run();
                }
            }.login();
        } else {
            task.run();
        }
    }

    /**
     * 应用窗口布局，根据重力设置窗口位置，并设置窗口的宽度和高度
     *
     * @param gravity 重力设置，用于从顶部或底部进入窗口动画
     */
    private void applyWindowLayout(int gravity) {
        // Throws if the dialog has no window.
        Window window = Objects.requireNonNull(getWindow());
        WindowManager.LayoutParams params = window.getAttributes();
        // Only TOP gets the top animation; CENTER and BOTTOM both use the bottom animation.
        if (gravity == Gravity.TOP) {
            params.windowAnimations = R.style.quatavan_top_in_out;
        } else {
            params.windowAnimations = R.style.quatavan_bottom_in_out;
        }

        if (autoLoginPending) {
            // At 32 dp, a density of 2 gives 64 px side padding and 32 px top and bottom around a
            // wrap-content window.
            int padding = YWUtils.dpToPx(32), halfPadding = padding / 2;
            View decorView = window.getDecorView();
            decorView.setPadding(padding, halfPadding, padding, halfPadding);
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        } else {
            // Resets padding left from the auto-login layout when switching to manual login.
            window.getDecorView().setPadding(0, 0, 0, 0);
            params.width = getDialogWidth();
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = gravity;
        window.setAttributes(params);
    }

}
