// Stand-in for ARCore's UnavailableException (com.google.ar.core.exceptions): base of the errors that say ARCore can't be used.
package com.google.ar.core.exceptions;

public class UnavailableException extends Exception {

    public UnavailableException() {
        super();
    }

    public UnavailableException(String message) {
        super(message);
    }
}
