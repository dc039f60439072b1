/*
 * Process-wide singleton for the device's own participant, backed by the "user" SharedPreferences
 * file. Each getter reads its preference on first use and caches it in a field. Each setter writes
 * the preference with apply() and then updates the field, so later getters see the new value
 * without rereading. Profile fields inherited from Participant are not cached here; their getters
 * fall back to the stored preference whenever the superclass field is null. The public token
 * serves as the session token, and load uses it to choose between updating an existing profile and
 * sending a new one through SessionApi2.
 */
package ch.albenor.pathshare.session;

import android.content.Context;
import android.content.SharedPreferences;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.EventBusHolder;
import ch.albenor.pathshare.services.SessionApi2;
import ch.albenor.pathshare.sdk.location.TrackedLocation;

import com.android.volley.Response;

import org.json.JSONObject;

public class CurrentUser extends Participant {
    /**
     * Cached preference values. Null means the value has not been read yet, and clear() nulls
     * several of them to force a reread.
     */
    private Boolean useMph;
    private Boolean showSpeed;
    private Integer defaultDuration;
    private String privateToken, publicToken;
    private String registrationId;

    private static CurrentUser instance;

    /**
     * Synchronized so that concurrent first calls still create a single instance. The field is
     * assigned only here, so state is reset through clear() rather than by replacing the instance.
     */
    public static synchronized CurrentUser getInstance() {
        if (instance == null) {
            instance = new CurrentUser();
        }

        return instance;
    }

    /**
     * The file is fetched through getSharedPreferences on every call, opened with
     * MODE_MULTI_PROCESS.
     */
    private SharedPreferences getPrefs() {
        return Application
                .getInstance()
                .getApplicationContext()
                .getSharedPreferences("user", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Goes through getName(), so a name that exists only in preferences also counts.
     */
    private boolean hasName() {
        return (getName() != null && !getName().isEmpty());
    }

    @Override
    public void setType(String type) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("type", type);
        editor.apply();
        super.setType(type);
    }

    public Integer getDefaultDuration() {
        if (this.defaultDuration == null) {
            // Falls back to 30 when nothing is stored.
            this.defaultDuration = getPrefs().getInt("default_duration", 30);
        }

        return this.defaultDuration;
    }

    public String getPrivateToken() {
        if (this.privateToken == null) {
            this.privateToken = getPrefs().getString("private_token", null);
        } // if

        return this.privateToken;
    }

    public String getPublicToken() {
        if (this.publicToken == null) {
            this.publicToken = getPrefs().getString("public_token", null);
        } // if

        return this.publicToken;
    }

    public String getRegistrationId() {
        // Unlike the other cached getters, an empty string also triggers a reread from
        // preferences.
        if (this.registrationId == null || this.registrationId.isEmpty()) {
            this.registrationId = getPrefs().getString("registration_id", null);
        }

        return this.registrationId;
    }

    public Boolean getShowSpeed() {
        if (this.showSpeed == null) {
            this.showSpeed = getPrefs().getBoolean("show_speed", false);
        }

        return this.showSpeed;
    }

    /**
     * True once a public token exists in memory or in preferences, because getSessionToken returns
     * the public token.
     */
    public boolean hasSessionToken() {
        return (getSessionToken() != null);
    }

    public void pushLocation() {
        new SessionApi2().pushLocation();
    }

    /**
     * Resets only in-memory values and leaves stored preferences in place, so getName and the
     * token getters return the stored values again afterwards. Calling super.setName and
     * super.setSharingLocation skips this class's preference writes. Calling this class's
     * setSharingLocation(null) would unbox null in putBoolean.
     */
    public CurrentUser clear() {
        super.setName(null);
        super.setSharingLocation(null);
        this.publicToken = null;
        this.privateToken = null;
        this.defaultDuration = null;
        return this;
    }

    /**
     * Fire-and-forget refresh: the request is still sent, but both its result and any error are
     * discarded.
     */
    public void reload() {
        load(response -> {
        }, error -> {
            // ignore
        });
    }

    public void load(Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        SessionApi2 sessionMapApi = new SessionApi2();

        // an existing public token means the user is already registered
        if (hasSessionToken()) {
            sessionMapApi.updateProfile(null, responseListener, errorListener);
        } else {
            sessionMapApi.sendProfile(responseListener, errorListener);
        }
    }

    public void reloadIfHasName() {
        // Sends nothing until a non-empty name is known from memory or preferences.
        if (hasName()) {
            reload();
        }
    }

    public void setUseMph(Boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("use_mph", value);
        editor.apply();
        useMph = value;
    }

    public void setDefaultDuration(Integer value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("default_duration", value);
        editor.apply();
        this.defaultDuration = value;
    }

    public void setPrivateToken(String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("private_token", value);
        editor.apply();
        this.privateToken = value;
    }

    public void setPublicToken(String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("public_token", value);
        editor.apply();
        this.publicToken = value;
    }

    public void setRegistrationId(String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("registration_id", value);
        editor.apply();
        this.registrationId = value;
    }

    public void setShowSpeed(Boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("show_speed", value);
        editor.apply();
        this.showSpeed = value;
    }

    public Boolean getUseMph() {
        if (useMph == null) {
            useMph = getPrefs().getBoolean("use_mph", false);
        } // if

        return useMph;
    }

    /**
     * Email, name, phone and type getters do not cache: each call made while the superclass value
     * is null rereads the preference.
     */
    @Override
    public String getEmail() {
        if (super.getEmail() == null) {
            return getPrefs().getString("email", null);
        } // if

        return super.getEmail();
    }

    @Override
    public int getMarkerIcon() {
        return R.drawable.my_location_marker;
    }

    @Override
    public String getName() {
        if (super.getName() == null) {
            return getPrefs().getString("name", null);
        } // if

        return super.getName();
    }

    @Override
    public String getPhone() {
        if (super.getPhone() == null) {
            return getPrefs().getString("phone", null);
        } // if

        return super.getPhone();
    }

    @Override
    public Boolean getSharingLocation() {
        // The superclass starts this field at false, not null, so the stored value is used only
        // after clear() sets it to null.
        if (super.getSharingLocation() == null) {
            return getPrefs().getBoolean("sharing_location", false);
        } // if

        return super.getSharingLocation();
    }

    @Override
    public String getSessionToken() {
        return getPublicToken();
    }

    @Override
    public String getType() {
        if (super.getType() == null) {
            return getPrefs().getString("type", null);
        }

        return super.getType();
    }

    @Override
    public void setEmail(String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("email", value);
        editor.apply();
        super.setEmail(value);
    }

    @Override
    public synchronized void setLatestLocation(TrackedLocation location) {
        // Stores the location first, then posts a wrappers.LocationHolder. The name is fully
        // qualified because this package has its own LocationHolder. Subscribers that call
        // getLatestLocation therefore see the new value.
        super.setLatestLocation(location);
        EventBusHolder.getEventBus().post(
            new ch.albenor.pathshare.wrappers.LocationHolder(location)
        );
    }

    @Override
    public void setName(String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("name", value);
        editor.apply();
        super.setName(value);
    }

    @Override
    public void setPhone(String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("phone", value);
        editor.apply();
        super.setPhone(value);
    }

    @Override
    public void setSharingLocation(Boolean value) {
        // Unlike the other setters, the field is updated before the preference is written.
        super.setSharingLocation(value);
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("sharing_location", value);
        editor.apply();
    }
}
