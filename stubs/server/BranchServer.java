package server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Branch's link server, for the one call the Branch SDK makes when the app opens
 * (POST v1/install on a first start, v1/open later): it answers the data of the link that opened
 * the app (the request's external_intent_uri), marked as a clicked link, or no link data at all.
 * Links are added with their data as Branch's dashboard would. The SDK only talks to an HTTPS
 * server, so the caller hands in the SSL context that its host trusts. Other calls answer {}.
 */
public final class BranchServer {
    private final Map<String, JSONObject> links = new HashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private HttpsServer https;

    public synchronized void addLink(String url, JSONObject data) {
        links.put(url, data);
    }

    public synchronized void start(int port, SSLContext ssl) throws IOException {
        https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> {
            String answer = "{}";
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/v1/install") || path.endsWith("/v1/open")) {
                try {
                    JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8));
                    answer = open(request.optString("external_intent_uri", null)).toString();
                } catch (JSONException e) {
                    answer = "{\"error\":{\"code\":400,\"message\":\"malformed JSON\"}}";
                }
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer.contains("\"error\"") ? 400 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        https.start();
    }

    public synchronized void stop() {
        if (https != null) {
            https.stop(0);
            https = null;
        }
    }

    private synchronized JSONObject open(String url) throws JSONException {
        JSONObject data = links.containsKey(url) ? new JSONObject(links.get(url).toString()) : new JSONObject();
        data.put("+clicked_branch_link", links.containsKey(url));
        long id = ids.incrementAndGet();
        return new JSONObject()
                .put("session_id", "session-" + id)
                .put("identity_id", "identity-" + id)
                .put("device_fingerprint_id", "device-" + id)
                .put("link", url == null ? JSONObject.NULL : url)
                .put("data", data.toString());
    }
}
