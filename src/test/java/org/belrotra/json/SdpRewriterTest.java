/*
 * Checks SdpRewriter.rewrite on an SDP with one audio and one video section. Listed codecs move to
 * the front of their m= payload list in the given order, and every payload type of a codec moves
 * (H264 has both 100 and 102). Empty codec arrays leave the SDP unchanged.
 */
package org.belrotra.json;

import static org.junit.Assert.assertEquals;

import org.belrotra.media.AudioCodec;
import org.belrotra.media.VideoCodec;
import org.junit.Test;

public class SdpRewriterTest {
  private static final String SDP = String.join("\r\n",
      "v=0",
      "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 104",
      "a=rtpmap:111 opus/48000/2",
      "a=rtpmap:103 ISAC/16000",
      "a=rtpmap:104 ILBC/8000",
      "m=video 9 UDP/TLS/RTP/SAVPF 96 98 100 102",
      "a=rtpmap:96 VP8/90000",
      "a=rtpmap:98 VP9/90000",
      "a=rtpmap:100 H264/90000",
      "a=rtpmap:102 H264/90000",
      "");

  @Test
  public void givenCodecsMoveToTheFrontInTheGivenOrder() {
    // Traced: video 96 98 100 102 becomes 100 102 (H264), 98 (VP9), 96; audio 111 103 104 becomes
    // 104 (ILBC), 111 103. Codecs that are not listed keep their order.
    String sdp = SdpRewriter.rewrite(SDP,
        new VideoCodec[]{VideoCodec.H264, VideoCodec.VP9}, new AudioCodec[]{AudioCodec.ILBC});
    assertEquals(SDP
        .replace("SAVPF 111 103 104", "SAVPF 104 111 103")
        .replace("SAVPF 96 98 100 102", "SAVPF 100 102 98 96"), sdp);
  }

  @Test
  public void noCodecsLeaveTheSdpAsItIs() {
    assertEquals(SDP, SdpRewriter.rewrite(SDP, new VideoCodec[0], new AudioCodec[0]));
  }
}
