/*
 * Holds one TrackingMode value, fixed at construction and returned unchanged by its getter.
 */
package ch.albenor.pathshare.wrappers;

import ch.albenor.pathshare.sdk.location.TrackingMode;

public class SourceHolder {
    
    private final TrackingMode trackingMode;
    
    public SourceHolder(TrackingMode trackingMode) {
        this.trackingMode = trackingMode;
    }
    
    public TrackingMode getTrackingMode() {
        return trackingMode;
    }
}
