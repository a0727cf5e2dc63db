package org.belrotra.messaging2;

import android.util.Base64;

/**
 * Encodes binary values as text (Base64) and back.
 */
public class ByteEncoder {

    public static String encode(byte[] data) {
        // NO_WRAP gives one line without line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        // DEFAULT also accepts input with line breaks.
        return Base64.decode(text, Base64.DEFAULT);
    }
}
