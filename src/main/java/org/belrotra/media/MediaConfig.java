package org.belrotra.media;

public interface MediaConfig extends Track, Tunable {
  /**
   * The label is required. Tracks start enabled, with audio processing, unless disable() is
   * called, and bitrate stays null here.
   */
  class MediaConfigBuilder {
    private boolean enabled = true;
    private boolean audioProcessing = true;
    private String label;
    private Integer bitrate;

    public MediaConfigBuilder(String label) {
      this.label = label;
    }

    public MediaConfigBuilder disable() {
      enabled = false;
      return this;
    }

    public String getLabel() {
      return label;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public Integer getBitrate() {
      return bitrate;
    }

    public boolean isAudioProcessing() {
      return audioProcessing;
    }
  }
}
