package org.belrotra.participant;

import org.belrotra.model.LocalAudioStats;

public class LocalPeer extends BasePeer implements LocalAudioStats
{
  public LocalPeer(String mimeType, Long bits)
  {
    // Keeps only the MIME type and bit count.
    super(mimeType, bits);
  }
}
