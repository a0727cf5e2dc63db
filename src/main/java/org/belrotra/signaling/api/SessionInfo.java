/*
 * Extends peer details with a session's id, server URL, expiry time and ICE servers.
 */
package org.belrotra.signaling.api;

import java.util.Date;

import org.webrtc.PeerConnection;

/**
 * Information about a session.
 */

public interface SessionInfo extends PeerInfo {
    String getSessionId();
    String getServerUrl();
    Date getExpiry();
    PeerConnection.IceServer[] getIceServers();
}
