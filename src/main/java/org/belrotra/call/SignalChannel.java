/*
 * Carries session-scoped signaling for a room over a shared request source: outgoing messages are
 * wrapped as signal events tagged with the session id, and incoming signal events for that session
 * are passed to the listener. Connection and message callbacks, and listener assignment itself,
 * are posted to the handler, so setListener should be called before connect for onConnected to
 * find a listener. connect and disconnect toggle a single subscription guarded by the started
 * flag.
 */
package org.belrotra.call;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import org.belrotra.messaging.EventSource.EventListener;
import org.belrotra.messaging.RequestSource;
import org.belrotra.signaling.Signaling;
import org.json.JSONException;
import org.json.JSONObject;

class SignalChannel implements Signaling {

  private Handler handler;
  private RequestSource signaling;
  private String sessionId;
  private SignalingListener callback;
  /**
   * Kept as one instance so removeListener in disconnect drops the same listener that connect
   * subscribed.
   */
  private EventListener subscriber = this::onSignalEvent;
  private boolean started;

  public SignalChannel(@NonNull Handler handler, @NonNull String sessionId,
                       @NonNull RequestSource signaling) {
    this.handler = handler;
    this.sessionId = sessionId;
    this.signaling = signaling;
  }

  @Override
  public void connect() {
    if (started) {
      Log.w("SignalChannel", "Already started.");
      return;
    }

    signaling.subscribe(subscriber, "signal");
    started = true;
    handler.post(() -> notifyStarted());
  }

  private void notifyStarted() {
    callback.onConnected();
  }

  @Override
  public void setListener(@Nullable SignalingListener callback) {
    handler.post(() -> assignCallback(callback));
  }

  private void assignCallback(SignalingListener callback) {
    this.callback = callback;
  }

  private void onSignalEvent(String from, long sentAt, String event,
                             JSONObject data, boolean own) throws JSONException {

    // A signal event without a session field throws JSONException back to the event source; events
    // for other sessions are dropped.
    String session = data.getString("session");

    // Only signals that belong to this session are forwarded.
    if (sessionId.equals(session)) {
      // A missing or non-object body is forwarded as null.
      JSONObject payload = data.optJSONObject("body");

      Log.d("SignalChannel", "Received signal from '" + from + "': "
        + payload);
      handler.post(() -> dispatchSignal(from, payload, own));
    }
  }

  private void dispatchSignal(String from, JSONObject payload, boolean own) {
    callback.onMessage(from, payload, own);
  }

  @Override
  public void send(final @Nullable String recipients, final @Nullable JSONObject payload) {
    try {
      Log.d("SignalChannel", "Sending signal to '" + recipients + "': "
        + payload);

      JSONObject params = new JSONObject();
      params.put("event", "signal");
      params.put("session", sessionId);
      params.put("body", payload);

      // Without recipients the signal goes to the whole session and returns a delivery count; with
      // them it goes to those recipients and returns a delivered flag.
      if (recipients == null) {
        signaling.requestInteger(sessionId, params, count -> logDeliveryCount(payload, count),
          e -> onPublishFailure(payload, e));
      } else {
        signaling.requestBoolean(recipients, params, delivered -> logDeliveryFlag(payload, delivered),
          e -> onSendFailure(e));
      }
    } catch (Exception e) {
      // Errors while building the request reach the listener directly on the calling thread, not
      // through the handler.
      callback.onError(e);
    }
  }

  private static void logDeliveryFlag(JSONObject payload, Boolean delivered) {
    if (!delivered) {
      Log.w("SignalChannel", "Message not delivered: " + payload);
    }
  }

  private static void logDeliveryCount(JSONObject payload, Integer count) {
    // Only zero or negative counts are logged; any positive count is treated as delivered.
    if (count <= 0) {
      Log.w("SignalChannel", "Message not delivered: " + payload);
    }
  }

  private void onSendFailure(Throwable cause) {
    Log.e("SignalChannel", "Failed to send message.", cause);
    callback.onError(cause);
  }

  private void onPublishFailure(JSONObject payload, Throwable cause) {
    Log.e("SignalChannel", "Failed to publish message: " + payload, cause);
    callback.onError(cause);
  }

  @Override
  public void disconnect() {
    if (!started) {
      Log.w("SignalChannel", "Not started.");
      return;
    }

    signaling.removeListener(subscriber);
    started = false;
    handler.post(() -> notifyStopped());
  }

  private void notifyStopped() {
    callback.onDisconnected();
  }
}
