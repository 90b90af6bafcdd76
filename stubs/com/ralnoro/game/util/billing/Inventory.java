/*
 * Stand-in for Google Play in-app billing (see IabHelper): what the player owns and what the
 * store lists.
 */
package com.ralnoro.game.util.billing;

import java.util.List;

public class Inventory {

    private final List<Purchase> purchases;
    private final List<SkuDetails> skuDetails;

    Inventory(List<Purchase> purchases, List<SkuDetails> skuDetails) {
        this.purchases = purchases;
        this.skuDetails = skuDetails;
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }

    public List<SkuDetails> getAllSkuDetails() {
        return skuDetails;
    }
}
