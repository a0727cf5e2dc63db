/*
 * Keeps the last cumulative frames-received and frames-decoded counts for a video track and turns
 * each new count into the increase since the previous one.
 */
package org.belrotra.capture;

import org.belrotra.media.SwitchableSource;
import org.webrtc.VideoTrack;

public class TrackStats extends TrackSource<VideoTrack> implements SwitchableSource {
  private long lastFramesReceived;
  private long lastFramesDecoded;

  public TrackStats(String id, VideoTrack mediaTrack) {
    super(id, mediaTrack);
  }

  /**
   * Returns the difference from the stored count, then stores the new count. The stored count
   * starts at zero, so counts 30 then 75 return 30 then 45. A null count returns 0 and keeps the
   * stored value.
   */
  public Long updateFramesReceived(Long framesReceived) {
    if (framesReceived != null) {
      Long last = lastFramesReceived;
      lastFramesReceived = framesReceived;
      return lastFramesReceived - last;
    }
    return 0L;
  }

  /**
   * Same rule as updateFramesReceived, applied to decoded frames.
   */
  public Long updateFramesDecoded(Long framesDecoded) {
    if (framesDecoded != null) {
      Long last = lastFramesDecoded;
      lastFramesDecoded = framesDecoded;
      return lastFramesDecoded - last;
    }
    return 0L;
  }
}
