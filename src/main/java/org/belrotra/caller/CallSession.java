/*
 * Runs one call with a single remote peer. start hands a RoomBuilder to a CallHandler, which
 * returns the Room, and a Timer hangs the call up with TIMEOUT if pick-up has not happened by the
 * deadline. Room, track and stats callbacks update shared fields (remote participant, one track
 * per kind, state and reason), and the dispatcher passes each event on to the app's EventListener
 * on the handler thread. Pick-up needs both answer and the peer's join. On room disconnect, fail
 * stops the timer, tells the StoppedListener, then reports the hang-up to the CallHandler and the
 * EventListener.
 */
package org.belrotra.caller;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.belrotra.media.CaptureConfig;
import org.belrotra.media.CaptureFactory;
import org.belrotra.media.KeyedSortable;
import org.belrotra.media.MediaConfig;
import org.belrotra.media.SwitchableSource;
import org.belrotra.media.TrackSink;
import org.belrotra.model.ConnectionInfo;
import org.belrotra.model.LocalAudioStats;
import org.belrotra.model.LocalVideoStats;
import org.belrotra.model.Participant;
import org.belrotra.model.RemoteAudioStats;
import org.belrotra.model.RemoteVideoStats;
import org.belrotra.model.Room;
import org.belrotra.model.Room.RoomBuilder;
import org.belrotra.model.TransportStats;
import org.belrotra.signaling.api.CallHandler;
import org.belrotra.signaling.api.SessionInfo;
import org.json.JSONObject;
import org.webrtc.ThreadUtils;

public abstract class CallSession {

    /**
     * Outcome carried by onHangUp; the session starts as HANG_UP, and every state other than
     * HANG_UP is also sent to the CallHandler as a reason.
     */
    public enum CallState {
        HANG_UP,
        /**
         * Hang-up due to an error.
         */
        ERROR,
        INACTIVE,
        CANCELED,
        /**
         * Operation timed out.
         */
        TIMEOUT,
        IN_PROGRESS,
        UNREACHABLE,
        INCOMPATIBLE,
    }

    /**
     * App-facing events; the dispatcher field implements this same interface and forwards each
     * call, on the handler thread, to the listener given to start.
     */
    public interface EventListener {

        void onHangUp(CallState state, String message);

        void onPickUp();

        void onRemoteAudio(TrackSink audioSink);

        void onRemoteData(KeyedSortable dataSource);

        void onRemoteVideo(SwitchableSource videoSource);

        void onConnectionChanged(@NonNull ConnectionInfo connection);

        void onLocalAudioStats(@NonNull LocalAudioStats stats);

        void onLocalVideoStats(@NonNull LocalVideoStats stats);

        void onRemoteAudioStats(@NonNull RemoteAudioStats stats);

        void onRemoteVideoStats(@NonNull RemoteVideoStats stats);

        void onTransportStats(@NonNull TransportStats stats);
    }

    /**
     * Called by fail just before the hang-up event is delivered, so the owner learns of the end
     * before the app does.
     */
    public interface StoppedListener {
        void onStopped();
    }

    /**
     * Receives events from the Room returned by startCall; only the participant whose name equals
     * peerId counts as the remote side.
     */
    private Room.RoomListener roomListener = new Room.RoomListener() {

        @Override
        public void onRoomConnected(Room room) {
            Log.d(TAG, "Room connected: " + room.getName());
        }

        @Override
        public void onRoomDisconnected(Room room, Throwable thrown) {
            Log.d(TAG, "Room disconnected: " + room.getName(), thrown);
            // Every disconnect, with or without a Throwable, ends the session through fail.
            fail(thrown);
        }

        @Override
        public void onParticipantJoined(Room room, Participant participant) {
            Log.d(TAG, "Participant joined: " + participant.getName());
            String error = null;
            // Only the expected peer is accepted, and only its first join; a repeat join or a
            // stranger is logged and otherwise ignored.
            if (peerId.equals(participant.getName())) {
                if (remoteParticipant == null) {
                    remoteParticipant = participant;
                    // Tracks the participant already has are attached here; tracks added later
                    // arrive through trackListener, which is registered right after.
                    for (SwitchableSource videoSource : participant.getVideoTracks()) {
                        attachVideoTrack(videoSource);
                    }
                    for (TrackSink audioSink : participant.getAudioTracks()) {
                        attachAudioTrack(audioSink);
                    }
                    participant.setTrackListener(trackListener);
                    participant.setStatsListener(statsListener);
                    // This is the remote half of pick-up; it completes pick-up if answer already
                    // ran.
                    tryPickUp();
                } else {
                    error = "Participant already joined: " + remoteParticipant.getName();
                }
            } else {
                error = "Unexpected participant: " + participant.getName();
            }
            if (error != null) {
                Log.w(TAG, error);
            }
        }

        @Override
        public void onParticipantRefused(Room room, Participant participant, Room.RefuseReason reason, String message) {
            Log.d(TAG, "Participant refused: " + participant.getName() + " => " + reason);
            if (peerId.equals(participant.getName())) {
                // Each RefuseReason maps to the CallState of the same name, and the message
                // becomes the hang-up reason that fail later reports.
                switch (reason) {
                    case UNREACHABLE:
                        setState(CallState.UNREACHABLE, message);
                        break;
                    case INCOMPATIBLE:
                        setState(CallState.INCOMPATIBLE, message);
                        break;
                    case ERROR:
                        setState(CallState.ERROR, message);
                        break;
                }
                room.disconnect();
            } else {
                Log.w(TAG, "Unexpected participant: " + participant.getName());
            }
        }

        @Override
        public void onParticipantLeft(Room room, Participant participant) {
            Log.d(TAG, "Participant left: " + participant.getName());
            String error = null;
            if (peerId.equals(participant.getName())) {
                // Only a joined peer can leave; the state becomes HANG_UP while hangUpReason keeps
                // whatever text it already holds.
                if (remoteParticipant != null) {
                    remoteParticipant = null;
                    setState(CallState.HANG_UP, hangUpReason); // Flush.
                    room.disconnect();
                } else {
                    error = "Participant not joined.";
                }
            } else {
                error = "Unexpected participant: " + participant.getName();
            }
            if (error != null) {
                Log.w(TAG, error);
            }
        }
    };

    /**
     * Registered on the remote participant after its first join; keeps at most one track of each
     * kind and reports only additions to the app.
     */
    private final Participant.TrackListener trackListener = new Participant.TrackListener() {
        @Override
        public void onAudioTrackAdded(@NonNull Participant participant, @NonNull TrackSink audioSink) {
            Log.d(TAG, "Audio track added: " + audioSink.getId());
            attachAudioTrack(audioSink);
        }

        @Override
        public void onDataTrackAdded(@NonNull Participant participant, @NonNull KeyedSortable dataSource) {
            Log.d(TAG, "Data track added: " + dataSource.getKey());
            // While a data track is held, a second one is logged and dropped, and the first stays
            // in use.
            if (remoteDataTrack != null) {
                Log.w(TAG, "Only one data track was expected.");
            } else {
                remoteDataTrack = dataSource;
                dispatcher.onRemoteData(remoteDataTrack);
            }
        }

        @Override
        public void onVideoTrackAdded(@NonNull Participant participant, @NonNull SwitchableSource videoSource) {
            Log.d(TAG, "Video track added: " + videoSource.getId());
            attachVideoTrack(videoSource);
        }

        @Override
        public void onAudioTrackRemoved(@NonNull Participant participant, @NonNull TrackSink audioSink) {
            Log.d(TAG, "Audio track removed: " + audioSink.getId());
            // The slot is cleared only for the very same object (identity, not equals); a removal
            // sends no event to the app.
            if (remoteAudioTrack != null && remoteAudioTrack == audioSink) {
                remoteAudioTrack = null;
            } else {
                Log.w(TAG, "Audio track never added.");
            }
        }

        @Override
        public void onDataTrackRemoved(@NonNull Participant participant, @NonNull KeyedSortable dataSource) {
            Log.d(TAG, "Data track removed: " + dataSource.getKey());
            if (remoteDataTrack != null && remoteDataTrack == dataSource) {
                remoteDataTrack = null;
            } else {
                Log.w(TAG, "Data channel never added.");
            }
        }

        @Override
        public void onVideoTrackRemoved(@NonNull Participant participant, @NonNull SwitchableSource videoSource) {
            Log.d(TAG, "Video track removed: " + videoSource.getId());
            if (remoteVideoTrack != null && remoteVideoTrack == videoSource) {
                remoteVideoTrack = null;
            } else {
                Log.w(TAG, "Video track never added.");
            }
        }
    };

    /**
     * Forwards each measurement to the app, dropping the participant and the config or track
     * arguments; the dispatcher posts all of these asynchronously.
     */
    private Participant.StatsListener statsListener = new Participant.StatsListener() {
        @Override
        public void onConnectionChanged(@NonNull Participant participant, @NonNull ConnectionInfo connection) {
            dispatcher.onConnectionChanged(connection);
        }

        @Override
        public void onLocalAudioStats(@NonNull Participant participant, @NonNull MediaConfig capability, @NonNull LocalAudioStats stats) {
            dispatcher.onLocalAudioStats(stats);
        }

        @Override
        public void onLocalVideoStats(@NonNull Participant participant, @NonNull CaptureConfig constraint, @NonNull LocalVideoStats stats) {
            dispatcher.onLocalVideoStats(stats);
        }

        @Override
        public void onRemoteAudioStats(@NonNull Participant participant, @NonNull TrackSink audioSink, @NonNull RemoteAudioStats stats) {
            dispatcher.onRemoteAudioStats(stats);
        }

        @Override
        public void onRemoteVideoStats(@NonNull Participant participant, @NonNull SwitchableSource videoSource, @NonNull RemoteVideoStats stats) {
            dispatcher.onRemoteVideoStats(stats);
        }

        @Override
        public void onTransportStats(@NonNull Participant participant, @NonNull TransportStats stats) {
            dispatcher.onTransportStats(stats);
        }
    };

    /**
     * Wraps eventListener so every event runs on the handler thread. Pick-up, track and hang-up
     * events run synchronously at the front of the queue, while connection and stats events are
     * only posted. The notify helpers read eventListener when the runnable runs, not when the
     * event is raised.
     */
    private EventListener dispatcher = new EventListener() {
        private void notifyPickUp() {
            eventListener.onPickUp();
        }

        private void notifyRemoteAudio(TrackSink audioSink) {
            eventListener.onRemoteAudio(audioSink);
        }

        private void notifyRemoteData(KeyedSortable dataSource) {
            eventListener.onRemoteData(dataSource);
        }

        private void notifyRemoteVideo(SwitchableSource videoSource) {
            eventListener.onRemoteVideo(videoSource);
        }

        private void notifyConnectionChanged(ConnectionInfo connection) {
            eventListener.onConnectionChanged(connection);
        }

        private void notifyLocalAudioStats(LocalAudioStats stats) {
            eventListener.onLocalAudioStats(stats);
        }

        private void notifyLocalVideoStats(LocalVideoStats stats) {
            eventListener.onLocalVideoStats(stats);
        }

        private void notifyRemoteAudioStats(RemoteAudioStats stats) {
            eventListener.onRemoteAudioStats(stats);
        }

        private void notifyRemoteVideoStats(RemoteVideoStats stats) {
            eventListener.onRemoteVideoStats(stats);
        }

        private void notifyTransportStats(TransportStats stats) {
            eventListener.onTransportStats(stats);
        }

        private void notifyHangUp(CallState state, String message) {
            eventListener.onHangUp(state, message);
        }

        @Override
        public void onPickUp() {
            // Synchronous, so the caller waits until the app has handled pick-up.
            dispatchEvent("onPickUp", false, () -> notifyPickUp());
        }

        @Override
        public void onRemoteAudio(TrackSink audioSink) {
            dispatchEvent("onRemoteAudio", false, () -> notifyRemoteAudio(audioSink));
        }

        @Override
        public void onRemoteData(KeyedSortable dataSource) {
            dispatchEvent("onRemoteData", false, () -> notifyRemoteData(dataSource));
        }

        @Override
        public void onRemoteVideo(SwitchableSource videoSource) {
            dispatchEvent("onRemoteVideo", false, () -> notifyRemoteVideo(videoSource));
        }

        @Override
        public void onConnectionChanged(@NonNull ConnectionInfo connection) {
            // Posted, so the caller does not wait, and an exception the app throws here is not
            // caught by dispatchEvent.
            dispatchEvent("onConnectionChanged", true, () -> notifyConnectionChanged(connection));
        }

        @Override
        public void onLocalAudioStats(@NonNull LocalAudioStats stats) {
            dispatchEvent("onLocalAudioStats", true, () -> notifyLocalAudioStats(stats));
        }

        @Override
        public void onLocalVideoStats(@NonNull LocalVideoStats stats) {
            dispatchEvent("onLocalVideoStats", true, () -> notifyLocalVideoStats(stats));
        }

        @Override
        public void onRemoteAudioStats(@NonNull RemoteAudioStats stats) {
            dispatchEvent("onRemoteAudioStats", true, () -> notifyRemoteAudioStats(stats));
        }

        @Override
        public void onRemoteVideoStats(@NonNull RemoteVideoStats stats) {
            dispatchEvent("onRemoteVideoStats", true, () -> notifyRemoteVideoStats(stats));
        }

        @Override
        public void onTransportStats(@NonNull TransportStats stats) {
            dispatchEvent("onTransportStats", true, () -> notifyTransportStats(stats));
        }

        @Override
        public void onHangUp(CallState state, String message) {
            // For HANG_UP the CallHandler gets null data; any other state is sent as its name,
            // e.g. TIMEOUT gives {"reason":"TIMEOUT"}. If building the object fails, the error is
            // logged and the CallHandler is still called.
            JSONObject data = null;
            try {
                switch (state) {
                    case HANG_UP: // No reason for non-error events.
                        break;

                    default:
                        data = new JSONObject();
                        data.put("reason", state.name());
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to prepare error data.", e);
            }
            // Called on the current thread, outside dispatchEvent, and always before the app's
            // onHangUp.
            callHandler.onHangUp(config, data);
            dispatchEvent("onHangUp", false, () -> notifyHangUp(state, message));
        }
    };

    private static final String TAG = "CallSession";

    /**
     * Thread for start, the timeout and every dispatched event; set once in the constructor.
     */
    protected Handler handler;

    /**
     * Outcome for the next hang-up report; starts as HANG_UP and is changed only by setState.
     */
    private CallState state = CallState.HANG_UP;
    private EventListener eventListener;

    private SessionInfo config;

    private String peerId;
    private Participant remoteParticipant;

    /**
     * Text sent with the hang-up event; always set together with state by setState.
     */
    private String hangUpReason;

    /**
     * Local half of pick-up; set once by answer and never cleared.
     */
    private boolean answered;
    /**
     * Each remote track slot holds at most one track; it is set on add and cleared only when that
     * same object is removed.
     */
    private SwitchableSource remoteVideoTrack;
    private TrackSink remoteAudioTrack;
    private KeyedSortable remoteDataTrack;
    private CallHandler callHandler;
    /**
     * Absolute time at which an unanswered call times out; java.util.Timer runs the task at once
     * if this time has already passed.
     */
    private Date deadline;
    /**
     * Non-null only while pick-up is pending; created in doStart and cleared by pick-up or fail,
     * which also turns tryPickUp into a no-op afterwards.
     */
    private Timer timer;
    private StoppedListener stoppedListener;
    /**
     * Non-null from doStart until hangUp; also serves as the started flag for doStart, hangUp and
     * isStarted.
     */
    private Room room;

    /**
     * Stores settings only; nothing runs until start.
     */
    public CallSession(Handler handler, SessionInfo config, String peerId, Date deadline, StoppedListener stoppedListener) {
        this.handler = handler;
        this.config = config;
        this.peerId = peerId;
        this.deadline = deadline;
        this.stoppedListener = stoppedListener;
    }

    /**
     * Synchronous events use webrtc ThreadUtils, which runs the runnable at the front of the
     * handler's queue and blocks until it finishes (directly, if already on that thread). An
     * exception from the app then surfaces here and is logged instead of reaching the room or
     * timer code.
     */
    private void dispatchEvent(String event, boolean async, Runnable runnable) {
        try {
            if (!async) {
                Log.d(TAG, "Dispatching event: " + event);
                ThreadUtils.invokeAtFrontUninterruptibly(handler, runnable);
            } else {
                handler.post(runnable);
            }
        } catch (Exception e) {
            Log.e(TAG, "Callback failed to handle event.", e);
        }
    }

    /**
     * Ends the session; reached from onRoomDisconnected. The timer is canceled first so a late
     * timeout cannot call hangUp afterwards. With a Throwable, the state becomes ERROR with its
     * message; without one, the state set earlier is reported as is, e.g. TIMEOUT set by hangUp
     * from the timer.
     */
    private void fail(Throwable thrown) {
        if (timer != null) {
            Log.d(TAG, "Canceling timer...");
            timer.cancel();
            timer = null;
        }
        Log.d(TAG, "Firing hang up...");
        if (thrown != null) {
            setState(CallState.ERROR, thrown.getMessage());
        }
        // The owner is told first; the hang-up event follows, delivered synchronously on the
        // handler thread.
        stoppedListener.onStopped();
        // Make sure always in the front.
        dispatcher.onHangUp(state, hangUpReason);
    }

    /**
     * Keeps only the first audio track and reports it at once; later ones are logged and dropped
     * until a removal clears the slot.
     */
    private void attachAudioTrack(TrackSink audioSink) {
        if (remoteAudioTrack != null) {
            Log.w(TAG, "Only one audio track was expected.");
        } else {
            remoteAudioTrack = audioSink;
            dispatcher.onRemoteAudio(remoteAudioTrack);
        }
    }

    /**
     * Same single-slot rule as attachAudioTrack, for video.
     */
    private void attachVideoTrack(SwitchableSource videoSource) {
        if (remoteVideoTrack != null) {
            Log.w(TAG, "Only one video track was expected.");
        } else {
            remoteVideoTrack = videoSource;
            dispatcher.onRemoteVideo(remoteVideoTrack);
        }
    }

    /**
     * Runs on the handler thread through start and is ignored while a room exists. The Timer task
     * runs on the Timer's own thread, so it only posts the timeout, and hangUp then runs on the
     * handler thread.
     */
    private void doStart(EventListener eventListener, CallHandler callHandler,
                         RoomBuilder roomBuilder, CaptureFactory preferredFactory) {
        if (room != null) {
            Log.w(TAG, "Already started");
            return;
        }
        // Both listeners are stored before the timer and startCall, since events from either use
        // them through the dispatcher.
        this.eventListener = eventListener;
        Log.d(TAG, "Starting session: " + getName());
        this.callHandler = callHandler;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            private void onTimedOut() {
                Log.d(TAG, "Stopping due to timed out: " + deadline.getTime());
                hangUp(CallState.TIMEOUT, null);
            }
            @Override
            public void run() {
                handler.post(() -> onTimedOut());
            }
        }, deadline);
        // The room is named after the config's server URL and gets the config's ICE servers before
        // the builder is handed over.
        roomBuilder.setName(config.getServerUrl()).addIceServers(config.getIceServers());
        room = callHandler.startCall(preferredFactory, config, roomBuilder, roomListener);
    }

    /**
     * State and reason are always set as a pair; passing the current hangUpReason changes the
     * state but keeps the text.
     */
    private void setState(CallState state, String message) {
        this.state = state;
        this.hangUpReason = message;
    }

    /**
     * Pick-up needs both the local answer and the remote join, in either order, while the timeout
     * still runs (fail has not ended the session); the timeout is canceled first.
     */
    private void tryPickUp() {
        // Because timer is nulled right after this check, the pick-up event fires at most once.
        if (answered && remoteParticipant != null && timer != null) {
            Log.d(TAG, "Picked-up: " + getName());
            timer.cancel();
            timer = null;
            dispatcher.onPickUp();
        }
    }

    /**
     * Session id from the config; used in log lines.
     */
    public String getName() {
        return config.getSessionId();
    }

    /**
     * Blocks the caller until doStart has run on the handler thread; note that the argument order
     * differs from doStart's.
     */
    public void start(CallHandler callHandler, CaptureFactory preferredFactory, RoomBuilder roomBuilder, EventListener eventListener) {
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> doStart(eventListener, callHandler, roomBuilder, preferredFactory));
    }

    /**
     * Also called by the timeout. Stores the outcome for fail to report, then disconnects; nulling
     * room makes a second call only log. The hang-up event is not sent from here.
     */
    void hangUp(CallState state, String message) {
        if (room == null) {
            Log.w(TAG, "Not started");
            return;
        }
        setState(state, message);
        Log.d(TAG, "Disconnecting room...");
        room.disconnect();
        room = null;
    }

    boolean isAnswered() {
        return answered;
    }

    boolean isStarted() {
        return room != null;
    }

    /**
     * A repeat call only logs. Completes pick-up if the peer has already joined and the timer is
     * still running.
     */
    void answer() {
        if (answered) {
            Log.w(TAG, "Already answered");
        } else {
            answered = true;
            tryPickUp();
        }
    }

}
