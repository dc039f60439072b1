package ch.albenor.pathshare;

import ch.albenor.pathshare.helpers.ActivityTracker;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies a new ActivityTracker each time invoke() is called. Application uses the shared INSTANCE.
 */
final class ActivityTrackerProvider extends Lambda<ActivityTracker> implements Function0<ActivityTracker> {

    public static final ActivityTrackerProvider INSTANCE = new ActivityTrackerProvider();

    ActivityTrackerProvider() {
        super(0);
    }

    @Override
    public final ActivityTracker invoke() {
        return new ActivityTracker();
    }
}
