// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

public class RtpReceiver {
  private final String id;
  private final MediaStreamTrack track;

  RtpReceiver(String id, MediaStreamTrack track) {
    this.id = id;
    this.track = track;
  }

  public String id() {
    return id;
  }

  public MediaStreamTrack track() {
    return track;
  }
}
