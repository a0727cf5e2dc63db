// Stand-in for the project's signaling service and a receiving device, not the real service: the
// event channel's WebSocket side, its frames AES-encrypted as the app's SecureWebSocket does.
package standin.signaling;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * A peer connects to /channel/&lt;peer id&gt; (the URL its channel info names). Every frame either
 * way is binary: a fresh IV (one cipher block) followed by the JSON text encrypted with the peer's
 * channel key.
 */
final class ChannelServer extends WebSocketServer {
  static final String CIPHER = "AES/CBC/PKCS5PADDING";

  /** The peer on a socket and the key it had when it connected. */
  private record Link(String peerId, SecretKeySpec key) {}

  private final SignalingServer server;
  private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
  private final CountDownLatch started = new CountDownLatch(1);
  private final SecureRandom random = new SecureRandom();

  ChannelServer(SignalingServer server) {
    super(new InetSocketAddress("127.0.0.1", 0));
    this.server = server;
    setReuseAddr(true);
    setDaemon(true);
    // The app's socket answers pings only when the host runs its main looper.
    setConnectionLostTimeout(0);
  }

  void startAndWait() throws InterruptedException {
    start();
    if (!started.await(10, TimeUnit.SECONDS)) {
      throw new IllegalStateException("Channel server did not start.");
    }
  }

  @Override
  public void onStart() {
    started.countDown();
  }

  @Override
  public void onOpen(WebSocket socket, ClientHandshake handshake) {
    String path = handshake.getResourceDescriptor();
    String peerId = path.startsWith("/channel/") ? path.substring("/channel/".length()) : "";
    byte[] key = server.channelKey(peerId);
    if (key == null) {
      server.log("channel refused for unknown peer '" + peerId + "'");
      socket.close(CloseFrame.POLICY_VALIDATION, "Unknown peer");
      return;
    }
    socket.setAttachment(new Link(peerId, new SecretKeySpec(key, "AES")));
    sockets.put(peerId, socket);
    server.log("channel opened by " + peerId);
  }

  @Override
  public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    Link link = socket.getAttachment();
    if (link != null && sockets.remove(link.peerId(), socket)) {
      server.log("channel of " + link.peerId() + " closed");
    }
  }

  @Override
  public void onMessage(WebSocket socket, String text) {
    Link link = socket.getAttachment();
    if (link != null) {
      server.onFrame(link.peerId(), text);
    }
  }

  @Override
  public void onMessage(WebSocket socket, ByteBuffer data) {
    Link link = socket.getAttachment();
    if (link == null) {
      return;
    }
    byte[] frame = new byte[data.remaining()];
    data.get(frame);
    String text;
    try {
      Cipher cipher = Cipher.getInstance(CIPHER);
      int ivSize = cipher.getBlockSize();
      cipher.init(Cipher.DECRYPT_MODE, link.key(), new IvParameterSpec(frame, 0, ivSize));
      text = new String(cipher.doFinal(frame, ivSize, frame.length - ivSize), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      server.log("undecryptable frame from " + link.peerId() + ": " + e);
      return;
    }
    server.onFrame(link.peerId(), text);
  }

  @Override
  public void onError(WebSocket socket, Exception error) {
    server.log("channel error: " + error);
  }

  /** Sends the text to the peer's open channel; false when it has none. */
  boolean send(String peerId, String text) {
    WebSocket socket = sockets.get(peerId);
    if (socket == null || !socket.isOpen()) {
      return false;
    }
    try {
      Cipher cipher = Cipher.getInstance(CIPHER);
      byte[] iv = new byte[cipher.getBlockSize()];
      random.nextBytes(iv);
      cipher.init(Cipher.ENCRYPT_MODE, ((Link) socket.getAttachment()).key(), new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
      byte[] frame = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, frame, 0, iv.length);
      System.arraycopy(encrypted, 0, frame, iv.length, encrypted.length);
      socket.send(frame);
      return true;
    } catch (GeneralSecurityException | RuntimeException e) {
      server.log("channel send to " + peerId + " failed: " + e);
      return false;
    }
  }

  void closeAll() {
    for (WebSocket socket : sockets.values()) {
      socket.close(CloseFrame.GOING_AWAY, "Dropped");
    }
  }
}
