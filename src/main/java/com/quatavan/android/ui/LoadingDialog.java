/*
 * Shows a modal loading message sized to its content, which neither Back nor outside touches
 * dismiss. The string-resource constructor resolves the text and delegates to the message
 * constructor.
 */
package com.quatavan.android.ui;

import android.support.annotation.StringRes;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quatavan.android.R;
import com.quatavan.android.utils.YWUtils;

/**
 * @Description: 加载对话框
 */

public class LoadingDialog extends BaseDialog {

    public LoadingDialog(@StringRes int resId) {
        this(BaseDialog.getString(resId));
    }

    public LoadingDialog(String message) {
        setContentView(R.layout.quatavan_loading);

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        setMessageText(message);
    }

    /**
     * Shows the dialog again with a new message; may be called off the main thread.
     */
    public void showLoadingMessage(final String message) {
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                // The message update and show run together on the main thread, so the new text is
                // in place when the dialog reappears.
                setMessage(message);
                show();
            }
        });
    }

    @Override
    public void applyLayoutParams(WindowManager.LayoutParams lp) {
        super.applyLayoutParams(lp);

        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

}
