/*
 * Turns each location callback into a LocationEvent on the shared bus; LocationTracker calls it
 * directly.
 */
package ch.albenor.pathshare.sdk.location;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

public final class LocationUpdateListener implements LocationListener {
    @Override
    public void onLocationChanged(Location location) {
        EventBusProvider.getEventBus().post(new LocationEvent(location));
    }
}
