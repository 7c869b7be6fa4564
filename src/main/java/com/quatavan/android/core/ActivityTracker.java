/*
 * Singleton that keeps the app's live activities and the most recent one, and relays every
 * lifecycle event to registered YWLifecycleListeners. It registers itself with the Application's
 * lifecycle callbacks lazily, the first time getCurrentActivity finds no current activity, after
 * replaying create and resume for the activity YWUtils reports. Platform callbacks update the
 * activity list or currentActivity before notifying listeners, while result, configuration and
 * permission events only pass through. Both lists are copy-on-write, so a listener may add or
 * remove listeners during a callback; the running loop keeps its snapshot, and finishAll also
 * works on a snapshot.
 */
package com.quatavan.android.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.quatavan.android.event.YWLifecycleListener;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements YWLifecycleListener {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ActivityTracker instance = new ActivityTracker();
    private final List<Activity> activities = new CopyOnWriteArrayList<>();
    private final List<YWLifecycleListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written by created, started and resumed but not by paused or stopped, so while the app is in
     * the background it still holds the last activity brought forward.
     */
    private Activity currentActivity;

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return instance;
    }

    public final void addListener(YWLifecycleListener ywLifecycleListener) {
        if (YWUtils.isNotEmpty(ywLifecycleListener)) {
            // Duplicates are ignored, so a listener added twice is still called once per event.
            if (!listeners.contains(ywLifecycleListener)) {
                listeners.add(ywLifecycleListener);
            }
        }
    }

    /**
     * 当前Activity
     *
     * @return app内在栈顶的Activity
     */
    public static Activity getCurrentActivity() {
        // Nothing in this class sets currentActivity back to null, so once this block completes it
        // never runs again, and the tracker registers with the Application at most once.
        if (YWUtils.isEmpty(getInstance().currentActivity)) {
            Activity activity = YWUtils.getCurrentActivity();
            // This check runs before the replay, so a null activity is never stored or sent to
            // the listeners.
            Objects.requireNonNull(activity);
            // The replay gives listeners a created-then-resumed pair for an activity that may have
            // existed long before, with an empty Bundle instead of any saved state.
            getInstance().onActivityCreated(activity, new Bundle());
            getInstance().onActivityResumed(activity);
            // Registering only after the replay means activities created earlier and already gone
            // from view are never added to the list, so finishAll does not reach them.
            activity.getApplication().registerActivityLifecycleCallbacks(getInstance());
        }
        return getInstance().currentActivity;
    }

    public final void removeListener(YWLifecycleListener ywLifecycleListener) {
        listeners.remove(ywLifecycleListener);
    }

    /**
     * Finishing does not empty the list; each entry leaves only when the platform reports its
     * destruction through onActivityDestroyed.
     */
    public void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        YWLogger.d("%s: %s", activity, bundle);
        currentActivity = activity;
        // The contains check keeps an activity listed once even if both the replay and a real
        // callback report its creation.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
        for (YWLifecycleListener listener : listeners) {
            listener.onActivityCreated(activity, bundle);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        YWLogger.d("%s", activity);
        activities.remove(activity);
        for (YWLifecycleListener listener : listeners) {
            listener.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        YWLogger.d("%s", activity);
        for (YWLifecycleListener listener : listeners) {
            listener.onActivityPaused(activity);
        }
    }

    /**
     * Activity results, configuration changes and permission results do not come from the platform
     * callbacks. They reach this class only when they are forwarded through QuataVanApi.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (YWLifecycleListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        YWLogger.d("%s", activity);
        currentActivity = activity;
        for (YWLifecycleListener listener : listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        YWLogger.d("%s: %s", activity, bundle);
        for (YWLifecycleListener listener : listeners) {
            listener.onActivitySaveInstanceState(activity, bundle);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        YWLogger.d("%s", activity);
        currentActivity = activity;
        for (YWLifecycleListener listener : listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        YWLogger.d("%s", activity);
        for (YWLifecycleListener listener : listeners) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onConfiguration(Configuration newConfig) {
        for (YWLifecycleListener listener : listeners) {
            listener.onConfiguration(newConfig);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (YWLifecycleListener listener : listeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Gives empty bodies for all ten callbacks, so a listener can extend it and override only the
     * events it needs.
     */
    public static class LifecycleAdapter implements YWLifecycleListener{

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onConfiguration(Configuration newConfig) {

        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        }
    }
}
