/*
 * Subtype of Toggleable that adds no members.
 */
package org.belrotra.media;

public interface Track extends Toggleable {

}
