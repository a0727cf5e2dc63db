/*
 * Base that pairs a media track with a separately given id; enabling goes straight to the track.
 */
package org.belrotra.capture;

import java.math.BigInteger;

import org.belrotra.media.Toggleable;
import org.webrtc.MediaStreamTrack;

public abstract class TrackSource<T extends MediaStreamTrack> implements Toggleable {
    protected T track;
    private String id;
    private BigInteger lastStat = BigInteger.ZERO;

    public TrackSource(String id, T track) {
        this.id = id;
        this.track = track;
    }

    /**
     * Returns the change since the last non-null stat, e.g. 40 then 100 gives 60; a null stat
     * returns zero and keeps the stored value.
     */
    public BigInteger updateStats(BigInteger stat) {
        if (stat != null) {
            BigInteger ret = lastStat;
            lastStat = stat;
            return lastStat.subtract(ret);
        }
        return BigInteger.ZERO;
    }

    @Override
    public void setEnabled(boolean enabled) {
        track.setEnabled(enabled);
    }

    @Override
    public String getId() {
        return id;
    }

}
