/*
 * Receives route changes: RoomImpl passes its local identity, the remote participant and the new
 * connection.
 */
package org.belrotra.participant;

import android.support.annotation.NonNull;

import org.belrotra.model.ConnectionInfo;
import org.belrotra.model.Participant;
import org.belrotra.model.Peer;

public interface RouteListener
{
  void onRoute(@NonNull Peer local, @NonNull Participant remote, @NonNull ConnectionInfo connection);
}
