// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

/**
 * The stand-in decodes nothing, so the EGL context is not kept.
 */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
  }
}
