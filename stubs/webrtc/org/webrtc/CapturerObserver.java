// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);
}
