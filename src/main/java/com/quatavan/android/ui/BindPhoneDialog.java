/*
 * Binds a phone number in two steps: request a code for the typed number, then submit the number
 * with the code. Each network step hides the dialog while the request runs and shows it again from
 * the callback, so the same instance and its inputs survive. A successful code request stores an
 * expiry in YWShared and starts a countdown that rechecks itself every second until the request
 * button may be used again. Only a successful submission dismisses the dialog, which is the point
 * where a caller's overridden dismiss, as in LoginDialogBase, continues its own flow.
 */
package com.quatavan.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.Response;
import com.quatavan.android.R;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.data.ApiResponse;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.utils.YWHashMap;
import com.quatavan.android.utils.YWShared;
import com.quatavan.android.utils.YWUtils;

public class BindPhoneDialog extends BaseDialog {
    // 用户电话
    private EditText phoneInput;
    // 验证码
    private EditText codeInput;
    // 请求验证码按钮
    private TextView requestCodeButton;
    // 提交验证码按钮
    private TextView submitButton;

    public BindPhoneDialog() {
        setContentView(R.layout.quatavan_bind_phone);
        setTitleText(getString(R.string.quatavan_bind_phone));
        setCanceledOnTouchOutside(false);
    }

    /**
     * 请求验证码，用于用户绑定新手机号
     */
    private void requestPhoneCode() {
        // hide, not dismiss, so no dismiss override runs and the dialog can be shown again from
        // either callback.
        hide();

        // 禁用请求验证码按钮
        requestCodeButton.setEnabled(false);

        String url = SdkStore.getUserApiUrl("/info/phone_bind/get_code");
        YWHashMap params = new YWHashMap("phone", phoneInput.getText().toString());
        YWUtils.httpPost(url, params, new YWHttpListener(getString(R.string.quatavan_send_code)) {
            @Override
            public void onFailure(Throwable ex, String message) {
                super.onFailure(ex, message);

                requestCodeButton.setEnabled(true);
                BindPhoneDialog.this.show();
            }

            @Override
            public void onSuccess(Response result) throws Throwable {
                ApiResponse response = checkSuccess(result);

                // 发送验证码成功
                YWShared.getInstance().setPhoneCodeExpiry();

                // 提示后端返回的成功信息
                YWUtils.shortToast(response.getMessage());
                updateRequestCodeState();

                BindPhoneDialog.this.show();
            }
        });
    }

    /**
     * 更新请求验证码按钮状态，根据当前状态设置按钮文本和是否可用
     */
    private void updateRequestCodeState() {
        // 获取可重新发送验证码的时间点
        long expiry = YWShared.getInstance().getPhoneCodeUtc();
        // Seconds, matching the expiry value; with expiry 1060 and now 1000 the button stays
        // disabled, shows 60, and is checked again one second later.
        long now = System.currentTimeMillis() / 1000;

        // 冷却结束后才可重新请求
        requestCodeButton.setEnabled(now >= expiry);

        if (!requestCodeButton.isEnabled()) {
            // 仍然处于重置冷却状态，设置按钮文本并延迟重新检查状态
            requestCodeButton.setText(getString(R.string.quatavan_resend_code, expiry - now));
            // Each pass reposts itself after 1000 ms, so the shown number counts down until now
            // reaches expiry and the else branch restores the label.
            requestCodeButton.postDelayed(new YWUtils.Worker() {
                @Override
                public void onRunning() throws Throwable {
                    updateRequestCodeState();
                }
            }, 1000);
        } else {
            // 冷却结束，恢复按钮文本
            requestCodeButton.setText(R.string.quatavan_send_code);
        }
    }

    /**
     * 提交验证码以绑定手机号，隐藏当前界面，准备提交数据。提交成功后，关闭对话框。
     */
    private void submitPhoneCode() {
        // Hidden while submitting; failure shows it again with inputs intact.
        hide();

        String url = SdkStore.getUserApiUrl("/info/phone_bind/auth_code");
        YWHashMap params = new YWHashMap("phone", phoneInput.getText().toString())
                .put("phoneCode", codeInput.getText().toString());
        YWUtils.httpPost(url, params, new YWHttpListener(getString(R.string.quatavan_send_code)) {
            @Override
            public void onFailure(Throwable ex, String message) {
                super.onFailure(ex, message);

                BindPhoneDialog.this.show();
            }

            @Override
            public void onSuccess(Response result) throws Throwable {
                ApiResponse response = checkSuccess(result);

                YWUtils.shortToast(response.getMessage());

                // dismiss rather than hide, so overrides of dismiss in callers run only after a
                // successful bind.
                BindPhoneDialog.this.dismiss();
            }
        });
    }

    /**
     * 处理点击事件
     *
     * @param view 点击的视图
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        // The request needs only the phone; submit checks the phone first, then the code, toasting
        // the first empty field.
        if (view.getId() == R.id.ywRequest) {
            if (YWUtils.isEmpty(phoneInput.getText())) {
                YWUtils.shortToast(getString(R.string.quatavan_input_phone));
            } else {
                // 发送验证码
                requestPhoneCode();
            }
        } else if (view.getId() == R.id.ywSubmit) {
            if (YWUtils.isEmpty(phoneInput.getText())) {
                YWUtils.shortToast(getString(R.string.quatavan_input_phone));
            } else if (YWUtils.isEmpty(codeInput.getText())) {
                YWUtils.shortToast(getString(R.string.quatavan_safety_code));
            } else {
                // 提交安全码
                submitPhoneCode();
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Layout IDs are shared with other dialogs: ywAccount holds the phone number and ywSafety
        // the code.
        phoneInput = findViewById(R.id.ywAccount);
        codeInput = findViewById(R.id.ywSafety);
        requestCodeButton = findViewById(R.id.ywRequest);
        submitButton = findViewById(R.id.ywSubmit);

        YWUtils.setSafeClickListener(requestCodeButton, this);
        YWUtils.setSafeClickListener(submitButton, this);
    }

    @Override
    public void applyLayoutParams(WindowManager.LayoutParams params) {
        super.applyLayoutParams(params);

        // Bottom slide-in animation, content height, and the width from getDialogWidth.
        params.windowAnimations = R.style.quatavan_bottom_in_out;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = getDialogWidth();
    }
}
