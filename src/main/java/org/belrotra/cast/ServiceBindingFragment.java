/*
 * Builds a signaling session and a queued event channel when the fragment is created, starts the
 * channel, then binds TransmitterService through the application context. Once the binding
 * connects, the service is initialized with the main-thread handler, the session, the channel and
 * this fragment as its callbacks. onDestroy undoes this in reverse: it stops the service's
 * signaling if the service is bound, unbinds, and only then stops the channel. Subclasses learn of
 * each channel opening through onChannelConnected.
 */
package org.belrotra.cast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.volley.toolbox.Volley;

import org.belrotra.d.channel.EventChannel;
import org.belrotra.d.channel.QueuedEventChannel;
import org.belrotra.signaling.client.PeerSession;
import org.belrotra.signaling.client.PreferencesPeerStore;

/**
 * Owns the peer session and the event channel for the fragment's lifetime, and binds
 * {@link TransmitterService}, handing both to it with this fragment as its callbacks.
 */
public abstract class ServiceBindingFragment extends BaseFragment
    implements TransmitterService.ServiceCallbacks {
  protected final Handler handler = new Handler(Looper.getMainLooper());
  protected PeerSession session;
  /**
   * Null until the binding connects, and null again after a disconnect or in onDestroy, so
   * subclasses must check it before each use.
   */
  protected TransmitterService service;
  private QueuedEventChannel channel;
  private Context appContext;

  private final EventChannel.ChannelListener channelListener = new EventChannel.ChannelListener() {
    @Override
    public void onOpen() {
      Log.d("ServiceBinding", "Channel connected.");
      onChannelConnected();
    }

    @Override
    public void onClose() {
      Log.d("ServiceBinding", "Channel disconnected.");
    }
  };

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      service = ((TransmitterService.LocalBinder) binder).getService();
      // This call never sees a null session or channel, because onCreate builds both before it
      // calls bindService.
      service.initialize(handler, session, channel, ServiceBindingFragment.this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      service = null;
    }
  };

  /**
   * Called on the main thread each time the event channel opens.
   */
  protected void onChannelConnected() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Android requires unbindService to be called on the same context that bound, so onDestroy
    // uses this stored application context rather than the fragment's.
    appContext = getContext().getApplicationContext();
    session = PeerSession.create(Volley.newRequestQueue(appContext),
        AppSettings.getSignalingUrl(appContext), AppSettings.getAppKey(appContext),
        new PreferencesPeerStore(AppSettings.getPrefs(appContext)));
    channel = new QueuedEventChannel(appContext, handler, session, channelListener);
    channel.start();
    appContext.bindService(new Intent(appContext, TransmitterService.class), connection,
        Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onDestroy() {
    if (service != null) {
      // Takes the caller service off the channel before the channel goes away.
      service.stopSignaling();
      service = null;
    }
    // This runs even if the service never connected, because the connection was registered by
    // bindService in onCreate either way.
    appContext.unbindService(connection);
    // The channel stops last, so stopSignaling above can still reach it.
    channel.stop();
    super.onDestroy();
  }
}
