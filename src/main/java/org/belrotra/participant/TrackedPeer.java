package org.belrotra.participant;

import org.belrotra.model.LocalVideoStats;

public class TrackedPeer extends RemotePeer implements LocalVideoStats
{
  private Long timestamp;

  public TrackedPeer(String name, Long lastActive, Long sendRate, Long receiveRate, Long timestamp)
  {
    super(name, lastActive, sendRate, receiveRate);
    // The timestamp is stored but has no getter here.
    this.timestamp = timestamp;
  }
}
