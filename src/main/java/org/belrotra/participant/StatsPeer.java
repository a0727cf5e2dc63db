package org.belrotra.participant;

import org.belrotra.model.RemoteVideoStats;

public class StatsPeer extends RemotePeer implements RemoteVideoStats
{
  private Long rtt;
  private Long jitter;

  public StatsPeer(String name, Long lastActive, Long sendRate, Long receiveRate, Long rtt, Long jitter)
  {
    super(name, lastActive, sendRate, receiveRate);
    // rtt and jitter are stored without getters here.
    this.rtt = rtt;
    this.jitter = jitter;
  }
}
