/*
 * Sets up the WebRTC PeerConnectionFactory and builds local audio tracks, video tracks and a
 * screen capturer from it. initialize must run first: it loads the native library, creates an EGL
 * context only when video is enabled, and builds the factory with an audio device module plus
 * codec factories chosen from the same video flag. Audio record and playback errors from the
 * device module are forwarded to the AudioRecordListener, posted to the handler when one exists.
 * releaseAsync tears the factory and EGL context down on the handler thread.
 */
package org.belrotra.capture;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import org.belrotra.rtc.media.AudioOptions;
import org.belrotra.media.AudioRecordListener;
import org.belrotra.media.CaptureConfig;
import org.belrotra.media.CaptureFactory;
import org.belrotra.media.Capturer;
import org.belrotra.media.MediaConfig;
import org.belrotra.media.MediaOptions;
import org.belrotra.media.OrientationCapturer;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class MediaFactory implements CaptureFactory {

    /**
     * Used for listener callbacks, for releaseAsync and by the screen capturer; a null handler
     * makes error callbacks run directly.
     */
    private final Handler handler;
    /**
     * Null unless video was enabled at initialize, and again after release.
     */
    private EglBase eglBase;
    private PeerConnectionFactory factory;
    private final Context context;
    /**
     * Taken from AudioOptions in initialize; while null, device errors are only logged.
     */
    private AudioRecordListener listener;

    public MediaFactory(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Without video the software encoder factory is used and no EGL context is needed; with video
     * the default factory receives the EGL context, which lets it use hardware encoders.
     */
    private VideoEncoderFactory createVideoEncoderFactory(MediaOptions options) {
        if (!options.isVideoEnabled()) {
            return new SoftwareVideoEncoderFactory();
        }
        return new DefaultVideoEncoderFactory(
                getEglContext(),
                true,
                false,
                options.getPreferredCodecs());
    }

    private AudioDeviceModule createAudioDeviceModule(AudioOptions config) {
        // Recording errors reach the listener's onError, tagged INIT, START or RUNTIME by the
        // callback that fired; the start error code is only logged.
        JavaAudioDeviceModule.AudioRecordErrorCallback recordCallback =
                new JavaAudioDeviceModule.AudioRecordErrorCallback() {

            @Override
            public void onWebRtcAudioRecordError(String error) {
                Log.e("MediaFactory", "onWebRtcAudioRecordError: " + error);
                notifyRecordError(AudioRecordListener.ErrorStage.RUNTIME, error);
            }

            @Override
            public void onWebRtcAudioRecordInitError(String error) {
                Log.e("MediaFactory", "onWebRtcAudioRecordInitError: " + error);
                notifyRecordError(AudioRecordListener.ErrorStage.INIT, error);
            }

            @Override
            public void onWebRtcAudioRecordStartError(
                    JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode,
                    String error) {
                Log.e("MediaFactory", "onWebRtcAudioRecordStartError: " + errorCode + ". " + error);
                notifyRecordError(AudioRecordListener.ErrorStage.START, error);
            }
        };

        // Playback errors take the same stage mapping but reach onWarning instead of onError.
        JavaAudioDeviceModule.AudioTrackErrorCallback trackCallback =
                new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackError(String error) {
                Log.e("MediaFactory", "onWebRtcAudioTrackError: " + error);
                notifyTrackError(AudioRecordListener.ErrorStage.RUNTIME, error);
            }

            @Override
            public void onWebRtcAudioTrackInitError(String error) {
                Log.e("MediaFactory", "onWebRtcAudioTrackInitError: " + error);
                notifyTrackError(AudioRecordListener.ErrorStage.INIT, error);
            }

            @Override
            public void onWebRtcAudioTrackStartError(
                    JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode,
                    String error) {
                Log.e("MediaFactory", "onWebRtcAudioTrackStartError: " + errorCode + ". " + error);
                notifyTrackError(AudioRecordListener.ErrorStage.START, error);
            }
        };

        JavaAudioDeviceModule.Builder builder =
                JavaAudioDeviceModule.builder(context)
                        .setUseStereoInput(config.useStereoInput())
                        .setUseStereoOutput(config.useStereoOutput())
                        .setUseHardwareAcousticEchoCanceler(config.useHardwareAcousticEchoCanceler())
                        .setUseHardwareNoiseSuppressor(config.useHardwareNoiseSuppressor())
                        .setAudioRecordErrorCallback(recordCallback)
                        .setAudioTrackErrorCallback(trackCallback);

        // Audio source and sample rate are set only when provided; otherwise the builder keeps its
        // own defaults.
        if (config.getAudioSource() != null) {
            builder.setAudioSource(config.getAudioSource());
        }

        if (config.getSampleRate() != null) {
            builder.setSampleRate(config.getSampleRate());
        }

        return builder.createAudioDeviceModule();
    }

    /**
     * Without a listener the error is only logged by the caller. With a handler, onWarning runs
     * later on the handler thread; without one it runs on the thread that raised the callback.
     */
    private void notifyTrackError(AudioRecordListener.ErrorStage stage, String error) {
        if (listener != null) {
            if (handler != null) {
                handler.post(() -> dispatchTrackError(stage, error));
            } else {
                listener.onWarning(stage, error);
            }
        }
    }

    /**
     * Native libraries are loaded through ReLinker instead of the platform loader; the method
     * returns true unconditionally.
     */
    private boolean loadNativeLibrary(String name) {
        com.getkeepsafe.relinker.ReLinker.loadLibrary(context, name);
        return true;
    }

    /**
     * Mirrors the encoder choice: default decoders with the EGL context when video is enabled,
     * software decoders otherwise.
     */
    private VideoDecoderFactory createVideoDecoderFactory(MediaOptions options) {
        if (options.isVideoEnabled()) {
            return new DefaultVideoDecoderFactory(getEglContext());
        }
        return new SoftwareVideoDecoderFactory();
    }

    /**
     * Same routing as notifyTrackError, but delivered to onError.
     */
    private void notifyRecordError(AudioRecordListener.ErrorStage stage,String error) {
        if (listener != null) {
            if (handler != null) {
                handler.post(() -> dispatchRecordError(stage, error));
            } else {
                listener.onError(stage, error);
            }
        }
    }

    private void dispatchRecordError(AudioRecordListener.ErrorStage stage, String error) {
        listener.onError(stage, error);
    }

    /**
     * Disposes the factory before releasing the EGL context its codec factories were built with,
     * and nulls both so a repeated call does nothing.
     */
    private void release() {
        if (factory != null) {
            factory.dispose();
            factory = null;
        }

        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    private void dispatchTrackError(AudioRecordListener.ErrorStage stage, String error) {
        listener.onWarning(stage, error);
    }

    /**
     * Needs initialize to have built the factory. The track's label and enabled state come from
     * args, and args.getBitrate() becomes the initial sender bitrate limit.
     */
    public MediaConfig createLocalAudioTrack(MediaConfig.MediaConfigBuilder args) {
        MediaConstraints constraints = new MediaConstraints();
        // The four audio processing constraints are turned off only when isAudioProcessing() is
        // false.
        if (!args.isAudioProcessing()) {
            Log.d("MediaFactory", "Disabling audio processing...");
            constraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
            constraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
            constraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
            constraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
        }
        AudioSource audioSource = factory.createAudioSource(constraints);
        AudioTrack audioTrack = factory.createAudioTrack(args.getLabel(), audioSource);
        audioTrack.setEnabled(args.isEnabled());
        return new LocalAudioTrack(audioSource, audioTrack, args.getBitrate());
    }

    /**
     * capturer must be a CapturerBase, since its VideoSource is read through a cast; the returned
     * LocalVideoTrack carries the bitrate and frame rate limits from args.
     */
    @Override
    public CaptureConfig createCapture(
            Capturer capturer, CaptureConfig.CaptureConfigBuilder args) {
        VideoSource videoSource = ((CapturerBase)capturer).getVideoSource();
        VideoTrack videoTrack = factory.createVideoTrack(args.getLabel(), videoSource);
        videoTrack.setEnabled(args.isEnabled());
        return new LocalVideoTrack(videoTrack, args.getMaxBitrate(), args.getMaxFramerate());
    }

    /**
     * Builds a ScreenCapturer sized from the default display and the request, initialized with the
     * factory and EGL context; returns null when no WindowManager is available.
     */
    public OrientationCapturer createScreenCapturer(
            OrientationCapturer.CaptureRequest request,
            OrientationCapturer.StopListener listener) {

        // Read the display resolution.

        int width;
        int height;
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return null;
        }

        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // From API 17 getRealMetrics gives the full panel size including system bars; older
        // releases only have getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // Puts the longer side in width, e.g. 1080x1920 reported in portrait becomes width 1920
        // and height 1080.
        if (height > width) {
            int tmp = height;
            height = width;
            width = tmp;
        }

        // We calculate the scaled dimensions to conform to the target density.

        if (request.getDensity() != null) {
            float ratio = (float)width / (float)height;
            height = request.getDensity();
            width = (int)(height / ratio);
        }

        // Switch dimensions if we are in landscape.

        if (context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            int scratch = width;
            width = height;
            height = scratch;
        }

        // Initialize the capturer.

        ScreenCapturer capturer = new ScreenCapturer(
                handler,
                request.getProjectionIntent(),
                width, height,
                listener);
        capturer.initialize(context, factory, getEglContext(), 33L);
        return capturer;
    }

    /**
     * Teardown runs on the handler thread, after any tasks already posted there.
     */
    public void releaseAsync() {
        handler.post(this::release);
    }

    /**
     * Must precede every create method. PeerConnectionFactory.initialize has to run before the
     * builder is used, and the listener is stored before the audio device module that reports to
     * it is created.
     */
    public void initialize(MediaOptions mediaOptions, AudioOptions config) {
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .setNativeLibraryLoader(name -> loadNativeLibrary(name))
                        .createInitializationOptions());

        // Only WebRTC log messages of warning severity and above reach the debug output.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_WARNING);

        // Without video, eglBase stays null: the codec factories are the software ones, and the
        // screen capturer gets a null EGL context.
        if (mediaOptions.isVideoEnabled()) {
            eglBase = EglBase.create();
        }

        this.listener = config.getAudioRecordListener();
        factory =
                PeerConnectionFactory.builder()
                        .setAudioDeviceModule(createAudioDeviceModule(config))
                        .setVideoEncoderFactory(createVideoEncoderFactory(mediaOptions))
                        .setVideoDecoderFactory(createVideoDecoderFactory(mediaOptions))
                        .createPeerConnectionFactory();
    }

    /**
     * Null whenever eglBase is null, and callers such as the codec factories and the screen
     * capturer receive that null as is.
     */
    public EglBase.Context getEglContext() {
        if (eglBase == null) {
            return null;
        }
        return eglBase.getEglBaseContext();
    }

    /**
     * Null before initialize and after release.
     */
    public PeerConnectionFactory getFactory() {
        return factory;
    }
}
