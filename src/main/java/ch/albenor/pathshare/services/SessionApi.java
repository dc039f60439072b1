/*
 * Talks to the sessions REST API through authenticated Volley requests placed on the Application's
 * queue, and applies JSON from responses and push payloads to a SessionManager. Except for session
 * creation, request URLs are the API v2 base, "/sessions/", the session token and an optional
 * suffix. fetch downloads the session and passes it to updateFromJson, which applies session
 * fields, then users, then the destination, and then notifies the session once. parseUser fills
 * participants for full updates, single additions and single-user updates. One UTC date format
 * instance is shared by all of this parsing.
 */
package ch.albenor.pathshare.services;

import android.annotation.SuppressLint;
import android.location.Location;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.helpers.AppConfig;
import ch.albenor.pathshare.helpers.AuthJsonRequest;
import ch.albenor.pathshare.helpers.AuthStringRequest;
import ch.albenor.pathshare.sdk.location.TrackedLocation;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.session.LocationHolder;
import ch.albenor.pathshare.session.OtherParticipant;
import ch.albenor.pathshare.session.Participant;
import ch.albenor.pathshare.session.SessionManager;

import com.android.volley.Request;
import com.android.volley.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionApi {
    private final SessionManager session;
    /**
     * The 'Z' is a quoted literal, so the constructor sets UTC and every timestamp is read as UTC.
     * This single instance is reused by all parsing in this class.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public SessionApi(SessionManager session) {
        Intrinsics.checkNotNullParameter(session, "session");

        this.session = session;

        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The POST body is the session's own JSON, and the URL has no token because the session is
     * being created.
     */
    private final void sendCreateRequest(Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        JSONObject postParams = session.toJson();
        String url = AppConfig.INSTANCE.getApiV2Url() + "/sessions";
        AuthJsonRequest request = new AuthJsonRequest(Request.Method.POST, url, postParams, responseListener, errorListener);
        Application application = Application.getInstance();
        Intrinsics.checkNotNull(application);

        application.addToQueue(request);
    }

    /**
     * The destination is changed only when the key is present. dest.get throws if latitude or
     * longitude is missing, and a set destination also needs "identifier". For example, latitude
     * 47.3, longitude 8.5 and identifier "home" become a LocationHolder at those coordinates.
     */
    private final void parseDestination(JSONObject json) throws JSONException {
        if (!json.has("destination")) {
            return;
        }

        JSONObject dest = json.getJSONObject("destination");

        // A destination whose latitude or longitude is JSON null clears it. A missing
        // "destination" key leaves it unchanged.
        if (dest.get("latitude") == JSONObject.NULL || dest.get("longitude") == JSONObject.NULL) {
            session.setDestination(null);
            return;
        }

        Location location = new Location("");
        location.setLatitude(dest.getDouble("latitude"));
        location.setLongitude(dest.getDouble("longitude"));

        session.setDestination(new LocationHolder(dest.getString("identifier"), location));
    }

    /**
     * Optional keys are applied only when present. "name" and "expires_at" are read without a
     * has() check, so a missing "name" throws and skips everything after it, including the config
     * and the expiry. A name equal to the text "null" leaves the current name in place.
     */
    private final void applySessionFields(JSONObject json) throws JSONException {
        if (json.has("token")) {
            session.setToken(json.getString("token"));
        }
        if (json.has("channel_token")) {
            session.setChannelToken(json.getString("channel_token"));
        }
        if (json.has("encryption_token")) {
            session.setEncryptionToken(json.getString("encryption_token"));
        }

        if (!Intrinsics.areEqual(json.getString("name"), "null")) {
            session.setName(json.getString("name"));
        }
        if (json.has("channel_occupied")) {
            session.setChannelOccupied(json.getBoolean("channel_occupied"));
        }

        if (json.has("config")) {
            JSONObject configParams = json.getJSONObject("config");

            if (configParams.has("accuracy")) {
                // The accuracy mode from the config is applied to the session's sender.
                session.getSender().setAccuracyMode(configParams.getString("accuracy"));
            }
        }

        try {
            session.setExpiresAt(format.parse(json.getString("expires_at")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The current user is always added first. A listed user whose token matches the current user
     * only copies its ETA, so the current user is not added again from the list.
     */
    private final synchronized void applyUsers(JSONObject json) throws JSONException {
        // The current user is added before "users" is read, so a payload without "users" still
        // adds the current user before the JSONException is thrown. For example, with users [A
        // with the current user's token, B], the current user takes A's ETA and only B is added.
        session.addParticipant(CurrentUser.getInstance());

        JSONArray users = json.getJSONArray("users");
        for (int i = 0, size = users.length(); i < size; i++) {
            JSONObject userJson = users.getJSONObject(i);

            Participant user = new OtherParticipant();
            this.parseUser(user, userJson);

            if (Intrinsics.areEqual(user.getSessionToken(), CurrentUser.getInstance().getSessionToken())) {
                CurrentUser.getInstance().setEta(user.getEta());
            } else {
                session.addParticipant(user);
            }
        }
    }

    /**
     * For a token "t1" and suffix "/join", this gives the base URL followed by
     * "/sessions/t1/join". An empty suffix gives the session's base URL.
     */
    private final String buildUrl(String suffix) {
        StringBuilder sb = new StringBuilder();
        sb.append(AppConfig.INSTANCE.getApiV2Url());
        sb.append("/sessions/");
        sb.append(session.getToken());
        sb.append(suffix.length() == 0 ? "" : suffix);

        return sb.toString();
    }

    /**
     * Fills the given participant in place and returns it, so updateUser can refresh an existing
     * participant. A missing or unparseable "eta_at" sets the ETA to null, which overwrites any
     * earlier ETA. "name", "token" and "sharing_location" are required, and a missing one is
     * rethrown unchecked.
     */
    private final Participant parseUser(Participant user, JSONObject userJson) {
        try {
            Date etaAt = null;
            try {
                etaAt = format.parse(userJson.getString("eta_at"));
            } catch (JSONException | ParseException e) {
                // the user has no ETA
            }

            user.setName(userJson.getString("name"));
            user.setSessionToken(userJson.getString("token"));
            user.setSharingLocation(userJson.getBoolean("sharing_location"));
            user.setEta(etaAt);

            try {
                // Any missing latitude, longitude, accuracy or activity type skips the whole
                // latest location. The activity type is set before "recorded_at" is read, so a
                // missing "recorded_at" keeps the new activity type but drops the location.
                JSONObject locationJson = userJson.getJSONObject("latest_location");
                Location latestLocation = new Location("");
                latestLocation.setLatitude(locationJson.getDouble("latitude"));
                latestLocation.setLongitude(locationJson.getDouble("longitude"));
                latestLocation.setAccuracy((float) locationJson.getDouble("accuracy"));
                try {
                    // Speed is divided by 3.6, so 36 becomes 10 (km/h to m/s). A missing speed is
                    // stored as NaN.
                    latestLocation.setSpeed((float) (locationJson.getDouble("speed") / 3.6));
                } catch (JSONException e) {
                    latestLocation.setSpeed(Float.NaN);
                }
                user.setActivityType(locationJson.getString("activity_type"));

                try {
                    Date recordedAtTime = format.parse(locationJson.getString("recorded_at"));
                    latestLocation.setTime(recordedAtTime.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                user.setLatestLocation(TrackedLocation.of(latestLocation));
            } catch (JSONException e) {
                // the user has no latest location
            }

            return user;
        } catch (JSONException e) {
            // The JSONException passes to callers unchanged even though this method declares no
            // checked exception.
            throw sneakyThrow(e);
        }
    }

    public final SessionManager getSession() {
        return this.session;
    }

    public final String getBaseUrl() {
        return this.buildUrl("");
    }

    public final void join(Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        Intrinsics.checkNotNullParameter(responseListener, "responseListener");
        Intrinsics.checkNotNullParameter(errorListener, "errorListener");
        AuthStringRequest request = new AuthStringRequest(Request.Method.PUT, this.buildUrl("/join"), responseListener, errorListener);

        Application application = Application.getInstance();
        Intrinsics.checkNotNull(application);
        application.addToQueue(request);
    }

    public final void addUserFromJson(JSONObject json) {
        Intrinsics.checkNotNullParameter(json, "json");
        Participant participant = new OtherParticipant();

        // A parse failure propagates before the participant is added, so a half-filled participant
        // is never added.
        parseUser(participant, json);
        this.session.addParticipant(participant);
        this.session.notifyUpdated();
    }

    public final void leave(Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        Intrinsics.checkNotNullParameter(responseListener, "responseListener");
        Intrinsics.checkNotNullParameter(errorListener, "errorListener");
        AuthStringRequest request = new AuthStringRequest(Request.Method.PUT, this.buildUrl("/leave"), responseListener, errorListener);

        Application application = Application.getInstance();
        Intrinsics.checkNotNull(application);
        application.addToQueue(request);
    }

    public final void removeUserFromJson(JSONObject json) {
        Intrinsics.checkNotNullParameter(json, "json");
        try {
            Participant participant = new OtherParticipant();
            // The participant passed for removal carries only the token from the payload.
            participant.setSessionToken(json.getString("token"));

            this.session.removeParticipant(participant);
            this.session.notifyUpdated();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final void createSession(Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        Intrinsics.checkNotNullParameter(responseListener, "responseListener");
        Intrinsics.checkNotNullParameter(errorListener, "errorListener");
        this.sendCreateRequest(responseListener, errorListener);
    }

    public final void startSharing(Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        Intrinsics.checkNotNullParameter(responseListener, "responseListener");
        Intrinsics.checkNotNullParameter(errorListener, "errorListener");
        // The sharing flag is set before the request is sent and is not tied to its outcome. The
        // location is pushed right after queuing, without waiting for the response.
        CurrentUser.getInstance().setSharingLocation(true);
        AuthStringRequest request = new AuthStringRequest(Request.Method.PUT, this.buildUrl("/start_sharing"), responseListener, errorListener);

        Application application = Application.getInstance();
        Intrinsics.checkNotNull(application);

        application.addToQueue(request);
        CurrentUser.getInstance().pushLocation();
    }

    public final void stopSharing(Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        Intrinsics.checkNotNullParameter(responseListener, "responseListener");
        Intrinsics.checkNotNullParameter(errorListener, "errorListener");
        // The flag is cleared locally before the server is told, whatever the response turns out
        // to be.
        CurrentUser.getInstance().setSharingLocation(false);

        AuthStringRequest request = new AuthStringRequest(Request.Method.PUT, this.buildUrl("/stop_sharing"), responseListener, errorListener);

        Application application = Application.getInstance();
        Intrinsics.checkNotNull(application);
        application.addToQueue(request);
    }

    public final void refresh() {
        // Passing null listeners means the response is only applied to the session, and errors are
        // dropped by ErrorForwarder.
        this.fetch(null, null);
    }

    public final void fetch(final Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, this.getBaseUrl(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public final void onResponse(JSONObject json) {
                        // The session is updated before the caller's listener runs, so the
                        // listener sees the new state.
                        updateFromJson(json);
                        if (responseListener != null) {
                            responseListener.onResponse(json);
                        }

                    }
                },
                new ErrorForwarder(errorListener)
        );

        Application application = Application.getInstance();
        Intrinsics.checkNotNull(application);
        application.addToQueue(request);
    }

    @SuppressLint({"SimpleDateFormat"})
    public final void updateFromJson(JSONObject json) {
        Intrinsics.checkNotNullParameter(json, "json");

        try {
            this.applySessionFields(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.applyUsers(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.parseDestination(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.session.notifyUpdated();
    }

    public final void updateUser(JSONObject json) {
        Intrinsics.checkNotNullParameter(json, "json");
        try {
            String token = json.getString("token");
            // A token that matches no participant is ignored without notifying. A payload without
            // "token" is rethrown unchecked.
            Participant user = this.session.getParticipant(token);
            if (user != null) {
                this.parseUser(user, json);
                this.session.notifyUpdated();
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
