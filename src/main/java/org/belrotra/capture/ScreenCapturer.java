/*
 * Captures the device screen through a media projection at a fixed 15 frames per second, swapping
 * width and height to match the device orientation. When the projection stops, the stop listener
 * is run on the given handler's thread.
 */
package org.belrotra.capture;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.util.Log;

import org.belrotra.media.OrientationCapturer;
import org.webrtc.ScreenCapturerAndroid;

public class ScreenCapturer extends CapturerBase<ScreenCapturerAndroid>
    implements OrientationCapturer {
  private Handler handler;
  private OrientationCapturer.StopListener listener;
  private int frameRate;
  private int width;
  private int height;

  /**
   * Built as a field initializer, so it already exists when the constructor passes it to the
   * capturer. onStop may arrive on another thread, so the listener call is posted to the handler.
   */
  private MediaProjection.Callback stopCallback =
      new MediaProjection.Callback() {
        @Override
        public void onStop() {
          handler.post(() -> notifyStop());
        }

        private void notifyStop() {
          listener.onStop();
        }
      };

  ScreenCapturer(Handler handler,
                 Intent projectionIntent,
                 int videoWidth,
                 int videoHeight,
                 OrientationCapturer.StopListener stopListener) {
    // Nothing in this class changes the frame rate after this point.
    frameRate = 15;
    this.handler = handler;
    this.capturer = new ScreenCapturerAndroid(projectionIntent, stopCallback);
    this.width = videoWidth;
    this.height = videoHeight;
    this.listener = stopListener;
  }

  @Override
  protected void startCapture() {
    capturer.startCapture(width, height, frameRate);
  }

  @Override
  public void setOrientation(int orientation) {
    // Swaps only when the shape disagrees with the orientation. For example, 720x1280 with
    // ORIENTATION_LANDSCAPE becomes 1280x720, while a second landscape call finds width > height
    // and changes nothing.
    if ((orientation == Configuration.ORIENTATION_LANDSCAPE && height > width)
        || (orientation == Configuration.ORIENTATION_PORTRAIT && width > height)) {
      int tmp = height;
      height = width;
      width = tmp;
      Log.d("ScreenCapturer", "Setting orientation: " + orientation + " => " + width + "x" + height);
      // Before start, startCapture simply picks up the new size; after start, the running capture
      // is reformatted to it.
      if (isStarted()) {
        capturer.changeCaptureFormat(width, height, frameRate);
      }
    }
  }

  @Override
  protected void stopCapture() {
    capturer.stopCapture();
  }
}
