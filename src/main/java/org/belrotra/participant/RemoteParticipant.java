/*
 * Manages one WebRTC peer connection to a single remote peer. It builds the connection from room
 * settings, runs the offer/answer and ICE candidate exchange through JSON signaling messages
 * handed to a SessionListener, and turns incoming streams and data channels into track objects
 * reported to a TrackListener. Peer-connection and SDP callbacks and timer ticks are reposted onto
 * the Android Handler's thread and are skipped there once stop has disposed the connection. The
 * owner sets the session listener, calls start, feeds peer messages to handleSignal and finally
 * calls stop. While a StatsListener is set, a once-per-second timer pulls a stats report and turns
 * it into per-track, transport and route events.
 */
package org.belrotra.participant;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

import org.belrotra.DataEnvelope;
import org.belrotra.capture.LocalAudioTrack;
import org.belrotra.capture.RemoteAudioTrack;
import org.belrotra.capture.LocalMediaTrack;
import org.belrotra.capture.EventSource;
import org.belrotra.capture.NullEventSource;
import org.belrotra.capture.HandlerEventSource;
import org.belrotra.capture.TrackStats;
import org.belrotra.capture.LocalVideoTrack;
import org.belrotra.json.JsonSignal;
import org.belrotra.json.SdpRewriter;
import org.belrotra.media.AudioCodec;
import org.belrotra.media.CaptureConfig;
import org.belrotra.media.KeyedSortable;
import org.belrotra.media.MediaConfig;
import org.belrotra.media.SwitchableSource;
import org.belrotra.media.TrackSink;
import org.belrotra.media.VideoCodec;
import org.belrotra.model.ConnectionInfo;
import org.belrotra.model.LocalAudioStats;
import org.belrotra.model.LocalVideoStats;
import org.belrotra.model.Participant;
import org.belrotra.model.RemoteAudioStats;
import org.belrotra.model.RemoteVideoStats;
import org.belrotra.model.Room;
import org.belrotra.model.TransportStats;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoTrack;

/**
 * Each instance has a fixed role. When offerer is true this side creates the offer in start;
 * otherwise it waits for an offer in handleSignal. The constructor already creates the peer
 * connection and adds every local track and data channel.
 */
public class RemoteParticipant implements Participant {
    private static final String TAG = "RemoteParticipant";
    /**
     * Thread where observer callbacks, timer work, stats reports and listener notifications run.
     * setTrackListener and the track getters block until their task has run here.
     */
    private final Handler handler;
    private final PeerConnectionFactory peerConnectionFactory;
    /**
     * Role in the offer/answer exchange. handleSignal refuses an offer when true and an answer
     * when false, and onSdpApplied uses it to tell whether the description just applied was local
     * or remote.
     */
    private final boolean offerer;
    /**
     * Codec lists passed to SdpRewriter for each locally created description before it is applied.
     */
    private final VideoCodec[] videoCodecs;
    private final AudioCodec[] audioCodecs;
    /**
     * Read in the constructor for ICE servers, receive flags, local audio and video tracks and
     * data track descriptors. sendSdp also embeds it in the offer message.
     */
    private final Room.RoomBuilder settings;
    private final String id;
    /**
     * Remote candidate additions and removals that arrived before a remote description was set.
     * They are kept in arrival order and replayed by flushPendingCandidates.
     */
    private List<PendingCandidate> pendingCandidates = new ArrayList<>();
    /**
     * Remote video tracks in arrival order, exposed by getVideoTracks. videoTrackMap holds the
     * same objects keyed by WebRTC track id, so removal and stats can find them.
     */
    private List<SwitchableSource> remoteVideoTracks = new ArrayList<>();
    private Map<String,TrackStats> videoTrackMap = new TreeMap<>();
    /**
     * Same pairing for audio: an ordered list for getAudioTracks and a map by WebRTC track id for
     * removal and stats lookups.
     */
    private List<TrackSink> remoteAudioTracks = new ArrayList<>();
    private Map<String,RemoteAudioTrack> audioTrackMap = new TreeMap<>();
    /**
     * Event sources of bound data tracks, added in DataTrackBinding.bind and removed in unbind.
     */
    private List<KeyedSortable> dataTrackList = new ArrayList<>();
    /**
     * Local senders keyed by local track id, which createConnection also uses as the stream id.
     * handleStats looks up outbound stats by trackIdentifier in these keys.
     */
    private Map<String,SenderBinding<LocalVideoTrack>> videoBindings = new TreeMap<>();
    private Map<String,SenderBinding<LocalAudioTrack>> audioBindings = new TreeMap<>();
    /**
     * Keyed by data track key, which is also the label of the locally created channel.
     * handleDataChannel finds the binding for an incoming channel by its label.
     */
    private Map<String,DataTrackBinding> dataBindings = new TreeMap<>();
    private SessionListener sessionListener;
    private TrackListener trackListener;
    private StatsListener statsListener;
    /**
     * Holds the one-shot start timeout first. After ICE connects from CHECKING it holds an idle
     * periodic timer instead. stop cancels whichever is present.
     */
    private Timer timeoutTimer;
    /**
     * Non-null only while a StatsListener is set; it ticks once per second.
     */
    private Timer statsTimer;
    private PeerConnection.RTCConfiguration rtcConfig;
    private MediaConstraints mediaConstraints;
    private PeerConnection peerConnection;
    /**
     * Candidate pair id from the previous stats report. A different id in a later report triggers
     * a connection-changed event.
     */
    private String selectedCandidatePairId;
    /**
     * Receives the results of createOffer, createAnswer and both setLocalDescription and
     * setRemoteDescription. Each result is reposted through postEvent, so none runs after stop.
     */
    private SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess( final SessionDescription sessionDescription ) {
            postEvent( "onCreateSuccess", () -> setLocalSdp( sessionDescription ) );
        }

        @Override
        public void onSetSuccess() {
            // This one callback serves both local and remote description sets; onSdpApplied works
            // out which one finished from the role and the descriptions present.
            postEvent( "onSetSuccess", () -> onSdpApplied() );
        }

        @Override
        public void onCreateFailure( final String error ) {
            postEvent( "onCreateFailure", () -> reportCreateFailure( error ) );
        }

        @Override
        public void onSetFailure( final String error ) {
            postEvent( "onSetFailure", () -> reportSetFailure( error ) );
        }

        // Only the first created description is taken. A second creation after the local
        // description exists reports an error instead of replacing it.
        private void setLocalSdp( final SessionDescription sdp ) {
            boolean hasLocalDescription = peerConnection.getLocalDescription() != null;

            if( hasLocalDescription ) {
                sessionListener.onError( new RuntimeException( "SDP created for multiple times." ) );
                return;
            }

            // The created SDP is rewritten with the configured video and audio codecs before
            // it is applied, so the description sent to the peer is the rewritten one.
            final String transformedSdp = SdpRewriter.rewrite( sdp.description, videoCodecs, audioCodecs );
            // The original type, offer or answer, is kept; only the SDP text is replaced.
            final SessionDescription corrected = new SessionDescription( sdp.type, transformedSdp );
            Log.d( TAG, "Setting local SDP from " + corrected.type );
            // Applying it reuses this observer, so the next onSetSuccess reaches onSdpApplied with
            // the local description now set.
            peerConnection.setLocalDescription( sdpObserver, corrected );
        }

        // For the offerer, a missing remote description means the local offer was just set, so it
        // is sent. For the answerer, a missing local description means the remote offer was just
        // set. Queued candidates are flushed only on the remote-description paths, because
        // handleSignal queues them until a remote description exists.
        private void onSdpApplied() {
            if( offerer ) {
                boolean isAnswer = peerConnection.getRemoteDescription() != null;

                if( isAnswer ) {
                    Log.d( TAG, "Remote answer applied." );
                }
                else {
                    Log.d( TAG, "Local offer applied." );
                    sendSdp( peerConnection.getLocalDescription() );
                    return;
                }
            }
            else {
                // handleSignal sets the remote offer before calling createAnswer, so for the
                // answerer a missing local description can only mean the offer was the one just
                // applied.
                boolean isOffer = peerConnection.getLocalDescription() == null;

                if( isOffer ) {
                    Log.d( TAG, "Remote offer applied." );
                }
                else {
                    Log.d( TAG, "Local answer applied." );
                    sendSdp( peerConnection.getLocalDescription() );
                    return;
                }
            }

            // Flush pending candidates.
            flushPendingCandidates();
        }

        // Creating a description fails as an error. Failing to apply one (reportSetFailure) is
        // reported as incompatible and passes on the WebRTC error text.
        private void reportCreateFailure( final String error ) {
            sessionListener.onError( new RuntimeException( "Failed to create SDP: " + error ) );
        }

        private void reportSetFailure( final String error ) {
            sessionListener.onIncompatible( error );
        }
    };
    /**
     * Callbacks that change state are reposted via postEvent. Signaling, gathering and receiving
     * changes are only logged on the thread that delivers them.
     */
    private PeerConnection.Observer peerObserver = new PeerConnection.Observer() {
        // Previous ICE connection state, null until the first change. CONNECTED and FAILED are
        // judged by the state they came from.
        PeerConnection.IceConnectionState lastIceState;

        @Override
        public void onIceCandidate( final IceCandidate candidate ) {
            postEvent( "onIceCandidate", () -> handleIceCandidate( candidate ) );
        }

        @Override
        public void onIceCandidatesRemoved( final IceCandidate[] candidates ) {
            postEvent( "onIceCandidatesRemoved", () -> handleIceCandidatesRemoved( candidates ) );
        }

        @Override
        public void onAddStream( final MediaStream mediaStream ) {
            // Remote media enters this object through onAddStream; onAddTrack below only logs.
            postEvent( "onAddStream", () -> handleAddStream( mediaStream ) );
        }

        @Override
        public void onRemoveStream( final MediaStream mediaStream ) {
            postEvent( "onRemoveStream", () -> handleRemoveStream( mediaStream ) );
        }

        @Override
        public void onDataChannel( final DataChannel dataChannel ) {
            postEvent( "onDataChannel", () -> handleDataChannel( dataChannel ) );
        }

        @Override
        public void onRenegotiationNeeded() {
            postEvent( "onRenegotiationNeeded", () -> renegotiationNotSupported() );
        }

        @Override
        public void onSignalingChange( final PeerConnection.SignalingState newState ) {
            Log.d( TAG, "SignalingState: " + newState );
        }

        @Override
        public void onIceGatheringChange( final PeerConnection.IceGatheringState newState ) {
            Log.d( TAG, "IceGatheringState: " + newState );
        }

        @Override
        public void onIceConnectionReceivingChange( final boolean receiving ) {
            Log.d( TAG, "IceConnectionReceiving changed to " + receiving );
        }

        @Override
        public void onAddTrack( final RtpReceiver receiver, final MediaStream[] mediaStreams ) {
            postEvent( "onAddTrack", () -> logAddTrack( receiver, mediaStreams ) );
        }

        @Override
        public void onIceConnectionChange( final PeerConnection.IceConnectionState newState ) {
            postEvent( "onIceConnectionChange", () -> handleIceConnectionState( newState ) );
        }

        // Renegotiation requests are only logged, so no new offer is created for changes after the
        // first exchange.
        private void renegotiationNotSupported() {
            Log.w( TAG, "Re-negotiation was not yet supported." );
        }

        private void logAddTrack(
            final RtpReceiver receiver,
            final MediaStream[] mediaStreams
        ) {
            Log.d( TAG, "On add track: receiver=" + receiver.id() + ", track=" + receiver.track().id() + ", num_streams=" + mediaStreams.length );
        }

        private void handleIceCandidate( final IceCandidate candidate ) {
            Log.d( TAG, "ICE candidate: " + candidate.sdp );
            // Each local candidate is sent as its own message as soon as it is reported. With
            // continual gathering set in applyIceServers, this can keep happening after the
            // connection is up.
            sendCandidate( candidate );
        }

        private void handleIceCandidatesRemoved( final IceCandidate[] candidates ) {
            Log.d( TAG, "ICE candidate removed: " + candidates.length );
            // Sent as one remove-candidates message, the same shape that handleSignal accepts from
            // the peer.
            sendCandidatesRemoval( candidates );
        }

        // Only a CHECKING to CONNECTED transition cancels the start timeout, couples local senders
        // and reports onReady. For example, the sequence CHECKING, CONNECTED, DISCONNECTED,
        // CONNECTED fires onReady once, because the second CONNECTED follows DISCONNECTED.
        private void handleIceConnectionState( final PeerConnection.IceConnectionState newState ) {
            Log.d( TAG, "IceConnectionState: " + newState );

            if( newState == PeerConnection.IceConnectionState.CONNECTED ) {
                if( lastIceState == PeerConnection.IceConnectionState.CHECKING ) {
                    if( timeoutTimer != null ) {
                        timeoutTimer.cancel();
                    }

                    // Replace the timeout timer with an idle periodic one.
                    timeoutTimer = new Timer();
                    timeoutTimer.scheduleAtFixedRate( new TimerTask() {
                        @Override
                        public void run() {
                        }
                    }, 30 * 1000, 30 * 1000 );

                    Log.d( TAG, "Coupling audio tracks..." );
                    // Audio senders are coupled before video ones. Each binding hands its
                    // RtpSender to its local track.
                    for( SenderBinding<LocalAudioTrack> binding : audioBindings.values() ) {
                        binding.couple();
                    }

                    Log.d( TAG, "Coupling video tracks..." );
                    for( SenderBinding<LocalVideoTrack> binding : videoBindings.values() ) {
                        binding.couple();
                    }

                    // Reported only after both kinds of sender are coupled and the timeout is
                    // gone.
                    sessionListener.onReady();
                }
            }
            else if( newState == PeerConnection.IceConnectionState.DISCONNECTED ) {
                Log.w( TAG, "ICE disconnected." );
            }
            else if( newState == PeerConnection.IceConnectionState.FAILED ) {
                Log.w( TAG, "ICE failed." );

                // A failure directly from CHECKING reports onUnreachable, while a failure from any
                // other state reports onFailed.
                if( lastIceState == PeerConnection.IceConnectionState.CHECKING ) {
                    sessionListener.onUnreachable();
                }
                else {
                    sessionListener.onFailed();
                }
            }

            // Updated on every state, including states with no branch above, so the next
            // transition compares against the latest one.
            lastIceState = newState;
        }

        // Looks up each track of the removed stream by its WebRTC id. Tracks that were never
        // added, such as those from a stream that handleAddStream refused, are not found and
        // produce no event.
        private void handleRemoveStream( final MediaStream stream ) {
            Log.d( TAG, "On remove stream: " + stream.getId() );

            for( AudioTrack track : stream.audioTracks ) {
                RemoteAudioTrack trackStats = audioTrackMap.remove( track.id() );

                if( trackStats != null ) {
                    // The track is removed from both the list and the map before listeners hear of
                    // it, so getAudioTracks no longer returns it.
                    remoteAudioTracks.remove( trackStats );
                    trackEventDispatcher.onAudioTrackRemoved( RemoteParticipant.this, trackStats );
                }
            }

            for( VideoTrack track : stream.videoTracks ) {
                TrackStats trackStats = videoTrackMap.remove( track.id() );

                if( trackStats != null ) {
                    remoteVideoTracks.remove( trackStats );
                    trackEventDispatcher.onVideoTrackRemoved( RemoteParticipant.this, trackStats );
                }
            }
        }

        // Binds an incoming data channel to its data track.
        private void handleDataChannel( DataChannel channel ) {
            // A channel is accepted only if it carries the data track protocol and its label
            // matches a data track created in createConnection. Otherwise it is only logged and
            // left unbound.
            if( "belrotra:dataTrack".equals( channel.protocol() ) ) {
                DataTrackBinding binding = dataBindings.get( channel.label() );

                if( binding == null ) {
                    Log.w( TAG, "Unexpected data channel: " + channel.label() );
                    return;
                }

                binding.bind( channel );
            }
            else {
                Log.w( TAG, "Unexpected data channel protocol: " + channel.protocol() );
            }
        }

        // A stream is accepted only if it carries exactly one track of exactly one kind. The
        // stream id becomes the track's name and the WebRTC track id becomes its key. For example,
        // a stream with one audio and one video track, or with two audio tracks, falls to the
        // warning branch and adds nothing.
        private void handleAddStream( final MediaStream stream ) {
            if( stream.videoTracks.isEmpty() && stream.audioTracks.size() == 1 ) {
                AudioTrack track = stream.audioTracks.get( 0 );
                String name = stream.getId();

                // A track id already present is not added again, so a repeated stream event yields
                // one track and one added notification.
                if( !audioTrackMap.containsKey( track.id() ) ) {
                    Log.d( TAG, "Adding remote audio track: " + name + " (" + track.id() + ")" );
                    RemoteAudioTrack trackStats = new RemoteAudioTrack( name, track );
                    remoteAudioTracks.add( trackStats );
                    audioTrackMap.put( track.id(), trackStats );
                    trackEventDispatcher.onAudioTrackAdded( RemoteParticipant.this, trackStats );
                }
                else {
                    Log.w( TAG, "Audio track exists: " + name + " (" + track.id() + ")" );
                }
            }
            else if( stream.audioTracks.isEmpty() && stream.videoTracks.size() == 1 ) {
                VideoTrack track = stream.videoTracks.get( 0 );
                String name = stream.getId();

                if( !videoTrackMap.containsKey( track.id() ) ) {
                    Log.d( TAG, "Adding remote video track: " + name + " (" + track.id() + ")" );
                    TrackStats trackStats = new TrackStats( name, track );
                    remoteVideoTracks.add( trackStats );
                    videoTrackMap.put( track.id(), trackStats );
                    trackEventDispatcher.onVideoTrackAdded( RemoteParticipant.this, trackStats );
                }
                else {
                    Log.w( TAG, "Video track exists: " + name + " (" + track.id() + ")" );
                }
            }
            else {
                Log.w( TAG, "Unexpected number of tracks: stream=" + stream.getId() + ", audio=" + stream.audioTracks.size() + ", video=" + stream.videoTracks.size() );
            }
        }
    };
    /**
     * Wraps trackListener so that each notification runs on the handler thread ahead of queued
     * work, and the caller blocks until it finishes. Nothing happens if no listener is set when
     * the event occurs.
     */
    private TrackListener trackEventDispatcher = new TrackListener() {
        private void dispatch( String event, Runnable task ) {
            if( trackListener == null ) {
                // no need to dispatch
                return;
            }
            try {
                Log.d( TAG, "Dispatching event: " + event );
                ThreadUtils.invokeAtFrontUninterruptibly( handler, task );
            }
            catch( Exception ex ) {
                // Exceptions from the dispatch are logged and swallowed, so one failing listener
                // call does not abort the caller, for example the removal loops in stop.
                Log.e( TAG, "Failed to dispatch event.", ex );
            }
        }

        @Override
        public void onAudioTrackAdded( @NonNull Participant participant, @NonNull TrackSink track ) {
            dispatch( "onAudioTrackAdded", () -> notifyAudioTrackAdded( participant, track ) );
        }

        @Override
        public void onDataTrackAdded( @NonNull Participant participant, @NonNull KeyedSortable track ) {
            dispatch( "onDataTrackAdded", () -> notifyDataTrackAdded( participant, track ) );
        }

        @Override
        public void onVideoTrackAdded( @NonNull Participant participant, @NonNull SwitchableSource track ) {
            dispatch( "onVideoTrackAdded", () -> notifyVideoTrackAdded( participant, track ) );
        }

        @Override
        public void onAudioTrackRemoved( @NonNull Participant participant, @NonNull TrackSink track ) {
            dispatch( "onAudioTrackRemoved", () -> notifyAudioTrackRemoved( participant, track ) );
        }

        @Override
        public void onDataTrackRemoved( @NonNull Participant participant, @NonNull KeyedSortable track ) {
            dispatch( "onDataTrackRemoved", () -> notifyDataTrackRemoved( participant, track ) );
        }

        @Override
        public void onVideoTrackRemoved( @NonNull Participant participant, @NonNull SwitchableSource track ) {
            dispatch( "onVideoTrackRemoved", () -> notifyVideoTrackRemoved( participant, track ) );
        }

        private void notifyAudioTrackAdded( Participant participant, TrackSink track ) {
            trackListener.onAudioTrackAdded( participant, track );
        }

        private void notifyDataTrackAdded( Participant participant, KeyedSortable track ) {
            trackListener.onDataTrackAdded( participant, track );
        }

        private void notifyVideoTrackAdded( Participant participant, SwitchableSource track ) {
            trackListener.onVideoTrackAdded( participant, track );
        }

        private void notifyAudioTrackRemoved( Participant participant, TrackSink track ) {
            trackListener.onAudioTrackRemoved( participant, track );
        }

        private void notifyDataTrackRemoved( Participant participant, KeyedSortable track ) {
            trackListener.onDataTrackRemoved( participant, track );
        }

        private void notifyVideoTrackRemoved( Participant participant, SwitchableSource track ) {
            trackListener.onVideoTrackRemoved( participant, track );
        }
    };
    /**
     * Unlike track events, stats are queued with handler.post and not awaited, so handleStats is
     * not held up by the listener. Nothing is queued while no StatsListener is set.
     */
    private StatsListener statsEventDispatcher = new StatsListener() {
        private void postStats( String event, Runnable task ) {
            if( statsListener == null ) {
                // no need to dispatch
                return;
            }
            try {
                handler.post( task );
            }
            catch( Exception ex ) {
                Log.e( TAG, "Failed to dispatch stats.", ex );
            }
        }

        @Override
        public void onLocalAudioStats( @NonNull Participant participant, @NonNull MediaConfig track, @NonNull LocalAudioStats stats ) {
            postStats( "onLocalAudioStats", () -> dispatchLocalAudioStats( participant, track, stats ) );
        }

        @Override
        public void onLocalVideoStats( @NonNull Participant participant, @NonNull CaptureConfig track, @NonNull LocalVideoStats stats ) {
            postStats( "onLocalVideoStats", () -> dispatchLocalVideoStats( participant, track, stats ) );
        }

        @Override
        public void onRemoteAudioStats( @NonNull Participant participant, @NonNull TrackSink track, @NonNull RemoteAudioStats stats ) {
            postStats( "onRemoteAudioStats", () -> dispatchRemoteAudioStats( participant, track, stats ) );
        }

        @Override
        public void onRemoteVideoStats( @NonNull Participant participant, @NonNull SwitchableSource track, @NonNull RemoteVideoStats stats ) {
            postStats( "onRemoteVideoStats", () -> dispatchRemoteVideoStats( participant, track, stats ) );
        }

        // The session listener is called directly, even without a StatsListener. The stats
        // listener gets its copy later through the handler queue.
        @Override
        public void onConnectionChanged( @NonNull Participant participant, @NonNull ConnectionInfo info ) {
            // Notify the session listener.
            sessionListener.onConnectionChanged( info );
            postStats( "onConnectionChanged", () -> dispatchConnectionChanged( participant, info ) );
        }

        @Override
        public void onTransportStats( @NonNull Participant participant, @NonNull TransportStats stats ) {
            postStats( "onTransportStats", () -> dispatchTransportStats( participant, stats ) );
        }

        private void dispatchLocalAudioStats( Participant participant, MediaConfig track, LocalAudioStats stats ) {
            statsListener.onLocalAudioStats( participant, track, stats );
        }

        private void dispatchLocalVideoStats( Participant participant, CaptureConfig track, LocalVideoStats stats ) {
            statsListener.onLocalVideoStats( participant, track, stats );
        }

        private void dispatchRemoteAudioStats( Participant participant, TrackSink track, RemoteAudioStats stats ) {
            statsListener.onRemoteAudioStats( participant, track, stats );
        }

        private void dispatchRemoteVideoStats( Participant participant, SwitchableSource track, RemoteVideoStats stats ) {
            statsListener.onRemoteVideoStats( participant, track, stats );
        }

        private void dispatchConnectionChanged( Participant participant, ConnectionInfo info ) {
            statsListener.onConnectionChanged( participant, info );
        }

        private void dispatchTransportStats( Participant participant, TransportStats stats ) {
            statsListener.onTransportStats( participant, stats );
        }
    };
    /**
     * Transport byte totals from the previous report, null until the first one. handleStats uses
     * them to report per-interval deltas.
     */
    private BigInteger lastBytesSent = null;
    private BigInteger lastBytesReceived = null;

    /**
     * The order matters. applyIceServers builds rtcConfig and mediaConstraints, which
     * createConnection then uses for the peer connection and start uses for the offer. The
     * connection and local senders exist after construction, but nothing is negotiated until start
     * or an incoming offer.
     */
    public RemoteParticipant(
        @NonNull Handler handler,
        @NonNull PeerConnectionFactory peerConnectionFactory,
        boolean offerer,
        @NonNull VideoCodec[] videoCodecs,
        @NonNull AudioCodec[] audioCodecs,
        @NonNull Room.RoomBuilder settings,
        @NonNull String name
    ) {
        super();
        this.handler = handler;
        this.peerConnectionFactory = peerConnectionFactory;
        this.offerer = offerer;
        this.videoCodecs = videoCodecs;
        this.audioCodecs = audioCodecs;
        this.settings = settings;
        this.id = name;

        applyIceServers( settings.getIceServers() );

        createConnection();
    }

    @Override
    public String getName() {
        return id;
    }

    /**
     * Must be set before start or handleSignal, because many paths call sessionListener without a
     * null check.
     */
    void setSessionListener( SessionListener listener ) {
        this.sessionListener = listener;
    }

    @Override
    public void setTrackListener( @Nullable TrackListener listener ) {
        // Runs on the handler thread and returns only after the listener is stored, so events
        // dispatched afterwards see it.
        ThreadUtils.invokeAtFrontUninterruptibly( handler, () -> applyTrackListener( listener ) );
    }

    @Override
    public void setStatsListener( @Nullable StatsListener listener ) {
        // Posted without waiting; the new listener and the start or stop of the stats timer take
        // effect when the posted task runs.
        handler.post( () -> applyStatsListener( listener ) );
    }

    @Override
    public List<SwitchableSource> getVideoTracks() {
        // Reads the list on the handler thread and returns an unmodifiable view of the live list,
        // so later additions and removals show through it.
        return (List<SwitchableSource>)ThreadUtils.invokeAtFrontUninterruptibly( handler, () -> unmodifiableVideoTracks() );
    }

    @Override
    public List<TrackSink> getAudioTracks() {
        return (List<TrackSink>)ThreadUtils.invokeAtFrontUninterruptibly( handler, () -> unmodifiableAudioTracks() );
    }

    private void applyTrackListener( @Nullable TrackListener listener ) {
        this.trackListener = listener;
    }

    /**
     * Setting a listener starts one timer if none is running, and setting null cancels it.
     * Replacing one listener with another keeps the running timer.
     */
    private void applyStatsListener( @Nullable StatsListener listener ) {
        this.statsListener = listener;

        if( this.statsListener != null ) {
            if( statsTimer == null ) {
                // Run a timer for stats.
                statsTimer = new Timer();
                // First tick right away, then every 1000 ms. The tick runs on the timer thread, so
                // it only posts work. getStats runs on the handler thread if the connection still
                // exists, and its report callback posts handleStats back to the handler.
                statsTimer.scheduleAtFixedRate( new TimerTask() {
                    @Override
                    public void run() {
                        postToHandler( () -> collectStats() );
                    }

                    private void collectStats() {
                        peerConnection.getStats( report -> postReport( report ) );
                    }

                    private void postReport( RTCStatsReport report ) {
                        handler.post( () -> handleReport( report ) );
                    }

                    private void handleReport( RTCStatsReport report ) {
                        handleStats( report );
                    }
                }, 0, 1000 );
            }
        }
        else {
            if( statsTimer != null ) {
                statsTimer.cancel();
                statsTimer = null;
            }
        }
    }

    /**
     * Uses rtcConfig, so applyIceServers must run first. Each local audio track, then each video
     * track, is added with its own id as the only stream id, and the returned sender is kept for
     * coupling once ICE connects. Each data descriptor gets an outgoing channel labelled with its
     * key and tagged with the same protocol that handleDataChannel requires of incoming channels.
     */
    private void createConnection() {
        Log.d( TAG, "Creating peer connection..." );
        peerConnection = peerConnectionFactory.createPeerConnection( rtcConfig, peerObserver );

        // Add tracks.
        audioBindings.clear();
        for( int i = 0; i < settings.getCapabilities().size(); i++ ) {
            // Every capability entry is cast to LocalAudioTrack and every constraints entry to
            // LocalVideoTrack; another type in these lists throws ClassCastException during
            // construction.
            LocalAudioTrack audioTrack = (LocalAudioTrack)settings.getCapabilities().get( i );
            Log.d( TAG, "Adding audio track: " + audioTrack.getId() + " => " + audioTrack.getId() );
            // The stream id list holds only the track's own id.
            RtpSender sender = peerConnection.addTrack( audioTrack.getTrack(), Collections.singletonList( audioTrack.getId() ) );
            Log.d( TAG, "RtpSender: " + audioTrack.getId() + " => " + sender.id() );

            SenderBinding<LocalAudioTrack> binding = new SenderBinding<>( audioTrack, sender );
            audioBindings.put( audioTrack.getId(), binding );
        }

        videoBindings.clear();
        for( int i = 0; i < settings.getConstraints().size(); i++ ) {
            LocalVideoTrack videoTrack = (LocalVideoTrack)settings.getConstraints().get( i );
            Log.d( TAG, "Adding video track: " + videoTrack.getId() + " => " + videoTrack.getId() );
            RtpSender sender = peerConnection.addTrack( videoTrack.getTrack(), Collections.singletonList( videoTrack.getId() ) );
            SenderBinding<LocalVideoTrack> binding = new SenderBinding<>( videoTrack, sender );
            videoBindings.put( videoTrack.getId(), binding );
        }

        // Create data channels.
        dataBindings.clear();
        for( int i = 0; i < settings.getDescriptors().size(); i++ ) {
            NullEventSource track = (NullEventSource)settings.getDescriptors().get( i );
            Log.d( TAG, "Adding data track: " + track.getKey() );
            // A HandlerEventSource with the same key is made per data track. Listeners receive it
            // as the data track, and messages not meant for the track itself are posted to it.
            HandlerEventSource trackEvents = new HandlerEventSource( track.getKey(), handler );
            DataChannel.Init init = new DataChannel.Init();
            init.protocol = "belrotra:dataTrack";
            DataChannel channel = peerConnection.createDataChannel( track.getKey(), init );
            DataTrackBinding binding = new DataTrackBinding( channel, track, trackEvents );
            this.dataBindings.put( track.getKey(), binding );
        }
    }

    /**
     * Builds the RTC configuration: TCP candidates enabled, RTCP mux required, continual
     * gathering, ECDSA certificates, DTLS-SRTP and Unified Plan. The constraints built at the end
     * are shared by createOffer and createAnswer.
     */
    private void applyIceServers( List<PeerConnection.IceServer> iceServers ) {
        Log.d( TAG, "ICE servers: " + iceServers );

        rtcConfig = new PeerConnection.RTCConfiguration( iceServers );
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        if( this.settings.isReceiveAudio() && this.settings.isReceiveVideo() ) {
            // Bundle only when receiving both audio and video.
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        }
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.enableDtlsSrtp = true;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        // Create media constraints.
        mediaConstraints = new MediaConstraints();
        // The receive flags become string constraints; for example, receiveAudio true and
        // receiveVideo false give "true" and "false".
        mediaConstraints.mandatory.add( new MediaConstraints.KeyValuePair( "OfferToReceiveAudio", Boolean.toString( this.settings.isReceiveAudio() ) ) );
        mediaConstraints.mandatory.add( new MediaConstraints.KeyValuePair( "OfferToReceiveVideo", Boolean.toString( this.settings.isReceiveVideo() ) ) );
    }

    /**
     * All outgoing signaling goes through the session listener, which is left to deliver it to the
     * peer.
     */
    private void sendMessage( JSONObject msg ) {
        sessionListener.onSignal( msg );
    }

    /**
     * Dispatches one signaling message by type. Offers and answers are accepted once per
     * connection and only by the matching role. Candidates are applied at once when a remote
     * description exists and are queued otherwise. Unknown types are only logged. Any exception,
     * such as a missing JSON field, is logged and reported through onError with the message
     * attached.
     */
    void handleSignal( String type, JSONObject msg ) {
        if( peerConnection == null ) {
            Log.w( TAG, "Skipping message due to peer connection closed: " + type );
            return;
        }

        try {
            Log.d( TAG, "Processing signal message: " + type );

            if( "offer".equals( type ) ) {
                if( !offerer ) {
                    // Here "stable" means no remote description yet; a second offer finds one and
                    // is refused.
                    boolean stable = peerConnection.getRemoteDescription() == null;

                    if( stable ) {
                        Log.d( TAG, "Accepting offer..." );
                        SessionDescription offer = JsonSignal.parseSessionDescription( msg, type );
                        peerConnection.setRemoteDescription( sdpObserver, offer );
                        Log.d( TAG, "Creating answer..." );
                        // The answer result comes back through sdpObserver, where setLocalSdp
                        // rewrites and applies it and onSdpApplied sends it.
                        peerConnection.createAnswer( sdpObserver, mediaConstraints );
                    }
                    else {
                        sessionListener.onError( new RuntimeException( "Offer already accepted." ) );
                    }
                }
                else {
                    sessionListener.onError( new RuntimeException( "Received offer as an offerer." ) );
                }
            }
            else if( "answer".equals( type ) ) {
                if( offerer ) {
                    boolean stable = peerConnection.getRemoteDescription() == null;

                    if( stable ) {
                        Log.d( TAG, "Accepting answer..." );
                        SessionDescription answer = JsonSignal.parseSessionDescription( msg, type );
                        peerConnection.setRemoteDescription( sdpObserver, answer );
                    }
                    else {
                        sessionListener.onError( new RuntimeException( "Answer already accepted." ) );
                    }
                }
                else {
                    sessionListener.onError( new RuntimeException( "Received answer as an answerer." ) );
                }
            }
            else if( "candidate".equals( type ) ) {
                IceCandidate candidate = JsonSignal.parseCandidate( msg );

                // A single candidate is applied or queued the same way as each entry of
                // add-candidates.
                if( peerConnection.getRemoteDescription() != null ) {
                    peerConnection.addIceCandidate( candidate );
                }
                else {
                    // Queue candidates until remote SDP is received.
                    pendingCandidates.add( new PendingCandidate( PendingCandidate.CandidateAction.ADD, candidate ) );
                }
            }
            else if( "add-candidates".equals( type ) ) {
                JSONArray candidates = msg.getJSONArray( "candidates" );

                if( peerConnection.getRemoteDescription() != null ) {
                    for( int i = 0; i < candidates.length(); i++ ) {
                        IceCandidate candidate = JsonSignal.parseCandidate( candidates.getJSONObject( i ) );
                        peerConnection.addIceCandidate( candidate );
                    }
                }
                else {
                    // Queue candidates until remote SDP is received.
                    for( int i = 0; i < candidates.length(); i++ ) {
                        IceCandidate candidate = JsonSignal.parseCandidate( candidates.getJSONObject( i ) );
                        pendingCandidates.add( new PendingCandidate( PendingCandidate.CandidateAction.ADD, candidate ) );
                    }
                }
            }
            else if( "remove-candidates".equals( type ) ) {
                // When applied at once, all removals go out in one call. When queued, each becomes
                // its own REMOVE entry and is replayed one at a time.
                JSONArray candidatesJson = msg.getJSONArray( "candidates" );

                if( peerConnection.getRemoteDescription() != null ) {
                    // Immediately remove candidates.
                    IceCandidate[] candidates = new IceCandidate[candidatesJson.length()];
                    for( int i = 0; i < candidatesJson.length(); i++ ) {
                        candidates[i] = JsonSignal.parseCandidate( candidatesJson.getJSONObject( i ) );
                    }
                    peerConnection.removeIceCandidates( candidates );
                }
                else {
                    // Queue candidates until remote SDP is received.
                    for( int i = 0; i < candidatesJson.length(); i++ ) {
                        IceCandidate candidate = JsonSignal.parseCandidate( candidatesJson.getJSONObject( i ) );
                        pendingCandidates.add( new PendingCandidate( PendingCandidate.CandidateAction.REMOVE, candidate ) );
                    }
                }
            }
            else {
                Log.w( TAG, "Unknown message type: " + type );
            }
        }
        catch( Exception ex ) {
            Log.e( TAG, "Failed to process message: " + msg, ex );
            sessionListener.onError( new RuntimeException( "Failed to process message: " + msg, ex ) );
        }
    }

    /**
     * Replays queued entries in arrival order, so an add followed by a remove of the same
     * candidate ends with it removed. The queue is emptied afterwards, and an empty queue does
     * nothing.
     */
    private void flushPendingCandidates() {
        if( pendingCandidates.size() > 0 ) {
            Log.d( TAG, "Flushing " + pendingCandidates.size() + " remote candidates..." );
            for( PendingCandidate candidate : pendingCandidates ) {
                switch( candidate.action ) {
                    case ADD:
                        peerConnection.addIceCandidate( candidate.candidate );
                        break;
                    case REMOVE:
                        peerConnection.removeIceCandidates( new IceCandidate[] { candidate.candidate } );
                        break;
                }
            }
            pendingCandidates.clear();
        }
    }

    /**
     * The offer message carries the room settings, while the answer passes null instead; which one
     * is sent depends only on the role. A serialization failure goes to onError rather than being
     * thrown into the SDP callback.
     */
    private void sendSdp( SessionDescription sdp ) {
        try {
            JSONObject message;

            if( offerer ) {
                message = JsonSignal.toSessionDescriptionJson( sdp, "offer", this.settings );
            }
            else {
                message = JsonSignal.toSessionDescriptionJson( sdp, "answer", null );
            }

            sendMessage( message );
        }
        catch( Exception ex ) {
            sessionListener.onError( new RuntimeException( "Failed to send SDP.", ex ) );
        }
    }

    /**
     * One message per candidate; a conversion or send failure is reported through onError.
     */
    private void sendCandidate( IceCandidate candidate ) {
        try {
            sendMessage( JsonSignal.toCandidateJson( candidate ) );
        }
        catch( Exception ex ) {
            sessionListener.onError( new RuntimeException( "Failed to send candidate.", ex ) );
        }
    }

    private void sendCandidatesRemoval( IceCandidate[] candidates ) {
        try {
            sendMessage( JsonSignal.toCandidatesJson( "remove-candidates", Arrays.asList( candidates ) ) );
        }
        catch( Exception ex ) {
            sessionListener.onError( new RuntimeException( "Failed to send candidates removal.", ex ) );
        }
    }

    /**
     * A second call only logs. A non-null timeout schedules a one-shot error at that absolute
     * time; the task runs on the timer thread, posts to the handler and is dropped there if stop
     * has already run. It reports a TimeoutException unless ICE has gone from CHECKING to
     * CONNECTED first. The offerer begins negotiation here; the answerer waits for an offer in
     * handleSignal.
     */
    void start( Date timeout ) {
        if( started ) {
            Log.d( TAG, "Already started." );
            return;
        }

        Log.d( TAG, "Starting remote participant: " + this.id );

        if( timeout != null ) {
            Log.d( TAG, "Scheduling timeout: " + timeout );
            this.timeoutTimer = new Timer();
            this.timeoutTimer.schedule( new TimerTask() {
                @Override
                public void run() {
                    postToHandler( () -> fireTimeout() );
                }

                private void fireTimeout() {
                    sessionListener.onError( new TimeoutException( "Timed out" ) );
                }
            }, timeout );
        }

        this.started = true;

        if( offerer ) {
            Log.d( TAG, "Creating offer..." );
            peerConnection.createOffer( sdpObserver, mediaConstraints );
        }
    }

    /**
     * Set by start and checked by both start and stop. stop does not clear it, so calling start
     * after stop returns early.
     */
    private boolean started;

    /**
     * Tears down in order. Timers go first so no further ticks or timeout are posted. Then remote
     * tracks and data tracks are removed with a removed event each, then local senders, and
     * finally the peer connection. Setting peerConnection to null is what makes queued observer
     * events, timer tasks and later signals be skipped.
     */
    void stop() {
        if( !started ) {
            Log.d( TAG, "Not started." );
            return;
        }

        Log.d( TAG, "Stopping remote participant: " + this.id );

        if( statsTimer != null ) {
            Log.d( TAG, "Canceling stats timer." );
            statsTimer.cancel();
            statsTimer = null;
        }

        if( timeoutTimer != null ) {
            Log.d( TAG, "Canceling timer." );
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        // Clear audio tracks.
        for( TrackSink track : this.remoteAudioTracks ) {
            // Removed events are dispatched while iterating, before the lists are cleared. The
            // dispatcher waits for each listener call to finish.
            this.trackEventDispatcher.onAudioTrackRemoved( this, track );
        }
        this.remoteAudioTracks.clear();
        this.audioTrackMap.clear();

        // Clear video tracks.
        for( SwitchableSource track : this.remoteVideoTracks ) {
            this.trackEventDispatcher.onVideoTrackRemoved( this, track );
        }
        this.remoteVideoTracks.clear();
        this.videoTrackMap.clear();

        // Dispose our data channels.
        for( DataTrackBinding binding : dataBindings.values() ) {
            binding.unbind();
        }
        dataBindings.clear();

        // unbind above already took bound data tracks out of this list, so any entry left here is
        // only logged and dropped.
        if( this.dataTrackList.size() > 0 ) {
            Log.w( TAG, "Remote data track remains." );
            this.dataTrackList.clear();
        }

        Log.d( TAG, "Decoupling audio tracks." );
        for( SenderBinding<LocalAudioTrack> binding : this.audioBindings.values() ) {
            binding.decouple();
        }
        this.audioBindings.clear();

        Log.d( TAG, "Decoupling video tracks." );
        for( SenderBinding<LocalVideoTrack> binding : this.videoBindings.values() ) {
            binding.decouple();
        }
        this.videoBindings.clear();

        if( peerConnection != null ) {
            Log.d( TAG, "Closing peer connection." );
            peerConnection.dispose();
            peerConnection = null;
        }
    }

    /**
     * Walks one stats report. Transport entries supply the selected pair id and total bytes.
     * inbound-rtp and outbound-rtp entries are joined to their codec and track entries by id and
     * reported per known track. Entries without a track entry, or whose trackIdentifier is not in
     * this participant's maps, are skipped. After the walk, a changed selected pair yields a route
     * event and the transport totals become deltas.
     */
    private void handleStats( RTCStatsReport statsReport ) {
        long timestamp = (long)statsReport.getTimestampUs();

        String currentSelectedCandidatePairId = null;
        BigInteger bytesSent = null;
        BigInteger bytesReceived = null;
        // transport -> selectedCandidatePairId, bytesSent, bytesReceived
        // inbound-rtp / outbound-rtp -> codecId, trackId
        for( RTCStats stats : statsReport.getStatsMap().values() ) {
            if( stats == null || stats.getMembers() == null ) {
                continue;
            }

            // If a report holds several transport entries, the values from the last one iterated
            // remain.
            if( "transport".equals( stats.getType() ) ) {
                currentSelectedCandidatePairId = getStatValue( stats, "selectedCandidatePairId" );
                bytesSent = getStatValue( stats, "bytesSent" );
                bytesReceived = getStatValue( stats, "bytesReceived" );
            }
            else if( "inbound-rtp".equals( stats.getType() ) ) {
                String codecId = getStatValue( stats, "codecId" );
                // The codec entry may be missing; getMimeType then yields null.
                RTCStats codec = statsReport.getStatsMap().get( codecId );
                String trackId = getStatValue( stats, "trackId" );
                RTCStats track = statsReport.getStatsMap().get( trackId );
                if( track == null ) {
                    continue;
                }
                String trackIdentifier = getStatValue( track, "trackIdentifier" );
                String kind = getStatValue( track, "kind" );

                if( "video".equals( kind ) ) {
                    TrackStats trackStats = this.videoTrackMap.get( trackIdentifier );
                    if( trackStats == null ) {
                        continue;
                    }

                    Long frameWidth = getStatValue( track, "frameWidth" );
                    Long frameHeight = getStatValue( track, "frameHeight" );

                    BigInteger bytesInbound = getStatValue( stats, "bytesReceived" );
                    // The value returned by the tracker's updateStats replaces the raw counter
                    // before it is reported. The frame counters below are handled the same way.
                    bytesInbound = trackStats.updateStats( bytesInbound );

                    Long frameReceived = getStatValue( track, "framesReceived" );
                    frameReceived = trackStats.updateFramesReceived( frameReceived );

                    Long frameDecoded = getStatValue( track, "framesDecoded" );
                    frameDecoded = trackStats.updateFramesDecoded( frameDecoded );

                    // Bytes are reported as bits.
                    StatsPeer trackedStats = new StatsPeer(
                        getMimeType( codec ),
                        bytesInbound.longValue() << 3,
                        frameWidth,
                        frameHeight,
                        frameReceived,
                        frameDecoded
                    );

                    this.statsEventDispatcher.onRemoteVideoStats( this, trackStats, trackedStats );
                }
                else if( "audio".equals( kind ) ) {
                    RemoteAudioTrack trackStats = this.audioTrackMap.get( trackIdentifier );
                    if( trackStats == null ) {
                        continue;
                    }
                    BigInteger bytesInbound = getStatValue( stats, "bytesReceived" );
                    bytesInbound = trackStats.updateStats( bytesInbound );

                    // Shifting left by 3 multiplies by 8, as for video above; for example, 1250
                    // bytes become 10000 bits.
                    SecondaryPeer trackedStats = new SecondaryPeer(
                        getMimeType( codec ),
                        bytesInbound.longValue() << 3
                    );

                    this.statsEventDispatcher.onRemoteAudioStats( this, trackStats, trackedStats );
                }
            }
            else if( "outbound-rtp".equals( stats.getType() ) ) {
                String codecId = getStatValue( stats, "codecId" );
                RTCStats codec = statsReport.getStatsMap().get( codecId );
                String trackId = getStatValue( stats, "trackId" );
                RTCStats track = statsReport.getStatsMap().get( trackId );
                if( track == null ) {
                    continue;
                }
                String trackIdentifier = getStatValue( track, "trackIdentifier" );
                String kind = getStatValue( track, "kind" );

                if( "video".equals( kind ) ) {
                    Long frameWidth = getStatValue( track, "frameWidth" );
                    Long frameHeight = getStatValue( track, "frameHeight" );

                    // Local video is matched by trackIdentifier against the sender binding keys. A
                    // track with no binding is skipped.
                    SenderBinding<LocalVideoTrack> binding = this.videoBindings.get( trackIdentifier );

                    if( binding != null ) {
                        BigInteger bytesOutbound = getStatValue( stats, "bytesSent" );
                        // The local track's own updateStats and updateCount results are reported,
                        // in the same way as for remote tracks.
                        bytesOutbound = binding.track.updateStats( bytesOutbound );

                        Long frameSent = getStatValue( stats, "framesEncoded" );
                        frameSent = binding.track.updateCount( frameSent );

                        TrackedPeer trackedStats = new TrackedPeer(
                            getMimeType( codec ),
                            bytesOutbound.longValue() << 3,
                            frameWidth,
                            frameHeight,
                            frameSent
                        );
                        this.statsEventDispatcher.onLocalVideoStats( this, binding.track, trackedStats );
                    }
                }
                else if( "audio".equals( kind ) ) {
                    SenderBinding<LocalAudioTrack> binding = this.audioBindings.get( trackIdentifier );
                    if( binding != null ) {
                        BigInteger bytesOutbound = getStatValue( stats, "bytesSent" );
                        bytesOutbound = binding.track.updateStats( bytesOutbound );

                        LocalPeer trackedStats = new LocalPeer(
                            getMimeType( codec ),
                            bytesOutbound.longValue() << 3
                        );
                        this.statsEventDispatcher.onLocalAudioStats( this, binding.track, trackedStats );
                    }
                }
            }
        }

        // Transport-level events are produced only if some transport entry named a selected pair.
        if( currentSelectedCandidatePairId != null ) {
            // Compared with the stored id, so the first report with a pair id, and each later
            // switch of pair, fires one route event.
            if( !currentSelectedCandidatePairId.equals( selectedCandidatePairId ) ) {
                selectedCandidatePairId = currentSelectedCandidatePairId;

                RTCStats selectedCandidatePair = statsReport.getStatsMap().get( selectedCandidatePairId );
                String localCandidateId = getStatValue( selectedCandidatePair, "localCandidateId" );
                String remoteCandidateId = getStatValue( selectedCandidatePair, "remoteCandidateId" );

                RTCStats localCandidate = statsReport.getStatsMap().get( localCandidateId );
                RTCStats remoteCandidate = statsReport.getStatsMap().get( remoteCandidateId );

                // Each endpoint holds the candidate type and IP address read from its candidate
                // entry.
                RouteEndpoint local = parseCandidate( localCandidate );
                RouteEndpoint remote = parseCandidate( remoteCandidate );
                ConnectionInfo info = new Connection( timestamp, local, remote );

                this.statsEventDispatcher.onConnectionChanged( this, info );
            }

            RTCStats selectedCandidatePair = statsReport.getStatsMap().get( currentSelectedCandidatePairId );

            // The available bitrates are passed on as read, while byte counts are turned into
            // deltas below.
            Double outbound = getStatValue( selectedCandidatePair, "availableOutgoingBitrate" );
            Double inbound = getStatValue( selectedCandidatePair, "availableIncomingBitrate" );

            // Without both byte totals, no transport event is sent and the stored baselines stay
            // unchanged.
            if( bytesSent == null || bytesReceived == null ) {
                return;
            }

            // Report deltas since the previous report.
            if( lastBytesSent != null ) {
                // For example, totals of 5000 and then 8000 give 5000 in the first event and 3000
                // in the second, because the first report has no baseline and passes its total
                // through.
                BigInteger last = lastBytesSent;
                lastBytesSent = bytesSent;
                bytesSent = bytesSent.subtract( last );
            }
            else {
                lastBytesSent = bytesSent;
            }

            if( lastBytesReceived != null ) {
                BigInteger last = lastBytesReceived;
                lastBytesReceived = bytesReceived;
                bytesReceived = bytesReceived.subtract( last );
            }
            else {
                lastBytesReceived = bytesReceived;
            }

            // Built from the two bitrates and the two byte values, in that order.
            TransportStats transportStats = new Numbers( outbound, inbound, bytesSent, bytesReceived );

            this.statsEventDispatcher.onTransportStats( this, transportStats );
        }
    }

    /**
     * Casts the raw member value to whatever type the caller's variable has, without a check. A
     * missing member yields null, and a member of another type fails with ClassCastException where
     * the result is assigned. stats itself must not be null.
     */
    private <T> T getStatValue( RTCStats stats, String name ) {
        return (T)stats.getMembers().get( name );
    }

    /**
     * Reads the candidate type and IP from one candidate stats entry.
     */
    private RouteEndpoint parseCandidate( RTCStats candidate ) {
        String type = getStatValue( candidate, "candidateType" );
        String ip = getStatValue( candidate, "ip" );
        return new RouteEndpoint( type, ip );
    }

    /**
     * Returns a raw List so that the public getters can cast it to their element type.
     */
    private List unmodifiableAudioTracks() {
        return Collections.unmodifiableList( this.remoteAudioTracks );
    }

    private List unmodifiableVideoTracks() {
        return Collections.unmodifiableList( this.remoteVideoTracks );
    }

    /**
     * Tolerates a missing codec entry: it returns a null MIME type instead of throwing.
     */
    private String getMimeType( RTCStats codec ) {
        return codec == null ? null : getStatValue( codec, "mimeType" );
    }

    /**
     * Used for timer-thread work. The task runs on the handler thread, and only while the
     * connection exists.
     */
    private void postToHandler( Runnable task ) {
        handler.post( () -> RemoteParticipant.this.runIfNotStopped( task ) );
    }

    private void runIfNotStopped( Runnable task ) {
        if( peerConnection == null ) {
            Log.w( TAG, "Already stopped." );
            return;
        }
        task.run();
    }

    /**
     * Used for peer-connection and SDP callbacks. It moves the work onto the handler thread and
     * drops it with a log line if stop has already disposed the connection.
     */
    private void postEvent( String event, Runnable task ) {
        handler.post( () -> RemoteParticipant.this.handleEvent( event, task ) );
    }

    private void handleEvent( String event, Runnable task ) {
        if( peerConnection == null ) {
            Log.w( TAG, "Skipping event due to stopped: " + event );
            return;
        }

        Log.d( TAG, "Handling event: " + event );
        task.run();
    }

    /**
     * One deferred remote-candidate operation; action tells flushPendingCandidates whether to add
     * or remove the candidate.
     */
    private static class PendingCandidate {
        enum CandidateAction {
            ADD,
            REMOVE
        }

        CandidateAction action;
        IceCandidate candidate;

        private PendingCandidate(
            CandidateAction action,
            IceCandidate candidate
        ) {
            this.action = action;
            this.candidate = candidate;
        }
    }

    /**
     * Pairs a local track with the RtpSender that addTrack returned for it. couple hands the
     * sender to the track after ICE first connects, and decouple takes it back in stop.
     * handleStats also uses track for local stats.
     */
    private class SenderBinding<T extends LocalMediaTrack> {
        private T track;
        private RtpSender sender;

        private SenderBinding(
            T track,
            RtpSender sender
        ) {
            this.track = track;
            this.sender = sender;
        }

        private void couple() {
            this.track.addSender( this.sender );
        }

        private void decouple() {
            this.track.removeSender( this.sender );
        }
    }

    /**
     * Joins one data track to two channels. dataChannel is the outgoing one this side created;
     * channel is the incoming one from the peer with the same label, set by bind. Messages from
     * the incoming channel are decoded and posted either to the data track or to its event source.
     */
    private class DataTrackBinding {
        private DataChannel channel;
        private DataChannel dataChannel;
        private NullEventSource dataTrack;
        private HandlerEventSource dataTrackEvents;

        private DataTrackBinding(
            DataChannel dataChannel,
            NullEventSource dataTrack,
            HandlerEventSource dataTrackEvents
        ) {
            this.dataChannel = dataChannel;
            this.dataTrack = dataTrack;
            this.dataTrackEvents = dataTrackEvents;
        }

        private EventSource.SourceListener sendObserver = new EventSource.SourceListener() {
        };
        private EventSource.SourceListener receiveObserver = new EventSource.SourceListener() {
        };
        /**
         * Observer for the locally created channel. Incoming messages are not expected on it, so
         * any that arrive are only warned about.
         */
        private DataChannel.Observer sendChannelObserver = new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange( long previousAmount ) {
                Log.d( TAG, "Send channel buffer amount changed: " + previousAmount );
            }

            @Override
            public void onStateChange() {
                Log.d( TAG, "Send channel state changed: " + dataChannel.state() );
            }

            @Override
            public void onMessage( DataChannel.Buffer buffer ) {
                Log.w( TAG, "Unexpected message from send channel." );
            }
        };
        /**
         * Observer for the incoming channel; only this one decodes and delivers messages.
         */
        private DataChannel.Observer receiveChannelObserver = new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange( long previousAmount ) {
                Log.d( TAG, "Receive channel buffer amount changed: " + previousAmount );
            }

            @Override
            public void onStateChange() {
                Log.d( TAG, "Receive channel state changed: " + channel.state() );
            }

            // Accepts only binary frames holding a DataEnvelope.Message in protobuf form.
            // TEXT_MESSAGE and BINARY_MESSAGE are routed by forTrack: true goes to the data track
            // and false to its HandlerEventSource, each tagged with this participant's name as the
            // sender. Other types match no case and are ignored, and parse errors are logged and
            // the message dropped.
            @Override
            public void onMessage( DataChannel.Buffer buffer ) {
                try { // Catch-all.
                    // Unwrap the message.
                    if( !buffer.binary ) {
                        Log.w( TAG, "Skipping non-binary message." );
                        return;
                    }

                    byte[] data = new byte[buffer.data.capacity()];
                    buffer.data.get( data );

                    DataEnvelope.Message.Builder builder = DataEnvelope.Message.newBuilder();
                    builder.mergeFrom( data );

                    DataEnvelope.Message msg = builder.build();

                    switch( msg.getType() ) {
                        case TEXT_MESSAGE:
                            if( msg.getForTrack() ) {
                                dataTrack.postString( RemoteParticipant.this.id, msg.getPayload().getText() );
                            }
                            else {
                                dataTrackEvents.postString( RemoteParticipant.this.id, msg.getPayload().getText() );
                            }
                            break;
                        case BINARY_MESSAGE:
                            if( msg.getForTrack() ) {
                                dataTrack.postBuffer( RemoteParticipant.this.id, msg.getPayload().getBytes().asReadOnlyByteBuffer() );
                            }
                            else {
                                dataTrackEvents.postBuffer( RemoteParticipant.this.id, msg.getPayload().getBytes().asReadOnlyByteBuffer() );
                            }
                            break;
                    }
                }
                catch( Exception ex ) {
                    Log.e( TAG, "Failed to handle data channel message.", ex );
                }
            }
        };

        /**
         * Accepts only the first incoming channel; a later one for the same label is logged and
         * ignored. It registers observers on both channels and listeners on both sources, then
         * records the event source in dataTrackList and reports it as an added data track.
         */
        private void bind( DataChannel channel ) {
            if( this.channel != null ) {
                Log.w( TAG, "Data track already enabled: " + dataTrack.getKey() );
                return;
            }

            Log.d( TAG, "Coupling data track: " + dataTrack.getKey() );

            this.channel = channel;

            // We got a data channel. Enabled both sides.
            dataChannel.registerObserver( this.sendChannelObserver );
            channel.registerObserver( this.receiveChannelObserver );

            dataTrack.addListener( this.receiveObserver );
            dataTrackEvents.addListener( this.sendObserver );

            RemoteParticipant.this.dataTrackList.add( dataTrackEvents );
            RemoteParticipant.this.trackEventDispatcher.onDataTrackAdded( RemoteParticipant.this, dataTrackEvents );
        }

        /**
         * Reverses bind in order. It drops the event source from dataTrackList, removes the
         * listeners, unregisters both channel observers and reports the removal. Finally it clears
         * channel, so a later bind would be accepted again.
         */
        private void unbind() {
            if( this.channel == null ) {
                // Never enable data channel. No clean up is needed.
                return;
            }

            Log.d( TAG, "Decoupling data track: " + dataTrack.getKey() );

            RemoteParticipant.this.dataTrackList.remove( dataTrackEvents );

            // Remove the send/receive listeners.
            this.dataTrack.removeListener( this.receiveObserver );
            this.dataTrackEvents.removeListener( this.sendObserver );

            // Unregister data channel's observer.
            this.dataChannel.unregisterObserver();
            this.channel.unregisterObserver();

            RemoteParticipant.this.trackEventDispatcher.onDataTrackRemoved( RemoteParticipant.this, dataTrackEvents );

            this.channel = null;
        }
    }

    /**
     * Callbacks to the owner of this participant. onSignal carries outgoing signaling JSON.
     * onIncompatible gets the error text when a description cannot be applied. onError covers SDP
     * creation failures, duplicate or misrouted offers and answers, unparsable messages and the
     * start timeout. onConnectionChanged reports a new selected candidate pair found in stats.
     */
    public interface SessionListener {
        void onSignal( JSONObject msg );

        void onIncompatible( String msg );

        void onError( Throwable error );

        void onConnectionChanged( ConnectionInfo info );

        /**
         * Called on each CHECKING to CONNECTED transition, after the start timeout is cancelled
         * and the local senders are coupled.
         */
        void onReady();

        /**
         * ICE went to FAILED straight from CHECKING.
         */
        void onUnreachable();

        /**
         * ICE went to FAILED from any other state, or FAILED was the first state reported.
         */
        void onFailed();
    }
}
