package ch.albenor.pathshare.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import ch.albenor.pathshare.Host;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.SessionTokenStack;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.session.SessionManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.RestServer;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SessionSetupActivityTest {

    private SessionSetupActivity screen;

    @Before
    public void setUp() {
        StubServers.start();
        CurrentUser.getInstance().clear();
        SessionManager.Companion.getInstance().clearSession();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    /** Signs up through the app's own user request, as SignupPresenter does. */
    static void signUp(String name) throws Exception {
        CurrentUser user = CurrentUser.getInstance();
        user.setName(name);
        JSONObject[] answer = new JSONObject[1];
        user.load(response -> answer[0] = response, error -> { });
        Host.await("sign-up", () -> answer[0] != null);
        user.setPrivateToken(answer[0].getString("private_token"));
        user.setPublicToken(answer[0].getString("public_token"));
    }

    private void open(int defaultMinutes) {
        CurrentUser.getInstance().setDefaultDuration(defaultMinutes);
        screen = Robolectric.buildActivity(SessionSetupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(String title) {
        ((EditText) screen.findViewById(R.id.session_setup_title_field)).setText(title);
        screen.findViewById(R.id.session_setup_start_button).performClick();
    }

    @Test
    public void startCreatesTheSessionAndOpensIt() throws Exception {
        signUp("Ann");
        open(45);
        assertEquals("45 minutes", ((TextView) screen.findViewById(R.id.duration_text)).getText().toString().trim());
        start("Hike");

        Host.await("session screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        RestServer.Session created = StubServers.rest().sessions().get(0);
        assertEquals("Hike", created.getName());
        assertEquals(45, created.getDurationMinutes());
        assertEquals(created.getToken(), SessionManager.Companion.getInstance().getToken());
        assertEquals(created.getShortToken(), SessionTokenStack.INSTANCE.peek());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(created.getShortToken(), next.getStringExtra("session_token"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void overThreeHoursWarnsAndProceedStillCreates() throws Exception {
        signUp("Ann");
        open(185);
        start("Long");
        MaterialDialog warning = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertTrue(StubServers.rest().sessions().isEmpty());

        warning.getActionButton(DialogAction.POSITIVE).performClick();
        Host.await("session", () -> !StubServers.rest().sessions().isEmpty());
        assertEquals(185, StubServers.rest().sessions().get(0).getDurationMinutes());
    }

    @Test
    public void serverErrorUnlocksWithConnectionMessage() throws Exception {
        open(30);
        start("No account");
        View progress = screen.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());

        Host.await("unlock", () -> progress.getVisibility() == View.INVISIBLE);
        assertTrue(screen.findViewById(R.id.session_setup_start_button).isEnabled());
        assertEquals(screen.getString(R.string.general_error_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void pickerWrapsMinutesIntoHoursNeverZeroAndCapsAtDay() {
        open(115);
        NumberPicker hours = screen.findViewById(R.id.session_setup_duration_hour_picker);
        NumberPicker minutes = screen.findViewById(R.id.session_setup_duration_minute_picker);
        TextView label = screen.findViewById(R.id.duration_text);
        assertEquals(1, hours.getValue());
        assertEquals(11, minutes.getValue());

        scroll(minutes, 0);
        assertEquals("2 hours", label.getText().toString().trim());
        scroll(minutes, 11);
        assertEquals("1 hour 55 minutes", label.getText().toString().trim());

        scroll(hours, 0);
        scroll(minutes, 1);
        scroll(minutes, 0);
        assertEquals(24, hours.getValue());
        assertEquals(1440, screen.getCount().intValue());

        scroll(minutes, 2);
        assertEquals(0, hours.getValue());
        scroll(hours, 24);
        assertEquals(0, minutes.getValue());
        scroll(hours, 0);
        assertEquals(1, minutes.getValue());
        assertEquals("5 minutes", label.getText().toString().trim());
    }

    /** The user's scroll: the framework sets the value, then calls the listener. */
    private static void scroll(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }
}
