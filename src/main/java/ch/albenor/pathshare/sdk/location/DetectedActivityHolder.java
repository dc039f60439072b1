/*
 * Immutable holder for one Play services DetectedActivity, set once at construction.
 */
package ch.albenor.pathshare.sdk.location;

import com.google.android.gms.location.DetectedActivity;

class DetectedActivityHolder {
    private final DetectedActivity activity;

    public DetectedActivityHolder(DetectedActivity activity) {
        this.activity = activity;
    }

    public DetectedActivity getActivity() {
        return activity;
    }
}
