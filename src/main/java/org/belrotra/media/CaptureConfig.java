package org.belrotra.media;

public interface CaptureConfig extends Tunable, Switchable {
  /**
   * Holds a label plus an optional max bitrate and max frame rate, which stay null when unset.
   * Capture starts enabled.
   */
  class CaptureConfigBuilder {
    private boolean enabled = true;
    private String label;
    private Integer maxBitrate;
    private Integer maxFramerate;

    public CaptureConfigBuilder(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public Integer getMaxBitrate() {
      return maxBitrate;
    }

    public Integer getMaxFramerate() {
      return maxFramerate;
    }
  }
}
