/*
 * Stand-in for the PAX GL comm SDK (a vendor library no registry serves): the members USBPax
 * calls, over android.hardware.usb.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

public class PaxGLComm {

    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    public static PaxGLComm getInstance(Context context) {
        return new PaxGLComm(context.getApplicationContext());
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHost((UsbManager) context.getSystemService(Context.USB_SERVICE));
    }

    private static class UsbHost implements ICommUsbHost {
        private final UsbManager manager;
        private UsbDevice device;
        private UsbInterface usbInterface;
        private UsbDeviceConnection connection;
        private UsbEndpoint in;
        private UsbEndpoint out;
        private int recvTimeout;
        private int sendTimeout;

        UsbHost(UsbManager manager) {
            this.manager = manager;
        }

        @Override
        public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int transferType) {
            this.device = device;
            this.usbInterface = usbInterface;
        }

        @Override
        public void setRecvTimeout(int timeoutMs) {
            recvTimeout = timeoutMs;
        }

        @Override
        public void setSendTimeout(int timeoutMs) {
            sendTimeout = timeoutMs;
        }

        @Override
        public void connect() throws CommException {
            UsbInterface found = usbInterface;
            for (int i = 0; found == null && i < device.getInterfaceCount(); i++) {
                if (bulkEndpoints(device.getInterface(i))) {
                    found = device.getInterface(i);
                }
            }
            if (found == null || !bulkEndpoints(found)) {
                throw new CommException("No bulk interface on " + device.getDeviceName());
            }
            connection = manager.openDevice(device);
            if (connection == null || !connection.claimInterface(found, true)) {
                throw new CommException("Can't open " + device.getDeviceName());
            }
            usbInterface = found;
        }

        private boolean bulkEndpoints(UsbInterface candidate) {
            in = null;
            out = null;
            for (int i = 0; i < candidate.getEndpointCount(); i++) {
                UsbEndpoint endpoint = candidate.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            return in != null && out != null;
        }

        @Override
        public void disconnect() throws CommException {
            if (connection == null) {
                throw new CommException("Not connected");
            }
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }

        @Override
        public void send(byte[] data) throws CommException {
            if (connection == null || connection.bulkTransfer(out, data, data.length, sendTimeout) != data.length) {
                throw new CommException("Send failed");
            }
        }

        @Override
        public byte[] recv(int len) throws CommException {
            if (connection == null) {
                throw new CommException("Not connected");
            }
            byte[] buffer = new byte[len];
            int count = connection.bulkTransfer(in, buffer, len, recvTimeout);
            return count > 0 ? Arrays.copyOf(buffer, count) : new byte[0];
        }
    }
}
