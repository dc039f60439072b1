package server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Starts the stand-ins for the app's two servers on localhost: the REST backend on 8089 (the
 * app's base_api_url http://localhost:8089) and the Pusher-protocol relay on 8090 (pusher_host /
 * pusher_port). Each start() begins with empty state; stop() releases the ports. The session
 * screen probes its host on 443 before it refreshes: a plain listener there accepts and closes.
 */
public final class StubServers {
    public static final int REST_PORT = 8089;
    public static final int RELAY_PORT = 8090;
    public static final int PROBE_PORT = 443;

    private static RestServer rest;
    private static PusherRelay relay;
    private static ServerSocket probe;

    private StubServers() {
    }

    public static synchronized void start() {
        if (rest != null) {
            return;
        }
        PusherRelay newRelay = new PusherRelay();
        newRelay.start(RELAY_PORT);
        RestServer newRest = new RestServer(newRelay);
        try {
            newRest.start(REST_PORT);
        } catch (RuntimeException e) {
            newRelay.stop();
            throw e;
        }
        relay = newRelay;
        rest = newRest;
        try {
            probe = new ServerSocket();
            probe.setReuseAddress(true);
            probe.bind(new InetSocketAddress("localhost", PROBE_PORT));
        } catch (IOException e) {
            stop();
            throw new IllegalStateException("could not listen on " + PROBE_PORT, e);
        }
        ServerSocket listening = probe;
        Thread acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    listening.accept().close();
                } catch (IOException e) {
                    return;
                }
            }
        }, "probe");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static synchronized void stop() {
        if (rest != null) {
            rest.stop();
            rest = null;
        }
        if (relay != null) {
            relay.stop();
            relay = null;
        }
        if (probe != null) {
            try {
                probe.close();
            } catch (IOException e) {
                // already closed
            }
            probe = null;
        }
    }

    public static synchronized boolean isRunning() {
        return rest != null;
    }

    /** The running REST server, or null when stopped. */
    public static synchronized RestServer rest() {
        return rest;
    }

    /** The running relay, or null when stopped. */
    public static synchronized PusherRelay relay() {
        return relay;
    }
}
