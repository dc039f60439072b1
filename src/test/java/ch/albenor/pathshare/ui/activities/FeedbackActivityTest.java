/*
 * Fills in and sends the feedback form against a local REST server that records what it receives.
 * The tests check a successful send, an empty text and a server that cannot be reached. setUp
 * starts the servers and tearDown stops them. Because the outcome of a send is not immediate, the
 * tests wait with Host.await for the screen to close or for the send button to come back.
 */
package ch.albenor.pathshare.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.widget.EditText;

import ch.albenor.pathshare.Application;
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
import org.robolectric.shadows.ShadowToast;

import server.RestServer;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Before
    public void setUp() {
        // CurrentUser is a singleton; clearing it keeps a user from another test out of this one.
        CurrentUser.getInstance().clear();
        StubServers.start();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private static FeedbackActivity open() {
        return Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)).setup().get();
    }

    private static void send(FeedbackActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.feedback_contact_text)).setText("ann@example.com");
        ((EditText) screen.findViewById(R.id.feedback_feedback_text)).setText(text);
        // The contact field always gets the same address; only the feedback text changes between
        // calls.
        screen.findViewById(R.id.feedback_send_button).performClick();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void feedbackIsSentThenThanksAndCloses() throws Exception {
        FeedbackActivity screen = open();
        send(screen, "Works well");

        // Waits until the screen closes; by then the server has recorded the text with the OS
        // name, OS version, app version and contact.
        Host.await("closed", screen::isFinishing);
        RestServer.Feedback feedback = StubServers.rest().feedbacks().get(0);
        assertEquals("Works well", feedback.getText());
        assertEquals("android", feedback.get("os"));
        assertEquals(Build.VERSION.RELEASE, feedback.get("os_version"));
        assertEquals(Application.getInstance().getVersionName(), feedback.get("client_version"));
        assertEquals("ann@example.com", feedback.get("contact"));
        assertEquals(text(R.string.feedback_thank_you), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrFailedFeedbackKeepsTheForm() throws Exception {
        FeedbackActivity screen = open();
        send(screen, "");
        // Empty text is refused with a toast.
        assertEquals(text(R.string.feedback_no_text_error_message), ShadowToast.getTextOfLatestToast());
        // The pause gives any request time to reach the server, so the empty list shows that
        // nothing was sent.
        Thread.sleep(200);
        assertTrue(StubServers.rest().feedbacks().isEmpty());

        // With the server stopped, the send button is disabled while the request runs and is
        // enabled again once it fails, alongside the connection error toast.
        StubServers.stop();
        send(screen, "Works well");
        assertFalse(screen.findViewById(R.id.feedback_send_button).isEnabled());
        Host.await("form unlocked", screen.findViewById(R.id.feedback_send_button)::isEnabled);
        assertEquals(text(R.string.general_error_connection), ShadowToast.getTextOfLatestToast());
    }
}
