// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
  public enum Type {
    OFFER,
    ANSWER;

    public static Type fromCanonicalForm(String canonical) {
      return Type.valueOf(canonical.toUpperCase(Locale.US));
    }
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
