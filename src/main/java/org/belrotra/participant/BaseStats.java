/*
 * Stores the MIME type and bit count that subclass constructors pass in.
 */
package org.belrotra.participant;

public abstract class BaseStats
{
  private String mimeType;
  private Long bits;

  public BaseStats(final String mimeType, final Long bits)
  {
    this.mimeType = mimeType;
    this.bits = bits;
  }
}
