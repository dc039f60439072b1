/*
 * Keeps a Pusher websocket connection for the current session and turns its events into session
 * updates. Once the connection is CONNECTED, connect subscribes to the session's channel and binds
 * one listener to all five event names. The listener parses each event's JSON, decrypts its
 * "payload" with the session's encryption token, and passes the decrypted JSON to SessionApi or
 * InvitationParser by event name. The channel name is rebuilt from the session's channel token on
 * each call, so disconnect must run while the same session is current to unsubscribe the right
 * channel.
 */
package ch.albenor.pathshare.helpers;

import android.util.Log;

import ch.albenor.pathshare.services.InvitationParser;
import ch.albenor.pathshare.services.SessionApi;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.Connection;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import org.json.JSONException;
import org.json.JSONObject;

public final class PusherManager {

    private final SessionApi sessionService;
    private final InvitationParser invitationParser;

    private Pusher pusher;

    public PusherManager(final SessionApi sessionService, final InvitationParser invitationParser) {
        this.sessionService = sessionService;
        this.invitationParser = invitationParser;
        // The Pusher client is configured from AppConfig, so Application must already be
        // initialised, and a non-numeric port resource throws here.
        this.pusher = new Pusher(AppConfig.INSTANCE.getPusherApiKey(), new PusherOptions()
                .setHost(AppConfig.INSTANCE.getPusherHost()).setWsPort(AppConfig.INSTANCE.getPusherPort()).setUseTLS(false));

        // The encryption token is read from the session for each event, so a change of session
        // takes effect without rebinding.
        this.channelListener = (new SubscriptionEventListener() {
            private String decrypt(String encoded) {

                final String key = sessionService.getSession().getEncryptionToken();

                String decrypted = null;

                // Any exception from PayloadCipher yields null. The event is then skipped, except
                // for the log line below.
                try {
                    decrypted = PayloadCipher.decrypt(key, encoded);

                } catch (Exception e) {
                    // Payloads that cannot be decrypted are ignored
                }

                return decrypted;
            }

            @Override
            public void onEvent(com.pusher.client.channel.PusherEvent event) {
                if (event == null) {
                    return;
                }

                try {

                    // A missing "payload" key or data that is not JSON throws JSONException, which
                    // is caught below, so the event is neither dispatched nor logged.
                    final JSONObject rootJson = new JSONObject(event.getData());
                    final String payload = rootJson.getString("payload");

                    String decrypted = this.decrypt(payload);
                    if (decrypted != null) {

                        final JSONObject json = new JSONObject(decrypted);

                        final String eventName = event.getEventName();

                        // The branches cover each PusherEvent constant, and these are also the
                        // only names bound in subscribeChannels.
                        if (PusherEvent.SESSION_UPDATE.getName().equals(eventName)) {

                            sessionService.updateFromJson(json);

                        } else if (PusherEvent.SESSION_JOIN.getName().equals(eventName)) {

                            sessionService.addUserFromJson(json);

                        } else if (PusherEvent.SESSION_LEAVE.getName().equals(eventName)) {

                            sessionService.removeUserFromJson(json);

                        } else if (PusherEvent.USER_UPDATE.getName().equals(eventName)) {

                            sessionService.updateUser(json);

                        } else if (PusherEvent.EVENT_CREATE.getName().equals(eventName)) {

                            invitationParser.handleInvitation(json);
                        }
                    }

                    // Logged for every event whose outer JSON parsed, even when decryption failed.
                    Log.d("Pusher", "Event received: Channel => " + channelName() + ", Event => " + event.getEventName());

                } catch (JSONException ex) {
                    // Malformed event data is ignored
                }
            }
        });
    }

    private final void subscribeChannels() {

        try {
            // If subscribe throws IllegalArgumentException, no events are bound and the error is
            // dropped.
            Channel channel = pusher.subscribe(this.channelName());

            for (PusherEvent event : PusherEvent.values()) {
                channel.bind(event.getName(), this.channelListener);
            }
        } catch (IllegalArgumentException iae) {
            // Subscription failures are ignored
        }
    }

    /**
     * Derived from the current session. For example, channel token "abc" gives
     * "pathshare-session-updates-abc".
     */
    private final String channelName() {
        return "pathshare-session-updates-" + this.sessionService.getSession().getChannelToken();
    }

    public final void connect() {

        Connection connection = this.pusher.getConnection();

        // When already connected, subscribes right away, since no state-change callback would
        // come.
        if (connection.getState() == ConnectionState.CONNECTED) {
            this.subscribeChannels();
            return;
        }

        this.pusher.connect((new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange change) {

                Log.d("Pusher", "State changed: " + change.getPreviousState() + " => " + change.getCurrentState());

                // Subscribes on every transition to CONNECTED, including reconnects.
                if (change.getCurrentState() == ConnectionState.CONNECTED) {
                    subscribeChannels();
                }
            }

            @Override
            public void onError(String message, String code, Exception e) {
                Log.d("Pusher", "Error: " + message);
            }
        }));
    }

    public final void disconnect() {
        // Unsubscribing uses the current session's channel token, so this must run before the
        // session changes.
        this.pusher.unsubscribe(this.channelName());
        this.pusher.disconnect();
    }

    /**
     * Assigned in the constructor, and the same instance is bound to every event name.
     */
    private final SubscriptionEventListener channelListener;

    /**
     * Wire names of the events that are bound and dispatched above.
     */
    private enum PusherEvent {
        SESSION_UPDATE("session.update"),
        SESSION_JOIN("session.join"),
        SESSION_LEAVE("session.leave"),
        USER_UPDATE("user.update"),
        EVENT_CREATE("event.create");

        private final String name;

        PusherEvent(String name) {
            this.name = name;
        }

        public final String getName() {
            return this.name;
        }
    }
}
