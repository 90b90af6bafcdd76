/*
 * Stand-in for Google Play in-app billing (see IabHelper): a product the store lists. The
 * stand-in store lists none.
 */
package com.ralnoro.game.util.billing;

public class SkuDetails {

    private final String sku;
    private final String type;
    private final String price;
    private final String title;

    SkuDetails(String sku, String type, String price, String title) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
