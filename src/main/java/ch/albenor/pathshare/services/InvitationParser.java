/*
 * Turns an invitation JSON object into an Invitation, adds it to the session and then notifies the
 * session's observers. Timestamps are read with a fixed UTC pattern.
 */
package ch.albenor.pathshare.services;

import ch.albenor.pathshare.session.Invitation;
import ch.albenor.pathshare.session.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class InvitationParser {
    private final SessionManager session;

    /**
     * The 'Z' is a quoted literal, not a zone, so the constructor sets UTC to make a value such as
     * 2020-01-01T10:00:00Z parse as UTC.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public InvitationParser(SessionManager session) {
        Intrinsics.checkNotNullParameter(session, "session");

        this.session = session;

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final Invitation parseInvitation(JSONObject link) throws JSONException {
        Invitation invitation = new Invitation();

        invitation.setCreatedBy(link.getString("created_by"));
        invitation.setCreatorToken(link.getString("creator_token"));
        // The key is suffixed, so a key of "abc" is stored as "abc_android".
        invitation.setKey(link.getString("key") + "_android");
        try {
            // An expires_at value that cannot be parsed is printed and leaves the expiry unset,
            // and the invitation is still returned. A missing key throws JSONException to the
            // caller of handleInvitation.
            invitation.setExpiresAt(dateFormat.parse(link.getString("expires_at")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return invitation;
    }

    public final void handleInvitation(JSONObject json) throws JSONException {
        Intrinsics.checkNotNullParameter(json, "json");
        Invitation invitation = this.parseInvitation(json);
        // Adding the invitation comes before notifying, so observers see it when they are
        // notified.
        session.addInvitation(invitation);
        session.notifyUpdated();
    }
}
