/*
 * Defines a signaling channel. RoomImpl sets its listener before connect, sends JSON to a named
 * peer or a null target, and disconnects last. The listener reports connection, messages, errors
 * and loss.
 */
package org.belrotra.signaling;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public interface Signaling
{
  interface SignalingListener
  {
    void onConnected();

    void onMessage(@NonNull String from, @Nullable JSONObject message, boolean initial);

    void onError(@NonNull Throwable error);

    void onDisconnected();
  }

  void connect();

  void send(@Nullable String to, @Nullable JSONObject message);

  void disconnect();

  void setListener(@Nullable SignalingListener listener);
}
