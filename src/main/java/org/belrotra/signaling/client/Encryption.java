/*
 * Parcelable bundle of channel URIs, an initialization vector and a raw key, produced from a
 * channel listing reply. getSecretKey wraps the key bytes as an AES key for the fixed CBC
 * transform with PKCS5 padding. URIs cross the parcel as strings and are parsed back with
 * URI.create.
 */
package org.belrotra.signaling.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;

import javax.crypto.spec.SecretKeySpec;

public class Encryption implements Parcelable {
    /**
     * Reads URIs, IV and key in the same order writeToParcel writes them.
     */
    protected Encryption(Parcel in) {
        String[] uriStrings = in.createStringArray();
        uris = new URI[uriStrings.length];
        for (int i = 0; i < uriStrings.length; i++) {
            uris[i] = URI.create(uriStrings[i]);
        }
        iv = in.createByteArray();
        key = in.createByteArray();
    }

    public static final Parcelable.Creator<Encryption> CREATOR = new Parcelable.Creator<Encryption>() {
        @Override
        public Encryption createFromParcel(Parcel in) {
            return new Encryption(in);
        }

        @Override
        public Encryption[] newArray(int size) {
            return new Encryption[size];
        }
    };

    private URI[] uris;
    private byte[] iv;
    private byte[] key;

    public Encryption(URI[] uris, byte[] iv, byte[] key) {
        this.uris = uris;
        this.iv = iv;
        this.key = key;
    }

    public URI[] getUris() {
        return uris;
    }

    public byte[] getIv() {
        return iv;
    }

    /**
     * Returns null when no key bytes are present, rather than building a key spec.
     */
    public SecretKeySpec getSecretKey() {
        return key == null ? null : new SecretKeySpec(key, "AES");
    }

    public String getCipherTransform() {
        return "AES/CBC/PKCS5PADDING";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Requires a non-null URI array; each entry is written as its string form.
        String[] uriStrings = new String[uris.length];
        for(int i = 0; i < uris.length; i++)
            uriStrings[i] = uris[i].toString();

        dest.writeStringArray(uriStrings);
        dest.writeByteArray(iv);
        dest.writeByteArray(key);
    }
}
