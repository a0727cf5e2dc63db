/*
 * Subtype of Switchable that adds no members.
 */
package org.belrotra.media;

public interface SwitchableSource extends Switchable {

}
