// Stand-in for an in-app billing item's details (see IabHelper): the item, its price and currency.
package com.zalrebex.zangj.billing.utils;

public class SkuDetails {
    private final String sku;
    private final String price;
    private final String currencyCode;

    public SkuDetails(String sku, String price, String currencyCode) {
        this.sku = sku;
        this.price = price;
        this.currencyCode = currencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
