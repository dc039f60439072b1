/*
 * Listens on the SDK event bus for activity detections and raw location events, and forwards the
 * results to the listeners held in the tracking config. The constructor registers the instance, so
 * events can arrive as soon as it is built. Each activity event replaces the stored activity and
 * is pushed at once. Each location event is combined with the stored activity and the current
 * battery state, filtered by isAcceptable, and stored and pushed only if it passes. A location
 * that arrives before any activity event carries a null activity.
 */
package ch.albenor.pathshare.sdk.location;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

public final class LocationUpdater {

    private final LocationTrackingManager.TrackingConfig config;
    private ActivityDetection currentActivity;
    private TrackedLocation lastLocation;

    public LocationUpdater(LocationTrackingManager.TrackingConfig config) {
        this.config = config;
        EventBusProvider.getEventBus().register(this);
    }

    /**
     * Reads the listener from the config on every call, so a listener that is not set simply drops
     * the update.
     */
    private void pushActivity() {
        if (getActivityListener() == null) {
            return;
        }
        getActivityListener().onActivityDetected(getCurrentActivity());
    }

    private void pushLocation() {
        if (getLocationCallback() == null) {
            return;
        }
        getLocationCallback().onTrackedLocation(getLastLocation());
    }

    private ActivityDetection getCurrentActivity() {
        return currentActivity;
    }

    private ActivityListener getActivityListener() {
        return getConfig().getActivityListener();
    }

    private LocationTrackingManager.TrackingConfig getConfig() {
        return config;
    }

    private TrackedLocation getLastLocation() {
        return lastLocation;
    }

    private TrackedLocationListener getLocationCallback() {
        return getConfig().getLocationListener();
    }

    /**
     * The first location is always accepted. After that, a location passes only if its accuracy is
     * at most the config's fastest interval and its age is at most the config's interval. Age is
     * truncated to whole seconds, so 12,500 ms old counts as 12 and fails an interval of 10. A
     * timestamp in the future gives a negative age, which passes the age check.
     */
    private Boolean isAcceptable(TrackedLocation location) {
        Long ageSeconds = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - location.getTimestamp());

        if (getLastLocation() == null) {
            return true;
        } else if (location.getAccuracy() <= getConfig().getFastestInterval() && ageSeconds <= getConfig().getInterval()) {
            return true;
        }

        return false;
    }

    @Subscribe
    public void onEvent(DetectedActivityHolder activityHolder) {
        currentActivity = ActivityDetection.wrap(activityHolder.getActivity());
        pushActivity();
    }

    @Subscribe
    public void onEvent(LocationEvent locationEvent) {
        BatteryState batteryState = BatteryState.read(getConfig().getContext());
        // The battery state is read per event, so each stored location carries the state at the
        // time it was received.
        TrackedLocation location = TrackedLocation.of(locationEvent.getLocation(), getCurrentActivity(), batteryState);
        if (!isAcceptable(location)) {
            return;
        }

        lastLocation = location;
        pushLocation();
    }
}
