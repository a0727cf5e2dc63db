package org.belrotra.participant;

import org.belrotra.model.RemoteAudioStats;

public class SecondaryPeer extends BasePeer implements RemoteAudioStats
{
  public SecondaryPeer(String name, Long lastActive)
  {
    // Keeps only the name and last-active time.
    super(name, lastActive);
  }
}
