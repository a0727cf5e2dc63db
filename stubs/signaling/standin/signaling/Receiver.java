// Stand-in for the project's signaling service and a receiving device, not the real service: a
// receiver peer that the service rings and that joins the call's session to negotiate.
package standin.signaling;

import java.util.List;
import java.util.Map;

/**
 * Answers (or rejects, or lets ring) the calls placed to it. On answering it joins the call's
 * session with a "noop" hello (or, when offering, with an offer to the waiting transmitter);
 * whichever side offers, it completes the offer/answer exchange: it answers an offer with an SDP,
 * and offers itself when the transmitter's hello is left unanswered. Its methods run under the
 * server's lock.
 */
final class Receiver {
  enum Mode { ANSWER, REJECT, SILENT }

  /** The loopback host candidate this receiver reports. */
  private static final String CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host";
  /** How long a hello from the transmitter waits for its offer before this side offers. */
  private static final long OFFER_WAIT_MS = 300;

  final String id;
  Mode mode = Mode.ANSWER;
  boolean offline;
  boolean offering;
  private final SignalingServer server;

  Receiver(SignalingServer server, String id) {
    this.server = server;
    this.id = id;
  }

  /** Codec preferences by the names the app's JsonSignal.parseCodecs reads. */
  private static Map<String, Object> codec() {
    return Json.of("video", List.of("H264", "VP8"), "audio", List.of("OPUS"));
  }

  void ring(SignalingServer.Call call) {
    if (call.ended) {
      return;
    }
    if (mode == Mode.REJECT) {
      server.end(call, "rejected", "call " + call.id + " rejected by " + id);
      server.event(call, "reject");
    } else if (mode == Mode.SILENT) {
      server.log("call " + call.id + " rings at " + id + ", no answer");
    } else {
      call.status = "answered";
      server.log("call " + call.id + " answered by " + id);
      server.event(call, "answer");
      call.joined = true;
      if (offering) {
        sendOffer(call);
      } else {
        signal(call, true, Json.of("type", "noop", "codec", codec()));
      }
    }
  }

  /** A signal the caller published on the session. */
  void onPublished(SignalingServer.Call call, Map<String, Object> signal) {
    Object type = signal == null ? null : signal.get("type");
    if ("noop".equals(type)) {
      // The transmitter's hello: it waits for an offer unless it is making one to this receiver's
      // own hello.
      server.schedule(OFFER_WAIT_MS, () -> {
        if (!call.ended && call.joined && !call.offerSent && !call.offerReceived) {
          sendOffer(call);
        }
      });
    } else if ("bye".equals(type)) {
      call.joined = false;
      server.log("receiver " + id + " left call " + call.id + " on bye from " + call.caller);
    }
  }

  private void sendOffer(SignalingServer.Call call) {
    call.offerSent = true;
    server.log("receiver " + id + " sends an offer to " + call.caller + " (call " + call.id + ")");
    signal(call, false, Json.of("type", "offer", "sdp", offer(), "codec", codec()));
    signal(call, false, candidate());
  }

  /** A signal the caller sent to this receiver. */
  void onSignal(SignalingServer.Call call, Map<String, Object> signal) {
    Object type = signal == null ? null : signal.get("type");
    if ("offer".equals(type) && !call.offerSent && !call.offerReceived) {
      call.offerReceived = true;
      server.log("receiver " + id + " answers the offer of " + call.caller + " (call " + call.id + ")");
      signal(call, false, Json.of("type", "answer", "sdp", answer(String.valueOf(signal.get("sdp")))));
      signal(call, false, candidate());
    } else if ("answer".equals(type) && call.offerSent) {
      server.log("receiver " + id + " got the answer of " + call.caller + " (call " + call.id + ")");
    }
  }

  /** Ends the call from this side: "bye" on the session, then the "hangup" event. */
  void hangUp(SignalingServer.Call call) {
    if (call.joined) {
      signal(call, true, Json.of("type", "bye"));
    }
    server.end(call, "hung up", "call " + call.id + " hung up by receiver " + id);
    server.event(call, "hangup");
  }

  private void signal(SignalingServer.Call call, boolean publish, Map<String, Object> body) {
    server.deliver(call.caller, id,
        Json.of("event", "signal", "session", call.session, "body", body), publish);
  }

  private static Map<String, Object> candidate() {
    return Json.of("type", "candidate", "sdpMid", "0", "sdpMLineIndex", 0, "candidate", CANDIDATE);
  }

  private static String header() {
    return "v=0\r\no=- " + System.currentTimeMillis() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";
  }

  /** Receives video and audio; sends nothing. */
  private static String offer() {
    return header()
        + "m=video 50000 UDP/TLS/RTP/SAVPF 100 96\r\nc=IN IP4 127.0.0.1\r\na=mid:0\r\na=recvonly\r\n"
        + "a=rtpmap:100 H264/90000\r\na=rtpmap:96 VP8/90000\r\na=" + CANDIDATE + "\r\n"
        + "m=audio 50000 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 127.0.0.1\r\na=mid:1\r\na=recvonly\r\n"
        + "a=rtpmap:111 opus/48000/2\r\n";
  }

  /** One section per offered one, same kind, payload types and codecs, receiving what is sent. */
  static String answer(String offer) {
    StringBuilder sdp = new StringBuilder(header());
    boolean first = true;
    for (String line : offer.split("\\r?\\n")) {
      if (line.startsWith("m=")) {
        String[] fields = line.split(" ", 4);
        sdp.append(fields[0]).append(" 50000 ").append(fields.length > 2 ? fields[2] : "")
            .append(fields.length > 3 ? " " + fields[3] : "").append("\r\nc=IN IP4 127.0.0.1\r\n");
        if (first) {
          sdp.append("a=").append(CANDIDATE).append("\r\n");
          first = false;
        }
      } else if (line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")) {
        sdp.append(line).append("\r\n");
      } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")) {
        sdp.append("a=recvonly\r\n");
      } else if (line.equals("a=recvonly")) {
        sdp.append("a=inactive\r\n");
      }
    }
    return sdp.toString();
  }
}
