/*
 * Read-only connection snapshot: a timestamp plus local and remote endpoints, each with type and
 * host.
 */
package org.belrotra.model;

public interface ConnectionInfo {

    interface Endpoint {

        String getType();

        String getHost();

    }

    long getTimestamp();
    Endpoint getLocal();
    Endpoint getRemote();
}
