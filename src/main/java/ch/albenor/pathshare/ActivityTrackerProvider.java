package ch.albenor.pathshare;

import ch.albenor.pathshare.helpers.ActivityTracker;

import f.r.a.a_2;
import f.r.b.e_2;

/**
 * Supplies a new ActivityTracker each time a() is called. Application uses the shared INSTANCE.
 */
final class ActivityTrackerProvider extends e_2 implements a_2<ActivityTracker> {

    public static final ActivityTrackerProvider INSTANCE = new ActivityTrackerProvider();

    ActivityTrackerProvider() {
        super(0);
    }

    @Override
    public final ActivityTracker a() {
        return new ActivityTracker();
    }
}
