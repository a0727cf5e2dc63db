/*
 * A remote call member, ordered by name through Identifiable. It exposes its current video and
 * audio tracks and accepts two listeners: one for tracks being added or removed, and one for
 * connection changes and for local, remote and transport statistics.
 */
package org.belrotra.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import org.belrotra.media.CaptureConfig;
import org.belrotra.media.KeyedSortable;
import org.belrotra.media.MediaConfig;
import org.belrotra.media.SwitchableSource;
import org.belrotra.media.TrackSink;

public interface Participant extends Identifiable {

    /**
     * CallSession registers one after the peer's first join, so it sees only tracks added after
     * getVideoTracks and getAudioTracks were read.
     */
    interface TrackListener {
        void onAudioTrackAdded(@NonNull Participant participant, @NonNull TrackSink track);

        void onDataTrackAdded(@NonNull Participant participant, @NonNull KeyedSortable track);

        void onVideoTrackAdded(@NonNull Participant participant, @NonNull SwitchableSource track);

        void onAudioTrackRemoved(@NonNull Participant participant, @NonNull TrackSink track);

        void onDataTrackRemoved(@NonNull Participant participant, @NonNull KeyedSortable track);

        void onVideoTrackRemoved(@NonNull Participant participant, @NonNull SwitchableSource track);
    }

    /**
     * Each callback passes the participant and, for media stats, the config or track the figures
     * belong to.
     */
    interface StatsListener {
        void onConnectionChanged(@NonNull Participant participant, @NonNull ConnectionInfo connection);
        void onLocalAudioStats(@NonNull Participant participant, @NonNull MediaConfig capability, @NonNull LocalAudioStats stats);
        void onLocalVideoStats(@NonNull Participant participant, @NonNull CaptureConfig constraint, @NonNull LocalVideoStats stats);
        void onRemoteAudioStats(@NonNull Participant participant, @NonNull TrackSink audioSink, @NonNull RemoteAudioStats stats);
        void onRemoteVideoStats(@NonNull Participant participant, @NonNull SwitchableSource videoSource, @NonNull RemoteVideoStats stats);
        void onTransportStats(@NonNull Participant participant, @NonNull TransportStats stats);
    }

    /**
     * Accepts null.
     */
    void setTrackListener(@Nullable TrackListener trackListener);

    /**
     * Sets the <nullable> remote peer's statistics listener.
     *
     * @param statsListener that will be called on each measurement.
     */
    void setStatsListener(@Nullable StatsListener statsListener);

    /**
     * The tracks present when called; CallSession reads them once, on join.
     */
    List<SwitchableSource> getVideoTracks();

    List<TrackSink> getAudioTracks();
}
