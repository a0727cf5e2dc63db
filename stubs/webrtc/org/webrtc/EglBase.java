// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

/**
 * No EGL display or context is made; the context object only stands for one until release.
 */
public class EglBase {
  public interface Context {
  }

  private Context context = new Context() {
  };

  private EglBase() {
  }

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    if (context == null) {
      throw new IllegalStateException("EglBase has been released.");
    }
    return context;
  }

  public void release() {
    context = null;
  }
}
