package ru.galtatra.communication;

import ru.galtatra.protocol.sa.enums.DecodeStates;

/**
 * A device could not be set up or opened.
 */
public class CommunicationException extends Exception {

    public CommunicationException(String message) {
        super(message);
    }

    /**
     * A port held by another process ("busy" in the description) is DEVICE_BUSY; every other
     * device error is DEVICE_ERROR.
     */
    public static DecodeStates getTypeError(IDevice.ErrorNetwork error, String description) {
        if (description != null && description.toLowerCase().contains("busy")) {
            return DecodeStates.DEVICE_BUSY;
        }
        return DecodeStates.DEVICE_ERROR;
    }
}
