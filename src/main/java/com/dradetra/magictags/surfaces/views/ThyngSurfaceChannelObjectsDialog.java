/*
 * Shows a dialog fragment that switches, inside one window, between a grid of a channel's objects
 * fetched from ThyngChannelsApi and a vertical list of in-app products built from the SKU details
 * and product IDs held by InAppPurchaseManager. Static showDialog overloads pack the channel,
 * optional promo text and promo ID, and the store flag into arguments, which onCreateView reads
 * back to choose the first screen. A single static Dialog reference lets the static helpers close
 * whichever instance is showing, so showing a new dialog first closes the previous one. The back
 * arrow and back button are rewired among three listeners as the user moves between listing, store
 * and preview. Purchases from the preview button or the store adapter report through one shared
 * purchase callback, which shows an alert.
 */
package com.dradetra.magictags.surfaces.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.application.api.ThyngChannelsApi;
import com.dradetra.magictags.application.api.models.ThyngInAppProductIDs;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.application.purchase.InAppPurchaseManager;

import java.util.List;

import timber.log.Timber;

/**
 * Implements View.OnClickListener so the product store adapter can report row taps to onClick
 * below. The fragment needs the arguments Bundle set by showDialog, because onCreateView calls
 * getArguments() without a null check.
 */
public class ThyngSurfaceChannelObjectsDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Used as the fragment transaction tag in showDialog.
     */
    public static final String TAG = ThyngSurfaceChannelObjectsDialog.class.getSimpleName();
    /**
     * Argument keys written by showDialog and read in onCreateView; the two promo keys are present
     * only when non-empty promo text was supplied.
     */
    public static final String SELECTED_CHANNEL_KEY = "SELECTED_CHANNEL_KEY";
    public static final String SELECTED_CHANNEL_PROMO_KEY = "SELECTED_CHANNEL_PROMO_KEY";
    public static final String SELECTED_CHANNEL_PROMO_ID_KEY = "SELECTED_CHANNEL_PROMO_ID_KEY";
    public static final String IN_PRODUCT_STORE_KEY = "IN_PRODUCT_STORE_KEY";
    /**
     * Fractions of the display size applied in onStart, e.g. on a 1080 x 1920 px display the
     * window becomes 972 x 1344 px.
     */
    public static final float DIALOG_HEIGHT_PERCENTAGE = 0.7f;
    public static final float DIALOG_WIDTH_PERCENTAGE = 0.9f;
    /**
     * Static, so it is shared by every instance: it holds the dialog of the most recently created
     * view so the static dismissDialog and cancelDialog can reach it, and it is set to null on
     * dismissal.
     */
    private static Dialog objectListDialog;

    private TextView dialogMessageHeader;
    private TextView dialogMessageBody;

    private ThyngChannelsApi channelsApi;
    /**
     * One callback instance serves every channel fetch. Its productStorePreview flag is set just
     * before each request, so a response is handled with whatever flag the latest request set.
     */
    private SurfaceChannelObjectDialogCallback objectListApiResponse = new SurfaceChannelObjectDialogCallback();

    private View loadingSpinner;
    private View dialogMessageContainer;
    private RecyclerView objectListRecyclerView;
    private TextView objectListTitle;
    private View objectListBackArrow;
    private View objectListBackButton;
    private TextView previewPurchaseBtn;

    private String selectedChannel;
    private String selectedChannelPromo;
    private String selectedChannelPromoID;
    /**
     * Chooses the first screen in onCreateView: the product store when true, the channel object
     * grid otherwise.
     */
    private boolean isInProductStore;
    private TextView promoBannerTextView;
    private InAppPurchaseManager inAppPurchaseManager;
    /**
     * Package-private; displayProductStore looks up the list view through it.
     */
    View rootView;

    /**
     * Screen names passed to ThyngAnalyticsManager.trackScreen.
     */
    private final String TRACKER_SCREEN_NAME = "ListThyngSurfaceObjectsView";
    private final String TRACKER_STORE_SCREEN_NAME = "StoreView";
    private final String TRACKER_STORE_PREVIEW_SCREEN_NAME = "StorePreView";

    /**
     * Empty public constructor; all state arrives through the arguments that showDialog sets.
     */
    public ThyngSurfaceChannelObjectsDialog() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the arguments, binds the views, builds the three back-navigation listeners, then picks
     * the first screen. Missing argument keys come back as null or false.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Initialize Resources
        rootView = inflater.inflate(R.layout.dialog_surface_channel_object_list, container);
        selectedChannel = getArguments().getString(SELECTED_CHANNEL_KEY, null);
        selectedChannelPromo = getArguments().getString(SELECTED_CHANNEL_PROMO_KEY, null);
        selectedChannelPromoID = getArguments().getString(SELECTED_CHANNEL_PROMO_ID_KEY, null);
        isInProductStore = getArguments().getBoolean(IN_PRODUCT_STORE_KEY, false);
        inAppPurchaseManager = AnalyticsApplication.getInAppPurchaseManager();
        promoBannerTextView = rootView.findViewById(R.id.promo_banner);
        previewPurchaseBtn = rootView.findViewById(R.id.purchase_btn);
        objectListTitle = rootView.findViewById(R.id.object_list_dialog_title);
        objectListBackArrow = rootView.findViewById(R.id.object_list_back_arrow);
        objectListBackButton = rootView.findViewById(R.id.object_list_dialog_back);
        objectListRecyclerView = rootView.findViewById(R.id.object_list);
        loadingSpinner = rootView.findViewById(R.id.loading_spinner);
        loadingSpinner.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        dialogMessageContainer = rootView.findViewById(R.id.dialog_message_container);
        dialogMessageHeader = rootView.findViewById(R.id.dialog_message_header);
        dialogMessageBody = rootView.findViewById(R.id.dialog_message_body);
        promoBannerTextView = rootView.findViewById(R.id.promo_banner);

        // Closes the dialog; installed wherever there is no earlier screen to go back to.
        backOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                previewPurchaseBtn.setVisibility(View.GONE);
                ThyngSurfaceChannelObjectsDialog.dismissDialog();
            }


        };
        // Returns from a channel preview to the store. Back is then pointed at the object listing
        // if promo text was supplied, or at dismissal otherwise. The manager's preview-from-store
        // flag is cleared as well.
        backToStoreOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                previewPurchaseBtn.setVisibility(View.GONE);
                displayProductStore();

                if (!TextUtils.isEmpty(selectedChannelPromo)) {
                    objectListBackArrow.setOnClickListener(backToObjectListOnClickListener);
                    objectListBackButton.setOnClickListener(backToObjectListOnClickListener);
                } else {
                    objectListBackArrow.setOnClickListener(backOnClickListener);
                    objectListBackButton.setOnClickListener(backOnClickListener);
                }
                inAppPurchaseManager.setPreviewFromStore(false);

            }
        };
        // Returns from the store to the channel's object listing, after which back closes the
        // dialog.
        backToObjectListOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                displayObjectListing();
                objectListBackArrow.setOnClickListener(backOnClickListener);
                objectListBackButton.setOnClickListener(backOnClickListener);
            }
        };

        // Buys the channel currently selected in the purchase manager, which need not be
        // selectedChannel; the result arrives in purchaseProductCallback.
        previewPurchaseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String channelName = inAppPurchaseManager.getSelectedChannel();
                String productId = inAppPurchaseManager.getProductIDFromName(channelName);
                inAppPurchaseManager.purchaseProduct(channelName, purchaseProductCallback);

                ThyngAnalyticsManager.trackThyngStorePreviewPurchasedItemClick(productId);
            }
        });

        // Check to see if it is InProduct store OR Channel objects
        // This determines whether to display
        //  - The Object listings in the Channel Preview OR
        //  - The Product Store listings

        if (inAppPurchaseManager.getPreviewFromStore()) {
            // When the view is opened as a preview from the store, back returns to the store; the
            // manager's flag is reset here after being read once.
            objectListBackArrow.setOnClickListener(backToStoreOnClickListener);
            objectListBackButton.setOnClickListener(backToStoreOnClickListener);
            inAppPurchaseManager.setPreviewFromStore(false);
        } else {
            objectListBackArrow.setOnClickListener(backOnClickListener);
            objectListBackButton.setOnClickListener(backOnClickListener);
        }
        if (isInProductStore) {
            displayProductStore();
            ThyngAnalyticsManager.trackScreen(TRACKER_STORE_SCREEN_NAME);
        } else {
            displayObjectListing();
            ThyngAnalyticsManager.trackScreen(TRACKER_SCREEN_NAME);
        }
        // Records this instance's dialog in the static field so dismissDialog and cancelDialog can
        // close it.
        objectListDialog = getDialog();
        return rootView;
    }

    /**
     * Assigned in onCreateView and null until then, so they cannot be installed on views before
     * that method runs.
     */
    View.OnClickListener backOnClickListener;
    View.OnClickListener backToStoreOnClickListener;
    View.OnClickListener backToObjectListOnClickListener;

    @Override
    public void onStart() {
        super.onStart();

        // The cast truncates toward zero, e.g. 1081 px x 0.9 = 972.9 becomes 972.
        int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * DIALOG_WIDTH_PERCENTAGE);
        int dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * DIALOG_HEIGHT_PERCENTAGE);
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // However the dialog closed, the static reference lets go of it.
        if (objectListDialog == dialog) {
            // The identity check keeps the reference when it already points at a newer instance's
            // dialog.
            objectListDialog = null;
        }
    }

    /**
     * Does nothing when the activity is null; otherwise uses its support fragment manager.
     */
    public static void showDialog(AppCompatActivity activityContext, String selectedChannel, boolean isInAppProductListing) {

        if (activityContext != null) {
            showDialog(activityContext.getSupportFragmentManager(), selectedChannel, isInAppProductListing);
        }
    }

    /**
     * Shows the dialog without promo text or a promo ID.
     */
    public static void showDialog(FragmentManager fragmentManager, String selectedChannel, boolean isInAppProductListing) {
        showDialog(fragmentManager, selectedChannel, null, null, isInAppProductListing);
    }

    /**
     * Closes any tracked dialog that is showing before adding a new fragment, so these helpers
     * keep one instance up at a time; a null manager does nothing.
     */
    public static void showDialog(FragmentManager fragmentManager, String selectedChannel, String selectedChannelPromo, String selectedChannelPromoID, boolean isInAppProductListing) {

        if (fragmentManager != null) {

            dismissDialog();

            try {
                Bundle args = new Bundle(1);
                args.putString(ThyngSurfaceChannelObjectsDialog.SELECTED_CHANNEL_KEY, selectedChannel);
                args.putBoolean(ThyngSurfaceChannelObjectsDialog.IN_PRODUCT_STORE_KEY, isInAppProductListing);

                // The promo ID is stored only alongside non-empty promo text, so an ID given with
                // empty text is dropped and reads back as null.
                if (!TextUtils.isEmpty(selectedChannelPromo)) {
                    args.putString(ThyngSurfaceChannelObjectsDialog.SELECTED_CHANNEL_PROMO_KEY, selectedChannelPromo);
                    args.putString(ThyngSurfaceChannelObjectsDialog.SELECTED_CHANNEL_PROMO_ID_KEY, selectedChannelPromoID);
                }

                ThyngSurfaceChannelObjectsDialog dialogFragment = new ThyngSurfaceChannelObjectsDialog();
                dialogFragment.setArguments(args);
                // show commits a fragment transaction, which throws IllegalStateException after
                // the activity has saved its state; the exception is logged and no dialog appears.
                dialogFragment.show(fragmentManager, TAG);

            } catch (IllegalStateException e) {
                Timber.e(e, "Unable to display network connection dialog!");
            }
        }
    }

    /**
     * Acts only when a dialog is held and showing; onDismiss also clears the field.
     */
    public static void dismissDialog() {

        if (objectListDialog != null && objectListDialog.isShowing()) {
            objectListDialog.dismiss();
            objectListDialog = null;
        }
    }

    /**
     * Same as dismissDialog, but uses Dialog.cancel, which fires the dialog's cancel listener
     * before dismissing.
     */
    public static void cancelDialog() {

        if (objectListDialog != null && objectListDialog.isShowing()) {
            objectListDialog.cancel();
            objectListDialog = null;
        }
    }

    private void showLoadingSpinner(boolean show) {
        loadingSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The header depends on login state: an empty-list header when logged in, a need-login header
     * otherwise. Hiding also clears both texts.
     */
    private void showEmptyMessage(boolean show) {

        if (show) {
            int header = ThyngAccountManager.getInstance().isLoggedIn()
                    ? R.string.surface_channel_my_thing_list_empty_header
                    : R.string.surface_channel_my_thing_list_need_login_header;

            dialogMessageHeader.setText(header);
            dialogMessageBody.setText(R.string.surface_channel_my_thing_list_empty_body);
            dialogMessageContainer.setVisibility(View.VISIBLE);
        } else {
            dialogMessageContainer.setVisibility(View.GONE);
            dialogMessageHeader.setText(null);
            dialogMessageBody.setText(null);
        }
    }


    /**
     * Store variant of the empty message, shown when SKU details or product IDs are missing or
     * empty.
     */
    private void showEmptyStoreMessage(boolean show) {

        if (show) {

            dialogMessageHeader.setText(R.string.product_store_list_empty_header);
            dialogMessageBody.setText(R.string.product_store_list_empty_body);
            dialogMessageContainer.setVisibility(View.VISIBLE);
        } else {
            dialogMessageContainer.setVisibility(View.GONE);
            dialogMessageHeader.setText(null);
            dialogMessageBody.setText(null);
        }
    }


    /**
     * Shows the API's error text under a fixed error header; the message may be null when hiding.
     */
    private void showErrorMessage(boolean show, final String message) {

        if (show) {
            dialogMessageHeader.setText(R.string.surface_channels_dialog_error_header);
            dialogMessageBody.setText(message);
            dialogMessageContainer.setVisibility(View.VISIBLE);
        } else {
            dialogMessageContainer.setVisibility(View.GONE);
            dialogMessageHeader.setText(null);
            dialogMessageBody.setText(null);
        }
    }

    /**
     * Uses the argument fields, so the preview flag equals isInProductStore.
     */
    private void displayObjectListing() {
        displayObjectListing(selectedChannel, isInProductStore);
    }

    /**
     * The parameter shadows the field, so a channel picked from the store is listed without
     * changing selectedChannel. The list and purchase button stay hidden until the asynchronous
     * response makes them visible.
     */
    private void displayObjectListing(final String selectedChannel, final boolean productStorePreview) {

        objectListTitle.setText(selectedChannel);
        objectListRecyclerView.setVisibility(View.GONE);
        previewPurchaseBtn.setVisibility(View.GONE);

        // Remove <Spacer> decorators if they exist!
        clearItemDecorators();

        // The column count comes from an integer resource rather than a constant.
        int gridSpan = getResources().getInteger(R.integer.surface_channel_dialog_grid_columns);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), gridSpan);
        objectListRecyclerView.setLayoutManager(layoutManager);

        // Tapping the promo banner hands this channel to the purchase manager, opens the store,
        // and makes back return to this listing.
        promoBannerTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ThyngAnalyticsManager.trackObjectListPromoButtonTap();
                inAppPurchaseManager.setSelectedChannel(selectedChannel);

                objectListBackArrow.setOnClickListener(backToObjectListOnClickListener);
                objectListBackButton.setOnClickListener(backToObjectListOnClickListener);

                displayProductStore();
            }
        });

        // Check to see if a valid selectedChannel was given!
        if (TextUtils.isEmpty(selectedChannel)) {

            // With no channel, no request is sent; the empty message shows and the spinner stays
            // hidden.
            showEmptyMessage(true);
        } else {
            // A new API object is made per request. The spinner is shown after the call is issued
            // and hidden by the callback on both success and error.
            channelsApi = new ThyngChannelsApi();
            objectListApiResponse.setProductStorePreview(productStorePreview);
            channelsApi.getChannelObjectData(selectedChannel, objectListApiResponse);
            showLoadingSpinner(true);
        }
    }

    private void displayProductStore() {
        // Stays -1 unless a product matching the selected channel is found.
        int positionInList = -1;

        objectListTitle.setText(R.string.object_list_thyng_store_title);
        objectListRecyclerView.setVisibility(View.GONE);
        promoBannerTextView.setVisibility(View.GONE);

        // Remove <Spacer> decorators if they exist!
        clearItemDecorators();

        // This listing is a vertical LinearLayout with a Divider
        RecyclerView channelRecyclerView = rootView.findViewById(R.id.object_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        channelRecyclerView.setLayoutManager(layoutManager);
        // A new divider is added on every visit, which is why decorations are cleared just before.
        channelRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), layoutManager.getOrientation()));

        // The store is built only from data the purchase manager already holds; if either list is
        // null or empty, the empty-store message is shown instead.
        List<SkuDetails> skuDetailsList = inAppPurchaseManager.getSkuDetailsList();
        List<ThyngInAppProductIDs> productIDsList = inAppPurchaseManager.getThyngsProductIDsList();


        if (skuDetailsList == null || skuDetailsList.isEmpty()
                || productIDsList == null || productIDsList.isEmpty()) {
            showEmptyStoreMessage(true);
        } else {

            // If a channel is selected, auto-scroll its product into view
            // Otherwise, the list should always be scrolled to the top...
            if (selectedChannel != null) {

                String productID;
                // A promo ID takes precedence over the ID looked up from the channel name.
                if (selectedChannelPromoID != null) {
                    productID = selectedChannelPromoID;
                } else {
                    productID = inAppPurchaseManager.getProductIDFromName(selectedChannel);
                }

                // Linear search with case-insensitive comparison where the first match wins, e.g.
                // product ID "abc" matching "ABC" at index 2 gives position 2.
                for (int i = 0; i < productIDsList.size(); i++) {
                    ThyngInAppProductIDs thyngProduct = productIDsList.get(i);
                    if (thyngProduct.getProductID().equalsIgnoreCase(productID)) {
                        positionInList = i;
                        break;
                    }
                }
            }

            // The fragment itself is the row click listener (onClick below), and buy actions
            // report to purchaseProductCallback.
            ThyngInAppProductListAdapter adapter = new ThyngInAppProductListAdapter(getContext(), skuDetailsList, productIDsList);
            adapter.setPurchaseProductCallback(purchaseProductCallback);
            adapter.setProductItemClickListener(this);
            channelRecyclerView.setAdapter(adapter);

            // Scrolls only for a match past the first row: -1 means no match, and 0 is the top of
            // the list.
            if (positionInList > 0) {
                channelRecyclerView.smoothScrollToPosition(positionInList);
            }

            objectListRecyclerView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Removes at index 0 once per decoration because each removal shifts the rest down, e.g. with
     * two decorations, index 0 is removed twice.
     */
    private void clearItemDecorators() {

        // Remove <Spacer> decorators if they exist!
        int decoratorCount = objectListRecyclerView.getItemDecorationCount();
        if (decoratorCount > 0) {
            for (int i = 0; i < decoratorCount; i++) {
                objectListRecyclerView.removeItemDecorationAt(0);
            }
        }
    }


    /**
     * Public callback that handles the response from our API Service to retrieve
     * the object data of the selected channel.
     */
    public class SurfaceChannelObjectDialogCallback implements ThyngChannelsApi.ChannelObjectDataResponseCallback {
        /**
         * True for a store preview; it enables the purchase button and is passed to the objects
         * adapter.
         */
        public boolean productStorePreview;

        @Override
        public void onSuccess(ThyngChannelsApi.ChannelObjectDataResponse result) {

            // Reset error message
            showErrorMessage(false, null);

            if (result != null && result.hasChannelObjectData()) {

                showEmptyMessage(false);

                List<ThyngSurfaceObjectData> channelObjects = result.getChannelObjectData();
                objectListRecyclerView.setAdapter(new ThyngSurfaceChannelObjectsAdapter(getContext(), channelObjects, productStorePreview));


                // Sets the promo banner's visibility once the list has data.
                checkForChannelPromotion();

                if (this.productStorePreview) {

                    // The purchase button appears only in preview mode and only when the product
                    // is not already purchased.
                    if (!inAppPurchaseManager.isProductAlreadyPurchased()) {

                        previewPurchaseBtn.setVisibility(View.VISIBLE);
                    } else {

                        previewPurchaseBtn.setVisibility(View.GONE);
                    }
                } else {
                    previewPurchaseBtn.setVisibility(View.GONE);
                }

                objectListRecyclerView.setVisibility(View.VISIBLE);
            } else {
                showEmptyMessage(true);
            }

            showLoadingSpinner(false);
        }

        @Override
        public void onError(int error, final String message) {
            showLoadingSpinner(false);
            Timber.e("Thyng channel data error! " + error);
            showErrorMessage(true, message);
        }

        public void setProductStorePreview(boolean productStorePreview) {
            this.productStorePreview = productStorePreview;
        }
    }


    /**
     * The banner shows the promo text only when some was supplied and the manager is not in
     * preview-from-store mode.
     */
    private void checkForChannelPromotion() {

        // Should we display the Product Store banner link?
        if (TextUtils.isEmpty(selectedChannelPromo) || inAppPurchaseManager.getPreviewFromStore()) {
            promoBannerTextView.setVisibility(View.GONE);
        } else {
            promoBannerTextView.setText(selectedChannelPromo);
            promoBannerTextView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Public callback that handles the BuyButton action to purchase the selected product.
     */
    InAppPurchaseManager.OnPurchaseProductCallback purchaseProductCallback =
            new InAppPurchaseManager.OnPurchaseProductCallback() {

                @Override
                public void onSuccess(String productName) {

                    // Looks the product type up by ID to pick the success text. Channels get the
                    // channel message and any other type gets the object message, with productName
                    // filling the format placeholder.
                    String prodID = inAppPurchaseManager.getProductIDFromName(productName);
                    InAppPurchaseManager.ProductType productType = inAppPurchaseManager.typeOfProduct(prodID);
                    String msg;

                    if (productType == InAppPurchaseManager.ProductType.Channel) {

                        msg = String.format(getString(R.string.premium_channel_purchase_successful_msg), productName);
                    } else {

                        msg = String.format(getString(R.string.premium_object_purchase_successful_msg), productName);
                    }

                    // Uses getActivity and getString, so it relies on the fragment still being
                    // attached when the purchase completes.
                    AlertDialog.Builder successAlert = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.purchase_successful_dialog_title))
                            .setMessage(msg)
                            .setNegativeButton(getResources().getString(R.string.button_OK), null);

                    successAlert.show();

                    // The alert is a separate dialog built on the activity, so it stays up after
                    // this fragment is dismissed.
                    ThyngSurfaceChannelObjectsDialog.this.dismiss();
                }

                @Override
                public void onError(String msg, String productName) {

                    // On failure, the manager's message is shown and this dialog is left open.
                    AlertDialog.Builder successAlert = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.purchase_not_successful_dialog_title))
                            .setMessage(msg)
                            .setNegativeButton(getResources().getString(R.string.button_OK), null);

                    successAlert.show();
                }

                @Override
                public void onCancel() {

                    // Cancellation is only logged; the screen stays as it was.
                    Timber.d("Product purchase cancelled.");
                }
            };


    @Override
    public void onClick(View v) {
        // In preview-from-store mode, a tapped row's tag is taken as a channel name and previewed,
        // with back returning to the store; otherwise the store is displayed again.
        if (inAppPurchaseManager.getPreviewFromStore()) {

            String chosenChannel = (String) v.getTag();
            displayObjectListing(chosenChannel, true);

            ThyngAnalyticsManager.trackSurfaceChannelSelected(chosenChannel);

            objectListBackArrow.setOnClickListener(backToStoreOnClickListener);
            objectListBackButton.setOnClickListener(backToStoreOnClickListener);
        } else {
            displayProductStore();
        }
    }
}
