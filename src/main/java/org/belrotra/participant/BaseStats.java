package org.belrotra.participant;

public abstract class BaseStats
{
  private String name;
  private Long lastActive;

  public BaseStats(final String name, final Long lastActive)
  {
    // Both values may be null, as the types are boxed.
    this.name = name;
    this.lastActive = lastActive;
  }
}
