package ru.galtatra.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.regex.Pattern;

/**
 * Helpers shared by the service, the GUI programs and the Android links.
 */
public class Utils {

    public enum OSType {
        UNKNOWN,
        WINDOWS,
        LINUX,
        ANDROID
    }

    private static final Charset CHARSET = Charset.forName("windows-1251");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static volatile OSType osType;

    /**
     * Android is recognised by its runtime (android.os.Build readable) before the os.name test,
     * because Android reports itself as Linux.
     */
    public static OSType getOSType() {
        if (osType == null) {
            OSType type = OSType.UNKNOWN;
            try {
                if (android.os.Build.VERSION.SDK_INT > 0) {
                    type = OSType.ANDROID;
                }
            } catch (Throwable noAndroid) {
                String name = System.getProperty("os.name", "").toLowerCase();
                if (name.startsWith("windows")) {
                    type = OSType.WINDOWS;
                } else if (name.contains("linux")) {
                    type = OSType.LINUX;
                }
            }
            osType = type;
        }
        return osType;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * @return the number, or -1 when the text is not a decimal integer
     */
    public static int tryParseInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static Charset defaultCharset() {
        return CHARSET;
    }

    public static String getCurrentFolder() {
        return System.getProperty("user.dir");
    }

    /**
     * The folder of connector.xml, ending with a separator.
     */
    public static String getConfigFolder() {
        return getCurrentFolder() + File.separator;
    }

    public static String getUserHomeFolder() {
        return System.getProperty("user.home");
    }

    public static String getInstallFolder() {
        return getCurrentFolder();
    }

    public static String getLogFolder() {
        return getCurrentFolder() + File.separator + "logs";
    }

    /**
     * @return the first line of the file, trimmed, or null when it can't be read
     */
    public static String readOneLine(File file) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), CHARSET))) {
            String line = reader.readLine();
            return line != null ? line.trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * jssc matches the bare file name, so "/dev/ttyUSB0" gives a pattern for exactly "ttyUSB0".
     */
    public static String createRegexByPortName(String portName) {
        String name = new File(portName).getName();
        return "^" + Pattern.quote(name) + "$";
    }

    /**
     * Hex digits to bytes; white space between them is skipped.
     *
     * @throws IllegalArgumentException on an odd count or a non-hex character
     */
    public static byte[] HexToBin(String hex) {
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd count of hex digits: " + hex);
        }
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * @param separator     put between bytes, none when null
     * @param bytesPerLine  bytes on one line, all on one line when not positive
     * @param lineSeparator put between lines, the system one when null
     */
    public static String binToHex(byte[] data, String separator, int bytesPerLine, String lineSeparator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                if (bytesPerLine > 0 && i % bytesPerLine == 0) {
                    sb.append(lineSeparator != null ? lineSeparator : System.lineSeparator());
                } else if (separator != null) {
                    sb.append(separator);
                }
            }
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    public static String byteToHexString(byte[] data) {
        return binToHex(data, " ", -1, null);
    }

    /**
     * @return true when the text can stand in an XML element as it is
     */
    public static boolean checkXMLText(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 && c != '\t' && c != '\n' && c != '\r' || c == 0xFFFE || c == 0xFFFF) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts "host" and "host&lt;sep&gt;port" with a port from 0 to 65535.
     */
    public static boolean isInetAddress(String address, String separator) {
        if (isNullOrEmpty(address)) {
            return false;
        }
        String[] parts = address.trim().split(Pattern.quote(separator), -1);
        if (parts.length > 2 || !parts[0].matches("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?")) {
            return false;
        }
        if (parts.length == 2) {
            int port = tryParseInt(parts[1]);
            return port >= 0 && port <= 65535;
        }
        return true;
    }

    /**
     * @throws ParseException when the text is not "host&lt;sep&gt;port"
     */
    public static InetSocketAddress parseInetSocketAddress(String address, String separator) throws ParseException {
        if (!isInetAddress(address, separator) || !address.contains(separator)) {
            throw new ParseException("Incorrect address: " + address, 0);
        }
        String[] parts = address.trim().split(Pattern.quote(separator));
        return new InetSocketAddress(parts[0], Integer.parseInt(parts[1]));
    }
}
