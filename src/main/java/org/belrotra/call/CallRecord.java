/*
 * Immutable call description passed between components: three ids plus optional JSON metadata,
 * readable through PeerInfo and flattened to a Parcel as four strings, with the metadata carried
 * as its JSON text.
 */
package org.belrotra.call;

import android.os.Parcel;
import android.os.Parcelable;

import org.belrotra.signaling.api.PeerInfo;
import org.json.JSONException;
import org.json.JSONObject;

class CallRecord implements PeerInfo {

  public static final Parcelable.Creator<CallRecord> CREATOR = new Parcelable.Creator<CallRecord>() {

    @Override
    public CallRecord createFromParcel(Parcel source) {
      return new CallRecord(source);
    }

    @Override
    public CallRecord[] newArray(int size) {
      return new CallRecord[size];
    }
  };

  private String callId;
  private String localId;
  private String remoteId;
  private JSONObject metadata;

  /**
   * Reads fields in the exact order writeToParcel writes them; a null metadata string leaves
   * metadata null, and text that fails to parse aborts with a RuntimeException wrapping the
   * JSONException.
   */
  protected CallRecord(Parcel source) {
    callId = source.readString();
    localId = source.readString();
    remoteId = source.readString();
    String metadata = source.readString();

    if (metadata != null) {
      try {
        this.metadata = new JSONObject(metadata);
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
    }
  }

  CallRecord(String callId, String localId, String remoteId, JSONObject metadata) {
    this.callId = callId;
    this.localId = localId;
    this.remoteId = remoteId;
    this.metadata = metadata;
  }

  /**
   * The call id is exposed as the name.
   */
  @Override
  public String getName() {
    return callId;
  }

  @Override
  public String getLocalId() {
    return localId;
  }

  @Override
  public String getRemoteId() {
    return remoteId;
  }

  @Override
  public JSONObject toJson() {
    // Returns the stored object itself, or null when the call carried no metadata.
    return metadata;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(callId);
    dest.writeString(localId);
    dest.writeString(remoteId);
    // Null is written for absent metadata so the reader can tell it apart from an empty object.
    dest.writeString(metadata == null ? null : metadata.toString());
  }
}
