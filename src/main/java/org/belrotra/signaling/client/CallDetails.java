/*
 * Parcelable value holding a call's peer id, start and end times, label and optional relay server.
 * CallService builds it from a server reply, with the times already shifted to the local clock. It
 * crosses process boundaries through the Parcel constructor and writeToParcel, which must read and
 * write the fields in the same order.
 */
package org.belrotra.signaling.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class CallDetails implements Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; dates travel as serialized
     * objects and the relay as a nested Parcelable, so any of them may come back null.
     */
    protected CallDetails(Parcel in) {
        peerId = in.readString();
        startTime = (Date)in.readSerializable();
        endTime = (Date)in.readSerializable();
        label = in.readString();
        relay = in.readParcelable(RelayServer.class.getClassLoader());
    }

    public static final Creator<CallDetails> CREATOR = new Creator<CallDetails>() {
        @Override
        public CallDetails createFromParcel(Parcel in) {
            return new CallDetails(in);
        }

        @Override
        public CallDetails[] newArray(int size) {
            return new CallDetails[size];
        }
    };

    private String peerId;
    private Date startTime;
    private Date endTime;
    private String label;
    private RelayServer relay;

    public CallDetails(String peerId, Date startTime, Date endTime, String label, RelayServer relay) {
        this.peerId = peerId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.label = label;
        this.relay = relay;
    }

    public String getPeerId() {
        return peerId;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getLabel() {
        return label;
    }

    public RelayServer getRelay() {
        return relay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(peerId);
        dest.writeSerializable(startTime);
        dest.writeSerializable(endTime);
        dest.writeString(label);
        dest.writeParcelable(relay, flags);
    }
}
