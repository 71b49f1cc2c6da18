// Stand-in for ARCore's ArCoreApk (com.google.ar.core): the stand-in device has ARCore installed and
// supports it whenever it runs Android 7.0 (API 24) or newer, ARCore's minimum.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public class ArCoreApk {

    static final int MIN_SDK_VERSION = 24;

    /**
     * Two values only; the library also has unknown, checking and not-installed states.
     */
    public enum Availability {
        UNSUPPORTED_DEVICE_NOT_CAPABLE(false),
        SUPPORTED_INSTALLED(true);

        private final boolean supported;

        Availability(boolean supported) {
            this.supported = supported;
        }

        public boolean isSupported() {
            return supported;
        }
    }

    public enum InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED
    }

    private static ArCoreApk instance;

    public static synchronized ArCoreApk getInstance() {
        if (instance == null) {
            instance = new ArCoreApk();
        }
        return instance;
    }

    ArCoreApk() {
    }

    public Availability checkAvailability(Context context) {
        return Build.VERSION.SDK_INT >= MIN_SDK_VERSION
                ? Availability.SUPPORTED_INSTALLED : Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }

    /**
     * ARCore is already installed on the stand-in device, so no install is ever requested.
     */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException {
        if (checkAvailability(activity) == Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE) {
            throw new UnavailableDeviceNotCompatibleException("ARCore needs API " + MIN_SDK_VERSION + " or newer");
        }
        return InstallStatus.INSTALLED;
    }
}
