/*
 * Wraps the Play Billing client for one activity. The constructor builds a client that reports
 * purchases back to this object and starts connecting, then calls the listener's onBillingReady
 * once setup reports OK. The purchase, restore and product-detail requests all go through
 * whenConnected, which runs the work at once or after a fresh successful setup. Results from a
 * purchase flow and from a restore query both end in onPurchasesUpdated, which forwards OK lists
 * to the listener. The setup callback writes the connected flag and responseCode, and
 * SupportBottomSheet reads responseCode to judge whether billing is usable.
 */
package com.fenvivan.fenvivan.billing;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fenvivan.fenvivan.R;
import com.fenvivan.fenvivan.utils.AppUtils;

import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Owner callbacks: onBillingReady fires after the constructor's setup succeeds, and
     * onPurchasesUpdated receives each OK, non-null purchase list.
     */
    public interface BillingListener {
        void onBillingReady();
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingListener listener;
    private BillingClient billingClient;

    /**
     * Set to true only by an OK setup result and to false on service disconnect; whenConnected
     * uses it to decide whether to reconnect first.
     */
    private boolean connected = false;
    // No connection result received yet
    int responseCode = -1;

    public BillingManager(Activity act, BillingListener listener) {
        this.activity = act;
        this.listener = listener;

        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(act);
        billingClientBuilder.setListener(this);
        billingClient = billingClientBuilder.build();

        // If this setup fails, for example with BILLING_UNAVAILABLE, onBillingReady never runs and
        // responseCode keeps that code.
        startConnection(listener::onBillingReady);
    }

    /**
     * A deferred action runs only if the new setup returns OK; otherwise it is dropped with no
     * retry and no error callback.
     */
    private void whenConnected(Runnable action) {
        if (connected) {
            action.run();
        } else {
            startConnection(action);
        }
    }

    /**
     * The purchase outcome arrives later through onPurchasesUpdated, not here.
     */
    private void launchBillingFlow(SkuDetails product) {
        BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder();
        billingFlowParams.setSkuDetails(product);
        billingClient.launchBillingFlow(activity, billingFlowParams.build());
    }

    /**
     * Reads in-app purchases synchronously and sends them down the same path as a live purchase; a
     * NullPointerException is printed and the restore then does nothing further.
     */
    private void queryPurchases() {
        try {
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            handlePurchaseResult(result);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The answer arrives asynchronously on the given listener; the list is passed on without
     * element checks.
     */
    private void querySkuDetails(List skuList, String itemType, SkuDetailsResponseListener listener) {
        SkuDetailsParams.Builder querySkuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        querySkuDetailsParamsBuilder.setSkusList(skuList);
        querySkuDetailsParamsBuilder.setType(itemType);
        billingClient.querySkuDetailsAsync(querySkuDetailsParamsBuilder.build(), listener);
    }

    /**
     * Returns silently once endConnection has cleared the client; non-OK results are dropped
     * without user feedback.
     */
    private void handlePurchaseResult(Purchase.PurchasesResult result) {
        if (billingClient == null) {
            return;
        }
        if (result != null && result.getResponseCode() == BillingClient.BillingResponse.OK) {
            onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
        }
    }

    /**
     * Each call registers a new state listener. connected is set before onReady runs so that work
     * started inside onReady sees the connection, and responseCode is recorded for every result,
     * OK or not.
     */
    private void startConnection(Runnable onReady) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    connected = true;
                    if (onReady != null) {
                        onReady.run();
                    }
                }
                BillingManager.this.responseCode = responseCode;
            }
            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        switch (responseCode) {
            case BillingClient.BillingResponse.OK:
                if (purchases == null) {
                    if (activity != null) {
                        AppUtils.showToast(activity, activity.getString(R.string.error_something_went_wrong),
                                Toast.LENGTH_SHORT);
                    }
                } else {
                    listener.onPurchasesUpdated(purchases);
                }
                break;
            case BillingClient.BillingResponse.USER_CANCELED:
                break;
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
                if (activity != null) {
                    AppUtils.showToast(activity, activity.getString(R.string.error_install_from_play_store),
                            Toast.LENGTH_LONG);
                }
                break;
        }
    }

    /**
     * Closes the connection only if the client is ready; nulling the client makes later
     * handlePurchaseResult calls return early.
     */
    public void endConnection() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    void launchPurchase(SkuDetails product) {
        whenConnected(() -> launchBillingFlow(product));
    }

    public void restorePurchases() {
        whenConnected(this::queryPurchases);
    }

    /**
     * Note that the argument order differs from querySkuDetails, with the type coming before the
     * list here.
     */
    void requestProductDetails(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        whenConnected(() -> querySkuDetails(skuList, itemType, listener));
    }
}
