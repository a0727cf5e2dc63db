/*
 * Caller side of a call: places and cancels calls through CallService and turns answer, reject and
 * hangup signaling events into listener callbacks. Outgoing requests complete through
 * ResponseCallback, with a CallSession built from the returned details. Incoming events go through
 * onEvent, which rebuilds a CallRecord and hands it to an internal dispatcher that re-posts each
 * callback onto the shared handler. addListener must be called with the event source before any of
 * these events can arrive.
 */
package org.belrotra.call;

import android.os.Handler;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import org.belrotra.signaling.api.PeerInfo;
import org.belrotra.signaling.api.SessionInfo;
import org.belrotra.signaling.api.SignalingClient;
import org.belrotra.callback.ErrorCallback;
import org.belrotra.callback.ResponseCallback;
import org.belrotra.signaling.client.CallDetails;
import org.belrotra.signaling.client.PeerSession;
import org.belrotra.messaging.EventSource.EventListener;
import org.belrotra.messaging.RequestSource;
import org.json.JSONException;
import org.json.JSONObject;

public class CallerService extends BaseService implements SignalingClient, EventListener {

  private SignalingClient.CallListener listener;

  // Re-posts every callback onto the handler thread and guards against listener failures.
  private SignalingClient.CallListener dispatcher = new SignalingClient.CallListener() {

    // Callbacks run later on the handler's thread, not on the thread that received the signaling
    // event; the name is used only for logging.
    private void dispatch(String eventName, EventAction action) {
      handler.post(() -> runSafely(eventName, action));
    }

    // Any exception from the listener is logged and swallowed, so one failing callback cannot take
    // down the handler thread or block later events.
    private static void runSafely(String eventName, EventAction action) {
      try {
        Log.d("CallerService", "Dispatching event: " + eventName);
        action.run();
      } catch (Exception cause) {
        Log.e("CallerService", "Callback failed to handle event: " + eventName, cause);
      }
    }

    @Override
    public void onCallStarted(final PeerInfo call) {
      dispatch("onCallAnswered", () -> forwardStarted(call));
    }

    private void forwardStarted(PeerInfo call) {
      listener.onCallStarted(call);
    }

    @Override
    public void onCallEvent(final PeerInfo call, final JSONObject event) {
      dispatch("onCallHangUp", () -> forwardEvent(call, event));
    }

    private void forwardEvent(PeerInfo call, JSONObject event) {
      listener.onCallEvent(call, event);
    }

    @Override
    public void onCallEnded(final PeerInfo call) {
      dispatch("onCallRejected", () -> forwardEnded(call));
    }

    private void forwardEnded(PeerInfo call) {
      listener.onCallEnded(call);
    }
  };

  public CallerService(Handler handler, PeerSession client,
                       SignalingClient.CallListener listener) {
    super(handler, client);
    this.listener = listener;
  }

  @Override
  public void onEvent(String sourcePeerName, long timestamp, String eventName,
                      JSONObject payload, boolean ack) throws JSONException {

    // answer and reject need a callee field, or getString throws JSONException out of onEvent; a
    // missing uid becomes an empty call id, as optString defaults to an empty string.
    if ("answer".equals(eventName)) {
      String local = client.getPeer().getId();
      String remote = payload.getString("callee");
      JSONObject metadata = payload.optJSONObject("metadata");
      // The local id comes from the current session, so the record is seen from this caller's
      // side: local is the caller, remote the callee.
      CallRecord call = new CallRecord(payload.optString("uid"), local, remote, metadata);
      Log.d("CallerService", "Dispatching answered call " + call.getName()
        + " from " + remote);
      dispatcher.onCallStarted(call);
    } else if ("reject".equals(eventName)) {
      String local = client.getPeer().getId();
      String remote = payload.getString("callee");
      JSONObject metadata = payload.optJSONObject("metadata");
      CallRecord call = new CallRecord(payload.optString("uid"), local, remote, metadata);
      Log.d("CallerService", "Dispatching rejected call " + call.getName()
        + " from " + remote);
      // A rejection is reported to the listener as the call ending.
      dispatcher.onCallEnded(call);
    } else if ("hangup".equals(eventName)) {
      // hangup events without a callee are dropped silently; with one, the metadata is passed both
      // inside the record and as the event payload.
      String remote = payload.optString("callee", null);

      if (remote != null) {
        String local = client.getPeer().getId();
        JSONObject metadata = payload.optJSONObject("metadata");
        CallRecord call = new CallRecord(payload.optString("uid"), local, remote, metadata);
        Log.d("CallerService", "Dispatching hang up call " + call.getName()
          + " from " + remote);
        dispatcher.onCallEvent(call, metadata);
      }
    } else {
      // Other event names are only logged, though addListener subscribes to just these three.
      Log.d("CallerService", "Unknown event: " + eventName);
    }
  }

  @Override
  public void call(final String calleeId, long timeoutMillis, final JSONObject metadata,
                   ResponseCallback<SessionInfo> callback, ErrorCallback errorCallback) {

    Log.d("CallerService", "Making call: " + calleeId);

    // The request runs through a fresh CallService; failures go straight to errorCallback, while
    // success reaches the caller only through deliverCall.
    createCallService().callRemote(calleeId, timeoutMillis, metadata,
      details -> deliverCall(calleeId, metadata, callback, details), errorCallback);
  }

  private void deliverCall(final String calleeId, final JSONObject metadata,
                           final ResponseCallback<SessionInfo> callback,
                           final CallDetails details) throws InvalidKeyException,
                                                          NoSuchAlgorithmException,
                                                          SignatureException {
    // Example: alice calling bob yields the call id from details.getPeerId(), local alice, remote
    // bob, the end time as expiry, the label as session id and the relay as ICE config.
    CallSession call = new CallSession(details.getPeerId(), client.getPeer().getId(), calleeId,
      metadata, details.getEndTime(), details.getLabel(), details.getRelay());

    Log.d("CallerService", "Call '" + call.getName() + "' requested.");

    callback.onResponse(call);
  }


  @Override
  public void sendEvent(final PeerInfo peer, final JSONObject payload,
                        ResponseCallback<Void> callback,
                        ErrorCallback errorCallback) {
    Log.d("CallerService", "Canceling call: " + peer.getName());

    // The call is identified by peer.getName(), which for records built in this class is the call
    // id.
    createCallService().cancelCall(peer.getName(), payload,
      v -> deliverCancel(peer, callback, v), errorCallback);
  }

  private static void deliverCancel(PeerInfo peer, ResponseCallback<Void> callback, Void v)
    throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    Log.d("CallerService", "Call '" + peer.getName() + "' canceled.");
    callback.onResponse(v);
  }

  @Override
  public void addListener(RequestSource signaling) {
    Log.w("CallerService", "Subscribing...");
    signaling.subscribe(this, "answer", "reject", "hangup");
  }

  @Override
  public void removeListener(RequestSource signaling) {
    Log.w("CallerService", "Unsubscribing...");
    signaling.removeListener(this);
  }

  private interface EventAction {

    void run();
  }
}
