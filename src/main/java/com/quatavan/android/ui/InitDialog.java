/*
 * Runs SDK initialisation behind a loading dialog with no message. show clears the stored login
 * result, prepare asks for the OAID, and its callback posts the init request. Success parses the
 * init result into SdkStore and reports onInit to the platform; failure opens an error dialog
 * whose retry button restarts initialisation through QuataVanApi.
 */
package com.quatavan.android.ui;

import android.text.TextUtils;

import okhttp3.Response;
import com.quatavan.android.R;
import com.quatavan.android.bean.QuataVanState;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.core.QuataVanApi;
import com.quatavan.android.data.ApiResponse;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.event.YWOAIDListener;
import com.quatavan.android.event.YWValueListener;
import com.quatavan.android.platform.QuataVanPlatform;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;

public class InitDialog extends LoadingDialog implements YWOAIDListener {

    public InitDialog() {
        super(null);
    }

    @Override
    public void prepare() {
        super.prepare();

        // The init request starts only from this callback, so it waits for the OAID lookup to
        // finish; the value itself is only logged.
        QuataVanApi.getInstance().getOAID(this);
    }

    @Override
    public void onFinished(String oaid) {
        YWLogger.d("OAID: %s", oaid);

        // The body is null, so this class adds no parameters to the init call.
        YWUtils.httpPost(SdkStore.getUserPhoneUrl("/init"), null, new YWHttpListener(this) {
            @Override
            public void onSuccess(Response response) throws Throwable {
                // Parsing comes before applyInit because the channel check reads the stored init
                // result.
                ApiResponse apiResponse = checkSuccess(response);
                SdkStore.getInstance().parseInitResult(apiResponse.getData());
                applyInit(apiResponse);
            }

            @Override
            public void onFailure(Throwable error, String message) {
                super.onFailure(error, message);
                showRetryDialog(error, message);
            }
        });
    }

    private void applyInit(ApiResponse response) {
        // Except on that platform, an invalid channel falls back to a QuataVanPlatform built from the
        // stored platform and payment code before onInit is reported.
        if (!TextUtils.equals("yxchannelmain", SdkStore.getSdkPlatform())) {
            if (SdkStore.getInitResult().isChannelInvalid()) {
                YWLogger.d("The current channel is invalid(%s)", SdkStore.getSdkPlatform());
                SdkCore.setPlatform(new QuataVanPlatform(SdkStore.getSdkPlatform(), SdkStore.getPaymentCode()));
            }
        }

        SdkCore.getPlatform().onInit(QuataVanState.ofSuccess(response.getMessage()));
    }

    private void showRetryDialog(Throwable error, String message) {
        // The error dialog cannot be cancelled, so retry is the only way out of it.
        ConfirmDialog dialog = ConfirmDialog.createError(message);
        dialog.setPositiveButton(R.string.quatavan_retry_text, new YWValueListener<ConfirmDialog>() {
            @Override
            public void onValue(ConfirmDialog d) {
                QuataVanApi.getInstance().onInit();
            }
        }).prepare();
    }

    @Override
    public void show() {
        SdkStore.getInstance().clearLoginResult();
        super.show();
    }
}
