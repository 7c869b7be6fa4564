/*
 * Builds and drives the account login dialog: showCentered sets the layout, binds the views,
 * prefills the last cached account, turns the protocol texts into tappable links and sets up the
 * one-tap login entry. Clicks reach onClick, which dispatches by view id to password submission,
 * the saved-account dropdown, registration, password recovery or protocol pages. Each secondary
 * screen hides this dialog and opens a new one whose cancel or dismiss callback calls show() here
 * again. Both show() and login() clear the stored login result first. The protocol checkbox must
 * be ticked before submission or any registration or one-tap path proceeds.
 */
package com.quatavan.android.ui;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.quatavan.android.R;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.utils.LoginCache;
import com.quatavan.android.utils.LoginCache.CachedLogin;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录弹窗
 */
public class LoginDialog extends LoginDialogBase implements
        View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener {

    private ImageView logoView;
    /**
     * Opens and closes the saved-account dropdown; its selected state is what toggleAccountList
     * treats as open or closed.
     */
    private ImageView recordButton;

    private TextView libraryView;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView regPhoneView;
    private TextView regAccountView;
    /**
     * Its tag holds the one-tap login package name once setupQuickLogin succeeds, and is null
     * otherwise; onClick branches on that tag.
     */
    private TextView regQuickView;
    private TextView adultProtocolView;
    /**
     * Gates submitLogin, phone registration, account registration and one-tap login; its text also
     * carries the service and privacy links.
     */
    private CheckBox protocolCheckBox;

    /**
     * Null until the dropdown is first opened, then kept and re-attached on every later open.
     */
    private ListView accountListView;
    private AccountAdapter accountAdapter;

    /**
     * Passes an open id to the base; reached only through loginWithOpenId.
     */
    private LoginDialog(String openId) {
        super(openId);
    }

    /**
     * Passes a register flag to the base; reached only through create.
     */
    private LoginDialog(boolean register) {
        super(register);
    }

    public static LoginDialog loginWithOpenId(String openId) {
        return new LoginDialog(openId);
    }

    public static LoginDialog create(boolean register) {
        return new LoginDialog(register);
    }

    /**
     * Clears any login result held by SdkStore before the base login runs.
     */
    @Override
    public void login() {
        SdkStore.getInstance().clearLoginResult();
        super.login();
    }

    /**
     * Hides this dialog while an AutoLoginDialog for the given package collects credentials.
     * Received credentials go straight to requestUserLogin, and dismissing the auto-login dialog
     * shows this one again.
     */
    private void quickLogin(String packageName) {
        hide();
        new AutoLoginDialog(getStringRes(R.string.quatavan_login_hint)) {

            @Override
            public void onCredentialsReceived(String account, String password) {
                super.onCredentialsReceived(account, password);
                LoginDialog.this.requestUserLogin(account, password);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                LoginDialog.this.show();
            }

        }.setPackageName(packageName).display();
    }

    /**
     * Replaces the one-tap entry's label and top icon with those of the package named in the init
     * result, storing the package name in the tag only after every lookup succeeds. Because the
     * tag is cleared first, any failure, such as getApplicationInfo throwing NameNotFoundException
     * for a package that is not installed, leaves it null, so onClick falls back to quick
     * registration.
     */
    private void setupQuickLogin() {
        try {
            regQuickView.setTag(null);
            // 获取一键登录的包名
            String packageName = SdkStore.getInitResult().getPackageName();
            PackageManager packageManager = getContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            // 更换一键登录图标和文本
            regQuickView.setText(packageManager.getApplicationLabel(applicationInfo).toString());
            // setCompoundDrawables uses each drawable's own bounds, so the app icon is sized to
            // 16dp before it goes into the top slot (index 1).
            int size = YWUtils.dpToPx(16.f);
            Drawable[] drawables = regQuickView.getCompoundDrawables();
            Drawable iconDrawable = packageManager.getApplicationIcon(applicationInfo);
            drawables[1] = iconDrawable;
            iconDrawable.setBounds(0, 0, size, size);
            regQuickView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            regQuickView.setTag(packageName);
        } catch (Throwable e) {
            YWLogger.w(e, "Query failed");
        }
    }

    /**
     * 手机注册登录
     */
    private void showPhoneRegister() {
        if (!protocolCheckBox.isChecked()) {
            YWUtils.shortToast(getStringRes(R.string.quatavan_protocol_notify));
        } else {
            hide();
            new PhoneRegisterDialog() {

                @Override
                public void onRegisterResult(JSONObject data, String account, String password) throws JSONException {
                    super.onRegisterResult(data, account, password);
                    // Marks the result as a registration, then hands it and the new credentials to
                    // the same onLoginResult used for a normal login.
                    data.put("_register", true);
                    LoginDialog.this.onLoginResult(data, account, password);
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling registration returns to the login dialog.
                    super.onCancel(dialog);
                    LoginDialog.this.show();
                }
            }.display();
        }
    }

    /**
     * Follows the same flow as phone registration but has no protocol check of its own; both
     * callers in onClick check the checkbox first. Returns the displayed dialog so the one-tap
     * fallback can call fillQuickRegister on it.
     */
    private QuickRegisterDialog showQuickRegister() {
        hide();
        QuickRegisterDialog registerDialog = new QuickRegisterDialog() {

            @Override
            public void onRegisterResult(JSONObject data, String account, String password) throws JSONException {
                super.onRegisterResult(data, account, password);
                data.put("_register", true);
                LoginDialog.this.onLoginResult(data, account, password);
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                LoginDialog.this.show();
            }

        };
        registerDialog.display();
        return registerDialog;
    }

    /**
     * Reads both fields first, then checks the protocol, the account and the password in that
     * order; only the first failing check shows a toast.
     */
    private void submitLogin() {
        String account = String.valueOf(accountInput.getText());
        String password = String.valueOf(passwordInput.getText());
        if (!protocolCheckBox.isChecked()) {
            YWUtils.shortToast(getStringRes(R.string.quatavan_protocol_notify));
        } else if (YWUtils.isEmpty(account)) {
            YWUtils.shortToast(getStringRes(R.string.quatavan_account_hint));
        } else if (YWUtils.isEmpty(password)) {
            YWUtils.shortToast(getStringRes(R.string.quatavan_password_hint));
        } else {
            requestUserLogin(account, password);
        }
    }

    /**
     * Loads the find-password URL from the init result in a web dialog and reopens this dialog on
     * dismiss.
     */
    private void showFindPassword() {
        hide();
        new WebViewDialog(getStringRes(R.string.quatavan_find_password)) {

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                LoginDialog.this.show();
            }
        }.loadUrl(SdkStore.getInitResult().getFindPasswordUrl()).display();
    }

    /**
     * Sizes and tints the compound drawables of the three registration entries. It then turns
     * bracketed titles in two string resources into links. The first 《…》 in the adult notice opens
     * the protocol page. Each 《…》 in the registration notice on the checkbox opens the service
     * URL, then the privacy URL, in that order.
     */
    private void setupProtocolLinks() {
        int drawableSize = YWUtils.dpToPx(16.0F);
        int enableColor = getContext().getResources().getColor(R.color.quatavan_theme);
        // 设置是否选中和一键登录图标的尺寸
        TextView[] textViews = {regPhoneView, regAccountView, regQuickView};
        // setCompoundDrawables does not set bounds itself, so each non-null drawable gets 16dp
        // bounds and the theme tint before all four (left, top, right, bottom) are written back.
        for (TextView textView : textViews) {
            Drawable[] drawables = textView.getCompoundDrawables();
            for (Drawable drawable : drawables) {
                if (YWUtils.isNotEmpty(drawable)) {
                    drawable.setBounds(0, 0, drawableSize, drawableSize);
                    drawable.setTint(enableColor);
                }
            }
            textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        }

        // 以下处理成人游戏忠告协议
        // 修改 {成人游戏忠告}s
        String textString = getStringRes(R.string.quatavan_login_protocol);
        // 查找协议字段
        if (textString.contains("《") && textString.contains("》")) {
            // Only the first bracket pair is linked. The span covers the brackets too, so they are
            // colored, while the title excludes them: for "Read 《Notice》 first", start is 5, end
            // is 13 and the title is substring(6, 12), "Notice".
            final String loginProtocol = textString;
            // 《成人游戏忠告》
            int start = textString.indexOf("《"), end = textString.indexOf("》") + 1;
            // 获取协议按钮
            SpannableString spannableString = new SpannableString(textString);
            spannableString.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // 取消点选状态
                    widget.cancelPendingInputEvents();
                    // 启动协议面板
                    widget.setTag(loginProtocol.substring(start + 1, end - 1));
                    // The title travels in the widget's tag because onClick dispatches by view id;
                    // the widget here is adultProtocolView, whose ywProAdult branch passes the tag
                    // to showProtocolPage.
                    LoginDialog.this.onClick(widget);
                }

                @Override
                public void updateDrawState(TextPaint textPaint) {
                    // Drops the link underline; the color comes from the separate
                    // ForegroundColorSpan.
                    textPaint.setUnderlineText(false);
                    textPaint.setAntiAlias(true);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(enableColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is what lets the ClickableSpan receive taps, and the transparent
            // highlight hides the pressed background.
            adultProtocolView.setMovementMethod(LinkMovementMethod.getInstance());
            adultProtocolView.setHighlightColor(Color.TRANSPARENT);
            adultProtocolView.setText(spannableString);
        }

        // 以下处理注册协议
        drawableSize = YWUtils.dpToPx(12.0F);
        // From here drawableSize is 12dp, used for the checkbox's own drawables below.
        textString = getStringRes(R.string.quatavan_reg_protocol);
        // 查找协议字段
        if (textString.contains("《") && textString.contains("》")) {
            SpannableString spannableString = new SpannableString(textString);
            // 《服务协议》和《隐私政策》
            int start = textString.indexOf("《"), end = textString.indexOf("》", start) + 1;
            // 查找协议url
            Iterator<String> iterator = Arrays.asList(
                    SdkStore.getInitResult().getServiceUrl(),
                    SdkStore.getInitResult().getPrivacyPolicyUrl())
                    .iterator();
            // 获取协议按钮
            while (start >= 0 && end > start) {
                // Each pass links one 《…》 pair and gives it the next URL. For "Agree 《A》 and 《B》",
                // the first pass covers 6..9 with title A and the service URL, the second covers
                // 14..17 with title B and the privacy URL, and then indexOf returns -1 and the
                // loop ends. A third pair would get an empty URL.
                String title = textString.substring(start + 1, end - 1);
                String url = iterator.hasNext() ? iterator.next() : "";
                spannableString.setSpan(new LinkSpan(title, url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(enableColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the current 《. When none is left, start becomes -1 and
                // the loop test fails whatever end is.
                start = textString.indexOf("《", start + 1);
                end = textString.indexOf("》", start) + 1;
            }

            // Clickable spans in a CheckBox's text also need LinkMovementMethod to receive taps.
            protocolCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
            protocolCheckBox.setHighlightColor(Color.TRANSPARENT);
            protocolCheckBox.setText(spannableString);
            // Relative order is start, top, end, bottom; only the non-null drawables are resized
            // to 12dp.
            Drawable[] drawables = protocolCheckBox.getCompoundDrawablesRelative();
            for (Drawable drawable : drawables) {
                if (YWUtils.isNotEmpty(drawable)) {
                    drawable.setBounds(0, 0, drawableSize, drawableSize);
                }
            }
            // The relative drawables are written back as start, top, end and bottom.
            protocolCheckBox.setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3]);
        }
    }

    /**
     * The base showCentered runs first, and only then is the layout set and the views bound, so
     * every view field is null until this returns; toggleAccountList checks for that.
     * setupQuickLogin runs after setupProtocolLinks, so the app icon it installs is not tinted
     * with the theme color.
     */
    @Override
    public void showCentered() {
        super.showCentered();
        setContentView(R.layout.quatavan_login);
        logoView = findViewById(R.id.ywLogo);
        libraryView = findViewById(R.id.ywLibrary);
        accountInput = findViewById(R.id.ywAccount);
        passwordInput = findViewById(R.id.ywPassword);
        recordButton = findViewById(R.id.ywRecord);
        View findView = findViewById(R.id.ywForgot);
        View submitView = findViewById(R.id.ywSubmit);
        regPhoneView = findViewById(R.id.ywRegPhone);
        regAccountView = findViewById(R.id.ywRegAccount);
        regQuickView = findViewById(R.id.ywRegQuick);
        adultProtocolView = findViewById(R.id.ywProAdult);
        protocolCheckBox = findViewById(R.id.ywProtocol);
        // 设置账号输入框
        accountInput.setOnFocusChangeListener(this);
        // Any edit to the account clears the password, including the setText calls below and in
        // selectAccount. That is why both places set the account before the password; otherwise
        // the password just filled would be wiped.
        accountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 清理输入框
                LoginDialog.this.passwordInput.setText("");
            }

        });
        // 设置点击事件
        logoView.setOnClickListener(this);
        YWUtils.setSafeClickListener(recordButton, this);
        YWUtils.setSafeClickListener(findView, this);
        YWUtils.setSafeClickListener(submitView, this);
        YWUtils.setSafeClickListener(regPhoneView, this);
        YWUtils.setSafeClickListener(regAccountView, this);
        YWUtils.setSafeClickListener(regQuickView, this);
        // 设置信息
        libraryView.setText(SdkStore.getInitResult().getLibraryName());
        protocolCheckBox.setOnCheckedChangeListener(this);

        // 设置默认登录
        CachedLogin cachedLogin = LoginCache.getLast();
        // LoginCache.getLast may yield nothing, and then both fields are emptied. Otherwise the
        // cached account is filled in, and the password field gets the value BRNative.d returns
        // for the stored password.
        accountInput.setText(YWUtils.isEmpty(cachedLogin) ? "" : cachedLogin.account);
        passwordInput.setText(YWUtils.isEmpty(cachedLogin)
                ? "" : BRNative.d(cachedLogin.password));
        // 设置协议内容
        setupProtocolLinks();
        // 一键登录
        setupQuickLogin();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.ywAccount) {
        }
    }

    /**
     * Every click runs the base handler and hides the keyboard, then dispatches on view id. The
     * two protocol ids read the page title from the view's tag; for ywProAdult that tag is set by
     * the span in setupProtocolLinks.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        YWUtils.hideKeyboard(view);
        if (view.getId() == R.id.ywLogo) {

        } else if (view.getId() == R.id.ywRecord) {
            accountInput.clearFocus();
            // The button's selected state says whether the list is open, so negating it toggles
            // the list.
            toggleAccountList(!view.isSelected());
        } else if (view.getId() == R.id.ywForgot) {
            showFindPassword();
        } else if (view.getId() == R.id.ywSubmit) {
            submitLogin();
        } else if (view.getId() == R.id.ywRegPhone) {
            showPhoneRegister();
        } else if (view.getId() == R.id.ywRegAccount) {
            if (!protocolCheckBox.isChecked()) {
                YWUtils.shortToast(getStringRes(R.string.quatavan_protocol_notify));
            } else {
                showQuickRegister();
            }
        } else if (view.getId() == R.id.ywRegQuick) {
            if (!protocolCheckBox.isChecked()) {
                YWUtils.shortToast(getStringRes(R.string.quatavan_protocol_notify));
            } else if (!YWUtils.isEmpty(view.getTag())) {
                quickLogin(String.valueOf(view.getTag()));
            } else {
                showQuickRegister().fillQuickRegister();
            }
        } else if (view.getId() == R.id.ywProAdult) {
            showProtocolPage(String.valueOf(view.getTag()));
        } else if (view.getId() == R.id.ywProtocol) {
            showProtocolPage(String.valueOf(view.getTag()));
        }
    }

    /**
     * Focus on the account field, the only view given this listener, closes the dropdown.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            toggleAccountList(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the dropdown, but the event still goes to the base, so the base's back
        // handling runs as well.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            toggleAccountList(false);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view consumed reach the dialog here and close the dropdown.
        toggleAccountList(false);
        return super.onTouchEvent(event);
    }

    @Override
    public void show() {
        // Each reshow after a secondary dialog clears the stored login result before the base
        // show.
        SdkStore.getInstance().clearLoginResult();
        super.show();
    }

    /**
     * Uses recordButton's selected state as the open flag. Opening builds the ListView once,
     * placed by the account row's geometry. It then detaches the list from any parent before
     * re-adding it, because addView rejects a child that already has a parent, and reloads the
     * accounts from LoginCache. Closing only detaches the list. Calls made before showCentered has
     * bound the views return early.
     */
    private void toggleAccountList(boolean show) {
        // 检查按钮状态
        if (YWUtils.isEmpty(recordButton)) return;
        // 设置右侧按钮状态
        recordButton.setSelected(show);
        if (recordButton.isSelected()) {
            // 初始化账号列表
            if (YWUtils.isEmpty(accountListView)) {
                View contentView = this.<ViewGroup>getContentView().getChildAt(0);
                View parentView = (View) accountInput.getParent();
                // Example: a row bottom of 200px, a row height of 50px, a top padding of 10px and
                // 1dp = 3px give startY 263. With the protocolCheckBox bottom at 600px and 4dp =
                // 12px, endY is 588, so the list is 325px tall.
                int startY = parentView.getBottom() + parentView.getHeight()
                        + contentView.getPaddingTop() + YWUtils.dpToPx(1.0F);
                int endY = protocolCheckBox.getBottom() - YWUtils.dpToPx(4.0F);
                // 初始化
                accountListView = new ListView(getContext());
                accountListView.setBackgroundColor(Color.WHITE);
                accountListView.setDivider(new ColorDrawable(Color.parseColor("#DDDDDD")));
                accountListView.setDividerHeight(YWUtils.dpToPx(.5f));
                accountListView.setAdapter(accountAdapter = new AccountAdapter());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        parentView.getWidth(), endY - startY);
                layoutParams.leftMargin = parentView.getLeft() + contentView.getPaddingLeft();
                layoutParams.topMargin = startY;
                accountListView.setLayoutParams(layoutParams);
            }
            // 移除列表
            if (YWUtils.isNotEmpty(accountListView.getParent())) {
                ((ViewGroup) accountListView.getParent()).removeView(accountListView);
            }
            // 添加列表
            this.<ViewGroup>getContentView().addView(accountListView);
            accountAdapter.setAccounts(LoginCache.getAccounts());
        } else {
            // 移除列表
            if (YWUtils.isNotEmpty(accountListView)
                    && YWUtils.isNotEmpty(accountListView.getParent())) {
                ((ViewGroup) accountListView.getParent()).removeView(accountListView);
            }
        }
    }

    /**
     * This and the three accessors below take the dialog explicitly, which lets the adapter and
     * span classes reach its private fields and methods.
     */
    public static EditText getPasswordInput(LoginDialog dialog) {
        return dialog.passwordInput;
    }

    public static void fillAccount(LoginDialog dialog, CachedLogin login) {
        dialog.selectAccount(login);
    }

    public static void deleteAccount(LoginDialog dialog, CachedLogin login) {
        dialog.removeAccount(login);
    }

    public static void showProtocolDialog(LoginDialog dialog, String title, String url) {
        dialog.showLinkPage(title, url);
    }

    /**
     * Fills both fields from the chosen entry, account first because changing it clears the
     * password, then closes the dropdown.
     */
    private void selectAccount(CachedLogin login) {
        accountInput.setText(login.account);
        passwordInput.setText(BRNative.d(login.password));
        toggleAccountList(false);
    }

    /**
     * Removes the entry from the cache and reloads the adapter from it, so the dropdown stays open
     * and shows the shorter list.
     */
    private void removeAccount(CachedLogin login) {
        LoginCache.remove(login);
        accountAdapter.setAccounts(LoginCache.getAccounts());
    }

    /**
     * Opens a titled URL from a LinkSpan in a web dialog and returns here on dismiss.
     */
    private void showLinkPage(String title, String url) {
        hide();
        new WebViewDialog(title) {

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                LoginDialog.this.show();
            }
        }.loadUrl(url).display();
    }

    /**
     * Unlike showLinkPage, this always loads the init result's protocol URL; the title only labels
     * the web dialog.
     */
    private void showProtocolPage(String title) {
        hide();
        new WebViewDialog(title) {

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                LoginDialog.this.show();
            }
        }.loadUrl(SdkStore.getInitResult().getProtocolUrl()).display();
    }

    /**
     * Holds its own list of accounts, so later changes in LoginCache appear only after setAccounts
     * is called.
     */
    public final class AccountAdapter extends BaseAdapter {
        public final List<CachedLogin> accounts = new ArrayList<>();

        public void setAccounts(List<CachedLogin> accounts) {
            this.accounts.clear();
            this.accounts.addAll(accounts);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a new listener is bound on every call to capture this
            // position's entry; an old listener would act on the account the row showed before.
            if (YWUtils.isEmpty(convertView)) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.quatavan_item_account, parent, false);
            }

            CachedLogin cachedLogin = (CachedLogin) getItem(position);

            ((TextView) convertView.findViewById(R.id.ywAccount)).setText(cachedLogin.account);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One listener serves both the account label and the delete button and tells
                    // them apart by id.
                    if (v.getId() == R.id.ywAccount) {
                        LoginDialog.fillAccount(LoginDialog.this, cachedLogin);
                    } else if (v.getId() == R.id.ywDelete) {
                        LoginDialog.deleteAccount(LoginDialog.this, cachedLogin);
                    }
                }
            };
            YWUtils.setSafeClickListener(convertView.findViewById(R.id.ywAccount), clickListener);
            YWUtils.setSafeClickListener(convertView.findViewById(R.id.ywDelete), clickListener);

            return convertView;
        }
    }

    /**
     * Link for one bracketed registration title; a tap opens its URL in a web dialog titled with
     * the label. The URL is empty when there are more titles than URLs.
     */
    public class LinkSpan extends ClickableSpan {

        private final String label;
        private final String url;

        public LinkSpan(String label, String url) {
            this.label = label;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            // 取消点选状态
            widget.cancelPendingInputEvents();
            // 启动协议面板
            showProtocolDialog(LoginDialog.this, label, url);
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            textPaint.setUnderlineText(false);
            textPaint.setAntiAlias(true);
        }

    }

}
