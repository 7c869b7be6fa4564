package com.quatavan.android.event;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Activity lifecycle callbacks plus the events a game forwards through QuataVanApi.
 */
public interface YWLifecycleListener extends Application.ActivityLifecycleCallbacks {
    /**
     * These three are not lifecycle callbacks. They arrive only when the game forwards them
     * through QuataVanApi.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfiguration(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
