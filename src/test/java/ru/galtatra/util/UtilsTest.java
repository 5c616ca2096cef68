/*
 * Checks the Utils helpers for socket addresses, hex conversion, integer parsing, serial port name
 * patterns and OS detection.
 */
package ru.galtatra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.text.ParseException;
import java.util.regex.Pattern;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void addresses() throws ParseException {
        assertTrue(Utils.isInetAddress("127.0.0.1", ":"));
        assertTrue(Utils.isInetAddress("localhost:6000", ":"));
        // 70000 is above the 65535 TCP port limit; a:1:2 has two separators and :6000 has no host.
        assertFalse(Utils.isInetAddress("127.0.0.1:70000", ":"));
        assertFalse(Utils.isInetAddress("a:1:2", ":"));
        assertFalse(Utils.isInetAddress(":6000", ":"));
        assertFalse(Utils.isInetAddress("", ":"));
        assertEquals(new InetSocketAddress("127.0.0.1", 6000), Utils.parseInetSocketAddress("127.0.0.1:6000", ":"));
        // A host alone passes isInetAddress, but parseInetSocketAddress needs a numeric port as
        // well.
        for (String bad : new String[] {"127.0.0.1", "127.0.0.1:x"}) {
            try {
                Utils.parseInetSocketAddress(bad, ":");
                fail(bad);
            } catch (ParseException expected) {
                // a host without a port is no socket address
            }
        }
    }

    @Test
    public void hex() {
        byte[] bytes = {0x00, 0x1F, (byte) 0xAB};
        // With these arguments the bytes come out as bare uppercase pairs.
        assertEquals("001FAB", Utils.binToHex(bytes, null, -1, null));
        // Spaces around and between pairs are skipped and lowercase digits are accepted.
        assertArrayEquals(bytes, Utils.HexToBin(" 00 1f AB "));
        for (String bad : new String[] {"ABC", "0G"}) {
            try {
                Utils.HexToBin(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // odd count, non-hex digit
            }
        }
        // A trailing non-digit makes the whole string unparsable, giving -1 rather than 12.
        assertEquals(-1, Utils.tryParseInt("12a"));
    }

    @Test
    public void portRegexMatchesOnlyTheBareName() {
        // The pattern is built from the device path but matches only the bare name, and find
        // failing on ttyUSB90 shows a longer name is not matched through its prefix.
        Pattern pattern = Pattern.compile(Utils.createRegexByPortName("/dev/ttyUSB9"));
        assertTrue(pattern.matcher("ttyUSB9").matches());
        assertFalse(pattern.matcher("ttyUSB90").find());
    }

    @Test
    public void plainJvmIsNotAndroid() {
        assertTrue(Utils.getOSType() != Utils.OSType.ANDROID);
    }
}
