/*
 * Runs one room's lifecycle on an Android Handler. addInvitation, setListener, connect and
 * disconnect post their work to the handler thread. openSignaling opens the signaling channel
 * under a 10-second timer, and teardown stops each participant, says bye and closes the channel.
 * Incoming messages are routed by sender name to one SessionHandler per remote peer; a handler is
 * created on a hello ("noop") or on an offer. Each handler sends its participant's signals,
 * queuing them while the channel is down, and turns participant failures into room events. Those
 * events reach the user listener through a dispatcher that runs them on the handler thread.
 */
package org.belrotra.participant;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.belrotra.media.AudioCodec;
import org.belrotra.media.VideoCodec;
import org.belrotra.signaling.Signaling;
import org.belrotra.json.JsonSignal;
import org.belrotra.model.ConnectionInfo;
import org.belrotra.model.Participant;
import org.belrotra.model.Room;
import org.json.JSONObject;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ThreadUtils;

public class RoomImpl implements Room
{
  private final String name;
  private final Identity identity;
  private final Date startDate;
  /**
   * Not final because teardown sets it to null after disconnecting.
   */
  private Signaling signaling;
  private final RoomBuilder settings;
  private final PeerConnectionFactory factory;
  private final RouteListener routeListener;
  private final Handler handler;
  /**
   * Connect timeout; it is non-null only from openSignaling until onConnected or teardown cancels
   * it.
   */
  private Timer timer;
  /**
   * Goes from DISCONNECTED to CONNECTING in openSignaling, then to CONNECTED in onConnected, and
   * back to DISCONNECTED only in teardown; each change is made under lock.
   */
  private ConnectionState state = ConnectionState.DISCONNECTED;
  /**
   * Assigned by the posted applyListener task. Every forward method calls it directly, so it must
   * be set before any room event is dispatched.
   */
  private RoomListener listener;
  /**
   * Guards the state, timer and signaling changes made in openSignaling, onConnected and teardown.
   */
  private final Lock lock = new ReentrantLock();
  /**
   * Maps a peer name to its invitation expiry. createParticipant refuses a peer whose expiry has
   * passed, and an entry's date also becomes that participant's start time.
   */
  private final Map<String,Date> invitations = new TreeMap<>();
  private final List<Participant> participants = new ArrayList<>();
  /**
   * Maps a peer name to its SessionHandler; onMessage routes signals through it, and no entry
   * means the peer is unknown.
   */
  private final Map<String,SessionHandler> handlers = new TreeMap<>();

  public RoomImpl(Handler handler, String name, String localName, Date start, Signaling signaling, RoomBuilder settings, PeerConnectionFactory factory, RouteListener routeListener)
  {
    this.handler = handler;
    this.name = name;
    this.identity = new Identity(localName);
    this.startDate = start;
    this.signaling = signaling;
    this.settings = settings;
    this.factory = factory;
    this.routeListener = routeListener;
  }

  /**
   * Builds a RemoteParticipant and its SessionHandler, registers both and starts the participant.
   * Returns null and creates nothing when the peer's invitation has expired. initiatesOffer is
   * true on a hello and false on an incoming offer.
   */
  private SessionHandler createParticipant(final String peer, JSONObject message, boolean initiatesOffer)
  {
    final Date date = invitations.get(peer);
    // A peer with no invitation entry is accepted. An expiry of 1000 ms against a clock of 2000 ms
    // is refused, while an expiry of 3000 ms passes.
    if(date != null && date.getTime() < System.currentTimeMillis())
    {
      Log.w("Room", "Invitation expired: "+peer);
      return null;
    }
    // Defaults used when the message has no codec object: H264 video and no audio codecs.
    VideoCodec[] vcodecs = { VideoCodec.H264 };
    AudioCodec[] acodecs = {};
    final JSONObject codec = message.optJSONObject("codec");
    if(codec != null)
    {
      List<VideoCodec> video = new ArrayList<>();
      List<AudioCodec> audio = new ArrayList<>();
      // Both defaults are replaced by what the peer's codec JSON yields, even if a list comes back
      // empty.
      JsonSignal.parseCodecs(codec, video, audio);
      Log.d("Room", "Preferred video codec: "+video);
      vcodecs = video.toArray(new VideoCodec[video.size()]);
      Log.d("Room", "Preferred audio codec: "+audio);
      acodecs = audio.toArray(new AudioCodec[audio.size()]);
    }
    RemoteParticipant participant = new RemoteParticipant(handler, factory, initiatesOffer, vcodecs, acodecs, settings, peer);
    final SessionHandler sessionHandler = new SessionHandler(participant);
    // The listener is set before start, so whatever the participant reports once started reaches
    // this handler.
    participant.setSessionListener(sessionHandler);
    participants.add(participant);
    handlers.put(peer, sessionHandler);
    // An invited peer starts from its invitation date; any other peer starts from the room's start
    // date.
    participant.start(date != null ? date:startDate);
    return sessionHandler;
  }

  /**
   * Stops each participant, cancels a pending connect timer, sends bye if the channel is up,
   * closes signaling and reports the disconnect with its cause (null for a requested disconnect).
   * When already DISCONNECTED it only logs, so a second call does nothing.
   */
  private void teardown(Throwable cause)
  {
    lock.lock();
    try
    {
      if(state == ConnectionState.DISCONNECTED)
        Log.d("Room", "Not connected.");
      else
      {
        // Passes false for removal so the list is not changed during iteration; it is cleared in
        // one step afterwards.
        for(Participant participant : Collections.unmodifiableList(participants))
        {
          Log.d("Room", "Stopping remote participant on disconnect: "+participant.getName());
          stopParticipant((RemoteParticipant)participant, null, null, false);
        }
        participants.clear();
        if(timer != null)
        {
          Log.d("Room", "Canceling timer...");
          timer.cancel();
          timer = null;
        }
        // Bye goes out only over a live channel; otherwise the channel is closed without it.
        if(signalingConnected)
        {
          Log.d("Room", "Saying good bye...");
          sendGoodBye();
        }
        Log.d("Room", "Closing signal channel...");
        signaling.disconnect();
        signaling = null;
        // State is set before the event is dispatched, so the listener sees a disconnected room.
        state = ConnectionState.DISCONNECTED;
        dispatchingListener.onRoomDisconnected(this, cause);
      }
    }
    finally
    {
      lock.unlock();
    }
  }

  /**
   * Stops a participant and reports it. A null reason means it left; otherwise it was refused with
   * that reason and message. Removal from both maps is optional because teardown clears the list
   * itself.
   */
  private void stopParticipant(RemoteParticipant participant, RefuseReason reason, String message, boolean needsRemoveFromList)
  {
    participant.stop();
    if(needsRemoveFromList)
    {
      participants.remove(participant);
      handlers.remove(participant.getName());
    }
    if(reason == null)
      dispatchingListener.onParticipantLeft(this, participant);
    else
      dispatchingListener.onParticipantRefused(this, participant, reason, message);
  }

  private void putInvitation(final String peer, final Date expiration)
  {
    invitations.put(peer, expiration);
  }

  /**
   * Joins one RemoteParticipant to the room. It passes incoming signals to the participant, sends
   * the participant's outgoing signals, and turns its lifecycle callbacks into room events.
   */
  private class SessionHandler implements RemoteParticipant.SessionListener
  {
    private RemoteParticipant participant;
    /**
     * Outgoing signals held while signaling is down; flushQueue sends them in order.
     */
    private List<JSONObject> queue = new ArrayList<>();
    /**
     * Makes onParticipantJoined fire at most once per participant, even if onReady repeats.
     */
    private boolean readyNotified = false;

    private SessionHandler(RemoteParticipant participant)
    {
      this.participant = participant;
    }

    private void handleSignal(final String type, JSONObject message)
    {
      participant.handleSignal(type, message);
    }

    /**
     * Sends queued messages to this participant's name in arrival order, then empties the queue.
     * onConnected calls it when the room is already CONNECTED.
     */
    private void flushQueue()
    {
      if(queue.size() > 0)
      {
        Log.d("Room", "Flushing "+queue.size()+" queued message(s)...");
        for(JSONObject message : queue)
          signaling.send(participant.getName(), message);
        queue.clear();
      }
    }

    @Override
    public void onUnreachable()
    {
      // Unreachable is reported as a refusal with UNREACHABLE, and the participant is dropped from
      // the list.
      stopParticipant(participant, RefuseReason.UNREACHABLE, null, true);
    }

    @Override
    public void onIncompatible(String message)
    {
      stopParticipant(participant, RefuseReason.INCOMPATIBLE, message, true);
    }

    @Override
    public void onError(Throwable error)
    {
      // The refusal message is the error's message, which may be null.
      stopParticipant(participant, RefuseReason.ERROR, error.getMessage(), true);
    }

    @Override
    public void onConnectionChanged(ConnectionInfo connection)
    {
      // Route reporting is optional; without a RouteListener, connection changes are dropped.
      if(routeListener != null)
        routeListener.onRoute(identity, participant, connection);
    }

    @Override
    public void onSignal(final JSONObject message)
    {
      // Sends at once while the channel is up; otherwise the message is queued so it is not lost
      // across a signaling drop.
      if(signalingConnected)
        signaling.send(participant.getName(), message);
      else
      {
        Log.d("Room", "Adding signal message to queue: " + message);
        queue.add(message);
      }
    }

    @Override
    public void onReady()
    {
      if(!readyNotified)
      {
        readyNotified = true;
        dispatchingListener.onParticipantJoined(RoomImpl.this, participant);
      }
    }

    @Override
    public void onFailed()
    {
      // A failure, including a peer's bye, is reported as leaving rather than as a refusal,
      // because the reason is null.
      stopParticipant(participant, null, null, true);
    }
  }

  /**
   * Tracks the live channel apart from state. onDisconnected sets it false while state stays
   * CONNECTED, so a later onConnected flushes the queues.
   */
  private boolean signalingConnected = false;
  private Signaling.SignalingListener signalingListener = new Signaling.SignalingListener()
  {
    @Override
    public void onConnected()
    {
      Log.d("Room", "Signaling connected.");
      signalingConnected = true;
      lock.lock();
      try
      {
        // On the first connection this cancels the timeout, marks the room connected, notifies the
        // listener and sends hello. On a later reconnection it only flushes each handler's queue;
        // other states are ignored.
        switch(state)
        {
          case CONNECTING:
            timer.cancel();
            timer = null;
            state = ConnectionState.CONNECTED;
            dispatchingListener.onRoomConnected(RoomImpl.this);
            // Hello is sent after onRoomConnected is dispatched and carries this side's codec
            // settings.
            sendHello();
            break;
          case CONNECTED:
            for(SessionHandler handler : handlers.values())
              handler.flushQueue();
            break;
        }
      }
      finally
      {
        lock.unlock();
      }
    }

    @Override
    public void onMessage(String from, JSONObject message, boolean initial)
    {
      // A message without a string type is dropped.
      final String type = message.optString("type", null);
      if(type == null)
      {
        Log.w("Room", "Invalid message from '"+from+"': "+message);
        return;
      }
      SessionHandler handler = handlers.get(from);
      // Initial messages are room-level: noop announces a peer and bye announces its departure;
      // other types are ignored.
      if(initial)
      {
        switch(type)
        {
          case "noop":
            if(handler == null)
              createParticipant(from, message, true);
            else
              Log.w("Room", "Participant already exists: "+from);
            break;
          case "bye":
            if(handler != null)
              handler.onFailed();
            else
              Log.w("Room", "Participant already disconnected: "+from);
            break;
        }
      }
      else
      {
        // For per-peer messages, only an offer may create an unknown participant, as the answering
        // side. Any other message from an unknown peer is logged, and so is an offer whose
        // invitation has expired.
        if(handler == null)
        {
          if("offer".equals(type))
            handler = createParticipant(from, message, false);
        }
        if(handler != null)
          handler.handleSignal(type, message);
        else
          Log.w("Room", "Participant not exist to handle message: "+from);
      }
    }

    @Override
    public void onError(Throwable error)
    {
      Log.e("Room", "Signaling error.", error);
      // Any signaling error tears the whole room down, with that error as the cause.
      onSignalingError(error);
    }

    @Override
    public void onDisconnected()
    {
      Log.w("Room", "Signaling disconnected.");
      signalingConnected = false;
    }
  };

  /**
   * Sends a noop with this side's codec JSON to a null target; a failure is logged, not thrown.
   */
  private void sendHello()
  {
    try
    {
      JSONObject message = new JSONObject();
      message.put("type", "noop");
      message.put("codec", JsonSignal.toCodecJson(settings));
      signaling.send(null, message);
    }
    catch(Exception error)
    {
      Log.e("Room", "Failed to send hello.", error);
    }
  }

  /**
   * Sends a bye to a null target; a failure is only logged, so teardown goes on.
   */
  private void sendGoodBye()
  {
    try
    {
      JSONObject msg = new JSONObject();
      msg.put("type", "bye");
      signaling.send(null, msg);
    }
    catch(Exception error)
    {
      Log.d("Room", "Failed to send good bye.", error);
    }
  }

  /**
   * Wraps the user listener so each room event runs on the handler thread.
   * invokeAtFrontUninterruptibly runs the event ahead of queued work and waits for it; an
   * exception is logged, not passed to the caller.
   */
  private RoomListener dispatchingListener = new RoomListener()
  {
    private void dispatch(String what, Runnable run)
    {
      try
      {
        Log.d("Room", "Dispatching event: " + what);
        ThreadUtils.invokeAtFrontUninterruptibly(handler, run);
      }
      catch(Exception error)
      {
        Log.e("Room", "Callback failed to handle event: " + what, error);
      }
    }

    @Override
    public void onRoomConnected(Room room)
    {
      dispatch("onConnected", () -> forwardConnected(room));
    }

    private void forwardConnected(Room room)
    {
      listener.onRoomConnected(room);
    }

    @Override
    public void onRoomDisconnected(Room room, Throwable error)
    {
      dispatch("onDisconnected", () -> forwardDisconnected(room, error));
    }

    private void forwardDisconnected(Room room, Throwable error)
    {
      listener.onRoomDisconnected(room, error);
    }

    @Override
    public void onParticipantJoined(Room room, Participant participant)
    {
      dispatch("onParticipantJoined", () -> forwardJoined(room, participant));
    }

    private void forwardJoined(Room room, Participant participant)
    {
      listener.onParticipantJoined(room, participant);
    }

    @Override
    public void onParticipantRefused(Room room, Participant participant, RefuseReason reason, String message)
    {
      dispatch("onParticipantRefused", () -> forwardRefused(room, participant, reason, message));
    }

    private void forwardRefused(Room room, Participant participant, RefuseReason reason, String message)
    {
      listener.onParticipantRefused(room, participant, reason, message);
    }

    @Override
    public void onParticipantLeft(Room room, Participant participant)
    {
      dispatch("onParticipantLeft", () -> forwardLeft(room, participant));
    }

    private void forwardLeft(Room room, Participant participant)
    {
      listener.onParticipantLeft(room, participant);
    }
  };

  private void onSignalingError(Throwable error)
  {
    Log.d("Room", "Disconnecting due to error: "+error.getMessage(), error);
    teardown(error);
  }

  private void applyListener(final RoomListener listener)
  {
    this.listener = listener;
  }

  /**
   * Starts connecting only from DISCONNECTED. The listener is set before connect so no event is
   * missed. The 10-second timer then tears the room down with a TimeoutException unless
   * onConnected cancels it first.
   */
  private void openSignaling()
  {
    lock.lock();
    try
    {
      if(state != ConnectionState.DISCONNECTED)
      {
        Log.d("Room", "Already connecting or connected.");
        return;
      }
      Log.d("Room", "Opening signal channel...");
      signaling.setListener(signalingListener);
      signaling.connect();
      Log.d("Room", "Scheduling timeout...");
      timer = new Timer();
      // Fails the connection if signaling does not connect within 10 seconds
      final TimerTask timerTask = new TimerTask()
      {
        private void onTimeout()
        {
          onSignalingError(new TimeoutException("10000ms"));
        }

        @Override
        public void run()
        {
          Log.d("Room", "Signaling timed out...");
          // The timer thread only posts onTimeout, so teardown runs on the handler thread like
          // other room work.
          handler.post(this::onTimeout);
        }
      };
      timer.schedule(timerTask, 10000L);
      state = ConnectionState.CONNECTING;
    }
    finally
    {
      lock.unlock();
    }
  }

  private void handleDisconnect()
  {
    teardown(null);
  }

  private void handleConnect()
  {
    openSignaling();
  }

  @Override
  public String getName()
  {
    return name;
  }

  /**
   * Registers an invitation for the peer, expiring at the given date; applied on the handler thread.
   */
  public void addInvitation(String peer, Date expiration)
  {
    handler.post(() -> putInvitation(peer, expiration));
  }

  /**
   * Sets the room callbacks; applied on the handler thread.
   */
  public void setListener(RoomListener listener)
  {
    handler.post(() -> applyListener(listener));
  }

  public void connect()
  {
    Log.d("Room", "Connecting...");
    // Posted so openSignaling runs on the handler thread; a repeat call while connecting or
    // connected is ignored there.
    handler.post(this::handleConnect);
  }

  @Override
  public void disconnect()
  {
    Log.d("Room", "Disconnecting...");
    // Posted to the handler; the null teardown cause separates a requested disconnect from error
    // and timeout paths.
    handler.post(this::handleDisconnect);
  }
}
