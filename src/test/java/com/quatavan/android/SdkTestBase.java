/*
 * Base of every test: Robolectric's runner gives each test a new Application, and the hooks here
 * swap the SDK's static singletons and statics for new or null values, so no state crosses from
 * one test to the next. The test server comes from Host before each test; YWShared and
 * YWUIFloating are renewed then, and the rest after the test together with the security manager
 * and the default uncaught-exception handler. Both helpers work by reflection on private
 * constructors and static fields by name, so renaming one of those fields breaks every test with
 * NoSuchFieldException.
 */
package com.quatavan.android;

import com.quatavan.android.core.ActivityTracker;
import com.quatavan.android.core.QuataVanApi;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.ui.BaseDialog;
import com.quatavan.android.ui.ProtocolDialog;
import com.quatavan.android.ui.SplashDialog;
import com.quatavan.android.ui.YWUIFloating;
import com.quatavan.android.utils.CrashHandler;
import com.quatavan.android.utils.YWShared;
import com.quatavan.example.Host;
import com.quatavan.server.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Runs each test in a fresh SDK: Robolectric gives every test a new Application (which calls
 * onAppCreate), and the SDK's process-wide singletons are renewed after each test as a new process
 * would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Read once when the class loads, before a test can install another handler, so each test can
     * be given the same default back.
     */
    private static final Thread.UncaughtExceptionHandler DEFAULT_HANDLER = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * The server for the current test, as Host returns it; subclasses read its data and set its
     * flags.
     */
    protected SdkServer server;

    @Before
    public void startServer() throws Exception {
        // YWShared and YWUIFloating are renewed before the test and not after, so each test starts
        // with a new instance of both.
        server = Host.startServer();
        set(YWShared.class, "instance", fresh(YWShared.class));
        set(YWUIFloating.class, "INSTANCE", fresh(YWUIFloating.class));
    }

    @After
    @SuppressWarnings("removal")
    public void newProcess() throws Exception {
        // Clears any security manager set during the test, so later tests start without one; the
        // "removal" suppression covers the deprecated API.
        System.setSecurityManager(null);
        // Puts back the default handler, replacing any the SDK's CrashHandler may have installed
        // during the test.
        Thread.setDefaultUncaughtExceptionHandler(DEFAULT_HANDLER);
        set(ActivityTracker.class, "instance", fresh(ActivityTracker.class));
        set(SdkStore.class, "instance", fresh(SdkStore.class));
        set(SdkCore.class, "instance", fresh(SdkCore.class));
        set(CrashHandler.class, "instance", fresh(CrashHandler.class));
        set(SplashDialog.class, "current", null);
        set(SplashDialog.class, "onDismissCallback", null);
        set(ProtocolDialog.class, "currentDialog", null);
        set(Class.forName("com.quatavan.android.utils.ToastUtils"), "currentToast", null);
        // BaseDialog.current is reachable directly, so it is cleared without reflection.
        BaseDialog.current = null;
        // The QuataVanApi singleton is held in a field of its holder,
        // QuataVanApi.Instance.INSTANCE, and is replaced there.
        QuataVanApi.Instance.INSTANCE.instance = fresh(QuataVanApi.class);
    }

    /**
     * Builds a new instance through the type's no-argument constructor, even if it is private; a
     * type without one fails with NoSuchMethodException.
     */
    private static <T> T fresh(Class<T> type) throws Exception {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Writes a static field by name, whatever its access; the null target works only because the
     * field is static.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
