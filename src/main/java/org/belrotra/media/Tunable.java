package org.belrotra.media;

/**
 * Toggleable that can also take a level and be reset.
 */
public interface Tunable extends Toggleable {

  void setLevel(int level);

  void reset();

}
