/*
 * A call room: a name, disconnect, connection and refusal enums, and a listener for participant
 * and room events. RoomBuilder gathers the name, ICE servers, capture settings and codec lists
 * before a CallHandler creates the room from it. Builder getters hand out read-only views of its
 * lists.
 */
package org.belrotra.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.belrotra.media.AudioCodec;
import org.belrotra.media.CaptureConfig;
import org.belrotra.media.MediaConfig;
import org.belrotra.media.SortableKey;
import org.belrotra.media.VideoCodec;
import org.webrtc.PeerConnection;

public interface Room {

    enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
    }

    /**
     * CallSession turns each reason into the CallState of the same name.
     */
    enum RefuseReason {
        ERROR,
        UNREACHABLE,
        INCOMPATIBLE,
    }

    /**
     * CallSession ends the call from onRoomDisconnected; a non-null Throwable there marks the
     * outcome as ERROR.
     */
    interface RoomListener {

        void onParticipantJoined(Room room, Participant participant);

        void onParticipantRefused(Room room, Participant participant, RefuseReason reason, String message);

        void onParticipantLeft(Room room, Participant participant);

        void onRoomConnected(Room room);

        void onRoomDisconnected(Room room, Throwable thrown);
    }

    /**
     * Mutable, fluent builder; setters and adders return this so calls can be chained.
     */
    class RoomBuilder {
        private String name;
        private String roomId;
        /**
         * Lists start empty, never null; the getters wrap them in unmodifiable views that still
         * reflect later additions.
         */
        private List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        private List<CaptureConfig> constraints = new ArrayList<>();
        private List<VideoCodec> videoCodecs = new ArrayList<>();
        private List<MediaConfig> capabilities = new ArrayList<>();;
        private List<AudioCodec> audioCodecs = new ArrayList<>();
        private List<SortableKey> descriptors = new ArrayList<>();

        /**
         * Both default to false.
         */
        private boolean receiveVideo;
        private boolean receiveAudio;

        /**
         * Only roomId is needed up front; the name is set later, and CallSession sets it to the
         * server URL.
         */
        public RoomBuilder(String roomId) {
            this.roomId = roomId;
        }

        public List<PeerConnection.IceServer> getIceServers() {
            return Collections.unmodifiableList(iceServers);
        }

        public RoomBuilder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Null capabilities are skipped rather than stored; addConstraint does the same.
         */
        public RoomBuilder addCapability(MediaConfig capability) {
            if (capability != null) {
                capabilities.add(capability);
            }
            return this;
        }

        public RoomBuilder addConstraint(CaptureConfig constraint) {
            if (constraint != null) {
                constraints.add(constraint);
            }
            return this;
        }

        /**
         * Appends servers in order and keeps duplicates.
         */
        public RoomBuilder addIceServers(PeerConnection.IceServer... server) {
            iceServers.addAll(Arrays.asList(server));
            return this;
        }

        public List<CaptureConfig> getConstraints() {
            return Collections.unmodifiableList(constraints);
        }

        public boolean isReceiveVideo() {
            return receiveVideo;
        }

        public List<VideoCodec> getVideoCodecs() {
            return Collections.unmodifiableList(videoCodecs);
        }

        public List<MediaConfig> getCapabilities() {
            return Collections.unmodifiableList(capabilities);
        }

        public boolean isReceiveAudio() {
            return receiveAudio;
        }

        public List<AudioCodec> getAudioCodecs() {
            return Collections.unmodifiableList(audioCodecs);
        }

        public List<SortableKey> getDescriptors() {
            return Collections.unmodifiableList(descriptors);
        }
    }

    String getName();

    /**
     * CallSession calls this on a refusal, when the peer leaves, and from hangUp.
     */
    void disconnect();
}
