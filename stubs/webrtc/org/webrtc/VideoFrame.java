// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

public class VideoFrame {
  /**
   * A stand-in frame holds no buffer, so there is nothing to give back.
   */
  public void release() {
  }
}
