/*
 * Contract for the billing steps PaymentImp drives: init with the app's public key, then inventory
 * queries and purchases. Each step answers through its own callback interface, with onSuccess or
 * onFailed, and onFailed carries a numeric reason and a message.
 */
package com.ralnoro.game.protocol;

import com.ralnoro.game.util.billing.Purchase;
import com.ralnoro.game.util.billing.SkuDetails;

import java.util.List;

/**
 * In-app billing as PaymentImp uses it. Each outcome is reported to the given callback.
 */
public interface IPayment {

    void init(String base64EncodedPublicKey, IInitResult callback);

    void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, IQueryInventoryResult callback);

    /**
     * requestCode is the code the purchase screen is started for result with; PaymentTest expects
     * 21001.
     */
    void launchPurchaseFlow(String orderId, int requestCode, IPurchaseFlowResult callback);

    interface IInitResult {
        void onSuccess(String message);

        void onFailed(int reason, String message);
    }

    interface IQueryInventoryResult {
        void onSuccess(String message, List<Purchase> purchaseList, List<SkuDetails> skuDetailsList);

        void onFailed(int reason, String message);
    }

    interface IPurchaseFlowResult {
        void onSuccess(String message, String sku);

        void onFailed(int reason, String message);
    }
}
