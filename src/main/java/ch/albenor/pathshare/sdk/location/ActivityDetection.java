/*
 * Wraps a Play services DetectedActivity and translates its type into this package's ActivityType.
 * Instances come only from the package-level wrap factory, because the constructor is private, and
 * the wrapped value may be null.
 */
package ch.albenor.pathshare.sdk.location;

import com.google.android.gms.location.DetectedActivity;

public final class ActivityDetection {
    private final DetectedActivity activity;

    private ActivityDetection(DetectedActivity activity) {
        this.activity = activity;
    }

    static ActivityDetection wrap(DetectedActivity activity) {
        return new ActivityDetection(activity);
    }

    public DetectedActivity getActivity() {
        return activity;
    }

    public ActivityType getActivityType() {
        if (getActivity() == null) {
            return ActivityType.UNKNOWN;
        }

        // Both ON_FOOT and WALKING map to WALKING. UNKNOWN, any type not listed and a null
        // activity all yield UNKNOWN.
        switch (getActivity().getType()) {
            case DetectedActivity.IN_VEHICLE:
                return ActivityType.TRANSPORT;
            case DetectedActivity.ON_BICYCLE:
                return ActivityType.CYCLING;

            case DetectedActivity.ON_FOOT:
                return ActivityType.WALKING;

            case DetectedActivity.RUNNING:
                return ActivityType.RUNNING;

            case DetectedActivity.STILL:
                return ActivityType.STILL;

            case DetectedActivity.TILTING:
                return ActivityType.TILTING;

            case DetectedActivity.UNKNOWN:
                return ActivityType.UNKNOWN;

            case DetectedActivity.WALKING:
                return ActivityType.WALKING;

            default:
                return ActivityType.UNKNOWN;
        }
    }
}
