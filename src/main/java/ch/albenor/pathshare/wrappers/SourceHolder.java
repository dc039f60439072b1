package ch.albenor.pathshare.wrappers;

import ch.albenor.pathshare.sdk.location.TrackingMode;

/**
 * Holds one tracking mode fixed at construction; null is not rejected.
 */
public class SourceHolder {
    
    private final TrackingMode source;
    
    public SourceHolder(TrackingMode source) {
        this.source = source;
    }
    
    public TrackingMode getSource() {
        return source;
    }
}
