// Stand-in for Google Play Billing 1.x (com.android.billingclient.api): a purchase made through
// the stand-in BillingClient (only for SKUs a test has marked paid).
package com.android.billingclient.api;

public class Purchase {

    private final String sku;
    private final String purchaseToken;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
