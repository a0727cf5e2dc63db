// Stand-in for the project's signaling service and a receiving device, not the real service: a
// small loopback server speaking the REST API and event channel that the app's client code uses,
// with stand-in receivers to call.
package standin.signaling;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.belrotra.CallProto.CallInfo;
import org.belrotra.CallProto.CallRequest;
import org.belrotra.CallProto.CallUpdate;
import org.belrotra.CallProto.RelayInfo;
import org.belrotra.ChannelProto;
import org.belrotra.EventProto.Endpoint;
import org.belrotra.EventProto.Event;
import org.belrotra.PeerProto.Challenge;
import org.belrotra.PeerProto.ErrorResponse;
import org.belrotra.PeerProto.RegisterRequest;
import org.belrotra.PeerProto.TokenUpdate;
import org.belrotra.SignalingProto.ChannelInfo;
import org.belrotra.SignalingProto.OrderRequest;
import org.belrotra.SignalingProto.OrderResult;
import org.belrotra.SignalingProto.PeerRegistration;
import org.belrotra.SignalingProto.PeerRequest;
import org.belrotra.SignalingProto.TokenReply;

/**
 * REST under /restful (protobuf bodies, Content-Type application/x-protobuf; API errors are HTTP
 * 200 with an ErrorResponse; authenticated calls carry auth=P&lt;peer id&gt;:&lt;token&gt;) and a
 * WebSocket event channel, both on 127.0.0.1 only. Tests and the start drive it through the public
 * methods; everything it does is logged.
 */
public class SignalingServer {
  static final String PROTOBUF = "application/x-protobuf";

  /** A registered peer. */
  static final class PeerRecord {
    final String id;
    final PublicKey key;
    String token;
    byte[] nonce;
    byte[] channelKey;
    byte[] channelIv;

    PeerRecord(String id, PublicKey key) {
      this.id = id;
      this.key = key;
    }
  }

  /** A call from a peer to a stand-in receiver, and the receiver's part in its session. */
  static final class Call {
    final String id;
    final String session;
    final String caller;
    final String target;
    String status = "ringing";
    boolean ended;
    boolean joined;
    boolean offerSent;
    boolean offerReceived;

    Call(String id, String session, String caller, String target) {
      this.id = id;
      this.session = session;
      this.caller = caller;
      this.target = target;
    }
  }

  private static final class ApiException extends Exception {
    final int code;

    ApiException(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  private final Map<String, PeerRecord> peers = new HashMap<>();
  private final Map<String, Receiver> receivers = new LinkedHashMap<>();
  private final List<Call> calls = new ArrayList<>();
  private final List<String> log = new CopyOnWriteArrayList<>();
  private final SecureRandom random = new SecureRandom();
  private volatile long answerDelayMs = 300;
  private volatile long replyDelayMs;
  private long lastTime;
  private ScheduledExecutorService timer;
  private HttpServer http;
  private ChannelServer channels;

  public SignalingServer(String... receiverIds) {
    for (String id : receiverIds) {
      receivers.put(id, new Receiver(this, id));
    }
  }

  /** Arguments: the port (0 picks one) and the ids of the receivers that answer. */
  public static void main(String[] args) throws Exception {
    SignalingServer server = new SignalingServer(Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
    server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    Thread.currentThread().join();
  }

  // ---- Controls for tests and the start ----

  public synchronized void start(int port) throws IOException, InterruptedException {
    timer = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, "signaling-stand-in");
      thread.setDaemon(true);
      return thread;
    });
    channels = new ChannelServer(this);
    channels.startAndWait();
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/restful/", this::handle);
    http.start();
    log("started at " + getBaseUrl() + " (channel port " + channels.getPort() + "), receivers "
        + receivers.keySet());
  }

  public void stop() {
    if (http != null) {
      http.stop(0);
      try {
        channels.stop(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      timer.shutdownNow();
      http = null;
      log("stopped");
    }
  }

  public int getPort() {
    return http.getAddress().getPort();
  }

  /** What the app's signaling URL setting is set to. */
  public String getBaseUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  /** What happened, one line each, oldest first. */
  public List<String> getLog() {
    return Collections.unmodifiableList(log);
  }

  /** A receiver that answers calls. */
  public synchronized void addReceiver(String id) {
    Receiver receiver = receiver(id);
    receiver.mode = Receiver.Mode.ANSWER;
    receiver.offline = false;
  }

  /** Calls to it give 410. */
  public synchronized void setOffline(String id) {
    receiver(id).offline = true;
  }

  public synchronized void setRejecting(String id) {
    receiver(id).mode = Receiver.Mode.REJECT;
  }

  /** It rings and never answers. */
  public synchronized void setSilent(String id) {
    receiver(id).mode = Receiver.Mode.SILENT;
  }

  /** On answering it makes the offer itself instead of saying hello and waiting for one. */
  public synchronized void setOffering(String id) {
    receiver(id).offering = true;
  }

  /** How long receivers ring before they answer or reject (default 300 ms). */
  public void setAnswerDelay(long millis) {
    answerDelayMs = millis;
  }

  /** How long each REST reply waits before it is sent (default 0). */
  public void setReplyDelay(long millis) {
    replyDelayMs = millis;
  }

  /** The receiver ends its answered call; false when it has none. */
  public synchronized boolean hangUp(String receiverId) {
    for (int i = calls.size() - 1; i >= 0; i--) {
      Call call = calls.get(i);
      if (call.target.equals(receiverId) && !call.ended && "answered".equals(call.status)) {
        receivers.get(receiverId).hangUp(call);
        return true;
      }
    }
    log("receiver " + receiverId + " has no call to hang up");
    return false;
  }

  /** Every token goes stale: the next authenticated call gets 401. */
  public synchronized void expireTokens() {
    for (PeerRecord peer : peers.values()) {
      peer.token = null;
    }
    log("tokens expired");
  }

  /** Every peer becomes unknown: the next call about it gets 410. */
  public synchronized void forgetPeers() {
    peers.clear();
    log("peers forgotten");
  }

  /** Closes every open channel connection. */
  public void dropChannels() {
    log("channels dropped");
    channels.closeAll();
  }

  // ---- For the channel server and receivers ----

  void log(String line) {
    log.add(line);
    System.out.println("[signaling] " + line);
  }

  synchronized byte[] channelKey(String peerId) {
    PeerRecord peer = peers.get(peerId);
    return peer == null ? null : peer.channelKey;
  }

  void schedule(long delayMs, Runnable task) {
    timer.schedule(() -> {
      synchronized (this) {
        try {
          task.run();
        } catch (RuntimeException e) {
          log("receiver failed: " + e);
        }
      }
    }, delayMs, TimeUnit.MILLISECONDS);
  }

  /** Sends a channel message to the peer as the app's MessageChannel reads it. */
  synchronized boolean deliver(String peerId, String from, Map<String, Object> body, boolean publish) {
    lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
    return channels.send(peerId,
        Json.write(Json.of("from", from, "time", lastTime, "body", body, "publish", publish)));
  }

  /** Tells the caller of the receiver's "answer", "reject" or "hangup". */
  void event(Call call, String name) {
    if (!deliver(call.caller, call.target, Json.of("event", name, "uid", call.id,
        "callee", call.target, "metadata", Json.of()), false)) {
      log("\"" + name + "\" of call " + call.id + " not delivered: " + call.caller + " has no channel");
    }
  }

  void end(Call call, String status, String line) {
    String before = call.ended ? " (after it was " + call.status + ")" : "";
    if (!call.ended) {
      call.ended = true;
      call.joined = false;
      call.status = status;
    }
    log(line + before);
  }

  /** A frame a peer sent on its channel: heartbeats are dropped, "send" frames relayed. */
  synchronized void onFrame(String peerId, String text) {
    Map<String, Object> frame;
    try {
      frame = Json.object(Json.parse(text));
    } catch (IllegalArgumentException e) {
      log("bad frame from " + peerId + ": " + text);
      return;
    }
    Map<String, Object> body = frame == null ? null : Json.object(frame.get("body"));
    if (body == null || !"send".equals(frame.get("event"))) {
      return;
    }
    String to = String.valueOf(body.get("to"));
    Map<String, Object> message = Json.object(body.get("body"));
    Call call = message == null ? null : session(String.valueOf(message.get("session")));
    if (call != null && call.joined && call.target.equals(to) && call.caller.equals(peerId)) {
      receivers.get(to).onSignal(call, Json.object(message.get("body")));
    } else if (!deliver(to, peerId, message, false)) {
      log("message from " + peerId + " to " + to + " not delivered");
    }
  }

  // ---- REST ----

  private void handle(HttpExchange exchange) throws IOException {
    byte[] reply;
    try {
      MessageLite message = route(exchange.getRequestMethod(), exchange.getRequestURI(),
          exchange.getRequestBody().readAllBytes());
      reply = message == null ? new byte[0] : message.toByteArray();
    } catch (ApiException e) {
      reply = error(e.code, e.getMessage());
    } catch (InvalidProtocolBufferException e) {
      reply = error(400, "Bad request body: " + e.getMessage());
    } catch (Exception e) {
      log("failed: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + ": " + e);
      reply = error(500, String.valueOf(e));
    }
    try {
      Thread.sleep(replyDelayMs);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    exchange.getResponseHeaders().set("Content-Type", PROTOBUF);
    exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(reply);
    }
  }

  private static byte[] error(int code, String message) {
    return ErrorResponse.newBuilder().setStatusCode(code).setStatusMessage(message).build().toByteArray();
  }

  private synchronized MessageLite route(String method, URI uri, byte[] body) throws Exception {
    Map<String, String> query = new HashMap<>();
    if (uri.getRawQuery() != null) {
      for (String pair : uri.getRawQuery().split("&")) {
        int eq = pair.indexOf('=');
        query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    String[] path = uri.getPath().substring("/restful/".length()).split("/");
    String route = path.length > 3 ? "" : method + " " + path[0]
        + (path.length == 3 ? " " + path[2] : path.length == 2 ? " *" : "");
    switch (route) {
      case "POST peer":
        return register(query.get("appkey"), RegisterRequest.parseFrom(body));
      case "PATCH peer *":
        return updatePeer(authorized(query, path[1]), PeerRequest.parseFrom(body));
      case "GET peer token":
        return token(known(path[1]), query.get("signature"));
      case "GET peer channel":
        return channelInfo(authorized(query, path[1]));
      case "PATCH peer order":
        return order(authorized(query, path[1]), OrderRequest.parseFrom(body));
      case "POST channel message":
        return publish(authorized(query), path[1], ChannelProto.Message.parseFrom(body));
      case "POST call":
        return placeCall(authorized(query), CallRequest.parseFrom(body));
      case "PATCH call *":
        return updateCall(authorized(query), path[1], CallUpdate.parseFrom(body));
      case "PUT call *":
        return hangUpCall(authorized(query), path[1]);
      case "POST call event":
        return callEvent(authorized(query), path[1], Event.parseFrom(body));
      default:
        throw new ApiException(404, "No such resource: " + method + " " + uri.getPath());
    }
  }

  private PeerRecord known(String id) throws ApiException {
    PeerRecord peer = peers.get(id);
    if (peer == null) {
      log("unknown peer " + id + " (410)");
      throw new ApiException(410, "Unknown peer: " + id);
    }
    return peer;
  }

  private PeerRecord authorized(Map<String, String> query) throws ApiException {
    String auth = query.get("auth");
    int colon = auth == null ? -1 : auth.indexOf(':');
    if (colon < 1 || auth.charAt(0) != 'P') {
      log("request without a token (401)");
      throw new ApiException(401, "Unauthorized");
    }
    PeerRecord peer = known(auth.substring(1, colon));
    if (!auth.substring(colon + 1).equals(peer.token)) {
      log("stale token of peer " + peer.id + " (401)");
      throw new ApiException(401, "Token expired");
    }
    return peer;
  }

  private PeerRecord authorized(Map<String, String> query, String peerId) throws ApiException {
    PeerRecord peer = known(peerId);
    if (authorized(query) != peer) {
      throw new ApiException(403, "Not this peer's token");
    }
    return peer;
  }

  private String newToken() {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    return HexFormat.of().formatHex(bytes);
  }

  private String encode(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  private MessageLite register(String appKey, RegisterRequest request) throws Exception {
    if (appKey == null || appKey.isEmpty()) {
      throw new ApiException(403, "No app key");
    }
    PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(Base64.getMimeDecoder().decode(request.getPublicKey())));
    String id = request.hasToken() ? request.getToken() : String.valueOf(100000000 + random.nextInt(900000000));
    peers.put(id, new PeerRecord(id, key));
    log("peer " + id + (request.hasToken() ? " registered again" : " registered") + " (app " + appKey + ")");
    return PeerRegistration.newBuilder().setPeerId(id).build();
  }

  private MessageLite updatePeer(PeerRecord peer, PeerRequest request) {
    log("peer " + peer.id + " updated: " + request.getManufacturer() + " " + request.getModel() + ", "
        + request.getClientInfo().getLanguage() + ", " + request.getClientInfo().getTimezone());
    return TokenReply.newBuilder().setToken(peer.token).setValid(true).build();
  }

  /** Without a signature: a new nonce. With one: checked against the nonce, then a new token. */
  private MessageLite token(PeerRecord peer, String signature) throws Exception {
    if (signature == null) {
      peer.nonce = new byte[32];
      random.nextBytes(peer.nonce);
      return Challenge.newBuilder().setNonce(encode(peer.nonce)).build();
    }
    byte[] nonce = peer.nonce;
    peer.nonce = null;
    if (nonce == null) {
      throw new ApiException(403, "No challenge");
    }
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(peer.key);
    verifier.update(nonce);
    if (!verifier.verify(Base64.getMimeDecoder().decode(signature))) {
      log("bad signature from peer " + peer.id + " (403)");
      throw new ApiException(403, "Bad signature");
    }
    peer.token = newToken();
    log("token renewed for peer " + peer.id);
    return TokenUpdate.newBuilder().setToken(peer.token).build();
  }

  private MessageLite channelInfo(PeerRecord peer) {
    if (peer.channelKey == null) {
      peer.channelKey = new byte[16];
      peer.channelIv = new byte[16];
      random.nextBytes(peer.channelKey);
      random.nextBytes(peer.channelIv);
    }
    return ChannelInfo.newBuilder()
        .addUris("ws://127.0.0.1:" + channels.getPort() + "/channel/" + peer.id)
        .setIv(encode(peer.channelIv))
        .setKey(encode(peer.channelKey))
        .build();
  }

  private MessageLite order(PeerRecord peer, OrderRequest request) {
    log("order of peer " + peer.id + " refused (" + request.getAppId() + ")");
    return OrderResult.newBuilder().setResult(false).build();
  }

  private Call session(String session) {
    for (Call call : calls) {
      if (call.session.equals(session)) {
        return call;
      }
    }
    return null;
  }

  /** The caller's call by its id or its session id. */
  private Call call(PeerRecord peer, String id) throws ApiException {
    for (Call call : calls) {
      if ((call.id.equals(id) || call.session.equals(id)) && call.caller.equals(peer.id)) {
        return call;
      }
    }
    throw new ApiException(404, "No such call: " + id);
  }

  private MessageLite publish(PeerRecord peer, String channel, ChannelProto.Message message) {
    Map<String, Object> payload = Json.object(Json.parse(message.getPayload().toStringUtf8()));
    Map<String, Object> signal = payload == null ? null : Json.object(payload.get("body"));
    Call call = session(channel);
    int count = 0;
    if (call != null && call.joined && call.caller.equals(peer.id)) {
      count = 1;
      receivers.get(call.target).onPublished(call, signal);
    }
    log("signal " + (signal == null ? "?" : signal.get("type")) + " published by " + peer.id + " on "
        + channel + " (" + count + " delivered)");
    return ChannelProto.MessageAck.newBuilder().setCount(count).build();
  }

  private MessageLite placeCall(PeerRecord peer, CallRequest request) throws ApiException {
    long received = System.currentTimeMillis();
    Receiver receiver = receivers.get(request.getTarget());
    if (receiver == null) {
      log("call from " + peer.id + " to " + request.getTarget() + ": not found (404)");
      throw new ApiException(404, "No such peer: " + request.getTarget());
    }
    if (receiver.offline) {
      log("call from " + peer.id + " to " + receiver.id + ": offline (410)");
      throw new ApiException(410, "Peer offline: " + receiver.id);
    }
    int n = calls.size() + 1;
    Call call = new Call("call-" + n, "session-" + n, peer.id, receiver.id);
    calls.add(call);
    long timeout = request.getTimeoutSeconds() > 0 ? request.getTimeoutSeconds() : 30;
    log("call " + call.id + " placed: " + peer.id + " -> " + receiver.id + " (session " + call.session
        + ", " + timeout + " s)");
    schedule(answerDelayMs, () -> receiver.ring(call));
    long now = System.currentTimeMillis();
    return CallInfo.newBuilder()
        .setPeerId(call.id)
        .setLabel(call.session)
        .setStartTime(received / 1000)
        .setEndTime(received / 1000 + timeout)
        .setRelay(RelayInfo.newBuilder().addUris("stun:127.0.0.1:3478"))
        .setRecvTimeNanos(received * 1000000L)
        .setSendTimeNanos(now * 1000000L)
        .build();
  }

  private MessageLite updateCall(PeerRecord peer, String id, CallUpdate update) throws ApiException {
    Call call = call(peer, id);
    if (!"canceled".equals(update.getStatus()) && !"failed".equals(update.getStatus())) {
      throw new ApiException(400, "Unknown status: " + update.getStatus());
    }
    end(call, update.getStatus(), "call " + call.id + " " + update.getStatus() + " by " + peer.id
        + (update.hasPayload() ? " " + update.getPayload().toStringUtf8() : ""));
    return null;
  }

  private MessageLite hangUpCall(PeerRecord peer, String id) throws ApiException {
    Call call = call(peer, id);
    end(call, "hung up", "call " + call.id + " hung up by " + peer.id);
    return null;
  }

  private MessageLite callEvent(PeerRecord peer, String id, Event event) throws ApiException {
    Call call = call(peer, id);
    Endpoint local = event.getConnection().getLocal();
    Endpoint remote = event.getConnection().getRemote();
    log("call " + call.id + " event " + event.getType() + ": " + local.getPeerName() + " " + local.getName()
        + " (" + local.getRegion() + ") -> " + remote.getPeerName() + " " + remote.getName() + " ("
        + remote.getRegion() + ")");
    return null;
  }

  private Receiver receiver(String id) {
    return receivers.computeIfAbsent(id, key -> new Receiver(this, key));
  }
}
