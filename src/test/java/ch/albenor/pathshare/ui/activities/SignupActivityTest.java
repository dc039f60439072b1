/*
 * Tests the sign-up screen against the stub REST server. Each test starts with an empty user,
 * opens the screen with or without a session_token extra, fills in name and email and presses
 * save. The checks cover the user created on the server, the tokens stored on the device and a
 * rise in log entries counted by intercomCalls. They also cover which screen opens next, local
 * rejection of bad input, and the form unlocking after a failed request.
 */
package ch.albenor.pathshare.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import ch.albenor.pathshare.Host;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.session.CurrentUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.RestServer;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    @Before
    public void setUp() {
        // clear returns the user, so the email is reset in the same chain and no value from an
        // earlier test remains.
        CurrentUser.getInstance().clear().setEmail(null);
        StubServers.start();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private static SignupActivity open(String sessionToken) {
        // A null token means the user arrived without a link; a token means sign-up started from
        // one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class)
                .putExtra("session_token", sessionToken);
        return Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
    }

    private static void submit(SignupActivity screen, String name, String email) {
        ((EditText) screen.findViewById(R.id.user_name_field)).setText(name);
        ((EditText) screen.findViewById(R.id.user_email_field)).setText(email);
        screen.findViewById(R.id.save_button).performClick();
    }

    /** Intercom, set up with the placeholder key, logs each call under its tag. */
    private static int intercomCalls() {
        return ShadowLog.getLogsForTag("Intercom").size();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void signupCreatesUserStoresTokensSyncsAndOpensSessionSetup() throws Exception {
        SignupActivity screen = open(null);
        // Counted before submitting, so only log entries from this sign-up can raise the later
        // count.
        int intercomCalls = intercomCalls();
        submit(screen, "Ann", "ann@example.com");

        Host.await("signup finished", screen::isFinishing);
        RestServer.User user = StubServers.rest().users().get(0);
        assertEquals("Ann", user.getName());
        assertEquals("ann@example.com", user.getEmail());
        assertEquals(user.getPrivateToken(), CurrentUser.getInstance().getPrivateToken());
        assertEquals(user.getPublicToken(), CurrentUser.getInstance().getPublicToken());
        assertTrue("sync reached Intercom", intercomCalls() > intercomCalls);
        // Without a session token, the next screen is session setup.
        assertEquals(SessionSetupActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invalidInputIsRejectedWithoutRequestAndSignupFromLinkOpensThatSession() throws Exception {
        SignupActivity screen = open("abc123");
        submit(screen, "", "ann@example.com");
        // An empty name is refused before the email is checked.
        assertEquals(text(R.string.user_setup_no_name_error_message), ShadowToast.getTextOfLatestToast());

        // Each address lacks something the check requires; the address is passed as the failure
        // message, so a failure names the one that got through.
        for (String email : new String[] {"", "ann", "ann@example", "ann@example.c", "a b@example.com"}) {
            ShadowToast.reset();
            submit(screen, "Ann", email);
            assertEquals(email, text(R.string.user_setup_no_valid_email_error_message),
                    ShadowToast.getTextOfLatestToast());
        }
        // Gives any wrongly sent request time to reach the server before the test checks that none
        // arrived.
        Thread.sleep(200);
        assertTrue(StubServers.rest().users().isEmpty());

        // A long address with dots, a plus, an underscore, a percent sign, a hyphenated subdomain
        // and a six-letter top-level domain must pass.
        submit(screen, "Ann", "first.last+tag_1%x@sub-1.example.museum");
        Host.await("signup finished", screen::isFinishing);
        assertEquals(1, StubServers.rest().users().size());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), next.getComponent().getClassName());
        // With a session token, the user goes straight to that session, carrying the same token.
        assertEquals("abc123", next.getStringExtra("session_token"));
    }

    @Test
    public void serverErrorUnlocksFormAndShowsConnectionMessage() throws Exception {
        // Stopping the servers first makes the sign-up request fail to connect.
        StubServers.stop();
        SignupActivity screen = open(null);
        submit(screen, "Ann", "ann@example.com");

        // The form re-enables only after the failure comes back, hence the wait.
        Host.await("form unlocked", screen.findViewById(R.id.save_button)::isEnabled);
        assertTrue(screen.findViewById(R.id.user_name_field).isEnabled());
        assertEquals(text(R.string.general_error_connection), ShadowToast.getTextOfLatestToast());
    }
}
