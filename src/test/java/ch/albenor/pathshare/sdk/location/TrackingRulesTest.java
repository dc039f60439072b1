/*
 * Drives AccuracyController and LocationUpdater directly with hand-made location, charging and
 * tracking-mode events, with the battery level set through a sticky battery broadcast. The first
 * test checks the accuracy mode after each event and the modes posted on the shared bus; the
 * second checks which fixes the updater hands to its listener.
 */
package ch.albenor.pathshare.sdk.location;

import static ch.albenor.pathshare.sdk.location.AccuracyMode.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<AccuracyMode> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(AccuracyEvent event) {
        posted.add(event.getAccuracy());
    }

    /**
     * Level over a scale of 100, so the percent passed is the battery percentage the code reads.
     */
    private void battery(int percent) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", percent).putExtra("scale", 100).putExtra("status", 3));
    }

    /**
     * A null speed leaves the Location without speed; the age is subtracted from now to set the
     * fix time.
     */
    private static LocationEvent fix(Float speed, float accuracy, long ageMillis) {
        Location location = new Location("fused");
        if (speed != null) {
            location.setSpeed(speed);
        }
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return new LocationEvent(location);
    }

    private LocationTrackingManager.TrackingConfig config() {
        LocationTrackingManager.TrackingConfig config = new LocationTrackingManager.TrackingConfig();
        config.setContext(context); // tracking mode SMART
        return config;
    }

    /**
     * Any event that is not a location or charging event is cast to TrackingMode, so other types
     * throw.
     */
    private static AccuracyMode after(AccuracyController controller, Object event) {
        if (event instanceof LocationEvent) {
            controller.onEvent((LocationEvent) event);
        } else if (event instanceof ChargingEvent) {
            controller.onEvent((ChargingEvent) event);
        } else {
            controller.onEvent(new TrackingModeEvent((TrackingMode) event));
        }
        return controller.getAccuracyMode();
    }

    @Test
    public void accuracyModeFollowsSpeedBatteryChargingAndTrackingMode() {
        battery(80);
        AccuracyController c = new AccuracyController(context, config());
        EventBusProvider.getEventBus().register(this);
        try {
            // At 80 % battery under SMART: 10 m/s gives MEDIUM, 1.94 m/s (about 7 km/h) HIGH, 30
            // m/s LOW and a fix without speed HIGH.
            assertEquals(MEDIUM, after(c, fix(10f, 5, 0)));
            assertEquals(HIGH, after(c, fix(1.94f, 5, 0))); // 7 km/h, inclusive
            assertEquals(LOW, after(c, fix(30f, 5, 0)));
            assertEquals(HIGH, after(c, fix(null, 5, 0)));
            // Each of the four changes was posted on the bus exactly once, in order.
            assertEquals(List.of(MEDIUM, HIGH, LOW, HIGH), posted);
            battery(15);
            // The same slow fix gives MEDIUM at 15 % and LOW at 5 %, so low battery caps the mode.
            assertEquals(MEDIUM, after(c, fix(1f, 5, 0)));
            battery(5);
            assertEquals(LOW, after(c, fix(1f, 5, 0)));

            assertEquals(CHARGING, after(c, new ChargingEvent(true)));
            // While charging, a switch to ECO tracking still leaves CHARGING; ECO applies once
            // charging ends.
            assertEquals(CHARGING, after(c, TrackingMode.ECO));
            after(c, new ChargingEvent(false));
            assertEquals(ECO, after(c, TrackingMode.ECO));
            assertEquals(ECO, after(c, fix(30f, 5, 0))); // only SMART follows fixes
            battery(80);
            assertEquals(LOW, after(c, TrackingMode.APPROXIMATE));
            assertEquals(HIGH, after(c, TrackingMode.ACCURATE));
            // Back on SMART the mode follows the last fix, the 30 m/s one, so LOW.
            assertEquals(LOW, after(c, TrackingMode.SMART)); // last fix was fast
        } finally {
            EventBusProvider.getEventBus().unregister(this);
        }
    }

    @Test
    public void firstFixIsAlwaysTakenLaterOnlyAccurateAndFreshOnes() {
        battery(42);
        List<TrackedLocation> taken = new ArrayList<>();
        LocationTrackingManager.TrackingConfig config = config();
        config.setFastestInterval(3000); // as LocationService: at most 3000 m off
        config.setInterval(10); // and at most 10 s old
        config.setLocationListener(taken::add);
        LocationUpdater updater = new LocationUpdater(config);
        try {
            // The first fix is taken although it is 5000 m off and 60 s old; the second fails on
            // accuracy, the third on age, the fourth passes, so two are taken.
            updater.onEvent(fix(1f, 5000, 60_000));
            updater.onEvent(fix(1f, 5000, 0));
            updater.onEvent(fix(1f, 20, 60_000));
            updater.onEvent(fix(1f, 20, 0));
            assertEquals(2, taken.size());
            // The taken fix carries the 42 % set by battery(42) above.
            assertEquals("20.0 42", taken.get(1).getAccuracy() + " " + taken.get(1).getBatteryState().getLevel());
        } finally {
            // The updater is unregistered so it receives no events from later tests.
            EventBusProvider.getEventBus().unregister(updater);
        }
    }
}
