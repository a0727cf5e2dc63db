/*
 * Starts the media room for a signaled call and reports hang-ups and connection routes back to the
 * call service. startCall wires a SignalChannel scoped to the session id into a RoomImpl, invites
 * the other party until the call's expiry and then connects. Each route the room reports is turned
 * by EventReporter into a CONNECTION event posted under the same session id.
 */
package org.belrotra.call;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import org.belrotra.EventProto.Connection;
import org.belrotra.EventProto.Endpoint;
import org.belrotra.EventProto.Event;
import org.belrotra.signaling.api.CallHandler;
import org.belrotra.signaling.api.PeerInfo;
import org.belrotra.signaling.api.SessionInfo;
import org.belrotra.signaling.client.CallService;
import org.belrotra.signaling.client.Peer;
import org.belrotra.signaling.client.PeerSession;
import org.belrotra.signaling.client.RestClient;
import org.belrotra.media.CaptureFactory;
import org.belrotra.capture.MediaFactory;
import org.belrotra.messaging.RequestSource;
import org.belrotra.model.ConnectionInfo;
import org.belrotra.model.Participant;
import org.belrotra.model.Room;
import org.belrotra.participant.RoomImpl;
import org.belrotra.participant.RouteListener;
import org.json.JSONObject;

public class CloudCallService extends BaseService implements CallHandler {

  private RequestSource signaling;

  public CloudCallService(Handler handler, PeerSession client, RequestSource signaling) {
    super(handler, client);
    this.signaling = signaling;
  }

  @Override
  public Room startCall(CaptureFactory factory, SessionInfo call,
                        Room.RoomBuilder roomBuilder, Room.RoomListener listener) {

    Peer peer = RestClient.of(client).getPeer();
    // Example: for a record with local alice and remote bob, alice's device picks bob, while on
    // bob's device peerName matches remoteId and alice is picked.
    String peerName = peer.getId();
    // The remote party is whichever side of the call is not the local peer.
    String remoteName = peerName.equals(call.getRemoteId()) ? call.getLocalId() : call.getRemoteId();

    // Signals for this room are filtered by session id, which also names the room and tags the
    // reported events.
    SignalChannel signalChannel = new SignalChannel(handler, call.getSessionId(), signaling);
    // The factory must be a MediaFactory, or the cast throws ClassCastException.
    RoomImpl room = new RoomImpl(handler, call.getSessionId(), peerName, null,
      signalChannel, roomBuilder, ((MediaFactory) factory).getFactory(),
      new EventReporter(createCallService(), call.getSessionId()));

    room.setListener(listener);
    // The other party is invited until the call's expiry, before the room connects.
    room.addInvitation(remoteName, call.getExpiry());
    room.connect();

    return room;
  }

  @Override
  public void onHangUp(PeerInfo recipient, JSONObject payload) {
    // Hang-up is sent as failCall on the recipient's name, the call id for records built in this
    // package; the outcome is only logged and never reported to a caller.
    createCallService()
      .failCall(recipient.getName(), payload, v -> logHangUpSuccess(recipient, v), e -> logHangUpFailure(recipient, e));
  }

  private static void logHangUpSuccess(PeerInfo remote, Void v) {
    Log.d("CloudCallService", "Call hang up: " + remote.getName());
  }

  private static void logHangUpFailure(PeerInfo remote, Throwable error) {
    Log.e("CloudCallService", "Failed to hang up call: " + remote.getName(), error);
  }

  /**
   * Forwards each route the room reports to the call service as an event for one session.
   */
  private class EventReporter implements RouteListener {

    private final CallService eventSink;
    private final String callId;

    private EventReporter(CallService eventSink, String callId) {
      this.eventSink = eventSink;
      this.callId = callId;
    }

    @Override
    public void onRoute(final @NonNull org.belrotra.model.Peer local,
                        final @NonNull Participant remote,
                        final @NonNull ConnectionInfo route) {
      // Exceptions while building or posting are logged so route reporting cannot throw into the
      // room; asynchronous failures reach logReportFailure and successes are ignored.
      try {
        // Each endpoint records its peer name, the route side's type as name and that side's host
        // as region.
        eventSink.postEvent(callId,
          Event.newBuilder()
            .setTimestamp(route.getTimestamp())
            .setType(Event.Type.CONNECTION)
            .setConnection(Connection.newBuilder()
              .setLocal(Endpoint.newBuilder()
                .setPeerName(local.getName())
                .setName(route.getLocal().getType())
                .setRegion(route.getLocal().getHost())
                .build())
              .setRemote(Endpoint.newBuilder()
                .setPeerName(remote.getName())
                .setName(route.getRemote().getType())
                .setRegion(route.getRemote().getHost())
                .build())
              .build())
            .build(),
          v -> ignoreResult(v),
          e -> logReportFailure(e));
      } catch (Exception e) {
        Log.e("CloudCallService", "Failed to prepare event report.", e);
      }
    }

    private static void ignoreResult(Void v) {

    }

    private static void logReportFailure(Throwable cause) {
      Log.e("CloudCallService", "Failed to report event.", cause);
    }
  }
}
