/*
 * Feeds session JSON to SessionApi.updateFromJson and checks what it writes into the shared
 * SessionManager. It covers the tokens, title, expiry, participants with their latest location,
 * and the destination across three successive updates.
 */
package ch.albenor.pathshare.services;

import static org.junit.Assert.*;

import ch.albenor.pathshare.session.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionApiTest {

    /**
     * The JSON is left open after users, so each call appends an optional destination and the
     * closing brace; org.json's parser accepts the single-quoted strings.
     */
    private static final String SESSION = "{'token':'abc123def456','channel_token':'chan','encryption_token':'key',"
            + "'name':'Hike','expires_at':'2030-01-02T03:04:05Z','users':[{'name':'Bob','token':'bob',"
            + "'sharing_location':true,'latest_location':{'latitude':47.5,'longitude':8.25,'accuracy':12,"
            + "'speed':36,'activity_type':'walk','recorded_at':'2030-01-02T03:00:00Z'}}]";

    @Test
    public void sessionJsonFillsSessionAndParticipantsAndKeepsDestinationUntilOneWithoutPlace() throws Exception {
        SessionManager session = SessionManager.Companion.getInstance();
        session.clearSession();
        CurrentUser.getInstance().clear().setPublicToken("me");
        SessionApi api = new SessionApi(session);
        api.updateFromJson(new JSONObject(SESSION + ",'destination':{'identifier':'hut','latitude':46.5,'longitude':7.75}}"));
        // getShortToken() is the first six characters of the token: abc123def456 becomes abc123.
        assertEquals("abc123/chan/key/Hike", session.getShortToken() + "/" + session.getChannelToken() + "/"
                + session.getEncryptionToken() + "/" + session.getSessionTitle());
        // 2030-01-02T03:04:05Z, read as UTC, is 1,893,553,445 seconds after the epoch.
        assertEquals(1893553445000L, session.getExpiresAt().getTime());
        // There are two participants although the JSON lists only Bob; the current user's token
        // was set to "me" just before the update.
        assertEquals(2, session.getParticipants().size());
        Participant bob = session.getParticipant("bob");
        // A speed of 36 in the JSON is read back as 10, a division by 3.6.
        assertEquals(10f, bob.getLatestLocation().getSpeed(), 0.001f);
        assertEquals("walk", bob.getActivityType());
        assertEquals(46.5, session.getDestination().toLatLng().latitude, 0);
        assertEquals(7.75, session.getDestination().toLatLng().longitude, 0);

        // An update without a destination key keeps the earlier destination; one whose destination
        // has null coordinates clears it.
        api.updateFromJson(new JSONObject(SESSION + "}"));
        assertEquals(7.75, session.getDestination().toLatLng().longitude, 0);
        api.updateFromJson(new JSONObject(SESSION + ",'destination':{'identifier':'hut','latitude':null,'longitude':null}}"));
        assertNull(session.getDestination());
    }
}
