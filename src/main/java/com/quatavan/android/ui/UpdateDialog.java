/*
 * A confirm dialog offering an app update; its positive button opens the update URL from the init
 * result. When that result forces the update the dialog cannot be cancelled, and a touch outside
 * it never closes it.
 */
package com.quatavan.android.ui;

import com.quatavan.android.R;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.event.YWValueListener;
import com.quatavan.android.utils.YWUtils;

public class UpdateDialog extends ConfirmDialog {

    public UpdateDialog() {
        super(R.string.quatavan_update_title);
        setMessage(BaseDialog.getString(R.string.quatavan_update_message));
        setCanceledOnTouchOutside(false);
        setCancelable(!SdkStore.getInitResult().isForceUpdate());
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // The button is attached each time the layout is set, and its listener ignores the dialog
        // passed to it.
        setPositiveButton(R.string.quatavan_update_text, new YWValueListener<ConfirmDialog>() {
            @Override
            public void onValue(ConfirmDialog value) {
                openDownloadUrl(value);
            }

            private void openDownloadUrl(ConfirmDialog value) {
                YWUtils.openUrl(SdkStore.getInitResult().getUpdateUrl());
            }
        });
    }

}
