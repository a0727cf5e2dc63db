package org.belrotra.participant;

public abstract class RemotePeer extends BaseStats
{
  private Long frameWidth;
  private Long frameHeight;

  public RemotePeer(final String mimeType, final Long bits, Long frameWidth, Long frameHeight)
  {
    super(mimeType, bits);
    // The frame sizes are boxed Longs and may be null.
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
  }
}
