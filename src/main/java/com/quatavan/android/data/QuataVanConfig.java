package com.quatavan.android.data;

/**
 * The SDK's built-in defaults. The base URLs are empty: the game's quatavan_config.json sets them
 * (keys UserPhone, UserApi, PayPhone, SDKWebHost).
 */
public class QuataVanConfig {
    /**
     * Id of the channel's ID-value pair in the APK signing block (Walle's channel block id)
     */
    public static final int walleChannel = 0x71777777;
    /**
     * Base URL of login, registration, init and role upload
     */
    public static final String userPhone = "";
    /**
     * Base URL of the user's own data (real name, phone binding)
     */
    public static final String userApi = "";
    /**
     * Base URL of orders
     */
    public static final String payPhone = "";
    /**
     * Base URL of the SDK's web pages (protocols)
     */
    public static final String sdkHost = "";
}
