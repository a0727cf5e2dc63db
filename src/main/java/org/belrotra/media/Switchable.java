/*
 * Subtype of Toggleable that adds no members.
 */
package org.belrotra.media;

public interface Switchable extends Toggleable {

}
