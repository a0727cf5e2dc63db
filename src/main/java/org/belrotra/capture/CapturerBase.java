/*
 * Wraps a WebRTC VideoCapturer so that subclasses only supply startCapture and stopCapture, while
 * this base owns the texture helper, the video source and the capturer's lifecycle. A subclass
 * constructor must set capturer first, because initialize reads it to create the source.
 * initialize then connects the capturer to the source's observer, optionally through a frame
 * throttle. start and stop share a started flag, so a repeated call only logs a warning. dispose
 * stops the capture if needed, then releases the capturer, the source and the texture helper in
 * that order.
 */
package org.belrotra.capture;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import org.belrotra.media.Capturer;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

public abstract class CapturerBase<T extends VideoCapturer> implements Capturer {
  /**
   * Created in initialize and released last in dispose.
   */
  private SurfaceTextureHelper textureHelper;
  /**
   * Package-private so that subclass constructors can assign it. It must be non-null before
   * initialize runs, and dispose sets it back to null.
   */
  T capturer;
  private VideoSource videoSource;

  private boolean started;

  protected abstract void startCapture();

  /**
   * Must run after capturer is set and before start. A null throttleMs leaves frames unthrottled;
   * otherwise every frame passes through a FrameThrottle before it reaches the video source.
   */
  void initialize(Context context,
                  PeerConnectionFactory factory,
                  EglBase.Context eglContext,
                  Long throttleMs) {
    this.textureHelper = SurfaceTextureHelper.create(getClass().getName(), eglContext);
    // The capturer's own screencast flag decides how the video source is created.
    this.videoSource = factory.createVideoSource(capturer.isScreencast());
    CapturerObserver capturerObserver = videoSource.getCapturerObserver();
    if (throttleMs != null) {
      capturerObserver = new FrameThrottle(capturerObserver, throttleMs);
    }
    // The capturer sends frames to whichever observer was chosen above, so throttling is invisible
    // to it.
    this.capturer.initialize(textureHelper, context, capturerObserver);
  }

  protected abstract void stopCapture();

  VideoSource getVideoSource() {
    return videoSource;
  }

  @Override
  public void start() {
    if (started) {
      Log.w("VideoCapturer", "Already started.");
      return;
    }
    Log.d("VideoCapturer", "Starting capture: " + capturer);
    startCapture();
    // The flag is set only after startCapture returns, so an exception thrown there leaves the
    // capturer counted as not started.
    started = true;
  }

  @Override
  public void stop() {
    if (!started) {
      Log.w("VideoCapturer", "Not started.");
      return;
    }
    Log.d("VideoCapturer", "Stopping capture: " + capturer);
    stopCapture();
    started = false;
  }

  public boolean isStarted() {
    return started;
  }

  @Override
  public void dispose() {
    // Stopping first keeps stopCapture from running against a capturer that has already been
    // disposed.
    if (started) {
      stop();
    }
    // Each resource is checked for null and then nulled, so a second call to dispose releases
    // nothing twice.
    if (capturer != null) {
      capturer.dispose();
      capturer = null;
    }
    Log.d("VideoCapturer", "Closing video source.");
    if (videoSource != null) {
      videoSource.dispose();
      videoSource = null;
    }
    if (textureHelper != null) {
      textureHelper.dispose();
      textureHelper = null;
    }
  }

  // Drops frames arriving sooner than the minimum interval after the last delivered one.
  private class FrameThrottle implements CapturerObserver {
    private final CapturerObserver delegate;
    private final long minIntervalMs;
    /**
     * Zero means no frame has been delivered yet, so the first frame always passes.
     */
    private long lastFrameTime;

    private FrameThrottle(CapturerObserver delegate, long minIntervalMs) {
      this.delegate = delegate;
      this.minIntervalMs = minIntervalMs;
    }

    @Override
    public void onCapturerStarted(boolean success) {
      delegate.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
      delegate.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
      long now = SystemClock.elapsedRealtime();
      // With minIntervalMs 100 and frames at elapsed times 1000, 1050 and 1100, the frame at 1000
      // passes (first frame), the one at 1050 is dropped (50 < 100), and the one at 1100 passes
      // (100 >= 100). Only delivered frames move lastFrameTime.
      if (lastFrameTime == 0 || now - lastFrameTime >= minIntervalMs) {
        delegate.onFrameCaptured(videoFrame);
        lastFrameTime = now;
      }
      // A dropped frame is not released here: the capturer owns it and releases it once this
      // returns.
    }
  }

}
