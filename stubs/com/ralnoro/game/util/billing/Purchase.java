/*
 * Stand-in for Google Play in-app billing (see IabHelper): a purchase, kept as the store's JSON.
 */
package com.ralnoro.game.util.billing;

public class Purchase {

    private final String originalJson;
    private final String sku;

    Purchase(String originalJson) {
        this.originalJson = originalJson;
        this.sku = new Json(originalJson).getJsonObject().optString("productId");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return sku;
    }
}
