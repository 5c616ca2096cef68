/*
 * Pairs a device with the connection kind and address it was made for, plus a terminal id set
 * later. Equality and hash use only connection and address, so a hash map or set holds one entry
 * per link.
 */
package ru.galtatra.communication;

import java.util.Objects;

import ru.galtatra.parameters.DeviceParameters;

/**
 * A cached device with its connection key. Two entries are equal when their connection and
 * address are, whatever their device or terminal id.
 */
public class DeviceInformation {

    private final IDevice device;
    private final DeviceParameters.Connection connection;
    private final String address;
    /**
     * volatile lets a terminal id set on one thread be seen by readers on others. It is null until
     * setIdTerminal is called.
     */
    private volatile String idTerminal;

    public DeviceInformation(IDevice device, DeviceParameters.Connection connection, String address) {
        this.device = device;
        this.connection = connection;
        this.address = address;
    }

    public IDevice getDevice() {
        return device;
    }

    public String getIdTerminal() {
        return idTerminal;
    }

    public void setIdTerminal(String idTerminal) {
        this.idTerminal = idTerminal;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is also false for null.
        if (!(o instanceof DeviceInformation)) {
            return false;
        }
        DeviceInformation other = (DeviceInformation) o;
        // Objects.equals makes two entries with null addresses equal.
        return connection == other.connection && Objects.equals(address, other.address);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals. Changing one without the other breaks hash
        // lookups.
        return Objects.hash(connection, address);
    }
}
