package org.belrotra.media;

public interface CaptureConfig extends Tunable, Switchable {
  /**
   * Holds a label plus optional width and height, which stay null when unset. Capture starts
   * enabled.
   */
  class CaptureConfigBuilder {
    private boolean enabled = true;
    private String label;
    private Integer width;
    private Integer height;

    public CaptureConfigBuilder(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public Integer getWidth() {
      return width;
    }

    public Integer getHeight() {
      return height;
    }
  }
}
