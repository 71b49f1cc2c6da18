// Stand-in for Google Play Billing 1.x (com.android.billingclient.api): BillingClient talks to no
// store. It connects at once, answers SKU queries from a small catalogue file
// (stubs/billing-catalogue.properties, or the file named by the system property
// "thyng.billing.catalogue", or a classpath resource "billing-catalogue.properties"), and its
// purchase flow pays nothing: it ends as USER_CANCELED with no purchase. Only a SKU that a test
// has marked paid with markPaidForTest(sku) goes through as a purchase, until the test clears its
// marks with clearPaidForTest(). Callbacks arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

public class BillingClient {

    public interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    static final String CATALOGUE_PROPERTY = "thyng.billing.catalogue";
    static final String CATALOGUE_FILE = "stubs/billing-catalogue.properties";
    static final String CATALOGUE_RESOURCE = "billing-catalogue.properties";

    /** SKUs a test has marked paid; a purchase flow for any other SKU pays nothing. */
    private static final Set<String> paidSkus = Collections.synchronizedSet(new HashSet<String>());

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored; Play Billing's builder keeps it, and its build() rejects a null
        // one.
        return new Builder();
    }

    /** For tests only: lets the next purchase flows for this SKU go through as paid. */
    public static void markPaidForTest(String sku) {
        paidSkus.add(sku);
    }

    /** For tests only: the test that marked SKUs paid clears them, so no later test finds them paid. */
    public static void clearPaidForTest() {
        paidSkus.clear();
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Always connects at once with OK; Play Billing binds to the Play Store service and can
        // report it unavailable.
        connected = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int responseCode;
        final List<SkuDetails> found;
        if (!connected) {
            responseCode = BillingResponse.SERVICE_DISCONNECTED;
            found = null;
        } else {
            responseCode = BillingResponse.OK;
            found = new ArrayList<>();
            // The catalogue is read from disk again on every query, so edits to it show up without
            // a restart.
            List<SkuDetails> catalogue = loadCatalogue();
            for (String sku : params.getSkusList()) {
                for (SkuDetails details : catalogue) {
                    if (details.getSku().equals(sku) && details.getType().equals(params.getSkuType())) {
                        found.add(details);
                        break;
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(responseCode, found);
            }
        });
    }

    /**
     * There is no store screen: a SKU that a test marked paid is bought (OK, and the purchase goes
     * to the PurchasesUpdatedListener); any other catalogue SKU ends as USER_CANCELED.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int responseCode;
        final List<Purchase> purchases;
        if (!connected) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        if (findInCatalogue(params.getSku(), params.getSkuType()) == null) {
            return BillingResponse.ITEM_UNAVAILABLE;
        }
        if (paidSkus.contains(params.getSku())) {
            responseCode = BillingResponse.OK;
            purchases = new ArrayList<>();
            purchases.add(new Purchase(params.getSku(), UUID.randomUUID().toString()));
        } else {
            responseCode = BillingResponse.USER_CANCELED;
            purchases = null;
        }
        Timber.d("Billing stand-in: purchase flow for " + params.getSku() + " ended with " + responseCode);
        if (purchasesUpdatedListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(responseCode, purchases);
                }
            });
        }
        return responseCode;
    }

    private static SkuDetails findInCatalogue(String sku, String type) {
        for (SkuDetails details : loadCatalogue()) {
            if (details.getSku().equals(sku) && details.getType().equals(type)) {
                return details;
            }
        }
        return null;
    }

    /**
     * Reads the catalogue: lines "<sku>.title", "<sku>.description" and "<sku>.price"; every SKU
     * is of type inapp.
     */
    private static List<SkuDetails> loadCatalogue() {
        Properties properties = new Properties();
        try (InputStream in = openCatalogue()) {
            if (in != null) {
                properties.load(in);
            } else {
                Timber.e("Billing stand-in: no SKU catalogue found");
            }
        } catch (IOException e) {
            Timber.e(e, "Billing stand-in: could not read the SKU catalogue");
        }
        List<SkuDetails> catalogue = new ArrayList<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.endsWith(".title")) {
                String sku = key.substring(0, key.length() - ".title".length());
                catalogue.add(new SkuDetails(sku, SkuType.INAPP, properties.getProperty(key),
                        properties.getProperty(sku + ".description", ""),
                        properties.getProperty(sku + ".price", "")));
            }
        }
        return catalogue;
    }

    private static InputStream openCatalogue() throws IOException {
        File file = new File(System.getProperty(CATALOGUE_PROPERTY, CATALOGUE_FILE));
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        return BillingClient.class.getClassLoader().getResourceAsStream(CATALOGUE_RESOURCE);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // A null listener is accepted here, while Play Billing's build() throws
            // IllegalArgumentException without one.
            return new BillingClient(listener);
        }
    }
}
