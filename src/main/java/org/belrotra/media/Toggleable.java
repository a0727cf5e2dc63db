/*
 * Something with a string id that can be switched on and off.
 */
package org.belrotra.media;

public interface Toggleable {
  void setEnabled(boolean enabled);
  String getId();
}
