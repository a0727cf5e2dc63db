package org.belrotra.signaling.api;

import org.belrotra.media.CaptureFactory;
import org.belrotra.model.Room;
import org.json.JSONObject;

/**
 * Receives messages from peers and starts calls.
 */
public interface CallHandler {
    void onMessage(PeerInfo sender, JSONObject message);
    /**
     * Builds a room for a session, using the given capture factory, builder and listener.
     */
    Room startCall(CaptureFactory captureFactory, SessionInfo callInfo, Room.RoomBuilder builder, Room.RoomListener listener);
}
