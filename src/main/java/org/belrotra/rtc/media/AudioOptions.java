package org.belrotra.rtc.media;

import org.belrotra.media.AudioRecordListener;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Audio device settings read by MediaFactory. Unset values keep the audio module's own defaults:
 * mono in and out, the hardware echo canceler and noise suppressor where the device has them, and
 * a null source and sample rate leave the module's choice in place.
 */
public class AudioOptions {
  private boolean stereoInput;
  private boolean stereoOutput;
  /**
   * These two defaults are fixed when the object is made, from what the device reports.
   */
  private boolean hardwareAcousticEchoCanceler =
      JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported();
  private boolean hardwareNoiseSuppressor = JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported();
  /**
   * Null means unset.
   */
  private Integer audioSource;
  private Integer sampleRate;
  private AudioRecordListener audioRecordListener;

  /**
   * Returns this for chaining; getAudioRecordListener returns the listener set here.
   */
  public AudioOptions setErrorListener(AudioRecordListener listener) {
    this.audioRecordListener = listener;
    return this;
  }

  public AudioRecordListener getAudioRecordListener() {
    return audioRecordListener;
  }

  public boolean useStereoInput() {
    return stereoInput;
  }

  public boolean useStereoOutput() {
    return stereoOutput;
  }

  public boolean useHardwareAcousticEchoCanceler() {
    return hardwareAcousticEchoCanceler;
  }

  public boolean useHardwareNoiseSuppressor() {
    return hardwareNoiseSuppressor;
  }

  public Integer getAudioSource() {
    return audioSource;
  }

  public Integer getSampleRate() {
    return sampleRate;
  }
}
