package com.dradetra.magictags.application.purchase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.application.api.ThyngChannelPromosApi;
import com.dradetra.magictags.application.api.ThyngInAppAddPremiumChannelApi;
import com.dradetra.magictags.application.api.ThyngInAppAddPremiumObjectApi;
import com.dradetra.magictags.application.api.ThyngInAppProductIDsApi;
import com.dradetra.magictags.application.api.models.ThyngInAppProductIDs;
import com.dradetra.magictags.application.api.models.ThyngSurfaceChannelWithPromos;
import com.dradetra.magictags.surfaces.views.ThyngSurfaceChannelObjectsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

// This class is a Singleton for In-Purchase Billing using the BillingClient Library
public class InAppPurchaseManager implements PurchasesUpdatedListener {

    /**
     * The type of a product is worked out from its SKU description; see typeOfProduct.
     */
    public enum ProductType {Model, Channel}

    /**
     * billingClientResponseCode keeps this value until the first setup callback stores the real
     * Play response code.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    private static InAppPurchaseManager instance;
    private boolean displayProductStoreFromDialog;
    private List<ThyngInAppProductIDs> productIDsList;
    private List<ThyngSurfaceChannelWithPromos> promotionsList;
    private HashMap<String, ThyngSurfaceChannelWithPromos> promotionMap;
    private List<SkuDetails> skuDetailsList;
    private BillingClient mBillingClient;
    private Activity mActivity;
    private UpdateListener mUpdateListener;
    /**
     * True only between an OK setup result and the next disconnect or reconnect attempt.
     */
    private boolean isServiceConnected = false;
    private String base64EncodedPublicKey = null;
    private OnPurchaseProductCallback purchaseProductCallback = null;
    private Context context;
    private String productBeingPurchasedID;
    private int billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    private String selectedChannel;
    private boolean previewFromStore = false;
    private boolean promoToStore = false;
    private String productName;
    private String userName;

    // Making this Constructor private in order to implement a SINGLETON pattern
    private InAppPurchaseManager(Context context) {
        this.context = context;
    }

    // To ensure that there is only one instance of this class
    public static InAppPurchaseManager getInstance(Context context) {
        // Double-checked so initialize runs only once. The first caller's context is kept, and
        // context arguments passed on later calls are ignored.
        if (instance == null) {
            //if there is no instance available... create new one
            synchronized (InAppPurchaseManager.class) {
                if (instance == null) {
                    instance = new InAppPurchaseManager(context);
                    //[TODO: ADD USER KEY]
                    instance.initialize(context, "NEED_KEY");
                }
            }
        }
        return instance;
    }

    // Creates a BillingClient from the previously initialized singleton.
    // It also registers a listener to BillingClient's billing updates.
    public void initialize(Context context, String base64EncodedPublicKey) {
        //[TODO: NEED PUBLIC KEY FROM USER]
        this.base64EncodedPublicKey = base64EncodedPublicKey;
        mUpdateListener = new UpdateListener();

        // Registering this class as the listener routes every purchase result to
        // onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .build();

        // Setup Billing Client listener
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                //  run Thyng Billing Product Setup
                mUpdateListener.onBillingClientSetupFinished();

                // Now that server connection is established,
                // retrieve the list of available Thyng Product IDs
                ThyngInAppProductIDsApi inAppProductIDsApi = new ThyngInAppProductIDsApi();
                // The startup chain is connect, log, fetch product IDs, then query SKU details.
                // skuDetailsList stays null until the last step succeeds, and every lookup by name
                // or SKU depends on it.
                inAppProductIDsApi.getProductIDs(productIDsApiResponse);
            }
        });
    }

    public void setCurrentActivity(Activity activity) {
        mActivity = activity;
    }

    // *** Update Thyng Product listings from the server
    //      If the server is not connected, this function will attempt to connect first.
    public void updateProductIDListings() {
        // Once the server connection is established,
        // retrieve the list of available Thyng Product IDs
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ThyngInAppProductIDsApi inAppProductIDsApi = new ThyngInAppProductIDsApi();
                inAppProductIDsApi.getProductIDs(productIDsApiResponse);
            }
        });
    }

    // This method is called by the Billing Library when new purchases are detected.
    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        // Only OK results reach the update listener. Cancelled and failed flows are only logged,
        // so purchaseProductCallback is not notified from here.
        if (resultCode == BillingClient.BillingResponse.OK) {
            // hand the new purchases to the update listener
            mUpdateListener.onPurchasesUpdated(purchases);
        } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
            Timber.d("onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Timber.d("onPurchasesUpdated() got unknown resultCode: " + resultCode);
        }
    }

    // Log the outcome of the billing client setup.
    private void onBillingManagerSetupFinished() {
        if (isServiceConnected) {
            Timber.d("*** In-App Purchase Setup Completed Successfully. Response Code: " + billingClientResponseCode);
        } else {
            Timber.w("*** In-App Purchase Setup NOT Completed. Response Code: " + billingClientResponseCode);
        }
    }

    // Connect to the billing service and run the Runnable once the connection succeeds
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // Cleared first so that requests arriving while the connection is pending start another
        // connection instead of running early.
        isServiceConnected = false;

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {

                billingClientResponseCode = billingResponseCode;     // save for later requests
                Timber.d("*** In-App Setup finished. Response code: " + billingResponseCode);

                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    isServiceConnected = true;

                    // The Runnable runs only after an OK setup; on any other code it is dropped,
                    // not retried.
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    Timber.d("*** In-App Purchase Setup NOT Completed. Response Code: " + billingClientResponseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                Timber.d("*** In-App Service was Disconnected.");
                isServiceConnected = false;
            }
        });
    }

    // Connect to the service end point if possible, then
    // run the Runnable parameter upon connection.
    private void executeServiceRequest(Runnable runnable) {
        // When connected the Runnable runs at once on the caller's thread; otherwise it runs later
        // from the setup callback.
        if (isServiceConnected) {
            runnable.run();
        } else {
            // Connect to the service, then run the Runnable parameter
            startServiceConnection(runnable);
        }
    }

    // This callback function is called when services are ready to query
    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    /**
     * This reports the last known state, and it is false while a connection attempt is pending.
     */
    public boolean isBillingServiceConnected() { return isServiceConnected; }

    //*** UPDATES CALLBACK
    //      Handler to billing updates
    public class UpdateListener implements BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            onBillingManagerSetupFinished();
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            // .. not used
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            if (purchaseList.isEmpty()) {
                displayMessage("No Purchase to Update!!");
            } else {

                // Only the first purchase in the list is processed. The premium item is created
                // under the productName saved by purchaseProduct, not under a name taken from the
                // purchase.
                Purchase purchase = purchaseList.get(0);
                String skuPurchased = purchase.getSku();
                purchase.getPurchaseToken();

                // A SKU that is missing from skuDetailsList counts as a Channel.
                ProductType productType = typeOfProduct(skuPurchased);

                if (productType == ProductType.Model) {
                    //  run UserAPI to create the Premium Object for current user
                    ThyngInAppAddPremiumObjectApi inAppAddPremiumObject = new ThyngInAppAddPremiumObjectApi();
                    inAppAddPremiumObject.addPremiumObjectForUser(productName, skuPurchased, addPremiumObjectResponse);

                } else {
                    //  run UserAPI to create the Premium Channel for current user
                    ThyngInAppAddPremiumChannelApi inAppAddPremiumChannel = new ThyngInAppAddPremiumChannelApi();
                    inAppAddPremiumChannel.addPremiumChannelForUser(productName, skuPurchased, addPremiumChannelResponse);
                }
            }
        }

        private ProductType typeOfProduct(String sku) {
            for (SkuDetails skuDetails : skuDetailsList) {
                if (skuDetails.getSku().equalsIgnoreCase(sku)) {
                    if (skuDetails.getDescription().toLowerCase().contains("model")) {
                        return ProductType.Model;
                    }
                }
            }
            return ProductType.Channel;
        }
    }

    private ThyngInAppAddPremiumObjectApi.AddPremiumObjectResponseCallback addPremiumObjectResponse = new ThyngInAppAddPremiumObjectApi.AddPremiumObjectResponseCallback() {
        @Override
        public void onSuccess(Boolean result) {
            // Only an explicit true counts as success; null or false reports the purchase error
            // message instead.
            if (result != null && result && purchaseProductCallback != null) {
                String msg = "Adding Premium Object Succeeded!";
                Timber.d(msg);
                purchaseProductCallback.onSuccess(productName);
            } else if (purchaseProductCallback != null) {
                String msg = context.getString(R.string.problem_purchasing_product_error_msg);
                Timber.e(msg);
                purchaseProductCallback.onError(msg, productName);
            }
            // Cleared after either outcome so the caller hears about this purchase only once.
            purchaseProductCallback = null;
        }

        @Override
        public void onError(int error, String message) {
            // Server errors only show a toast, and the caller's callback is neither notified nor
            // cleared.
            String msg = "Adding Premium Object Failed: " + error + " : " + message;
            Timber.i(msg);
            displayMessage(msg);
        }
    };

    private ThyngInAppAddPremiumChannelApi.AddPremiumChannelResponseCallback addPremiumChannelResponse = new ThyngInAppAddPremiumChannelApi.AddPremiumChannelResponseCallback() {
        @Override
        public void onSuccess(Boolean result) {
            if (result != null && result && purchaseProductCallback != null) {
                String msg = "Adding Premium Channel Succeeded!";
                Timber.d(msg);
                purchaseProductCallback.onSuccess(productName);
            } else if (purchaseProductCallback != null) {
                String msg = context.getString(R.string.problem_purchasing_product_error_msg);
                Timber.d(msg);
                purchaseProductCallback.onError(msg, productName);
            }
            // This follows the same single-notification rule as the premium object callback.
            purchaseProductCallback = null;
        }

        @Override
        public void onError(int error, String message) {
            String msg = "Adding Premium Channel Failed: " + error + " : " + message;
            Timber.i(msg);
            displayMessage(msg);
        }
    };

    //  set/getDisplayProductStoreFromDialog
    //      Flag for displaying the product store from a dialog.
    public void setDisplayProductStoreFromDialog(boolean displayProductStoreFromDialog) {
        this.displayProductStoreFromDialog = displayProductStoreFromDialog;
    }

    public boolean getDisplayProductStoreFromDialog() {
        return this.displayProductStoreFromDialog;
    }

    public void setPreviewFromStore(boolean flag) {
        this.previewFromStore = flag;
    }

    public boolean getPreviewFromStore() {
        return previewFromStore;
    }

    public void setPromoToStore(boolean flag) {
        this.promoToStore = flag;
    }

    public boolean getPromoToStore() {
        return promoToStore;
    }

    public void setSelectedChannel(String channelName) {
        this.selectedChannel = channelName;
    }

    public String getSelectedChannel() {
        return this.selectedChannel;
    }

    public List<ThyngSurfaceChannelWithPromos> getPromotionsList() {
        return promotionsList;
    }

    public HashMap<String, ThyngSurfaceChannelWithPromos> getPromotionMap() {
        return promotionMap;
    }

    public List<ThyngInAppProductIDs> getThyngsProductIDsList() {
        return productIDsList;
    }

    public List<SkuDetails> getSkuDetailsList() {
        return skuDetailsList;
    }

    /**
     * A product is a Model only if the matching SKU's description contains "model" in any case;
     * every other SKU, known or not, is a Channel. skuDetailsList must already be loaded.
     */
    public  ProductType typeOfProduct(String sku) {
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equalsIgnoreCase(sku)) {
                if (skuDetails.getDescription().toLowerCase().contains("model")) {
                    return ProductType.Model;
                }
            }
        }
        return ProductType.Channel;
    }

    private ThyngChannelPromosApi.ChannelPromoResponseCallback promotionsApiCallBack = new ThyngChannelPromosApi.ChannelPromoResponseCallback() {
        @Override
        public void onSuccess(ThyngChannelPromosApi.PromotionsListResponse result) {
            // The map is rebuilt on every success, so an empty result clears it while
            // promotionsList keeps its previous contents.
            promotionMap = new HashMap<>();
            if (result != null && result.hasPromotions()) {
                promotionsList = result.getPromotions();

                // Add the ThyngSurfaceChannelWithPromos to the Hashmap
                for (ThyngSurfaceChannelWithPromos promotion : promotionsList) {
                    // Promotions without a channel name cannot be keyed and are skipped. When a
                    // name repeats, the later entry replaces the earlier one.
                    if (promotion.getChannelName() != null) {

                        promotionMap.put(promotion.getChannelName(), promotion);
                    }
                }
            } else {
                Timber.i("No Thyng Channel Promotions Found!");
            }
        }

        @Override
        public void onError(int error, String message) {
            // Don't disturb the User with an Error
            Timber.i("Error retrieving Thyng Channel Promotions.");
        }
    };

    // This is the main function to call to purchase a In-App product.
    // The UpdateListener will handle the creation of the Premium Object/Channel
    //      Once finished, it will notify the callback.
    public void purchaseProduct (String name, OnPurchaseProductCallback callback) {
        // Stored before any check because the asynchronous result callbacks read these fields. A
        // second call before the first completes replaces them.
        productName = name;     // Save for callback
        purchaseProductCallback = callback;

        // Without an Activity the Play purchase screen cannot be launched.
        if (mActivity == null) {
            // Thyng Purchase Store has not been setup properly.
            String msg = String.format(context.getString(R.string.problem_purchasing_product_error_msg), productName);
            displayMessage(msg);

        } else {

            //  Need to translate name into ProductID
            productBeingPurchasedID = getProductIDFromName(name);
            ProductType productType = typeOfProduct(productBeingPurchasedID);

            // Don't allow purchases if User not logged in
            if (!ThyngAccountManager.getInstance().isLoggedIn() && purchaseProductCallback != null) {
                // Display Purchase Error with notification to user
                String msg = context.getString(R.string.product_purchase_please_login_msg);
                purchaseProductCallback.onError(msg, productName);

            } else if (productBeingPurchasedID == null) {
                // There SHOULD be a valid In-App Purchase ID here
                String msg = String.format(context.getString(R.string.could_not_find_product_id_msg), productName);
                // A null ID means the name was null or had no matching SKU title.
                displayMessage(msg);
                ThyngAnalyticsManager.trackThyngStorePurchaseItemFail("unknown ID for " + name);
                Timber.e(msg);

            } else {

                // productBeingPurchasedID is read when this Runnable runs, not when it is built. A
                // newer purchaseProduct call before a deferred run therefore changes which SKU is
                // launched.
                Runnable purchaseFlowRequest = new Runnable() {
                    @Override
                    public void run() {

                        // Build the Billing Flow Parameters to call the GooglePlay system UI
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSku(productBeingPurchasedID)
                                .setType(BillingClient.SkuType.INAPP)
                                .build();
                        // OK means the Play purchase screen was shown, not that payment finished;
                        // the final result arrives through onPurchasesUpdated.
                        int responseCode = mBillingClient.launchBillingFlow(mActivity, flowParams);

                        // Notify Analytics Manager of Thyng Product Purchases
                        switch (responseCode) {
                            case BillingClient.BillingResponse.OK:
                                // Analytics counts a success at launch time, before the purchase
                                // completes.
                                ThyngAnalyticsManager.trackThyngStorePurchaseItemSuccess(productBeingPurchasedID);
                                // onSuccess() or onError() is called later
                                // from the UpdateListener callback
                                break;

                            case BillingClient.BillingResponse.USER_CANCELED:
                                if (purchaseProductCallback != null)
                                    purchaseProductCallback.onCancel();
                                ThyngAnalyticsManager.trackThyngStorePurchaseItemCancel(productBeingPurchasedID);
                                break;

                            default:
                                if (purchaseProductCallback != null) {
                                    String msg = String.format(context.getString(R.string.problem_purchasing_product_error_msg), productName);
                                    purchaseProductCallback.onError(msg, productName);
                                    Timber.e(msg);
                                }
                                ThyngAnalyticsManager.trackThyngStorePurchaseItemFail(productBeingPurchasedID);
                                break;
                        }
                    }
                };

                //  attempt to execute, restart billing service if necessary
                executeServiceRequest(purchaseFlowRequest);
            }
        }
    }

    // *** Interface used to notify callers of success and error from product purchases
    public interface OnPurchaseProductCallback {
        void onSuccess(String productName);
        void onError(String errorMessage, String productName);
        void onCancel();
    }

    /**
     * Turns a BillingResponse code into log text, and unknown codes keep their number in the
     * message.
     */
    private String getBillingResponseMessage(int responseCode) {
        String msg;
        switch (responseCode) {
            case BillingClient.BillingResponse.USER_CANCELED:
                msg = "Billing Request Cancelled";
                break;
            case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                msg = "Billing Feature Not Supported";
                break;
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                msg = "Billing Service Disconnected";
                break;
            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                msg = "Billing Service Unavailable";
                break;
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                msg = "Billing Unavailable";
                break;
            case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                msg = "Product Unavailable";
                break;
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
                msg = "Developer Error";
                break;
            case BillingClient.BillingResponse.ERROR:
                msg = "Fatal Error";
                break;
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                msg = "Product Already Owned";
                break;
            case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                msg = "Product Not Owned";
                break;
            case BillingClient.BillingResponse.OK:
                msg = "Billing Successful";
                break;

            default:
                msg = "Unknown Billing Response Code: " + responseCode;
        }
        return msg;
    }

    // TODO:  Replace this HACK to just remove the string " (Thyng)" from the end of all Store Products
    //  Find the matching ProductID (skuID) for the corresponding product name from the Sku Details
    public String getProductIDFromName(String name) {
        String productID = null;

        // Store titles end in " (Thyng)", so the suffix is added before matching. For example,
        // "Robot" and "Robot (Thyng)" both look up the title "Robot (Thyng)". The match ignores
        // case and the first hit wins. Returns null for a null name or when nothing matches.
        if (name != null) {
            // TODO: This is a HACK to remove the string " (Thyng)" from the end of all Store Products
            if (!name.endsWith(" (Thyng)")) {
                name = name.concat(" (Thyng)");
            }
            for (SkuDetails skuDetails : skuDetailsList) {
                if (skuDetails.getTitle().equalsIgnoreCase(name)) {
                    productID = skuDetails.getSku();
                    break;
                }
            }
        }
        return productID;
    }

    //  Find the matching product name for the corresponding ProductID (skuID) from the Sku Details
    private String getProductNameFromID(String productID) {
        String productName = null;

        if (productID != null) {
            for (SkuDetails skuDetails : skuDetailsList) {

                if (skuDetails.getSku().equalsIgnoreCase(productID)) {
                    productName = skuDetails.getTitle();

                    // TODO: This is a HACK to remove the string " (Thyng)" from the end of all Store Products
                    if (productName.contains(" (Thyng)")) {
                        // This is the reverse of getProductIDFromName, so the title "Robot
                        // (Thyng)" gives "Robot". Every occurrence of the suffix is removed, not
                        // only a trailing one.
                        productName = productName.replace(" (Thyng)","");
                    }
                    break;
                }
            }
        }
        return productName;
    }

    //  Check to see if the currently selected channel is already owned by the current user
    public boolean isProductAlreadyPurchased() {
        boolean alreadyPurchased = false;
        // The selected channel must map to a known SKU and productIDsList must be loaded;
        // otherwise a NullPointerException is thrown.
        String selectedChannelID = getProductIDFromName(getSelectedChannel());

        for (ThyngInAppProductIDs productRecord : productIDsList) {

            // Check to see if this record from the database is the currently selected channel
            if (selectedChannelID.equalsIgnoreCase(productRecord.getProductID())) {
                // Only a value of 1 marks ownership, and the first record with a matching ID
                // decides the result.
                if (productRecord.getAlreadyPurchased() == 1) {
                    alreadyPurchased = true;
                }
                break;
            }
        }
        return alreadyPurchased;
    }

    // *** Returns a List of Thyng In-App Products from the server once the server connection has been established.
    private ThyngInAppProductIDsApi.ProductIDsListResponseCallback productIDsApiResponse = new ThyngInAppProductIDsApi.ProductIDsListResponseCallback() {
        @Override
        public void onSuccess(ThyngInAppProductIDsApi.ProductIDsListResponse result) {

            // A missing or empty result leaves productIDsList and skuDetailsList unchanged.
            if (result != null && result.hasProductIDs()) {
                productIDsList = result.getProductIDs();

                //  Create a list of strings containing all the productIDs
                List<String> skuList = new ArrayList<>();
                for (ThyngInAppProductIDs productId : productIDsList) {
                    skuList.add(productId.getProductID());
                }

                // Prepare the querySkuDetails() request with SKU Params and Type
                final SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
                skuParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(skuParams.build(),
                                            new SkuDetailsResponseListener() {
                                                @Override
                                                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> detailedList) {
                                                    // On any failure skuDetailsList keeps its previous
                                                    // value, which is null if no query has succeeded
                                                    // yet.
                                                    if (responseCode == BillingClient.BillingResponse.OK) {
                                                        if (detailedList != null) {
                                                            skuDetailsList = detailedList;  // Save for later

                                                        } else {
                                                            Timber.e("In-App Purchase Product Details Detailed List Was Empty ");
                                                        }

                                                    } else {
                                                        String msg = "In-App Purchase Product Details Error: " + getBillingResponseMessage(responseCode);
                                                        Timber.e(msg);
                                                    }
                                                }
                                            }
                );

            } else {
                Timber.e("No Thyng Products Found on Thyng Server ");
            }
        }

        @Override
        public void onError(int error, String message) {
            // TODO:  Handle Error
            Timber.e("Thyng Product IDs error! " + error);
        }
    };

    //  Display the Thyng's In-App Product Store Dialog from anywhere in the App
    static public void openProductStore(FragmentManager fragmentManager, String productID) {
        String productName = null;
        if (productID != null) {
            // This relies on getInstance having run already. With a null or unknown productID the
            // dialog receives a null name.
            productName = instance.getProductNameFromID(productID);
        }
        ThyngSurfaceChannelObjectsDialog.showDialog(fragmentManager, productName, true);
    }

    private void displayMessage(final String msg) {
        if (context != null) {
            // Posting to the main looper lets billing and network callbacks on any thread show a
            // Toast. Without a context the message is dropped.
            Handler runOnUiHandler = new Handler(context.getMainLooper());
            runOnUiHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
