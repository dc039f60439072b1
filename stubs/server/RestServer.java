/*
 * Serves the backend's JSON API over plain HTTP on localhost, keeping users, sessions, feedback
 * and the last location only in memory. handle() reads the body, then under the server's lock
 * route() matches method and path below /api/v2, looks the X-User-Token up in the users map where
 * needed, and calls one handler; a thrown HttpError becomes its status with an error_code body.
 * Joins, leaves, sharing switches, profile changes, a sharing member's new locations and accuracy
 * changes are published as session or member JSON, encrypted through EventCipher with the
 * session's encryption token, when a PusherRelay was given.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's REST backend (base_api_url + "/api/v2"), in memory, for the calls the
 * app makes: users (SessionApi2), sessions (SessionApi) and feedback (FeedbackPresenter).
 * Authentication is the X-User-Token header carrying the user's private token (AuthJsonRequest,
 * AuthStringRequest). Dates go out as "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC, the format SessionApi
 * parses. Every error answer is a JSON object with "error_code", since SessionPresenter reads
 * error_code from any 400 body, except a join refusal set by setJoinRefusal. Session changes are
 * published, encrypted, on the session's channel of the given PusherRelay (if any).
 */
public final class RestServer {
    public static final String API = "/api/v2";
    public static final String CHANNEL_PREFIX = "pathshare-session-updates-";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final PusherRelay relay;
    private final Map<String, User> usersByPrivateToken = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<Feedback> feedbacks = new ArrayList<>();
    private Location lastLocation;
    private int maxUsers = 10;
    private String joinRefusal;
    private HttpServer http;

    public RestServer(PusherRelay relay) {
        this.relay = relay;
    }

    public RestServer() {
        this(null);
    }

    // ---------------------------------------------------------------- lifecycle

    public synchronized void start(int port) {
        if (http != null) {
            throw new IllegalStateException("REST server already running");
        }
        try {
            http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("REST server could not listen on port " + port, e);
        }
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public synchronized int getPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    // ---------------------------------------------------------------- read accessors for tests

    public synchronized List<User> users() {
        return new ArrayList<>(usersByPrivateToken.values());
    }

    public synchronized User userByPublicToken(String publicToken) {
        for (User user : usersByPrivateToken.values()) {
            if (user.publicToken.equals(publicToken)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User userByPrivateToken(String privateToken) {
        return usersByPrivateToken.get(privateToken);
    }

    public synchronized List<Session> sessions() {
        return new ArrayList<>(sessions.values());
    }

    /** By full token or by the six-character short token the app's share links carry. */
    public synchronized Session session(String token) {
        Session found = sessions.get(token);
        if (found == null && token != null && token.length() == 6) {
            for (Session session : sessions.values()) {
                if (session.token.startsWith(token)) {
                    return session;
                }
            }
        }
        return found;
    }

    public synchronized List<Feedback> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    /** The location most recently stored for any user, or null. */
    public synchronized Location lastLocation() {
        return lastLocation;
    }

    public synchronized int getMaxUsers() {
        return maxUsers;
    }

    /** How many users a session may hold; a join past it answers 400 too_many_users. */
    public synchronized void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    /** Answers every join with a 400 whose body is this text, not JSON (as a proxy's page is). */
    public synchronized void setJoinRefusal(String text) {
        this.joinRefusal = text;
    }

    /**
     * A server-side change of the session's tracking accuracy ("high", "medium", "low", "eco",
     * "auto"): sent as config.accuracy from then on and published as session.update.
     */
    public synchronized void configureAccuracy(String sessionToken, String accuracy) {
        Session session = session(sessionToken);
        if (session == null) {
            throw new IllegalArgumentException("no session " + sessionToken);
        }
        session.accuracy = accuracy;
        try {
            publish(session, "session.update", sessionJson(session));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the session's time run out now, as if its duration had passed. */
    public synchronized void expire(String sessionToken) {
        Session session = session(sessionToken);
        if (session == null) {
            throw new IllegalArgumentException("no session " + sessionToken);
        }
        session.expiresAt.setTime(System.currentTimeMillis() / 1000 * 1000 - 1000);
    }

    // ---------------------------------------------------------------- HTTP

    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        HttpError(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        Object body;
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            synchronized (this) {
                Object[] answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("X-User-Token"),
                        new String(raw, StandardCharsets.UTF_8));
                status = (Integer) answer[0];
                body = answer[1];
            }
        } catch (HttpError e) {
            status = e.status;
            body = errorJson(e.code);
        } catch (RuntimeException | JSONException e) {
            status = 500;
            body = errorJson("internal_error");
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static JSONObject errorJson(String code) {
        try {
            return new JSONObject().put("error_code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object[] route(String method, String path, String authToken, String rawBody)
            throws HttpError, JSONException {
        if (!path.startsWith(API + "/")) {
            throw new HttpError(404, "not_found");
        }
        String[] parts = path.substring(API.length() + 1).split("/");
        String resource = parts[0];

        if (resource.equals("user") && parts.length == 1) {
            if (method.equals("POST")) {
                return new Object[] {201, createUser(parseBody(rawBody))};
            }
            if (method.equals("PUT")) {
                return new Object[] {200, updateUser(authenticate(authToken), parseBody(rawBody))};
            }
            throw new HttpError(405, "method_not_allowed");
        }
        if (resource.equals("user") && parts.length == 2 && parts[1].equals("locations")) {
            requireMethod(method, "PUT");
            return new Object[] {200, storeLocations(authenticate(authToken), parseBody(rawBody))};
        }
        if (resource.equals("sessions") && parts.length == 1) {
            requireMethod(method, "POST");
            return new Object[] {201, createSession(authenticate(authToken), parseBody(rawBody))};
        }
        if (resource.equals("sessions") && (parts.length == 2 || parts.length == 3)) {
            User user = authenticate(authToken);
            Session session = session(parts[1]);
            if (session == null) {
                throw new HttpError(404, "session_not_found");
            }
            if (parts.length == 2) {
                requireMethod(method, "GET");
                return new Object[] {200, sessionJson(session)};
            }
            requireMethod(method, "PUT");
            switch (parts[2]) {
                case "join":
                    return joinRefusal != null ? new Object[] {400, joinRefusal}
                            : new Object[] {200, join(session, user)};
                case "leave":
                    return new Object[] {200, leave(session, user)};
                case "start_sharing":
                    return new Object[] {200, setSharing(session, user, true)};
                case "stop_sharing":
                    return new Object[] {200, setSharing(session, user, false)};
                default:
                    throw new HttpError(404, "not_found");
            }
        }
        if (resource.equals("feedbacks") && parts.length == 1) {
            requireMethod(method, "POST");
            return new Object[] {201, storeFeedback(authToken, parseBody(rawBody))};
        }
        throw new HttpError(404, "not_found");
    }

    private static void requireMethod(String method, String expected) throws HttpError {
        if (!method.equals(expected)) {
            throw new HttpError(405, "method_not_allowed");
        }
    }

    private static JSONObject parseBody(String rawBody) throws HttpError {
        try {
            return new JSONObject(rawBody);
        } catch (JSONException e) {
            throw new HttpError(400, "malformed_json");
        }
    }

    private User authenticate(String privateToken) throws HttpError {
        User user = privateToken == null ? null : usersByPrivateToken.get(privateToken);
        if (user == null) {
            throw new HttpError(401, "unauthorized");
        }
        return user;
    }

    // ---------------------------------------------------------------- users

    /** The profile fields SessionApi2.buildUserBody sends. */
    private static final String[] PROFILE_FIELDS = {"name", "email", "phone", "type", "device_id",
            "device_os", "device_os_version", "device_model", "client_version", "show_speed"};

    private JSONObject createUser(JSONObject body) throws HttpError, JSONException {
        JSONObject fields = body.optJSONObject("user");
        if (fields == null) {
            throw new HttpError(400, "invalid_user");
        }
        User user = new User(randomHex(32), randomHex(16));
        user.applyProfile(fields);
        usersByPrivateToken.put(user.privateToken, user);
        return ownUserJson(user);
    }

    private JSONObject updateUser(User user, JSONObject body) throws HttpError, JSONException {
        JSONObject fields = body.optJSONObject("user");
        if (fields == null) {
            throw new HttpError(400, "invalid_user");
        }
        user.applyProfile(fields);
        for (Session session : sessionsOf(user)) {
            publish(session, "user.update", memberJson(session, user));
        }
        return ownUserJson(user);
    }

    /** Keeps the newest (by recorded_at) of the uploaded locations and of the stored one. */
    private JSONObject storeLocations(User user, JSONObject body) throws HttpError, JSONException {
        JSONArray list = body.optJSONArray("locations");
        if (list == null || list.length() == 0) {
            throw new HttpError(400, "invalid_location");
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            if (json == null || !isNumber(json, "latitude") || !isNumber(json, "longitude")) {
                throw new HttpError(400, "invalid_location");
            }
            Location location = new Location(json);
            if (user.latestLocation == null || location.recordedAt >= user.latestLocation.recordedAt) {
                user.latestLocation = location;
            }
        }
        lastLocation = user.latestLocation;
        for (Session session : sessionsOf(user)) {
            if (session.isSharing(user.publicToken)) {
                publish(session, "user.update", memberJson(session, user));
            }
        }
        return new JSONObject().put("latest_location", locationJson(user.latestLocation));
    }

    private static boolean isNumber(JSONObject json, String key) {
        return json.opt(key) instanceof Number;
    }

    private List<Session> sessionsOf(User user) {
        List<Session> result = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (session.members.containsKey(user.publicToken)) {
                result.add(session);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- sessions

    private JSONObject createSession(User creator, JSONObject body) throws HttpError, JSONException {
        JSONObject fields = body.optJSONObject("session");
        if (fields == null || !isNumber(fields, "duration") || fields.getInt("duration") <= 0) {
            throw new HttpError(400, "invalid_session");
        }
        String token;
        do {
            token = randomHex(32);
        } while (session(token.substring(0, 6)) != null);
        String name = fields.isNull("name") ? null : fields.optString("name");
        int duration = fields.getInt("duration");
        Session session = new Session(token, randomHex(24), randomHex(32), name, duration, creator.publicToken);
        // The creator shares from the start; the app sets its own sharing flag on creation.
        session.members.put(creator.publicToken, true);
        sessions.put(token, session);
        return sessionJson(session);
    }

    private JSONObject join(Session session, User user) throws HttpError, JSONException {
        if (session.members.containsKey(user.publicToken)) {
            return sessionJson(session);
        }
        if (session.isExpired()) {
            throw new HttpError(400, "session_expired");
        }
        if (session.members.size() >= maxUsers) {
            throw new HttpError(400, "too_many_users");
        }
        session.members.put(user.publicToken, false);
        publish(session, "session.join", memberJson(session, user));
        JSONObject json = sessionJson(session);
        publish(session, "session.update", json);
        return json;
    }

    private JSONObject leave(Session session, User user) throws HttpError, JSONException {
        if (session.members.remove(user.publicToken) == null) {
            throw new HttpError(400, "not_a_member");
        }
        publish(session, "session.leave", new JSONObject().put("token", user.publicToken));
        JSONObject json = sessionJson(session);
        publish(session, "session.update", json);
        return json;
    }

    private JSONObject setSharing(Session session, User user, boolean sharing) throws HttpError, JSONException {
        if (!session.members.containsKey(user.publicToken)) {
            throw new HttpError(400, "not_a_member");
        }
        if (sharing && session.isExpired()) {
            throw new HttpError(400, "session_expired");
        }
        session.members.put(user.publicToken, sharing);
        publish(session, "user.update", memberJson(session, user));
        return sessionJson(session);
    }

    private void publish(Session session, String event, JSONObject json) {
        if (relay == null) {
            return;
        }
        try {
            String data = new JSONObject()
                    .put("payload", EventCipher.encrypt(session.encryptionToken, json.toString()))
                    .toString();
            relay.publish(session.getChannelName(), event, data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- feedback

    /** The token is optional (a user without an account may write), but a wrong one is refused. */
    private JSONObject storeFeedback(String authToken, JSONObject body) throws HttpError, JSONException {
        User user = authToken == null || authToken.isEmpty() ? null : authenticate(authToken);
        JSONObject fields = body.optJSONObject("feedback");
        if (fields == null || fields.optString("text").trim().isEmpty()) {
            throw new HttpError(400, "invalid_feedback");
        }
        Feedback feedback = new Feedback(feedbacks.size() + 1, fields, user == null ? null : user.publicToken);
        feedbacks.add(feedback);
        return new JSONObject().put("feedback", feedback.toJson());
    }

    // ---------------------------------------------------------------- JSON shapes

    private static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /** What POST/PUT /user answer: the tokens plus the stored profile. */
    private static JSONObject ownUserJson(User user) throws JSONException {
        JSONObject json = new JSONObject(user.profile.toString());
        json.put("private_token", user.privateToken);
        json.put("public_token", user.publicToken);
        if (user.latestLocation != null) {
            json.put("latest_location", locationJson(user.latestLocation));
        }
        return json;
    }

    /** A user as SessionApi.parseUser reads it; the location only while sharing in the session. */
    private JSONObject memberJson(Session session, User user) throws JSONException {
        boolean sharing = session.isSharing(user.publicToken);
        JSONObject json = new JSONObject();
        json.put("name", orNull(user.getName()));
        json.put("token", user.publicToken);
        json.put("sharing_location", sharing);
        json.put("eta_at", JSONObject.NULL);
        if (sharing && user.latestLocation != null) {
            json.put("latest_location", locationJson(user.latestLocation));
        }
        return json;
    }

    private static JSONObject locationJson(Location location) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("latitude", location.latitude);
        json.put("longitude", location.longitude);
        json.put("accuracy", orNull(location.accuracy));
        if (location.speedKmh != null) {
            json.put("speed", location.speedKmh.doubleValue());
        }
        json.put("course", orNull(location.course));
        json.put("activity_type", orNull(location.activityType));
        json.put("recorded_at", formatDate(new Date(location.recordedAt * 1000L)));
        return json;
    }

    /** A session as SessionApi.updateFromJson reads it (GET answer and session.update payload). */
    private JSONObject sessionJson(Session session) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("token", session.token);
        json.put("channel_token", session.channelToken);
        json.put("encryption_token", session.encryptionToken);
        json.put("name", orNull(session.name));
        json.put("duration", session.durationMinutes);
        json.put("expires_at", formatDate(session.expiresAt));
        json.put("channel_occupied", relay != null && relay.subscriberCount(session.getChannelName()) > 0);
        if (session.accuracy != null) {
            json.put("config", new JSONObject().put("accuracy", session.accuracy));
        }
        JSONArray users = new JSONArray();
        for (String publicToken : session.getMemberTokens()) {
            User user = userByPublicToken(publicToken);
            if (user != null) {
                users.put(memberJson(session, user));
            }
        }
        json.put("users", users);
        return json;
    }

    private static String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- stored state

    public static final class User {
        private final String privateToken;
        private final String publicToken;
        private final JSONObject profile = new JSONObject();
        private volatile Location latestLocation;

        User(String privateToken, String publicToken) {
            this.privateToken = privateToken;
            this.publicToken = publicToken;
        }

        /** Copies the known profile fields present in the request; absent ones stay as they were. */
        void applyProfile(JSONObject fields) throws JSONException {
            for (String field : PROFILE_FIELDS) {
                if (fields.has(field)) {
                    profile.put(field, fields.get(field));
                }
            }
        }

        public String getPrivateToken() {
            return privateToken;
        }

        public String getPublicToken() {
            return publicToken;
        }

        /** A stored profile field (name, email, phone, type, device_id, device_os, ...) or null. */
        public Object get(String field) {
            Object value = profile.opt(field);
            return value == JSONObject.NULL ? null : value;
        }

        public String getName() {
            Object value = get("name");
            return value == null ? null : value.toString();
        }

        public String getEmail() {
            Object value = get("email");
            return value == null ? null : value.toString();
        }

        public Location getLatestLocation() {
            return latestLocation;
        }
    }

    public static final class Location {
        private final double latitude;
        private final double longitude;
        private final Double accuracy;
        private final Double speedKmh;
        private final Double course;
        private final String activityType;
        private final String accuracyMode;
        private final Integer batteryPercentage;
        private final Integer batteryCounter;
        private final long recordedAt;

        Location(JSONObject json) {
            latitude = json.optDouble("latitude");
            longitude = json.optDouble("longitude");
            accuracy = number(json, "accuracy");
            speedKmh = number(json, "speed");
            course = number(json, "course");
            activityType = json.isNull("activity_type") ? null : json.optString("activity_type");
            accuracyMode = json.isNull("accuracy_mode") ? null : json.optString("accuracy_mode");
            JSONObject battery = json.optJSONObject("battery_information");
            Double percentage = battery == null ? null : number(battery, "percentage");
            Double counter = battery == null ? null : number(battery, "counter");
            batteryPercentage = percentage == null ? null : percentage.intValue();
            batteryCounter = counter == null ? null : counter.intValue();
            Double recorded = number(json, "recorded_at");
            // Seconds since the epoch; a fix sent without a time counts as recorded on arrival.
            recordedAt = recorded == null ? System.currentTimeMillis() / 1000 : recorded.longValue();
        }

        private static Double number(JSONObject json, String key) {
            Object value = json.opt(key);
            return value instanceof Number ? ((Number) value).doubleValue() : null;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public Double getAccuracy() {
            return accuracy;
        }

        public Double getSpeedKmh() {
            return speedKmh;
        }

        public Double getCourse() {
            return course;
        }

        public String getActivityType() {
            return activityType;
        }

        public String getAccuracyMode() {
            return accuracyMode;
        }

        public Integer getBatteryPercentage() {
            return batteryPercentage;
        }

        public Integer getBatteryCounter() {
            return batteryCounter;
        }

        /** Seconds since the epoch, as the app sends it. */
        public long getRecordedAt() {
            return recordedAt;
        }
    }

    public static final class Session {
        private final String token;
        private final String channelToken;
        private final String encryptionToken;
        private final String name;
        private final int durationMinutes;
        private final Date expiresAt;
        private final String creatorToken;
        /** Public token -> sharing_location, in joining order. */
        private final Map<String, Boolean> members = Collections.synchronizedMap(new LinkedHashMap<>());
        private volatile String accuracy;

        Session(String token, String channelToken, String encryptionToken, String name,
                int durationMinutes, String creatorToken) {
            this.token = token;
            this.channelToken = channelToken;
            this.encryptionToken = encryptionToken;
            this.name = name;
            this.durationMinutes = durationMinutes;
            long now = System.currentTimeMillis() / 1000 * 1000;
            this.expiresAt = new Date(now + durationMinutes * 60_000L);
            this.creatorToken = creatorToken;
        }

        boolean isSharing(String publicToken) {
            return Boolean.TRUE.equals(members.get(publicToken));
        }

        public boolean isExpired() {
            return !new Date().before(expiresAt);
        }

        public String getToken() {
            return token;
        }

        public String getShortToken() {
            return token.substring(0, 6);
        }

        public String getChannelToken() {
            return channelToken;
        }

        public String getChannelName() {
            return CHANNEL_PREFIX + channelToken;
        }

        public String getEncryptionToken() {
            return encryptionToken;
        }

        public String getName() {
            return name;
        }

        public int getDurationMinutes() {
            return durationMinutes;
        }

        public Date getExpiresAt() {
            return new Date(expiresAt.getTime());
        }

        public String getCreatorToken() {
            return creatorToken;
        }

        public String getAccuracy() {
            return accuracy;
        }

        /** Public tokens of the current members, in joining order. */
        public List<String> getMemberTokens() {
            synchronized (members) {
                return new ArrayList<>(members.keySet());
            }
        }

        public boolean isSharingLocation(String publicToken) {
            return isSharing(publicToken);
        }
    }

    public static final class Feedback {
        private final int id;
        private final JSONObject fields;
        private final String userToken;

        Feedback(int id, JSONObject fields, String userToken) {
            this.id = id;
            this.fields = fields;
            this.userToken = userToken;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject(fields.toString());
            json.put("id", id);
            return json;
        }

        public int getId() {
            return id;
        }

        /** A sent field: text, os, os_version, client_version, contact; or null. */
        public String get(String field) {
            return fields.isNull(field) ? null : fields.optString(field);
        }

        public String getText() {
            return get("text");
        }

        /** Public token of the sender, or null when sent without an account. */
        public String getUserToken() {
            return userToken;
        }
    }
}
