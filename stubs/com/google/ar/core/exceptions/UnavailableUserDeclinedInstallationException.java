// Stand-in for ARCore's UnavailableUserDeclinedInstallationException (com.google.ar.core.exceptions): the user declined to install ARCore.
package com.google.ar.core.exceptions;

public class UnavailableUserDeclinedInstallationException extends UnavailableException {

    public UnavailableUserDeclinedInstallationException() {
        super();
    }

    public UnavailableUserDeclinedInstallationException(String message) {
        super(message);
    }
}
