// Stand-in for ByteDance's Hume channel reader (com.bytedance.hume.readapk, repackaged by the
// maker): the channel is the UTF-8 value of ID-value pair 0x68756d65 ("hume") in the APK Signing
// Block of the app's own APK, read with PayloadReader.
package com.brplug.bytedance.hume.readapk;

import android.content.Context;

import com.brplug.meituan.android.walle.PayloadReader;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class HumeSDK {
    /** ID of the channel pair in the APK Signing Block. */
    public static final int CHANNEL_ID = 0x68756d65;

    /** The channel written into the app's APK, or null when absent. */
    public static String getChannel(Context context) {
        String path = context.getApplicationInfo().sourceDir;
        byte[] value = path == null ? null : PayloadReader.get(new File(path), CHANNEL_ID);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }
}
