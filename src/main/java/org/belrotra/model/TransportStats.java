/*
 * Memberless type; CallSession passes instances through to its event listener unchanged.
 */
package org.belrotra.model;

public interface TransportStats {
}
