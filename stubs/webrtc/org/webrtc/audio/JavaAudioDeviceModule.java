// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc.audio;

import android.content.Context;
import android.media.audiofx.AudioEffect;

import java.util.UUID;

/**
 * The stand-in records and plays no audio, so its settings are not kept and its error callbacks
 * are never called. Which hardware effects exist is asked of the device.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
  /**
   * Both error-code enums are empty here, while the library's list start failure causes.
   */
  public enum AudioRecordStartErrorCode {
  }

  public enum AudioTrackStartErrorCode {
  }

  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String errorMessage);

    void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioRecordError(String errorMessage);
  }

  public interface AudioTrackErrorCallback {
    void onWebRtcAudioTrackInitError(String errorMessage);

    void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioTrackError(String errorMessage);
  }

  public static class Builder {
    private Builder() {
    }

    public Builder setAudioSource(int audioSource) {
      return this;
    }

    public Builder setSampleRate(int sampleRate) {
      return this;
    }

    public Builder setUseStereoInput(boolean useStereoInput) {
      return this;
    }

    public Builder setUseStereoOutput(boolean useStereoOutput) {
      return this;
    }

    public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
      return this;
    }

    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback audioRecordErrorCallback) {
      return this;
    }

    public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback audioTrackErrorCallback) {
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }

  private JavaAudioDeviceModule() {
  }

  /**
   * The context is ignored here, while the library uses it to reach the audio system.
   */
  public static Builder builder(Context context) {
    return new Builder();
  }

  public static boolean isBuiltInAcousticEchoCancelerSupported() {
    return isEffectAvailable(AudioEffect.EFFECT_TYPE_AEC);
  }

  public static boolean isBuiltInNoiseSuppressorSupported() {
    return isEffectAvailable(AudioEffect.EFFECT_TYPE_NS);
  }

  // Whether the device lists an audio effect of this type.
  private static boolean isEffectAvailable(UUID type) {
    AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
    if (effects != null) {
      for (AudioEffect.Descriptor effect : effects) {
        if (effect.type.equals(type)) {
          return true;
        }
      }
    }
    return false;
  }
}
