/*
 * Declares the hooks a call handler provides: reacting to a peer's hang-up message, and starting a
 * call that yields a Room.
 */
package org.belrotra.signaling.api;

import org.belrotra.media.CaptureFactory;
import org.belrotra.model.Room;
import org.json.JSONObject;

/**
 * Reports hang-ups of calls and starts calls.
 */
public interface CallHandler {
    void onHangUp(PeerInfo call, JSONObject message);
    Room startCall(CaptureFactory captureFactory, SessionInfo callInfo, Room.RoomBuilder builder, Room.RoomListener listener);
}
