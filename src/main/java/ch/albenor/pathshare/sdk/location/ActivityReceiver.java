package ch.albenor.pathshare.sdk.location;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

/**
 * Receives activity recognition results through the PendingIntent of ActivityRecognitionManager
 * and posts the most probable activity as a DetectedActivityHolder on the shared bus.
 */
public class ActivityReceiver extends IntentService {
    public ActivityReceiver() {
        super("ActivityReceiver");
    }

    /**
     * Intents without a recognition result are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ActivityRecognitionResult.hasResult(intent)) {
            return;
        }
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        EventBusProvider.getEventBus().post(new DetectedActivityHolder(result.getMostProbableActivity()));
    }
}
