// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

/**
 * The stand-in owns no texture and no thread: nothing renders into it.
 */
public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public void dispose() {
  }
}
