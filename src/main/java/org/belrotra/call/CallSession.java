/*
 * Extends a call record with what a session needs to connect, namely expiry, session id and relay
 * settings, and turns the relay settings into WebRTC ICE servers. Parcelling appends these three
 * fields after the parent's fields, so the Parcel constructor and writeToParcel must keep the same
 * order.
 */
package org.belrotra.call;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrotra.signaling.api.SessionInfo;
import org.belrotra.signaling.client.RelayServer;
import org.belrotra.messaging2.NetworkUtils;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

class CallSession extends CallRecord implements SessionInfo {

  public static final Parcelable.Creator<CallSession> CREATOR = new Parcelable.Creator<CallSession>() {

    @Override
    public CallSession createFromParcel(Parcel source) {
      return new CallSession(source);
    }

    @Override
    public CallSession[] newArray(int size) {
      return new CallSession[size];
    }
  };

  private Date expiry;
  private String sessionId;
  private RelayServer iceConfig;

  /**
   * Parent fields come first because super reads them off the same Parcel; the relay config needs
   * its own class loader to be rebuilt.
   */
  protected CallSession(Parcel source) {
    super(source);
    expiry = (Date) source.readSerializable();
    sessionId = source.readString();
    iceConfig = source.readParcelable(RelayServer.class.getClassLoader());
  }

  CallSession(String callId, String localId, String remoteId,
              JSONObject metadata, Date expiry, String sessionId, RelayServer iceConfig) {

    super(callId, localId, remoteId, metadata);
    this.expiry = expiry;
    this.sessionId = sessionId;
    this.iceConfig = iceConfig;
  }

  @Override
  public Date getExpiry() {
    return expiry;
  }

  @Override
  public String getSessionId() {
    return sessionId;
  }

  @Override
  public String getServerUrl() {
    // No server URL is supplied by this record.
    return null;
  }

  @Override
  public PeerConnection.IceServer[] getIceServers() {
    List<PeerConnection.IceServer> servers = new ArrayList<>();

    // Builds one ICE server per relay URL, so a relay with no URLs yields an empty array;
    // iceConfig must be set, as it is dereferenced here.
    for (String url : iceConfig.getUrls()) {
      String host = NetworkUtils.identity(url);

      // STUN servers need no credentials; all others get the relay's username and password.
      PeerConnection.IceServer.Builder server = host.startsWith("stun:") ?
        PeerConnection.IceServer.builder(host) : PeerConnection.IceServer.builder(host)
        .setUsername(iceConfig.getUsername())
        .setPassword(iceConfig.getPassword());

      servers.add(server.createIceServer());
    }

    // Sizing the target array to the list lets toArray fill it directly instead of allocating
    // another.
    return servers.toArray(new PeerConnection.IceServer[servers.size()]);
  }


  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Must mirror the Parcel constructor: parent fields, then expiry, session id and relay
   * config.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeSerializable(expiry);
    dest.writeString(sessionId);
    dest.writeParcelable(iceConfig, flags);
  }
}
