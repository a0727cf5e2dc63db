/*
 * Places outgoing calls through SignalingClient and keeps track of each call until it ends.
 * scheduleCall posts beginCall to the handler, which reserves the peer in activePeerIds and asks
 * signaling to place the call. On success, placeCall wraps the returned SessionInfo in a
 * CallerSession indexed by session name; on failure, failCall frees the peer and reports a
 * CallError. Answer, hang-up and end events from signaling are matched to sessions by name, and
 * answers or ends that arrive before placeCall has stored the session are parked in pendingAnswers
 * and rejectedCallIds and applied when it runs. Every outward notification goes through
 * sessionListener, which delivers it to the application listener via postEvent.
 */
package org.belrotra.caller;

import android.os.Handler;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.belrotra.signaling.api.PeerInfo;
import org.belrotra.signaling.api.SessionInfo;
import org.belrotra.signaling.api.SignalingClient;
import org.belrotra.signaling.client.HttpError;
import org.json.JSONObject;
import org.webrtc.ThreadUtils;

/**
 * Manages outgoing call sessions.
 */
public class Caller implements SignalingClient.CallListener {

    /**
     * Listens to caller events.
     */
    public interface CallerListener {

        /**
         * Called when a call is being placed.
         *
         * @param info    The call session info.
         * @param session The active call session.
         */
        void onCallingOut(SessionInfo info, CallerSession session);

        /**
         * Called when a call fails.
         *
         * @param error The call error type.
         * @param info  Additional info.
         */
        void onCallFailure(CallError error, String info);

        /**
         * Called when a call is hung up.
         *
         * @param call   The call session.
         * @param reason The reason for the call hang up.
         */
        void onCallHangUp(CallerSession call, CallSession.CallState reason);
    }

    /**
     * Enumerates call errors.
     */
    public enum CallError {
        /**
         * Fallback for any failure that failCall does not map to a more specific value, including
         * errors that are not HttpError.
         */
        ERROR,
        /**
         * Chosen by failCall when the signaling error is an HttpError with code 404.
         */
        NOT_FOUND,
        /**
         * Reported when a call to the same peer is already tracked in activePeerIds.
         */
        CALLING,
        /**
         * Chosen by failCall when the signaling error is an HttpError with code 410.
         */
        OFFLINE;
    }

    private Handler handler;
    private SignalingClient signaling;
    private CallerListener listener;

    /**
     * Peers with a call being set up or in progress; entries are added by beginCall and removed by
     * failCall or removeCall, and an entry's presence makes a second call to the same peer fail
     * with CALLING.
     */
    private Set<String> activePeerIds = new TreeSet<>();
    /**
     * Live sessions keyed by SessionInfo name, the same key the signaling callbacks use when they
     * look sessions up by PeerInfo name.
     */
    private Map<String, CallerSession> sessionsById = new TreeMap<>();
    /**
     * Session names answered before placeCall registered them; placeCall consumes the entry and
     * answers the new session at once.
     */
    private Set<String> pendingAnswers = new TreeSet<>();
    /**
     * Session names ended by the peer before placeCall registered them; placeCall consumes the
     * entry and fails the call instead of creating a session.
     */
    private Set<String> rejectedCallIds = new TreeSet<>();

    /**
     * Internal listener used for every outgoing notification, so each event is logged and
     * delivered through postEvent rather than by calling the application listener directly.
     */
    private CallerListener sessionListener = new CallerListener() {

        @Override
        public void onCallingOut(SessionInfo info, CallerSession call) {
            postEvent("onCallingOut", () -> notifyCallingOut(info, call));
        }

        @Override
        public void onCallFailure(CallError error, String info) {
            postEvent("onCallFailure", () -> notifyCallFailure(error, info));
        }

        @Override
        public void onCallHangUp(CallerSession call, CallSession.CallState reason) {
            postEvent("onCallHangUp", () -> notifyCallHangUp(call, reason));
        }

        private void notifyCallingOut(SessionInfo info, CallerSession call) {
            listener.onCallingOut(info, call);
        }

        private void notifyCallFailure(CallError error, String info) {
            listener.onCallFailure(error, info);
        }

        private void notifyCallHangUp(CallerSession call, CallSession.CallState reason) {
            listener.onCallHangUp(call, reason);
        }
    };

    /**
     * Creates an outgoing call session manager.
     *
     * @param handler   The worker thread.
     * @param signaling The call signaling.
     * @param listener  The call session listener.
     */
    public Caller(Handler handler, SignalingClient signaling, CallerListener listener) {
        this.handler = handler;
        this.signaling = signaling;
        this.listener = listener;
    }

    /**
     * ThreadUtils.invokeAtFrontUninterruptibly runs the notifier on the handler's thread and
     * blocks until it completes, so listener callbacks happen in order; any exception that
     * surfaces here is logged and not passed back to the code raising the event.
     */
    private void postEvent(String eventName, Runnable notifier) {
        try {
            Log.d("Caller", "Dispatching event: " + eventName);
            ThreadUtils.invokeAtFrontUninterruptibly(this.handler, notifier);
        } catch (Exception e) {
            Log.e("Caller", "Callback failed to handle event.", e);
        }
    }

    /**
     * Handles the signaling failure for peerName and frees the peer so it can be called again. The
     * error maps as follows: an HttpError with code 404 gives NOT_FOUND, 410 gives OFFLINE, and
     * any other code or exception type stays ERROR. For example, HttpError 500 is reported as
     * ERROR with the error's message as info, and that message may be null.
     */
    private void failCall(String peerName, Throwable fail) {
        this.activePeerIds.remove(peerName);
        CallError error = CallError.ERROR;
        if (fail instanceof HttpError) {
            switch (((HttpError) fail).getCode()) {
                case HttpURLConnection.HTTP_NOT_FOUND:
                    error = CallError.NOT_FOUND;
                    break;

                case HttpURLConnection.HTTP_GONE:
                    error = CallError.OFFLINE;
                    break;
            }
        }
        this.sessionListener.onCallFailure(error, fail.getMessage());
    }

    /**
     * Success callback of signaling.call; if activePeerIds does not hold the request's remote id,
     * the response is dropped without notifying anyone.
     */
    private void placeCall(SessionInfo request) {
        if (!this.activePeerIds.contains(request.getRemoteId())) {
            Log.d("Caller", "Call canceled: " + request.getName());
            return;
        }
        // A rejection arrived before this response. remove() both tests and clears the id, so a
        // stale entry cannot affect a later call; the peer slot is freed and the listener told.
        if (this.rejectedCallIds.remove(request.getName())) {
            Log.d("Caller", "Call rejected: " + request.getName());
            this.failCall(request.getRemoteId(), new Exception("Call rejected: " + request.getName()));
            return;
        }
        // removeCall is handed to the session as its cleaner; that is what drops the session from
        // sessionsById and frees the peer slot.
        CallerSession session = new CallerSession(
                this.handler,
                this.signaling,
                request,
                request.getExpiry(),
                () -> this.removeCall(request));
        // The session is registered before the listener is notified, so lookups by name from the
        // signaling callbacks find it from this point on.
        this.sessionsById.put(request.getName(), session);
        this.sessionListener.onCallingOut(request, session);
        if (!session.isStarted()) {
            Log.w("Caller", "Outgoing session was not started.");
        }
        // Handles an answer that arrived ahead of this response; remove() tests and clears the
        // entry in one step, as with rejectedCallIds above.
        if (this.pendingAnswers.remove(request.getName())) {
            session.answer();
        }
    }

    /**
     * Runs on the handler thread. The peer is reserved before the request is sent, so a second
     * scheduleCall for the same peer while the first is pending fails with CALLING and a null info
     * string instead of placing another call.
     */
    private void beginCall(String peerName, long timeoutMillis, JSONObject options) {
        if (this.activePeerIds.contains(peerName)) {
            Log.w("Caller", "Call in progress: " + peerName);
            this.sessionListener.onCallFailure(CallError.CALLING, null);
        } else {
            this.activePeerIds.add(peerName);
            this.signaling.call(
                    peerName,
                    timeoutMillis,
                    options,
                    this::placeCall,
                    fail -> this.failCall(peerName, fail));
        }
    }

    /**
     * Undoes what beginCall and placeCall recorded for one call: the name index entry and the peer
     * reservation.
     */
    private void removeCall(SessionInfo info) {
        this.sessionsById.remove(info.getName());
        this.activePeerIds.remove(info.getRemoteId());
    }

    /**
     * Initiates an outgoing call.
     *
     * @param peerName The peer name.
     * @param timeoutMillis The call timeout, in milliseconds.
     * @param options  The optional call options.
     */
    public void scheduleCall(String peerName, long timeoutMillis, JSONObject options) {
        // Call setup always starts on the handler, so beginCall's check and reservation of
        // activePeerIds run there and not on the caller's thread.
        this.handler.post(() -> this.beginCall(peerName, timeoutMillis, options));
    }

    @Override
    public void onCallStarted(PeerInfo peerInfo) {
        // Sessions are found by the peer info name, which has to equal the SessionInfo name that
        // placeCall used as the key.
        CallerSession session = this.sessionsById.get(peerInfo.getName());
        if (session != null) {
            Log.d("Caller", "Call answered: " + peerInfo.getName());
            session.answer();
        } else {
            Log.d("Caller", "Answered call not found: " + peerInfo.getName());
            // The signaling answer came before placeCall registered the session; placeCall answers
            // the session when the response arrives.
            this.pendingAnswers.add(peerInfo.getName());
        }
    }

    /**
     * Handles a hang-up event. The reason given to the listener defaults to HANG_UP and is
     * replaced by the "reason" string in eventData when that string names a CallSession.CallState
     * constant. optString returns null when the key is absent, and an unknown name makes valueOf
     * throw, which is logged and leaves HANG_UP. The session itself is then hung up with HANG_UP
     * whatever reason was parsed. Events for unknown names are only logged.
     */
    @Override
    public void onCallEvent(PeerInfo peerInfo, JSONObject eventData) {
        Log.d("Caller", "Call hang up: " + peerInfo.getName());
        CallerSession session = this.sessionsById.get(peerInfo.getName());
        if (session != null) {
            CallSession.CallState reason = CallSession.CallState.HANG_UP;
            if (eventData != null) {
                try {
                    String reasonName = eventData.optString("reason", null);
                    if (reasonName != null) {
                        reason = CallSession.CallState.valueOf(reasonName);
                    }
                } catch (Exception e) {
                    Log.e("Caller", "Failed to process error data: " + eventData, e);
                }
            }
            // The listener is notified before the session is hung up.
            this.sessionListener.onCallHangUp(session, reason);
            session.hangUp(CallSession.CallState.HANG_UP, null);
        } else {
            Log.d("Caller", "Hang up call not found: " + peerInfo.getName());
        }
    }

    /**
     * Handles the end of a call by the peer. The reason comes from the "reason" field of
     * peerInfo.toJson() and falls back to HANG_UP when that field is absent or is not a CallState
     * name.
     */
    @Override
    public void onCallEnded(PeerInfo peerInfo) {
        CallerSession session = this.sessionsById.get(peerInfo.getName());
        if (session != null) {
            Log.d("Caller", "Call rejected: " + peerInfo.getName());
            CallSession.CallState reason = CallSession.CallState.HANG_UP;
            JSONObject data = peerInfo.toJson();
            if (data != null && data.has("reason")) {
                try {
                    reason = CallSession.CallState.valueOf(data.getString("reason"));
                } catch (Exception e) {
                    Log.w("Caller", "Failed to resolve reason.", e);
                }
            }
            session.hangUp(reason, null);
        } else {
            Log.d("Caller", "Rejected call not found: " + peerInfo.getName());
            // The session does not exist yet, so the name is kept and placeCall fails that call
            // when its response arrives.
            this.rejectedCallIds.add(peerInfo.getName());
        }
    }
}
