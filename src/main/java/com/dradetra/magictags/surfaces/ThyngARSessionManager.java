/*
 * Keeps one static manager around an ARCore Session. createSession closes any earlier session,
 * then checks the ARCore install and camera permission before it creates and configures a new one.
 * Outcomes go to ARSessionConfigCallback. The static helpers pause, resume, delete or return the
 * session and its augmented image manager, and do nothing or return null when there is no session.
 * The image manager is created separately by initAugmentedImageManager, and its completion is sent
 * to the same callback. Adding an image database reconfigures the live session with the stored
 * config.
 */
package com.dradetra.magictags.surfaces;

import android.app.Activity;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.dradetra.magictags.surfaces.targets.AugmentedImageManager;
import com.dradetra.magictags.utils.CameraPermissionHelper;

import timber.log.Timber;

public class ThyngARSessionManager {

    public static final String TAG = ThyngARSessionManager.class.getSimpleName();

    public interface ARSessionConfigCallback {
        void onSessionLoaded(ThyngARSessionManager manager);

        void onImageTargetManagerLoaded(AugmentedImageManager imageTargetManager);

        void onShowError(String message, Exception e);

        void onInstallRequired(boolean installState);

        void onShowMessage(String message, boolean result);
    }

    private static ThyngARSessionManager instance;

    /**
     * Returns null whenever initARCore stops early, which happens when an install was requested,
     * the camera permission is missing, or an error occurred; the caller must call createSession
     * again after the install or permission grant.
     */
    public static Session createSession(Activity activityContext, Config arCoreConfig, ARSessionConfigCallback callback) {
        if (instance != null && instance.arCoreSession != null) {
            instance.arCoreSession.close();
        }
        instance = new ThyngARSessionManager(arCoreConfig, callback);
        instance.initARCore(activityContext);

        return instance.getARCoreSession();
    }

    public static Session createSession(Activity activityContext, ARSessionConfigCallback callback) {
        return createSession(activityContext, null, callback);
    }

    public static Session getSession() {
        if (instance != null && instance.getARCoreSession() != null) {
            return instance.getARCoreSession();
        } else {
            return null;
        }
    }

    public static void pauseSession() {
        if (instance != null && instance.getARCoreSession() != null) {
            instance.getARCoreSession().pause();
        }
    }

    /**
     * CameraNotAvailableException is only logged, so the caller cannot tell whether resume
     * succeeded.
     */
    public static void resumeSession() {
        if (instance != null && instance.getARCoreSession() != null) {
            try {
                instance.getARCoreSession().resume();
            } catch (CameraNotAvailableException e) {
                Timber.e(e, "Camera not available for AR session!");
            }
        }
    }

    /**
     * Closes the session and clears the references.
     */
    public static void deleteSession() {
        // The instance itself stays, so getSession and getImageTargetManager return null
        // afterwards while the stored config and callback are kept.
        if (instance != null) {
            if (instance.arCoreSession != null) {
                instance.arCoreSession.close();
            }
            AugmentedImageManager.deleteInstance();
            instance.augmentedImageManager = null;
            instance.arCoreSession = null;
        }
    }

    /**
     * Requires createSession to have run first, because instance is used without a check.
     */
    public static void setAugmentedImageDataBaseInConfig(AugmentedImageDatabase augmentedImageDatabase) {
        instance.setAugmentedImageDataBase(augmentedImageDatabase);
    }

    /**
     * Returns null when there is no session, even if an image manager was created.
     */
    public static AugmentedImageManager getImageTargetManager() {
        if (instance != null && instance.getARCoreSession() != null) {
            return instance.getAugmentedImageManager();
        } else {
            return null;
        }
    }

    private Session arCoreSession;
    private AugmentedImageManager augmentedImageManager;
    private Config arCoreConfig;
    private ThyngARSessionManager.ARSessionConfigCallback configCallback;

    private ThyngARSessionManager(Config arCoreConfig, ThyngARSessionManager.ARSessionConfigCallback callback) {
        this.arCoreConfig = arCoreConfig;
        this.configCallback = callback;
    }

    public void initARCore(Activity activityContext) {
        Exception exception = null;
        String message = null;
        try {
            // Passing true lets ARCore prompt for installation. INSTALL_REQUESTED returns without
            // a session, so the session is built on a later call once ARCore is installed.
            switch (ArCoreApk.getInstance().requestInstall(activityContext, true)) {
                case INSTALL_REQUESTED:
                    if (configCallback != null) {
                        configCallback.onInstallRequired(true);
                    }

                    return;

                case INSTALLED:
                    if (configCallback != null) {
                        configCallback.onInstallRequired(false);
                    }

                    break;
            }

            // A missing permission triggers the request and returns with no session and no
            // callback.
            if (!CameraPermissionHelper.hasCameraPermission(activityContext)) {
                CameraPermissionHelper.requestCameraPermission(activityContext);
                return;
            }

            arCoreSession = new Session(activityContext);

        } catch (UnavailableArcoreNotInstalledException e) {
            message = "Please install ARCore";
            exception = e;
        } catch (UnavailableUserDeclinedInstallationException e) {
            message = "Please install ARCore";
            exception = e;
        } catch (UnavailableApkTooOldException e) {
            message = "Please update ARCore";
            exception = e;
        } catch (UnavailableSdkTooOldException e) {
            message = "Please update this app";
            exception = e;
        } catch (Exception e) {
            message = "This device does not support AR";
            exception = e;
        }

        if (message != null) {
            if (configCallback != null) {
                configCallback.onShowError(message, exception);
            }

            Timber.e(exception, "Exception creating session");
            return;
        }

        // A config passed to createSession is reused; otherwise a default one is built from the
        // new session.
        Config config;
        if (arCoreConfig != null) {
            config = arCoreConfig;
        } else {
            config = new Config(arCoreSession);
        }

        // An unsupported config is only reported as a message here; configure is still attempted,
        // and the catch below handles its failure.
        if (!arCoreSession.isSupported(config) && configCallback != null) {
            configCallback.onShowMessage("This device does not support AR", true);
        }

        // A config the device does not support makes configure throw; that is reported as above.
        try {
            arCoreSession.configure(config);
        } catch (RuntimeException e) {
            arCoreSession.close();
            arCoreSession = null;
            if (configCallback != null) {
                configCallback.onShowError("This device does not support AR", e);
            }
            return;
        }
        // Stores the config actually applied so setAugmentedImageDataBase can add a database and
        // reapply it.
        this.arCoreConfig = config;

        if (configCallback != null) {
            configCallback.onSessionLoaded(this);
        }
    }

    public Session getARCoreSession() {
        return arCoreSession;
    }

    public void initAugmentedImageManager(Activity context) {
        // The manager reports back through imageTargetManagerConfigCallback, which forwards
        // completion to configCallback.
        augmentedImageManager = AugmentedImageManager.getInstance(context, imageTargetManagerConfigCallback);
    }

    public AugmentedImageManager getAugmentedImageManager() {
        return augmentedImageManager;
    }

    private void setAugmentedImageDataBase(AugmentedImageDatabase augmentedImageDatabase) {
        // Ignored unless both a session and a config exist and the database holds at least one
        // image.
        if (arCoreConfig != null && arCoreSession != null && augmentedImageDatabase != null && augmentedImageDatabase.getNumImages() > 0) {
            arCoreConfig.setAugmentedImageDatabase(augmentedImageDatabase);
            arCoreSession.configure(arCoreConfig);
        }
    }

    private AugmentedImageManager.AugmentedImageConfigCallback imageTargetManagerConfigCallback = new AugmentedImageManager.AugmentedImageConfigCallback() {
        @Override
        public void onComplete(AugmentedImageManager imageTargetManager) {
            if (configCallback != null) {
                configCallback.onImageTargetManagerLoaded(imageTargetManager);
            }
        }

        @Override
        public void onError(String message) {
            Timber.e(message);
        }
    };
}
