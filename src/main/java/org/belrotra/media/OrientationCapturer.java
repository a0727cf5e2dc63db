/*
 * A capturer that can follow device orientation, together with a stop listener and a request
 * carrying the screen projection intent and an optional density.
 */
package org.belrotra.media;

import android.content.Intent;
import android.support.annotation.NonNull;

public interface OrientationCapturer extends Capturer {
  void setOrientation(int orientation);

  interface StopListener {
    void onStop();
  }

  class CaptureRequest {
    private Intent projectionIntent;
    /**
     * Stays null until setDensity is called.
     */
    private Integer density;

    public CaptureRequest(@NonNull Intent projectionIntent) {
      this.projectionIntent = projectionIntent;
    }

    public Intent getProjectionIntent() {
      return projectionIntent;
    }

    public CaptureRequest setDensity(int density) {
      this.density = density;
      return this;
    }

    public Integer getDensity() {
      return density;
    }
  }
}
