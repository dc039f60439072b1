/*
 * Runs a websocket server on localhost whose callbacks keep, for each open connection, the set of
 * channel names it subscribed to. publish() and the count methods read that same map under its
 * lock, and publish() sends outside it. start() blocks until onStart or a bind error counts down
 * the latch, so a caller can use the port as soon as start returns.
 */
package server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the hosted Pusher Channels service the app's PusherManager subscribes to: a
 * websocket server speaking the Pusher protocol (version 7) for public channels. A client gets
 * pusher:connection_established on connect, pusher:subscribe is answered with
 * pusher_internal:subscription_succeeded, pusher:ping with pusher:pong, and publish() delivers
 * {"event", "channel", "data"} to every subscriber of the channel.
 */
public final class PusherRelay {
    public static final int ACTIVITY_TIMEOUT_SECONDS = 120;

    private final Map<WebSocket, Set<String>> subscriptions = new HashMap<>();
    private final List<String> published = new ArrayList<>();
    private final AtomicInteger socketCounter = new AtomicInteger();
    private Server server;

    public synchronized void start(int port) {
        if (server != null) {
            throw new IllegalStateException("relay already running");
        }
        Server s = new Server(new InetSocketAddress("localhost", port));
        s.setReuseAddr(true);
        s.start();
        try {
            if (!s.started.await(10, TimeUnit.SECONDS) || s.failure != null) {
                try {
                    s.stop(0);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                throw new IllegalStateException("relay could not listen on port " + port, s.failure);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        server = s;
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
        synchronized (subscriptions) {
            subscriptions.clear();
        }
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getPort();
    }

    /** Sends {"event": event, "channel": channel, "data": data} to the channel's subscribers. */
    public void publish(String channel, String event, String data) {
        String message;
        try {
            // Unlike Pusher, which by default refuses event data over 10 KB, publish() sends a
            // message of any size.
            message = new JSONObject().put("event", event).put("channel", channel).put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        List<WebSocket> targets = new ArrayList<>();
        synchronized (subscriptions) {
            published.add(message);
            for (Map.Entry<WebSocket, Set<String>> entry : subscriptions.entrySet()) {
                if (entry.getValue().contains(channel)) {
                    targets.add(entry.getKey());
                }
            }
        }
        for (WebSocket conn : targets) {
            if (conn.isOpen()) {
                conn.send(message);
            }
        }
    }

    public int subscriberCount(String channel) {
        int count = 0;
        synchronized (subscriptions) {
            for (Set<String> channels : subscriptions.values()) {
                if (channels.contains(channel)) {
                    count++;
                }
            }
        }
        return count;
    }

    public int connectionCount() {
        synchronized (subscriptions) {
            return subscriptions.size();
        }
    }

    /** Every message published so far, in order, as sent on the wire. */
    public List<String> publishedMessages() {
        synchronized (subscriptions) {
            return new ArrayList<>(published);
        }
    }

    private static String message(String event, String channel, String data) {
        try {
            JSONObject json = new JSONObject().put("event", event);
            if (channel != null) {
                json.put("channel", channel);
            }
            return json.put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The channel named by a subscribe/unsubscribe message; data may be an object or a JSON string. */
    private static String channelOf(JSONObject json) throws JSONException {
        Object data = json.get("data");
        JSONObject dataJson = data instanceof JSONObject ? (JSONObject) data : new JSONObject(data.toString());
        return dataJson.getString("channel");
    }

    private void handle(WebSocket conn, String text) {
        JSONObject json;
        String event;
        try {
            json = new JSONObject(text);
            event = json.getString("event");
        } catch (JSONException e) {
            conn.send(message("pusher:error", null, "{\"code\":null,\"message\":\"malformed message\"}"));
            return;
        }
        try {
            if ("pusher:ping".equals(event)) {
                conn.send(message("pusher:pong", null, "{}"));
            } else if ("pusher:subscribe".equals(event)) {
                String channel = channelOf(json);
                synchronized (subscriptions) {
                    Set<String> channels = subscriptions.get(conn);
                    if (channels == null) {
                        return;
                    }
                    channels.add(channel);
                }
                conn.send(message("pusher_internal:subscription_succeeded", channel, "{}"));
            } else if ("pusher:unsubscribe".equals(event)) {
                String channel = channelOf(json);
                synchronized (subscriptions) {
                    Set<String> channels = subscriptions.get(conn);
                    if (channels != null) {
                        channels.remove(channel);
                    }
                }
            }
        } catch (JSONException e) {
            conn.send(message("pusher:error", null, "{\"code\":null,\"message\":\"missing channel\"}"));
        }
    }

    private final class Server extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Server(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            synchronized (subscriptions) {
                subscriptions.put(conn, new HashSet<>());
            }
            String socketId = socketCounter.incrementAndGet() + "." + (int) (Math.random() * 1000000);
            String data;
            try {
                data = new JSONObject().put("socket_id", socketId)
                        .put("activity_timeout", ACTIVITY_TIMEOUT_SECONDS).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            conn.send(message("pusher:connection_established", null, data));
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (subscriptions) {
                subscriptions.remove(conn);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            handle(conn, message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
