/*
 * Subtype of Track that adds no members.
 */
package org.belrotra.media;

public interface TrackSink extends Track {

}
