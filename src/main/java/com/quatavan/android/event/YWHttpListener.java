/*
 * Adapts OkHttp's Callback so request results reach subclasses on the main thread. An optional
 * loading dialog is dismissed before either outcome is delivered. The two Callback methods are
 * final: each posts a YWUtils.Worker to the main thread, which dismisses the dialog and then calls
 * the overridable onFailure(Throwable, String) or onSuccess(Response). checkSuccess parses a body
 * into an ApiResponse and turns server, read and parse errors into throwables. checkNetwork is a
 * separate pre-check that, when offline, drops the dialog, shows an error prompt and returns
 * false.
 */
package com.quatavan.android.event;

import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import com.quatavan.android.R;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.data.ApiResponse;
import com.quatavan.android.error.YWResponseException;
import com.quatavan.android.ui.ConfirmDialog;
import com.quatavan.android.ui.LoadingDialog;
import com.quatavan.android.ui.NetworkCheckDialog;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;

import java.io.IOException;

import org.json.JSONException;

/**
 * @Description:异常http回调统一处理
 */
@Keep
public abstract class YWHttpListener implements Callback {
    /**
     * 请求等待框
     * 请求回调后销毁
     */
    private LoadingDialog loadingDialog;

    public YWHttpListener() {
        // The cast selects the String constructor. A null message creates no dialog.
        this((String) null);
    }

    /**
     * 销毁请求等待框
     */
    public void dismissLoading() {
        // Only a showing dialog is dismissed. The callbacks call this on the main thread before
        // delivering a result.
        if (YWUtils.isNotEmpty(loadingDialog) && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 隐藏请求等待框
     */
    public void hideLoading() {
        // Hides without dismissing, so showLoading can bring the same dialog back.
        if (YWUtils.isNotEmpty(loadingDialog)) {
            loadingDialog.hide();
        }
    }

    /**
     * 显示请求等待框
     */
    public void showLoading() {
        if (YWUtils.isNotEmpty(loadingDialog)) {
            loadingDialog.show();
        }
    }

    /**
     * 处理接口返回
     *
     * @param response 响应
     */
    @Keep
    public ApiResponse checkSuccess(Response response) throws Throwable {
        try {
            // OkHttp's body().string() reads and closes the body, so it can be called only once
            // per response. A subclass should not read the body again after calling this.
            ApiResponse apiResponse = new ApiResponse(response.body().string());
            if (apiResponse.isSuccess()) {
                return apiResponse;
            } else {
                // Thrown inside the try, so the YWResponseException clause below catches it and
                // rethrows it unchanged. Without that clause, the final catch would rewrap it as a
                // plain Throwable and lose the ApiResponse.
                throw new YWResponseException(apiResponse);
            }
        } catch (IOException je) {
            // A failed body read becomes a localized response-error message.
            throw new Throwable(getResString(R.string.quatavan_response_error));
        } catch (JSONException je) {
            // Malformed JSON is logged and replaced with a localized parse-failure message.
            YWLogger.e(je, "Parsing failed");
            throw new Throwable(getResString(R.string.quatavan_analyze_failed));
        } catch (YWResponseException je) {
            throw je;
        } catch (Throwable je) {
            // Any other error is rewrapped keeping only its message text.
            throw new Throwable(je.getMessage());
        }
    }

    public YWHttpListener(String loadingMessage) {
        if (YWUtils.isNotEmpty(loadingMessage)) {
            // A non-empty message creates the dialog and calls start on it during construction.
            loadingDialog = new LoadingDialog(loadingMessage);
            loadingDialog.start();
        }
    }

    public YWHttpListener(LoadingDialog loadingDialog) {
        // Takes a dialog created elsewhere. This listener still dismisses it when the request
        // completes.
        this.loadingDialog = loadingDialog;
    }

    @Override
    public final void onFailure(Call call, final IOException e) {
        // OkHttp calls Callback methods on a background thread, so dialog and toast work is posted
        // to the main thread.
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onFailure(Throwable e) {
                // If the worker itself fails, the dialog is still dismissed before the Worker's
                // own failure handling runs.
                YWHttpListener.this.dismissLoading();
                super.onFailure(e);
            }

            @Override
            public void onRunning() throws Throwable {
                YWHttpListener.this.dismissLoading();
                // YWUtils.getErrorMessage turns the IOException into the message shown by the
                // failure hook.
                YWHttpListener.this.onFailure(e, YWUtils.getErrorMessage(e));
            }
        });

    }

    @Override
    public final void onResponse(Call call, final Response response) throws IOException {
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onFailure(Throwable e) {
                YWHttpListener.this.dismissLoading();
                YWHttpListener.this.onFailure(e, YWUtils.getErrorMessage(e));
            }

            @Override
            public void onRunning() throws Throwable {
                YWHttpListener.this.dismissLoading();
                // The dialog is dismissed before onSuccess runs, so a subclass that starts a new
                // dialog is not affected by this one.
                YWHttpListener.this.onSuccess(response);
            }
        });
    }

    @Keep
    public void onFailure(Throwable e, String msg) {
        // A message equal to "Canceled", as OkHttp gives for a cancelled call, is only logged. Any
        // other message is also shown as a short toast.
        if (!TextUtils.equals(msg, "Canceled")) {
            YWUtils.shortToast(msg);
        }
        YWLogger.e(e, "Response error");
    }

    /**
     * Does nothing by default, so a subclass that does not override it ignores successful
     * responses.
     */
    @Keep
    public void onSuccess(Response response) throws Throwable {

    }

    /**
     * 获取app的string
     *
     * @param res res
     */
    private String getResString(int res) {
        // Resolves strings through SdkCore.getApplication, so that application must be set before
        // any error path runs.
        return SdkCore.getApplication().getString(res);
    }


    /**
     * Returns true when the network is available, letting the caller go ahead. When offline, it
     * clears the loading dialog, shows an error prompt and returns false. The retry button calls
     * the given listener with the prompt.
     */
    public boolean checkNetwork(final YWValueListener<ConfirmDialog> listener) {
        if (!YWUtils.isNetworkAvailable()) {
            // Hides first, then dismisses below, so the dialog is gone before the error prompt
            // opens.
            hideLoading();
            YWLogger.d("..........................................."+loadingDialog);
            if (YWUtils.isNotEmpty(loadingDialog)) {
                loadingDialog.dismiss();
            }
            // Xiaomi devices get a separate disconnect message.
            final String message = YWUtils.isXiaomi() ? getResString(R.string.quatavan_mi_disconnect) : getResString(R.string.quatavan_disconnect_error);
            ConfirmDialog.createError(message)
                    .setNegativeButton(R.string.quatavan_detect_text, new YWValueListener<ConfirmDialog>() {
                        @Override
                        public void onValue(final ConfirmDialog confirmDialog) {
                            // Hides the prompt while the network check dialog runs. That dialog's
                            // onDismiss shows the prompt again, so the user returns to the retry
                            // choice.
                            confirmDialog.hide();
                            new NetworkCheckDialog() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    super.onDismiss(dialog);
                                    confirmDialog.show();
                                }
                            }.start();
                        }
                    })
                    .setPositiveButton(R.string.quatavan_retry_text, listener)
                    .start();
            YWLogger.d("..........................................."+(YWUtils.isNotEmpty(loadingDialog) && loadingDialog.isShowing()));
            return false;
        }
        return true;
    }
}
