// Stand-in for Google Play Billing 1.x (com.android.billingclient.api.Purchase), not the real library.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A purchase as Play reports it: the signed purchase data (JSON) and its signature.
 */
public class Purchase {
  private final String originalJson;
  private final String signature;
  private final JSONObject parsedJson;

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
    this.originalJson = jsonPurchaseInfo;
    this.signature = signature;
    this.parsedJson = new JSONObject(jsonPurchaseInfo);
  }

  public String getSku() {
    return parsedJson.optString("productId");
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }

  @Override
  public String toString() {
    return "Purchase. Json: " + originalJson;
  }

  public static class PurchasesResult {
    private final int responseCode;
    private final List<Purchase> purchasesList;

    PurchasesResult(int responseCode, List<Purchase> purchasesList) {
      this.responseCode = responseCode;
      this.purchasesList = purchasesList;
    }

    public int getResponseCode() {
      return responseCode;
    }

    public List<Purchase> getPurchasesList() {
      return purchasesList;
    }
  }
}
