package org.belrotra.capture;

import org.belrotra.media.SwitchableSource;
import org.webrtc.VideoTrack;

public class TrackStats extends TrackSource<VideoTrack> implements SwitchableSource {
  private long lastBytes;
  private long lastPackets;

  public TrackStats(String id, VideoTrack mediaTrack) {
    super(id, mediaTrack);
  }

  /**
   * Returns how much the counter grew since the last non-null value, then stores the new value. A
   * null input returns 0 and keeps the old value.
   */
  public Long updateBytes(Long bytes) {
    if (bytes != null) {
      Long last = lastBytes;
      lastBytes = bytes;
      return lastBytes - last;
    }
    return 0L;
  }

  public Long updatePackets(Long packets) {
    if (packets != null) {
      Long last = lastPackets;
      lastPackets = packets;
      return lastPackets - last;
    }
    return 0L;
  }
}
