/*
 * Serves the game's "iap" protocol by routing a numeric "cmdType" to init, query and buy, which
 * call an IPayment on the UI thread and return result 0 at once. The real outcome arrives later
 * through three listener fields. These listeners turn it into JSON tagged with the command type
 * and send it to the callback address saved by init. When no IPayment is supplied, an
 * InternalPayment is built and also fed the player activity's destroy and activity-result events.
 */
package com.ralnoro.game.protocol;

import android.app.Activity;

import com.ralnoro.bridging.AbstractProtocol;
import com.ralnoro.game.ApplicationInfo;
import com.ralnoro.game.util.billing.InternalPayment;
import com.ralnoro.game.util.billing.Json;
import com.ralnoro.game.util.billing.Purchase;
import com.ralnoro.game.util.billing.SkuDetails;
import com.ralnoro.util.Lifecycle;
import com.ralnoro.util.Proxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentImp extends AbstractProtocol {

    private static final String TAG = PaymentImp.class.getSimpleName();

    /**
     * With a null argument, the internal implementation becomes the payment backend. With an
     * external IPayment, internalPayment stays null, so the lifecycle hooks below and the
     * preActivity calls do nothing.
     */
    public PaymentImp(IPayment paymentImp) {
        Activity playerActivity = (Activity) Proxy.getProxy("playerActivity");
        if(paymentImp == null) {
            internalPayment = new InternalPayment();
            internalPayment.setDebugEnable(ApplicationInfo.isDebugVersion());
            payment = internalPayment;
        } else {
            payment = paymentImp;
        }
        // Hooks are registered on the player activity fetched at construction, so a later activity
        // is not covered by them.
        Lifecycle.getInstance().getCallback(playerActivity).addDestroy(obj -> {
            if (internalPayment != null) {
                internalPayment.onDestroy(obj);
            }
        });
        Lifecycle.getInstance().getCallback(playerActivity).addActivityResult((obj, requestCode, resultCode, data) -> {
            if (internalPayment != null) {
                internalPayment.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    @Override
    public String getProtocolName() {
        return "iap";
    }

    @Override
    protected String handle() {
        JSONObject jsonObject = getDataJsonObject();
        // optInt gives 0 for a missing or non-numeric cmdType, so such a request is handled as
        // init (CMD_INIT is 0).
        int cmdType = jsonObject.optInt(COMMAND_TYPE);
        String response = "{\"result\" : 0}";
        if (cmdType == CMD_INIT) {
            response = initPayment(jsonObject);
        } else if (cmdType == CMD_QUERY) {
            response = queryProduct(jsonObject);
        } else if (cmdType == CMD_BUY) {
            response = buyProduct(jsonObject);
        } else if (cmdType == CMD_RECOVERY) {
            response = recoveryProduct(jsonObject);
        } else if (cmdType == CMD_CONSUME) {
            // Recovery and consume answer result 0 and start nothing, and no callback follows
            // them.
            response = consumeProduct(jsonObject);
        }
        return response;
    }

    @Override
    protected void handleAsynchronous() {

    }

    private String initPayment(JSONObject jsonObject) {
        // Without a player activity the reply is -1, nothing is queued and the stored callback
        // address is left unchanged.
        if (getActivity() == null) {
            return "{\"result\" : -1}";
        }
        // Every later callback goes to this address, including query and buy callbacks, so those
        // sent before any init use a null address.
        adCallbackAddress = jsonObject.optString(AD_ADD_CALLBACK);
        runOnUiThread(() -> {
            if (internalPayment != null) {
                // The internal backend gets the current activity before each init and purchase,
                // which it needs for those flows.
                internalPayment.preActivity(getActivity());
            }
            payment.init(jsonObject.optString(APP_PUBLIC_KEY), initResult);
        });
        return "{\"result\" : 0}";
    }

    /**
     * Success replies result 0 with the backend's message; failure replies the backend's reason
     * code as the result.
     */
    private IPayment.IInitResult initResult = new IPayment.IInitResult() {

        @Override
        public void onSuccess(String message) {
            JSONObject result = new Json().put("result", 0).put("message", message).getJsonObject();
            sendCallbackToGame(COMMAND_TYPE, CMD_INIT, result);
        }

        @Override
        public void onFailed(int reason, String message) {
            PaymentImp.this.onFailed(CMD_INIT, reason, message);
        }
    };

    private String queryProduct(JSONObject jsonObject) {
        // Copies the "skus" array into a plain list; optString turns a non-string entry into its
        // string form.
        JSONArray array = jsonObject.optJSONArray(SKUS);
        final List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        runOnUiThread(() -> payment.queryInventoryAsync(true, list, queryInventoryResult));
        return "{\"result\" : 0}";
    }

    private IPayment.IQueryInventoryResult queryInventoryResult = new IPayment.IQueryInventoryResult() {

        // Purchases are passed through as their original JSON, while each SKU is cut down to
        // productId, type, price and title, then both lists are sent under cmdType 1.
        @Override
        public void onSuccess(String message, List<Purchase> purchaseList, List<SkuDetails> skuDetailsList) {
            Json json = new Json();
            json.put("result", 0);
            json.put("message", message);
            JSONArray purchaseArray = new JSONArray();
            for (Purchase purchase : purchaseList) {
                purchaseArray.put(new Json(purchase.getOriginalJson()).getJsonObject());
            }
            JSONArray skuDetailsArray = new JSONArray();
            for (SkuDetails skuDetails : skuDetailsList) {
                skuDetailsArray.put(new Json().put("productId", skuDetails.getSku())
                        .put("type", skuDetails.getType())
                        .put("price", skuDetails.getPrice())
                        .put("title", skuDetails.getTitle()).getJsonObject());
            }
            json.put("purchases", purchaseArray);
            json.put("skuDetails", skuDetailsArray);
            sendCallbackToGame(COMMAND_TYPE, CMD_QUERY, json.getJsonObject());
        }

        @Override
        public void onFailed(int reason, String message) {
            PaymentImp.this.onFailed(CMD_QUERY, reason, message);
        }
    };

    private String buyProduct(JSONObject jsonObject) {
        if (getActivity() == null) {
            return "{\"result\" : -1}";
        }
        runOnUiThread(() -> {
            if (internalPayment != null) {
                internalPayment.preActivity(getActivity());
            }
            // Buys the single "sku" value; success reports that sku back, and failure reports the
            // reason code.
            payment.launchPurchaseFlow(jsonObject.optString(SKU), 21001, purchaseFlowResult);
        });
        return "{\"result\" : 0}";
    }

    private IPayment.IPurchaseFlowResult purchaseFlowResult = new IPayment.IPurchaseFlowResult() {
        @Override
        public void onSuccess(String message, String sku) {
            sendCallbackToGame(COMMAND_TYPE, CMD_BUY, new Json().put("result", 0).put("sku", sku).getJsonObject());
        }

        @Override
        public void onFailed(int reason, String message) {
            PaymentImp.this.onFailed(CMD_BUY, reason, message);
        }
    };

    private String recoveryProduct(JSONObject jsonObject) {
        return "{\"result\" : 0}";
    }

    private String consumeProduct(JSONObject jsonObject) {
        return "{\"result\" : 0}";
    }

    private Activity getActivity() {
        return (Activity) Proxy.getProxy("playerActivity");
    }


    /**
     * Adds the command type to the payload so the game can tell which request the answer belongs
     * to, for example {"result":0,"sku":"s","cmdType":2} for a purchase. A failed put is only
     * printed, and the data is still sent.
     */
    private void sendCallbackToGame(String cmdTypeKey, int cmdType, JSONObject data) {
        try {
            data.put(cmdTypeKey, cmdType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendCocos2dxCallback(adCallbackAddress, data.toString());
    }

    /**
     * Failure replies put the backend's reason code in "result" in place of 0, so the game reads
     * any nonzero result as an error.
     */
    private void onFailed(int cmdType, int reason, String message) {
        JSONObject result = new Json().put("result", reason).put("message", message).getJsonObject();
        sendCallbackToGame(COMMAND_TYPE, cmdType, result);
    }

    private static final String COMMAND_TYPE = "cmdType";
    private static final String APP_PUBLIC_KEY = "appPublicKey";
    private static final String SKUS = "skus";
    private static final String SKU = "sku";
    private static final String AD_ADD_CALLBACK = "adCallback";
    /**
     * Set only by initPayment and read by every callback.
     */
    private String adCallbackAddress;


    /**
     * Numeric values of cmdType; requests with any value outside 0–4 get result 0 and no action.
     */
    private static final int CMD_INIT = 0;
    private static final int CMD_QUERY = 1;
    private static final int CMD_BUY = 2;
    private static final int CMD_RECOVERY = 3;
    private static final int CMD_CONSUME = 4;

    /**
     * Non-null only when the constructor built the internal backend; payment is always the object
     * actually called.
     */
    private InternalPayment internalPayment;
    private IPayment payment;

}
