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
    getApplication().getAppService().getSessionMonitor().getNotificationHelper().showMessageNotification(message,
        vibratePattern);
  }

  private final void showToast(String message) {
    Toast.makeText(getApplication().getApplicationContext(), message, Toast.LENGTH_LONG).show();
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
    // On the main thread: a toast while the app is in front, otherwise a vibrating notification
    createHandler().post(new Runnable() {
      @Override
      public final void run() {
        // The foreground state is read when the runnable runs on the main thread, not when the
        // notification is posted.
        if (getApplication().isInForeground()) {
          showToast(message);
        } else {
          notifyWithVibration(message, vibratePattern);
        }

      }
    });
  }
}
