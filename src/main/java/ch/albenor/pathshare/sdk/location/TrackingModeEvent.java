/*
 * Bus message carrying a newly set tracking mode to AccuracyController.
 */
package ch.albenor.pathshare.sdk.location;

class TrackingModeEvent {
    private final TrackingMode mode;

    public TrackingModeEvent(TrackingMode mode) {
        this.mode = mode;
    }

    public TrackingMode getMode() {
        return mode;
    }
}
