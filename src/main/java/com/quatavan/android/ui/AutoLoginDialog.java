/*
 * Runs a loading dialog that, once shown, launches the AuthActivity of the package given to
 * setPackageName and waits for an ACTION_AUTH_LOGIN broadcast in reply. The receiver is registered
 * in onShow and unregistered in onDismiss, so the dialog must be shown before it is dismissed. A
 * reply must carry this instance's random flag under "brAuthFlag". With a matching flag and a
 * non-empty account and password, the reply goes to onCredentialsReceived for subclasses to
 * handle; with a matching flag but an empty value, the dialog closes; with a mismatched flag,
 * nothing happens.
 */
package com.quatavan.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.quatavan.android.R;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;

public class AutoLoginDialog extends LoadingDialog {
    // 授权登录广播的 Action
    private static final String ACTION_AUTH_LOGIN = "com.brgame.AUTH_LOGIN";
    // 包名
    private String packageName = null;
    // 授权标识，用于验证授权是否成功
    private final String authFlagToken = "br" + YWUtils.randomString(18);
    // 广播接收器，用于接收授权登录的 Intent
    private final BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ACTION_AUTH_LOGIN)) {
                Bundle bundle = intent.getExtras();
                AutoLoginDialog.this.handleAuthBundle(bundle);
            }
        }
    };

    /**
     * 授权登录对话框的构造方法，初始化对话框的基本属性；
     * 授权登录的广播接收器在对话框显示时注册。
     */
    public AutoLoginDialog(String loader) {
        super(loader);

        // Unlike LoginDialogBase, back can cancel; cancelling dismisses, which also unregisters
        // the receiver.
        setCancelable(true);    // 允许取消对话框
    }

    /**
     * 设置包名，设置授权登录对话框要启动的活动的包名。
     *
     * @param packageName 目标活动所在的包名
     * @return 当前授权登录对话框实例，用于链式调用
     */
    public AutoLoginDialog setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    /// 对话框消失时调用，执行一些清理工作。
    /// 取消注册授权登录的广播接收器，释放资源以避免内存泄漏。
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Pairs with the registration in onShow so the receiver does not outlive the dialog's
        // context.
        getContext().unregisterReceiver(authReceiver);
    }

    /// 对话框显示时调用，用于启动授权登录的活动。
    /// 构建指定包名和类名的 Intent，并添加授权标识到 Intent 中，
    /// 然后尝试启动该活动。
    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);

        IntentFilter filter = new IntentFilter(ACTION_AUTH_LOGIN);
        // Registered before startActivity so a fast reply from the other app cannot arrive while
        // nothing is listening.
        getContext().registerReceiver(authReceiver, filter);    // 注册广播接收器

        // 创建授权登录的活动名
        String authClassName = packageName + ".AuthActivity";
        try {
            Intent intent = new Intent();
            intent.setClassName(packageName, authClassName);
            intent.putExtra("brAuthFlag", authFlagToken);

            // NEW_TASK lets startActivity work when the dialog's context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Throwable ex) {
            // Covers an absent app or activity: toast and log the class name, then dismiss, which
            // also unregisters the receiver.
            YWUtils.shortToast(getString(R.string.quatavan_auto_failure));
            YWLogger.e(ex, "Authorization failed：" + authClassName);
            dismiss();
        }
    }

    /**
     * 重写父类的登录方法，直接调用父类的登录逻辑。
     */
    @Override
    public void login() {
        super.login();
    }

    /**
     * 处理从活动返回的 Bundle 数据，检查授权标识，
     * 如果授权标识匹配，则获取账户和密码，并调用 onCredentialsReceived 方法处理凭据。
     *
     * @param bundle 包含授权信息的 Bundle
     */
    private void handleAuthBundle(Bundle bundle) {
        if (YWUtils.isEmpty(bundle)) {
            return;
        }
        String authFlagValue = bundle.getString("brAuthFlag");
        // A reply with a different or missing flag is ignored and the dialog stays open waiting.
        if (TextUtils.equals(authFlagToken, authFlagValue)) {
            String account = bundle.getString("brAccount");
            String password = bundle.getString("brPassword");
            if (!YWUtils.isEmpty(account) && !YWUtils.isEmpty(password)) {
                onCredentialsReceived(account, password);
            } else {
                dismiss();
            }
        }
    }

    /**
     * 处理接收到的凭据，默认实现为关闭对话框，子类可重写此方法以处理登录请求等操作。
     *
     * @param account 用户账户名
     * @param password 用户密码
     */
    public void onCredentialsReceived(String account, String password) {
        // Default closes the dialog; overriding subclasses decide when to dismiss.
        dismiss();
    }

}
