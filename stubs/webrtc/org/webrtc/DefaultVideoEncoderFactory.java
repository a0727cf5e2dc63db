// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

/**
 * The stand-in encodes nothing, so the EGL context and codec choices are not kept.
 */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                    boolean enableH264HighProfile, String[] preferredCodecs) {
  }
}
