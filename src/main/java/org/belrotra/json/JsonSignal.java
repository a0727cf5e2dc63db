/*
 * Converts WebRTC signaling values to and from org.json objects: ICE candidates, session
 * descriptions and preferred codec lists. Candidates are written and read with the keys sdpMid,
 * sdpMLineIndex and candidate, so writeCandidate and parseCandidate match each other. Codecs
 * travel as arrays of enum names under "video" and "audio".
 */
package org.belrotra.json;

import android.util.Log;

import java.util.List;

import org.belrotra.media.AudioCodec;
import org.belrotra.media.VideoCodec;
import org.belrotra.model.Room.RoomBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class JsonSignal {

    private static final String TAG = "JsonSignal";

    /**
     * Batches candidates as {"type": type, "candidates": [...]}; each element has the
     * single-candidate fields but no type key of its own, and an empty list gives an empty array.
     */
    public static JSONObject toCandidatesJson(String type, List<IceCandidate> candidates) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        JSONArray jsonCandidates = new JSONArray();
        for (IceCandidate candidate: candidates) {
            JSONObject candidateJson = new JSONObject();
            writeCandidate(candidate, candidateJson);
            jsonCandidates.put(candidateJson);
        }
        json.put("candidates", jsonCandidates);
        return json;
    }

    /**
     * Lists codec enum names in builder order, as {"video": [names], "audio": [names]}; it returns
     * null instead of throwing if building fails.
     */
    public static JSONObject toCodecJson(RoomBuilder roomBuilder) {
        try {
            JSONObject json = new JSONObject();
            JSONArray videoCodecs = new JSONArray();
            for (VideoCodec codec: roomBuilder.getVideoCodecs()) {
                videoCodecs.put(codec.name());
            }
            JSONArray audioCodecs = new JSONArray();
            for (AudioCodec codec: roomBuilder.getAudioCodecs()) {
                audioCodecs.put(codec.name());
            }
            json.put("video", videoCodecs);
            json.put("audio", audioCodecs);
            return json;
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create preferred codec.", e);
            return null;
        }
    }

    /**
     * Single-candidate message whose type is always "candidate", plus the three candidate fields.
     */
    public static JSONObject toCandidateJson(IceCandidate candidate) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "candidate");
        writeCandidate(candidate, json);
        return json;
    }

    /**
     * jsepType becomes the type key; codec preferences are added only when a builder is given.
     */
    public static JSONObject toSessionDescriptionJson(SessionDescription sdp, String jsepType, RoomBuilder roomBuilder) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", jsepType);
        json.put("sdp", sdp.description);
        if (roomBuilder != null) {
            json.put("codec", toCodecJson(roomBuilder));
        }
        return json;
    }

    /**
     * Throws JSONException if any of the three keys is missing or the index cannot be read as an
     * int.
     */
    public static IceCandidate parseCandidate(JSONObject json) throws JSONException {
        return new IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate"));
    }

    /**
     * The type comes from the jsepType argument, not from the JSON; e.g. "offer" gives Type.OFFER.
     */
    public static SessionDescription parseSessionDescription(JSONObject json, String jsepType) throws JSONException {
        return new SessionDescription(SessionDescription.Type.fromCanonicalForm(jsepType), json.getString("sdp"));
    }

    /**
     * Appends to the given lists rather than replacing them; a missing array is skipped, and a
     * name that is not an enum constant is logged and left out, e.g. ["A","B"] with only A defined
     * adds just A.
     */
    public static void parseCodecs(JSONObject json, List<VideoCodec> videoCodecs, List<AudioCodec> audioCodecs) {
        try {
            JSONArray payload = json.optJSONArray("video");
            if (payload != null) {
                for (int i = 0; i < payload.length(); i++) {
                    String name = payload.getString(i);
                    try {
                        videoCodecs.add(VideoCodec.valueOf(name));
                    } catch (Exception e) {
                        Log.w(TAG, "Unknown video codec: " + name);
                    }
                }
            }
            payload = json.optJSONArray("audio");
            if (payload != null) {
                for (int i = 0; i < payload.length(); i++) {
                    String name = payload.getString(i);
                    try {
                        audioCodecs.add(AudioCodec.valueOf(name));
                    } catch (Exception e) {
                        Log.w(TAG, "Unknown audio codec: " + name);
                    }
                }
            }
        } catch (JSONException e) {
            // A read error stops parsing; codecs added before it stay in the lists.
            Log.e(TAG, "Failed to process preferred codec .", e);
        }
    }

    /**
     * Writes the exact keys that parseCandidate reads back.
     */
    private static void writeCandidate(IceCandidate candidate, JSONObject json) throws JSONException {
        json.put("sdpMLineIndex", candidate.sdpMLineIndex);
        json.put("sdpMid", candidate.sdpMid);
        json.put("candidate", candidate.sdp);
    }

}
