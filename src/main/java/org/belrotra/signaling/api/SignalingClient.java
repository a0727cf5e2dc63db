/*
 * Declares a signaling client that registers request listeners, places calls whose session info
 * arrives asynchronously, and sends JSON events to peers, each with success and error callbacks.
 */
package org.belrotra.signaling.api;

import org.belrotra.callback.ErrorCallback;
import org.belrotra.callback.ResponseCallback;
import org.belrotra.messaging.RequestSource;
import org.json.JSONObject;

public interface SignalingClient {
    void addListener(RequestSource source);
    void removeListener(RequestSource source);
    /**
     * Places a call to a peer; the session info arrives through the response callback.
     */
    void call(String calleeId, long timeoutMillis, JSONObject details, ResponseCallback<SessionInfo> responseCallback, ErrorCallback errorCallback);
    void sendEvent(PeerInfo dest, JSONObject payload, ResponseCallback<Void> responseCallback, ErrorCallback errorCallback);

    /**
     * Callbacks for a call's start, its events with JSON details, and its end, each naming the
     * calling peer.
     */
    interface CallListener {
        void onCallStarted(PeerInfo caller);
        void onCallEvent(PeerInfo caller, JSONObject details);
        void onCallEnded(PeerInfo caller);
    }
}
