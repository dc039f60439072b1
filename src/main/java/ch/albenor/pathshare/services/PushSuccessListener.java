/*
 * Shared Volley success callback for location pushes. It ignores the response body and only writes
 * one debug log line.
 */
package ch.albenor.pathshare.services;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONObject;

final class PushSuccessListener implements Response.Listener<JSONObject> {
  @Override
  public final void onResponse(JSONObject response) {
      Log.d("Location push", "pushed");
  }

  public static final PushSuccessListener INSTANCE = new PushSuccessListener();
}
