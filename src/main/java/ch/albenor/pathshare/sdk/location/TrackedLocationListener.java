/*
 * Callback receiving each TrackedLocation; TrackingConfig stores one implementation.
 */
package ch.albenor.pathshare.sdk.location;

public interface TrackedLocationListener {
    void onTrackedLocation(TrackedLocation location);
}
