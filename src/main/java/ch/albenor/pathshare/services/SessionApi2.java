/*
 * Builds and queues the user's calls to the v2 API: a profile POST or PUT to the user URL, and a
 * location PUT to its /locations sub-path. Request bodies are JSON put together from the
 * CurrentUser singleton, DeviceInfo and the app's tracking client, and explicit params override
 * profile fields. Every request goes through the Application's shared queue. Location pushes carry
 * a tag, so a newer push cancels any that is still pending.
 */
package ch.albenor.pathshare.services;

import ch.albenor.pathshare.Application;
import ch.albenor.pathshare.helpers.AppConfig;
import ch.albenor.pathshare.helpers.AuthJsonRequest;
import ch.albenor.pathshare.helpers.DeviceInfo;
import ch.albenor.pathshare.sdk.location.AccuracyMode;
import ch.albenor.pathshare.sdk.location.TrackedLocation;
import ch.albenor.pathshare.session.CurrentUser;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionApi2 {
  /**
   * Each of name, email, phone and type comes from params when its key maps to a non-null value,
   * and from CurrentUser otherwise. With null params, every field comes from CurrentUser. The
   * fields are wrapped under a single "user" key, as in {"user":{"name":...,"device_id":...}}.
   */
  private final JSONObject buildUserBody(Map<String, String> params) {
    JSONObject reqBody = new JSONObject();
    JSONObject user = new JSONObject();
    String name = params != null && params.get("name") != null
        ? params.get("name")
        : CurrentUser.getInstance().getName();
    String email = params != null && params.get("email") != null
        ? params.get("email")
        : CurrentUser.getInstance().getEmail();
    String phone = params != null && params.get("phone") != null
        ? params.get("phone")
        : CurrentUser.getInstance().getPhone();
    String type = params != null && params.get("type") != null
        ? params.get("type")
        : CurrentUser.getInstance().getType();

    try {
      user.put("name", name);
      user.put("email", email);
      user.put("phone", phone);
      user.put("type", type);
      user.put("device_id", CurrentUser.getInstance().getRegistrationId());
      user.put("device_os", DeviceInfo.getPlatform());
      user.put("device_os_version", DeviceInfo.getOsVersion());
      user.put("device_model", DeviceInfo.getDeviceName());
      user.put("client_version", Application.getInstance().getVersionName());
      user.put("show_speed", CurrentUser.getInstance().getShowSpeed().booleanValue());

      // If a put throws JSONException, "user" is never attached and an empty object is returned.
      reqBody.put("user", user);
    } catch (JSONException e) {

    }

    return reqBody;
  }

  private final String locationsUrl() {
    return this.buildUrl("/locations");
  }

  private final String userUrl() {
    return this.buildUrl("");
  }

  private final String buildUrl(String path) {
    // The path goes after the fixed "/user" segment. An empty path gives base + "/user", and
    // "/locations" gives base + "/user/locations".
    return AppConfig.INSTANCE.getApiV2Url() + "/user" + (path.length() == 0 ? "" : path);
  }

  private final JSONObject buildLocationJson(TrackedLocation location) {
    JSONObject jsonLocation = new JSONObject();

    try {
      jsonLocation.put("latitude", location.getLatitude().doubleValue());
      jsonLocation.put("longitude", location.getLongitude().doubleValue());
      jsonLocation.put("accuracy", location.getAccuracy());
      // Speed and activity type are read from CurrentUser rather than from the location, and
      // accuracy_mode from the running tracking client. They reflect the state at build time, not
      // at recording time.
      jsonLocation.put("speed", CurrentUser.getInstance().getSpeedKmh());
      jsonLocation.put("course", location.getBearing());
      jsonLocation.put("activity_type", CurrentUser.getInstance().getActivityType());
      AccuracyMode accuracyMode = Application.getInstance().getAppService().getClient()
          .getAccuracyMode();
      jsonLocation.put("accuracy_mode", accuracyMode.getValue());

      // Without a battery state, the battery_information key is left out. A missing level or
      // charge counter is sent as an explicit JSON null instead.
      if (location.getBatteryState() != null) {
        JSONObject batteryInfo = new JSONObject();
        batteryInfo
            .put("percentage", location.getBatteryState().getLevel() != null ? location
                .getBatteryState().getLevel().intValue() : JSONObject.NULL);
        batteryInfo
            .put("counter", location.getBatteryState().getChargeCounter() != null ? location
                .getBatteryState().getChargeCounter().intValue() : JSONObject.NULL);
        jsonLocation.put("battery_information", batteryInfo);
      }

      // The API expects the recording time in seconds
      jsonLocation.put("recorded_at", location.getTimestamp().longValue() / 1000);
    } catch (JSONException e) {
    }

    return jsonLocation;
  }

  /**
   * This uses a plain JsonObjectRequest, unlike updateProfile, which uses AuthJsonRequest. The
   * body is built from CurrentUser only.
   */
  public final void sendProfile(Response.Listener<JSONObject> responseListener,
      Response.ErrorListener errorListener) {
    // This request has no tag, so repeated calls queue independent requests that never cancel each
    // other.
    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, userUrl(), buildUserBody(null),
        responseListener, errorListener);

    Application.getInstance().addToQueue(request);
  }

  public final void pushLocation() {
    // Only the single latest location is sent, as a one-element "locations" array. When there is
    // none, nothing is queued.
    TrackedLocation trackedLocation = CurrentUser.getInstance().getLatestLocation();

    if (trackedLocation != null) {
      JSONObject requestParams = new JSONObject();

      JSONArray locations = new JSONArray();
      locations.put(buildLocationJson(trackedLocation));

      try {
        requestParams.put("locations", locations);
      } catch (JSONException e) {
      }

      // The shared listeners mean the outcome of a push only reaches the log.
      AuthJsonRequest request = new AuthJsonRequest(Request.Method.PUT, locationsUrl(),
          requestParams,
          PushSuccessListener.INSTANCE, PushErrorListener.INSTANCE);

      // Only the latest location push is kept in the queue
      Application.getInstance().cancelRequests("location_receiver");
      // Cancelling has to come before adding. In the reverse order, the new request would be
      // cancelled along with the stale ones.
      Application.getInstance().addToQueueWithTag(request, "location_receiver");
    }
  }

  public final void updateProfile(Map<String, String> params,
      Response.Listener<JSONObject> responseListener,
      Response.ErrorListener errorListener) {
    // Keys present in params replace the CurrentUser values. A partial map such as {"name":"x"}
    // still sends a complete user object.
    AuthJsonRequest request = new AuthJsonRequest(Request.Method.PUT, userUrl(),
        buildUserBody(params),
        responseListener, errorListener);

    Application.getInstance().addToQueue(request);
  }
}
