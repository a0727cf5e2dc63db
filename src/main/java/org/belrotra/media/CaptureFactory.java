/*
 * Factory that turns a capturer and a capture config builder into a capture config.
 */
package org.belrotra.media;

public interface CaptureFactory {
  CaptureConfig createCapture(
      Capturer capturer,
      CaptureConfig.CaptureConfigBuilder builder);

  /**
   * Calls createCapture with the same two arguments in the opposite order.
   */
  @Deprecated
  default CaptureConfig createCaptureLegacy(
      CaptureConfig.CaptureConfigBuilder builder,
      Capturer capturer) {
    return createCapture(capturer, builder);
  }

}
