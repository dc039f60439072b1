/*
 * Started Android service that holds a partial wake lock, runs in the foreground with a
 * notification, and streams fused location fixes onto the event bus. onCreate builds the Play
 * services client, fused provider, battery receiver and callback, then startTracking connects and
 * subscribes. Once connected, updates start at the initial accuracy mode and the last known
 * location is dispatched. Each fix becomes a LocationEvent through LocationUpdateListener, and
 * when AccuracyController answers with an AccuracyEvent, onEvent requests updates again with that
 * mode's settings. onDestroy undoes all of this through stopTracking.
 */
package ch.albenor.pathshare.sdk.location;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.greenrobot.eventbus.Subscribe;

public final class LocationTracker extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Static and mutable: getWakeLock may replace it before the lock is created, and the new value
     * then holds for the whole process.
     */
    static String wakeLockTag = "com.example.tracker:LOCK";

    private GoogleApiClient apiClient;

    private LocationCallback locationCallback;

    private FusedLocationProviderClient locationClient;

    private ChargingReceiver batteryReceiver;

    private LocationUpdateListener locationListener;

    private PowerManager.WakeLock wakeLock;

    /**
     * Every request setting comes from the mode, so a mode switch changes priority, both intervals
     * and minimum displacement together.
     */
    private void applySettings(LocationRequest locationRequest, AccuracyMode accuracyMode) {
        locationRequest.setPriority(accuracyMode.getPriority());
        locationRequest.setInterval(accuracyMode.getInterval());
        locationRequest.setFastestInterval(accuracyMode.getFastestInterval());
        locationRequest.setSmallestDisplacement(accuracyMode.getSmallestDisplacement());
    }

    private GoogleApiClient getApiClient() {
        return apiClient;
    }

    private FusedLocationProviderClient getLocationClient() {
        return locationClient;
    }

    private LocationUpdateListener getLocationListener() {
        return locationListener;
    }

    private LocationRequest createLocationRequest(AccuracyMode accuracyMode) {
        LocationRequest locationRequest = LocationRequest.create();
        applySettings(locationRequest, accuracyMode);
        return locationRequest;
    }

    private ChargingReceiver getBatteryReceiver() {
        return batteryReceiver;
    }

    private void dispatchLocation(Location location) {
        // getLastLocation can succeed with null when no fix is known, and that case is skipped.
        if (location == null) {
            return;
        }
        getLocationListener().onLocationChanged(location);
    }

    private void requestUpdates(AccuracyMode accuracyMode) {
        // When not connected the request is skipped, and onConnected issues the first one.
        // Requesting again with the same callback replaces the earlier request instead of adding a
        // second.
        if (getApiClient().isConnected()) {
            getLocationClient().requestLocationUpdates(
                    createLocationRequest(accuracyMode),
                    getLocationCallback(),
                    null
            );
        }
    }

    private void fetchLastLocation() {
        getLocationClient().getLastLocation().addOnSuccessListener(location -> dispatchLocation(location));
    }

    @SuppressLint("WakelockTimeout")
    private void startTracking() {
        // Acquired without a timeout, so the CPU stays awake until stopTracking releases the lock.
        getWakeLock().acquire();
        getApiClient().connect();
        // Listening to battery-changed broadcasts posts a ChargingEvent on every battery update,
        // not only when charging starts or stops.
        registerReceiver(getBatteryReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Guards against a second registration, which the event bus rejects with an exception.
        if (!EventBusProvider.getEventBus().isRegistered(this)) {
            EventBusProvider.getEventBus().register(this);
        }
    }

    private void stopTracking() {
        getWakeLock().release();
        // Removing updates needs a live connection, so it is skipped when the client never
        // connected.
        if (getApiClient().isConnected()) {
            getLocationClient().removeLocationUpdates(getLocationCallback());
        }
        getApiClient().disconnect();
        unregisterReceiver(getBatteryReceiver());
        EventBusProvider.getEventBus().unregister(this);
    }

    public LocationCallback getLocationCallback() {
        return locationCallback;
    }

    /**
     * Created once and cached, so the tag check runs only on the first call, for API 23 devices
     * with the matching manufacturer string. A partial lock keeps the CPU running while the screen
     * may go off.
     */
    public PowerManager.WakeLock getWakeLock() {
        if (wakeLock != null) {
            return wakeLock;
        }

        // Huawei devices on API 23 get a different wake lock tag
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.MANUFACTURER.equals("Huawei")) {
            wakeLockTag = "LocationManagerService";
        }

        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        return wakeLock;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Uses initialMode rather than the controller's current mode, so the first request follows
        // only the charging state read from the device.
        requestUpdates(AccuracyController.initialMode(this));
        fetchLastLocation();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        this.locationClient = LocationServices.getFusedLocationProviderClient(this);
        this.batteryReceiver = new ChargingReceiver();
        this.locationListener = new LocationUpdateListener();
        // Each delivered result forwards only its most recent fix to the listener.
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                getLocationListener().onLocationChanged(location);
            }
        };
        startTracking();
    }

    @Override
    public void onDestroy() {
        stopTracking();
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(AccuracyEvent evt) {
        requestUpdates(evt.getAccuracy());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // START_STICKY lets the system restart the service with a null intent, so the id falls
        // back to 1 in that case as well.
        int notificationId = intent != null ? intent.getIntExtra("notification_id", 1) : 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "notification_channel_id",
                    "channel_name",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(this, "notification_channel_id");
        } else {
            builder = new Notification.Builder(this).setPriority(Notification.PRIORITY_DEFAULT);
        }
        // A foreground notification without a small icon is rejected; the app's icon stands in.
        builder.setSmallIcon(getApplicationInfo().icon);

        // On Android O and later, a service launched with startForegroundService must call this
        // soon after starting, or the system stops it.
        startForeground(notificationId, builder.build());
        return START_STICKY;
    }
}
