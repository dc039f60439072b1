/*
 * Supplies an empty body for every Application.ActivityLifecycleCallbacks method, so registering
 * it leaves each activity's lifecycle untouched.
 */
package ch.albenor.pathshare.helpers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered for the lifecycle callbacks of every activity. It keeps no state.
 */
public final class SessionTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * All seven callbacks here are no-ops; work added to any of them runs on the main thread at
     * that lifecycle step of each activity.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
