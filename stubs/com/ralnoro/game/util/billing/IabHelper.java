/*
 * Stand-in for Google Play in-app billing, which cannot run here. It answers unpaid: setup
 * succeeds, the player owns nothing and the store lists no products. A purchase starts the
 * store's purchase screen for result; anything but a paid result (RESULT_OK with RESPONSE_CODE 0
 * and INAPP_PURCHASE_DATA, which only test code gives) is reported as cancelled by the player.
 * Results arrive later on the main thread, and dispose drops what is pending.
 */
package com.ralnoro.game.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    private static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    private static final String ITEM_ID = "ITEM_ID";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Purchase> ownedPurchases = new ArrayList<>();
    private boolean debugLog = false;
    private String debugTag;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * The key would verify the store's signatures. No store signs here, so it is not used.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        handler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * querySkuDetails and moreSkus are ignored and no SKU details are ever listed, whereas the
     * sample IabHelper asks the store for details of the named SKUs.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory(new ArrayList<>(ownedPurchases), new ArrayList<>());
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    /**
     * There is no check that setup has finished or that the helper is not disposed, unlike the
     * sample IabHelper, which throws IllegalStateException in those cases; this stub also starts a
     * plain intent instead of the store's buy intent.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        logDebug("Launching purchase screen for " + sku);
        activity.startActivityForResult(new Intent(PURCHASE_ACTION).putExtra(ITEM_ID, sku), requestCode);
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, requestCode, listener);
    }

    /**
     * Returns false for any result that is not the pending purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        // No purchase signature is checked here, unlike the sample helper, which verifies the
        // purchase data against the public key.
        if (resultCode == Activity.RESULT_OK && purchaseData != null
                && data.getIntExtra(RESPONSE_CODE, -1) == BILLING_RESPONSE_RESULT_OK) {
            Purchase purchase = new Purchase(purchaseData);
            ownedPurchases.add(purchase);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            logDebug("Purchase not paid, result code " + resultCode);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User cancelled."), null);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        IabResult result = ownedPurchases.remove(purchase)
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.");
        handler.post(() -> listener.onConsumeFinished(purchase, result));
    }

    public void dispose() {
        logDebug("Disposing.");
        handler.removeCallbacksAndMessages(null);
        purchaseListener = null;
    }

    private void logDebug(String message) {
        if (debugLog) Log.d(debugTag, message);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
