// Stand-in for Google Play Billing 1.x (com.android.billingclient.api.SkuDetails), not the real library.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
  private final JSONObject parsedJson;

  public SkuDetails(String jsonSkuDetails) throws JSONException {
    this.parsedJson = new JSONObject(jsonSkuDetails);
  }

  public String getSku() {
    return parsedJson.optString("productId");
  }

  public String getPrice() {
    return parsedJson.optString("price");
  }
}
