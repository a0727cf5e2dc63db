/*
 * Media settings with video, audio and echo cancellation on by default and empty codec lists;
 * disableVideo is the only setter present.
 */
package org.belrotra.media;

import java.util.ArrayList;
import java.util.List;

public class MediaOptions {
  private boolean videoEnabled;
  private boolean audioEnabled;
  private boolean echoCancellation;
  private List<String> preferredCodecs;
  private List<String> blockedCodecs;

  public MediaOptions() {
    videoEnabled = true;
    audioEnabled = true;
    echoCancellation = true;
    preferredCodecs = new ArrayList<>();
    blockedCodecs = new ArrayList<>();
  }

  public MediaOptions disableVideo() {
    this.videoEnabled = false;
    return this;
  }

  public boolean isVideoEnabled() {
    return videoEnabled;
  }

  public boolean isAudioEnabled() {
    return audioEnabled;
  }

  public boolean isEchoCancellation() {
    return echoCancellation;
  }

  /**
   * Returns null, not an empty array, when no preferred codecs are set.
   */
  public String[] getPreferredCodecs() {
    return preferredCodecs.isEmpty() ? null : preferredCodecs.toArray(new String[preferredCodecs.size()]);
  }
}
