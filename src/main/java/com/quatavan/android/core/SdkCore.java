/*
 * Runs a game SDK's lifecycle as one process-wide singleton. init reads asset JSON configs into
 * SdkStore, registers activity tracking and crash handling, and picks a QuataVanPlatform that
 * later handles protocol, login, floating and exit requests. Request methods run on the main
 * thread or after a 100 ms splash step. The notify methods log on the caller's thread, then pass
 * results to the registered YWEventListener objects on the main thread. Login and OAID lookups
 * poll every 500 ms until SdkStore holds an init result or an OAID other than "loading".
 */
package com.quatavan.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.brplug.brgame.BRNative;
import com.brplug.oaid.MdidSdkCore;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.quatavan.android.R;
import com.quatavan.android.bean.QuataVanPay;
import com.quatavan.android.bean.QuataVanRole;
import com.quatavan.android.bean.QuataVanState;
import com.quatavan.android.bean.QuataVanUser;
import com.quatavan.android.event.YWEventListener;
import com.quatavan.android.event.YWLifecycleListener;
import com.quatavan.android.event.YWOAIDListener;
import com.quatavan.android.event.YWValueListener;
import com.quatavan.android.platform.QuataVanPlatform;
import com.quatavan.android.ui.ConfirmDialog;
import com.quatavan.android.ui.InitDialog;
import com.quatavan.android.ui.LogoutDialog;
import com.quatavan.android.ui.OrderPayDialog;
import com.quatavan.android.ui.RoleUploadTask;
import com.quatavan.android.ui.SplashDialog;
import com.quatavan.android.ui.UpdateDialog;
import com.quatavan.android.utils.CrashHandler;
import com.quatavan.android.utils.YWJson;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWShared;
import com.quatavan.android.utils.YWUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
[login]:登录，登出，上报；[pay]:支付;[exit]:退出;[init]:初始化
*/
public class SdkCore {
    /**
     * Created when the class loads; the private constructor registers lifecycleListener with
     * ActivityTracker, so the listener is attached before init has run.
     */
    private static SdkCore instance = new SdkCore();
    private Application application;
    private QuataVanPlatform platform;
    /**
     * CopyOnWriteArrayList lets the notify loops iterate while a listener adds or removes
     * listeners inside its own callback, with no ConcurrentModificationException.
     */
    private List<YWEventListener> listeners = new CopyOnWriteArrayList<>();
    private final YWLifecycleListener lifecycleListener = new ActivityTracker.LifecycleAdapter() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Starts the SDK from the first created activity even if the host never called init;
            // on later activities init returns at its repeat check.
            SdkCore.init(activity.getApplication());
            notifyFloating(SdkStore.isLoggedIn());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Each resume shows the floating view only when logged in, sets keep-screen, and
            // schedules the splash with no follow-up task.
            notifyFloating(SdkStore.isLoggedIn());
            YWUtils.setKeepScreen(true);
            postDelayed(null);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // The floating view is hidden on every pause whatever the login state; the next resume
            // shows it again if logged in.
            notifyFloating(false);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            YWUtils.setKeepScreen(false);
        }
    };

    private SdkCore() {
        ActivityTracker.getInstance().addListener(lifecycleListener);
    }

    /**
     * Acts only when isDebug is true. It copies a dex from assets into the private "brgame"
     * directory, loads the Stetho classes from it with DexClassLoader and initialises them, then
     * installs their OkHttp interceptor. Any Throwable is logged as a warning, so init still
     * finishes.
     */
    private static void loadStetho(Application application) {
        try {
            if (!SdkStore.isDebug()) return;
            // dex存放目录
            File dexDir = application.getDir("brgame", Context.MODE_PRIVATE);
            File fileDex = new File(dexDir, "brplug-stetho-core.dex");
            // 拷贝dex到应用目录
            YWUtils.copyAssetToFile(application, fileDex);
            // 获取类加载器
            ClassLoader mDexLoader = new DexClassLoader(fileDex.getAbsolutePath(), null, null, application.getClassLoader());
            // import stetho核心库
            Class<?> cls = mDexLoader.loadClass("com.brplug.facebook.stetho.Stetho");
            Method method = cls.getMethod("initializeWithDefaults", Context.class);
            method.invoke(null, application);
            YWLogger.d("Load facebook stetho success");
            // import stetho okhttp3拦截器
            Class<?> interceptor = mDexLoader.loadClass("com.brplug.facebook.stetho.okhttp3.StethoInterceptor");
            // newBuilder keeps the current shared client's settings; setHttpClient then swaps in
            // the rebuilt client so later requests pass through the added interceptor.
            OkHttpClient.Builder builder = YWUtils.getOkHttp().newBuilder();
            builder.addNetworkInterceptor((Interceptor) interceptor.newInstance());
            YWUtils.setHttpClient(builder.build());
            YWLogger.d("Load facebook stetho interceptor success");
        } catch (Throwable e) {
            YWLogger.w(e, "Load facebook failed");
        }
    }

    /**
     * Returns null until init has reached setPlatform.
     */
    public static QuataVanPlatform getPlatform() {
        return getInstance().platform;
    }

    /**
     * If the class named by "brChannel" cannot be loaded or created, the base QuataVanPlatform is
     * used, so getPlatform never returns null after init.
     */
    private static QuataVanPlatform createPlatform() {
        QuataVanPlatform platform;
        try {
            // When remote config has no "brChannel", this is QuataVanPlatform's own class name, so
            // the reflective path still creates the base class.
            String className = SdkStore.getPluginClassName();
            platform = (QuataVanPlatform) Class.forName(className).newInstance();
            YWLogger.d("Plugin: %s", className);
        } catch (Throwable e) {
            YWLogger.e(e, "No third-party plugins found");
            platform = new QuataVanPlatform();
        }
        return platform;
    }

    public static SdkCore getInstance() {
        return instance;
    }

    /**
     * Runs at most once per process in effect: it returns if an application is already stored, and
     * falls back to a reflected application when passed null. In a non-main process it returns
     * before storing anything, so application stays null and later calls go through these checks
     * again. The application is stored before any parsing so code reached from the later steps can
     * use getApplication.
     */
    public static void init(final Application application) {
        if (YWUtils.isNotEmpty(getApplication())) {
            YWLogger.d("Repeat initialization");
            return;
        }
        Application mainApp = application;
        if (YWUtils.isEmpty(application)) {
            mainApp = YWUtils.getApplication();
            if (YWUtils.isEmpty(mainApp)) {
                YWLogger.d("Failed to reflect Context");
                return;
            }
        }
        if (!YWUtils.isMainProcess(mainApp)) {
            YWLogger.d("Disable non-main process initialization");
            return;
        }
        getInstance().application = mainApp;
        // Sign config is merged into appConfig before quatavan_config.json, and both come before any
        // use of AppId, AppKey or the URL getters below.
        SdkStore.getInstance().parseSignConfig(YWUtils.readAssetsString("quatavan_sign_config.json"));
        SdkStore.getInstance().parseAppConfig(YWUtils.readAssetsString("quatavan_config.json"));
        // Activity callbacks reach ActivityTracker, and through it lifecycleListener, only from
        // this registration on.
        mainApp.registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        CrashHandler.getInstance().install("/crash");
        // Uses the UserPhone URL with an empty path, which depends on both config files parsed
        // above.
        BRNative.set(SdkStore.getUserPhoneUrl(""));
        YWLogger.d("v%s", "9.3.9");
        SdkStore.getInstance().parseRemoteConfig(YWUtils.readAssetsString("quatavan_channel.json"));
        // Must follow parseRemoteConfig, because createPlatform reads the plugin class name
        // "brChannel" from remote config.
        setPlatform(createPlatform());
        loadStetho(mainApp);
    }

    public static void setPlatform(QuataVanPlatform platform) {
        getInstance().platform = platform;
    }

    /**
     * After the splash delay, it runs init again if it hasn't succeeded. If the protocol isn't
     * accepted yet, the platform's onProtocol takes over; otherwise listeners get a success at
     * once.
     */
    public void checkProtocol() {
        postDelayed(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                if (YWUtils.isEmpty(getApplication())) {
                    init(YWUtils.getApplication());
                }
                if (!YWShared.getInstance().isProtocolAccepted()) {
                    getPlatform().onProtocol();
                } else {
                    notifyProtocolEnd(QuataVanState.ofSuccess(""));
                }
            }
        });
    }

    /**
     * Takes the same splash-delayed path. If AppId or AppKey is empty after config parsing, it
     * shows an error dialog whose only button exits the app; otherwise InitDialog.prepare starts
     * initialisation.
     */
    public void startInitFlow() {
        postDelayed(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                if (YWUtils.isEmpty(getApplication())) {
                    init(YWUtils.getApplication());
                }
                if (YWUtils.isEmpty(SdkStore.getAppId()) || YWUtils.isEmpty(SdkStore.getAppKey())) {
                    ConfirmDialog.createError(getApplication().getString(R.string.quatavan_params_empty))
                        .setPositiveButton(R.string.quatavan_close_text, new YWValueListener<ConfirmDialog>() {
                            @Override
                            public void onValue(ConfirmDialog dialog) {
                                YWUtils.exitApp();
                            }
                        }).show();
                    return;
                }
                new InitDialog().prepare();
            }
        });
    }

    public static Application getApplication() {
        return getInstance().application;
    }

    public void requestLogout() {
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                new LogoutDialog().logout();
            }
        });
    }

    public void requestExit() {
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                getPlatform().onExit();
            }
        });
    }

    @Keep
    public SdkStore getSdkData() {
        return SdkStore.getInstance();
    }

    /**
     * The contains check means registering the same listener twice still yields one callback per
     * event.
     */
    public static void addListener(YWEventListener listener) {
        if (!getInstance().listeners.contains(listener)) {
            getInstance().listeners.add(listener);
        }
    }

    public static void removeListener(YWEventListener listener) {
        getInstance().listeners.remove(listener);
    }

    public void notifyProtocolEnd(final QuataVanState state) {
        YWLogger.d("[onProtocolEnd] (%s)", state.getCode());
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                for (YWEventListener mListener : listeners) {
                    mListener.onProtocolEnd(state);
                }
            }
        });
    }

    public void notifyInitEnd(final QuataVanState state) {
        YWLogger.d("[onInitEnd] (%s)", state.getCode());
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                for (YWEventListener mListener : listeners) {
                    mListener.onInitFinished(state);
                }
            }
        });
    }

    /**
     * Polls every 500 ms, with no retry cap, until parseInitResult has stored an init result.
     * After that it runs on the main thread: when isUpGame is true, login waits until the
     * UpdateDialog is dismissed; otherwise it starts at once.
     */
    public void requestLogin(final boolean force) {
        // 初始化结果未返回时，稍后重试
        if (YWUtils.isEmpty(SdkStore.getInitResult())) {
            YWUtils.runDelayed(new YWUtils.Worker() {
                @Override
                public void onRunning() throws Throwable {
                    requestLogin(force);
                }
            }, 500);
            return;
        }
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                if (SdkStore.getInitResult().isUpGame()) {
                    new UpdateDialog() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            super.onDismiss(dialog);
                            // super.onDismiss runs before login starts, so the dialog's own
                            // dismiss handling completes first.
                            getPlatform().onLogin(force);
                        }
                    }.show();
                } else {
                    getPlatform().onLogin(force);
                }
            }
        });
    }

    public void notifyLoginEnd(final QuataVanState state, final QuataVanUser user) {
        YWLogger.d("[onLoginEnd] (%s) %s", state.getCode(), YWJson.toJson(user));
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                for (YWEventListener mListener : listeners) {
                    mListener.onLoginFinished(state, user);
                }
                // Only a success refreshes the floating view, and it uses isLoggedIn, so a success
                // with no stored token still hides the view.
                if (state.getCode() == QuataVanState.Code.success) {
                    notifyFloating(SdkStore.isLoggedIn());
                }
            }
        });
    }

    public void notifyLogoutEnd(final QuataVanState state) {
        YWLogger.d("[onLogoutEnd] (%s)", state.getCode());
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                for (YWEventListener mListener : listeners) {
                    mListener.onLogoutFinished(state);
                }
            }
        });
    }

    public void notifyFloating(final boolean visible) {
        YWLogger.d("[onFloating] %s", String.valueOf(visible));
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                getPlatform().onFloating(visible);
            }
        });
    }

    /**
     * Needs a login, or it shows a toast. A role is dropped with only a log line when serverId or
     * roleId is empty or the literal "0". For example, serverId "0" with roleId "42" is never
     * uploaded.
     */
    public void upRole(final QuataVanRole role) {
        if (!SdkStore.isLoggedIn()) {
            YWUtils.shortToast(getApplication().getString(R.string.quatavan_not_login));
            return;
        }
        if (TextUtils.isEmpty(role.getServerId()) || TextUtils.isEmpty(role.getRoleId())
            || TextUtils.equals(role.getServerId(), "0") || TextUtils.equals(role.getRoleId(), "0")) {
            YWLogger.d("[onUpRole] %s", getApplication().getString(R.string.quatavan_role_invalid));
            return;
        }
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                new RoleUploadTask(role).startUpload();
            }
        });
    }

    public void notifyUpRoleEnd(final QuataVanState state, final QuataVanRole role) {
        YWLogger.d("[onUpRoleEnd] (%s) %s", state.getCode(), YWJson.toJson(role));
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                for (YWEventListener mListener : listeners) {
                    mListener.onUpRoleFinished(state, role);
                }
            }
        });
    }

    /**
     * Without a login it only shows a toast; otherwise OrderPayDialog runs the order on the main
     * thread.
     */
    public void pay(final QuataVanPay pay) {
        if (!SdkStore.isLoggedIn()) {
            YWUtils.shortToast(getApplication().getString(R.string.quatavan_not_login));
            return;
        }
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                new OrderPayDialog(pay).start();
            }
        });
    }

    public void notifyPayEnd(final QuataVanState state, final QuataVanPay pay) {
        YWLogger.d("[onPayEnd] (%s) %s", state.getCode(), YWJson.toJson(pay));
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                for (YWEventListener mListener : listeners) {
                    mListener.onPayFinished(state, pay);
                }
            }
        });
    }

    public void notifyExitEnd(final QuataVanState state) {
        YWLogger.d("[onExitEnd] (%s)", state.getCode());
        YWUtils.mainThread(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                for (YWEventListener mListener : listeners) {
                    mListener.onExitFinished(state);
                }
                // exitApp runs only after every listener has received the exit result, and only on
                // success.
                if (state.getCode() == QuataVanState.Code.success) {
                    YWUtils.exitApp();
                }
            }
        });
    }

    /**
     * SdkStore's deviceOAID acts as a three-state marker: "" means not requested, "loading" means
     * a lookup is pending, and anything else is the result. A caller arriving while it is
     * "loading" retries every 500 ms. The first caller sets "loading" and starts MdidSdkCore,
     * whose callback stores the id and calls back in, so the listener is served from the cached
     * branch. synchronized covers only the check-and-set; the delayed retries run later, each
     * taking the lock again.
     */
    public synchronized void fetchOaid(final YWOAIDListener listener) {
        // "loading" 表示正在获取中，稍后重试
        if (TextUtils.equals(SdkStore.getDeviceOaid(), "loading")) {
            YWUtils.runDelayed(new YWUtils.Worker() {
                @Override
                public void onRunning() throws Throwable {
                    fetchOaid(listener);
                }
            }, 500);
            return;
        }
        if (YWUtils.isNotEmpty(SdkStore.getDeviceOaid())) {
            // With a null listener, the call only fills the cache.
            if (YWUtils.isNotEmpty(listener)) {
                listener.onFinished(SdkStore.getDeviceOaid());
            }
            return;
        }
        SdkStore.getInstance().setDeviceOaid("loading");
        MdidSdkCore.InitSdk25(application, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean success, IdSupplier supplier) {
                // Stores "unknown" rather than an empty value so waiting callers stop polling; for
                // example, an empty OAID from the supplier reaches listeners as "unknown".
                String id = YWUtils.isEmpty(supplier.getOAID()) ? "unknown" : supplier.getOAID();
                SdkStore.getInstance().setDeviceOaid(id);
                YWLogger.d("[getOAIDEnd] %s", id);
                fetchOaid(listener);
            }
        });
    }

    public void onConfigurationChanged(Configuration configuration) {
        ActivityTracker.getInstance().onConfiguration(configuration);
    }

    // 延迟100ms后交给闪屏执行任务
    private void postDelayed(final Runnable task) {
        // checkProtocol, startInitFlow and every resume all go through showSplash after 100 ms;
        // task is null when called from resume.
        YWUtils.runDelayed(new YWUtils.Worker() {
            @Override
            public void onRunning() throws Throwable {
                SplashDialog.showSplash(task);
            }
        }, 100);
    }
}
