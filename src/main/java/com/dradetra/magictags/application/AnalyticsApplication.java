/*
 * Holds the app-wide managers and exposes them through static accessors backed by one stored
 * application instance. onCreate stores that instance, installs the release logging tree and sets
 * up Branch. It then creates the account, database, purchase, settings and file-sharing managers,
 * and initialises the file-sharing service last. Every static accessor goes through getInstance,
 * so a call made before onCreate finds a null instance. The instance getters create a manager
 * again if its field is null, and the Analytics tracker is built on its first request.
 */
package com.dradetra.magictags.application;

import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.logging.ReleaseTree;
import com.dradetra.magictags.application.purchase.InAppPurchaseManager;

import io.branch.referral.Branch;

import timber.log.Timber;

/**
 * The core application state class.
 */

public class AnalyticsApplication extends MultiDexApplication {

    /**
     * Set in onCreate and read by every static accessor.
     */
    private static AnalyticsApplication instance;
    private ThyngAccountManager userAccountManager;
    private ThyngDatabaseManager thyngDatabaseManager;
    private ThyngSettingsManager settingsManager;
    private InAppPurchaseManager inAppPurchaseManager;
    private ThyngFileSharingManager thyngFileSharingManager;
    private Tracker mTracker;
    /**
     * Shared value read and written through the accessor pair below; it is null until set.
     */
    private String currentFilename;

    public String getCurrentFilename() {
        return currentFilename;
    }

    public void setCurrentFilename(String currentFilename) {
        this.currentFilename = currentFilename;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so the static accessors work from here on.
        instance = this;

        initLogging();

        Branch.enableLogging();
        Branch.getAutoInstance(this);

        userAccountManager = new ThyngAccountManager(this);
        thyngDatabaseManager = ThyngDatabaseManager.getInstance();
        inAppPurchaseManager = InAppPurchaseManager.getInstance(this);
        settingsManager = new ThyngSettingsManager(this);
        thyngFileSharingManager = ThyngFileSharingManager.getInstance();
        // The service is initialised with this application right after the shared instance is
        // fetched.
        thyngFileSharingManager.initFileSharingService(this);
    }

    public static AnalyticsApplication getInstance() {
        return instance;
    }

    public static ThyngAccountManager getAccountManager() {
        return getInstance().getUserAccountManager();
    }

    public static ThyngDatabaseManager getDatabaseManager() {
        return getInstance().getThyngDatabaseManager();
    }

    public static InAppPurchaseManager getInAppPurchaseManager() {
        return getInstance().getThyngPurchaseManager();
    }

    public static ThyngSettingsManager getSettingsManager() {
        return getInstance().getThyngSettingsManager();
    }

    public static ThyngFileSharingManager getFileSharingManager() {
        // Reads the field directly, unlike the other static accessors, so it skips the null check
        // in getThyngFileSharingManager.
        return getInstance().thyngFileSharingManager;
    }

    private void initLogging() {
        Timber.plant(new ReleaseTree());
    }

    public ThyngAccountManager getUserAccountManager() {
        // Fallback for a null field. onCreate normally fills it first.
        if (userAccountManager == null) {
            userAccountManager = new ThyngAccountManager(this);
        }
        return userAccountManager;
    }

    public ThyngDatabaseManager getThyngDatabaseManager() {
        if (thyngDatabaseManager == null) {
            thyngDatabaseManager = ThyngDatabaseManager.getInstance();
        }
        return thyngDatabaseManager;
    }

    public InAppPurchaseManager getThyngPurchaseManager() {
        if (inAppPurchaseManager == null) {
            inAppPurchaseManager = InAppPurchaseManager.getInstance(this);
        }
        return inAppPurchaseManager;
    }

    public ThyngSettingsManager getThyngSettingsManager() {
        if (settingsManager == null) {
            settingsManager = new ThyngSettingsManager(this);
        }
        return settingsManager;
    }

    public ThyngFileSharingManager getThyngFileSharingManager() {
        if (thyngFileSharingManager == null) {
            thyngFileSharingManager = ThyngFileSharingManager.getInstance();
        }
        return thyngFileSharingManager;
    }

    /**
     * Gets the default Google Analytics {@link Tracker}, creating it on first use.
     */
    synchronized public Tracker getDefaultTracker() {
        // The method is synchronized, so two threads making the first call at the same time still
        // get a single tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
