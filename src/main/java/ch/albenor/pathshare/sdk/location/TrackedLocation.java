/*
 * Pairs an Android Location with an optional battery snapshot and exposes the location's fields
 * through delegating getters. Every getter except getLocation and getBatteryState reads the
 * wrapped Location, so a null location makes them throw.
 */
package ch.albenor.pathshare.sdk.location;

import android.location.Location;

import java.util.Date;

public final class TrackedLocation {
    private final BatteryState batteryState;
    private final Location location;

    private TrackedLocation(Location location, ActivityDetection activity, BatteryState batteryState) {
        this.location = location;
        this.batteryState = batteryState;
    }

    public static TrackedLocation of(Location location) {
        // The single-argument form leaves the battery snapshot null.
        return of(location, null, null);
    }

    public static TrackedLocation of(Location location, ActivityDetection activityDetection, BatteryState batteryState) {
        return new TrackedLocation(location, activityDetection, batteryState);
    }

    public Float getAccuracy() {
        return getLocation().getAccuracy();
    }

    public BatteryState getBatteryState() {
        return batteryState;
    }

    public Float getBearing() {
        return getLocation().getBearing();
    }

    public Date getDate() {
        // Location.getTime is milliseconds since the epoch, which is what Date expects.
        return new Date(getTimestamp());
    }

    public Double getLatitude() {
        return getLocation().getLatitude();
    }

    public Location getLocation() {
        return location;
    }

    public Double getLongitude() {
        return getLocation().getLongitude();
    }

    public Float getSpeed() {
        // Location reports 0 when it has no speed, so check hasSpeed first.
        return getLocation().getSpeed();
    }

    public Long getTimestamp() {
        return getLocation().getTime();
    }

    public Boolean hasSpeed() {
        return getLocation().hasSpeed();
    }
}
