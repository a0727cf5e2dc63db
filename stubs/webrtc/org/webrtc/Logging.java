// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

public class Logging {
  public enum Severity {
    LS_WARNING
  }

  // The lowest severity the (absent) native side would log.
  private static Severity loggableSeverity;

  public static void enableLogToDebugOutput(Severity severity) {
    loggableSeverity = severity;
  }
}
