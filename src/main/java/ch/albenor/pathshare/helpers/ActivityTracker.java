package ch.albenor.pathshare.helpers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so the app knows whether one of its screens is in front.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private int startedActivities = 0;

    /**
     * True while at least one of the app's activities is started.
     */
    public final boolean isActive() {
        return this.startedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Never below zero, even for an activity started before the tracker was registered.
        if (this.startedActivities > 0) {
            this.startedActivities--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
