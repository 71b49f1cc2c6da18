// Stand-in for ARCore's UnavailableSdkTooOldException (com.google.ar.core.exceptions): the app's SDK is older than the installed ARCore supports.
package com.google.ar.core.exceptions;

public class UnavailableSdkTooOldException extends UnavailableException {

    public UnavailableSdkTooOldException() {
        super();
    }

    public UnavailableSdkTooOldException(String message) {
        super(message);
    }
}
