/*
 * Activity that shows an optional full-screen image, registers itself as the event listener and
 * asks the API singleton to show its protocol screen. When onProtocolEnd reports success, it
 * starts the activity named in its own manifest meta-data and finishes. It removes itself as
 * listener both when the protocol ends and in onDestroy. The other event callbacks are empty.
 */
package com.quatavan.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quatavan.android.bean.QuataVanPay;
import com.quatavan.android.bean.QuataVanRole;
import com.quatavan.android.bean.QuataVanState;
import com.quatavan.android.bean.QuataVanUser;
import com.quatavan.android.core.QuataVanApi;
import com.quatavan.android.event.YWEventListener;
import com.quatavan.android.utils.YWLogger;

import java.lang.reflect.Field;
import java.util.Objects;

public class YWUIAgreement extends Activity implements YWEventListener {
    /**
     * Meta-data key on this activity's manifest entry; its value is the fully qualified class name
     * of the activity started next.
     */
    private static final String MAIN_ACTIVITY_KEY = "quatavan.main.activity";
    /**
     * Drawable looked up by name at run time; without it the screen stays plain white.
     */
    private static final String AGREE_IMAGE_NAME = "quatavan_agree_image";

    private void setFullScreen(){
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        try {
            // Set by reflection; where the field is missing the failure is logged and the cutout
            // mode is left as is.
            Field field = attr.getClass().getDeclaredField("layoutInDisplayCutoutMode");
            field.setAccessible(true);
            field.set(attr, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        } catch (Throwable e) {
            YWLogger.w(e,"全屏适配失败");
        }
        getWindow().setAttributes(attr);//设置窗口属性
    }

    public void startMainActivity() throws Throwable{
        // Throws when the activity has no meta-data bundle, when the key has no value
        // (requireNonNull), or when the class cannot be loaded. onProtocolEnd catches all of
        // these.
        Bundle metaData = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
        String className = metaData.getString(MAIN_ACTIVITY_KEY);
        startActivity(new Intent(getApplication(),Class.forName(Objects.requireNonNull(className))));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setBackgroundColor(Color.WHITE);
        setContentView(imageView);
        // getIdentifier returns 0 when no such drawable exists, and the full-screen flags are then
        // skipped too.
        int imageId = getResources().getIdentifier(AGREE_IMAGE_NAME, "drawable", getPackageName());
        if (imageId != 0){
            imageView.setImageResource(imageId);
            setFullScreen();
        }
        // The listener is set before showProtocol so that the end callback reaches this activity.
        QuataVanApi.getInstance().setEventListener(this);
        QuataVanApi.getInstance().showProtocol();
    }

    @Override
    protected void onDestroy() {
        QuataVanApi.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onProtocolEnd(QuataVanState state) {
        QuataVanApi.getInstance().removeListener(this);
        // On failure the listener is already removed and the activity stays open. On success it
        // finishes whether or not startMainActivity threw.
        if (state.isSuccess()) {
            try {
                startMainActivity();
            } catch (Throwable throwable) {
                YWLogger.w(throwable, "进入失败");
            }
            finish();
        }
    }

    @Override
    public void onInitFinished(QuataVanState state) {

    }

    @Override
    public void onLoginFinished(QuataVanState state, QuataVanUser user) {

    }

    @Override
    public void onLogoutFinished(QuataVanState state) {

    }

    @Override
    public void onPayFinished(QuataVanState state, QuataVanPay pay) {

    }

    @Override
    public void onUpRoleFinished(QuataVanState state, QuataVanRole role) {

    }

    @Override
    public void onExitFinished(QuataVanState state) {

    }

}
