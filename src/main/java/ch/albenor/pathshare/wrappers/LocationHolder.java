/*
 * Holds one TrackedLocation, fixed at construction and returned unchanged by its getter.
 */
package ch.albenor.pathshare.wrappers;

import ch.albenor.pathshare.sdk.location.TrackedLocation;

public class LocationHolder {
    
    private final TrackedLocation location;
    
    public LocationHolder(TrackedLocation location) {
        this.location = location;
    }
    
    public TrackedLocation getLocation() {
        return location;
    }
}
