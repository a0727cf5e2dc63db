/*
 * Local video track whose applyEncoding writes both maxBitrate and maxFramerate into each RTP
 * encoding, and which turns a running count into per-call deltas.
 */
package org.belrotra.capture;

import android.util.Log;

import org.belrotra.media.CaptureConfig;
import org.webrtc.RtpParameters;
import org.webrtc.VideoTrack;

/**
 * Passes maxBitrate to the base class and keeps maxFramerate.
 */
public class LocalVideoTrack extends LocalMediaTrack<VideoTrack> implements CaptureConfig {

    private Integer maxFramerate;
    private long lastCount;

    LocalVideoTrack(VideoTrack track, Integer maxBitrate, Integer maxFramerate) {
        super(track, maxBitrate);
        this.maxFramerate = maxFramerate;
    }

    /**
     * Returns count minus the previous count and stores count; lastCount starts at 0, so 30 then
     * 75 gives 30 and then 45. A null count throws on unboxing.
     */
    public Long updateCount(Long count) {
        Long ret = lastCount;
        lastCount = count;
        return lastCount - ret;
    }

    @Override
    public void dispose() {
        // Nothing yet
    }

    @Override
    protected void applyEncoding(RtpParameters.Encoding encoding) {
        Log.d("LocalVideoTrack", "Setting max bit rate: " + getId() + " => " + maxBitrate);
        encoding.maxBitrateBps = maxBitrate;
        Log.d("LocalVideoTrack", "Setting max frame rate: " + getId() + " => " + maxFramerate);
        encoding.maxFramerate = maxFramerate;
    }
}
