/*
 * Adds Google Play in-app billing to a service-binding fragment. When the signaling channel
 * connects, it creates a REST verifier and a billing client, and when billing connects it queries
 * the owned "inapp" purchases for the subclass's SKU. The owned purchases are sent to the server
 * one after another until one verifies; that one is kept and reported to the subclass. If none
 * verifies, the code falls back to loading the SKU's details so the subclass can offer it.
 * Purchase-flow results are stored by the listener and handled on the next onResume, and while
 * started, a connectivity receiver re-runs the check when the network returns.
 */
package org.belrotra.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.screenshare.transmitter.R;

import java.util.ArrayList;
import java.util.List;

import org.belrotra.callback.ErrorCallback;
import org.belrotra.callback.ResponseCallback;
import org.belrotra.cast.billing.BillingStarter;
import org.belrotra.cast.dialog.PromptDialogFragment;
import org.belrotra.messaging2.NetworkUtils;
import org.belrotra.signaling.client.HttpError;
import org.belrotra.signaling.client.RestClient;

/**
 * This class extends {@link ServiceBindingFragment}
 * by adding billing capabilities.
 */
public abstract class UpgradableFragment extends ServiceBindingFragment {
    /**
     * Results can arrive while the billing UI covers the fragment, so they are only stored here
     * and handled later in onResume.
     */
    private PurchasesUpdatedListener purchaseListener = (responseCode, purchases) -> savePendingResult(responseCode, purchases);
    private BillingClient billingClient;
    private BillingStarter billingManager;
    /**
     * Non-null means a purchase result is waiting to be handled; onResume sets it back to null
     * after handling.
     */
    private Integer pendingResultCode;
    private List<Purchase> pendingPurchases;
    private SkuDetails skuDetails;
    /**
     * Set once the server accepts a purchase. While it is non-null, billing connects and
     * connectivity changes skip the purchase check.
     */
    private Purchase verifiedPurchase;
    private RestClient verifier;

    private void savePendingResult(int responseCode, List<Purchase> purchases) {
        pendingResultCode = responseCode;
        pendingPurchases = purchases;
    }

    /**
     * Returns early if a BillingStarter already exists, so the client is built and started at most
     * once until disposeBillingManager clears it.
     */
    private void bindTransmitterService(Context context) {
        if (billingManager != null) {
            return;
        }
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchaseListener)
                .build();
        billingManager = new BillingStarter(billingClient, new BillingStarter.StartListener() {
            @Override
            public void onConnected() {
                // Skips work if the starter was disposed before this connect callback arrived.
                if (billingManager == null) {
                    return;
                }
                if (verifiedPurchase == null) {
                    checkPurchase(getSku());
                }
            }

            @Override
            public void onUnavailable() {
                unbindTransmitterService();
            }

            @Override
            public void onStopped() {
            }
        });
        billingManager.start();
    }

    private void handlePurchases(Context context, int responseCode, List<Purchase> purchases) {
        Log.d("Upgradable", "Handling purchases: " + responseCode + " => " + purchases);
        // Code 0 (OK) with a list verifies those purchases. Code 1 (user canceled) shows the
        // cancel message. Code 0 with a null list, and any other code, fall through to the generic
        // transaction error.
        switch (responseCode) {
            case 0:
                if (purchases == null) {
                    break;
                }
                verifyNextPurchase(getSku(), purchases);
                return;
            case 1:
                showError(getString(R.string.upgrade_canceled));
                return;
        }
        showError(getString(R.string.upgrade_transaction_error));
    }

    private void onPurchaseVerified(Purchase purchase, String sku, List<Purchase> purchases, Boolean verified) {
        // A rejected purchase does not stop the search; the next candidate in the same shortened
        // list is tried.
        if (verified) {
            Log.d("Upgradable", "Purchase verified: " + purchase.getSku());
            verifiedPurchase = purchase;
            onPurchaseConfirmed();
        } else {
            Log.e("Upgradable", "Invalid purchase: " + purchase.getSku());
            verifyNextPurchase(sku, purchases);
        }
    }

    /**
     * For errors other than HttpError the chain stops after the message and verifiedPurchase stays
     * null, so a later connectivity change or billing connect can run the check again.
     */
    private void onPurchaseVerifyFailed(Purchase purchase, String sku, List<Purchase> purchases, Throwable error) {
        Log.e("Upgradable", "Failed to verify purchase: " + purchase.getSku(), error);
        showVerifyError(getString(R.string.sku_pro_verify_error));
        // An HTTP error moves on to the next candidate
        if (error instanceof HttpError) {
            verifyNextPurchase(sku, purchases);
        }
    }

    private void verifyPurchase(
        Purchase purchase,
        ResponseCallback<Boolean> verified,
        ErrorCallback error
    ) {
        verifier.order("google_play", purchase.getOriginalJson(), purchase.getSignature(), verified, error);
    }

    private void onSkuDetailsResponse(String sku, int responseCode, List<SkuDetails> skuDetailsList) {
        Context context = getContext();
        // Drops the response if the fragment is no longer attached.
        if (context == null) {
            return;
        }
        if (responseCode == 0) {
            // Only the first entry whose SKU matches is stored and reported; if none matches, the
            // subclass hears nothing.
            for (SkuDetails skuDetails : skuDetailsList) {
                if (skuDetails.getSku().equals(sku)) {
                    this.skuDetails = skuDetails;
                    onSkuDetailsLoaded(skuDetails);
                    return;
                }
            }
        } else {
            Log.e("Upgradable", "Failed to list SKU details: code=" + responseCode);
        }
    }

    /**
     * Consumes the list from the front and verifies one purchase at a time; each callback
     * re-enters with the same, now shorter, list. Example: for [A, B] where A is rejected and B is
     * accepted, A is removed and rejected, then B is removed and verified. If both are rejected,
     * the empty list leads to onNotPurchasable and then checkPurchasable.
     */
    private void verifyNextPurchase(String sku, List<Purchase> purchases) {
        if (purchases.isEmpty()) {
            Log.d("Upgradable", "No remaining purchases; checking if purchasable.");
            onNotPurchasable();
            checkPurchasable(sku);
            return;
        }
        Log.d("Upgradable", "Verifying " + purchases.size() + " candidate(s)...");
        Purchase purchase = purchases.remove(0);
        verifyPurchase(
            purchase,
            verified -> onPurchaseVerified(purchase, sku, purchases, verified),
            error -> onPurchaseVerifyFailed(purchase, sku, purchases, error)
        );
    }

    private void checkPurchase(String sku) {
        Log.d("Upgradable", "Checking purchase: " + sku);
        // Synchronous query of the client's cached purchases, filtered below to the requested SKU.
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
        if (result.getResponseCode() != 0) {
            Log.e("Upgradable", "Failed to query purchases: code=" + result.getResponseCode());
            return;
        }
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : result.getPurchasesList()) {
            if (sku.equals(purchase.getSku())) {
                purchases.add(purchase);
            }
        }
        // Any owned match calls onAlreadyPurchased before verification starts. With no match, the
        // code goes straight to loading the SKU details.
        if (purchases.size() > 0) {
            onAlreadyPurchased();
            verifyNextPurchase(sku, purchases);
            return;
        }
        checkPurchasable(sku);
    }

    private void checkPurchasable(String sku) {
        Log.d("Upgradable", "Checking purchasable: " + sku);
        List<String> skus = new ArrayList<>();
        skus.add(sku);
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skus).setType("inapp");
        // The callback runs asynchronously and passes the SKU along so the response can be matched
        // to it.
        billingClient.querySkuDetailsAsync(builder.build(), (responseCode, skuDetailsList) -> {
            onSkuDetailsResponse(sku, responseCode, skuDetailsList);
        });
    }

    private boolean launchPurchaseFlow(String sku) {
        FragmentActivity activity = getActivity();
        // With no activity, or a missing or not-ready client, this shows a no-billing prompt and
        // returns false. Otherwise the flow's result comes back later through purchaseListener.
        if (activity == null || billingClient == null || !billingClient.isReady()) {
            PromptDialogFragment.newBuilder(activity)
                    .setMessage(R.string.no_billing_service)
                    .setPositiveButton(R.string.ok, -1)
                    .show();
            return false;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType("inapp")
                .build();
        billingClient.launchBillingFlow(activity, params);
        return true;
    }

    /**
     * Nulling the starter makes isBillingReady return false and lets bindTransmitterService build
     * a new client.
     */
    private void disposeBillingManager() {
        if (billingManager != null) {
            billingManager.stop();
            billingManager = null;
        }
    }

    //
    // Customization points
    //

    protected abstract String getSku();
    protected abstract void onNotPurchasable();
    protected abstract void onPurchaseConfirmed();
    protected abstract void onAlreadyPurchased();
    protected abstract void unbindTransmitterService();
    protected abstract void showError(String message);
    protected abstract void showVerifyError(String message);
    protected abstract void onSkuDetailsLoaded(SkuDetails skuDetails);

    //
    // Public api
    //

    protected boolean isBillingReady() {
        // Reports whether a billing starter exists, not whether the client is currently connected.
        return billingManager != null;
    }

    protected SkuDetails getSkuDetails() {
        return skuDetails;
    }

    protected boolean hasVerifiedPurchase() {
        return verifiedPurchase != null;
    }

    protected boolean startPurchase() {
        return launchPurchaseFlow(getSku());
    }

    //
    // Lifecycle
    //

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposeBillingManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingResultCode != null) {
            // The finally block clears the pending code even if handling throws, so one stored
            // result is handled at most once.
            try {
                handlePurchases(getContext(), pendingResultCode, pendingPurchases);
            } finally {
                pendingResultCode = null;
            }
        }
    }

    @Override
    protected void onChannelConnected() {
        // The null check on the verifier means binding runs only on the first channel connection;
        // session comes from the parent class.
        if (verifier == null) {
            verifier = RestClient.of(session);
            bindTransmitterService(getContext());
        }
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    // Re-checks only when nothing is verified yet and the billing client is
                    // connected.
                    if (verifiedPurchase == null && billingClient != null &&
                        billingClient.isReady()
                    ) {
                        checkPurchase(getSku());
                    }
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered in onStart and unregistered in onStop, so broadcasts arrive only while the
        // fragment is started.
        getContext().registerReceiver(connectivityReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        getContext().unregisterReceiver(connectivityReceiver);
    }
}
