package org.belrotra.media;

/**
 * Toggleable that can also take a max bitrate and be disposed.
 */
public interface Tunable extends Toggleable {

  void setMaxBitrate(int maxBitrate);

  void dispose();

}
