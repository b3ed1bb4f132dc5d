// Stand-in for Google Play Billing (the 1.x-style API the app calls). There is no store here: setup succeeds,
// each product asked for is listed with the price text "—" (no store price), no purchase exists and a purchase
// flow ends canceled. Only a test's own call to addPurchaseForTest puts a purchase in. Setup and the product
// query answer later on the main thread, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponse {
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> purchases = new ArrayList<>();
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the store then reports this purchase as owned. */
    public static void addPurchaseForTest(Purchase purchase) {
        purchases.add(purchase);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        new Handler(Looper.getMainLooper()).post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> products = new ArrayList<>();
        for (String sku : params.getSkus()) {
            products.add(new SkuDetails(sku, "—"));
        }
        new Handler(Looper.getMainLooper()).post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, products));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        return BillingResponse.USER_CANCELED;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(purchases));
    }

    /** For tests only: the store forgets the purchases put in (static state outlives a Robolectric test). */
    public static void clearPurchasesForTest() {
        purchases.clear();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
