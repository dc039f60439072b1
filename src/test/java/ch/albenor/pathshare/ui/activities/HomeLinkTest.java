package ch.albenor.pathshare.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import ch.albenor.pathshare.Host;
import ch.albenor.pathshare.session.CurrentUser;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BranchServer;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class HomeLinkTest {

    @Before
    public void setUp() {
        SessionActivityTest.start();
        Host.initFirebase();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private static Intent startedAfter(Intent launch, String activity) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        List<Intent> started = new ArrayList<>();
        Host.await(activity, () -> {
            for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; started.add(next)) { }
            return started.stream().anyMatch(i -> i.getComponent().getClassName().endsWith(activity));
        });
        return started.stream().filter(i -> i.getComponent().getClassName().endsWith(activity)).findFirst().get();
    }

    @Test
    public void linkOpensSignupWithoutUserAndTheSessionWithOne() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/abc123"));
        assertEquals("abc123", startedAfter(link, "SignupActivity").getStringExtra("session_token"));

        SessionSetupActivityTest.signUp("Ann");
        assertEquals("abc123", startedAfter(link, "SessionActivity").getStringExtra("session_token"));
    }

    @Test
    public void clickedBranchLinkSavesTheProfileGetsTokensAndOpensTheSession() throws Exception {
        BranchServer branch = new BranchServer(new JSONObject().put("username", "Cleo").put("phone", "+41790000000")
                .put("user_type", "driver").put("session_token", "f00d42cafe"));
        branch.start();
        SSLSocketFactory systemTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(branch.socketFactory());
        Branch.setAPIUrl(branch.apiUrl());
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            assertEquals("f00d42", startedAfter(launch, "SessionActivity").getStringExtra("session_token"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(systemTrust);
            Branch.setAPIUrl(null);
            branch.stop();
        }
        CurrentUser user = CurrentUser.getInstance();
        assertEquals("Cleo", user.getName());
        assertEquals("+41790000000", user.getPhone());
        assertEquals("driver", user.getType());
        assertEquals("Cleo", StubServers.rest().userByPublicToken(user.getPublicToken()).getName());
        assertTrue(branch.requests().get(0).startsWith("v1/"));
    }
}
