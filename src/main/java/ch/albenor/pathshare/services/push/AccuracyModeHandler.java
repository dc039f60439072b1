/*
 * Handles a push whose "data" entry is a JSON string with an "accuracy_mode" key. The value is
 * parsed into a TrackingMode and posted on the event bus inside a SourceHolder. Malformed JSON or
 * a missing key prints a stack trace and drops the push.
 */
package ch.albenor.pathshare.services.push;

import ch.albenor.pathshare.helpers.AccuracyModeParser;
import ch.albenor.pathshare.helpers.EventBusHolder;
import ch.albenor.pathshare.sdk.location.TrackingMode;
import ch.albenor.pathshare.wrappers.SourceHolder;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccuracyModeHandler extends PushHandler {
  @Override
  public void handle() {
    String accuracyMode = null;

    try {
      JSONObject parsedData = new JSONObject(this.getData().get("data"));
      accuracyMode = parsedData.getString("accuracy_mode");
    } catch(JSONException e) {
      e.printStackTrace();
    }

    if (accuracyMode == null) {
      return;
    }

    TrackingMode trackingMode = AccuracyModeParser.parseAccuracy(accuracyMode);
    EventBusHolder.getEventBus().post(new SourceHolder(trackingMode));
  }
}
