// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
}
