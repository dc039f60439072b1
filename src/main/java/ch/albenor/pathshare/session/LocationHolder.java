/*
 * Wraps an Android Location and converts it to a Maps LatLng. toLatLng reads the location
 * directly, and hasLocation tells callers whether there is one to read.
 */
package ch.albenor.pathshare.session;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class LocationHolder {
    private Location location;

    public LocationHolder(String provider, Location location) {
        this.location = location;
    }

    private Location getLocation() {
        return this.location;
    }

    public LatLng toLatLng() {
        return new LatLng(
                location.getLatitude(),
                location.getLongitude()
        );
    }

    public boolean hasLocation() {
        return (getLocation() != null);
    }
}
