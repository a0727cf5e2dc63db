// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * The stand-in has no SCTP transport, so a channel stays CONNECTING and carries no messages.
 */
public class DataChannel {
  public enum State {
    CONNECTING
  }

  public static class Init {
    public String protocol = "";
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  private final String label;
  private final String protocol;
  private Observer observer;

  DataChannel(String label, String protocol) {
    this.label = label;
    this.protocol = protocol;
  }

  public String label() {
    return label;
  }

  public String protocol() {
    return protocol;
  }

  public State state() {
    return State.CONNECTING;
  }

  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public void unregisterObserver() {
    observer = null;
  }
}
