package org.belrotra.participant;

import org.belrotra.model.LocalVideoStats;

public class TrackedPeer extends RemotePeer implements LocalVideoStats
{
  private Long framesEncoded;

  public TrackedPeer(String mimeType, Long bits, Long frameWidth, Long frameHeight, Long framesEncoded)
  {
    super(mimeType, bits, frameWidth, frameHeight);
    // The framesEncoded count is stored but has no getter here.
    this.framesEncoded = framesEncoded;
  }
}
