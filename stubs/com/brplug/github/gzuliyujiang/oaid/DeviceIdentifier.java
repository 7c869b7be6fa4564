// Stand-in for the device id helper (com.github.gzuliyujiang.oaid.DeviceIdentifier, repackaged by
// the maker): reads the Android ID and the IMEI from the system, "" when absent or not allowed.
package com.brplug.github.gzuliyujiang.oaid;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceIdentifier {
    /** Settings.Secure.ANDROID_ID, or "". */
    public static String getAndroidID(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Throwable t) {
            return "";
        }
    }

    /** The IMEI from TelephonyManager, or "" without the permission (always so from Android 10). */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Throwable t) {
            return "";
        }
    }
}
