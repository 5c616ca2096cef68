package ru.galtatra.communication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Детектор последовательных (serial) устройств
 */
final class SerialDeviceDetector {
    private SerialDeviceDetector() {}

    private static final Set<String> SERIAL_PATTERNS = new HashSet<>(Arrays.asList(
            "ttyUSB",      // USB-to-serial устройства
            "ttyACM",      // CDC ACM устройства
            "ttyS",        // Стандартные последовательные порты
            "ttyAMA",      // ARM AMBA UART
            "ttyGS",       // USB gadget serial
            "ttyHSL",      // High-Speed Serial
            "ttyMSM",      // Qualcomm serial
            "ttyMFD",      // Intel MFD serial
            "ttyXRUSB",    // Exar USB serial
            "ttySC",       // SC16IS7xx serial
            "ttyRB",
            "ttyVR",
            "ttyLP"
    ));

    /**
     * Prefix match on the name after an optional "/dev/": "/dev/ttyUSB0" and "ttyUSB0" both match
     * "ttyUSB". Set order is irrelevant, since any hit returns true.
     */
    public static boolean isSerialDevice(String devicePath) {
        if (devicePath == null || devicePath.isEmpty()) {
            return false;
        }

        String fileName = devicePath;
        if (devicePath.startsWith("/dev/")) {
            fileName = devicePath.substring(5); // Убираем "/dev/"
        }

        for (String pattern : SERIAL_PATTERNS) {
            if (fileName.startsWith(pattern)) {
                return true;
            }
        }

        // Checked against the whole input: "COM3" and "com3" match, while "Com3" and "/dev/COM3"
        // don't.
        if (devicePath.matches("^(COM|com)\\d+$")) {
            return true;
        }

        return false;
    }
}
