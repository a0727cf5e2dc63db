/*
 * Memberless type with a name, ordered by name through Identifiable's compareTo.
 */
package org.belrotra.model;

public interface Peer extends Identifiable {
}
