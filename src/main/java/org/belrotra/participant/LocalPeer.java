package org.belrotra.participant;

import org.belrotra.model.LocalAudioStats;

public class LocalPeer extends BasePeer implements LocalAudioStats
{
  public LocalPeer(String name, Long lastActive)
  {
    // Keeps only the name and last-active time.
    super(name, lastActive);
  }
}
