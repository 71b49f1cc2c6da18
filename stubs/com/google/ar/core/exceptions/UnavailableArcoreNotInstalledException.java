// Stand-in for ARCore's UnavailableArcoreNotInstalledException (com.google.ar.core.exceptions): ARCore is not installed on the device.
package com.google.ar.core.exceptions;

public class UnavailableArcoreNotInstalledException extends UnavailableException {

    public UnavailableArcoreNotInstalledException() {
        super();
    }

    public UnavailableArcoreNotInstalledException(String message) {
        super(message);
    }
}
