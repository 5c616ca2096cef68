/*
 * Stand-in for the PAX GL comm SDK (a vendor library no registry serves): the members USBPax
 * calls, over android.hardware.usb.
 */
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

public interface ICommUsbHost extends IComm {

    /**
     * @param usbInterface the interface to claim; null takes the first with bulk IN and OUT
     * @param transferType ignored: transfers are bulk
     */
    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int transferType);
}
