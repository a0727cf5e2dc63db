package org.belrotra.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.belrotra.media.AudioCodec;
import org.belrotra.media.VideoCodec;

/**
 * Puts the preferred codecs first in the payload type list of each m=video and m=audio line.
 */
public class SdpRewriter {

    /**
     * The payload types whose a=rtpmap names a given codec move to the front, in the given order;
     * the others keep their order behind them. An empty array leaves that media as it is.
     */
    public static String rewrite(String sdp, VideoCodec[] videoCodecs, AudioCodec[] audioCodecs) {
        List<String> video = new ArrayList<>();
        for (VideoCodec codec : videoCodecs) {
            video.add(codec.getName());
        }
        List<String> audio = new ArrayList<>();
        for (AudioCodec codec : audioCodecs) {
            audio.add(codec.getName());
        }
        // The output keeps the input's line ending. Input that mixes CRLF and LF is split on CRLF
        // only.
        String eol = sdp.contains("\r\n") ? "\r\n" : "\n";
        // A limit of -1 keeps trailing empty strings, so a final line ending survives the join.
        String[] lines = sdp.split(eol, -1);
        int mline = -1;
        // Each media section runs from its m= line to the next one, or to the end.
        for (int i = 0; i <= lines.length; i++) {
            if (i == lines.length || lines[i].startsWith("m=")) {
                // The trailing space keeps other media names that start with "video" from
                // matching.
                if (mline >= 0 && lines[mline].startsWith("m=video ")) {
                    lines[mline] = reorder(lines, mline, i, video);
                } else if (mline >= 0 && lines[mline].startsWith("m=audio ")) {
                    lines[mline] = reorder(lines, mline, i, audio);
                }
                mline = i;
            }
        }
        return String.join(eol, lines);
    }

    private static String reorder(String[] lines, int mline, int end, List<String> codecs) {
        // m=<media> <port> <proto> <payload types...>
        String[] fields = lines[mline].split(" ");
        // Three fields or fewer means the line has no payload types.
        if (codecs.isEmpty() || fields.length <= 3) {
            return lines[mline];
        }
        List<String> payloadTypes = Arrays.asList(fields).subList(3, fields.length);
        Set<String> order = new LinkedHashSet<>();
        for (String codec : codecs) {
            for (int i = mline + 1; i < end; i++) {
                // a=rtpmap:<payload type> <encoding name>/<clock rate>[/<channels>]
                if (lines[i].startsWith("a=rtpmap:")) {
                    // "a=rtpmap:96 VP8/90000" gives [96, VP8, 90000]; 9 is the length of
                    // "a=rtpmap:".
                    String[] map = lines[i].substring(9).split("[ /]");
                    // Names compare ignoring case; a type not listed on the m= line is skipped.
                    if (map.length > 1 && map[1].equalsIgnoreCase(codec) && payloadTypes.contains(map[0])) {
                        order.add(map[0]);
                    }
                }
            }
        }
        // The set keeps first insertion, so moved types stay in front and none repeat. Example:
        // "m=video 9 UDP/TLS/RTP/SAVPF 96 98 100" with VP9 on 98 gives "... 98 96 100".
        order.addAll(payloadTypes);
        // The fields are rejoined with single spaces.
        return fields[0] + " " + fields[1] + " " + fields[2] + " " + String.join(" ", order);
    }
}
