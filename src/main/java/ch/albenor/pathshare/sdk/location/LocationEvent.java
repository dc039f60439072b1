/*
 * Bus message carrying one location fix to AccuracyController's handler.
 */
package ch.albenor.pathshare.sdk.location;

import android.location.Location;

class LocationEvent {
    private final Location location;

    public LocationEvent(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
