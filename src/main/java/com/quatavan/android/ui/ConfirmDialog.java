/*
 * Builds a titled message dialog with optional positive and negative buttons, each configured
 * fluently and returning the dialog for chaining. Static factories pick the title resource; the
 * error variant also blocks Back and outside touches, so only its buttons can close it.
 */
package com.quatavan.android.ui;

import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quatavan.android.R;
import com.quatavan.android.event.YWValueListener;
import com.quatavan.android.utils.YWUtils;

public class ConfirmDialog extends BaseDialog {

    public static ConfirmDialog createNotice(String message) {
        return new ConfirmDialog(R.string.quatavan_notice_text, message);
    }

    public static ConfirmDialog createWarning(String message) {
        return new ConfirmDialog(R.string.quatavan_warning_text, message);
    }

    public static ConfirmDialog createError(String message) {
        ConfirmDialog dialog = new ConfirmDialog(R.string.quatavan_error_text, message);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }

    public ConfirmDialog(int titleRes) {
        // The layout must be inflated before the title and buttons are looked up in it.
        setContentView(R.layout.quatavan_confirm);
        setTitleText(getContext().getString(titleRes));
    }

    public ConfirmDialog(int titleRes, String message) {
        this(titleRes);
        setMessageText(message);
    }

    public ConfirmDialog setPositiveButton(int resId, final YWValueListener<ConfirmDialog> listener) {
        TextView button = findViewById(R.id.ywPositive);

        button.setText(getContext().getString(resId));
        // Made visible here, so a button that is never configured keeps the layout's own
        // visibility; a second call replaces the earlier click listener.
        button.setVisibility(View.VISIBLE);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the listener runs, so a listener may show this or another
                // dialog without it being closed afterwards; a null listener just closes the
                // dialog.
                dismiss();
                if (YWUtils.isNotEmpty(listener)) {
                    listener.onValue(ConfirmDialog.this);
                }
            }
        });

        return this;
    }

    public ConfirmDialog setNegativeButton(int resId, final YWValueListener<ConfirmDialog> listener) {
        TextView button = findViewById(R.id.ywNegative);

        button.setText(getContext().getString(resId));
        button.setVisibility(View.VISIBLE);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (YWUtils.isNotEmpty(listener)) {
                    listener.onValue(ConfirmDialog.this);
                }
            }
        });

        return this;
    }

    @Override
    public void applyLayoutParams(WindowManager.LayoutParams lp) {
        super.applyLayoutParams(lp);

        int width = Math.min(YWUtils.getScreenWidth(), YWUtils.getScreenHeight());

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Width is the short screen side minus 64dp, e.g. 1080px at 3x density gives 1080 - 192 =
        // 888px, centred and wrapping its content in height.
        lp.width = width - YWUtils.dpToPx(64.0F);

        lp.gravity = Gravity.CENTER;
    }
}
