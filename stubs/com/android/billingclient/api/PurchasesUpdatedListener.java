// Stand-in for Google Play Billing 1.x (com.android.billingclient.api): the listener that receives
// the outcome of a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
