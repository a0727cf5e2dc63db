/*
 * A bound service that runs one outgoing screen-sharing call at a time and reports progress to the
 * UI through ServiceCallbacks. The UI binds and calls initialize to build the signaling and call
 * objects, then calls requestCall, which posts startCall to the handler. The Caller schedules the
 * call, and in onCallingOut this service builds the media factory, screen capturer and tracks,
 * then starts the session. On pick-up it goes foreground, starts capture, enables the mic and may
 * arm an auto-stop timer. onHangUp and onCallFailure release the media so that a new call can
 * start.
 */
package org.belrotra.cast;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.screenshare.transmitter.R;

import java.util.Timer;
import java.util.TimerTask;

import org.belrotra.caller.CallSession;
import org.belrotra.caller.Caller;
import org.belrotra.caller.CallerSession;
import org.belrotra.signaling.client.PeerSession;
import org.belrotra.messaging.RequestSource;
import org.belrotra.model.ConnectionInfo;
import org.belrotra.model.LocalAudioStats;
import org.belrotra.model.LocalVideoStats;
import org.belrotra.model.RemoteAudioStats;
import org.belrotra.model.RemoteVideoStats;
import org.belrotra.model.Room;
import org.belrotra.model.TransportStats;
import org.belrotra.capture.MediaFactory;
import org.belrotra.rtc.media.AudioOptions;
import org.belrotra.media.AudioRecordListener;
import org.belrotra.media.CaptureConfig;
import org.belrotra.media.KeyedSortable;
import org.belrotra.media.MediaConfig;
import org.belrotra.media.MediaOptions;
import org.belrotra.media.OrientationCapturer;
import org.belrotra.media.SwitchableSource;
import org.belrotra.media.TrackSink;
import org.belrotra.signaling.api.CallHandler;
import org.belrotra.signaling.api.PeerInfo;
import org.belrotra.signaling.api.SessionInfo;
import org.belrotra.signaling.api.SignalingClient;
import org.belrotra.call.CallerService;
import org.belrotra.call.CloudCallService;
import org.json.JSONObject;

public class TransmitterService extends Service {
  /**
   * Action of the broadcast sent when the ongoing notification is tapped; hangUpReceiver listens
   * for it.
   */
  private static final String hangUpAction = TransmitterService.class.getName() + ".ACTION_HANG_UP";
  private final IBinder binder = new LocalBinder();
  private NotificationManager notificationManager;
  /**
   * True from startCall until releaseSession, so a second call is refused while one is being set
   * up or running.
   */
  private boolean connecting;
  private SignalingClient callManager;
  private Caller sessionController;
  private CallHandler callChannel;
  private RequestSource channel;
  private PeerSession signalingConfig;
  private Handler handler;
  /**
   * Set in onCallingOut and cleared in onHangUp. isInCall, hangUp and onDestroy read it.
   */
  private CallerSession activeCall;
  private MediaFactory mediaFactory;
  private OrientationCapturer screenCapturer;
  private Intent projectionIntent;
  private CaptureConfig screenTrack;
  private MediaConfig micTrack;
  private ConnectionInfo connectionInfo;
  private LocalVideoStats localVideoStats;
  private LocalAudioStats localAudioStats;
  /**
   * Records whether the capturer was started, so releaseSession stops only a capture that is
   * running.
   */
  private boolean screenCapturing;
  private Timer autoStopTimer;
  /**
   * Taken from requestCall's timeout. Zero or less means no auto-stop.
   */
  private long autoStopDelayMs;
  /**
   * Reset at pick-up and set when the auto-stop timer ends the call, so the UI can tell a timed
   * stop from a user hang-up.
   */
  private boolean autoStopped;
  private ServiceCallbacks callback;
  private CallSession.EventListener callStateListener = new CallSession.EventListener() {
    @Override
    public void onPickUp() {
      Log.d("TransmitterService", "Pick up.");
      // Going foreground first shows the tap-to-stop notification before capture begins.
      startForegroundNotification();
      Log.d("TransmitterService", "Starting screen capture...");
      startScreenCapture();
      if (micTrack != null) {
        Log.d("TransmitterService", "Enabling audio...");
        micTrack.setEnabled(true);
      }
      if (autoStopDelayMs > 0) {
        Log.d("TransmitterService", "Scheduling auto-stop after " + autoStopDelayMs + "ms");
        autoStopped = false;
        // A new Timer is created for each call. releaseSession cancels it if the call ends before
        // the delay runs out.
        autoStopTimer = new Timer();
        autoStopTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            // The timer thread posts to the handler, so the hang-up runs on the same thread that
            // requestHangUp uses.
            handler.post(() -> stopInFreeVersion());
          }

          private void stopInFreeVersion() {
            // The call may already be over when the task runs, and then nothing happens.
            if (activeCall != null) {
              Log.d("TransmitterService", "Auto-stopping session in free version.");
              autoStopped = true;
              activeCall.hangUp();
            }
          }
        }, autoStopDelayMs);
      }

      callback.onCallAnswered();
    }

    @Override
    public void onConnectionChanged(@NonNull ConnectionInfo event) {
      // Stats events only store the latest value; onStatsUpdated does nothing with it.
      connectionInfo = event;
      onStatsUpdated();
    }

    @Override
    public void onLocalAudioStats(@NonNull LocalAudioStats event) {
      localAudioStats = event;
      onStatsUpdated();
    }

    @Override
    public void onLocalVideoStats(@NonNull LocalVideoStats event) {
      localVideoStats = event;
      onStatsUpdated();
    }

    @Override
    public void onHangUp(CallSession.CallState state, String reason) {
      Log.d("TransmitterService", "Hang up: " + state + " => " + reason);
      // Hang-up events that arrive after release are ignored.
      if (activeCall == null) {
        Log.w("TransmitterService", "Already hang up.");
        return;
      }
      switch (state) {
        // Only the HANG_UP state starts the app's launch activity; other end states skip it.
        case HANG_UP: {
          startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        }
        break;
      }
      // Leaves foreground state and removes the notification before the media is released.
      stopForeground(true);
      releaseSession();
      // Clearing it, together with connecting cleared in releaseSession, lets startCall accept a
      // new call.
      activeCall = null;
      callback.onCallEnded(state, reason);
    }

    @Override
    public void onRemoteAudio(TrackSink remote) {
    }

    @Override
    public void onRemoteData(KeyedSortable stream) {
    }

    @Override
    public void onRemoteVideo(SwitchableSource remote) {
    }

    @Override
    public void onRemoteAudioStats(@NonNull RemoteAudioStats event) {
    }

    @Override
    public void onRemoteVideoStats(@NonNull RemoteVideoStats event) {
    }

    @Override
    public void onTransportStats(@NonNull TransportStats event) {
    }
  };
  private AudioRecordListener audioErrorListener = new AudioRecordListener() {
    @Override
    public void onWarning(ErrorStage stage, String reason) {
    }

    @Override
    public void onError(ErrorStage stage, String reason) {
      Log.w("TransmitterService", "Audio record error: " + stage + " => " + reason);
      // Audio errors are logged and passed to the UI; warnings are ignored.
      callback.onAudioError(reason);
    }
  };
  private BroadcastReceiver hangUpReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only the hang-up action posts a hang-up.
      if (hangUpAction.equals(intent.getAction())) {
        requestHangUp();
      }
    }
  };
  private Caller.CallerListener callEventListener = new Caller.CallerListener() {
    @Override
    public void onCallingOut(SessionInfo info, CallerSession controller) {
      // A new media factory is created for each call and released in releaseSession.
      mediaFactory = new MediaFactory(getApplicationContext(), handler);
      MediaOptions options = new MediaOptions();
      // With hardware acceleration turned off in settings, video is disabled in the media options.
      if (!AppSettings.isHwAccelEnabled(TransmitterService.this)) {
        options.disableVideo();
      }
      mediaFactory.initialize(options, new AudioOptions().setErrorListener(audioErrorListener));

      int density;
      // HD picks 1280, otherwise 640. The same setting chooses the bitrate below.
      density = AppSettings.isHdEnabled(TransmitterService.this) ? 1280 : 640;
      screenCapturer = mediaFactory.createScreenCapturer(
          new OrientationCapturer.CaptureRequest(projectionIntent)
              .setDensity(density),
          () -> onScreenCaptureStopped());
      // Capture is created here but only started at pick-up.
      screenCapturing = false;

      screenTrack = mediaFactory.createCaptureLegacy(
          new CaptureConfig.CaptureConfigBuilder("screen"),
          screenCapturer);
      // 1024000 with HD, otherwise 512000.
      screenTrack.setMaxBitrate(AppSettings.isHdEnabled(TransmitterService.this)
          ? 1024000 : 512000);

      // Audio needs both the mic setting and a granted RECORD_AUDIO permission. Otherwise micTrack
      // is null, and that null is still passed to addCapability.
      boolean canCaptureAudio = AppSettings.isMicEnabled(TransmitterService.this)
          && ContextCompat.checkSelfPermission(TransmitterService.this,
              Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
      if (canCaptureAudio) {
        micTrack = mediaFactory.createLocalAudioTrack(
            new MediaConfig.MediaConfigBuilder("mic")
                .disable());
      } else {
        micTrack = null;
      }
      Room.RoomBuilder roomBuilder =
          new Room.RoomBuilder(controller.getName())
              .addConstraint(screenTrack)
              .addCapability(micTrack);
      // The session is started before activeCall is set and onCallConnected is reported.
      controller.start(callChannel, mediaFactory, roomBuilder, callStateListener);
      activeCall = controller;
      callback.onCallConnected();
    }

    @Override
    public void onCallHangUp(CallerSession controller, CallSession.CallState state) {
      callback.onCallStateChanged(state);
    }

    @Override
    public void onCallFailure(Caller.CallError error, String reason) {
      Log.d("TransmitterService", "Failed to make call: " + error + " => " + reason);
      // Releasing here also clears connecting, which lets the next startCall proceed.
      releaseSession();
      callback.onCallFailed(error, reason);
    }

    // Runs as the screen capturer's stop listener, for example when the projection ends, and hangs
    // up any active call.
    private void onScreenCaptureStopped() {
      Log.w("TransmitterService", "Screen capture stopped.");
      if (activeCall != null) {
        activeCall.hangUp();
      }
    }

  };

  private Notification buildNotification(Context context, String title, String message) {
    // Tapping the notification sends the hang-up broadcast instead of opening an activity.
    Intent intent = new Intent(hangUpAction);
    PendingIntent hangUp = PendingIntent.getBroadcast(context, 0, intent, 0);
    return new NotificationCompat.Builder(context, getString(R.string.notification_status_id))
        .setSmallIcon(R.drawable.ic_notification_blue)
        .setContentIntent(hangUp)
        .setContentTitle(title)
        .setContentText(message)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setWhen(0)
        .setOngoing(true)
        .build();
  }

  private void startCall(Intent projectionIntent, long duration, String peerId) {
    // Refuses the request while a call is being set up or is active.
    if (connecting || activeCall != null) {
      Log.w("TransmitterService", "Call in progress...");
      return;
    }
    connecting = true;
    this.projectionIntent = projectionIntent;
    // The duration becomes the auto-stop delay that is checked at pick-up.
    this.autoStopDelayMs = duration;
    sessionController.scheduleCall(peerId, AppSettings.getCallTimeout(TransmitterService.this), null);
  }

  /**
   * Stops capture before disposing the capturer, cancels any pending auto-stop, and disposes the
   * tracks. It then releases the factory that created them. Each field is nulled, so a repeated
   * call skips it. Clearing connecting last lets a new call start.
   */
  private void releaseSession() {
    if (screenCapturer != null) {
      if (screenCapturing) {
        Log.d("TransmitterService", "Stopping screen capture.");
        screenCapturer.stop();
        screenCapturing = false;
      }
      screenCapturer.dispose();
      screenCapturer = null;
    }
    if (autoStopTimer != null) {
      autoStopTimer.cancel();
      autoStopTimer = null;
    }
    if (micTrack != null) {
      micTrack.dispose();
      micTrack = null;
    }
    if (screenTrack != null) {
      screenTrack.dispose();
      screenTrack = null;
    }
    if (mediaFactory != null) {
      mediaFactory.releaseAsync();
      mediaFactory = null;
    }
    connecting = false;
  }

  private void startScreenCapture() {
    // Applies the current orientation before start, so capture begins with a width and height that
    // match it.
    screenCapturer.setOrientation(getResources().getConfiguration().orientation);
    screenCapturer.start();
    screenCapturing = true;
  }

  @TargetApi(Build.VERSION_CODES.O)
  private void createNotificationChannel() {
    // Without a notification manager, no channel is created.
    if (notificationManager == null) return;
    NotificationChannel channel = new NotificationChannel(
        getString(R.string.notification_status_id),
        getString(R.string.notification_status_name),
        NotificationManager.IMPORTANCE_DEFAULT);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    // The channel is silent and does not vibrate, but it stays visible on the lock screen.
    channel.setSound(null, null);
    channel.enableVibration(false);
    notificationManager.createNotificationChannel(channel);
  }

  private void startForegroundNotification() {
    startForeground(13233,
        buildNotification(this, getString(R.string.transmitting),
            getString(R.string.touch_to_stop)));
  }

  private void onStatsUpdated() {
    // Stats updates are stored but not processed.
  }

  private void hangUp() {
    if (activeCall == null) {
      Log.w("TransmitterService", "Already hang up.");
      return;
    }
    activeCall.hangUp();
  }

  /**
   * Undoes the addListener call made in initialize.
   */
  public void stopSignaling() {
    callManager.removeListener(channel);
  }

  /**
   * Implemented by the bound UI. The service calls these methods when a call connects, is
   * answered, fails, changes state or ends, and when the audio recorder reports an error.
   */
  public interface ServiceCallbacks {
    void onCallConnected();

    void onAudioError(String reason);

    void onCallFailed(Caller.CallError error, String reason);

    void onCallStateChanged(CallSession.CallState state);

    void onCallEnded(CallSession.CallState state, String reason);

    void onCallAnswered();
  }

  /**
   * Lets a client in the same process get the service object from the binder returned by onBind.
   */
  public class LocalBinder extends Binder {
    public TransmitterService getService() {
      return TransmitterService.this;
    }
  }

  /**
   * Must run before requestCall or requestHangUp, which post to this handler.
   */
  public void initialize(Handler handler,
                         PeerSession signaling,
                         RequestSource channel,
                         ServiceCallbacks callback) {
    this.handler = handler;
    this.callback = callback;
    this.channel = channel;
    this.signalingConfig = signaling;
    this.callChannel = new CloudCallService(handler, signaling, channel);
    // The signaling listener forwards call start, event and end to sessionController, which is
    // assigned right after. The channel listener is registered only as the last step, once
    // sessionController exists.
    this.callManager = new CallerService(handler, signaling, new SignalingClient.CallListener() {
      @Override
      public void onCallStarted(PeerInfo caller) {
        sessionController.onCallStarted(caller);
      }

      @Override
      public void onCallEvent(PeerInfo caller, JSONObject data) {
        sessionController.onCallEvent(caller, data);
      }

      @Override
      public void onCallEnded(PeerInfo caller) {
        sessionController.onCallEnded(caller);
      }
    });
    this.sessionController = new Caller(handler, callManager, callEventListener);
    this.callManager.addListener(channel);
  }

  public void requestCall(String peerId, Intent intent, long timeout) {
    // Posting makes startCall run on the handler's thread. The timeout becomes the auto-stop
    // delay.
    handler.post(() -> startCall(intent, timeout, peerId));
  }

  public boolean isInCall() {
    return activeCall != null;
  }

  public boolean isAutoStopped() {
    return autoStopped;
  }

  public void requestHangUp() {
    // Posting keeps the hang-up on the handler's thread, the same thread the notification and
    // auto-stop paths use.
    handler.post(() -> hangUp());
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;    // return binder for UI
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Orientation changes only reach the capture while a capturer exists, between onCallingOut and
    // releaseSession.
    if (screenCapturer != null) {
      screenCapturer.setOrientation(newConfig.orientation);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O, so the channel is created only there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel();
    }
    IntentFilter hangUpFilter = new IntentFilter();
    hangUpFilter.addAction(hangUpAction);
    // Registered here and unregistered in onDestroy.
    registerReceiver(hangUpReceiver, hangUpFilter);
  }

  @Override
  public void onDestroy() {
    // Hangs up a call that is still active when the service is destroyed.
    if (activeCall != null) {
      Log.w("TransmitterService", "Session not stopped.");
      activeCall.hangUp();
    }
    unregisterReceiver(hangUpReceiver);
    super.onDestroy();
  }
}
