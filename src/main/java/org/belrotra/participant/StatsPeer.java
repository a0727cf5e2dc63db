/*
 * Stats for a received video stream: adds received and decoded frame counts to the MIME type, bit
 * count and frame sizes kept by RemotePeer.
 */
package org.belrotra.participant;

import org.belrotra.model.RemoteVideoStats;

public class StatsPeer extends RemotePeer implements RemoteVideoStats
{
  private Long framesReceived;
  private Long framesDecoded;

  public StatsPeer(String mimeType, Long bits, Long frameWidth, Long frameHeight, Long framesReceived, Long framesDecoded)
  {
    super(mimeType, bits, frameWidth, frameHeight);
    // framesReceived and framesDecoded are stored without getters here.
    this.framesReceived = framesReceived;
    this.framesDecoded = framesDecoded;
  }
}
