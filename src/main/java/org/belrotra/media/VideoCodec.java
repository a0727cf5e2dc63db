/*
 * Lists video codecs with the name that getName returns. H264 and H264_HP both return H264, so the
 * name alone does not tell them apart.
 */
package org.belrotra.media;

public enum VideoCodec {
  VP8("VP8"),
  VP9("VP9"),
  H264("H264"),
  H264_HP("H264");

  private String name;

  VideoCodec(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
