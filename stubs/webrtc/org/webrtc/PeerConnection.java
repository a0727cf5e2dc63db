// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Negotiates on its own thread: offers and answers list the added tracks (one m= section each,
 * with a=rtpmap lines), set descriptions are acknowledged, the local description yields one host
 * candidate, and once both descriptions are set ICE goes CHECKING then CONNECTED. No media
 * transport exists, so the transport counts no bytes.
 */
public class PeerConnection {
  public enum IceConnectionState {
    CHECKING,
    CONNECTED,
    DISCONNECTED,
    FAILED
  }

  public enum IceGatheringState {
    GATHERING,
    COMPLETE
  }

  public enum SignalingState {
    STABLE,
    HAVE_LOCAL_OFFER,
    HAVE_REMOTE_OFFER
  }

  public enum TcpCandidatePolicy {
    ENABLED
  }

  public enum BundlePolicy {
    MAXBUNDLE
  }

  public enum RtcpMuxPolicy {
    REQUIRE
  }

  public enum ContinualGatheringPolicy {
    GATHER_CONTINUALLY
  }

  public enum KeyType {
    ECDSA
  }

  public enum SdpSemantics {
    UNIFIED_PLAN
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
  }

  public static class IceServer {
    private final List<String> urls;
    private final String username;
    private final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String url) {
      return new Builder(Collections.singletonList(url));
    }

    @Override
    public String toString() {
      return urls + " [" + username + "]";
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public TcpCandidatePolicy tcpCandidatePolicy;
    public BundlePolicy bundlePolicy;
    public RtcpMuxPolicy rtcpMuxPolicy;
    public ContinualGatheringPolicy continualGatheringPolicy;
    public KeyType keyType;
    public Boolean enableDtlsSrtp;
    public SdpSemantics sdpSemantics;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  // Payload type and rtpmap encoding of each codec offered.
  private static final String[] AUDIO_CODECS = {"111 opus/48000/2", "103 ISAC/16000", "102 ILBC/8000"};
  private static final String[] VIDEO_CODECS = {"96 VP8/90000", "98 VP9/90000", "100 H264/90000"};

  private final Observer observer;
  private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "PeerConnection");
    t.setDaemon(true);
    return t;
  });
  private final long sessionId = System.currentTimeMillis();
  private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
  private final List<String> remoteCandidates = new CopyOnWriteArrayList<>();
  private volatile SessionDescription localDescription;
  private volatile SessionDescription remoteDescription;
  // Touched only on the connection's thread.
  private String localCandidate;
  private String remoteAddress;
  private IceConnectionState iceState;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  public SessionDescription getLocalDescription() {
    return localDescription;
  }

  public SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  /**
   * Unlike the library, which calls onRenegotiationNeeded after a track is added, this stub only
   * records the sender and makes no observer call.
   */
  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    RtpSender sender = new RtpSender(track, streamIds);
    senders.add(sender);
    return sender;
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    return new DataChannel(label, init.protocol);
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    thread.execute(() -> {
      List<String> kinds = new ArrayList<>();
      for (RtpSender sender : senders) {
        kinds.add(kindOf(sender.track));
      }
      // Receiving a kind no track sends adds a receive-only section for it.
      for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
        String kind = pair.getKey().equals("OfferToReceiveAudio") ? "audio"
            : pair.getKey().equals("OfferToReceiveVideo") ? "video" : null;
        if (kind != null && Boolean.parseBoolean(pair.getValue()) && !kinds.contains(kind)) {
          kinds.add(kind);
        }
      }
      sdpObserver.onCreateSuccess(
          new SessionDescription(SessionDescription.Type.OFFER, describe(kinds)));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    thread.execute(() -> {
      if (remoteDescription == null) {
        sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
        return;
      }
      // The answer has one section per offered section, of the same kind and in the same order.
      List<String> kinds = new ArrayList<>();
      for (String line : remoteDescription.description.split("\\r?\\n")) {
        if (line.startsWith("m=")) {
          kinds.add(line.substring(2, line.indexOf(' ')));
        }
      }
      sdpObserver.onCreateSuccess(
          new SessionDescription(SessionDescription.Type.ANSWER, describe(kinds)));
    });
  }

  /**
   * Any description is accepted in any signaling state and onSetFailure is never called, whereas
   * the library rejects a description that does not fit the state, such as an answer with no offer
   * pending.
   */
  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    thread.execute(() -> {
      localDescription = sdp;
      sdpObserver.onSetSuccess();
      observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
          ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
      if (localCandidate == null) {
        // No socket is opened: the host candidate has the loopback address and the discard port.
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        localCandidate = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host";
        observer.onIceCandidate(new IceCandidate("0", 0, localCandidate));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
      }
      connectWhenNegotiated();
    });
  }

  /**
   * No onAddTrack call is made for the remote sections, unlike the library under Unified Plan,
   * which reports a receiver for each remote track when the remote description is applied.
   */
  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    thread.execute(() -> {
      remoteDescription = sdp;
      for (String line : sdp.description.split("\\r?\\n")) {
        if (line.startsWith("a=candidate:")) {
          remoteCandidates.add(line.substring(2));
        } else if (line.startsWith("c=") && remoteAddress == null) {
          remoteAddress = line.substring(line.lastIndexOf(' ') + 1);
        }
      }
      sdpObserver.onSetSuccess();
      observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
          ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
      connectWhenNegotiated();
    });
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    if (remoteDescription == null) {
      return false;
    }
    remoteCandidates.add(candidate.sdp);
    return true;
  }

  public boolean removeIceCandidates(IceCandidate[] candidates) {
    for (IceCandidate candidate : candidates) {
      remoteCandidates.remove(candidate.sdp);
    }
    return true;
  }

  /**
   * Reports the transport and, once connected, its selected pair of the local host candidate and
   * the first remote candidate (or, without one, the remote description's connection address).
   */
  public void getStats(RTCStatsCollectorCallback callback) {
    // The report holds only transport and candidate entries, while the library also reports RTP,
    // codec and other statistics.
    thread.execute(() -> {
      Map<String, RTCStats> stats = new LinkedHashMap<>();
      Map<String, Object> transport = new LinkedHashMap<>();
      transport.put("bytesSent", BigInteger.ZERO);
      transport.put("bytesReceived", BigInteger.ZERO);
      String[] remote = remoteCandidates.isEmpty() ? null : remoteCandidates.get(0).split(" ");
      String remoteIp = remote != null ? remote[4] : remoteAddress;
      if (iceState == IceConnectionState.CONNECTED && remoteIp != null) {
        Map<String, Object> pair = new LinkedHashMap<>();
        pair.put("localCandidateId", "RTCIceCandidate_local");
        pair.put("remoteCandidateId", "RTCIceCandidate_remote");
        transport.put("selectedCandidatePairId", "RTCIceCandidatePair_local_remote");
        stats.put("RTCIceCandidatePair_local_remote", new RTCStats("candidate-pair", pair));
        String[] local = localCandidate.split(" ");
        stats.put("RTCIceCandidate_local", candidate("local-candidate", local[4], local[7]));
        stats.put("RTCIceCandidate_remote",
            candidate("remote-candidate", remoteIp, remote != null ? remote[7] : "host"));
      }
      stats.put("RTCTransport_0_1", new RTCStats("transport", transport));
      callback.onStatsDelivered(new RTCStatsReport(System.currentTimeMillis() * 1000, stats));
    });
  }

  public void dispose() {
    thread.shutdownNow();
  }

  private void connectWhenNegotiated() {
    if (iceState == null && localDescription != null && remoteDescription != null) {
      iceState = IceConnectionState.CHECKING;
      observer.onIceConnectionChange(iceState);
      // DISCONNECTED and FAILED are never reported here, though the library reports them when
      // checks fail or the connection drops.
      iceState = IceConnectionState.CONNECTED;
      observer.onIceConnectionChange(iceState);
    }
  }

  // Candidate values split on spaces hold: foundation, component, protocol, priority, ip, port,
  // "typ", candidate type.
  private static RTCStats candidate(String type, String ip, String candidateType) {
    Map<String, Object> members = new LinkedHashMap<>();
    members.put("ip", ip);
    members.put("candidateType", candidateType);
    return new RTCStats(type, members);
  }

  private static String kindOf(MediaStreamTrack track) {
    return track instanceof AudioTrack ? "audio" : "video";
  }

  /**
   * One section per kind, in order; each takes the first not yet described sender of its kind.
   */
  private String describe(List<String> kinds) {
    StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\n"
        + "s=-\r\nt=0 0\r\n");
    List<RtpSender> unsent = new ArrayList<>(senders);
    for (int mid = 0; mid < kinds.size(); mid++) {
      String kind = kinds.get(mid);
      RtpSender sender = null;
      for (RtpSender candidate : unsent) {
        if (kindOf(candidate.track).equals(kind)) {
          sender = candidate;
          break;
        }
      }
      unsent.remove(sender);
      String[] codecs = "audio".equals(kind) ? AUDIO_CODECS : VIDEO_CODECS;
      sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF");
      for (String codec : codecs) {
        sdp.append(' ').append(codec.substring(0, codec.indexOf(' ')));
      }
      sdp.append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\n");
      if (sender != null) {
        sdp.append("a=sendrecv\r\n");
        for (String streamId : sender.streamIds) {
          sdp.append("a=msid:").append(streamId).append(' ').append(sender.id()).append("\r\n");
        }
      } else {
        sdp.append("a=recvonly\r\n");
      }
      for (String codec : codecs) {
        sdp.append("a=rtpmap:").append(codec).append("\r\n");
      }
    }
    return sdp.toString();
  }
}
