package com.dradetra.magictags.application.purchase;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Listener to the billing updates: set-up done, a purchase consumed, the purchase list changed.
 */
public interface BillingUpdatesListener {
    void onBillingClientSetupFinished();

    /**
     * token is the purchase token that was consumed; result is the response code of that consume.
     */
    void onConsumeFinished(String token, int result);

    void onPurchasesUpdated(List<Purchase> purchases);
}
