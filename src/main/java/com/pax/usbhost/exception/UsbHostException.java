/*
 * Exception carrying one of five numeric error codes, whose message is looked up from a static
 * table filled once when the class loads.
 */
package com.pax.usbhost.exception;

import java.util.HashMap;

public class UsbHostException extends Exception {
    public static final int ERR_CONNECT = 1;
    public static final int ERR_SEND = 2;
    public static final int ERR_RECV = 3;
    public static final int ERR_DISCONNECT = 4;
    public static final int ERR_CANCEL = 5;

    private static final HashMap<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(ERR_CONNECT, "connect error");
        MESSAGES.put(ERR_SEND, "send error");
        MESSAGES.put(ERR_RECV, "recv error");
        MESSAGES.put(ERR_DISCONNECT, "disconnect error");
        MESSAGES.put(ERR_CANCEL, "canceled");
    }

    private final int errCode;

    public UsbHostException(int errCode) {
        // A code missing from the table gives a null message, since HashMap.get returns null for
        // an absent key.
        super(MESSAGES.get(errCode));
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }

}
