/*
 * Reports screen views and user interactions to the Google Analytics tracker held by
 * AnalyticsApplication. Each call fetches the default tracker again, and the class keeps no state,
 * so AnalyticsApplication.getInstance() must already return a ready application before any method
 * runs. Every event helper builds a hit with a fixed category, an action that is fixed, empty or
 * passed in, an empty label and a value of 1. It then hands the built map to trackEvent, which
 * sends it. Only the login, logout, signup, channel and object helpers drop the hit when their
 * string is null.
 */
package com.dradetra.magictags.application;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class ThyngAnalyticsManager {

    private static final String TAG = ThyngAnalyticsManager.class.getSimpleName();

    /**
     * The screen name is set on the shared tracker before the screen-view hit is built and sent,
     * so the hit carries that name.
     */
    public static void trackScreen(String screenName) {
        Tracker mTracker = AnalyticsApplication.getInstance().getDefaultTracker();
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Every event helper below sends through here, and the map is passed to the tracker as built.
     * The parameter is a raw Map because HitBuilders.build() returns the hit's parameter map.
     */
    public static void trackEvent(Map event) {
        Tracker mTracker = AnalyticsApplication.getInstance().getDefaultTracker();
        mTracker.send(event);
    }

    /**
     * The category is the string reports group on, and "Button Tap" is the action shared by most
     * button helpers. The value 1 means each tap counts once when values are summed.
     */
    public static void trackThyngMainSurfacesToggleClicked() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Main Toggle Surfaces Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackThyngMainTargetsToggleClicked() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Main Toggle Targets Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    /**
     * This and the next helper share one category and differ only in action ("Targets Mode" or
     * "Surfaces Mode"), so reports split the two modes under a single button.
     */
    public static void trackThyngMainViewTargetsClicked() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Main View Thyngs Button")
                .setAction("Targets Mode")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackThyngMainViewSurfacesClicked() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Main View Thyngs Button")
                .setAction("Surfaces Mode")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackThyngMainInfoButtonClicked() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Main Info Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackThyngMainStoreButtonClicked() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Main View Store Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    /**
     * The action comes from the caller. Unlike the login and channel helpers, this one does not
     * check for null before building.
     */
    public static void trackThyngMainImageSliderItemClicked(String actionName) {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Main View Slider Item Selected")
                .setAction(actionName)
                .setLabel("")
                .setValue(1)
                .build());
    }

    /**
     * A null loginString sends nothing. Any other string, including an empty one, becomes the
     * action of a "Log In Successful" event.
     */
    public static void trackThyngLoginSuccessful(String loginString) {
        if(loginString != null) {
            trackEvent(new HitBuilders.EventBuilder()
                    .setCategory("Log In Successful")
                    .setAction(loginString)
                    .setLabel("")
                    .setValue(1)
                    .build());
        }
    }

    /**
     * Same null rule as the login helper: a null logoutString skips the hit, and any non-null
     * value is sent as the action.
     */
    public static void trackThyngLogoutSuccessful(String logoutString) {
        if(logoutString != null) {
            trackEvent(new HitBuilders.EventBuilder()
                    .setCategory("Log Out Successful")
                    .setAction(logoutString)
                    .setLabel("")
                    .setValue(1)
                    .build());
        }
    }

    /**
     * A null signupString sends nothing. Otherwise the string is the action under "Sign Up
     * Successful".
     */
    public static void trackThyngSignupSuccessful(String signupString) {
        if(signupString != null) {
            trackEvent(new HitBuilders.EventBuilder()
                    .setCategory("Sign Up Successful")
                    .setAction(signupString)
                    .setLabel("")
                    .setValue(1)
                    .build());
        }
    }

    /**
     * The category alone identifies the event here, with both action and label left empty.
     */
    public static void trackThyngPrivacyPolicyTapped() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Privacy Policy Tapped")
                .setAction("")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackThyngTermsOfServiceTapped() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Terms of Service Tapped")
                .setAction("")
                .setLabel("")
                .setValue(1)
                .build());
    }

    /**
     * From here to the store helpers, each surface button reports its own category with the shared
     * "Button Tap" action. The category text, not the method name, is what appears in reports.
     */
    public static void trackSurfaceAddObjectButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Add Object Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackSurfaceHomeButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Home Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackSurfaceLightButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Light Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    /**
     * The category is "Surface Video Button", without the word "Add" from the method name.
     */
    public static void trackSurfaceAddVideoButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Video Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    /**
     * The category is "Surface Photo Button", without the word "Add" from the method name.
     */
    public static void trackSurfaceAddPhotoButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Photo Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackSurfaceMoveUpButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Move Up Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackSurfaceMoveDownButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Move Down Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackSurfaceScaleUpButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Scale Up Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackSurfaceScaleDownButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Scale Down Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackSurfacePitchUpButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Pitch Up Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackSurfaceRollRightButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Roll Right Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackSurfaceDeleteButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Delete Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackSurfaceCameraButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Camera Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackSurfaceInfoButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Info Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    /**
     * The chosen channel name becomes the action, so reports can count picks per channel. A null
     * name sends nothing.
     */
    public static void trackSurfaceChannelSelected(String selectedChannelName) {
        if(selectedChannelName != null) {
            trackEvent(new HitBuilders.EventBuilder()
                    .setCategory("Surface Channel Selected")
                    .setAction(selectedChannelName)
                    .setLabel("")
                    .setValue(1)
                    .build());
        }
    }

    public static void trackSurfaceStoreButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
            .setCategory("Surface Store Button")
            .setAction("Button Tap")
            .setLabel("")
            .setValue(1)
            .build());
    }

    /**
     * The event is reported under "Surface Object Added", with the object name as the action. A
     * null name sends nothing.
     */
    public static void trackSurfaceObjectReceived(String objectName) {
        if(objectName != null) {
            trackEvent(new HitBuilders.EventBuilder()
                    .setCategory("Surface Object Added")
                    .setAction(objectName)
                    .setLabel("")
                    .setValue(1)
                    .build());
        }
    }

    /**
     * The store helpers put the SKU ID in the action so counts can be split per item. None of them
     * checks the ID for null before building.
     */
    public static void trackThyngStorePreviewItem(String previewItemSkuID) {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("StoreView Preview Item Selected")
                .setAction(previewItemSkuID)
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackThyngStorePurchaseItem(String purchaseItemSkuID) {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("StoreView Purchase Item Selected")
                .setAction(purchaseItemSkuID)
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackThyngStoreAlreadyPurchasedItemClick(String purchasedItemSkuID) {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("StoreView Already Purchased Item Selected")
                .setAction(purchasedItemSkuID)
                .setLabel("")
                .setValue(1)
                .build());
    }

    /**
     * Success, cancel and fail each use a separate category for the same SKU action. Comparing the
     * three counts per SKU gives the outcome of purchase attempts.
     */
    public static void trackThyngStorePurchaseItemSuccess(String purchaseSkuID) {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("StoreView Purchase Item Success")
                .setAction(purchaseSkuID)
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackThyngStorePurchaseItemCancel(String purchaseSkuID) {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("StoreView Purchase Item Cancel")
                .setAction(purchaseSkuID)
                .setLabel("")
                .setValue(1)
                .build());
    }

    public static void trackThyngStorePurchaseItemFail(String purchaseSkuID) {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("StoreView Purchase Item Fail")
                .setAction(purchaseSkuID)
                .setLabel("")
                .setValue(1)
                .build());
    }

    /**
     * The category prefix is "Store PreView", not "StoreView", so these hits group apart from the
     * other store events.
     */
    public static void trackThyngStorePreviewPurchasedItemClick(String previewSkuID) {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Store PreView Purchase Item Selected")
                .setAction(previewSkuID)
                .setLabel("")
                .setValue(1)
                .build());
    }

    /**
     * The category is "Surface Channel Store Button" with the shared "Button Tap" action.
     */
    public static void trackSurfaceChannelStoreButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Channel Store Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }

    /**
     * This reports under "Surface Channel Promo Button", whatever the method name says.
     */
    public static void trackObjectListPromoButtonTap() {
        trackEvent(new HitBuilders.EventBuilder()
                .setCategory("Surface Channel Promo Button")
                .setAction("Button Tap")
                .setLabel("")
                .setValue(1)
                .build());
    }
}
