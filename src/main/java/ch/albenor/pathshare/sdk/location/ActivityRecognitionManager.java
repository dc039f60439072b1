/*
 * Requests Play services activity-recognition updates, delivered through a PendingIntent aimed at
 * ActivityReceiver, and keeps their interval in step with the accuracy mode. start() begins
 * connecting and subscribes to the bus. Once connected, onConnected asks for updates at the
 * initial mode's interval, and each later AccuracyEvent asks again with the new mode's interval.
 * stop() removes the updates, disconnects and unsubscribes.
 */
package ch.albenor.pathshare.sdk.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

import org.greenrobot.eventbus.Subscribe;

public final class ActivityRecognitionManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private final GoogleApiClient apiClient;
    private final PendingIntent pendingIntent;
    private final Context context;
    private final ActivityRecognitionClient recognitionClient;

    public ActivityRecognitionManager(Context context) {
        this.context = context;
        this.apiClient = new GoogleApiClient.Builder(getContext())
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        this.recognitionClient = ActivityRecognition.getClient(context);

        Intent activityRecognitionIntent = new Intent(getContext(), ActivityReceiver.class);
        // Built once with request code 0 and kept, so the PendingIntent used to request updates is
        // the same one passed to removeActivityUpdates in stop().
        this.pendingIntent = PendingIntent.getService(
                getContext(),
                0,
                activityRecognitionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    private PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    private GoogleApiClient getApiClient() {
        return apiClient;
    }

    private ActivityRecognitionClient getRecognitionClient() {
        return recognitionClient;
    }

    private Context getContext() {
        return context;
    }

    private void requestActivityUpdates(AccuracyMode accuracyMode) {
        // Requests made before the client connects or after it disconnects are dropped rather than
        // queued; onConnected issues the first request.
        if (getApiClient().isConnected()) {
            getRecognitionClient().requestActivityUpdates(accuracyMode.getActivityInterval(), getPendingIntent());
        }
    }

    public void start() {
        getApiClient().connect();
        // Connecting is asynchronous, so AccuracyEvents that arrive before onConnected are ignored
        // by the connection check.
        EventBusProvider.getEventBus().register(this);
    }

    public void stop() {
        if (getApiClient().isConnected()) {
            getRecognitionClient().removeActivityUpdates(getPendingIntent());
        }
        getApiClient().disconnect();
        EventBusProvider.getEventBus().unregister(this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        requestActivityUpdates(AccuracyController.initialMode(getContext()));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Subscribe
    public void onEvent(AccuracyEvent event) {
        requestActivityUpdates(event.getAccuracy());
    }
}
