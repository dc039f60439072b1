/*
 * Tests the settings screen and the user-details screen against the stub REST server. Most tests
 * first register a user over plain HTTP through existingUser and copy its tokens and profile into
 * CurrentUser, as after an earlier sign-up. Screens open fully set up, and action-bar buttons are
 * found by searching the view tree once they appear. The tests check which values the screens show
 * and what the server receives on save. They also check that local values change only after the
 * server accepts, and that a refused save re-enables the form with the connection message.
 */
package ch.albenor.pathshare.ui.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.SwitchCompat;

import ch.albenor.pathshare.Host;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.services.SessionApi2;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.ui.fragments.NoUserSettingsFragment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.RestServer;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The shared user singleton, reset in setUp because it outlives each test.
     */
    private final CurrentUser me = CurrentUser.getInstance();

    @Before
    public void setUp() {
        // clear returns the user, so the email is reset in the same statement; show-speed is reset
        // too, so the speed switch starts off.
        me.clear().setEmail(null);
        me.setShowSpeed(false);
        StubServers.start();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    /** A user who signed up earlier: known to the server, tokens and profile kept on the device. */
    private RestServer.User existingUser() throws Exception {
        // Goes straight to the stub server rather than through the app, so only the values set
        // below reach CurrentUser.
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:8089/api/v2/user").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write("{\"user\":{\"name\":\"Ann\",\"email\":\"ann@example.com\"}}".getBytes(UTF_8));
        JSONObject answer = new JSONObject(new String(post.getInputStream().readAllBytes(), UTF_8));
        me.setPrivateToken(answer.getString("private_token"));
        me.setPublicToken(answer.getString("public_token"));
        me.setName("Ann");
        me.setEmail("ann@example.com");
        // The servers start fresh for each test, so this user is the first in the list.
        return StubServers.rest().users().get(0);
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen))
                .setup().get();
    }

    /** The action bar's button for a menu item. */
    private static ActionMenuItemView menuItem(Activity screen, int id) throws InterruptedException {
        ActionMenuItemView[] found = new ActionMenuItemView[1];
        // The menu may be laid out after setup returns, so the search repeats until the button
        // exists; the assignment inside the condition keeps the match.
        Host.await("menu item", () -> (found[0] = find(screen.getWindow().getDecorView(), id)) != null);
        return found[0];
    }

    private static ActionMenuItemView find(View view, int id) {
        // Depth-first search: a view matches when it is a menu button for the given item id.
        ActionMenuItemView found = view instanceof ActionMenuItemView
                && ((ActionMenuItemView) view).getItemData().getItemId() == id ? (ActionMenuItemView) view : null;
        // The loop stops at the first match among the children.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), id);
        }
        return found;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void withoutUserSettingsShowNoUserFragment() {
        SettingsActivity screen = open(SettingsActivity.class);
        // Without tokens, the screen shows the signed-out fragment instead of the form.
        assertTrue(screen.getFragmentManager().findFragmentById(R.id.container) instanceof NoUserSettingsFragment);
    }

    @Test
    public void settingsShowStoredValuesOpenRowsAndSave() throws Exception {
        RestServer.User user = existingUser();
        me.setDefaultDuration(45);
        me.setUseMph(true);
        SettingsActivity screen = open(SettingsActivity.class);

        TextView name = screen.findViewById(R.id.settings_user_name_field);
        NumberPicker hours = screen.findViewById(R.id.settings_duration_hour_picker);
        SwitchCompat units = screen.findViewById(R.id.settings_units_switch);
        SwitchCompat speed = screen.findViewById(R.id.settings_show_speed_switch);
        assertEquals("Ann", name.getText().toString());
        assertEquals("ann@example.com", ((TextView) screen.findViewById(R.id.settings_email_name_field)).getText().toString());
        // A 45-minute default splits into 0 hours and minute index 9, at 5 minutes per step.
        assertEquals(0, hours.getValue());
        assertEquals(9, ((NumberPicker) screen.findViewById(R.id.settings_duration_minute_picker)).getValue());
        assertTrue(units.isChecked());
        assertFalse(speed.isChecked());

        ((View) name.getParent()).performClick();
        assertEquals(UserInfoSettingsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The last row in the progress bar's parent container opens the system location settings.
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.progress_bar).getParent();
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        // Picking km/h turns miles per hour off; the speed switch then goes from off to on.
        screen.findViewById(R.id.settings_kmh).performClick();
        speed.performClick();
        // Two hours plus the kept minute index 9 gives 2 × 60 + 45 = 165 minutes, checked after
        // saving.
        hours.setValue(2);
        menuItem(screen, R.id.settings_save_button).performClick();

        Host.await("saved", screen::isFinishing);
        // The server must receive the show_speed flag, and the local values follow once the save
        // succeeds.
        assertEquals(true, user.get("show_speed"));
        assertFalse(me.getUseMph());
        assertTrue(me.getShowSpeed());
        assertEquals(165, me.getDefaultDuration().intValue());
        assertEquals(text(R.string.settings_saved_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedSavesUnlockTheFormsAndStoreNoName() throws Exception {
        existingUser();
        // An invalid private token makes the server refuse every save in this test.
        me.setPrivateToken("not-a-token");
        SettingsActivity settings = open(SettingsActivity.class);
        ActionMenuItemView save = menuItem(settings, R.id.settings_save_button);
        save.performClick();
        SwitchCompat units = settings.findViewById(R.id.settings_units_switch);
        // The form is disabled while the save is pending and re-enabled when the refusal arrives.
        assertFalse(units.isEnabled());
        Host.await("settings unlocked", units::isEnabled);
        assertTrue(save.getItemData().isEnabled());
        assertEquals(text(R.string.general_error_connection), ShadowToast.getTextOfLatestToast());

        // Clears earlier toasts so the last check reads the details screen's message.
        ShadowToast.reset();
        UserInfoSettingsActivity details = open(UserInfoSettingsActivity.class);
        EditText name = details.findViewById(R.id.user_name_edit_field);
        name.setText("Bob");
        menuItem(details, R.id.user_info_settings_save_button).performClick();
        assertFalse(name.isEnabled());
        Host.await("details unlocked", name::isEnabled);
        // The refused name change is not stored locally.
        assertEquals("Ann", me.getName());
        assertEquals(text(R.string.general_error_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userDetailsStoredOnlyAfterServerAccepts() throws Exception {
        RestServer.User user = existingUser();
        UserInfoSettingsActivity screen = open(UserInfoSettingsActivity.class);
        EditText name = screen.findViewById(R.id.user_name_edit_field);
        EditText email = screen.findViewById(R.id.user_email_edit_field);
        assertEquals("Ann", name.getText().toString());
        name.setText("Bob");
        email.setText("bob@example.com");
        menuItem(screen, R.id.user_info_settings_save_button).performClick();
        // Right after the click the local name is unchanged; it is written only once the server
        // answers.
        assertEquals("Ann", me.getName());

        Host.await("saved", screen::isFinishing);
        assertEquals("Bob", user.getName());
        assertEquals("bob@example.com", user.getEmail());
        assertEquals("Bob", me.getName());
        assertEquals("bob@example.com", me.getEmail());
    }

    @Test
    public void profileRequestTakesParamsOverStoredValues() throws Exception {
        RestServer.User user = existingUser();
        // A stored device id, which the request must carry even though the call does not pass it.
        me.setRegistrationId("device-1");
        boolean[] answered = new boolean[1];

        // Only the name is passed; no error callback is given because the call is expected to
        // succeed.
        new SessionApi2().updateProfile(Collections.singletonMap("name", "Bob"), ok -> answered[0] = true, null);
        Host.await("answer", () -> answered[0]);
        assertEquals("Bob", user.getName());
        assertEquals("ann@example.com", user.getEmail());
        // Email and device id come from the stored values, and the name comes from the parameter.
        assertEquals("device-1", user.get("device_id"));
    }
}
