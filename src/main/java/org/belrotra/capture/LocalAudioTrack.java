/*
 * Local audio track that owns its AudioSource, releasing that source on dispose and writing the
 * shared maxBitrate into each RTP encoding when the base class applies sender parameters.
 */
package org.belrotra.capture;

import android.util.Log;

import org.belrotra.media.MediaConfig;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.RtpParameters;

public class LocalAudioTrack extends LocalMediaTrack<AudioTrack> implements MediaConfig {

    private AudioSource source;

    LocalAudioTrack(AudioSource source, AudioTrack track, Integer maxBitrate) {
        super(track, maxBitrate);
        this.source = source;
    }

    @Override
    public void dispose() {
        this.source.dispose();
    }

    @Override
    protected void applyEncoding(RtpParameters.Encoding encoding) {
        Log.d("LocalAudioTrack", "Setting max bit rate: " + getId() + " => " + maxBitrate);
        // A null maxBitrate is written through as null.
        encoding.maxBitrateBps = maxBitrate;
    }
}
