/*
 * Contract for creating key pairs and for saving and loading the local peer.
 */
package org.belrotra.signaling.client;

import java.security.KeyPair;

public interface PeerStore {
    KeyPair createKeyPair();
    void savePeer(Peer peer);
    Peer loadPeer();
}
