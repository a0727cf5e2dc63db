/*
 * Lists audio codecs with the name string that getName returns. OPUS uses lowercase; the others
 * use uppercase.
 */
package org.belrotra.media;

public enum AudioCodec {
  OPUS("opus"),
  ISAC("ISAC"),
  ILBC("ILBC");

  private String name;

  AudioCodec(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
