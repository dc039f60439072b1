/*
 * Callback for one ActivityDetection; TrackingConfig stores a single implementation.
 */
package ch.albenor.pathshare.sdk.location;

public interface ActivityListener {
    void onActivityDetected(ActivityDetection activity);
}
