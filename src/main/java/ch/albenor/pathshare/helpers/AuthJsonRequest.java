/*
 * Volley JSON request that attaches the user's private token from CurrentUser as an X-User-Token
 * header, so callers get authenticated JSON calls by using it in place of a plain
 * JsonObjectRequest.
 */
package ch.albenor.pathshare.helpers;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import ch.albenor.pathshare.session.CurrentUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthJsonRequest extends JsonObjectRequest {
    public AuthJsonRequest(int method, String url, JSONObject jsonRequest,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call, so the token is read at send time, and X-User-Token is
        // the only header returned.
        Map<String,String> headers = new HashMap<>();
        headers.put("X-User-Token", CurrentUser.getInstance().getPrivateToken());
        return headers;
    }
}
