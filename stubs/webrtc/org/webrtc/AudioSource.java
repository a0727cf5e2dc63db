// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

public class AudioSource {
  AudioSource() {
  }

  /**
   * Holds no native source, so there is nothing to free.
   */
  public void dispose() {
  }
}
