/*
 * Wraps a Volley error listener that may be null, so callers can pass none. Errors reach the
 * listener only when one was given and are otherwise dropped.
 */
package ch.albenor.pathshare.services;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ErrorForwarder implements Response.ErrorListener {
    final Response.ErrorListener errorListener;

    ErrorForwarder(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
