// Stand-in for an in-app billing purchase (see IabHelper): the item bought and its token.
package com.zalrebex.zangj.billing.utils;

public class Purchase {
    private final String sku;
    private final String token;

    public Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
