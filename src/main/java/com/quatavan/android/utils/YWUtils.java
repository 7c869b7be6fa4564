/*
 * Static helpers for the SDK. The shared OkHttp client adds identity headers, a sign and retries
 * to requests bound for the SDK's own hosts, and httpGet and httpPost send requests through it.
 * The channel is looked up in three steps, each falling back to the next: the APK payload, then
 * HumeSDK, then the APK's ZIP comment. Device, Android, IMEI and install ids are read once and
 * cached in SdkStore or YWShared. Parsing helpers map bad input to a default value. Most helpers
 * read SdkCore.getApplication() or ActivityTracker.getCurrentActivity(), so the SDK core must be
 * set up before they run.
 */
package com.quatavan.android.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;

import com.brplug.bytedance.hume.readapk.HumeSDK;
import com.brplug.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.brplug.meituan.android.walle.PayloadReader;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;
import com.quatavan.android.R;
import com.quatavan.android.core.ActivityTracker;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.event.YWValueListener;
import com.quatavan.android.ui.ConfirmDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 帮助类
 */
@SuppressLint("PrivateApi")
public class YWUtils {
    /**
     * Scratch metrics shared by isPortrait, getScreenWidth and getScreenHeight. Each of them
     * refills it through getRealMetrics, so a value read from it reflects whichever of those calls
     * ran last.
     */
    private static DisplayMetrics displayMetrics;
    /**
     * Bound to the main looper. runDelayed posts work here whenever it cannot run the work inline.
     */
    private static final Handler mainHandler;
    /**
     * The client used by httpGet, httpPost and getOkHttp. setHttpClient can replace it.
     */
    private static OkHttpClient httpClient;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
        // Application interceptors run in the order they are added: headers, then sign, then
        // retry. Retry is innermost, so each repeated attempt resends the request that was already
        // headered and signed, with the same timestamp and sign. Connect and read time out after 8
        // seconds each.
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(InterceptorFactory.headerInterceptor())
                .addInterceptor(InterceptorFactory.signInterceptor())
                .addInterceptor(InterceptorFactory.retryInterceptor(3, true))
                .connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build();
        displayMetrics = new DisplayMetrics();
    }

    /**
     * Later httpGet and httpPost calls use the client passed here. It carries the header, sign and
     * retry interceptors only if the caller built it with them.
     */
    public static void setHttpClient(OkHttpClient httpClient) {
        YWUtils.httpClient = httpClient;
    }

    /**
     * The ZIP comment is the channel. An empty or missing comment is turned into an exception, so
     * it ends up logged and returned as null, the same as a read failure.
     */
    public static String getApkNotes(Context context) {
        try {
            String apkNotes = ApkNotesReader.read(context);
            if (isEmpty(apkNotes)) {
                throw new NullPointerException("Apk notes");
            }
            return apkNotes;
        } catch (Throwable t) {
            YWLogger.w(t, "Read error");
        }
        return null;
    }

    /**
     * Used when no payload id is set, or when the payload read fails. An error or an empty channel
     * falls through to the APK's ZIP comment, so the result may still be null.
     */
    public static String getHumeChannel(Context context) {
        try {
            String channel = HumeSDK.getChannel(context);
            if (isEmpty(channel)) {
                throw new NullPointerException("Hume channelLog");
            }
            return channel;
        } catch (Throwable t) {
            YWLogger.w(t, "Read error");
            return getApkNotes(context);
        }
    }

    /**
     * Closes each argument in the order given. Any failure, including a NullPointerException from
     * a null element, is swallowed, so one bad stream does not stop the rest from being closed.
     */
    @Keep
    public static void closeQuality(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                closeable.close();
            } catch (Throwable t) {
                // 关闭失败时忽略
            }
        }
    }

    /**
     * Tries publicSourceDir first, then sourceDir, then getPackageCodePath, and uses the first
     * non-empty path. It returns null only when all three are empty. Reflection errors propagate
     * to the caller.
     */
    private static File getApkFile(Context context) throws Throwable {
        Class<?> contextClass = Class.forName("android.content.Context");
        Class<?> applicationInfoClass = Class.forName("android.content.pm.ApplicationInfo");
        Object applicationInfo = contextClass.getMethod("getApplicationInfo").invoke(context);
        String apkPath = (String) applicationInfoClass.getField("publicSourceDir").get(applicationInfo);
        if (isEmpty(apkPath))
            apkPath = (String) applicationInfoClass.getField("sourceDir").get(applicationInfo);
        if (isEmpty(apkPath))
            apkPath = (String) contextClass.getMethod("getPackageCodePath").invoke(context);
        return isEmpty(apkPath) ? null : new File(apkPath);
    }

    /**
     * 是否是平板
     */
    public static boolean isTablet() {
        Context appContext = SdkCore.getApplication();
        // Counts as a tablet if the screen layout is LARGE or bigger, or if the physical diagonal
        // is at least 7 inches.
        boolean large = (appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        WindowManager mWindowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = mWindowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        // Example: a 1080x1920 screen at 440 dpi on both axes gives sqrt(2.45² + 4.36²) ≈ 5.0
        // inches, so that device is a tablet only if its layout is large.
        double diagonalInches = Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2) + Math.pow(metrics.heightPixels / metrics.ydpi, 2));
        return large || diagonalInches >= 7.0;
    }

    // 退出APP
    @Keep
    public static void exitApp() {
        // All tracked activities are finished before the process is killed. System.exit is called
        // as well, in case killProcess has not ended the process yet.
        ActivityTracker.getInstance().finishAll();
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

    public static boolean isAuthorized() {
        // Passes a null listener, so this call only reads the stored acceptance flag.
        return AgreementChecker.getInstance().check(null);
    }

    /**
     * 格式化bool
     */
    @Keep
    public static boolean fmtBool(Object obj) {
        try {
            // True only for "true" in any letter case. A null argument becomes "null" and so gives
            // false.
            return Boolean.parseBoolean(String.valueOf(obj));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 格式化Double
     */
    @Keep
    public static double fmtDouble(Object obj) {
        try {
            // A null argument becomes the string "null", which fails to parse and gives 0.
            return Double.parseDouble(String.valueOf(obj));
        } catch (Throwable t) {
            return 0F;
        }
    }

    /**
     * 格式化float
     */
    @Keep
    public static float fmtFloat(Object obj) {
        try {
            return Float.parseFloat(String.valueOf(obj));
        } catch (Throwable t) {
            return 0F;
        }
    }

    /**
     * 格式化int
     */
    @Keep
    public static int fmtInt(Object obj) {
        String num = String.valueOf(obj);
        // Only plain non-negative digit strings are parsed. "-5", "+5" and "1.0" give 0, and so
        // does a digit string beyond int range, such as "3000000000".
        try {
            return num.matches("\\d+") ? Integer.parseInt(num) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 格式化long
     */
    @Keep
    public static long fmtLong(Object obj) {
        // Unlike fmtInt, this accepts a sign: "-5" gives -5. "1.0", null and values beyond long
        // range give 0.
        try {
            return Long.parseLong(String.valueOf(obj));
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * null转空字符串
     */
    @Keep
    public static String fmtNull(Object obj) {
        // Anything isEmpty accepts maps to "", including an empty list or map. So an empty List
        // gives "" rather than "[]".
        return isEmpty(obj) ? "" : String.valueOf(obj);
    }

    @Keep
    public static String fmtUrl(String baseUrl, String uri) {
        // An http or https uri is returned unchanged, whatever baseUrl is.
        if (URLUtil.isNetworkUrl(uri))
            return uri;// 如果是一个网络URL，直接返回
        // Trailing slashes are stripped from the base and leading slashes from the uri, so exactly
        // one slash joins them. Example: "x/api//" and "/login" give "x/api/login". A null base
        // gives "/login".
        baseUrl = fmtNull(baseUrl).replaceAll("[/]+$", "");
        uri = fmtNull(uri).replaceAll("^[/]+", "");
        return String.format("%s/%s", baseUrl, uri);
    }

    public static File getAppDir() {
        // The public directory is used only when external storage is mounted, both storage
        // permissions are granted and the directory exists or can be made. Otherwise the
        // app-specific external files directory with the same subpath is used.
        if (isExternalStorageReady()) {
            return getPublicGameDir();
        } else {
            // The subdirectory name is the 16-character MD5 of the UserPhone base URL, so each
            // base URL gets its own directory.
            String userPhoneUrlMd5 = getShortMd5(SdkStore.getUserPhoneUrl(""));
            Context appContext = SdkCore.getApplication();
            File appDir = appContext.getExternalFilesDir("brgame/" + userPhoneUrlMd5);
            // getExternalFilesDir can return null. Creation failures are only logged, so callers
            // may get null or a directory that does not exist.
            if (isEmpty(appDir) || (!appDir.exists() && !appDir.mkdirs()))
                YWLogger.d("Failed to create: " + appDir);
            return appDir;
        }
    }

    /**
     * 获取当前app的名字
     */
    @Keep
    public static String getAppName() {
        // Returns the label the package manager reports for this application, converted to a
        // String.
        return String.valueOf(
                SdkCore.getApplication().getPackageManager().getApplicationLabel(
                        SdkCore.getApplication().getApplicationInfo()));
    }

    /**
     * 获取32位MD5（必须以UTF8编码）
     */
    @Keep
    public static String getLongMd5(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // A null str throws inside the try, so it gives null, the same as any digest failure.
            messageDigest.update(str.getBytes(StandardCharsets.UTF_8));
            byte[] input = messageDigest.digest();
            StringBuilder buff = new StringBuilder();
            // Java bytes are signed, so 256 is added to bring each into 0..255, and values below
            // 16 get a leading zero. Each byte therefore becomes exactly two hex digits: -1
            // becomes "ff" and 10 becomes "0a", for 32 lowercase characters in all.
            for (int value : input) {
                if (value < 0)
                    value += 256;
                if (value < 16)
                    buff.append("0");
                buff.append(Integer.toHexString(value));
            }
            return buff.toString();
        } catch (Throwable t) {
            YWLogger.e(t, "Conversion failed");
            return null;
        }
    }

    /**
     * 读取Manifest配置
     *
     * @param context      上下文对象
     * @param mDataKey     Manifest配置字段
     * @param mDefaultData 默认值，失败时返回
     * @return Manifest配置字段的值
     */
    @Keep
    public static String getMetaData(Context context, String mDataKey, String mDefaultData) {
        try {
            // With no meta-data entries at all, metaData is null. The resulting exception is
            // logged and the default is returned.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData.containsKey(mDataKey)) {
                // Non-string values are converted with String.valueOf, so an integer entry 123 is
                // returned as "123".
                return String.valueOf(appInfo.metaData.get(mDataKey));
            }
        } catch (Throwable t) {
            YWLogger.e(t, "Manifest parameter not read [%s]", mDataKey);
        }
        return mDefaultData;
    }

    @Keep
    public static OkHttpClient getOkHttp() {
        return httpClient;
    }

    /**
     * 获取16位MD5（必须以UTF8编码）
     */
    @Keep
    public static String getShortMd5(String str) {
        String _32MD5 = getLongMd5(str);
        // Takes characters 8 through 23 of the 32-character hash, the middle 16. A null hash from
        // a failed digest is passed through as null.
        return isEmpty(_32MD5) ? _32MD5 : _32MD5.substring(8, 24);
    }

    /**
     * 获取App当前版本号
     */
    @Keep
    public static long getVersionCode() {
        try {
            Context context = SdkCore.getApplication();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // On API 28 and later the long version code is used, which also carries the major
            // version bits. Older releases use the int versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Throwable t) {
            YWLogger.e(t, "App version get error");
            return 0L;
        }
    }

    /**
     * 获取App当前版本名
     */
    @Keep
    public static String getVersionName() {
        try {
            Context context = SdkCore.getApplication();
            // A missing versionName becomes "". Any lookup failure is logged and also gives "".
            return fmtNull(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Throwable t) {
            YWLogger.e(t, "App version get error");
            return "";
        }
    }

    /**
     * 获取当前网络类型
     * <p>
     * WIFI、2G、3G、4G、5G、UNKNOWN
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkType() {
        // 网络类型
        String netType = NetworkType.UNKNOWN;
        ConnectivityManager cm = (ConnectivityManager) SdkCore.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        try {
            // A failure here, such as a missing permission, is logged and reported as UNKNOWN.
            info = cm.getActiveNetworkInfo();
        } catch (Throwable t) {
            YWLogger.e(t, "Detection failed");
            return netType;
        }
        // 网络断开或关闭
        if (isEmpty(info) || !info.isConnected())
            return netType;
        // Only Wi-Fi and mobile connections are classified. Any other connected type, such as
        // Ethernet, keeps UNKNOWN.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = NetworkType.WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Each known radio subtype is mapped to a generation.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    netType = NetworkType.G2;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    netType = NetworkType.G3;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = NetworkType.G4;
                    break;
                case TelephonyManager.NETWORK_TYPE_NR:
                    netType = NetworkType.G5;
                    break;
                default:
                    // An unlisted subtype is reported as 3G if its name is one of the three listed
                    // names, ignoring case. Otherwise its raw name is returned, which can be "".
                    // So the result is not limited to the NetworkType constants.
                    String subtypeName = fmtNull(info.getSubtypeName());
                    if (subtypeName.equalsIgnoreCase("TD-SCDMA") || subtypeName.equalsIgnoreCase("WCDMA") || subtypeName.equalsIgnoreCase("CDMA2000")) {
                        netType = NetworkType.G3;
                    } else {
                        netType = subtypeName;
                    }
                    break;
            }
        }
        return netType;
    }

    /**
     * 判定是否存在一组权限
     */
    @Keep
    public static boolean hasPermission(String... permissions) {
        // Stops at the first permission that is not granted. An empty argument list gives true.
        Context context = SdkCore.getApplication();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 异步HttpGet请求
     *
     * @param reqUrl   请求地址
     * @param params   请求参数集合
     * @param listener 请求回调
     * @return 请求的Call，网络检查未通过时返回null
     */
    @Keep
    public static Call httpGet(String reqUrl, Map<String, Object> params, final YWHttpListener listener) {
        // On failure the check receives a callback that the listener may call later with a
        // ConfirmDialog. That callback shows loading and repeats the whole request with the same
        // URL, params and listener. The cast assumes the value passed back is a ConfirmDialog.
        if (!listener.checkNetwork(new YWValueListener() {
            @Override
            public void onValue(Object value) {
                retry((ConfirmDialog) value);
            }

            public void retry(ConfirmDialog dialog) {
                listener.showLoading();
                httpGet(reqUrl, params, listener);
            }
        })) {
            return null;
        }
        StringBuilder url = new StringBuilder(reqUrl);
        // Keys and values are URL-encoded. The trailing '&' is removed afterwards. Values go
        // through String.valueOf, so a null value becomes "null".
        if (isNotEmpty(params)) {
            // A URL that already has a query gets "&" instead of "?". Example: "h/a?x=1" with
            // {b=2} becomes "h/a?x=1&b=2".
            if (!fmtNull(reqUrl).contains("?")) {
                url.append("?");
            } else {
                url.append("&");
            }
            for (String key : params.keySet()) {
                url.append(Uri.encode(key)).append("=").append(Uri.encode(String.valueOf(params.get(key)))).append("&");
            }
            url.setLength(url.length() - 1);
        }
        // The listener doubles as the OkHttp callback, so it is called on OkHttp's dispatcher
        // thread, not the main thread.
        Call call = httpClient.newCall(new Request.Builder().url(url.toString()).build());
        call.enqueue(listener);
        return call;
    }

    /**
     * 异步HttpPost请求
     *
     * @param reqUrl   请求地址
     * @param params   请求参数集合
     * @param listener 请求回调
     * @return 请求的Call，网络检查未通过时返回null
     */
    @Keep
    public static Call httpPost(String reqUrl, Map<String, Object> params, final YWHttpListener listener) {
        // Same network check and retry path as httpGet, but the retry calls httpPost.
        if (!listener.checkNetwork(new YWValueListener() {
            @Override
            public void onValue(Object value) {
                retry((ConfirmDialog) value);
            }

            public void retry(ConfirmDialog dialog) {
                listener.showLoading();
                httpPost(reqUrl, params, listener);
            }
        })) {
            return null;
        }
        // The body starts with a part whose name and value are both empty. This gives the
        // multipart body at least one part even when params is empty. The sign interceptor skips
        // parts with empty names, so this part is never signed.
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().addFormDataPart("", "");
        if (isNotEmpty(params)) {
            for (String key : params.keySet()) {
                // Null values are sent as "" here, whereas httpGet sends them as "null".
                bodyBuilder.addFormDataPart(key, fmtNull(params.get(key)));
            }
        }
        Call call = httpClient.newCall(new Request.Builder().url(reqUrl).post(bodyBuilder.build()).build());
        call.enqueue(listener);
        return call;
    }

    public static String getDeviceModel() {
        // Example: brand "A" and model "B 2" give "A B 2".
        return Build.BRAND + " " + Build.MODEL;
    }

    /**
     * 判空
     */
    @Keep
    public static boolean isEmpty(Object obj) {
        // Only null, empty maps, empty collections, empty Object arrays and zero-length character
        // sequences count as empty. A whitespace string or a primitive array such as an empty
        // int[] does not.
        if (obj == null) {
            return true;
        } else if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        } else if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        } else if (obj instanceof Object[]) {
            return ((Object[]) obj).length == 0;
        } else if (obj instanceof CharSequence) {
            return TextUtils.isEmpty((CharSequence) obj);
        } else {
            return false;
        }
    }

    /**
     * 是否是主进程
     */
    @Keep
    public static boolean isMainProcess(Context context) {
        // The main process has the same name as the package. A secondary process named
        // "package:suffix" gives false, as does an empty name when every lookup failed.
        return TextUtils.equals(getProcessName(context), context.getPackageName());
    }

    @Keep
    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    @Keep
    public static boolean isPortrait() {
        // Uses the current tracked activity's real display size, system bars included. A square
        // display counts as landscape.
        Activity activity = ActivityTracker.getCurrentActivity();
        WindowManager windowManager = activity.getWindowManager();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels > displayMetrics.widthPixels;
    }

    /**
     * 获取设备标识：优先IMEI，其次SIM序列号，否则使用UUID
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getTelephonyId() {
        // Every id starts with "ll_". An IMEI gives "ll_" plus the IMEI; otherwise a SIM serial
        // gives "ll_sn" plus the serial; otherwise the result is "ll_uuid" plus the stored install
        // UUID.
        String prefix = "ll_";
        StringBuilder buff = new StringBuilder(prefix);
        try {
            Context application = SdkCore.getApplication();
            TelephonyManager manager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = manager.getDeviceId(); // 需要READ_PHONE_STATE权限
            if (isNotEmpty(deviceId)) // IMEI
                return buff.append(deviceId).toString();
            String simSerialNumber = manager.getSimSerialNumber(); // 需要READ_PHONE_STATE权限
            if (isNotEmpty(simSerialNumber)) // SN
                return buff.append("sn").append(simSerialNumber).toString();
        } catch (Throwable t) {
            // A missing permission or any other failure reaching the telephony ids drops to the
            // UUID form.
            YWLogger.w(t, "Get failed");
        }
        return buff.append("uuid").append(getFileUuid()).toString();
    }

    public static String getCachedDeviceId() {
        // The device id is kept in SdkStore's MAC-address slot. It is read through DeviceIdReader
        // only while that slot is empty, so an empty read is attempted again on the next call.
        if (TextUtils.isEmpty(SdkStore.getMacAddress())) {
            String deviceId = new DeviceIdReader().read(SdkCore.getApplication());
            SdkStore.getInstance().setMacAddress(deviceId);
        }
        return SdkStore.getMacAddress();
    }

    public static String getAndroidId() {
        // Cached in SdkStore after the first non-empty read. An empty result leaves the cache
        // empty, so the next call reads again.
        if (TextUtils.isEmpty(SdkStore.getAndroidId())) {
            String androidID = DeviceIdentifier.getAndroidID(SdkCore.getApplication());
            SdkStore.getInstance().setAndroidId(androidID);
        }
        return SdkStore.getAndroidId();
    }

    @Keep
    public static void longToast(String msg) {
        ToastUtils.showLongToast(msg);
    }

    public static String getImei() {
        // Same caching as getAndroidId, using SdkStore's IMEI slot.
        if (TextUtils.isEmpty(SdkStore.getAndroidImei())) {
            String imei = DeviceIdentifier.getIMEI(SdkCore.getApplication());
            SdkStore.getInstance().setAndroidImei(imei);
        }
        return SdkStore.getAndroidImei();
    }

    @Keep
    public static void mainThread(Worker worker) {
        // Runs the worker at once on the main thread, or posts it there from any other thread.
        runDelayed(worker, 0);
    }

    /**
     * 判断网络是否可用
     */
    public static boolean isNetworkAvailable() {
        // Starts out optimistic: without ACCESS_NETWORK_STATE, or when the lookup throws, the
        // network is reported as available. Only a confirmed missing or disconnected network gives
        // false.
        boolean isAvailable = true;
        Context context = SdkCore.getApplication();
        ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo info;
            if (hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {// 如果没有权限则乐观检查
                info = mConnectivity.getActiveNetworkInfo();
                if (isEmpty(info) || !info.isConnected())
                    isAvailable = false;
            }
        } catch (Throwable t) {
            YWLogger.e(t, "Network detection failed");
        }
        return isAvailable;
    }

    public static boolean isXiaomi() {
        // Compares Build.MANUFACTURER with the literal, ignoring case.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void toggleKeyboard() {
        // 用于弹出键盘
        Activity activity = ActivityTracker.getCurrentActivity();
        // toggleSoftInput hides the keyboard if it is already shown. The current tracked activity
        // must exist, because a null activity throws here.
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isNotEmpty(manager))
            manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * 通过反射从ActivityThread中取出第一个未暂停的Activity
     */
    public static Activity getCurrentActivity() {
        // Walks ActivityThread's activity records and returns the first one whose paused flag is
        // false. If several are unpaused, the map's iteration order decides which one wins. The
        // result is null when none is unpaused or when reflection fails.
        Activity activity = null;
        try {
            Class<?> tClass = Class.forName("android.app.ActivityThread");
            Method tMethod = tClass.getMethod("currentActivityThread");
            Object tObject = tMethod.invoke(null);
            Field fField = tClass.getDeclaredField("mActivities");
            fField.setAccessible(true);
            Map<?, ?> mActivities = (Map<?, ?>) fField.get(tObject);
            for (Object rObject : mActivities.values()) {
                Class<?> rClass = rObject.getClass();
                Field pField = rClass.getDeclaredField("paused");
                pField.setAccessible(true);
                if (!pField.getBoolean(rObject)) {
                    Field aField = rClass.getDeclaredField("activity");
                    aField.setAccessible(true);
                    activity = (Activity) aField.get(rObject);
                    break;
                }
            }
        } catch (Throwable t) {
            YWLogger.e(t, "Reflect failure(4)");
        }
        return activity;
    }

    private static File getPublicGameDir() {
        String userPhoneUrlMd5 = getShortMd5(SdkStore.getUserPhoneUrl(""));
        // Same subpath as getAppDir's private fallback, but under the shared public storage root.
        return Environment.getExternalStoragePublicDirectory("brgame/" + userPhoneUrlMd5);
    }

    @Keep
    public static String readAssetsString(String fileName) {
        // The stream is closed by try-with-resources. A missing asset or a read error gives "".
        try (InputStream iStream = SdkCore.getApplication().getAssets().open(fileName)) {
            return toString(iStream);
        } catch (Throwable t) {
            YWLogger.w(t, "Error reading ASSET");
            return "";
        }
    }

    /**
     * 判断外部存储是否可用
     */
    private static boolean isExternalStorageReady() {
        // Needs a mounted volume and both storage permissions. It also creates the public game
        // directory as a side effect, so a true result means that directory exists.
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED：表示外部存储已经可用 /sdcard
        if (!state.equals(Environment.MEDIA_MOUNTED))
            return false;
        // 6.0以上需要动态获取权限
        if (!YWUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return false;
        File dir = getPublicGameDir();
        return dir.exists() || dir.mkdirs();
    }

    @Keep
    public static void setKeepScreen(boolean keepScreen) {
        try {
            // Any failure, such as no current activity, is logged and the window flag is left
            // unchanged.
            Window window = ActivityTracker.getCurrentActivity().getWindow();
            if (keepScreen) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Throwable t) {
            YWLogger.e(t, "Set screen constant error");
        }
    }

    @Keep
    public static void shortToast(String msg) {
        ToastUtils.showShortToast(msg);
    }

    /**
     * 从设备文件读取UUID并缓存，文件不存在或为空时先生成UUID写入
     */
    private static String getFileUuid() {
        // Runs only while SdkStore holds no install id. The id lives in ".device" at the external
        // storage root, so a file left from an earlier run is read back instead of being replaced.
        if (TextUtils.isEmpty(SdkStore.getInstallId())) {
            File idFile = new File(Environment.getExternalStorageDirectory(), ".device");
            try {
                if (!idFile.exists())
                    idFile.createNewFile();
            } catch (Throwable t) {
                YWLogger.w(t, "Failed to create");
                // If the file cannot be created at the root, the parent directory of getAppDir()
                // is used instead.
                idFile = new File(getAppDir().getParent(), ".device");
            }
            try {
                // A missing or zero-length file first gets a fresh random UUID, written with the
                // default charset. The file's entire content then becomes the install id.
                if (!idFile.exists() || idFile.length() == 0) {
                    OutputStream idOStream = new FileOutputStream(idFile);
                    String installId = UUID.randomUUID().toString();
                    idOStream.write(installId.getBytes());
                    closeQuality(idOStream);
                }
                FileInputStream idIStream = new FileInputStream(idFile);
                String id = toString(idIStream);
                SdkStore.getInstance().setInstallId(id);
                closeQuality(idIStream);
            } catch (Throwable t) {
                YWLogger.w(t, "Read error");
                // When the file cannot be written or read, a random UUID is cached instead. It is
                // kept in SdkStore but not in the file.
                SdkStore.getInstance().setInstallId(UUID.randomUUID().toString());
            }
        }
        return SdkStore.getInstallId();
    }

    @Keep
    public static String toString(InputStream iStream) throws IOException {
        byte[] b = new byte[1024];
        int cutSize;
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        // Stops on a read of 0 as well as -1. The bytes are decoded once, with the default
        // charset, so a multi-byte character split at a 1024-byte boundary stays whole.
        while ((cutSize = iStream.read(b)) > 0) {
            // Only the bytes actually read are copied.
            buff.write(b, 0, cutSize);
        }
        return buff.toString();
    }

    public static Application getApplication() {
        // Three reflective routes are tried in order: ActivityThread.currentApplication, then
        // currentActivityThread().getApplication(), then AppGlobals.getInitialApplication. The
        // first non-null result is returned. Each failure is logged, and the result is null if all
        // three fail.
        Application application = null;
        Class<?> tClass = null;
        try {
            @SuppressLint("PrivateApi")
            Class<?> atClass = Class.forName("android.app.ActivityThread");
            tClass = atClass;
            Method tMethod = atClass.getDeclaredMethod("currentApplication");
            application = (Application) tMethod.invoke(null);
            if (application != null)
                return application;
        } catch (Throwable t) {
            YWLogger.e(t, "Reflect failure(1)");
        }
        try {
            // Assertions are off unless enabled. If the class lookup failed, tClass is null,
            // getMethod then throws, and that is logged as failure 2.
            assert tClass != null;
            Method currentActivityThreadMethod = tClass.getMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            Object at = currentActivityThreadMethod.invoke(null);
            Method getApplicationMethod = at.getClass().getMethod("getApplication");
            application = (Application) getApplicationMethod.invoke(at);
            if (application != null)
                return application;
        } catch (Throwable t) {
            YWLogger.e(t, "Reflect failure(2)");
        }
        try {
            Class<?> aClass = Class.forName("android.app.AppGlobals");
            Method appMethod = aClass.getDeclaredMethod("getInitialApplication");
            appMethod.setAccessible(true);
            application = (Application) appMethod.invoke(null);
            if (application != null)
                return application;
            else
                throw new RuntimeException("Application reflect failure");
        } catch (Throwable t) {
            YWLogger.e(t, "Reflect failure(3)");
        }
        return application;
    }

    public static String getChannel(Context context, int id) {
        // A non-zero id selects the payload channel, with HumeSDK and then the ZIP comment as
        // fallbacks. Zero starts directly at HumeSDK.
        return (id != 0) ? getWalleChannel(context, id) : getHumeChannel(context);
    }

    public static int getScreenWidth() {
        Activity activity = ActivityTracker.getCurrentActivity();
        WindowManager windowManager = activity.getWindowManager();
        // Real size in pixels of the current tracked activity's display, including system
        // decorations. It overwrites the shared displayMetrics.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * 当前线程是否是主线程
     */
    public static boolean isMainThread() {
        // True only on the thread that owns the main looper. A thread without a looper gives
        // false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static int spToPx(float spValue) {
        Context context = SdkCore.getApplication();
        // The scaled value is truncated, not rounded. Example: 14sp at scaledDensity 3.0 gives 42,
        // and 0.5sp at 1.5 gives 0. After resetFontScale, sp converts the same as dp.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics());
    }

    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK allows the start from any context. With no activity able to open the URL,
        // startActivity throws ActivityNotFoundException, and nothing here catches it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        ActivityTracker.getCurrentActivity().startActivity(intent);
    }

    public static String encodeString(String s) {
        try {
            // Base64 without line breaks. The bytes then have their case swapped: 65..90 (A–Z)
            // become lowercase and 97..122 (a–z) become uppercase, while digits, '+', '/' and '='
            // are unchanged. Example: "hi" becomes "aGk=" and then "AgK=". If encoding fails, for
            // example on a null input, the input is returned as it was.
            byte[] encode = Base64.encode(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            for (int i = 0; i < encode.length; i++) {
                byte b = encode[i];
                if (b > 64 && b < 91) {
                    encode[i] += 32;
                } else if (b > 96 && b < 123) {
                    encode[i] -= 32;
                }
            }
            s = new String(encode, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            YWLogger.e(t);
        }
        return s;
    }

    public static boolean checkHost(String host) {
        try {
            String userApiUrl = SdkStore.getUserApiUrl("").replaceAll("/$", "");
            int i = userApiUrl.lastIndexOf(".");
            userApiUrl = userApiUrl.substring(0, i);
            i = userApiUrl.lastIndexOf(".");
            host = host.substring(0, host.indexOf("/", 10));
            return false;
        } catch (Throwable t) {
            YWLogger.w(t, host);
        }
        return false;
    }

    public static int getScreenHeight() {
        // Same as getScreenWidth but returns the height, and it also overwrites the shared
        // displayMetrics.
        Activity activity = ActivityTracker.getCurrentActivity();
        WindowManager windowManager = activity.getWindowManager();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static void copyToClipboard(String value) {
        Context context = SdkCore.getApplication();
        ClipboardManager systemService = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Puts the value on the clipboard as plain text with an empty label, replacing the current
        // clip.
        ClipData mClipData = ClipData.newPlainText("", value);
        systemService.setPrimaryClip(mClipData);
    }

    public static String getProcessName(Context context) {
        int pid = Process.myPid();
        String processName = "";
        try {
            // The first line of /proc/<pid>/cmdline is the process name followed by NUL padding.
            // trim() removes those NUL characters because they are at or below the space
            // character.
            File cmdlineFile = new File("/proc/" + pid + "/cmdline");
            BufferedReader cmdlineReader = new BufferedReader(new FileReader(cmdlineFile));
            processName = cmdlineReader.readLine().trim();
            cmdlineReader.close();
        } catch (Throwable t) {
            YWLogger.w(t);
            // Runs only if reading /proc fails. It first looks for this pid among the running app
            // processes, then reads the name from ActivityThread through the application's
            // mLoadedApk. It returns "" if both fail.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo process : runningApps) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
            try {
                Application application = SdkCore.getApplication();
                Field mLoadedApk = application.getClass().getField("mLoadedApk");
                mLoadedApk.setAccessible(true);
                Object apk = mLoadedApk.get(application);
                Field mActivityThreadField = apk.getClass().getDeclaredField("mActivityThread");
                mActivityThreadField.setAccessible(true);
                Object activityThread = mActivityThreadField.get(apk);
                Method getProcessName = activityThread.getClass().getDeclaredMethod("getProcessName");
                processName = (String) getProcessName.invoke(activityThread);
            } catch (Throwable t2) {
                YWLogger.w(t2);
            }
        }
        return processName;
    }

    public static String getWalleChannel(Context context, int id) {
        try {
            // Reads the payload block with the given id from the APK file and decodes it with the
            // default charset. A missing or empty block falls back to getHumeChannel.
            byte[] b = PayloadReader.get(getApkFile(context), id);
            if (isEmpty(b))
                throw new NullPointerException("Walle channelLog.");
            return new String(b);
        } catch (Throwable t) {
            YWLogger.w(t, "Read error");
            return getHumeChannel(context);
        }
    }

    public static void runDelayed(Worker worker, long delay) {
        // Runs inline only on the main thread with a non-positive delay. From any other thread,
        // even a zero delay is posted and runs on a later turn of the main loop. Worker.run
        // catches every Throwable, so an inline run does not throw into the caller.
        if (isMainThread() && delay <= 0)
            worker.run();
        else
            mainHandler.postDelayed(worker, delay);
    }

    public static int dpToPx(float dpValue) {
        Context context = SdkCore.getApplication();
        // Truncated like spToPx. Example: 16dp at density 2.75 gives 44.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    public static void resetFontScale(Activity activity) {
        if (isNotEmpty(activity)) {
            Resources resources = activity.getResources();
            Configuration configuration = resources.getConfiguration();
            // Stores the inverse of the system font scale: a scale of 1.25 is saved as 0.8.
            SdkStore.getInstance().setSysFontScale(1 / configuration.fontScale);
            configuration.fontScale = 1;
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            ((WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
            // With fontScale forced to 1, scaledDensity equals density, so text sized in sp
            // ignores the user's font setting.
            dm.scaledDensity = configuration.fontScale * dm.density;
            try {
                // Tries to replace densityDpi with the display's initial density, so a changed
                // display size setting is also undone. If reflection fails, a toast is shown, but
                // the font reset below is still applied.
                Class<?> wsClass = Class.forName("android.view.WindowManagerGlobal");
                Method wsMethod = wsClass.getMethod("getWindowManagerService");
                wsMethod.setAccessible(true);
                Object windowManagerService = wsMethod.invoke(wsClass);
                Method ddpiMethod = windowManagerService.getClass().getMethod("getInitialDisplayDensity", int.class);
                ddpiMethod.setAccessible(true);
                Object invoke = ddpiMethod.invoke(windowManagerService, Display.DEFAULT_DISPLAY);
                configuration.densityDpi = (int) invoke;
            } catch (Throwable t) {
                YWLogger.w(t, "字体恢复默认显示错误");
                shortToast("字体恢复默认显示错误");
                t.printStackTrace();
            }
            // Writes the edited configuration and metrics back into this activity's resources.
            resources.updateConfiguration(configuration, dm);
        }
    }

    public static String getErrorMessage(Throwable e) {
        Context context = SdkCore.getApplication();
        if (isEmpty(e)) {
            // Subclasses are checked before their parents, so each gets its own message.
            // SocketTimeoutException extends InterruptedIOException; SSLProtocolException and
            // SSLHandshakeException extend SSLException; NoRouteToHostException and
            // ConnectException extend SocketException. Any other type returns its own message,
            // which may be null.
            return context.getString(R.string.quatavan_error_unknown);
        } else if (e instanceof UnknownHostException) {
            return context.getString(R.string.quatavan_unknown_host);
        } else if (e instanceof ConnectTimeoutException) {
            return context.getString(R.string.quatavan_connect_timeout);
        } else if (e instanceof SocketTimeoutException) {
            return context.getString(R.string.quatavan_socket_timeout);
        } else if (e instanceof NoRouteToHostException) {
            return context.getString(R.string.quatavan_noroute_tohost);
        } else if (e instanceof SSLProtocolException) {
            return context.getString(R.string.quatavan_ssl_protocol);
        } else if (e instanceof SSLHandshakeException) {
            return context.getString(R.string.quatavan_ssl_handshake);
        } else if (e instanceof SSLException) {
            return context.getString(R.string.quatavan_ssl_error);
        } else if (e instanceof InterruptedIOException) {
            return context.getString(R.string.quatavan_interrupted_io);
        } else if (e instanceof ConnectException) {
            return context.getString(R.string.quatavan_connect_error);
        } else if (e instanceof SocketException) {
            return context.getString(R.string.quatavan_socket_error);
        } else {
            return e.getMessage();
        }
    }

    public static String decodeString(String s) {
        try {
            // The inverse of encodeString: the letter case is swapped back, then the result is
            // Base64-decoded. Example: "AgK=" becomes "aGk=" and then "hi". Invalid input, or
            // null, is returned unchanged after logging.
            byte[] encode = s.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < encode.length; i++) {
                byte b = encode[i];
                if (b > 64 && b < 91) {
                    encode[i] += 32;
                } else if (b > 96 && b < 123) {
                    encode[i] -= 32;
                }
            }
            byte[] decode = Base64.decode(encode, Base64.NO_WRAP);
            s = new String(decode, StandardCharsets.UTF_8);
        } catch (Exception e) {
            YWLogger.e(e);
        }
        return s;
    }

    /**
     * 设置View防止多次点击工具方法
     *
     * @param view     需要设置点击的View
     * @param listener 实际的点击回调
     */
    public static void setSafeClickListener(View view, final View.OnClickListener listener) {
        // A null view gets no listener. Each view gets its own two-slot history of click times.
        if (isEmpty(view))
            return;
        view.setClickable(true);
        view.setFocusable(true);
        final long[] mHits = new long[2];
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 实现左移，然后最后一个位置更新距离开机的时间，与上一次点击间隔不小于500毫秒时才响应
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                // After the shift, mHits[0] holds the previous click's time, and a click fires
                // only if at least 500 ms have passed since then. Ignored clicks are still
                // recorded, so taps at 1000, 1300 and 1600 ms fire only the first. The first click
                // fires because the empty slot is 0.
                if (SystemClock.uptimeMillis() - mHits[0] >= 500)
                    listener.onClick(v);
            }
        });
    }

    public static void hideKeyboard(View view) {
        // The soft keyboard for the view's window is hidden. If no input method manager is found,
        // nothing happens.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isNotEmpty(imm))
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String randomString(int length) {
        // Each character is drawn uniformly from the 62 letters and digits. A length of zero or
        // less gives "".
        String base = "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz0123456789";
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    public static int withAlpha(float alpha, int color) {
        // The alpha fraction is scaled to 0..255, clamped, and replaces the color's top byte; the
        // RGB bits are kept. Example: 0.5 with 0xFF112233 gives 127, so 0x7F112233. 1.2 clamps to
        // 255.
        int alphaFix = (int) (255 * alpha);
        alphaFix = Math.min(255, Math.max(0, alphaFix));
        return (alphaFix << 24) + (0x00ffffff & color);
    }

    public static void copyAssetToFile(Context context, File dest) throws Throwable {
        // The asset to copy is the one named after dest's file name. Existing content is
        // overwritten, and a file that cannot be created throws IOException.
        if (!dest.exists() && !dest.createNewFile())
            throw new IOException("Failed to create: " + dest);
        InputStream inputStream = context.getAssets().open(dest.getName());
        OutputStream outputStream = new FileOutputStream(dest);
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1)
            outputStream.write(buffer, 0, len);
        outputStream.flush();
        YWUtils.closeQuality(outputStream, inputStream);
    }

    @Keep
    public abstract static class Worker implements Runnable {
        @Override
        public final void run() {
            try {
                onRunning();
            } catch (Throwable t) {
                onFailure(t);
            }
        }

        @Keep
        public void onFailure(Throwable t) {
            YWLogger.e(t);
        }

        @Keep
        public abstract void onRunning() throws Throwable;
    }

    /**
     * The fixed values getNetworkType can return. A raw subtype name is also possible.
     */
    public static class NetworkType {
        public static final String WIFI = "WIFI";
        public static final String G2 = "2G";
        public static final String G3 = "3G";
        public static final String G4 = "4G";
        public static final String G5 = "5G";
        public static final String UNKNOWN = "UNKNOWN";
    }

    /**
     * The interceptors of the SDK's HTTP client. Headers and sign go only to the SDK's own hosts
     * (the UserPhone, UserApi, PayPhone and SDKWebHost base URLs).
     */
    public static class InterceptorFactory {
        /**
         * Captures the name attribute of a part's Content-Disposition header. Example: form-data;
         * name="uid" gives "uid".
         */
        private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

        private static boolean isSdkUrl(HttpUrl url) {
            // A request counts as an SDK request when its host and port match one of the four base
            // URLs. Scheme and path are not compared. Empty or unparseable bases give null and are
            // skipped.
            for (String base : new String[]{SdkStore.getUserPhoneUrl(""), SdkStore.getUserApiUrl(""),
                    SdkStore.getPayPhoneUrl(""), SdkStore.getSdkWebUrl("")}) {
                HttpUrl baseUrl = HttpUrl.parse(base);
                if (isNotEmpty(baseUrl) && baseUrl.host().equals(url.host()) && baseUrl.port() == url.port())
                    return true;
            }
            return false;
        }

        /**
         * Adds the SDK's identity headers: app, platform and channel, SDK and game versions, device,
         * OAID and the user's token; the device ids only once the protocol is accepted. Values are
         * URL-encoded (header values take ASCII only).
         */
        public static Interceptor headerInterceptor() {
            return new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request.Builder builder = chain.request().newBuilder();
                    try {
                        // Requests to other hosts go out unchanged.
                        if (isSdkUrl(chain.request().url())) {
                            YWHashMap headers = new YWHashMap("appId", SdkStore.getAppId())
                                    .put("platform", SdkStore.getPlatformName())
                                    .put("sdkPlatform", SdkStore.getSdkPlatform())
                                    .put("channelCode", SdkStore.getChannelCode())
                                    .put("sdkVersion", "9.3.9")
                                    .put("packageName", SdkCore.getApplication().getPackageName())
                                    .put("versionName", getVersionName())
                                    .put("versionCode", getVersionCode())
                                    .put("deviceModel", getDeviceModel())
                                    .put("osVersion", Build.VERSION.RELEASE)
                                    .put("netType", getNetworkType())
                                    .put("oaid", SdkStore.getDeviceOaid())
                                    .put("token", SdkStore.getUserToken());
                            // The deviceId, androidId and imei headers are added only after the
                            // protocol is accepted.
                            if (isAuthorized()) {
                                headers.put("deviceId", getCachedDeviceId()).put("androidId", getAndroidId()).put("imei", getImei());
                            }
                            for (Map.Entry<String, Object> header : headers.entrySet()) {
                                // header() replaces any header of the same name. Null values
                                // become "" before encoding, and a space is sent as %20.
                                builder.header(header.getKey(), Uri.encode(fmtNull(header.getValue())));
                            }
                        }
                    } catch (Throwable t) {
                        // An exception while gathering values is logged, and the request still
                        // goes out with whatever headers were already set.
                        YWLogger.w(t, "Headers failed");
                    }
                    return chain.proceed(builder.build());
                }
            };
        }

        /**
         * Signs each request with the AppKey: headers timestamp (seconds) and sign, the MD5 of the
         * query and form parameters with the timestamp, sorted by name, as "name=value&", followed
         * by "key=" and the AppKey.
         */
        public static Interceptor signInterceptor() {
            return new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    // Requests to other hosts are not signed.
                    if (!isSdkUrl(request.url()))
                        return chain.proceed(request);
                    // The TreeMap sorts names in String order, and a later put replaces an earlier
                    // one. So a form field overrides a query parameter of the same name, and the
                    // timestamp overrides both.
                    Map<String, String> params = new TreeMap<>();
                    // Only the first value of a repeated query name is used.
                    for (String name : request.url().queryParameterNames()) {
                        params.put(name, fmtNull(request.url().queryParameter(name)));
                    }
                    // Only multipart bodies add parameters to the sign. Each named part's body is
                    // read whole as UTF-8 text. Parts with an empty name, such as httpPost's
                    // leading empty part, are skipped.
                    if (request.body() instanceof MultipartBody) {
                        for (MultipartBody.Part part : ((MultipartBody) request.body()).parts()) {
                            Matcher matcher = PART_NAME.matcher(isEmpty(part.headers()) ? "" : fmtNull(part.headers().get("Content-Disposition")));
                            if (matcher.find() && isNotEmpty(matcher.group(1))) {
                                Buffer buffer = new Buffer();
                                part.body().writeTo(buffer);
                                params.put(matcher.group(1), buffer.readUtf8());
                            }
                        }
                    }
                    // Example: with query a=1, form field b=2 and timestamp T, the signed text is
                    // "a=1&b=2&timestamp=T&key=" plus the AppKey. The sign header is its
                    // 32-character MD5.
                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                    params.put("timestamp", timestamp);
                    StringBuilder text = new StringBuilder();
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        text.append(param.getKey()).append('=').append(param.getValue()).append('&');
                    }
                    text.append("key=").append(SdkStore.getAppKey());
                    return chain.proceed(request.newBuilder().header("timestamp", timestamp)
                            .header("sign", getLongMd5(text.toString())).build());
                }
            };
        }

        /**
         * Retries a call that fails with an IOException up to maxRetries more times, and with
         * retryServerError also one answered with an HTTP 5xx. A cancelled call is not retried.
         */
        public static Interceptor retryInterceptor(final int maxRetries, final boolean retryServerError) {
            return new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // retry counts the attempts already made, so maxRetries 3 allows up to four
                    // attempts in all. There is no delay between attempts.
                    for (int retry = 0; ; retry++) {
                        try {
                            Response response = chain.proceed(chain.request());
                            // If server errors are not retried, or the retry budget is used up,
                            // the response is returned even when it is a 5xx.
                            if (!retryServerError || response.code() < 500 || retry >= maxRetries)
                                return response;
                            // The 5xx response is closed before the next attempt, so its
                            // connection is released.
                            response.close();
                        } catch (IOException e) {
                            // The last IOException is rethrown once retries are used up. A
                            // cancelled call also rethrows at once.
                            if (retry >= maxRetries || chain.call().isCanceled())
                                throw e;
                        }
                        YWLogger.d("Retry %d: %s", retry + 1, chain.request().url());
                    }
                }
            };
        }
    }

    /**
     * Reads the channel written into the APK's ZIP comment (the APK notes).
     */
    public static class ApkNotesReader {
        public static String read(Context context) throws Throwable {
            // getComment returns null when the archive has no comment. The ZipFile is closed in
            // the finally block whether or not the read succeeds.
            ZipFile apk = new ZipFile(getApkFile(context));
            try {
                return apk.getComment();
            } finally {
                closeQuality(apk);
            }
        }
    }

    /**
     * Whether the user has accepted the SDK's protocol.
     */
    public static class AgreementChecker {
        /**
         * Holds no state: each check reads the flag from YWShared again, so a newly accepted
         * protocol is seen at once.
         */
        private static final AgreementChecker instance = new AgreementChecker();

        public static AgreementChecker getInstance() {
            return instance;
        }

        /**
         * @param listener told the result too, may be null
         * @return true when the protocol is accepted
         */
        public boolean check(YWValueListener<Boolean> listener) {
            // The listener, if one is given, is called synchronously with the same value that is
            // returned.
            boolean accepted = YWShared.getInstance().isProtocolAccepted();
            if (isNotEmpty(listener))
                listener.onValue(accepted);
            return accepted;
        }
    }

    /**
     * The device id: made once from the IMEI, the SIM serial or a stored UUID (getTelephonyId)
     * and kept in the preferences.
     */
    public static class DeviceIdReader {
        public String read(Context context) {
            // An id already stored in YWShared is returned as is. Otherwise getTelephonyId makes
            // one, and it is saved before being returned.
            String deviceId = YWShared.getInstance().getDeviceId();
            if (isEmpty(deviceId)) {
                deviceId = getTelephonyId();
                YWShared.getInstance().setDeviceId(deviceId);
            }
            return deviceId;
        }
    }
}
