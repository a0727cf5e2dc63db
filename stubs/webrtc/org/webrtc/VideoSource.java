// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

import android.util.Log;

public class VideoSource {
  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
      // Only logs, where the library passes the state to native code.
      Log.d("VideoSource", "Capturer started: " + success);
    }

    @Override
    public void onCapturerStopped() {
      Log.d("VideoSource", "Capturer stopped.");
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      // No encoder takes the frame; it stays the capturer's to release.
    }
  };

  VideoSource() {
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  /**
   * Holds no native source, so there is nothing to free.
   */
  public void dispose() {
  }
}
