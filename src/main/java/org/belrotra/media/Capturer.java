/*
 * Minimal lifecycle for a capture source: start, stop and dispose.
 */
package org.belrotra.media;

public interface Capturer {
  void start();

  void stop();

  void dispose();
}
