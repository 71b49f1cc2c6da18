// Stand-in for Google Play Billing 1.x (com.android.billingclient.api): the listener told when
// the stand-in billing service has connected (or dropped).
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
