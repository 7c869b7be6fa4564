/*
 * Asks whether to leave the game and reports the answer to the current platform's onExit:
 * confirming reports success, while the cancel button, Back or an outside touch cancel the dialog,
 * and onCancel reports a cancelled exit.
 */
package com.quatavan.android.ui;

import android.content.DialogInterface;

import com.quatavan.android.R;
import com.quatavan.android.bean.QuataVanState;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.event.YWValueListener;

public class ExitDialog extends ConfirmDialog {

    public ExitDialog() {
        super(R.string.quatavan_exit_game);

        setNegativeButton(R.string.quatavan_exit_define, new YWValueListener<ConfirmDialog>() {
            @Override
            public void onValue(ConfirmDialog o) {
                SdkCore.getPlatform().onExit(QuataVanState.ofSuccess(""));
            }
        }).setPositiveButton(R.string.quatavan_exit_cancel, new YWValueListener<ConfirmDialog>() {
            @Override
            public void onValue(ConfirmDialog o) {
                // Cancels rather than only dismissing, so the cancelled result is reported through
                // onCancel.
                ExitDialog.this.cancel();
            }
        });

        setMessageText(BaseDialog.getString(R.string.quatavan_exit_message));

        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        SdkCore.getPlatform().onExit(QuataVanState.ofCancel(""));
    }
}
