/*
 * Callback for audio recording problems, tagged with the stage at which they occurred: init, start
 * or runtime.
 */
package org.belrotra.media;

public interface AudioRecordListener {
  void onWarning(ErrorStage stage, String message);

  void onError(ErrorStage stage, String message);

  enum ErrorStage {
    INIT,
    START,
    RUNTIME
  }
}
