/*
 * String-response counterpart of AuthJsonRequest: it sends the same X-User-Token header taken from
 * CurrentUser's private token, but hands the body to the listener as a String.
 */
package ch.albenor.pathshare.helpers;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import ch.albenor.pathshare.session.CurrentUser;

import java.util.HashMap;
import java.util.Map;

public class AuthStringRequest extends StringRequest {
    public AuthStringRequest(int method, String url,
                              Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // The token is read fresh for each request, and this one header is all that is returned.
        Map<String,String> headers = new HashMap<>();
        headers.put("X-User-Token", CurrentUser.getInstance().getPrivateToken());
        return headers;
    }
}
