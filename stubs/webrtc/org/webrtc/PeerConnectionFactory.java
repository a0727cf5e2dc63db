// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

/**
 * Makes sources, tracks and peer connections. There is no media engine, so the audio module and
 * codec factories handed to the builder are not kept.
 */
public class PeerConnectionFactory {
  private static volatile boolean initialized;

  public static class InitializationOptions {
    private InitializationOptions() {
    }

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      /**
       * No native library is loaded, so the loader is never called.
       */
      public Builder setNativeLibraryLoader(NativeLibraryLoader nativeLibraryLoader) {
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    private Builder() {
    }

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called before"
            + " creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory();
    }
  }

  private PeerConnectionFactory() {
  }

  public static void initialize(InitializationOptions options) {
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id);
  }

  /**
   * The configuration is ignored, so ICE servers and policies have no effect here, unlike the real
   * library, which applies them.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                             PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }

  /**
   * Holds no native factory, so there is nothing to free.
   */
  public void dispose() {
  }
}
