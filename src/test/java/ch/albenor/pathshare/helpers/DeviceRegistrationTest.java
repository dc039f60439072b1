/*
 * Checks the path from a Firebase instance-id result to the user's registration id: app start logs
 * that registration began, and the shared listener stores the first successful token and syncs it,
 * which shows up as extra Intercom log lines.
 */
package ch.albenor.pathshare.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import ch.albenor.pathshare.Host;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.ui.activities.HomeActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.InstanceIdResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Firebase's server is the host's part: the test hands the listener the token it would send. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {
    private final CurrentUser me = CurrentUser.getInstance();

    @Before
    public void setUp() {
        // clear() returns the user, so the email reset chains on; with the registration id also
        // null, the next successful token counts as the first.
        me.clear().setEmail(null);
        me.setRegistrationId(null);
    }

    /**
     * Builds an already completed Task whose result reports the fixed id instance and the given
     * token, as Firebase would hand it to the listener.
     */
    private static Task<InstanceIdResult> token(String token) {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return "instance";
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    /** Intercom, set up with the placeholder key, logs each call under its tag. */
    private static int intercomCalls() {
        return ShadowLog.getLogsForTag("Intercom").size();
    }

    @Test
    public void appStartRequestsTokenAndFirstTokenIsStoredThenSynced() throws Exception {
        Host.initFirebase();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(HomeActivity.class, launch).setup();
        Host.await("registration started", () -> ShadowLog.getLogsForTag("Firebase").stream()
                .anyMatch(log -> log.msg.equals("Registration started")));

        // The Intercom log count is taken just before the callback, so only calls caused by the
        // sync are counted.
        int calls = intercomCalls();
        RegistrationCompleteListener.instance.onComplete(token("device-1"));
        assertEquals("device-1", me.getRegistrationId());
        assertTrue("sync reached Intercom", intercomCalls() > calls);
    }

    @Test
    public void onlyTheFirstTokenIsKept() {
        // A failed task stores nothing, and device-1 afterwards is still taken as the first token.
        RegistrationCompleteListener.instance.onComplete(Tasks.forException(new Exception("offline")));
        assertNull(me.getRegistrationId());

        RegistrationCompleteListener.instance.onComplete(token("device-1"));
        // Counted after device-1 is stored, so device-2 must add no Intercom calls at all.
        int calls = intercomCalls();
        RegistrationCompleteListener.instance.onComplete(token("device-2"));
        assertEquals("device-1", me.getRegistrationId());
        assertEquals(calls, intercomCalls());
    }
}
