/*
 * Receives Firebase data messages and sends each one to a handler chosen by its "notification_key"
 * value. The chosen handler is given the application context, the key and the full data map, then
 * logs the payload and then handles it. Messages with no key, or with a key not in the table, are
 * ignored. The raw data is logged under the "Push" tag only after handling returns.
 */
package ch.albenor.pathshare.services;

import android.content.Context;
import android.util.Log;

import ch.albenor.pathshare.services.push.AccuracyModeHandler;
import ch.albenor.pathshare.services.push.InfoPushHandler;
import ch.albenor.pathshare.services.push.NotificationDataHandler;
import ch.albenor.pathshare.services.push.SessionPushHandler;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationReceiver extends FirebaseMessagingService {
    /**
     * Returns a new handler on every call. The join, leave, nearby and ETA-update keys all map to
     * SessionPushHandler, the accuracy-mode key maps to AccuracyModeHandler, and the info key maps
     * to InfoPushHandler.
     */
    private final NotificationDataHandler createHandler(String notificationKey) {
        if (notificationKey == null) {
            return null;
        }
        switch (notificationKey) {
            case "user_push.accuracy_mode_update_android":
                return new AccuracyModeHandler();
            case "session_push.join_android":
                return new SessionPushHandler();
            case "session_push.leave_android":
                return new SessionPushHandler();
            case "message_push.info_android":
                return new InfoPushHandler();
            case "user_push.nearby_android":
                return new SessionPushHandler();
            case "session_push.eta_update_android":
                return new SessionPushHandler();
            default:
                return null;
        }
    }

    private final void handleNotification(final Map<String, String> data) {
        String notificationKey = data.get("notification_key");
        if (notificationKey == null) {
            return;
        }
        NotificationDataHandler handler = createHandler(notificationKey);
        if (handler != null) {
            Context app = this.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(app, "applicationContext");
            // init runs first, so the handler has its context, key and data before logPayload and
            // handle are called.
            handler.init(app, notificationKey, data);
            handler.logPayload();
            handler.handle();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intrinsics.checkNotNullParameter(remoteMessage, "remoteMessage");
        final Map<String, String> data = remoteMessage.getData();
        Intrinsics.checkNotNullExpressionValue(data, "it");
        this.handleNotification(data);
        // Logging follows handling, so if a handler throws, this log line is not written.
        Log.d("Push", data.toString());
    }

}
