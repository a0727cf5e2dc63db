/*
 * Dispatches JSON events from a MessageChannel to subscribers registered by event name, and offers
 * sending, start, stop and connection state. Incoming messages and open or close notices are
 * posted to the given handler, so deliver, handleOpened and handleClosed run on that handler's
 * thread. Delivery drops a message whose id and seq repeat one of the last 100 seen. It then calls
 * the subscribers of the payload's event field under the lock. On open, the RestClient the channel
 * brings is kept for sendInteger, then the ChannelListener and the onConnected hook for subclasses
 * are called.
 */
package org.belrotra.d.channel;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.belrotra.callback.ErrorCallback;
import org.belrotra.callback.ResponseCallback;
import org.belrotra.messaging.EventSource;
import org.belrotra.signaling.client.PeerSession;
import org.belrotra.signaling.client.RestClient;
import org.json.JSONObject;

public class EventChannel implements EventSource {
  public interface ChannelListener {
    void onOpen();
    
    void onClose();
  }
  
  private final Context context;
  
  private final Handler handler;
  
  private final MessageChannel connection;
  
  private final ChannelListener listener;
  
  private RestClient client;
  
  private boolean started;
  
  private Lock lock = new ReentrantLock();
  
  /**
   * Maps an event name to its listeners in subscription order. A listener subscribed twice to one
   * event is held twice and called twice.
   */
  private Map<String, List<EventSource.EventListener>> subscribers = new TreeMap<String, List<EventSource.EventListener>>();
  
  /**
   * Holds the same ids as seenIds in arrival order, so the oldest can be evicted once more than
   * 100 are held.
   */
  private List<Long> recentIds = new ArrayList<Long>();
  
  /**
   * Membership test for the dedupe window. Both collections are touched only in deliver, on the
   * handler thread.
   */
  private Set<Long> seenIds = new TreeSet<Long>();
  
  public EventChannel(@NonNull Context context, @NonNull Handler handler, @NonNull PeerSession identity, @NonNull ChannelListener listener) {
    this.context = context;
    this.handler = handler;
    this.connection = new MessageChannel(context, handler, identity, this.connectionListener);
    this.listener = listener;
  }
  
  /**
   * The id's hash fills the high 32 bits, so distinct ids with the same seq give distinct values.
   */
  private long computeId(String id, long seq) {
    // A null id counts as hash 0. For example, id "a" (hash 97) with seq 7 gives 97 * 2^32 + 7 =
    // 416611827719.
    int intId = (id == null) ? 0 : id.hashCode();
    return ((long) intId << 32) + seq;
  }
  
  private void deliver(String id, long seq, JSONObject payload, boolean sync) {
    long messageId = computeId(id, seq);
    // A repeat inside the window is logged and dropped before the payload is checked for an event
    // name.
    if (this.seenIds.contains(Long.valueOf(messageId))) {
      Log.w("EventChannel", "Skipping duplicated message: " + payload);
      return;
    } 
    this.seenIds.add(Long.valueOf(messageId));
    this.recentIds.add(Long.valueOf(messageId));
    // With 101 ids held, the oldest is removed from both collections, so an id older than the last
    // 100 would be delivered again.
    while (this.recentIds.size() > 100) {
      messageId = this.recentIds.remove(0).longValue();
      this.seenIds.remove(Long.valueOf(messageId));
    } 
    // A payload without an "event" field yields null and is logged and dropped, but its id still
    // stays in the window.
    String event = payload.optString("event", null);
    if (event == null) {
      Log.e("EventChannel", "Malformed message: " + payload);
      return;
    } 
    this.lock.lock();
    try {
      List<EventSource.EventListener> list = this.subscribers.get(event);
      if (list == null || list.isEmpty()) {
        Log.d("EventChannel", "No subscriber for event: " + event);
        return;
      } 
      // Iterates a copy under the lock; a subscriber calling subscribe or removeListener from
      // onEvent re-enters the reentrant lock and changes the list, not the copy.
      for (EventSource.EventListener subscriber : new ArrayList<EventSource.EventListener>(list)) {
        try {
          // A subscriber's exception is logged and the loop goes on to the next subscriber.
          subscriber.onEvent(id, seq, event, payload, sync);
        } catch (Exception e) {
          Log.e("EventChannel", "Failed to dispatch event '" + event + "' to " + subscriber, e);
        } 
      } 
      return;
    } finally {
      this.lock.unlock();
    } 
  }
  
  protected void onConnected() {}
  
  protected void onDisconnected() {}
  
  /**
   * Throws if called twice without stop in between. MessageChannel.start only posts its work, so
   * the channel comes up later on the handler.
   */
  public void start() {
    this.lock.lock();
    try {
      if (this.started)
        throw new RuntimeException("Already started."); 
      Log.d("EventChannel", "Starting message channel.");
      this.connection.start();
      this.started = true;
    } finally {
      this.lock.unlock();
    } 
  }
  
  public void onMessage(String id, long seq, JSONObject payload, boolean sync) {
    // Posting rather than delivering inline makes subscribers run on the handler thread, whatever
    // thread the channel calls from.
    this.handler.post(() -> deliver(id, seq, payload, sync));
  }
  
  public void send(String event, JSONObject message, ResponseCallback<Boolean> responseCallback, ErrorCallback errorCallback) {
    try {
      // Reports true as soon as MessageChannel.send returns without throwing. That includes the
      // case where it skips the send for lack of a connection.
      this.connection.send(event, message);
      responseCallback.onResponse(Boolean.valueOf(true));
    } catch (Exception e) {
      errorCallback.onError(e);
    } 
  }
  
  @Override
  public void removeListener(EventSource.EventListener listener) {
    this.lock.lock();
    try {
      // Removes the first matching entry from every event's list, and throws if the listener was
      // in none of them.
      boolean removed = false;
      for (List<EventSource.EventListener> list : this.subscribers.values()) {
        if (list.remove(listener))
          removed = true; 
      } 
      if (!removed)
        throw new RuntimeException("Not subscribed: " + listener); 
      return;
    } finally {
      this.lock.unlock();
    } 
  }
  
  @Override
  public void subscribe(EventSource.EventListener listener, String... events) {
    this.lock.lock();
    try {
      // Lists are created on first use and never removed, even once empty; deliver treats an empty
      // list like a missing one.
      for (String event : events) {
        List<EventSource.EventListener> list = this.subscribers.get(event);
        if (list == null) {
          list = new ArrayList<EventSource.EventListener>();
          this.subscribers.put(event, list);
        } 
        list.add(listener);
      } 
      return;
    } finally {
      this.lock.unlock();
    } 
  }
  
  /**
   * Throws unless started. MessageChannel.stop is posted, so the socket closes later on the
   * handler thread.
   */
  public void stop() {
    this.lock.lock();
    try {
      if (!this.started)
        throw new RuntimeException("Not started."); 
      Log.d("EventChannel", "Stopping message channel.");
      this.connection.stop();
      this.started = false;
    } finally {
      this.lock.unlock();
    } 
  }
  
  public void sendInteger(String event, JSONObject message, ResponseCallback<Integer> responseCallback, ErrorCallback errorCallback) {
    // client is set only after onOpened has been handled; before the first connection the error
    // callback is told.
    if (this.client == null) {
      errorCallback.onError(new IllegalStateException("Not connected."));
      return;
    }
    this.client.sendJson(event, message, responseCallback, errorCallback);
  }
  
  public boolean isConnected() {
    return this.connection.isConnected();
  }
  
  /**
   * Bridges MessageChannel callbacks to this object; every one of them ends up posted to the
   * handler.
   */
  private MessageChannel.MessageListener connectionListener = new MessageChannel.MessageListener() {
      @Override
      public void onMessage(String id, long seq, JSONObject payload, boolean sync) {
        EventChannel.this.onMessage(id, seq, payload, sync);
      }
      
      @Override
      public void onClosed() {
        EventChannel.this.handler.post(this::handleClosed);
      }
      
      @Override
      public void onOpened(RestClient client) {
        EventChannel.this.handler.post(() -> handleOpened(client));
      }
      
      private void handleOpened(RestClient client) {
        // Set before the listeners run, so sendInteger already works inside onOpen and inside a
        // subclass's onConnected.
        EventChannel.this.client = client;
        EventChannel.this.listener.onOpen();
        EventChannel.this.onConnected();
      }
      
      private void handleClosed() {
        EventChannel.this.listener.onClose();
        EventChannel.this.onDisconnected();
      }
    };
}
