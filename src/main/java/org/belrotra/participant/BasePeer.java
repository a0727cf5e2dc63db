package org.belrotra.participant;

public abstract class BasePeer extends BaseStats
{
  public BasePeer(final String mimeType, final Long bits)
  {
    // Passes the MIME type and bit count to BaseStats.
    super(mimeType, bits);
  }
}
