package com.quatavan.example;

import android.app.Application;

import com.quatavan.android.core.QuataVanApi;

/**
 * The example game's Application: starts the SDK before anything else.
 */
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Called after super.onCreate and before any Activity exists, so the SDK is set up when
        // GameActivity calls it.
        QuataVanApi.getInstance().onAppCreate(this);
    }
}
