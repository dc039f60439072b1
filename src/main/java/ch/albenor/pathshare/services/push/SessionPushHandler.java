/*
 * Turns a session or nearby push into a localized notification. The notification key selects a
 * string resource and a vibration pattern, the push arguments are formatted into the string, and
 * postNotification shows the result.
 */
package ch.albenor.pathshare.services.push;

import ch.albenor.pathshare.R;

import java.util.Arrays;

public final class SessionPushHandler extends NotifyingPushHandler {
  @Override
  public void handle() {
    String message = null;
    long[] vibratePattern = new long[0];

    // Keys are matched case-insensitively. Join and leave get one 100 ms pulse. ETA and nearby get
    // two 150 ms pulses separated by a 150 ms pause.
    if ("session_push.join_android".equalsIgnoreCase(getNotificationKey())) {
      message = this.getContext().getString(R.string.session_push_join_android);
      vibratePattern = new long[]{0L, 100L};
    } else if ("session_push.leave_android".equalsIgnoreCase(getNotificationKey())) {
      message = this.getContext().getString(R.string.session_push_leave_android);
      vibratePattern = new long[]{0L, 100L};
    } else if ("session_push.eta_update_android".equalsIgnoreCase(getNotificationKey())) {
      message = this.getContext().getString(R.string.session_push_eta_update_android);
      vibratePattern = new long[]{0L, 150L, 150L, 150L};
    } else if ("user_push.nearby_android".equalsIgnoreCase(getNotificationKey())) {
      message = this.getContext().getString(R.string.user_push_nearby_android);
      vibratePattern = new long[]{0L, 150L, 150L, 150L};
    }

    String[] notificationArgs = this.getNotificationArgs();
    // The copy has the same length and is passed as the format varargs. Any arguments beyond the
    // placeholders in the string are ignored.
    message = String.format(message, Arrays.copyOf(notificationArgs, notificationArgs.length));

    postNotification(message, vibratePattern);
  }
}
