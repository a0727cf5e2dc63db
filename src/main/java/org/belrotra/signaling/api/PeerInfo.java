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
     * Gets the address by which the peer may be contacted.
     */
    String getToken();

    /**
     * Gets the region of the peer.
     */
    String getRegion();

    /**
     * Serializes this peer as a JSON object.
     */
    JSONObject toJson();
}
