// Stand-in for Google Play Billing 1.x (com.android.billingclient.api), not the real library.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
  void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
