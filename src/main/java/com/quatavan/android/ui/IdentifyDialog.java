/*
 * Collects a full name and ID code and submits them for identity binding. The submit button
 * reaches onClick through the safe click listener, and onClick checks both fields before
 * submitIdentify posts them. The dialog hides during the request, reappears on failure, and is
 * dismissed after applyResult stores the returned data.
 */
package com.quatavan.android.ui;

import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.Response;
import com.quatavan.android.R;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.data.ApiResponse;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.utils.YWHashMap;
import com.quatavan.android.utils.YWUtils;

import org.json.JSONException;

public class IdentifyDialog extends BaseDialog {

    private TextView submitButton;
    private EditText fullNameInput, idCodeInput;

    public IdentifyDialog() {
        setContentView(R.layout.quatavan_identify);

        // Back can close the dialog only when the login result's isIdentifyShown flag is false;
        // outside touches never do.
        boolean cancelable = !SdkStore.getLoginResult().isIdentifyShown();
        setCancelable(cancelable);

        setCanceledOnTouchOutside(false);

        setTitleText(BaseDialog.getString(R.string.quatavan_bind_identify));
    }

    @Override
    public void applyLayoutParams(WindowManager.LayoutParams lp) {
        super.applyLayoutParams(lp);

        lp.windowAnimations = R.style.quatavan_bottom_in_out;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = getDialogWidth();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        fullNameInput = findViewById(R.id.ywFullName);
        idCodeInput = findViewById(R.id.ywIDCode);
        submitButton = findViewById(R.id.ywSubmit);

        YWUtils.setSafeClickListener(submitButton, this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.ywSubmit) {
            // Fields are checked in order, and only the first empty one is reported.
            if (YWUtils.isEmpty(fullNameInput.getText())) {
                YWUtils.shortToast(BaseDialog.getString(R.string.quatavan_identify_name));
            } else if (YWUtils.isEmpty(idCodeInput.getText())) {
                YWUtils.shortToast(BaseDialog.getString(R.string.quatavan_identify_code));
            } else {
                submitIdentify();
            }
        }
    }

    public void applyResult(ApiResponse response) throws JSONException {
        // The response data is parsed into SdkStore before the message is shown and the dialog is
        // closed.
        SdkStore.getInstance().parseIdResult(response.getData());
        YWUtils.shortToast(response.getMessage());
        dismiss();
    }

    private void submitIdentify() {
        // Hidden rather than dismissed, so the failure path can show the same dialog again with
        // the entered text kept.
        hide();

        String url = SdkStore.getUserApiUrl("/info/identify_set");

        // The ID code is sent as 'identify' and the name as 'realName'.
        YWHashMap params = new YWHashMap("identify", idCodeInput.getText().toString()).put("realName", fullNameInput.getText().toString());

        String loading = BaseDialog.getString(R.string.quatavan_bind_identify);

        YWUtils.httpPost(url, params, new YWHttpListener(loading) {
            @Override
            public void onSuccess(Response response) throws Throwable {
                applyResult(checkSuccess(response));
            }

            @Override
            public void onFailure(Throwable error, String message) {
                super.onFailure(error, message);
                IdentifyDialog.this.show();
            }
        });
    }
}
