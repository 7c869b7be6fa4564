/*
 * Loading dialog for logout whose logout step clears the stored login result, calls
 * notifyFloating(false) and reports a successful logout to the platform, in that order.
 */
package com.quatavan.android.ui;

import com.quatavan.android.R;
import com.quatavan.android.bean.QuataVanState;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;

/**
 * 注销弹窗
 */
public class LogoutDialog extends LoadingDialog {

    public LogoutDialog() {
        super(R.string.quatavan_user_logout);
    }

    @Override
    public void logout() {
        // 清理登录状态
        SdkStore.getInstance().clearLoginResult();
        // 清理悬浮球
        SdkCore.getInstance().notifyFloating(false);
        // 触发退出事件
        SdkCore.getPlatform().onLogout(QuataVanState.ofSuccess(""));
    }

}
