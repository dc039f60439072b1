package ch.albenor.pathshare.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.albenor.pathshare.Application;

import ch.albenor.pathshare.Host;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.SessionTokenStack;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.session.SessionManager;

import ch.albenor.pathshare.services.ExpiryAlarmReceiver;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.RestServer;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {

    private RestServer rest;
    private final List<ActivityController<SessionActivity>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        StubServers.start();
        rest = StubServers.rest();
        CurrentUser.getInstance().clear();
        SessionManager.Companion.getInstance().clearSession();
        while (SessionTokenStack.INSTANCE.peek() != null) {
            SessionTokenStack.INSTANCE.pop();
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<SessionActivity> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        StubServers.stop();
    }

    /** Another user's request, straight to the stub server. */
    private static JSONObject call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089/api/v2" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("X-User-Token", token);
        }
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A session created by another user; returns its short token. */
    private static String othersSession(String name) throws Exception {
        String creator = call("POST", "/user", null, "{\"user\":{\"name\":\"Bob\"}}").getString("private_token");
        long fiveMinutesAgo = System.currentTimeMillis() / 1000 - 300;
        call("PUT", "/user/locations", creator, "{\"locations\":[{\"latitude\":47.1,\"longitude\":8.5,"
                + "\"accuracy\":12,\"speed\":36,\"activity_type\":\"walk\",\"recorded_at\":" + fiveMinutesAgo + "}]}");
        return call("POST", "/sessions", creator, "{\"session\":{\"name\":\"" + name + "\",\"duration\":60}}")
                .getString("token").substring(0, 6);
    }

    private ActivityController<SessionActivity> open(String shortToken) {
        Intent intent = new Intent(app(), SessionActivity.class).putExtra("session_token", shortToken);
        ActivityController<SessionActivity> controller = Robolectric.buildActivity(SessionActivity.class, intent);
        controllers.add(controller);
        return controller.setup();
    }

    @Test
    public void newTokenJoinsStartsSharingAndShowsTheSession() throws Exception {
        SessionSetupActivityTest.signUp("Ann");
        String token = othersSession("Walk");
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "org.chat";
        chat.activityInfo.name = "org.chat.Send";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.activityInfo.applicationInfo.packageName = "org.chat";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        SessionActivity screen = join(token);

        assertEquals(rest.session(token).getToken(), SessionManager.Companion.getInstance().getToken());
        assertEquals("Walk", screen.getSupportActionBar().getTitle().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:59", screen.getSupportActionBar().getSubtitle().toString());

        screen.findViewById(R.id.default_activity_button).performClick();
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("org.chat", shared.getComponent().getPackageName());
        assertEquals("Follow my location live in \"Walk\": http://localhost:8089/" + token,
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerListsSessionThenUsersAndItsSwitchTogglesSharing() throws Exception {
        SessionSetupActivityTest.signUp("Ann");
        String token = othersSession("Walk");
        SessionActivity screen = join(token);
        String me = CurrentUser.getInstance().getPublicToken();

        ListView list = (ListView) screen.getSupportFragmentManager()
                .findFragmentById(R.id.session_navigation_drawer).getView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Participants (2)", text(row(list, 0), R.id.details_text));
        View mine = row(list, 1);
        assertEquals("Ann", text(mine, R.id.name_text));
        assertEquals("Locating\u2026", text(mine, R.id.details_text));
        View others = row(list, 2);
        assertEquals("Bob", text(others, R.id.name_text));
        assertEquals("36 km/h \u00b7 12 m", text(others, R.id.details_text));
        assertEquals("5 minutes ago", text(others, R.id.last_update_text));

        CompoundButton sharing = mine.findViewById(R.id.sharing_toggle);
        assertTrue(sharing.isChecked());
        sharing.performClick();
        Host.await("stopped", () -> !rest.session(token).isSharingLocation(me));
        sharing.performClick();
        Host.await("started", () -> rest.session(token).isSharingLocation(me));
    }

    @Test
    public void leaveAsksSendsLeaveAndCloses() throws Exception {
        SessionSetupActivityTest.signUp("Ann");
        String token = othersSession("Walk");
        SessionActivity screen = join(token);

        screen.onBackPressed();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.session_leave_title), ask.getTitleView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();

        Host.await("closed", screen::isFinishing);
        assertFalse(rest.session(token).getMemberTokens().contains(CurrentUser.getInstance().getPublicToken()));
        assertFalse(SessionManager.Companion.getInstance().hasSessionToken());
    }

    @Test
    public void linkToAnotherSessionAsksThenLeavesAndJoinsTheQueuedOne() throws Exception {
        SessionSetupActivityTest.signUp("Ann");
        String held = othersSession("Walk");
        String next = othersSession("Ride");
        join(held);
        controllers.get(0).pause().stop().destroy();

        SessionActivity screen = open(next).get();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.session_join_new_title), ask.getTitleView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();

        String me = CurrentUser.getInstance().getPublicToken();
        Host.await("joined next", () -> rest.session(next).isSharingLocation(me));
        assertFalse(rest.session(held).getMemberTokens().contains(me));
        assertEquals(rest.session(next).getToken(), SessionManager.Companion.getInstance().getToken());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void expiredSessionShowsItsMessageAndCloses() throws Exception {
        SessionSetupActivityTest.signUp("Ann");
        String token = othersSession("Old");
        rest.expire(token);
        SessionActivity screen = open(token).get();
        Host.await("closed", screen::isFinishing);
        assertEquals(screen.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullSessionShowsItsMessageAndCloses() throws Exception {
        SessionSetupActivityTest.signUp("Ann");
        String token = othersSession("Full");
        rest.setMaxUsers(1);
        SessionActivity screen = open(token).get();
        Host.await("closed", screen::isFinishing);
        assertEquals(screen.getString(R.string.session_error_too_many_users), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationPermissionIsRequestedAndItsAnswerHandled() throws Exception {
        SessionSetupActivityTest.signUp("Ann");
        SessionActivity screen = join(othersSession("Walk"));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.permission_access_fine_location_denied), ShadowToast.getTextOfLatestToast());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Application.getInstance().getAppService().getClient().isRunning());
    }

    @Test
    public void followTogglesChangeAndStoreTheMapState() throws Exception {
        SessionSetupActivityTest.signUp("Ann");
        SessionActivity screen = join(othersSession("Walk"));
        SharedPreferences view = app().getSharedPreferences("session_view", 0);

        screen.findViewById(R.id.toggle_all_locations).performClick();
        assertTrue(view.getBoolean("follow_all", false));
        screen.findViewById(R.id.toggle_my_location).performClick();
        assertTrue(view.getBoolean("follow_me", false));
        assertFalse(view.getBoolean("follow_all", true));
        screen.findViewById(R.id.toggle_my_location).performClick();
        assertFalse(view.getBoolean("follow_me", true));
    }

    @Test
    public void statusBroadcastsMakeTheScreenRecheckLocationAndNetwork() throws Exception {
        SessionSetupActivityTest.signUp("Ann");
        join(othersSession("Walk"));
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        Host.await("no location", () -> "Location is turned off.".equals(snackbarText()));

        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.await("no network", () -> "Location is turned off. No network connection.".equals(snackbarText()));
    }

    @Test
    public void sharingShowsProgressAndTheExpiryAlarmEndsTheSession() throws Exception {
        SessionSetupActivityTest.signUp("Ann");
        String token = othersSession("Walk");
        SessionActivity screen = join(token);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(notifications).getNotification(1);
        assertEquals("00:59", shadowOf(progress).getContentText().toString());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(rest.session(token).getExpiresAt().getTime(), alarm.triggerAtTime);

        long settled = System.currentTimeMillis() + 1000;
        Host.await("the screen's start-up requests", () -> System.currentTimeMillis() > settled);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(ExpiryAlarmReceiver.class, fired).create().startCommand(0, 1);
        Host.await("closed", screen::isFinishing);
        assertEquals(screen.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
        assertEquals("The session has expired.",
                shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
        assertFalse(SessionManager.Companion.getInstance().hasSessionToken());
        assertFalse(Application.getInstance().getAppService().getClient().isRunning());
    }

    private SessionActivity join(String token) throws Exception {
        SessionActivity screen = open(token).get();
        String me = CurrentUser.getInstance().getPublicToken();
        Host.await("sharing", () -> rest.session(token).isSharingLocation(me));
        Host.await("title", () -> screen.getSupportActionBar().getTitle() != null
                && !"Pathshare".contentEquals(screen.getSupportActionBar().getTitle()));
        return screen;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String snackbarText() {
        Snackbar bar = SnackbarManager.getCurrentSnackbar();
        return bar == null || !bar.isShowing() ? null : bar.getText().toString();
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
