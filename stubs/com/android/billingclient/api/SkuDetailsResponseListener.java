// Stand-in for Google Play Billing 1.x (com.android.billingclient.api): the listener that receives
// the SKU details found in the stand-in's catalogue.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
