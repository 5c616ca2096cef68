/*
 * Stand-in for the PAX GL comm SDK (a vendor library no registry serves): the members USBPax
 * calls, over android.hardware.usb.
 */
package com.pax.gl.commhelper.exception;

public class CommException extends Exception {

    public CommException(String message) {
        super(message);
    }
}
