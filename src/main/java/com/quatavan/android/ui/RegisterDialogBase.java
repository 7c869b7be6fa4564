/*
 * Base for bottom registration dialogs. setContentView binds the account, password, eye icon,
 * register link, and protocol check box by fixed IDs, wires clicks, and then builds the protocol
 * text, so subclass layouts must provide all five IDs. Each 《…》 title in the protocol string
 * becomes a coloured clickable span. The first title gets the agreement URL, the second the
 * privacy URL, and any later ones an empty URL. Tapping a span hides this dialog and opens a web
 * view that reshows it on dismiss. The eye icon toggles password visibility, and onRegisterResult
 * by default only dismisses.
 */
package com.quatavan.android.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatavan.android.R;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.utils.YWUtils;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

abstract class RegisterDialogBase extends BaseDialog {
    // 账户输入框
    public EditText accountInput;
    // 密码输入框
    public EditText passwordInput;
    // 切换密码显示的图标
    public ImageView switchPasswordIcon;
    // 注册链接文本
    public TextView registerLink;
    // 协议同意复选框
    public CheckBox protocolCheck;

    /**
     * 注册对话框基础类
     */
    public RegisterDialogBase() {
        // 禁用触摸外部取消对话框
        setCanceledOnTouchOutside(false);
        // 允许返回键取消对话框
        setCancelable(true);
    }

    /**
     * 绑定协议链接，解析文本中的协议链接并设置点击事件，处理协议链接的点击事件，使用自定义 Span 处理链接点击事件
     */
    public void bindProtocolLinks() {
        // 获取注册协议文本
        String protocolText = getString(R.string.quatavan_reg_protocol);
        // Returns only when neither bracket occurs; the loop below stops on an unmatched bracket.
        if (!protocolText.contains("《") && !protocolText.contains("》")) {
            return;
        }
        // 获取主题颜色值
        int themeColor = getContext().getResources().getColor(R.color.quatavan_theme);
        // 创建可变 SpannableString 对象
        SpannableString spannable = new SpannableString(protocolText);
        // 设置图标宽度和高度，用于调整复选框的图标大小
        int iconSizePx = YWUtils.dpToPx(12);

        // 查找每一对协议链接
        int start = protocolText.indexOf("《");
        // end points just past 》; with no 》 after start it becomes 0, so the loop does not run.
        int end = protocolText.indexOf("》", start) + 1;
        // 协议链接地址
        Iterator<String> itr = Arrays.asList(SdkStore.getInitResult().getAgreementUrl(),
                SdkStore.getInitResult().getPrivacyUrl()).iterator();
        while (start >= 0 && end > start) {
            // "Terms 《A》 and 《B》" yields the titles "A" and "B"; each span covers the brackets
            // too.
            String title = protocolText.substring(start + 1, end - 1);
            // 设置点击事件
            spannable.setSpan(new ProtocolSpan(title, itr.hasNext() ? itr.next() : ""), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 设置协议文本颜色
            spannable.setSpan(new ForegroundColorSpan(themeColor), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 查找下一对协议链接
            start = protocolText.indexOf("《", start + 1);
            // When no further 《 exists, start becomes -1 and the loop ends.
            end = protocolText.indexOf("》", start) + 1;
        }
        // 设置可点击标签，使链接可点击
        protocolCheck.setMovementMethod(LinkMovementMethod.getInstance());
        // 设置链接高亮颜色为透明，避免显示点击效果
        protocolCheck.setHighlightColor(Color.TRANSPARENT);
        // 设置复选框文本为带样式的 SpannableString
        protocolCheck.setText(spannable);

        // 设置复选框图标
        Drawable[] compoundDrawables = protocolCheck.getCompoundDrawablesRelative();
        // Entries are start, top, end, and bottom, and any may be null; the non-null ones are
        // sized to 12 dp and reapplied so the new bounds take effect.
        for (Drawable drawable : compoundDrawables) {
            if (YWUtils.isNotEmpty(drawable)) {
                drawable.setBounds(0, 0, iconSizePx, iconSizePx);
            }
        }
        protocolCheck.setCompoundDrawablesRelative(compoundDrawables[0], compoundDrawables[1],
                compoundDrawables[2], compoundDrawables[3]);
    }

    /**
     * 处理点击事件
     *
     * @param view 点击的视图
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Any click in the dialog closes the soft keyboard first.
        YWUtils.hideKeyboard(view);
        if (view.getId() == R.id.ywSwitch) {
            // The selected state means the password is shown.
            view.setSelected(!view.isSelected());

            TransformationMethod method;
            if (view.isSelected()) {
                method = HideReturnsTransformationMethod.getInstance();
            } else {
                method = PasswordTransformationMethod.getInstance();
            }
            // Changing the transformation resets the caret, so its index is saved and restored,
            // clamped to the current length.
            int index = passwordInput.getSelectionStart();
            passwordInput.setTransformationMethod(method);
            passwordInput.setSelection(Math.min(passwordInput.length(), index));
        } else if (view.getId() == R.id.ywRegister) {
        }
    }

    @Override
    public void setContentView(int view) {
        super.setContentView(view);

        accountInput = findViewById(R.id.ywAccount);
        passwordInput = findViewById(R.id.ywPassword);
        switchPasswordIcon = findViewById(R.id.ywSwitch);
        registerLink = findViewById(R.id.ywRegister);
        protocolCheck = findViewById(R.id.ywProtocol);

        // 为切换密码显示的图标和注册链接文本设置点击事件监听器
        YWUtils.setSafeClickListener(switchPasswordIcon, this);
        YWUtils.setSafeClickListener(registerLink, this);

        // Runs after protocolCheck is bound, which it needs.
        bindProtocolLinks();
    }

    /**
     * 应用窗口布局参数，设置窗口动画、高度和宽度
     *
     * @param params 窗口布局参数
     */
    @Override
    public void applyLayoutParams(WindowManager.LayoutParams params) {
        super.applyLayoutParams(params);

        // 设置窗口动画效果为底部入场和退场动画
        params.windowAnimations = R.style.quatavan_bottom_in_out;
        // 设置窗口高度为自适应内容
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // 设置窗口宽度
        params.width = getDialogWidth();
    }

    /**
     * 注册请求，用于处理注册请求的回调
     *
     * @param obj      注册接口返回的JSON对象
     * @param account  用户名
     * @param password 密码
     */
    public void onRegisterResult(final JSONObject obj, String account, String password) throws JSONException {
        // Default only dismisses; subclasses can override.
        dismiss();
    }

    /**
     * 协议链接点击事件处理类
     */
    public class ProtocolSpan extends ClickableSpan {
        // 协议标签
        private final String label;
        // 协议网址
        private final String url;

        /**
         * 协议链接点击事件处理类
         *
         * @param label 协议标签
         * @param url   协议网址
         */
        public ProtocolSpan(String label, String url) {
            this.label = label;
            this.url = url;
        }

        /**
         * 处理协议链接点击事件，显示协议页面
         *
         * @param view 点击的视图
         */
        @Override
        public void onClick(View view) {
            // 取消待处理的输入事件，避免重复点击事件触发
            view.cancelPendingInputEvents();
            // 显示协议页面
            showProtocolPage(label, url);
        }

        /**
         * 更新文本绘制样式，去除下划线并设置抗锯齿
         *
         * @param textPaint 文本绘制对象
         */
        @Override
        public void updateDrawState(TextPaint textPaint) {
            // 不显示下划线
            textPaint.setUnderlineText(false);
            // 启用抗锯齿
            textPaint.setAntiAlias(true);
        }
    }

    private void showProtocolPage(String label, String url) {
        // hide, not dismiss, so this instance and its typed input are shown again when the page
        // closes.
        hide();

        new WebViewDialog(label) {
            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);

                RegisterDialogBase.this.show();
            }
        }.loadUrl(url).loadInitialUrl();
    }
}
