/*
 * Carries a relay server's URLs and credentials across a Parcel. writeToParcel writes the URLs,
 * then the username, then the password, and the Parcel constructor reads them back in that same
 * order. Android rebuilds instances through CREATOR.
 */
package org.belrotra.signaling.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A relay (ICE) server for a call: its URLs and credentials.
 */
public class RelayServer implements Parcelable {
    protected RelayServer(Parcel in) {
        // The read order must match writeToParcel exactly, or the fields are read out of place.
        urls = in.createStringArray();
        username = in.readString();
        password = in.readString();
    }

    public static final Creator<RelayServer> CREATOR = new Creator<RelayServer>() {
        @Override
        public RelayServer createFromParcel(Parcel in) {
            return new RelayServer(in);
        }

        @Override
        public RelayServer[] newArray(int size) {
            return new RelayServer[size];
        }
    };

    private String[] urls;
    private String username;
    private String password;

    public RelayServer(String[] urls, String username, String password) {
        this.urls = urls;
        this.username = username;
        this.password = password;
    }

    public String[] getUrls() {
        return urls;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A field added here must also be read at the same position in the Parcel constructor.
        dest.writeStringArray(urls);
        dest.writeString(username);
        dest.writeString(password);
    }
}
