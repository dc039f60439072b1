/*
 * Builds a location tracking client in SMART mode whose listeners write each tracked location and
 * detected activity into the CurrentUser singleton. start and stop bring up and take down the
 * session monitor, the tracking client and the event bus registration together, guarded by the
 * running flag, so repeated calls do nothing. While running, SourceHolder events switch the
 * client's tracking mode.
 */
package ch.albenor.pathshare.services;

import android.content.Context;

import ch.albenor.pathshare.helpers.EventBusHolder;
import ch.albenor.pathshare.sdk.location.LocationTrackingManager;
import ch.albenor.pathshare.sdk.location.TrackingException;
import ch.albenor.pathshare.sdk.location.TrackingMode;
import ch.albenor.pathshare.services.notification.SessionMonitor;
import ch.albenor.pathshare.session.CurrentUser;
import ch.albenor.pathshare.wrappers.SourceHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LocationService {
    private LocationTrackingManager locationClient;
    private final Context context;
    private SessionMonitor sessionMonitor;
    private boolean running = false;

    public LocationService(Context context) {
        this.context = context;
        this.sessionMonitor = new SessionMonitor(this.getContext());
        try {
            // If building fails, the stack trace is printed and locationClient stays null.
            buildClient();
        } catch (TrackingException e) {
            e.printStackTrace();
        }
    }

    private void buildClient() throws TrackingException {
        LocationTrackingManager.TrackingManagerBuilder builder = new LocationTrackingManager.TrackingManagerBuilder(this.getContext());
        builder.setTrackingMode(TrackingMode.SMART);
        builder.setFastestInterval(3 * 1000);
        builder.setInterval(10);
        // The notification id is taken from the version of the monitored session.
        builder.setNotificationId(this.getSessionMonitor().getSession().getVersion());
        // Each tracked location is stored on the current user, and then clear() is called on that
        // same instance. After that, the location is pushed only while the user is sharing
        // location.
        builder.setLocationListener(location -> {
            CurrentUser.getInstance().setLatestLocation(location);

            CurrentUser currentUser = CurrentUser.getInstance();
            currentUser.clear();

            if (currentUser.getSharingLocation()) {
                CurrentUser.getInstance().pushLocation();
            }
        });
        builder.setActivityListener(activity -> {
            // Detected activity types are mapped to the strings sent for the user. STILL and
            // TILTING keep "still", WALKING becomes "walk", and any type not listed sets the
            // activity type to null.
            String activityType = "still";

            switch (activity.getActivityType()) {
                case STILL:
                case TILTING:
                    break;
                case WALKING:
                    activityType = "walk";
                    break;
                case RUNNING:
                    activityType = "run";
                    break;
                case CYCLING:
                    activityType = "cycle";
                    break;
                case TRANSPORT:
                    activityType = "transport";
                    break;
                default:
                    activityType = null;
                    break;
            }

            CurrentUser.getInstance().setActivityType(activityType);
        });


        locationClient = builder.build();
    }

    public Context getContext() {
        return context;
    }

    public LocationTrackingManager getClient() {
        return locationClient;
    }

    public SessionMonitor getSessionMonitor() {
        return sessionMonitor;
    }

    /**
     * Startup order is the session monitor, then the tracking client, then event bus registration,
     * and the flag is set last.
     */
    public void start() {
        if (running) {
            return;
        }

        this.getSessionMonitor().start();

        this.getClient().start();

        EventBus eventBus = EventBusHolder.getEventBus();
        // Registered only while running, so tracking-mode events are not received when stopped.
        eventBus.register(this);

        this.running = true;
    }

    /**
     * This undoes start in the same order. It does nothing unless start has run, so a second stop
     * is harmless.
     */
    public void stop() {
        if (!this.running) {
            return;
        }

        this.getSessionMonitor().stop();
        this.getClient().stop();

        EventBus eventBus = EventBusHolder.getEventBus();
        eventBus.unregister(this);

        this.running = false;
    }

    @Subscribe
    public void onEvent(SourceHolder source) {
        // A mode equal to the current one is ignored, so the tracking mode is only set on an
        // actual change.
        if (this.getClient().getTrackingMode() == source.getTrackingMode()) {
            return;
        }

        this.getClient().setTrackingMode(source.getTrackingMode());
    }
}
