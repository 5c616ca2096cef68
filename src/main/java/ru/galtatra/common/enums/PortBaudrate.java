package ru.galtatra.common.enums;

/**
 * Baud rates offered for a COM link.
 */
public class PortBaudrate {

    public static String[] getValues() {
        return new String[] {"9600", "19200", "38400", "57600", "115200"};
    }
}
