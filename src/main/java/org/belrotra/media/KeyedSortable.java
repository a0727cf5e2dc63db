/*
 * Subtype of Keyed that adds no members.
 */
package org.belrotra.media;

public interface KeyedSortable extends Keyed {

}
