package org.belrotra.participant;

public abstract class BasePeer extends BaseStats
{
  public BasePeer(final String name, final Long lastActive)
  {
    // Passes the name and last-active time to BaseStats.
    super(name, lastActive);
  }
}
