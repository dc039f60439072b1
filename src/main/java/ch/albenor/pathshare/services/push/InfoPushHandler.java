/*
 * Shows the push's "message" as a toast or a single 100 ms vibrating notification. A missing
 * message throws NullPointerException.
 */
package ch.albenor.pathshare.services.push;

import java.util.Objects;

public final class InfoPushHandler extends NotifyingPushHandler {
  @Override
  public void handle() {
    String message = this.getData().get("message");
    Objects.requireNonNull(message);
    postNotification(message, new long[]{0L, 100L});
  }
}
