/*
 * Shows the agreement dialog that gates the SDK. The message is a fixed notice in which each
 * protocol title becomes a clickable, theme-coloured link to its policy URL. Agree reports
 * onProtocolEnd(true) to the platform; deny reports false and exits the app. display keeps one
 * instance in currentDialog, dismissing a showing predecessor, and skips the UI, reporting
 * acceptance directly, once YWShared records the protocol as accepted. Back and outside taps are
 * disabled, so one of the two buttons is the only way to close it.
 */
package com.quatavan.android.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.quatavan.android.R;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.data.ContractData;
import com.quatavan.android.event.YWValueListener;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWShared;
import com.quatavan.android.utils.YWUtils;

import java.util.Arrays;

public class ProtocolDialog extends ConfirmDialog {
    /**
     * Last instance passed to display, kept so a newer one can dismiss it.
     */
    private static ProtocolDialog currentDialog;

    /**
     * Link span that opens its URL with YWUtils.openUrl when tapped.
     */
    public class ProtocolLinkSpan extends ClickableSpan {
        private final String url;

        private ProtocolLinkSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(@NonNull View widget) {
            YWUtils.openUrl(url);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // The link colour is read from the theme resource on every draw.
            ds.setColor(ProtocolDialog.this.getContext().getResources().getColor(R.color.quatavan_theme));
            ds.setUnderlineText(false); // 设置为 false，表示不添加下划线
        }
    }

    public ProtocolDialog() {
        super(R.string.quatavan_protocol_title, null);
        // With both cancel paths disabled, the user has to pick agree or deny.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void applyLayoutParams(WindowManager.LayoutParams params) {
        // Fixed 250 dp width; the height comes from getDialogHeight.
        params.width = YWUtils.dpToPx(250.0F);
        params.height = getDialogHeight();
    }

    @Override
    public void setMessageText(String content) {
        String[] protocolTitles = ContractData.protocolTitles;
        String[] protocolAddrs = getPolicyUrls();
        YWLogger.d("%s", Arrays.toString(protocolAddrs));
        SpannableString spannableString = new SpannableString("\u5728\u6b64\u7279\u522b\u63d0\u9192\u60a8\u5728\u6ce8\u518c\u6210\u4e3a\u7528\u6237\u4e4b\u524d\uff0c\u8bf7\u8ba4\u771f\u9605\u8bfb\u672c\u300a\u9690\u79c1\u653f\u7b56\u300b\u4e0e\u300a\u7528\u6237\u534f\u8bae\u300b\uff0c\u786e\u4fdd\u60a8\u5145\u5206\u7406\u89e3\u672c\u534f\u8bae\u4e2d\u5404\u6761\u6b3e\u3002\u8bf7\u60a8\u5ba1\u614e\u9605\u8bfb\u5e76\u9009\u62e9\u63a5\u53d7\u6216\u4e0d\u63a5\u53d7\u672c\u534f\u8bae\u3002\u60a8\u7684\u6ce8\u518c\u3001\u767b\u5f55\u3001\u4f7f\u7528\u7b49\u884c\u4e3a\u5c06\u89c6\u4e3a\u5bf9\u672c\u534f\u8bae\u7684\u63a5\u53d7\uff0c\u5e76\u540c\u610f\u63a5\u53d7\u672c\u534f\u8bae\u300a\u5404\u9879\u6761\u6b3e\u7684\u7ea6\u675f\u300b\u3002");
        // Titles and URLs are paired by index, and any extra entries on the longer side are
        // dropped. getPolicyUrls returns two URLs, so at most two links are made; with three
        // titles, only titles 0 and 1 get links.
        int minSize = Math.min(protocolTitles.length, protocolAddrs.length);
        int theme = getContext().getResources().getColor(R.color.quatavan_theme);
        if (minSize > 0) {
            for (int i = 0; i < minSize; i++) {
                // indexOf finds only the first occurrence, so each title has to appear in the
                // notice text, and only that first place becomes a link.
                int start = "\u5728\u6b64\u7279\u522b\u63d0\u9192\u60a8\u5728\u6ce8\u518c\u6210\u4e3a\u7528\u6237\u4e4b\u524d\uff0c\u8bf7\u8ba4\u771f\u9605\u8bfb\u672c\u300a\u9690\u79c1\u653f\u7b56\u300b\u4e0e\u300a\u7528\u6237\u534f\u8bae\u300b\uff0c\u786e\u4fdd\u60a8\u5145\u5206\u7406\u89e3\u672c\u534f\u8bae\u4e2d\u5404\u6761\u6b3e\u3002\u8bf7\u60a8\u5ba1\u614e\u9605\u8bfb\u5e76\u9009\u62e9\u63a5\u53d7\u6216\u4e0d\u63a5\u53d7\u672c\u534f\u8bae\u3002\u60a8\u7684\u6ce8\u518c\u3001\u767b\u5f55\u3001\u4f7f\u7528\u7b49\u884c\u4e3a\u5c06\u89c6\u4e3a\u5bf9\u672c\u534f\u8bae\u7684\u63a5\u53d7\uff0c\u5e76\u540c\u610f\u63a5\u53d7\u672c\u534f\u8bae\u300a\u5404\u9879\u6761\u6b3e\u7684\u7ea6\u675f\u300b\u3002"
                        .indexOf(protocolTitles[i]);
                int end = start + protocolTitles[i].length();
                // All three spans cover the same start to end range of the title.
                spannableString.setSpan(new ProtocolLinkSpan(protocolAddrs[i]), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(theme), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        TextView messageView = findViewById(R.id.ywMessage);
        // LinkMovementMethod is what lets the ClickableSpan receive taps inside the TextView.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(spannableString);
    }

    /**
     * Index 0 is the privacy policy (config PriPolicy) and index 1 is the user agreement
     * (UserAgree). This order must match ContractData.protocolTitles. A value that is empty or not
     * an http or https URL is replaced by the SDK web page. Example: PriPolicy empty and AppId 123
     * gives getSdkWebUrl("contract?type=2&appId=123").
     */
    public String[] getPolicyUrls() {
        String priPolicy = SdkStore.getConfigValue("PriPolicy", "");
        String userAgree = SdkStore.getConfigValue("UserAgree", "");
        String appId = SdkStore.getConfigValue("AppId", "");
        String[] addresses = new String[]{priPolicy, userAgree};
        if (YWUtils.isEmpty(addresses[0]) || !URLUtil.isNetworkUrl(addresses[0])) {
            addresses[0] = String.format("contract?type=2&appId=%s", appId);
            addresses[0] = SdkStore.getSdkWebUrl(addresses[0]);
        }
        if (YWUtils.isEmpty(addresses[1]) || !URLUtil.isNetworkUrl(addresses[1])) {
            addresses[1] = String.format("contract?type=1&appId=%s", appId);
            addresses[1] = SdkStore.getSdkWebUrl(addresses[1]);
        }
        return addresses;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Always inflates quatavan_protocol, whatever layout id is passed.
        super.setContentView(R.layout.quatavan_protocol);
        setPositiveButton(R.string.quatavan_protocol_agree, new YWValueListener<ConfirmDialog>() {
            @Override
            public void onValue(ConfirmDialog value) {
                SdkCore.getPlatform().onProtocolEnd(true);
            }
        }).setNegativeButton(R.string.quatavan_protocol_deny, new YWValueListener<ConfirmDialog>() {
            @Override
            public void onValue(ConfirmDialog value) {
                SdkCore.getPlatform().onProtocolEnd(false);
                // Denying ends the app after telling the platform.
                YWUtils.exitApp();
            }
        });
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

    @Override
    public void display() {
        // Only one protocol dialog stays on screen.
        if (YWUtils.isNotEmpty(currentDialog) && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = this;
        // currentDialog is set before this check, so an instance becomes current even when it is
        // never shown.
        if (YWShared.getInstance().isProtocolAccepted()) {
            SdkCore.getPlatform().onProtocolEnd(true);
        } else {
            super.display();
        }
    }
}
