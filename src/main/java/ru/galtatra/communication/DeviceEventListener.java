package ru.galtatra.communication;

import ru.galtatra.parameters.DeviceParameters;

/**
 * Told of devices the system monitor sees come and go.
 */
public interface DeviceEventListener {

    void onDeviceConnected(DeviceParameters.Connection connection, String deviceName);

    void onDeviceDisconnected(DeviceParameters.Connection connection, String deviceName);
}
