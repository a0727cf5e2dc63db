/*
 * Wraps an AudioTrack under an explicit id; all behaviour comes from TrackSource.
 */
package org.belrotra.capture;

import org.belrotra.media.TrackSink;
import org.webrtc.AudioTrack;

public class RemoteAudioTrack extends TrackSource<AudioTrack> implements TrackSink {

    public RemoteAudioTrack(String id, AudioTrack track) {
        super(id, track);
    }
}
