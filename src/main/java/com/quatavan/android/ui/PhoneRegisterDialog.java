/*
 * Runs the phone-number registration dialog. The request button posts the entered phone number to
 * get a verification code; the register button posts the phone, code and password and passes the
 * server data to onRegisterResult. The dialog hides while each request is in flight and shows
 * again afterwards. After a code is sent, YWShared stores an expiry, and updateCountdown reads it
 * once a second to keep the request button disabled with a seconds-left label until that expiry
 * passes. setContentView, called from the constructor, binds the views before anything else uses
 * them.
 */
package com.quatavan.android.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import okhttp3.Response;
import com.quatavan.android.R;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.data.HttpResult;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.utils.YWHashMap;
import com.quatavan.android.utils.YWShared;
import com.quatavan.android.utils.YWUtils;

class PhoneRegisterDialog extends RegisterDialogBase {
    private ImageView countryFlag;
    private EditText safetyCodeField;
    private TextView requestButton;

    public PhoneRegisterDialog() {
        setContentView(R.layout.quatavan_reg_phone);
        setTitleText(BaseDialog.getResString(R.string.quatavan_reg_phone));
    }

    /**
     * Static accessor the anonymous HTTP listener uses to reach the private button.
     */
    public static TextView getRequestButton(PhoneRegisterDialog dialog) {
        return dialog.requestButton;
    }

    public static void resumeCountdown(PhoneRegisterDialog dialog) {
        dialog.updateCountdown();
    }

    private void requestPhoneCode() {
        hide();
        // The button is disabled before posting so a second tap cannot send another request. Only
        // onFailure re-enables it; on success the countdown decides.
        requestButton.setEnabled(false);
        String url = SdkStore.getUserPhoneUrl("/reg/get_phone");
        YWHashMap bodyParameters = new YWHashMap("phone", accountInput.getText().toString());
        String defaultText = BaseDialog.getResString(R.string.quatavan_send_code);
        YWUtils.httpPost(url, bodyParameters, new YWHttpListener(defaultText) {
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                PhoneRegisterDialog.getRequestButton(PhoneRegisterDialog.this).setEnabled(true);
                PhoneRegisterDialog.this.show();
            }

            @Override
            public void onSuccess(Response response) throws Throwable {
                HttpResult httpResult = checkSuccess(response);
                // The new expiry must be stored before resumeCountdown runs, because
                // updateCountdown reads it from YWShared.
                YWShared.getInstance().setPhoneCodeExpiry();
                YWUtils.shortToast(httpResult.getMessage());
                PhoneRegisterDialog.resumeCountdown(PhoneRegisterDialog.this);
                PhoneRegisterDialog.this.show();
            }
        });
    }

    /**
     * Works in whole seconds: the stored expiry is compared with the current millis divided by
     * 1000. Example: expiry 1000, now 940 gives a disabled button labelled with 60, and the check
     * runs again 1000 ms later until now reaches 1000.
     */
    private void updateCountdown() {
        long expiry = YWShared.getInstance().getPhoneCodeUtc();
        long now = System.currentTimeMillis() / 1000L;
        // The enabled state set here is read back on the next line to pick the branch.
        requestButton.setEnabled(now >= expiry);
        if (!requestButton.isEnabled()) {
            requestButton.setText(BaseDialog.getResString(R.string.quatavan_resend_code, expiry - now));
            // Each call posts at most one follow-up on the button's own handler, so one chain of
            // one-second ticks runs per countdown.
            requestButton.postDelayed(new YWUtils.Worker() {
                @Override
                public void onRunning() throws Throwable {
                    PhoneRegisterDialog.resumeCountdown(PhoneRegisterDialog.this);
                }
            }, 1000L);
        } else {
            // Restores the plain send label once the countdown is over.
            requestButton.setText(R.string.quatavan_send_code);
        }
    }

    private void submitPhoneRegistration() {
        hide();
        // Captured as finals so the success callback passes exactly the submitted values to
        // onRegisterResult.
        final String account = accountInput.getText().toString();
        final String password = passwordInput.getText().toString();
        String url = SdkStore.getUserPhoneUrl("/reg/auth_phone");
        YWHashMap bodyParameters = new YWHashMap("phone", account).put("phoneCode", safetyCodeField.getText().toString()).put("userTemp", password);
        String defaultText = BaseDialog.getResString(R.string.quatavan_send_code);
        YWUtils.httpPost(url, bodyParameters, new YWHttpListener(defaultText) {
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // Only failure re-shows the dialog; on success the result handling in
                // onRegisterResult takes over.
                PhoneRegisterDialog.this.show();
            }

            @Override
            public void onSuccess(Response response) throws Throwable {
                HttpResult httpResult = checkSuccess(response);
                PhoneRegisterDialog.this.onRegisterResult(httpResult.getData(), account, password);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first, then the two buttons below are checked by
        // id.
        super.onClick(v);
        if (v.getId() == R.id.ywRequest) {
            // Checks run in a fixed order and the first one that fails shows one toast and stops.
            if (!protocolCheck.isChecked()) {
                String message = BaseDialog.getResString(R.string.quatavan_protocol_notify);
                YWUtils.shortToast(message);
                return;
            }
            if (YWUtils.isEmpty(accountInput.getText())) {
                String message = BaseDialog.getResString(R.string.quatavan_input_phone);
                YWUtils.shortToast(message);
                return;
            }
            requestPhoneCode();
        } else if (v.getId() == R.id.ywRegister) {
            if (!protocolCheck.isChecked()) {
                String message = BaseDialog.getResString(R.string.quatavan_protocol_notify);
                YWUtils.shortToast(message);
                return;
            }
            if (YWUtils.isEmpty(accountInput.getText())) {
                String message = BaseDialog.getResString(R.string.quatavan_input_phone);
                YWUtils.shortToast(message);
                return;
            }
            // Registering also needs the verification code and the password, which requesting a
            // code does not.
            if (YWUtils.isEmpty(safetyCodeField.getText())) {
                String message = BaseDialog.getResString(R.string.quatavan_safety_code);
                YWUtils.shortToast(message);
                return;
            }
            if (YWUtils.isEmpty(passwordInput.getText())) {
                String message = BaseDialog.getResString(R.string.quatavan_password_hint);
                YWUtils.shortToast(message);
                return;
            }
            submitPhoneRegistration();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        countryFlag = findViewById(R.id.ywCountry);
        safetyCodeField = findViewById(R.id.ywSafety);
        requestButton = findViewById(R.id.ywRequest);
        // Binds the request button's click to this dialog's onClick through the shared safe-click
        // helper.
        YWUtils.setSafeClickListener(requestButton, this);
    }
}
