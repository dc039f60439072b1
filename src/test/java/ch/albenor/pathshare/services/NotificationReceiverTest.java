/*
 * Drives the push-message receiver with Firebase RemoteMessage objects and checks what reaches the
 * user. That is either a notification with its text and vibration, or a toast while one of the
 * app's activities is in front. Each test starts from a cleared session and a fresh service built
 * in setUp. push() hands a message to onMessageReceived and then drains the main looper, so work
 * the receiver posted there has run before any assertion. Notification content is read back from
 * the shadow NotificationManager and vibration from the notification helper's builder by
 * reflection; the last test also starts the app service and checks the running client's modes.
 */
package ch.albenor.pathshare.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.helpers.AccuracyModeParser;
import ch.albenor.pathshare.sdk.location.AccuracyMode;
import ch.albenor.pathshare.sdk.location.TrackingMode;
import ch.albenor.pathshare.session.SessionManager;
import ch.albenor.pathshare.ui.activities.HelpAndTipsActivity;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    private NotificationReceiver receiver;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // The session is a singleton shared across tests; clearing it keeps tokens, expiry and
        // version from earlier tests out of this one.
        SessionManager.Companion.getInstance().clearSession();
        receiver = Robolectric.buildService(NotificationReceiver.class).create().get();
        notifications = (NotificationManager) Application.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void push(String key, String name, String value) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@gcm.googleapis.com").addData(name, value);
        // The data key notification_key selects the kind of push; passing null leaves it out,
        // which the second test uses to send a message the receiver must ignore.
        receiver.onMessageReceived((key == null ? message : message.addData("notification_key", key)).build());
        // Idling the main looper runs whatever the receiver posted to the main thread, so the
        // caller's assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message notification of the session (id = session version + 1). */
    private Notification shown() {
        return shadowOf(notifications).getNotification(SessionManager.Companion.getInstance().getVersion() + 1);
    }

    private String text() {
        return shown().extras.getString(Notification.EXTRA_TEXT);
    }

    /** The vibration handed to the builder: from Android O the channel's own vibration is used. */
    private static long[] vibration() {
        // baseBuilder is a private field of the helper and mNotification a private field of the
        // framework builder, so both are read by reflection; vibrate holds the pattern the app set
        // on the builder.
        Object builder = ReflectionHelpers.getField(Application.getInstance().getAppService()
                .getSessionMonitor().getNotificationHelper(), "baseBuilder");
        return ReflectionHelpers.<Notification>getField(builder, "mNotification").vibrate;
    }

    @Test
    public void pushShowsToastWhileAScreenIsInFrontElseVibratingNotification() {
        // With no activity in front, a join push becomes a notification with the one-pulse pattern
        // {0, 100}, and no toast is shown.
        push("session_push.join_android", "notification_args", "[\"Ann\"]");
        assertEquals("Ann joined your session.", text());
        assertArrayEquals(new long[]{0L, 100L}, vibration());
        assertNull(ShadowToast.getTextOfLatestToast());

        Robolectric.buildActivity(HelpAndTipsActivity.class).setup(); // a screen of the app in front
        // Now the ETA push shows as a toast instead, and the notification count stays at the
        // single one from the join push.
        push("session_push.eta_update_android", "notification_args", "[\"Ann\",\"5 min\"]");
        assertEquals("Ann arrives in 5 min.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void eachPushKindFormatsItsTextAndUnknownKeysAreIgnored() {
        push("session_push.leave_android", "notification_args", "[\"Bob\"]");
        assertEquals("Bob left your session.", text());
        // After this second push the text becomes the count "2 Updates" and the vibration pattern
        // is {0, 150, 150, 150}.
        push("user_push.nearby_android", "notification_args", "[\"Cleo\"]");
        assertEquals("2 Updates", text());
        assertArrayEquals(new long[]{0L, 150L, 150L, 150L}, vibration());
        // Info pushes carry their text in the "message" data field rather than in
        // notification_args; it appears as the third line, index 2, of the expanded notification.
        push("message_push.info_android", "message", "Maintenance tonight");
        assertEquals("3 Updates", text());
        assertEquals("Maintenance tonight", shown().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[2].toString());

        // Neither an unknown key nor a message without notification_key changes the notification
        // or shows a toast, so the count stays at 3.
        push("session_push.unknown_android", "notification_args", "[\"Dan\"]");
        push(null, "message", "none");
        assertEquals("3 Updates", text());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accuracyPushChangesTheRunningTrackingModeByName() {
        Application app = Application.getInstance();
        // Before start() the test grants fine-location permission, posts an 80 % battery (level 80
        // of scale 100) as the sticky battery broadcast, and sets the session to expire in 30
        // minutes (1,800,000 ms).
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 80).putExtra("scale", 100).putExtra("status", 3));
        SessionManager.Companion.getInstance().setExpiresAt(new Date(System.currentTimeMillis() + 1_800_000));
        app.getAppService().start();
        try {
            push("user_push.accuracy_mode_update_android", "data", "{\"accuracy_mode\":\"eco\"}");
            assertEquals(TrackingMode.ECO, app.getAppService().getClient().getTrackingMode());
            assertEquals(AccuracyMode.ECO, app.getAppService().getClient().getAccuracyMode());
        } finally {
            app.getAppService().stop();
        }
        // Table of parser inputs and results: "fast" maps to ACCURATE as "high" does, and "auto"
        // to SMART; each name is the assertion message, so a failure shows which input broke.
        String[] names = {"high", "medium", "low", "eco", "auto", "fast"};
        TrackingMode[] modes = {TrackingMode.ACCURATE, TrackingMode.MEDIUM, TrackingMode.APPROXIMATE,
                TrackingMode.ECO, TrackingMode.SMART, TrackingMode.ACCURATE};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], modes[i], AccuracyModeParser.parseAccuracy(names[i]));
        }
    }
}
