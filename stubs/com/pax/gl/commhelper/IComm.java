/*
 * Stand-in for the PAX GL comm SDK (a vendor library no registry serves): the members USBPax
 * calls, over android.hardware.usb.
 */
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

public interface IComm {

    void setRecvTimeout(int timeoutMs);

    void setSendTimeout(int timeoutMs);

    void connect() throws CommException;

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    /**
     * @return at most len bytes; an empty array when nothing came in time
     */
    byte[] recv(int len) throws CommException;
}
