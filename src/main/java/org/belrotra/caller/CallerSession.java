/*
 * Outgoing side of a call session built on CallSession. It keeps the signaling client and the
 * original SessionInfo so that an unanswered call can be cancelled with the server before the
 * session stops.
 */
package org.belrotra.caller;

import android.os.Handler;
import android.util.Log;

import java.util.Date;

import org.belrotra.signaling.api.SessionInfo;
import org.belrotra.signaling.api.SignalingClient;

/**
 * Manages an outgoing call session.
 */
public class CallerSession extends CallSession {

    private SignalingClient signaling;
    private SessionInfo request;

    public CallerSession(
            Handler handler,
            SignalingClient signaling,
            SessionInfo request,
            Date expiry,
            StoppedListener cleaner) {
        // The session is registered with CallSession under the request's remote id.
        super(handler, request, request.getRemoteId(), expiry, cleaner);
        this.signaling = signaling;
        this.request = request;
    }

    /**
     * The cancel result callbacks only log; the local hang-up in hangUpInternal does not wait for
     * them.
     */
    private void onCancelFailed(Throwable error) {
        Log.e("CallerSession", "Failed to cancel call: " + this.request.getName(), error);
    }

    private void onCancelled(Void nothing) {
        Log.d("CallerSession", "Call canceled: " + this.request.getName());
    }

    /**
     * Runs on the handler thread. An unanswered call is cancelled by sending an event for the
     * request with null data, while answered calls skip that step; either way the session then
     * stops with HANG_UP.
     */
    private void hangUpInternal() {
        Log.d("CallerSession", "Hanging up: " + this.getName());
        if (!this.isAnswered()) {
            Log.d("CallerSession", "Canceling call due to not answered.");
            this.signaling.sendEvent(
                    this.request,
                    null,
                    this::onCancelled,
                    this::onCancelFailed);
        }
        // Stop this call after cancel attempt.
        this.hangUp(CallSession.CallState.HANG_UP, null);
    }

    /**
     * Hangs up outgoing call.
     */
    public void hangUp() {
        // The work runs on the handler thread.
        this.handler.post(this::hangUpInternal);
    }
}
