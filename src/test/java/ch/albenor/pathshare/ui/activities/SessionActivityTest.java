/*
 * Drives the session screen end to end under Robolectric against the stub REST and relay servers.
 * Each test resets the servers and shared singletons through start and signs the current user up.
 * A second user then creates a session over plain HTTP with bobsSession, and the test opens it by
 * short token with open or join. Screens built by open are kept in screens so tearDown can close
 * those still alive before the servers stop. Assertions read server state through rest, the
 * session singleton, dialogs, toasts, notifications, alarms and stored preferences.
 */
package ch.albenor.pathshare.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.*;

import ch.albenor.pathshare.*;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.EventBusHolder;
import ch.albenor.pathshare.helpers.SessionTokenStack;
import ch.albenor.pathshare.services.ExpiryAlarmReceiver;
import ch.albenor.pathshare.session.*;

import com.afollestad.materialdialogs.*;
import com.nispok.snackbar.*;

import java.net.*;
import java.time.Duration;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import server.*;

@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {

    /**
     * Stub REST server handle returned by start, used to read and change server-side sessions.
     */
    private RestServer rest;
    /**
     * Every screen a test opened, in order; tearDown walks it to destroy the ones still alive.
     */
    private final List<ActivityController<SessionActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The reset runs before sign-up, so the new user's tokens land in an emptied CurrentUser.
        rest = start();
        SessionSetupActivityTest.signUp("Ann");
    }

    /** Fresh servers, the shared singletons emptied. */
    static RestServer start() {
        StubServers.start();
        // A new app bus: an event the last test's relay thread queued for a main-looper run that Robolectric
        // dropped would otherwise hold back every later one posted from another thread.
        ReflectionHelpers.setStaticField(EventBusHolder.class, "bus", null);
        CurrentUser.getInstance().clear();
        session().clearSession();
        // Pops until peek yields null, so no short token pushed by an earlier test is left on the
        // stack.
        while (SessionTokenStack.INSTANCE.peek() != null) {
            SessionTokenStack.INSTANCE.pop();
        }
        return StubServers.rest();
    }

    @After
    public void tearDown() {
        // Skips screens a test already destroyed, such as the first one in the link test, so each
        // lifecycle is ended once.
        screens.stream().filter(s -> !s.get().isDestroyed()).forEach(s -> s.pause().stop().destroy());
        StubServers.stop();
    }

    /** Another user's request, straight to the stub server. */
    private static JSONObject call(String method, String path, String token, String body) throws Exception {
        // Bypasses the app's own networking, so these requests act as a second user without
        // touching CurrentUser.
        var connection = (HttpURLConnection) new URL("http://localhost:8089/api/v2" + path).openConnection();
        connection.setRequestMethod(method);
        // The header carries the caller's private token; the sign-up call passes null since it has
        // none yet.
        connection.setRequestProperty("X-User-Token", token);
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes());
        // Reading the response sends the request; HttpURLConnection throws on an error status,
        // which fails the test at this point.
        return new JSONObject(new String(connection.getInputStream().readAllBytes()));
    }

    /** A session of Bob's, who shares a fix of five minutes ago at 36 km/h; returns its short token. */
    private static String bobsSession(String name) throws Exception {
        // The private_token from this sign-up authorizes the location upload and the session
        // creation below.
        String bob = call("POST", "/user", null, "{'user':{'name':'Bob'}}").getString("private_token");
        // Speed 36 and accuracy 12 appear in the drawer as "36 km/h · 12 m", and a timestamp of
        // now minus 300 seconds shows as "5 minutes ago".
        call("PUT", "/user/locations", bob, "{'locations':[{'latitude':47.1,'longitude':8.5,'accuracy':12,"
                + "'speed':36,'recorded_at':" + (System.currentTimeMillis() / 1000 - 300) + "}]}");
        // A 60-minute session, which the screen first shows as 00:59; the first six characters of
        // the full token form the short token that the app opens and links with.
        return call("POST", "/sessions", bob, "{'session':{'name':'" + name + "','duration':60}}")
                .getString("token").substring(0, 6);
    }

    private SessionActivity open(String shortToken) {
        // The screen reads the short token from the session_token extra.
        Intent intent = new Intent(app(), SessionActivity.class).putExtra("session_token", shortToken);
        // setup runs the activity through create, start and resume; the controller is kept for
        // tearDown.
        screens.add(Robolectric.buildActivity(SessionActivity.class, intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    private SessionActivity join(String token) throws Exception {
        SessionActivity screen = open(token);
        // Joining counts as done once the server lists this user as sharing, and the title check
        // waits for the session details to arrive. Only sessions named Walk can pass this wait.
        Host.await("sharing", () -> rest.session(token).isSharingLocation(me()));
        Host.await("title", () -> "Walk".equals(String.valueOf(screen.getSupportActionBar().getTitle())));
        return screen;
    }

    @Test
    public void newTokenJoinsSharesAndShowsTitleTimeAndShareText() throws Exception {
        // Registers an activity that accepts plain-text sends, so the share button has a target
        // and the started intent can be read back.
        ComponentName chat = new ComponentName("org.chat", "org.chat.Send");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(chat, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        String token = bobsSession("Walk");
        SessionActivity screen = join(token);

        // The app holds the full token, although the screen was opened with the six-character
        // short one.
        assertEquals(rest.session(token).getToken(), session().getToken());
        // One second of main-looper time moves the 60-minute countdown down to 00:59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:59", screen.getSupportActionBar().getSubtitle().toString());
        screen.findViewById(R.id.default_activity_button).performClick();
        // The share text quotes the session name and links with the short token.
        assertEquals("Follow my location live in \"Walk\": http://localhost:8089/" + token,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerListsSessionThenUsersAndItsSwitchTogglesSharing() throws Exception {
        String token = bobsSession("Walk");
        SessionActivity screen = join(token);
        ListView list = (ListView) screen.getSupportFragmentManager().findFragmentById(R.id.session_navigation_drawer).getView();
        // One header row plus one row per participant: 1 + 2 = 3.
        assertEquals(3, list.getCount());
        assertEquals("Participants (2)", text(list, 0, R.id.details_text));
        // Row 1 is the current user, who has no fix yet and so shows Locating….
        assertEquals("Ann Locating\u2026", text(list, 1, R.id.name_text) + " " + text(list, 1, R.id.details_text));
        assertEquals("Bob 36 km/h \u00b7 12 m 5 minutes ago", text(list, 2, R.id.name_text) + " "
                + text(list, 2, R.id.details_text) + " " + text(list, 2, R.id.last_update_text));

        // getView with no recycled view builds a fresh row for the current user; each click of its
        // switch changes sharing on the server, which is checked after every click.
        CompoundButton sharing = list.getAdapter().getView(1, null, list).findViewById(R.id.sharing_toggle);
        sharing.performClick();
        Host.await("stopped", () -> !rest.session(token).isSharingLocation(me()));
        sharing.performClick();
        Host.await("started", () -> rest.session(token).isSharingLocation(me()));
    }

    @Test
    public void leaveAsksSendsLeaveAndCloses() throws Exception {
        String token = bobsSession("Walk");
        SessionActivity screen = join(token);
        // Back asks for confirmation first; the screen closes only after the dialog is confirmed.
        screen.onBackPressed();
        confirm(R.string.session_leave_title);
        Host.await("closed", screen::isFinishing);
        assertFalse(rest.session(token).getMemberTokens().contains(me()));
        assertFalse(session().hasSessionToken());
        // Leaving also closes the relay connections; the count is awaited rather than read at
        // once.
        Host.await("relay connections closed", () -> StubServers.relay().connectionCount() == 0);
    }

    @Test
    public void linkToAnotherSessionAsksThenLeavesAndJoinsTheQueuedOne() throws Exception {
        String held = bobsSession("Walk");
        String next = bobsSession("Ride");
        join(held);
        // Destroying the first screen leaves its session held by the app, so the next link meets
        // an existing membership and must ask before switching.
        screens.get(0).pause().stop().destroy();
        SessionActivity screen = open(next);
        confirm(R.string.session_join_new_title);
        Host.await("joined next", () -> rest.session(next).isSharingLocation(me()));
        // After the switch the old membership is gone and the new screen stays open.
        assertFalse(rest.session(held).getMemberTokens().contains(me()) || screen.isFinishing());
    }

    @Test
    public void expiredSessionShowsItsMessageAndCloses() throws Exception {
        String token = bobsSession("Old");
        // Marks the session expired on the server before the screen opens it.
        rest.expire(token);
        assertClosesWith(open(token), R.string.session_expired);
    }

    @Test
    public void fullSessionShowsItsMessageAndCloses() throws Exception {
        String token = bobsSession("Full");
        // With a limit of one user, the session's creator fills it and the join is refused.
        rest.setMaxUsers(1);
        assertClosesWith(open(token), R.string.session_error_too_many_users);
    }

    @Test
    public void joinRefusedWithoutJsonShowsTheConnectionMessageAndCloses() throws Exception {
        String token = bobsSession("Walk");
        // Makes the join fail with a body that is not JSON; the screen must still close with the
        // generic connection message.
        rest.setJoinRefusal("Bad Request");
        assertClosesWith(open(token), R.string.general_error_connection);
    }

    @Test
    public void locationPermissionIsRequestedAndItsAnswerHandled() throws Exception {
        SessionActivity screen = join(bobsSession("Walk"));
        var request = shadowOf(screen).getLastRequestedPermission();
        // The screen asks with request code 1; the test answers with the same code and the
        // permissions it asked for.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // A denial only shows a toast; the screen stays open and the test goes on.
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.permission_access_fine_location_denied), ShadowToast.getTextOfLatestToast());
        // The permission is granted before the positive answer, so the location client can start.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Application.getInstance().getAppService().getClient().isRunning());
    }

    @Test
    public void followTogglesChangeAndStoreTheMapState() throws Exception {
        SessionActivity screen = join(bobsSession("Walk"));
        // Follow states persist in the session_view preferences, read directly here.
        SharedPreferences stored = app().getSharedPreferences("session_view", 0);
        screen.findViewById(R.id.toggle_all_locations).performClick();
        assertTrue(stored.getBoolean("follow_all", false));
        screen.findViewById(R.id.toggle_my_location).performClick();
        assertTrue(stored.getBoolean("follow_me", false));
        // The default of true means follow_all must have been written as false, so following
        // oneself switches off following everyone.
        assertFalse(stored.getBoolean("follow_all", true));
    }

    @Test
    public void statusBroadcastsMakeTheScreenRecheckLocationAndNetwork() throws Exception {
        join(bobsSession("Walk"));
        // Turns location off in the secure settings; the broadcast that follows makes the screen
        // recheck it.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        Host.await("no location", () -> "Location is turned off.".equals(snackbarText()));
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With both problems present, the snackbar joins the two messages, location first.
        Host.await("no network", () -> "Location is turned off. No network connection.".equals(snackbarText()));
    }

    @Test
    public void sharingShowsProgressAndTheExpiryAlarmEndsTheSession() throws Exception {
        String token = bobsSession("Walk");
        SessionActivity screen = join(token);
        var notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // Notification 1 shows the same countdown as the screen.
        assertEquals("00:59", shadowOf(notifications.getNotification(1)).getContentText().toString());
        var alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The expiry alarm is set to fire exactly at the server's expiry time.
        assertEquals(rest.session(token).getExpiresAt().getTime(), alarm.triggerAtTime);

        // Waits one second of wall-clock time so the requests the screen started with can finish
        // before the session ends.
        long settled = System.currentTimeMillis() + 1000;
        Host.await("the screen's start-up requests", () -> System.currentTimeMillis() > settled);
        // Feeds the alarm's saved intent to the receiver service, as the alarm would when it
        // fires.
        Robolectric.buildService(ExpiryAlarmReceiver.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        assertClosesWith(screen, R.string.session_expired);
        // The same notification switches from the countdown to the expiry message.
        assertEquals("The session has expired.", shadowOf(notifications.getNotification(1)).getContentText().toString());
        // The alarm's worker thread clears the session just after it posts the event that closes the screen.
        Host.await("session cleared", () -> !session().hasSessionToken());
        // Ending the session stops the location client that the permission test saw running.
        assertFalse(Application.getInstance().getAppService().getClient().isRunning());
    }

    private static void confirm(int title) {
        // Checks the title first, so a test never confirms a dialog other than the one it expects.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(title), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static void assertClosesWith(SessionActivity screen, int message) throws Exception {
        // The toast is read only after the screen finishes, so it is the message shown on the way
        // out.
        Host.await("closed", screen::isFinishing);
        assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static String text(ListView list, int row, int id) {
        // Builds a fresh row view on each call, so its text reflects the adapter's current data.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static String snackbarText() {
        Snackbar bar = SnackbarManager.getCurrentSnackbar();
        // Null when no snackbar is showing, so a wait on its text fails until one is visible.
        return bar == null || !bar.isShowing() ? null : bar.getText().toString();
    }

    static SessionManager session() {
        return SessionManager.Companion.getInstance();
    }

    private static String me() {
        // Server membership and sharing are keyed by this public token.
        return CurrentUser.getInstance().getPublicToken();
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
