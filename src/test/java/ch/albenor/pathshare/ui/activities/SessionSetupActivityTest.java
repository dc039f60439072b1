/*
 * Tests the session setup screen, where the user picks a title and a duration and starts a
 * session. Each test resets state through SessionActivityTest.start. Most tests sign up through
 * the app's own request, set a default duration, open the screen and press start. They then check
 * the stub server, the session singletons and the started intent. The picker test stays signed out
 * and only checks how the hour and minute pickers combine into a duration.
 */
package ch.albenor.pathshare.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import ch.albenor.pathshare.*;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.SessionTokenStack;
import ch.albenor.pathshare.session.*;

import com.afollestad.materialdialogs.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import server.*;

@RunWith(RobolectricTestRunner.class)
public class SessionSetupActivityTest {

    private SessionSetupActivity screen;

    @Before
    public void setUp() {
        // Shares the session test's reset, so servers and singletons start empty here as well.
        SessionActivityTest.start();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    /** Signs up through the app's own user request, as SignupPresenter does. */
    static void signUp(String name) throws Exception {
        CurrentUser user = CurrentUser.getInstance();
        user.setName(name);
        // A one-slot array lets the callback lambda store the answer; errors are ignored, so a
        // failed sign-up shows up as a timeout in the wait.
        JSONObject[] answer = new JSONObject[1];
        user.load(response -> answer[0] = response, error -> { });
        Host.await("sign-up", () -> answer[0] != null);
        user.setPrivateToken(answer[0].getString("private_token"));
        user.setPublicToken(answer[0].getString("public_token"));
    }

    private void start(int defaultMinutes, String title) {
        // Set before the screen is built, so its pickers open at this duration.
        CurrentUser.getInstance().setDefaultDuration(defaultMinutes);
        screen = Robolectric.buildActivity(SessionSetupActivity.class).setup().get();
        // Runs posted main-thread work so the form is ready before it is filled in.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.session_setup_title_field)).setText(title);
        screen.findViewById(R.id.session_setup_start_button).performClick();
    }

    @Test
    public void startCreatesTheSessionAndOpensIt() throws Exception {
        signUp("Ann");
        start(45, "Hike");
        assertEquals("45 minutes", label());
        // The next activity starts only after the server answers, hence the wait.
        Host.await("session screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        RestServer.Session created = StubServers.rest().sessions().get(0);
        assertEquals("Hike", created.getName());
        assertEquals(45, created.getDurationMinutes());
        assertEquals(created.getToken(), SessionManager.Companion.getInstance().getToken());
        // The short token is pushed onto the token stack, and the same value goes into the intent
        // extra.
        assertEquals(created.getShortToken(), SessionTokenStack.INSTANCE.peek());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(created.getShortToken(), next.getStringExtra("session_token"));
    }

    @Test
    public void overThreeHoursWarnsAndProceedStillCreates() throws Exception {
        signUp("Ann");
        // 185 minutes is more than three hours, so start shows a warning and creates nothing until
        // the warning is confirmed.
        start(185, "Long");
        assertTrue(StubServers.rest().sessions().isEmpty());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.await("session", () -> !StubServers.rest().sessions().isEmpty());
        assertEquals(185, StubServers.rest().sessions().get(0).getDurationMinutes());
    }

    @Test
    public void serverErrorUnlocksWithConnectionMessage() throws Exception {
        // There is no sign-up here, so the request goes out without tokens and the server refuses
        // it.
        start(30, "No account");
        View progress = screen.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Host.await("unlocked", () -> progress.getVisibility() == View.INVISIBLE);
        assertTrue(screen.findViewById(R.id.session_setup_start_button).isEnabled());
        assertEquals(screen.getString(R.string.general_error_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerWrapsMinutesIntoHoursNeverZeroAndCapsAtOneDay() {
        start(115, "");
        NumberPicker hours = screen.findViewById(R.id.session_setup_duration_hour_picker);
        NumberPicker minutes = screen.findViewById(R.id.session_setup_duration_minute_picker);
        assertEquals(115, screen.getDuration().intValue());
        // 115 minutes is 1 hour and minute index 11, at 5 minutes per step; scrolling the index to
        // 0 wraps forward to 2 hours.
        scroll(minutes, 0);
        assertEquals("2 hours", label());
        // Scrolling back from 0 to 11 wraps the hour down again, giving 1 hour 55 minutes.
        scroll(minutes, 11);
        assertEquals("1 hour 55 minutes", label());
        scroll(hours, 0);
        scroll(minutes, 1);
        // At 0 hours, going from 5 minutes to 0 would give zero, and the test expects 1440
        // instead.
        scroll(minutes, 0);
        assertEquals(1440, screen.getDuration().intValue());
        scroll(minutes, 2);
        // Index 2 at 0 hours is 2 × 5 = 10 minutes.
        assertEquals(10, screen.getDuration().intValue());
        scroll(hours, 24);
        // 24 hours is the cap, 1440 minutes.
        assertEquals(1440, screen.getDuration().intValue());
        scroll(hours, 0);
        // After the cap, the test expects 0 hours to give the 5-minute minimum.
        assertEquals("5 minutes", label());
    }

    private String label() {
        return ((TextView) screen.findViewById(R.id.duration_text)).getText().toString().trim();
    }

    /** The user's scroll: the framework sets the value, then calls the listener. */
    private static void scroll(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        // Passes both the old and the new value, as a real scroll does; the two scrolls to index 0
        // above differ only in their old value and expect different results.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }
}
