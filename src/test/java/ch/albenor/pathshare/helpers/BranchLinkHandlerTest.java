/*
 * Opens HomeActivity with a view intent for a link that a local TLS server in Branch's place
 * resolves to a username, phone and session token, then checks that the profile is saved locally
 * and on the REST stub and that SessionActivity is started with the token. setUp swaps the
 * JVM-wide default HTTPS socket factory and tearDown puts it back after stopping both servers.
 */
package ch.albenor.pathshare.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import ch.albenor.pathshare.Host;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.session.SessionManager;
import ch.albenor.pathshare.ui.activities.HomeActivity;
import ch.albenor.pathshare.ui.activities.SessionActivity;

import io.branch.referral.Branch;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BranchServer;
import server.RestServer;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BranchLinkHandlerTest {
    private static final String LINK = "https://links.example.org/?campaign=invite";

    private final BranchServer branch = new BranchServer();
    /**
     * Holds the default factory seen before setUp so tearDown can restore it for later tests in
     * the same JVM.
     */
    private SSLSocketFactory systemSockets;

    @Before
    public void setUp() throws Exception {
        // Both singletons are cleared so the link is handled for a device with no user and no
        // session.
        CurrentUser.getInstance().clear();
        SessionManager.Companion.getInstance().clearSession();
        StubServers.start();
        // The host's part: Branch's server has a certificate a device trusts; here the stand-in's.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The one PKCS12 store feeds both the key managers, which serve the local server's
        // certificate, and the trust managers, which accept it on the client side.
        try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // The old factory is saved before the new one is installed, or tearDown would restore this
        // test's own.
        systemSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        branch.start(8443, ssl);
        Branch.setAPIUrl("https://localhost:8443/");
    }

    @After
    public void tearDown() {
        branch.stop();
        StubServers.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(systemSockets);
    }

    @Test
    public void clickedLinkWithoutUserSavesProfileGetsTokensAndOpensItsSession() throws Exception {
        // the link carries no user type
        branch.addLink(LINK, new JSONObject().put("username", "Ann").put("phone", "+41 79 000 00 00")
                .put("session_token", "abcdef0123456789"));
        Host.initFirebase();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup().get();
        Host.await("tokens from the server", () -> CurrentUser.getInstance().hasSessionToken());
        Intent session = null;
        // Drains the started activities until a SessionActivity turns up, since other screens may
        // be started first from HomeActivity.
        for (Intent next = shadowOf(home).getNextStartedActivity(); next != null && session == null;
                next = shadowOf(home).getNextStartedActivity()) {
            if (SessionActivity.class.getName().equals(next.getComponent().getClassName())) {
                session = next;
            }
        }

        assertNotNull("session screen opened", session);
        // The screen gets abcdef, the first six characters of the link's sixteen-character session
        // token.
        assertEquals("abcdef", session.getStringExtra("session_token"));
        CurrentUser user = CurrentUser.getInstance();
        assertEquals("Ann", user.getName());
        assertEquals("+41 79 000 00 00", user.getPhone());
        // No type, because the link data carries no user type.
        assertNull(user.getType());
        RestServer.User stored = StubServers.rest().userByPrivateToken(user.getPrivateToken());
        assertEquals("Ann", stored.getName());
        assertEquals("+41 79 000 00 00", stored.get("phone"));
    }
}
