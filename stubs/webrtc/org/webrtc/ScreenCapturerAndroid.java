// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Reports capture started and stopped to its observer and records the requested format. It gets
 * no MediaProjection, so it keeps neither the permission data nor the projection callback, and
 * produces no frames.
 */
public class ScreenCapturerAndroid implements VideoCapturer {
  private CapturerObserver capturerObserver;
  private int width;
  private int height;
  private int framerate;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                               MediaProjection.Callback mediaProjectionCallback) {
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
                                      Context applicationContext,
                                      CapturerObserver capturerObserver) {
    this.capturerObserver = capturerObserver;
  }

  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    changeCaptureFormat(width, height, framerate);
    capturerObserver.onCapturerStarted(true);
  }

  @Override
  public synchronized void stopCapture() {
    capturerObserver.onCapturerStopped();
  }

  @Override
  public synchronized void changeCaptureFormat(int width, int height, int framerate) {
    this.width = width;
    this.height = height;
    this.framerate = framerate;
  }

  @Override
  public synchronized void dispose() {
    capturerObserver = null;
  }

  @Override
  public boolean isScreencast() {
    return true;
  }

  @Override
  public synchronized String toString() {
    return "ScreenCapturerAndroid " + width + "x" + height + "@" + framerate;
  }
}
