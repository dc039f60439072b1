/*
 * Five fixed location-request profiles, each bundling a fused-location priority, a request
 * interval, a fastest interval, a minimum movement, a separate activity interval and two strings;
 * the getters only read these back, so a profile's settings change here.
 */
package ch.albenor.pathshare.sdk.location;

import com.google.android.gms.location.LocationRequest;

/**
 * Location request settings chosen by AccuracyController. Intervals are in milliseconds and the
 * smallest displacement in metres. The value is what the server receives as accuracy_mode.
 */
public enum AccuracyMode {
    /**
     * HIGH asks for a fix every 5000 ms, accepts them as often as every 2000 ms, and only after 5
     * metres of movement.
     */
    HIGH(LocationRequest.PRIORITY_HIGH_ACCURACY, 5000, 2000, 5.0f, 10000, "high", "high"),
    MEDIUM(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, 15000, 5000, 20.0f, 30000, "medium", "medium"),
    LOW(LocationRequest.PRIORITY_LOW_POWER, 60000, 30000, 100.0f, 60000, "low", "low"),
    /**
     * ECO shares LOW's low-power priority and differs only in longer intervals and a 250-metre
     * displacement.
     */
    ECO(LocationRequest.PRIORITY_LOW_POWER, 300000, 60000, 250.0f, 120000, "eco", "eco"),
    /**
     * CHARGING has the shortest intervals and a displacement of 0.0, so fixes are not held back by
     * distance.
     */
    CHARGING(LocationRequest.PRIORITY_HIGH_ACCURACY, 2000, 1000, 0.0f, 5000, "charging", "charging");

    private final int priority;
    private final long interval;
    private final long fastestInterval;
    private final float smallestDisplacement;
    private final long activityInterval;
    private final String label;
    private final String value;

    AccuracyMode(int priority, long interval, long fastestInterval, float smallestDisplacement,
                 long activityInterval, String label, String value) {
        this.priority = priority;
        this.interval = interval;
        this.fastestInterval = fastestInterval;
        this.smallestDisplacement = smallestDisplacement;
        this.activityInterval = activityInterval;
        this.label = label;
        this.value = value;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    public long getActivityInterval() {
        return activityInterval;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
