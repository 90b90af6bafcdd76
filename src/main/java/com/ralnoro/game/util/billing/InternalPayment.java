/*
 * Wraps an IabHelper to provide IPayment in-app billing: init creates the helper and starts its
 * setup, then inventory queries, purchase launches and consumption are passed to it, and each
 * asynchronous listener reports back through the caller's callback. A failure gives a response
 * code and message; a success gives data. The helper reference and the iabSuccessful flag are
 * shared state, and every operation except init fails at once with code -1 until setup has
 * succeeded. Disposal clears both. Call preActivity before init and launchPurchaseFlow, because
 * each reads the stored activity once and then clears it.
 */
package com.ralnoro.game.util.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ralnoro.game.protocol.IPayment;

import java.util.List;

import org.json.JSONObject;

public class InternalPayment implements IPayment {
    private static final String TAG = InternalPayment.class.getSimpleName();
    /**
     * Becomes true only when the setup listener sees a non-failure result. Every billing operation
     * checks it, so calls made while setup is still pending, or after it failed, are refused.
     */
    private boolean iabSuccessful = false;
    private IabHelper iabHelper;
    private boolean debug = false;

    /**
     * A one-shot handoff: init and launchPurchaseFlow each read this field and reset it to null,
     * so each of them needs a fresh preActivity call.
     */
    private Activity frontActivity = null;

    public void preActivity(Activity activity) {
        this.frontActivity = activity;
    }

    public void setDebugEnable(boolean enable) {
        this.debug = enable;
    }

    @Override
    public void init(String base64EncodedPublicKey, IInitResult callback) {
        // Disposing first means a repeated init replaces the earlier helper and resets the setup
        // flag, instead of keeping the old helper running.
        disposeIabHelper();
        final Activity activity = frontActivity;
        preActivity(null);
        iabSuccessful = false;
        iabHelper = new IabHelper(activity, base64EncodedPublicKey);
        iabHelper.enableDebugLogging(debug, TAG);
        try {
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (debug) Log.d(TAG, "init IabHelper startSetup onIabSetupFinished");
                    if (!result.isFailure()) {
                        // The helper may be disposed by onDestroy or by another init before this
                        // asynchronous result arrives. In that case failure is reported even
                        // though setup itself succeeded.
                        if (iabHelper == null) {callback.onFailed(-1, "IabHelper is dispose(NULL)");return;}
                        if (debug) Log.d(TAG, "Setup successful");
                        iabSuccessful = true;
                        callback.onSuccess("Setup successful.");
                    } else {
                        callback.onFailed(result.getResponse(), result.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Dropping the helper makes later operations fail fast through their null guard rather
            // than use a helper whose setup threw.
            iabHelper = null;
            callback.onFailed(-1, "IabHelper is Exception()");
        }
    }

    /**
     * Releases the helper. Afterwards every operation reports failure with code -1 until init runs
     * again.
     */
    public void onDestroy(Activity activity) {
        if (iabHelper != null && debug) Log.d(TAG, "Destroying iabHelper.");
        disposeIabHelper();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug)
            Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (iabHelper != null) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                if (debug) Log.d(TAG, "not handled, so handle it ourselves");
            }
            if (debug) Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    public void queryInventoryAsync(IQueryInventoryResult callback) {
        // Refuses when the helper is null after disposal, and also when setup is pending or has
        // failed.
        if (iabHelper == null || !iabSuccessful) { callback.onFailed(-1, "IabHelper is NULL"); return;}
        try {
            iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    // The "-buy" and "-query" suffixes only tell the two entry points apart in the
                    // debug log.
                    handleQueryInventoryFinished(TAG + "-buy", result, inv, callback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailed(-1, "queryInventoryAsync Exception");
        }
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, IQueryInventoryResult callback) {
        if (iabHelper == null || !iabSuccessful) { callback.onFailed(-1, "IabHelper is NULL"); return;}
        try {
            iabHelper.queryInventoryAsync(querySkuDetails, moreItemSkus, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    handleQueryInventoryFinished(TAG + "-query", result, inventory, callback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailed(-1, "queryInventoryAsync Exception");
        }
    }

    private void handleQueryInventoryFinished(String TAG, IabResult result, Inventory inventory, IQueryInventoryResult callback) {
        // A null callback is replaced with a no-op, so the branches below can report without null
        // checks.
        if (callback == null) callback = new IQueryInventoryResult() {
            @Override
            public void onSuccess(String message, List<Purchase> allPurchases, List<SkuDetails> allSkuDetails) { }
            @Override
            public void onFailed(int failedCode, String message) { }
        };
        // Have we been disposed of in the meantime? If so, quit.
        if (debug) Log.d(TAG, "Query inventory finished.");
        if (iabHelper == null) {callback.onFailed(-1, "IabHelper is dispose(NULL)"); return; }
        // A failure passes on the billing response code and message. A success passes the
        // inventory's full purchase and SKU-detail lists.
        if (result.isFailure()) {
            callback.onFailed(result.getResponse(), result.getMessage());
            return;
        }
        if (debug) Log.d(TAG, "Query inventory was successful.");
        callback.onSuccess(result.getMessage(), inventory.getAllPurchases(), inventory.getAllSkuDetails());
    }

    @Override
    public void launchPurchaseFlow(String orderId, int requestCode, IPurchaseFlowResult callback) {
        // The activity is taken and cleared before the guard, so the field is reset even when the
        // launch is refused.
        final Activity activity = frontActivity;
        preActivity(null);
        if (iabHelper == null || !iabSuccessful) { callback.onFailed(-1, "IabHelper is NULL"); return;}
        try {
            iabHelper.launchPurchaseFlow(activity, orderId, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    handleBuyOrConsumeAsyncResult(TAG, "", purchase, result, callback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailed(-1, "launchPurchaseFlow Exception");
        }
    }

    /**
     * Unlike launchPurchaseFlow, this takes the activity directly instead of from preActivity.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String orderId, int requestCode, final Callback<JSONObject> callback) {
        if (iabHelper == null || !iabSuccessful) return;
        try {
            iabHelper.launchSubscriptionPurchaseFlow(activity, orderId, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumption completes through the same handler as purchases, labelled "Consumption", so a
     * success reports the consumed SKU.
     */
    public void consumeAsync(Purchase purchase, IPurchaseFlowResult callback) {
        if (iabHelper == null || !iabSuccessful) { callback.onFailed(-1, "IabHelper is NULL"); return;}
        try {
            iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    handleBuyOrConsumeAsyncResult(TAG, "Consumption", purchase, result, callback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailed(-1, "consumeAsync Exception");
        }
    }

    /**
     * Shared completion path for purchases and consumption. It returns -1 when the helper was
     * disposed mid-flight and the billing response code on failure. On success it sends the fixed
     * string "BILLING_RESPONSE_RESULT_OK" with the SKU. The purchase is read only after both early
     * returns, so a failed result need not carry one.
     */
    private void handleBuyOrConsumeAsyncResult(String TAG, String flagString, Purchase purchase, IabResult result, IPurchaseFlowResult callback) {
        if (debug) Log.d(TAG, flagString + " finished. Purchase: " + purchase + ", result: " + result);
        if (iabHelper == null) {
            callback.onFailed(-1, "IabHelper is dispose(NULL)");
            return;
        }

        if (result.isFailure()) {
            callback.onFailed(result.getResponse(), result.getMessage());
            return;
        }
        if (debug) Log.d(TAG, flagString + " successful. " + purchase.getSku());

        callback.onSuccess("BILLING_RESPONSE_RESULT_OK", purchase.getSku());
    }

    /**
     * The null check makes repeated calls harmless. Resetting the flag together with the helper
     * keeps the operation guards consistent.
     */
    private void disposeIabHelper() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
            iabSuccessful = false;
        }
    }

    /**
     * A generic single-value callback, used here as the type of launchSubscriptionPurchaseFlow's
     * callback parameter.
     */
    public interface Callback<T> {
        void callback(T value);
    }
}
