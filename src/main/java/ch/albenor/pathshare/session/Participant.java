/*
 * Holds shared state and builds display text for a participant on the session map. Setters store
 * the location, ETA, sharing flag and activity type. getDescription joins formatSpeed's output and
 * getStatusText, which uses formatAccuracy and formatEta, with " · ". Speed units follow
 * CurrentUser's mph preference. Subclasses supply only the marker icon, and setActivityType posts
 * a Notice on the event bus.
 */
package ch.albenor.pathshare.session;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import ch.albenor.pathshare.R;
import ch.albenor.pathshare.helpers.EventBusHolder;
import ch.albenor.pathshare.helpers.TimeFormatter;
import ch.albenor.pathshare.sdk.location.TrackedLocation;
import ch.albenor.pathshare.wrappers.Notice;

import com.google.android.gms.maps.model.LatLng;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Participant {
    private String email;
    private Date eta;
    private String name;
    private String phone;
    private String sessionToken;
    private String type;
    /**
     * Starts as false, not null; CurrentUser's getter falls back to preferences only when this is
     * null.
     */
    private Boolean sharingLocation = false;
    private TrackedLocation latestLocation;
    private String activityType;

    private String formatEta() {
        return (eta == null) ? null : "ETA " + TimeFormatter.formatTimeUntil(eta);
    }

    private String formatAccuracy() {
        // Accuracy is rounded to whole metres, so 12.6 gives "13".
        return (getLatestLocation() != null) ? String.valueOf(Math.round(getLatestLocation().getAccuracy())) : null;
    }

    private String formatSpeed() {
        String data = null;

        if (getLatestLocation() != null) {
            // A NaN speed leaves the speed out of the description entirely.
            if (!Float.isNaN(getLatestLocation().getSpeed())) {
                String unit;
                Double value;

                if (CurrentUser.getInstance().getUseMph()) {
                    unit = "mph";
                    // km/h to mph
                    value = (getSpeedKmh() * 0.62137);
                } else {
                    unit = "km/h";
                    value = getSpeedKmh();
                }

                // Rounded to whole units, so 22.37 gives "22 mph".
                data = String.valueOf(Math.round(value)) + " " + unit;
            } // if
        } // if

        return data;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEmail() {
        return this.email;
    }

    public final synchronized Date getEta() {
        return eta;
    }

    public abstract int getMarkerIcon();

    /**
     * Null when no location has been received; otherwise the relative or clock time from
     * TimeFormatter.formatTimeAgo.
     */
    public final String formatLocationTime() {
        return (getLatestLocation() == null) ? null : TimeFormatter.formatTimeAgo(getLatestLocation().getDate());
    }

    public final Drawable getActivityIcon() {
        if (activityType == null) {
            return null;
        }

        int resourceId;

        // Only these five strings map to an icon; any other value yields no icon.
        switch (activityType) {
            case "run":
                resourceId = R.drawable.activity_running;
                break;
            case "walk":
                resourceId = R.drawable.activity_walking;
                break;
            case "cycle":
                resourceId = R.drawable.activity_cycle;
                break;
            case "still":
                resourceId = R.drawable.activity_still;
                break;
            case "transport":
                resourceId = R.drawable.activity_automotive;
                break;
            default:
                return null;
        }

        return ResourcesCompat.getDrawable(
            ch.albenor.pathshare.Application.getInstance().getResources(),
            resourceId,
            null
        );
    }

    public final String getActivityType() {
        return this.activityType;
    }

    public TrackedLocation getLatestLocation() {
        return this.latestLocation;
    }

    /**
     * Example: sharing, 12.4 m accuracy, speed 10 m/s in km/h mode and an ETA 20 minutes ahead
     * give "36 km/h · 12 m · ETA 20 <short minutes>". Without a location the speed is omitted and
     * the status text stands alone.
     */
    public final String getDescription() {
        List<String> strings = new ArrayList<>();
        String speed = formatSpeed();

        if (speed != null) {
            strings.add(speed);
        }

        strings.add(getStatusText());
        return TextUtils.join(" · ", strings);
    }

    public final String getStatusText() {
        String text;

        // Order matters: not sharing is checked before a missing location, so a participant who
        // stopped sharing shows the watching text even if an old location is still held.
        if (!getSharingLocation()) {
            text = ch.albenor.pathshare.Application.getInstance()
                .getString(R.string.session_participants_watching);

        } else if (getLatestLocation() == null) {
            text = ch.albenor.pathshare.Application.getInstance()
                .getString(R.string.session_participants_locating);

        } else {
            List<String> strings = new ArrayList<>();

            if (formatAccuracy() != null) {
                strings.add(formatAccuracy() + " m");
            } // if

            if (formatEta() != null) {
                strings.add(formatEta());
            } // if

            text = TextUtils.join(" · ", strings);
        } // else

        return text;
    }

    public final LatLng getLatLng() {
        return (getLatestLocation() == null) ? null : new LatLng(
            getLatestLocation().getLatitude(),
            getLatestLocation().getLongitude()
        );
    }

    /**
     * Requires a latest location, which callers such as formatSpeed check first. Example: 10 m/s
     * gives 36.0.
     */
    public final double getSpeedKmh() {
        double speed = getLatestLocation().getSpeed();

        // m/s to km/h, negative speeds count as standing still
        if (speed < 0) {
            speed = 0;
        } else {
            speed = (3.6 * getLatestLocation().getSpeed());
        }

        return speed;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public Boolean getSharingLocation() {
        return sharingLocation;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getType() {
        return type;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public synchronized void setLatestLocation(TrackedLocation location) {
        this.latestLocation = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSharingLocation(Boolean state) {
        this.sharingLocation = state;
    }

    public final void setEta(Date eta) {
        this.eta = eta;
    }

    public final void setActivityType(String activityType) {
        this.activityType = activityType;
        // A fresh Notice is posted on every call, even when the value is unchanged, so subscribers
        // learn of each update.
        EventBusHolder.getEventBus().post(
            new Notice()
        );
    }
}
