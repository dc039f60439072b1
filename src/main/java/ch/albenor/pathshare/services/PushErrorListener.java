/*
 * Shared Volley error callback for location pushes. It only logs the failure message, so a null
 * message is logged as the text "null".
 */
package ch.albenor.pathshare.services;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class PushErrorListener implements Response.ErrorListener {
  @Override
  public final void onErrorResponse(VolleyError error) {
    Log.e("Location push Error: ", String.valueOf(error.getMessage()));
  }

  public static final PushErrorListener INSTANCE = new PushErrorListener();
}
