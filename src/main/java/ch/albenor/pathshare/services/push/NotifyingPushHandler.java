package ch.albenor.pathshare.services.push;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ch.albenor.pathshare.Application;

import java.util.Objects;

/**
 * Base for handlers that surface a message either as a toast or as a vibrating notification.
 */
public abstract class NotifyingPushHandler extends PushHandler {
  /**
   * Main-looper handler, so the posted work runs on the UI thread where toasts must be shown.
   */
  private final Handler createHandler() {
    return new Handler(Looper.getMainLooper());
  }

  private final void notifyWithVibration(String message, long[] vibratePattern) {
    getApplication().getAppService().getActivityDetector().getNotificationHelper().showMessageNotification(message,
        vibratePattern);
  }

  private final void showToast(String message) {
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(getApplication().getApplicationContext(), message, 1).show();
  }

  /**
   * Throws NullPointerException when no Application instance exists.
   */
  public final Application getApplication() {
    Application application = Application.getInstance();
    Objects.requireNonNull(application);
    return application;
  }

  public final void postNotification(final String message, final long[] vibratePattern) {
    // On the main thread: a toast while tracking, otherwise a vibrating notification
    createHandler().post(new Runnable() {
      @Override
      public final void run() {
        // Tracking state is read when the runnable runs on the main thread, not when the
        // notification is posted.
        Boolean tracking = getApplication().isTracking();
        if (tracking.booleanValue()) {
          showToast(message);
        } else {
          notifyWithVibration(message, vibratePattern);
        }

      }
    });
  }
}
