/*
 * Maps the accuracy-mode strings "medium", "auto", "low", "eco" and "high" to TrackingMode values,
 * with ACCURATE as the default.
 */
package ch.albenor.pathshare.helpers;

import ch.albenor.pathshare.sdk.location.TrackingMode;

public final class AccuracyModeParser {

    /**
     * A null argument throws NullPointerException, because a switch on a String dereferences it.
     * Matching is case-sensitive, so "High" reaches the default and returns ACCURATE.
     */
    public static final TrackingMode parseAccuracy(String desiredAccuracyMode) {

        // Any unknown value falls back to ACCURATE.
        switch (desiredAccuracyMode) {

            case "medium":
                return TrackingMode.MEDIUM;

            case "auto":
                return TrackingMode.SMART;

            case "low":
                return TrackingMode.APPROXIMATE;

            case "eco":
                return TrackingMode.ECO;

            case "high":
                return TrackingMode.ACCURATE;

            default:
                return TrackingMode.ACCURATE;
        }
    }
}
