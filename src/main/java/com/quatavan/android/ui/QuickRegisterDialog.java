/*
 * Registers an account by user name and password, optionally pre-filled with random credentials.
 * fillQuickRegister generates the account and password, keeps them in fields and fills the inputs.
 * The register button validates the inputs before submitRegistration posts userName and userTemp.
 * On success, if the submitted account or password still equals a generated one, the dialog is
 * shown again with the password visible. It is captured to a bitmap and written as a PNG under
 * DCIM/Screenshots with a media-scan broadcast. onRegisterResult then receives the server data.
 */
package com.quatavan.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import okhttp3.Response;
import com.quatavan.android.R;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.data.HttpResult;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.utils.YWHashMap;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class QuickRegisterDialog extends RegisterDialogBase {
    private EditText passwordField;
    private EditText confirmPasswordField;
    /**
     * Null until fillQuickRegister runs. Input text is never null, so without a fill neither
     * comparison in onSuccess matches and no screenshot is taken.
     */
    private String generatedAccount;
    private String generatedPassword;

    public QuickRegisterDialog() {
        setContentView(R.layout.quatavan_reg_account);
        setTitleText(BaseDialog.getResString(R.string.quatavan_reg_account));
    }

    public static String getGeneratedAccount(QuickRegisterDialog dialog) {
        return dialog.generatedAccount;
    }

    public static String getGeneratedPassword(QuickRegisterDialog dialog) {
        return dialog.generatedPassword;
    }

    public static void saveScreenshotFor(QuickRegisterDialog dialog) {
        dialog.showAndSaveScreenshot();
    }

    private void submitRegistration() {
        hide();
        // Blocks a repeat submit while the request is in flight; only onFailure re-enables it.
        registerLink.setEnabled(false);
        String url = SdkStore.getUserPhoneUrl("/reg/user_name");
        final String accountText = accountInput.getText().toString();
        final String passwordText = passwordField.getText().toString();
        YWHashMap bodyParameters = new YWHashMap("userName", accountText).put("userTemp", passwordText);
        YWUtils.httpPost(url, bodyParameters, new YWHttpListener(BaseDialog.getResString(R.string.quatavan_register_text)) {
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                QuickRegisterDialog.this.registerLink.setEnabled(true);
                QuickRegisterDialog.this.show();
            }

            @Override
            public void onSuccess(Response response) throws Throwable {
                HttpResult httpResult = checkSuccess(response);
                // Either match is enough. Example: keeping the generated account but typing a new
                // password still saves the screenshot.
                if (TextUtils.equals(accountText, QuickRegisterDialog.getGeneratedAccount(QuickRegisterDialog.this)) || TextUtils.equals(passwordText, QuickRegisterDialog.getGeneratedPassword(QuickRegisterDialog.this))) {
                    QuickRegisterDialog.saveScreenshotFor(QuickRegisterDialog.this);
                }
                QuickRegisterDialog.this.onRegisterResult(httpResult.getData(), accountText, passwordText);
            }
        });
    }

    private void showAndSaveScreenshot() {
        // Undoes the hide() from submitRegistration so the capture shows the filled dialog, and
        // makes the password visible if it is not already.
        show();
        if (!switchPasswordIcon.isSelected()) switchPasswordIcon.performClick();
        if (saveScreenshot(captureDialogBitmap())) {
            String text = BaseDialog.getResString(R.string.quatavan_account_saved);
            YWUtils.shortToast(text);
        }
    }

    private Bitmap captureDialogBitmap() {
        // The drawing cache is enabled only long enough to copy it, and createBitmap makes a
        // separate bitmap so the cache can be turned off.
        getContentView().setDrawingCacheEnabled(true);
        //创建存储图片的bitmap对象
        Bitmap bitmap = Bitmap.createBitmap(getContentView().getDrawingCache());
        getContentView().setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Returns this for chaining. It relies on the views bound in setContentView, so it must run
     * after construction.
     */
    public QuickRegisterDialog fillQuickRegister() {
        setTitleText(BaseDialog.getResString(R.string.quatavan_reg_quick));
        // Account is "br" plus 6 random characters; the password is 8 random characters.
        generatedAccount = "br" + YWUtils.randomString(6);
        accountInput.setText(generatedAccount);
        generatedPassword = YWUtils.randomString(8);
        passwordField.setText(generatedPassword);
        // The confirm field is copied so the equality check in onClick passes.
        confirmPasswordField.setText(passwordField.getText());
        // Clicks the visibility switch once, so the generated password can be read.
        switchPasswordIcon.performClick();
        return this;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.ywRegister) {
            if (!protocolCheck.isChecked()) {
                String message = BaseDialog.getResString(R.string.quatavan_protocol_notify);
                YWUtils.shortToast(message);
                return;
            }
            if (YWUtils.isEmpty(accountInput.getText())) {
                String message = BaseDialog.getResString(R.string.quatavan_input_account);
                YWUtils.shortToast(message);
                return;
            }
            if (YWUtils.isEmpty(passwordField.getText())) {
                String message = BaseDialog.getResString(R.string.quatavan_password_hint);
                YWUtils.shortToast(message);
                return;
            }
            if (YWUtils.isEmpty(confirmPasswordField.getText())) {
                String message = BaseDialog.getResString(R.string.quatavan_password_affirm);
                YWUtils.shortToast(message);
                return;
            }
            // TextUtils.equals compares the two texts character by character, not by reference.
            if (!TextUtils.equals(passwordField.getText(), confirmPasswordField.getText())) {
                String message = BaseDialog.getResString(R.string.quatavan_password_diff);
                YWUtils.shortToast(message);
                return;
            }
            submitRegistration();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        passwordField = findViewById(R.id.ywPassword);
        confirmPasswordField = findViewById(R.id.ywPassword2);
    }

    @Override
    public void onRegisterResult(JSONObject data, String account, String password) throws JSONException {
        super.onRegisterResult(data, account, password);
    }

    private boolean saveScreenshot(Bitmap screenshot) {
        try {
            // The name is the app name, a space, a timestamp to the minute and .png. Two saves in
            // the same minute write the same file, and the second overwrites the first.
            DateFormat format = new SimpleDateFormat("yyyy.MM.dd HH.mm", Locale.getDefault());
            String fileName = YWUtils.getAppName() + " " + format.format(new Date(System.currentTimeMillis())) + ".png";
            File directory = Environment.getExternalStorageDirectory();
            File destFile = new File(directory, "DCIM/Screenshots" + "/" + fileName);
            // Creates the missing folder; if that fails, the IOException sends the method to the
            // catch block.
            if (!destFile.getParentFile().exists() && !destFile.getParentFile().mkdirs()) {
                throw new IOException(destFile.getParent());
            }
            OutputStream outputStream = new FileOutputStream(destFile);
            // PNG is lossless, so Android ignores the quality value 80 here.
            screenshot.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
            outputStream.flush();
            outputStream.close();
            Uri imageUri = Uri.fromFile(destFile);
            // The media-scan broadcast makes the new image show up in gallery apps.
            Intent imageUpdateIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            imageUpdateIntent.setData(imageUri);
            getContext().sendBroadcast(imageUpdateIntent);
            return true;
        } catch (Throwable th) {
            YWLogger.e(th, "Failed to save screenshot");
            return false;
        }
    }
}
