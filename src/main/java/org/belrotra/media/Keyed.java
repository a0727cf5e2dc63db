/*
 * Items identified by a string key and ordered by it, so sorting compares keys lexicographically
 * with String.compareTo. It also declares a listener for text and binary data-channel messages.
 */
package org.belrotra.media;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

public interface Keyed extends Comparable {
  String getKey();

  default int compareWith(@NonNull Keyed other) {
    return getKey().compareTo(other.getKey());
  }

  @Override
  default int compareTo(@NonNull Object other) {
    return compareWith((Keyed) other);
  }

  interface DataChannelListener {
    void onTextMessage(String label, String message);

    void onBinaryMessage(String label, ByteBuffer message);
  }
}
