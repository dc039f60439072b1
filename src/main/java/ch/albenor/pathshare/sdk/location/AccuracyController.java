/*
 * Chooses the location accuracy mode and posts each change as an AccuracyEvent on the shared bus.
 * After register(), location, charging and tracking-mode events each pass a wanted mode through
 * resolveMode, which narrows it to what the battery level and charging state allow. Location and
 * charging events change the mode only in SMART tracking, while a tracking-mode event always
 * applies its result. All handlers share the current mode, last location, charging flag and
 * tracking mode held in fields.
 */
package ch.albenor.pathshare.sdk.location;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;

public final class AccuracyController {
    // 7 km/h and 60 km/h in m/s
    private static final Double WALKING_SPEED_THRESHOLD = 7 * 1000.0 / 3600.0;
    private static final Double DRIVING_SPEED_THRESHOLD = 60 * 1000.0 / 3600.0;
    /**
     * Battery percentages are compared with strict less-than, so 19 is low and 9 is critical,
     * while 20 and 10 are not; critical always implies low.
     */
    private static final Integer LOW_BATTERY_THRESHOLD = 20;
    private static final Integer CRITICAL_BATTERY_THRESHOLD = 10;
    private final Context context;
    private AccuracyMode accuracyMode;
    /**
     * Starts false and changes only through ChargingEvent, so a device already charging at
     * construction is not treated as charging until the first event arrives.
     */
    private boolean charging;
    private Location location;
    private TrackingMode trackingMode;

    public AccuracyController(Context context, LocationTrackingManager.TrackingConfig config) {
        this.context = context;
        this.trackingMode = config.getTrackingMode();
    }

    public static AccuracyMode initialMode(Context context) {
        return BatteryUtils.isDeviceCharging(context) ? AccuracyMode.CHARGING : AccuracyMode.HIGH;
    }

    /**
     * Keeps the wanted mode if the battery state allows it, else takes the first allowed one.
     * Example: wanting HIGH at 15% leaves [MEDIUM, LOW] and gives MEDIUM; at 5% only [LOW]
     * remains.
     */
    private AccuracyMode resolveMode(AccuracyMode desiredMode) {
        ArrayList<AccuracyMode> modes = allowedModes(desiredMode);
        return modes.contains(desiredMode) ? desiredMode : modes.get(0);
    }

    /**
     * Builds a fresh list on each call because entries are removed from it. The list is never
     * empty: ECO is never removed, critical battery still leaves LOW, and charging replaces
     * everything, ECO included, with CHARGING alone, so resolveMode's get(0) always finds an
     * entry.
     */
    private ArrayList<AccuracyMode> allowedModes(AccuracyMode desiredMode) {
        ArrayList<AccuracyMode> modes;
        if (desiredMode.equals(AccuracyMode.ECO)) {
            modes = new ArrayList(Arrays.asList(AccuracyMode.ECO));
        } else {
            modes = allModes();
        }

        if (isLowBattery()) {
            modes.remove(AccuracyMode.HIGH);
        }

        if (isCriticalBattery()) {
            modes.remove(AccuracyMode.MEDIUM);
        }

        if (isCharging()) {
            modes = new ArrayList(Arrays.asList(AccuracyMode.CHARGING));
        }
        return modes;
    }

    private ArrayList<AccuracyMode> allModes() {
        return new ArrayList(Arrays.asList(AccuracyMode.HIGH, AccuracyMode.MEDIUM, AccuracyMode.LOW));
    }

    /**
     * With no location or no speed it asks for HIGH. Example: 5 m/s is above about 1.94 but not
     * above about 16.67, so the result is MEDIUM.
     */
    private AccuracyMode modeForSpeed(Location location) {
        if (location != null && location.hasSpeed()) {
            if (location.getSpeed() <= WALKING_SPEED_THRESHOLD) {
                return AccuracyMode.HIGH;
            } else if (location.getSpeed() <= DRIVING_SPEED_THRESHOLD) {
                return AccuracyMode.MEDIUM;
            } else {
                return AccuracyMode.LOW;
            }
        } else {
            return AccuracyMode.HIGH;
        }
    }

    private Context getContext() {
        return context;
    }

    private Location getLocation() {
        return location;
    }

    private Boolean isSmartTracking() {
        return getTrackingMode() == TrackingMode.SMART;
    }

    private Boolean isCharging() {
        return charging;
    }

    private Boolean isCriticalBattery() {
        return BatteryUtils.getBatteryLevel(getContext()) < CRITICAL_BATTERY_THRESHOLD;
    }

    private Boolean isLowBattery() {
        return BatteryUtils.getBatteryLevel(getContext()) < LOW_BATTERY_THRESHOLD;
    }

    private void notifyAccuracyChanged() {
        EventBusProvider.getEventBus().post(new AccuracyEvent(getAccuracyMode()));
    }

    private void reevaluate(Boolean force) {
        updateAccuracy(getLocation(), force);
    }

    private void setAccuracyMode(AccuracyMode accuracyMode) {
        if (this.accuracyMode == accuracyMode) {
            return;
        }

        Log.d(
                "Accuracy Mode",
                (this.accuracyMode != null ? this.accuracyMode.getLabel().toUpperCase() : "") + " => " + accuracyMode.getLabel().toUpperCase()
        );
        this.accuracyMode = accuracyMode;
        notifyAccuracyChanged();
    }

    private void setTrackingMode(TrackingMode mode) {
        this.trackingMode = mode;
    }

    private void setCharging(boolean charging) {
        this.charging = charging;
    }

    private void setLocation(Location location) {
        this.location = location;
    }

    private Boolean isSmartMode() {
        return isSmartTracking();
    }

    private void onLocationUpdate(Location location) {
        updateAccuracy(location, false);
    }

    private void updateAccuracy(Location location, Boolean force) {
        setLocation(location);
        AccuracyMode mode = resolveMode(modeForSpeed(location));
        // The location is stored even outside SMART tracking, but the mode stays unless force is
        // set; reevaluate after a charging change passes false, so that change also applies only
        // in SMART.
        if (force || isSmartMode()) {
            setAccuracyMode(mode);
        }
    }

    /**
     * Fills a missing mode from initialMode by direct assignment, so this first value is never
     * posted as an AccuracyEvent.
     */
    AccuracyMode getAccuracyMode() {
        if (accuracyMode == null) {
            accuracyMode = initialMode(getContext());
        }
        return accuracyMode;
    }

    TrackingMode getTrackingMode() {
        return trackingMode;
    }

    @Subscribe
    public void onEvent(LocationEvent event) {
        onLocationUpdate(event.getLocation());
    }

    @Subscribe
    public void onEvent(ChargingEvent event) {
        setCharging(event.isCharging());
        reevaluate(false);
    }

    @Subscribe
    public void onEvent(TrackingModeEvent event) {
        TrackingMode mode = event.getMode();
        setTrackingMode(mode);
        AccuracyMode desiredMode;
        // ACCURATE and any unlisted mode fall to HIGH, and SMART derives its wish from the speed
        // of the last stored location.
        switch (mode) {
            case SMART:
                desiredMode = modeForSpeed(getLocation());
                break;
            case MEDIUM:
                desiredMode = AccuracyMode.MEDIUM;
                break;
            case APPROXIMATE:
                desiredMode = AccuracyMode.LOW;
                break;
            case ECO:
                desiredMode = AccuracyMode.ECO;
                break;
            default:
                desiredMode = AccuracyMode.HIGH;
        }
        setAccuracyMode(resolveMode(desiredMode));
    }

    public void register() {
        EventBusProvider.getEventBus().register(this);
    }

    public void unregister() {
        EventBusProvider.getEventBus().unregister(this);
    }
}
