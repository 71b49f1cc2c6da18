// Stand-in for Google Play Billing 1.x (com.android.billingclient.api): the store listing of one
// SKU, as read by the stand-in BillingClient from its catalogue (stubs/billing-catalogue.properties).
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String type;
    private final String title;
    private final String description;
    private final String price;

    /**
     * Takes the fields directly; the library's constructor parses JSON instead.
     */
    public SkuDetails(String sku, String type, String title, String description, String price) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
