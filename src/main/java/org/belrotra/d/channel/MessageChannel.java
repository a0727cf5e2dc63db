/*
 * Keeps one encrypted WebSocket message channel alive for a peer session and reports messages,
 * opens and closes to its listener. Setup is a chain of asynchronous steps. requestPeer gets a
 * RestClient, onPeerReady asks it for channel URIs, onServerConfig picks a ws or wss URI, and
 * connect builds the socket with the returned key material. Failures while getting the peer or its
 * channel list, and disconnects while started, go to scheduleReconnect. It retries after a
 * growing, jittered delay capped at 60 s. startListening only registers a connectivity receiver,
 * and setup begins when that receiver handles a broadcast with the network up. The lock guards the
 * connection field shared with send and isConnected.
 */
package org.belrotra.d.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import java.net.URI;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.belrotra.messaging2.NetworkUtils;
import org.belrotra.messaging2.SecureWebSocket;
import org.belrotra.signaling.client.Encryption;
import org.belrotra.signaling.client.PeerSession;
import org.belrotra.signaling.client.RestClient;
import org.json.JSONObject;

public class MessageChannel {
  public static interface MessageListener {
    void onMessage(String id, long seq, JSONObject payload, boolean sync);
    
    void onClosed();
    
    void onOpened(RestClient client);
  }
  
  private boolean started = false;
  
  /**
   * True from requestPeer until the peer or channel-list step finishes or fails, so overlapping
   * setup requests are ignored.
   */
  private boolean connecting = false;
  
  private RestClient peer;
  
  private Encryption serverConfig;
  
  private String url;
  
  /**
   * Last retry delay; reset to 0 whenever a socket connects.
   */
  private long backoffMillis = 0L;
  
  private Lock lock = new ReentrantLock();
  
  private final Context context;
  
  private final Handler handler;
  
  private final PeerSession identity;
  
  private final MessageListener listener;
  
  private org.belrotra.messaging2.MessageChannel connection;
  
  /**
   * Kept as one Runnable instance so removeCallbacks can cancel a retry that was posted with it.
   */
  private Runnable reconnectTask = this::requestPeer;
  
  private org.belrotra.messaging2.MessageChannel.MessageChannelListener connectionCallbacks;
  
  private void onChannelError(Throwable cause) {
    this.connecting = false;
    Log.e("MessageChannel", "Failed to get message channel.", cause);
    scheduleReconnect();
  }
  
  private void onServerConfig(Encryption result) {
    this.connecting = false;
    URI[] uris = result.getUris();
    if (uris == null || uris.length <= 0) {
      Log.w("MessageChannel", "No channel available.");
      scheduleReconnect();
      return;
    } 
    this.serverConfig = result;
    // Only the first ws or wss URI is used, together with the key material kept in serverConfig.
    for (URI uri : uris) {
      String scheme = uri.getScheme();
      if (scheme.equals("wss") || scheme.equals("ws")) {
        this.url = uri.toString();
        connect();
        return;
      } 
    } 
    Log.w("MessageChannel", "No supported channel protocol.");
    scheduleReconnect();
  }
  
  private void onPeerReady(RestClient result) {
    // Drops a peer that arrives after stop, and clears connecting so a later start sets up again.
    if (!this.started) {
      this.connecting = false;
      return;
    } 
    this.peer = result;
    result.listChannels(this::onServerConfig, this::onChannelError);
  }
  
  private void onPeerError(Throwable cause) {
    this.connecting = false;
    Log.e("MessageChannel", "Failed to get peer client.", cause);
    scheduleReconnect();
  }
  
  private org.belrotra.messaging2.MessageChannel.MessageChannelListener createCallbacks() {
    return new org.belrotra.messaging2.MessageChannel.MessageChannelListener() {
        @Override
        public void onConnected() {
          // Resetting here makes the next failure start again at about one second.
          MessageChannel.this.backoffMillis = 0L;
          // onOpened is skipped if stop ran before the socket came up.
          if (MessageChannel.this.started)
            MessageChannel.this.listener.onOpened(MessageChannel.this.peer); 
        }
        
        @Override
        public void onMessage(String from, long seq, JSONObject message, boolean publish) {
          MessageChannel.this.listener.onMessage(from, seq, message, publish);
        }
        
        @Override
        public void onDisconnected() {
          // Cleared under the lock so reconnectIfNeeded and send see the channel as gone.
          MessageChannel.this.lock.lock();
          try {
            MessageChannel.this.connection = null;
          } finally {
            MessageChannel.this.lock.unlock();
          }
          if (MessageChannel.this.started) {
            MessageChannel.this.scheduleReconnect();
            MessageChannel.this.listener.onClosed();
          } 
        }
      };
  }
  
  private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.d("MessageChannel", "Broadcast received: " + intent.getAction());
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
          // A connectivity change cancels any pending backoff retry. If the network is up, the
          // reconnect check is posted at once; otherwise nothing is scheduled until the next
          // change.
          MessageChannel.this.handler.removeCallbacks(MessageChannel.this.reconnectTask);
          if (NetworkUtils.isNetworkAvailable(context))
            MessageChannel.this.handler.post(this::reconnectIfNeeded); 
        } 
      }
      
      private void reconnectIfNeeded() {
        MessageChannel.this.lock.lock();
        try {
          // Only a missing connection starts setup, and requestPeer ignores the call while a setup
          // is already in flight.
          if (MessageChannel.this.connection == null)
            MessageChannel.this.requestPeer(); 
        } finally {
          MessageChannel.this.lock.unlock();
        } 
      }
    };
  
  private void scheduleReconnect() {
    if (!this.started)
      return; 
    // Once the delay has reached a second, an offline device stops retrying; the connectivity
    // receiver starts setup again when the network returns.
    if (this.backoffMillis >= 1000L && !NetworkUtils.isNetworkAvailable(this.context)) {
      Log.d("MessageChannel", "Not connected; giving up backoff.");
      return;
    } 
    // A delay of at most 1000 becomes 1000 and a larger one doubles. So 0 gives 1000, and a
    // jittered 1030 gives 2060, while a jittered 980 stays at 1000 for another round.
    if (this.backoffMillis <= 1000L) {
      this.backoffMillis = 1000L;
    } else {
      this.backoffMillis *= 2L;
    } 
    // random jitter of +/- 5% around the doubled delay
    double jitterWidth = this.backoffMillis * 0.1D;
    this.backoffMillis += (long)(Math.random() * jitterWidth - jitterWidth / 2.0D);
    // The cap applies after jitter, so once it is reached every later delay is exactly 60000.
    if (this.backoffMillis > 60000L)
      this.backoffMillis = 60000L; 
    Log.w("MessageChannel", "Reconnecting after " + this.backoffMillis + "ms");
    this.handler.postDelayed(this.reconnectTask, this.backoffMillis);
  }
  
  public MessageChannel(@NonNull Context context, @NonNull Handler handler, @NonNull PeerSession identity, @NonNull MessageListener listener) {
    this.connectionCallbacks = createCallbacks();
    this.context = context;
    this.handler = handler;
    this.identity = identity;
    this.listener = listener;
  }
  
  private void requestPeer() {
    if (this.connecting) {
      Log.i("MessageChannel", "Setup in progress");
      return;
    } 
    this.connecting = true;
    // RestClient.connect reports later to onPeerReady or onPeerError, which continue or end the
    // setup.
    RestClient.connect(this.identity, this::onPeerReady, this::onPeerError);
  }
  
  private void connect() {
    // Skips if stop ran while the channel list was being fetched.
    if (!this.started)
      return; 
    this.lock.lock();
    try {
      Log.d("MessageChannel", "Connecting to " + this.url);
      // An exception while building or starting the socket is only logged here, and no retry is
      // queued from this path.
      SecureWebSocket socket = new SecureWebSocket(this.serverConfig.getIv(), this.serverConfig.getSecretKey(), this.serverConfig.getCipherTransform());
      this.connection = new org.belrotra.messaging2.MessageChannel(this.handler, socket, this.identity.getAppId(), this.url, 0L, this.connectionCallbacks);
      this.connection.start();
    } catch (Throwable e) {
      Log.e("MessageChannel", "Failed to connect: " + this.url, e);
    } finally {
      this.lock.unlock();
    } 
  }
  
  private void disconnect() {
    // Cancels a pending retry first, then stops and clears the socket under the lock.
    this.handler.removeCallbacks(this.reconnectTask);
    this.lock.lock();
    try {
      if (this.connection != null) {
        this.connection.stop();
        this.connection = null;
      } 
    } finally {
      this.lock.unlock();
    } 
  }
  
  private void stopListening() {
    if (!this.started) {
      Log.i("MessageChannel", "Not started.");
      return;
    } 
    disconnect();
    // Unregisters the receiver registered by startListening; the started check keeps it from being
    // unregistered twice.
    this.context.unregisterReceiver(this.networkReceiver);
    this.started = false;
  }
  
  private void startListening() {
    if (this.started) {
      Log.i("MessageChannel", "Already started.");
      return;
    } 
    this.context.registerReceiver(this.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    this.started = true;
  }
  
  /**
   * Sends through the current socket, or drops the message with a log when none exists; the caller
   * is not told which happened.
   */
  public void send(String event, JSONObject payload) {
    this.lock.lock();
    try {
      if (this.connection != null) {
        this.connection.send(event, payload);
      } else {
        Log.d("MessageChannel", "Skipping send message due to channel not connected.");
      } 
    } finally {
      this.lock.unlock();
    } 
  }
  
  public boolean isConnected() {
    this.lock.lock();
    try {
      if (this.connection != null && this.connection.isConnected())
        return true; 
      return false;
    } finally {
      this.lock.unlock();
    } 
  }
  
  public void start() {
    // Both start and stop run later on the handler, so started changes only on that thread.
    this.handler.post(this::startListening);
  }
  
  public void stop() {
    this.handler.post(this::stopListening);
  }
}
