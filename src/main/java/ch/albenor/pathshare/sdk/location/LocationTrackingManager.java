/*
 * Public entry point that builds tracking from a builder-filled TrackingConfig and starts or stops
 * it as one unit. The manager prepares the service intent, the activity recognizer and the
 * AccuracyController from that config. start() launches LocationTracker, starts recognition and
 * registers the controller, and stop() reverses all three. A tracking-mode change goes into the
 * config, which posts a TrackingModeEvent that the registered controller turns into a new accuracy
 * mode.
 */
package ch.albenor.pathshare.sdk.location;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class LocationTrackingManager {
    private static final Integer DEFAULT_FASTEST_INTERVAL = 10000;
    /**
     * 86400000 / 1000 evaluates to 86400, while the fastest default is 10000.
     */
    private static final Integer DEFAULT_INTERVAL = 86400000 / 1000;
    private static final TrackingMode DEFAULT_MODE = TrackingMode.SMART;
    private final AccuracyController accuracyController;
    private final ActivityRecognitionManager activityRecognizer;
    private final TrackingConfig config;
    private final Intent serviceIntent;
    /**
     * Guards start and stop so each runs its steps once per cycle; start sets it only after all of
     * its steps have run.
     */
    private Boolean running;

    private LocationTrackingManager(TrackingConfig config) throws TrackingException {
        this.config = config;
        new LocationUpdater(this.getConfig());
        serviceIntent = createServiceIntent();
        activityRecognizer = new ActivityRecognitionManager(getContext());
        // The controller copies the tracking mode from the config now, and later changes reach it
        // only as TrackingModeEvents.
        accuracyController = new AccuracyController(getContext(), config);
        running = false;
    }

    private Intent createServiceIntent() {
        Intent intent = new Intent(getContext(), LocationTracker.class);
        // LocationTracker reads this extra in onStartCommand as its foreground notification id.
        intent.putExtra("notification_id", getConfig().getNotificationId());
        return intent;
    }

    private AccuracyController getAccuracyController() {
        return accuracyController;
    }

    private ActivityRecognitionManager getActivityRecognizer() {
        return activityRecognizer;
    }

    private TrackingConfig getConfig() {
        return config;
    }

    private Context getContext() {
        return getConfig().getContext();
    }

    private Intent getServiceIntent() {
        return serviceIntent;
    }

    private Boolean hasLocationPermission() {
        // Only fine location is checked; without it, start() returns silently and isRunning stays
        // false.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public AccuracyMode getAccuracyMode() {
        return getAccuracyController().getAccuracyMode();
    }

    /**
     * Reads the config; the controller keeps its own copy, which follows changes only while it is
     * registered.
     */
    public TrackingMode getTrackingMode() {
        return getConfig().getTrackingMode();
    }

    public Boolean isRunning() {
        return running;
    }

    public void setTrackingMode(TrackingMode trackingMode) {
        getConfig().setTrackingMode(trackingMode);
    }

    public void start() {
        // A second start while running does nothing, so the service and subscriptions are never
        // doubled.
        if (running || !hasLocationPermission()) {
            return;
        }

        // From Android O on, startForegroundService is used, and LocationTracker answers it by
        // calling startForeground in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(getServiceIntent());
        } else {
            getContext().startService(getServiceIntent());
        }
        getActivityRecognizer().start();
        getAccuracyController().register();
        running = true;
    }

    public void stop() {
        if (running) {
            getContext().stopService(getServiceIntent());
            getActivityRecognizer().stop();
            getAccuracyController().unregister();
            running = false;
        }
    }

    /**
     * Mutable settings written by the builder. The manager keeps this same instance, so later
     * setters act on the live configuration.
     */
    static final class TrackingConfig {
        private Context context;
        private TrackedLocationListener locationListener;
        private ActivityListener activityListener;
        private Integer notificationId;
        private TrackingMode trackingMode = DEFAULT_MODE;
        private Integer interval = DEFAULT_INTERVAL;
        private Integer fastestInterval = DEFAULT_FASTEST_INTERVAL;

        public ActivityListener getActivityListener() {
            return activityListener;
        }

        public Context getContext() {
            return context;
        }

        public Integer getFastestInterval() {
            return fastestInterval;
        }

        public Integer getInterval() {
            return interval;
        }

        public TrackedLocationListener getLocationListener() {
            return locationListener;
        }

        public Integer getNotificationId() {
            return notificationId;
        }

        public TrackingMode getTrackingMode() {
            return trackingMode;
        }

        public void setActivityListener(ActivityListener activityListener) {
            this.activityListener = activityListener;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setFastestInterval(Integer fastestInterval) {
            this.fastestInterval = fastestInterval;
        }

        public void setInterval(Integer interval) {
            this.interval = interval;
        }

        public void setLocationListener(TrackedLocationListener locationListener) {
            this.locationListener = locationListener;
        }

        public void setNotificationId(Integer notificationId) {
            this.notificationId = notificationId;
        }

        public void setTrackingMode(TrackingMode trackingMode) {
            if (trackingMode == null) {
                throw new IllegalArgumentException("Tracking mode is null.");
            }

            // Posts only on a real change. While building, nothing is registered yet, so a mode
            // set on the builder reaches the controller through its constructor instead.
            if (this.trackingMode != trackingMode) {
                Log.d("Tracking Mode", getTrackingMode().getLabel().toUpperCase() + " => " + trackingMode.getLabel().toUpperCase());
                EventBusProvider.getEventBus().post(new TrackingModeEvent(trackingMode));
            }
            this.trackingMode = trackingMode;
        }
    }

    /**
     * Fluent builder: each setter writes straight into one TrackingConfig and returns the builder,
     * and the constructor sets the context first.
     */
    public static final class TrackingManagerBuilder {
        private final TrackingConfig config = new TrackingConfig();

        public TrackingManagerBuilder(Context context) {
            getConfig().setContext(context);
        }

        private TrackingConfig getConfig() {
            return config;
        }

        /**
         * Each call creates a new manager, but every such manager shares this builder's single
         * config.
         */
        public LocationTrackingManager build() throws TrackingException {
            return new LocationTrackingManager(getConfig());
        }

        public TrackingManagerBuilder setActivityListener(ActivityListener listener) {
            getConfig().setActivityListener(listener);
            return this;
        }

        public TrackingManagerBuilder setFastestInterval(Integer fastestInterval) {
            getConfig().setFastestInterval(fastestInterval);
            return this;
        }

        public TrackingManagerBuilder setInterval(Integer interval) {
            getConfig().setInterval(interval);
            return this;
        }

        public TrackingManagerBuilder setLocationListener(TrackedLocationListener locationListener) {
            getConfig().setLocationListener(locationListener);
            return this;
        }

        public TrackingManagerBuilder setNotificationId(Integer notificationId) {
            getConfig().setNotificationId(notificationId);
            return this;
        }

        public TrackingManagerBuilder setTrackingMode(TrackingMode trackingMode) {
            getConfig().setTrackingMode(trackingMode);
            return this;
        }
    }
}
