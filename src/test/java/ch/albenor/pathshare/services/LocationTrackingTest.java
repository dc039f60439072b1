/*
 * Runs location tracking end to end under Robolectric against the REST stub: sign-up, session
 * creation and sharing, the app service starting LocationTracker in the foreground, a server
 * config switching accuracy, an activity recognition result, and a fused fix that must reach the
 * current user, the LocationHolder bus event and the upload. The second test maps each detected
 * activity type to the user's activity type. setUp sets the battery to 80 % and grants fine
 * location; tearDown stops the app service before the servers.
 */
package ch.albenor.pathshare.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.Host;
import ch.albenor.pathshare.helpers.EventBusHolder;
import ch.albenor.pathshare.sdk.location.*;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.session.SessionManager;
import ch.albenor.pathshare.wrappers.LocationHolder;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import server.RestServer;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {

    private LocationHolder marker;
    private Application app;

    /**
     * Keeps the last LocationHolder posted on EventBusHolder's bus.
     */
    @Subscribe
    public void onEvent(LocationHolder holder) {
        marker = holder;
    }

    @Before
    public void setUp() {
        StubServers.start();
        app = Application.getInstance();
        CurrentUser.getInstance().clear();
        SessionManager.Companion.getInstance().clearSession();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 80).putExtra("scale", 100).putExtra("status", 3));
        EventBusHolder.getEventBus().register(this);
    }

    @After
    public void tearDown() {
        EventBusHolder.getEventBus().unregister(this);
        app.getAppService().stop();
        StubServers.stop();
    }

    /** What Play services' activity recognition hands to the app's PendingIntent. */
    private static void recognise(int type) {
        // Puts a result with one detected activity at confidence 90 under the extra where Play
        // services places it, then runs ActivityReceiver's onHandleIntent on it at once.
        Intent result = new Intent(Application.getInstance(), ActivityReceiver.class).putExtra(
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, 90), System.currentTimeMillis(), 1));
        Robolectric.buildIntentService(ActivityReceiver.class, result).handleIntent();
    }

    @Test
    public void fixWhileSharingBecomesLatestLocationMarkerAndUploadWithSessionMode() throws Exception {
        CurrentUser user = CurrentUser.getInstance();
        user.setName("Ann");
        user.setEmail("ann@example.com");
        user.load(json -> {
            user.setPrivateToken(json.optString("private_token"));
            user.setPublicToken(json.optString("public_token"));
        }, error -> { });
        Host.await("sign-up", () -> user.getPrivateToken() != null);

        SessionManager session = SessionManager.Companion.getInstance();
        session.setName("Walk");
        session.setDuration(30);
        SessionApi api = new SessionApi(session);
        api.createSession(api::updateFromJson, error -> { });
        Host.await("session", () -> session.getExpiresAt() != null);
        // Its response is not awaited before the service starts.
        api.startSharing(response -> { }, error -> { });

        app.getAppService().start();
        // Robolectric records the start request without running the service, so the test builds
        // LocationTracker from the recorded intent and runs create and startCommand itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationTracker.class.getName(), started.getComponent().getClassName());
        ServiceController<LocationTracker> tracker =
                Robolectric.buildService(LocationTracker.class, started).create().startCommand(0, 1);
        // A foreground notification without a small icon would fail here.
        assertNotNull(shadowOf(tracker.get()).getLastForegroundNotification().getSmallIcon());

        // the session's config switches tracking to "low"
        StubServers.rest().configureAccuracy(session.getToken(), "low");
        api.refresh();
        Host.await("config", () -> app.getAppService().getClient().getTrackingMode() == TrackingMode.APPROXIMATE);
        assertEquals(AccuracyMode.LOW, app.getAppService().getClient().getAccuracyMode());

        recognise(DetectedActivity.IN_VEHICLE);
        assertEquals("transport", user.getActivityType());

        Location fix = new Location("fused");
        fix.setLatitude(47.3769);
        fix.setLongitude(8.5417);
        fix.setAccuracy(12f);
        // 5 m/s times 3.6 is the 18.0 km/h expected in the upload.
        fix.setSpeed(5f); // 18 km/h
        fix.setBearing(90f);
        fix.setTime(System.currentTimeMillis());
        tracker.get().getLocationCallback().onLocationResult(LocationResult.create(List.of(fix)));

        // The same Location object, not a copy, reaches the current user and the bus event.
        assertSame(fix, user.getLatestLocation().getLocation());
        assertSame(fix, marker.getLocation().getLocation());
        Host.await("upload", () -> StubServers.rest().lastLocation() != null);
        RestServer.Location sent = StubServers.rest().lastLocation();
        // Expected: the fix's coordinates, 12.0 m accuracy, 18.0 km/h, course 90.0, transport from
        // the IN_VEHICLE result, low from the config and 80 from the battery broadcast in setUp.
        assertEquals("47.3769 8.5417 12.0 18.0 90.0 transport low 80", sent.getLatitude() + " " + sent.getLongitude()
                + " " + sent.getAccuracy() + " " + sent.getSpeedKmh() + " " + sent.getCourse() + " "
                + sent.getActivityType() + " " + sent.getAccuracyMode() + " " + sent.getBatteryPercentage());

        // Stopping the app service must issue a stop for LocationTracker; the controller is then
        // destroyed by hand.
        app.getAppService().stop();
        assertEquals(LocationTracker.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        tracker.destroy();
    }

    @Test
    public void detectedActivitiesMapToTheUsersActivityType() {
        // Called only for its effect; the returned service is not used.
        app.getAppService();
        // DetectedActivity types: IN_VEHICLE 0, ON_BICYCLE 1, ON_FOOT 2, STILL 3, UNKNOWN 4, TILTING 5,
        // (6 unlisted), WALKING 7, RUNNING 8
        String[] expected = {"transport", "cycle", "walk", "still", null, "still", null, "walk", "run"};
        // Types 4 (UNKNOWN) and 6 leave the activity type null, and TILTING counts as still.
        for (int type = 0; type < expected.length; type++) {
            recognise(type);
            assertEquals("type " + type, expected[type], CurrentUser.getInstance().getActivityType());
        }
        recognise(DetectedActivity.RUNNING);
        // An intent without a result is ignored, so the type stays run.
        Robolectric.buildIntentService(ActivityReceiver.class, new Intent()).handleIntent();
        assertEquals("run", CurrentUser.getInstance().getActivityType());
    }
}
