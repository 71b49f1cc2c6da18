// Stand-in for ARCore's UnavailableDeviceNotCompatibleException (com.google.ar.core.exceptions): the device can't run ARCore.
package com.google.ar.core.exceptions;

public class UnavailableDeviceNotCompatibleException extends UnavailableException {

    public UnavailableDeviceNotCompatibleException() {
        super();
    }

    public UnavailableDeviceNotCompatibleException(String message) {
        super(message);
    }
}
