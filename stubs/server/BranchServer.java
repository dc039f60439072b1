package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Branch's API server (io.branch.sdk.android:library 5.0.1) for the one call a
 * session start makes: POST v1/install (first start) or v1/open (later starts), a JSON body in,
 * a JSON answer out with session_id, identity_id, device_fingerprint_id, link and data, where
 * data is the clicked link's data as a JSON string with "+clicked_branch_link": true. The SDK
 * only speaks HTTPS (Branch.setAPIUrl takes an https URL), so this server serves HTTPS on
 * localhost with a certificate made at start by the JDK's keytool; socketFactory() trusts it,
 * for the host to install as the JVM's default (the device's trust in the real server).
 */
public final class BranchServer {
    private static final String PASSWORD = "stand-in";

    private final JSONObject linkData;
    private final List<String> requests = new ArrayList<>();
    private HttpsServer https;
    private SSLContext context;
    private File keyStore;

    /** linkData: what the clicked link carries, e.g. username, phone, user_type, session_token. */
    public BranchServer(JSONObject linkData) {
        this.linkData = linkData;
    }

    public synchronized void start() {
        try {
            keyStore = File.createTempFile("branch-stand-in", ".p12");
            keyStore.delete();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "api", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                store.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        } catch (IOException | InterruptedException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("Branch stand-in could not start", e);
        }
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", this::handle);
        https.start();
    }

    public synchronized void stop() {
        if (https != null) {
            https.stop(0);
            https = null;
        }
        if (keyStore != null) {
            keyStore.delete();
        }
    }

    /** What the host hands Branch.setAPIUrl. */
    public synchronized String apiUrl() {
        return "https://localhost:" + https.getAddress().getPort() + "/";
    }

    /** Trusts this server's certificate. */
    public synchronized SSLSocketFactory socketFactory() {
        return context.getSocketFactory();
    }

    /** Paths of the requests received, in order (e.g. "v1/install"). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        exchange.getRequestBody().readAllBytes();
        synchronized (this) {
            requests.add(path);
        }
        int status = 404;
        JSONObject body = new JSONObject();
        if ("POST".equals(exchange.getRequestMethod()) && (path.equals("v1/install") || path.equals("v1/open"))) {
            try {
                JSONObject data = new JSONObject(linkData.toString()).put("+clicked_branch_link", true);
                body.put("session_id", "1001").put("identity_id", "2002").put("device_fingerprint_id", "3003")
                        .put("link", apiUrl() + "a/key_live_local?%24identity_id=2002")
                        .put("data", data.toString());
                status = 200;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
