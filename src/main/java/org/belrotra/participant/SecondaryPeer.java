package org.belrotra.participant;

import org.belrotra.model.RemoteAudioStats;

public class SecondaryPeer extends BasePeer implements RemoteAudioStats
{
  public SecondaryPeer(String mimeType, Long bits)
  {
    // Keeps only the MIME type and bit count.
    super(mimeType, bits);
  }
}
