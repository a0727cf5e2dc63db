// Stand-in for Google Play Billing 1.x (com.android.billingclient.api.BillingClient), not the real library.
// It connects, owns no purchase and its purchase flow ends unpaid; only a test's own call
// (setOwnedPurchases, setUnavailable, disconnectAll) gives it a purchase or a fault.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
  private static final int OK = 0;
  private static final int USER_CANCELED = 1;
  private static final int BILLING_UNAVAILABLE = 3;
  private static final int SERVICE_DISCONNECTED = -1;

  private static final List<Purchase> ownedPurchases = new ArrayList<>();
  private static final List<BillingClient> connectedClients = new ArrayList<>();
  private static boolean unavailable;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final PurchasesUpdatedListener purchasesListener;
  private BillingClientStateListener stateListener;
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener purchasesListener) {
    this.purchasesListener = purchasesListener;
  }

  /**
   * The context is ignored here, while the real library uses it to bind to the Play billing
   * service.
   */
  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  /** For tests: the purchases the user owns from now on (none by default). */
  public static synchronized void setOwnedPurchases(Purchase... purchases) {
    ownedPurchases.clear();
    for (Purchase purchase : purchases) {
      ownedPurchases.add(purchase);
    }
  }

  /** For tests: later connections finish with BILLING_UNAVAILABLE (3). */
  public static synchronized void setUnavailable(boolean value) {
    unavailable = value;
  }

  /** For tests: every connected client loses its connection to the billing service. */
  public static void disconnectAll() {
    List<BillingClient> clients;
    synchronized (BillingClient.class) {
      clients = new ArrayList<>(connectedClients);
      connectedClients.clear();
    }
    for (BillingClient client : clients) {
      client.mainHandler.post(client::onDisconnected);
    }
  }

  private void onDisconnected() {
    ready = false;
    if (stateListener != null) {
      stateListener.onBillingServiceDisconnected();
    }
  }

  public void startConnection(BillingClientStateListener listener) {
    stateListener = listener;
    mainHandler.post(() -> finishSetup(listener));
  }

  private void finishSetup(BillingClientStateListener listener) {
    int code;
    synchronized (BillingClient.class) {
      code = unavailable ? BILLING_UNAVAILABLE : OK;
      if (code == OK && !connectedClients.contains(this)) {
        connectedClients.add(this);
      }
    }
    ready = code == OK;
    listener.onBillingSetupFinished(code);
  }

  public void endConnection() {
    ready = false;
    stateListener = null;
    synchronized (BillingClient.class) {
      connectedClients.remove(this);
    }
  }

  public boolean isReady() {
    return ready;
  }

  public Purchase.PurchasesResult queryPurchases(String skuType) {
    if (!ready) {
      return new Purchase.PurchasesResult(SERVICE_DISCONNECTED, null);
    }
    synchronized (BillingClient.class) {
      return new Purchase.PurchasesResult(OK, new ArrayList<>(ownedPurchases));
    }
  }

  /** Lists every asked SKU with a price. */
  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
    if (!ready) {
      mainHandler.post(() -> listener.onSkuDetailsResponse(SERVICE_DISCONNECTED, null));
      return;
    }
    List<SkuDetails> details = new ArrayList<>();
    try {
      for (String sku : params.getSkusList()) {
        details.add(new SkuDetails(new JSONObject()
            .put("productId", sku)
            .put("type", params.getSkuType())
            .put("price", "$2.99")
            .put("price_amount_micros", 2990000L)
            .put("price_currency_code", "USD")
            .toString()));
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    mainHandler.post(() -> listener.onSkuDetailsResponse(OK, details));
  }

  /** Play's purchase screen is not here: the flow always ends unpaid, as if the user canceled. */
  public int launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (!ready) {
      return SERVICE_DISCONNECTED;
    }
    mainHandler.post(() -> purchasesListener.onPurchasesUpdated(USER_CANCELED, null));
    return OK;
  }

  public static class Builder {
    private PurchasesUpdatedListener listener;

    private Builder() {
    }

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public BillingClient build() {
      if (listener == null) {
        throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
      }
      return new BillingClient(listener);
    }
  }
}
