/*
 * Keeps a WebSocket subscription to a message service open while started and turns its text frames
 * into listener calls. start and stop post onto the handler, and every relevant socket callback is
 * reposted there too, so started and session are read and written on that one thread while
 * connected can be queried from any thread. Once the socket opens, a heartbeat frame is sent and
 * repeated every 30 seconds. Incoming frames are parsed as JSON with from, time, body and publish
 * fields. When the socket closes while started, a reconnect is scheduled after reconnectDelayMs.
 */
package org.belrotra.messaging2;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import io.crossbar.autobahn.websocket.WebSocketConnection;
import io.crossbar.autobahn.websocket.interfaces.IWebSocketConnectionHandler;
import io.crossbar.autobahn.websocket.types.ConnectionResponse;
import io.crossbar.autobahn.websocket.types.WebSocketOptions;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Manages a channel message subscription.
 */
public class MessageChannel {

    /**
     * Listens to channel events.
     */
    public interface MessageChannelListener {

        /**
         * Called when message is received.
         *
         * @param from    The client id of the sender.
         * @param time    The message time.
         * @param message The message body.
         * @param publish The publish or send flag.
         */
        void onMessage(String from, long time, JSONObject message, boolean publish);

        /**
         * Called when channel connection is established.
         */
        void onConnected();

        /**
         * Called when channel connection is closed.
         */
        void onDisconnected();
    }

    private final Handler handler;
    private final WebSocketConnection socket;
    private final String origin;
    private final String url;
    /**
     * Delay before reconnecting after a close; zero or a negative value turns automatic reconnects
     * off.
     */
    private final long reconnectDelayMs;
    private final MessageChannelListener callback;
    /**
     * Only changed on the handler thread, where the posted socket callbacks check it to ignore or
     * close connections that belong to a stopped channel.
     */
    private boolean started = false;
    /**
     * Atomic because isConnected may be read from other threads; it is true from handleConnect
     * until handleDisconnect.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * The open connection handed over by setConnection, or null while disconnected; sendFrame
     * drops outgoing frames while it is null.
     */
    private WebSocketConnection session;

    /**
     * Held as fields so that the same Runnable instances can be removed from the handler queue
     * with removeCallbacks.
     */
    private Runnable reconnectTask = () -> connect();
    private Runnable heartbeatTask = () -> sendHeartbeat();

    /**
     * Creates a client channel manager.
     *
     * @param handler          The application worker thread.
     * @param socket           The channel socket.
     * @param origin           The channel client origin.
     * @param url              The channel service url.
     * @param reconnectDelayMs The delay to use for channel reconnects.
     * @param callback         The channel message listener.
     */
    public MessageChannel(
            @NonNull Handler handler,
            @NonNull WebSocketConnection socket,
            @NonNull String origin,
            @NonNull String url,
            long reconnectDelayMs,
            @NonNull MessageChannelListener callback) {
        this.handler = handler;
        this.socket = socket;
        this.origin = origin;
        this.url = url;
        this.reconnectDelayMs = reconnectDelayMs;
        this.callback = callback;
    }

    /**
     * Frames sent while disconnected are logged and lost, not queued.
     */
    private void sendFrame(JSONObject data) {
        if (this.session != null) {
            Log.d("MessageChannel", "Sending channel message: " + data);
            this.session.sendMessage(data.toString());
        } else {
            Log.w("MessageChannel", "Skipping outgoing message due to disconnected: " + data);
        }
    }

    /**
     * Receives socket events on the socket's own thread and reposts each relevant one to the
     * handler; ping, pong and binary frames are ignored.
     */
    private final IWebSocketConnectionHandler socketListener = new IWebSocketConnectionHandler() {

        @Override
        public void setConnection(WebSocketConnection session) {
            handler.post(() -> handleOpen(session));
        }

        @Override
        public void onConnect(ConnectionResponse response) {
            Log.d("MessageChannel", "Channel connected: " + response.protocol);
        }

        @Override
        public void onPing(byte[] payload) {
        }

        @Override
        public void onMessage(String payload) {
            handler.post(() -> handleMessage(payload));
        }

        @Override
        public void onPong(byte[] payload) {
        }

        @Override
        public void onMessage(byte[] payload, boolean isBinary) {
        }

        @Override
        public void onOpen() {
            handler.post(() -> handleConnect());
        }

        @Override
        public void onClose(int code, String reason) {
            Log.d("MessageChannel", "Channel closed: " + code + " " + reason);
            handler.post(() -> handleDisconnect());
        }

        @Override
        public void onPing() {
        }

        @Override
        public void onPong() {
        }

        // Expects a frame such as {"from":"a","time":1,"body":{},"publish":false}. A missing or
        // wrongly typed field throws a JSONException, which is logged and the frame dropped.
        // Frames that reach a stopped channel are ignored.
        private void handleMessage(String payload) {
            if (!started) {
                return;
            }
            try {
                JSONObject event = new JSONObject(payload);
                String from = event.getString("from");
                long time = event.getLong("time");
                JSONObject body = event.getJSONObject("body");
                boolean publish = event.getBoolean("publish");
                Log.d("MessageChannel", "Received channel message from '" + from + "': " + body);
                callback.onMessage(from, time, body, publish);
            } catch (Exception e) {
                Log.e("MessageChannel", "Failed to process channel message: " + payload, e);
            }
        }

        // A connection that opens after stop has been processed is closed at once instead of being
        // kept.
        private void handleOpen(WebSocketConnection session) {
            if (!started) {
                session.sendClose();
            } else {
                MessageChannel.this.session = session;
            }
        }

        // Clears the heartbeat and the session on every close; the callback is told even when no
        // reconnect follows.
        private void handleDisconnect() {
            connected.set(false);
            handler.removeCallbacks(heartbeatTask);
            MessageChannel.this.session = null;
            if (started && reconnectDelayMs > 0) {
                Log.w("MessageChannel", "Reconnecting after " + reconnectDelayMs + "ms");
                handler.postDelayed(reconnectTask, reconnectDelayMs);
            }
            callback.onDisconnected();
        }

        // The first heartbeat is sent here, which also starts the 30-second heartbeat loop.
        private void handleConnect() {
            if (started) {
                connected.set(true);
                sendHeartbeat();
                callback.onConnected();
            }
        }
    };

    /**
     * Connects to the url unchanged and sends an Origin header. A failure thrown here is only
     * logged; reconnects are scheduled by handleDisconnect, not by this method.
     */
    private void connect() {
        try {
            Log.d("MessageChannel", "Connecting to: " + this.url);
            this.socket.connect(
                    NetworkUtils.identity(this.url),
                    null,
                    this.socketListener,
                    new WebSocketOptions(),
                    Collections.singletonMap("Origin", this.origin));
        } catch (Throwable e) {
            Log.e("MessageChannel", "Failed to connect: " + this.url, e);
        }
    }

    /**
     * Cancels pending heartbeat and reconnect tasks before closing, so neither runs against a
     * dropped session.
     */
    private void disconnect() {
        this.handler.removeCallbacks(heartbeatTask);
        this.handler.removeCallbacks(reconnectTask);
        if (this.session != null) {
            this.session.sendClose();
            this.session = null;
        }
    }

    /**
     * Reschedules itself every 30000 ms even when sendFrame skipped the frame; the loop ends only
     * when heartbeatTask is removed in disconnect or handleDisconnect.
     */
    private void sendHeartbeat() {
        try {
            JSONObject heartbeat = new JSONObject();
            heartbeat.put("event", "heartbeat");
            this.sendFrame(heartbeat);
            handler.postDelayed(this.heartbeatTask, 30000);
        } catch (Exception e) {
            Log.e("MessageChannel", "Failed to send heartbeat.", e);
            this.session.sendClose();
        }
    }

    /**
     * started is cleared so that any open or close still queued from the socket neither keeps the
     * connection nor reconnects.
     */
    private void stopInternal() {
        if (this.started) {
            this.disconnect();
            this.started = false;
        } else {
            Log.i("MessageChannel", "Not started.");
        }
    }

    /**
     * connect only starts the attempt; because socket callbacks are posted to this same handler,
     * they run after started has been set true here.
     */
    private void startInternal() {
        if (!this.started) {
            this.connect();
            this.started = true;
        } else {
            Log.i("MessageChannel", "Already started.");
        }
    }

    /**
     * Sends a message to a client.
     *
     * @param to      The client id of the recipient.
     * @param message The message body.
     */
    public void send(String to, JSONObject message) {
        // Wraps the message as {"event":"send","body":{"to":to,"body":message}}; JSON errors are
        // logged and nothing is sent.
        try {
            JSONObject body = new JSONObject();
            body.put("to", to);
            body.put("body", message);
            JSONObject event = new JSONObject();
            event.put("event", "send");
            event.put("body", body);
            this.sendFrame(event);
        } catch (Exception e) {
            Log.e("MessageChannel", "Failed to create message payload.", e);
        }
    }

    /**
     * Checks if connected.
     *
     * @return True if connected, false otherwise.
     */
    public boolean isConnected() {
        return this.connected.get();
    }

    /**
     * Starts this channel subscription.
     */
    public void start() {
        this.handler.post(this::startInternal);
    }

    /**
     * Stops this channel subscription.
     */
    public void stop() {
        this.handler.post(this::stopInternal);
    }
}
