package org.belrotra.participant;

public abstract class RemotePeer extends BaseStats
{
  private Long sendRate;
  private Long receiveRate;

  public RemotePeer(final String name, final Long lastActive, Long sendRate, Long receiveRate)
  {
    super(name, lastActive);
    // The rates are boxed Longs and may be null.
    this.sendRate = sendRate;
    this.receiveRate = receiveRate;
  }
}
