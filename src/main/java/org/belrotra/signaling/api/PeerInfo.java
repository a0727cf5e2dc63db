package org.belrotra.signaling.api;

import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Information about a peer.
 */

public interface PeerInfo extends Parcelable {
    /**
     * Gets the name of the peer.
     */
    String getName();

    /**
     * Gets the id of the local peer.
     */
    String getLocalId();

    /**
     * Gets the id of the remote peer.
     */
    String getRemoteId();

    /**
     * Serializes this peer as a JSON object.
     */
    JSONObject toJson();
}
