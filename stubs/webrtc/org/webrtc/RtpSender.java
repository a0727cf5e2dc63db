// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

import java.util.List;

/**
 * Sends its track with a single encoding; getParameters hands out a copy that takes effect only
 * through setParameters.
 */
public class RtpSender {
  final MediaStreamTrack track;
  final List<String> streamIds;
  private Integer maxBitrateBps;
  private Integer maxFramerate;

  RtpSender(MediaStreamTrack track, List<String> streamIds) {
    this.track = track;
    this.streamIds = streamIds;
  }

  public String id() {
    return track.id();
  }

  public synchronized RtpParameters getParameters() {
    RtpParameters parameters = new RtpParameters();
    RtpParameters.Encoding encoding = new RtpParameters.Encoding();
    encoding.maxBitrateBps = maxBitrateBps;
    encoding.maxFramerate = maxFramerate;
    parameters.encodings.add(encoding);
    return parameters;
  }

  public synchronized boolean setParameters(RtpParameters parameters) {
    // The number of encodings cannot change.
    if (parameters.encodings.size() != 1) {
      return false;
    }
    maxBitrateBps = parameters.encodings.get(0).maxBitrateBps;
    maxFramerate = parameters.encodings.get(0).maxFramerate;
    return true;
  }
}
