/*
 * Adds request calls on top of EventChannel that wait for a connection. requestBoolean and
 * requestInteger post to the handler, send at once if connected, and otherwise queue a
 * PendingCall. When the channel opens, onConnected replays the queue in order and then clears it.
 * Queued calls store only an Integer callback, so a boolean request is adapted both ways: send's
 * true becomes 1, and 1 becomes true again. The queue is touched only on the handler thread, the
 * same handler that EventChannel posts open notices to.
 */
package org.belrotra.d.channel;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.belrotra.callback.ErrorCallback;
import org.belrotra.callback.ResponseCallback;
import org.belrotra.messaging.RequestSource;
import org.belrotra.signaling.client.PeerSession;
import org.json.JSONObject;

public class QueuedEventChannel extends EventChannel implements RequestSource {
  private List<PendingCall> pending = new ArrayList<PendingCall>();
  
  private final Handler handler;
  
  public QueuedEventChannel(@NonNull Context context, @NonNull Handler handler, @NonNull PeerSession identity, @NonNull EventChannel.ChannelListener listener) {
    super(context, handler, identity, listener);
    this.handler = handler;
  }
  
  /**
   * Turns send's Boolean into 1 or 0 for the Integer callback stored in a queued call.
   */
  private static void forwardAsInteger(PendingCall call, Boolean success) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    call.responseCallback.onResponse(Integer.valueOf(success.booleanValue() ? 1 : 0));
  }
  
  /**
   * Turns the Integer back into a Boolean: any value above 0 is true, so 1 gives true and 0 gives
   * false.
   */
  private static void forwardAsBoolean(ResponseCallback<Boolean> responseCallback, Integer result) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    responseCallback.onResponse(Boolean.valueOf((result.intValue() > 0)));
  }
  
  private void queueBoolean(String event, JSONObject payload, ResponseCallback<Boolean> responseCallback, ErrorCallback errorCallback) {
    if (isConnected()) {
      send(event, payload, responseCallback, errorCallback);
    } else {
      // The lambda wraps the Boolean callback as an Integer one, so both kinds of request fit in
      // PendingCall.
      this.pending.add(new PendingCall(event, payload, result -> forwardAsBoolean(responseCallback, result), errorCallback, false));
    } 
  }
  
  private void queueInteger(String event, JSONObject payload, ResponseCallback<Integer> responseCallback, ErrorCallback errorCallback) {
    if (isConnected()) {
      sendInteger(event, payload, responseCallback, errorCallback);
    } else {
      this.pending.add(new PendingCall(event, payload, responseCallback, errorCallback, true));
    } 
  }
  
  @Override
  public void requestInteger(String event, JSONObject payload, ResponseCallback<Integer> responseCallback, ErrorCallback errorCallback) {
    this.handler.post(() -> queueInteger(event, payload, responseCallback, errorCallback));
  }
  
  @Override
  protected void onConnected() {
    super.onConnected();
    // Runs inside handleOpened after client is set, so sendInteger can reach the peer during the
    // flush.
    if (this.pending.size() > 0) {
      Log.d("MessageService", "Flushing " + this.pending.size() + " queued message(s)...");
      for (PendingCall call : this.pending) {
        try {
          if (call.integerResponse) {
            sendInteger(call.event, call.payload, call.responseCallback, call.errorCallback);
            continue;
          } 
          try {
            // The callback passed to send reports 1 or 0, which becomes true or false through
            // forwardAsBoolean.
            send(call.event, call.payload, success -> forwardAsInteger(call, success), call.errorCallback);
          } catch (Exception e) {
            // A failing boolean send goes to that call's own error callback and the loop goes on.
            // The outer catch logs anything else, including exceptions thrown by an error
            // callback.
            call.errorCallback.onError(e);
          } 
        } catch (Exception e) {
          Log.e("MessageService", "Failed to flush message.", e);
        } 
      } 
      // Cleared after every call was tried, whether it succeeded or not; failed calls are not
      // queued again.
      this.pending.clear();
    } 
  }
  
  @Override
  public void requestBoolean(String event, JSONObject payload, ResponseCallback<Boolean> responseCallback, ErrorCallback errorCallback) {
    this.handler.post(() -> queueBoolean(event, payload, responseCallback, errorCallback));
  }
  
  @Override
  protected void onDisconnected() {
    super.onDisconnected();
  }
  
  /**
   * One queued request. integerResponse chooses sendInteger over send when the call is replayed.
   */
  private class PendingCall {
    String event;
    
    JSONObject payload;
    
    ResponseCallback<Integer> responseCallback;
    
    ErrorCallback errorCallback;
    
    boolean integerResponse;
    
    public PendingCall(String event, JSONObject payload, ResponseCallback<Integer> responseCallback, ErrorCallback errorCallback, boolean integerResponse) {
      this.event = event;
      this.payload = payload;
      this.responseCallback = responseCallback;
      this.errorCallback = errorCallback;
      this.integerResponse = integerResponse;
    }
  }
}
