package ch.albenor.pathshare.helpers;

import ch.albenor.pathshare.sdk.location.TrackingMode;

public final class AccuracyModeParser {

    /**
     * Matching is case-sensitive, and a null argument throws NullPointerException.
     */
    public static final TrackingMode parseAccuracy(String desiredAccuracyMode) {

        // The hash only narrows the case, and equals confirms it, because different strings can
        // share a hash. Any unknown value, including one whose hash collides with a listed case,
        // falls back to ACCURATE.
        switch (desiredAccuracyMode.hashCode()) {

            case -1078030475:
                if (desiredAccuracyMode.equals("medium")) {
                    return TrackingMode.MEDIUM;
                }

                return TrackingMode.ACCURATE;

            case 3005871:
                if (desiredAccuracyMode.equals("auto")) {
                    return TrackingMode.SMART;
                }

                return TrackingMode.ACCURATE;

            case 107348:
                if (desiredAccuracyMode.equals("low")) {
                    return TrackingMode.APPROXIMATE;
                }

                return TrackingMode.ACCURATE;

            case 100241:
                if (desiredAccuracyMode.equals("eco")) {
                    return TrackingMode.ECO;
                }

                return TrackingMode.ACCURATE;

            case 3202466:
                if (desiredAccuracyMode.equals("high")) {
                    return TrackingMode.ACCURATE;
                }

                return TrackingMode.ACCURATE;

            default:
                return TrackingMode.ACCURATE;
        }
    }
}
