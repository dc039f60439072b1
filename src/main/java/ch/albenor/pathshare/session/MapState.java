/*
 * Remembers map camera and display options in the "session_view" SharedPreferences file. Each
 * getter lazily loads its field from preferences, defaulting to 0 or false. Each setter writes the
 * preference with apply() and then updates the field. clear() drops only the cached fields, so the
 * next getter call reloads the stored values. toCameraPosition combines the stored target, zoom,
 * bearing and tilt into a CameraPosition.
 */
package ch.albenor.pathshare.session;

import android.content.Context;
import android.content.SharedPreferences;

import ch.albenor.pathshare.Application;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapState {
    private Float bearing, tilt, zoomLevel;
    private Boolean followAll, followMe, satellite;
    /**
     * Null means not loaded since construction or since the last clear().
     */
    private Double targetLatitude, targetLongitude;

    private SharedPreferences getPrefs() {
        return Application.getInstance().getApplicationContext().getSharedPreferences("session_view", Context.MODE_MULTI_PROCESS);
    }

    private void saveBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Stored as a float because SharedPreferences has no double type. A float keeps about 7
     * significant digits, so a latitude such as 47.3769123 comes back as the nearest float once it
     * is reread.
     */
    private void saveDouble(String key, Double value) {
        saveFloat(key, value.floatValue());
    }

    private void saveFloat(String key, Float value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public Float getBearing() {
        if (this.bearing == null) {
            this.bearing = getPrefs().getFloat("bearing", 0);
        }

        return this.bearing;
    }

    public CameraPosition toCameraPosition() {
        // Any zoom, bearing or tilt that was never stored comes from its getter's default of 0.
        if (getTargetLatitude() != null) {
            return new CameraPosition.Builder()
                .target(new LatLng(getTargetLatitude(), getTargetLongitude()))
                .zoom(getZoomLevel())
                .bearing(getBearing())
                .tilt(getTilt())
                .build();
        }

        return null;
    }

    public Boolean getFollowAll() {
        if (this.followAll == null) {
            this.followAll = getPrefs().getBoolean("follow_all", false);
        }

        return this.followAll;
    }

    public Boolean getFollowMe() {
        if (this.followMe == null) {
            this.followMe = getPrefs().getBoolean("follow_me", false);
        }

        return this.followMe;
    }

    public Boolean getSatellite() {
        if (this.satellite == null) {
            this.satellite = getPrefs().getBoolean("satellite", false);
        }

        return this.satellite;
    }

    public Double getTargetLatitude() {
        if (this.targetLatitude == null) {
            // Widened from the stored float. With nothing stored the result is 0.0, not null.
            this.targetLatitude = Float.valueOf(getPrefs().getFloat("target_latitude", 0)).doubleValue();
        }

        return this.targetLatitude;
    }

    public Double getTargetLongitude() {
        if (this.targetLongitude == null) {
            this.targetLongitude = Float.valueOf(getPrefs().getFloat("target_longitude", 0)).doubleValue();
        }

        return this.targetLongitude;
    }

    public Float getTilt() {
        if (this.tilt == null) {
            this.tilt = getPrefs().getFloat("tilt", 0);
        }

        return this.tilt;
    }

    public Float getZoomLevel() {
        if (this.zoomLevel == null) {
            this.zoomLevel = getPrefs().getFloat("zoom_level", 0);
        }

        return this.zoomLevel;
    }

    /**
     * Checks the field, not preferences. It is true only after getFollowAll or setFollowAll has
     * run on this instance since construction or clear(), even when follow_all is already stored.
     */
    public Boolean hasSavedState() {
        return (followAll != null);
    }

    /**
     * Preferences are left untouched.
     */
    public void clear() {
        bearing = null;
        tilt = null;
        zoomLevel = null;
        followAll = null;
        followMe = null;
        satellite = null;
        targetLatitude = null;
        targetLongitude = null;
    }

    public void setBearing(Float value) {
        saveFloat("bearing", value);
        bearing = value;
    }

    public void setFollowAll(Boolean value) {
        saveBoolean("follow_all", value);
        followAll = value;
    }

    public void setFollowMe(Boolean value) {
        saveBoolean("follow_me", value);
        followMe = value;
    }

    public void setSatellite(Boolean value) {
        saveBoolean("satellite", value);
        satellite = value;
    }

    public void setTargetLatitude(Double value) {
        saveDouble("target_latitude", value);
        targetLatitude = value;
    }

    public void setTargetLongitude(Double value) {
        saveDouble("target_longitude", value);
        targetLongitude = value;
    }

    public void setTilt(Float value) {
        saveFloat("tilt", value);
        tilt = value;
    }

    public void setZoomLevel(Float value) {
        saveFloat("zoom_level", value);
        zoomLevel = value;
    }
}
