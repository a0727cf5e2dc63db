/*
 * Keeps a billing client connection going by posting message code 100 to itself. Handling that
 * message calls startConnection with this object as the state listener. A setup result of 0 marks
 * it connected and tells the listener. A result of 3 tells the listener billing is unavailable and
 * queues no retry. Any other code, or a later disconnect, queues another attempt 5000 ms later.
 * stop ends the connection if setup succeeded and drops any queued attempt.
 */
package org.belrotra.cast.billing;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;

/**
 * Being a Handler built with the no-argument constructor, it runs handleMessage on the looper of
 * the thread that constructs it.
 */
public class BillingStarter extends Handler implements BillingClientStateListener {
  private BillingClient billingClient;
  
  private boolean connected = false;
  
  private StartListener listener;
  
  public BillingStarter(BillingClient billingClient, StartListener listener) {
    this.billingClient = billingClient;
    this.listener = listener;
  }
  
  private void scheduleRetry() {
    Log.e("Billing", "Retrying 5000ms later...");
    sendEmptyMessageDelayed(100, 5000L);
  }
  
  @Override
  public void onBillingServiceDisconnected() {
    this.connected = false;
    scheduleRetry();
    this.listener.onStopped();
  }
  
  @Override
  public void onBillingSetupFinished(int responseCode) {
    switch (responseCode) {
      case 0: // setup succeeded
        this.connected = true;
        this.listener.onConnected();
        return;
      case 3: // billing unavailable
        Log.d("Billing", "Billing service unavailable.");
        this.listener.onUnavailable();
        return;
    } 
    Log.e("Billing", "Failed to start billing client: code=" + responseCode);
    scheduleRetry();
  }
  
  public void start() {
    sendEmptyMessage(100);
  }
  
  public void stop() {
    if (this.connected)
      this.billingClient.endConnection(); 
    removeMessages(100);
  }
  
  @Override
  public void handleMessage(Message message) {
    if (message.what != 100) {
      super.handleMessage(message);
    } else {
      this.billingClient.startConnection(this);
    } 
  }
  
  public static interface StartListener {
    void onConnected();
    
    void onStopped();
    
    void onUnavailable();
  }
}
