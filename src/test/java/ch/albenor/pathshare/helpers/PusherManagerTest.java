/*
 * Builds a real user and session against the REST stub, connects PusherManager to the session's
 * channel on the relay stub, and drives it with joins and leaves made over plain HTTP as a second
 * device would. The relay then delivers the resulting events, and each test waits until
 * SessionManager's participant list reflects them. setUp must finish subscribing before any test
 * publishes, or the events would reach no subscriber.
 */
package ch.albenor.pathshare.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ch.albenor.pathshare.Host;
import ch.albenor.pathshare.services.InvitationParser;
import ch.albenor.pathshare.services.SessionApi;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.session.SessionManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.EventCipher;
import server.RestServer;
import server.StubServers;

/** Job 7: the session's channel events reach SessionManager through the relay. */
@RunWith(RobolectricTestRunner.class)
public class PusherManagerTest {

    private final SessionManager session = SessionManager.Companion.getInstance();
    private PusherManager pusher;
    private String channel;

    /** Signs up and creates a session the way the sign-up and session setup presenters do, then connects as the session presenter does. */
    @Before
    public void setUp() throws Exception {
        StubServers.start();
        CurrentUser.getInstance().clear();
        session.clearSession();
        // One-slot array so the response lambda can hand the signed-up user back to the test
        // thread.
        JSONObject[] user = new JSONObject[1];
        CurrentUser.getInstance().load(response -> user[0] = response, error -> { });
        Host.await("sign-up", () -> user[0] != null);
        CurrentUser.getInstance().setPrivateToken(user[0].getString("private_token"));
        CurrentUser.getInstance().setPublicToken(user[0].getString("public_token"));

        SessionApi api = new SessionApi(session);
        session.setDuration(30);
        api.createSession(api::updateFromJson, error -> { });
        Host.await("session created", session::hasSessionToken);
        // The channel name is read from the REST stub's record of the session, the same name the
        // relay is asked about below.
        channel = StubServers.rest().session(session.getToken()).getChannelName();

        pusher = new PusherManager(api, new InvitationParser(session));
        pusher.connect();
        // Exactly one subscriber, the manager itself; publishing before this could reach nobody.
        Host.await("subscribed", () -> StubServers.relay().subscriberCount(channel) == 1);
    }

    @After
    public void tearDown() {
        // Null when setUp failed before the manager was built, so teardown still stops the
        // servers.
        if (pusher != null) {
            pusher.disconnect();
        }
        StubServers.stop();
    }

    @Test
    public void secondUserJoiningAppearsInSession() throws Exception {
        // An event sealed with another key is dropped; the real join after it still applies.
        JSONObject forged = new JSONObject().put("name", "Eve").put("token", "forged").put("sharing_location", false);
        StubServers.relay().publish(channel, "session.join",
                new JSONObject().put("payload", EventCipher.encrypt("wrong key", forged.toString())).toString());

        // Bea joins after the forged event, so she is seen only if the dropped event does not
        // block later ones.
        String bea = joinAsNewUser("Bea");

        Host.await("Bea in session", () -> session.getParticipant(bea) != null);
        assertEquals("Bea", session.getParticipant(bea).getName());
        assertNull(session.getParticipant("forged"));
        // Two participants: the session's creator from setUp and Bea.
        assertEquals(2, session.getParticipants().size());
    }

    @Test
    public void userLeavingIsRemovedFromSession() throws Exception {
        String bea = joinAsNewUser("Bea");
        Host.await("Bea in session", () -> session.getParticipant(bea) != null);

        // Leaving needs Bea's private token, which the REST stub looks up from her public one.
        String beaPrivate = StubServers.rest().userByPublicToken(bea).getPrivateToken();
        http("PUT", "/sessions/" + session.getToken() + "/leave", beaPrivate, null);

        Host.await("Bea gone", () -> session.getParticipant(bea) == null);
        assertEquals(1, session.getParticipants().size());
    }

    /** Another device: signs up and joins the session over HTTP; returns its public token. */
    private String joinAsNewUser(String name) throws Exception {
        // Body {"user":{"name":name}}; the response carries both the private and the public token.
        JSONObject user = http("POST", "/user", null,
                new JSONObject().put("user", new JSONObject().put("name", name)).toString());
        http("PUT", "/sessions/" + session.getToken() + "/join", user.getString("private_token"), null);
        return user.getString("public_token");
    }

    /**
     * Every request sends a body, {} when none is given; the status check passes any 2xx, since
     * for example 201 / 100 is 2.
     */
    private static JSONObject http(String method, String path, String token, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(
                "http://localhost:" + StubServers.REST_PORT + RestServer.API + path).openConnection();
        conn.setRequestMethod(method);
        if (token != null) {
            // Sign-up passes null and so goes without the X-User-Token header.
            conn.setRequestProperty("X-User-Token", token);
        }
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write((body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(method + " " + path, 2, conn.getResponseCode() / 100);
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
