/*
 * Base for local tracks that keep sending limits in step with every RtpSender carrying the track.
 * Senders are registered under a lock. Adding one or changing maxBitrate re-reads each sender's
 * RTP parameters, lets the subclass's applyEncoding edit every encoding, and writes them back.
 * updateStats turns a cumulative counter into per-call deltas.
 */
package org.belrotra.capture;

import android.util.Log;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.belrotra.media.Tunable;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;

public abstract class LocalMediaTrack<T extends MediaStreamTrack> implements Tunable {

    /**
     * Guarded by lock; addSender, removeSender and applyToAllSenders all take it.
     */
    private List<RtpSender> senders = new ArrayList<>();
    private Lock lock = new ReentrantLock();
    protected T track;
    private BigInteger lastStat = BigInteger.ZERO;
    protected Integer maxBitrate;

    LocalMediaTrack(T track, Integer maxBitrate) {
        this.track = track;
        this.maxBitrate = maxBitrate;
    }

    private void applyParameters(RtpSender sender) {
        RtpParameters params = sender.getParameters();
        // Encodings can be empty before negotiation. Nothing is retried here; the limits are
        // applied again on the next setMaxBitrate or addSender.
        if (params.encodings.size() == 0) {
            Log.w("LocalMediaTrack", "RTP parameters not ready: " + getId());
            return;
        }
        for (RtpParameters.Encoding encoding : params.encodings) {
            applyEncoding(encoding);
        }

        // setParameters reports failure by returning false; that is only logged, and the stored
        // limit is tried again on the next reapply.
        if (!sender.setParameters(params)) {
            Log.w("LocalMediaTrack", "Failed to set RTP parameters: " + getId());
        } else {
            Log.d("LocalMediaTrack", "RTP parameters applied.");
        }
    }

    /**
     * Returns the change since the previous call and stores stat, e.g. last 100 and stat 250 gives
     * 150; the first call returns stat itself since lastStat starts at zero.
     */
    public BigInteger updateStats(BigInteger stat) {
        BigInteger ret = lastStat;
        lastStat = stat;
        return lastStat.subtract(ret);
    }

    @Override
    public void setMaxBitrate(int maxBitrate) {
        // The field is updated first so that applyEncoding reads the new value during the reapply.
        this.maxBitrate = maxBitrate;
        applyToAllSenders();
    }

    protected abstract void applyEncoding(RtpParameters.Encoding encoding);

    public void addSender(RtpSender sender) {
        lock.lock();
        try {
            // Every registered sender is reapplied, not only the new one, so earlier senders whose
            // encodings were empty get another chance.
            senders.add(sender);
            for (RtpSender s : senders) {
                applyParameters(s);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        track.setEnabled(enabled);
    }

    @Override
    public String getId() {
        return track.id();
    }

    public void removeSender(RtpSender sender) {
        lock.lock();
        try {
            senders.remove(sender);
        } finally {
            lock.unlock();
        }
    }

    public boolean isEnabled() {
        return track.enabled();
    }

    public T getTrack() {
        return track;
    }

    protected void applyToAllSenders() {
        lock.lock();
        try {
            for (RtpSender sender : senders) {
                applyParameters(sender);
            }
        } finally {
            lock.unlock();
        }
    }
}
