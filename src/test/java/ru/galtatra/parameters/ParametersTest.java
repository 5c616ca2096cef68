/*
 * Checks that a parameter map survives a round trip through ServiceParameters.get() and fill(),
 * covering each value kind noted beside the setters. It also checks that fill() skips values it
 * cannot parse, keeping the earlier ones, and still reads the rest of the map.
 */
package ru.galtatra.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ru.galtatra.util.logging.Log;

public class ParametersTest {

    @Test
    public void everyTypeSurvivesGetThenFill() {
        ServiceParameters source = new ServiceParameters();
        source.setConnection(DeviceParameters.Connection.IP);              // Enum
        source.setWaitACK(7);                                              // Integer
        source.setComPort("/dev/ttyUSB9");                                 // String
        source.setIpAddress(new InetSocketAddress("127.0.0.1", 47657));    // Address
        source.setTripleACK(true);                                         // OnOff
        source.setHexFormat(false);
        source.setConfigWatcher(true);                                     // OnOff of the service
        source.setLogType(Log.LogLevel.DEBUG);                             // the service's Enum
        source.setServerPort(9123);
        source.setResponseHexFields("1;4");

        // get() writes switches as ON or OFF, as the CONFIG_WATCHER check shows. Filling a fresh
        // object from that map must give back an equal map.
        Map<String, String> map = source.get();
        assertEquals("ON", map.get(ServiceParameters.PARAM_CONFIG_WATCHER));
        ServiceParameters copy = new ServiceParameters();
        copy.fill(map);

        assertEquals(map, copy.get());
        assertEquals(7, copy.getInteger(DeviceParameters.PARAM_WAITACK));
        assertTrue(copy.isConfigWatcher());
        assertFalse(copy.isHexFormat());
        assertEquals(Log.LogLevel.DEBUG, copy.getLogType());
        assertEquals(new InetSocketAddress("127.0.0.1", 47657), copy.getIpAddress());
        // The string "1;4" is parsed into a list that prints as [1, 4].
        assertEquals("[1, 4]", copy.getResponseHexFields().toString());
    }

    @Test
    public void badValueKeepsTheOldOneAndTheRestIsRead() {
        ServiceParameters parameters = new ServiceParameters();
        Map<String, String> map = new HashMap<>();
        map.put(DeviceParameters.PARAM_WAITACK, "five");
        map.put(DeviceParameters.PARAM_IPADDRESS, "127.0.0.1");
        map.put(DeviceParameters.PARAM_CONNECTION, "ip");
        map.put(ServiceParameters.PARAM_SERVERPORT, "x");
        map.put(DeviceParameters.PARAM_WAITPACKET, "30");
        parameters.fill(map);

        // "five", "x" and an address with no port are not taken, so the values a fresh object
        // starts with remain: wait-ACK 5, server port 9015, and the initial address. Lower-case
        // "ip" is not taken either, which leaves COM. "30" parses and is kept.
        assertEquals(Integer.valueOf(5), parameters.getWaitACK());
        assertEquals(new InetSocketAddress("10.35.1.96", 47657), parameters.getIpAddress());
        assertEquals(DeviceParameters.Connection.COM, parameters.getConnection());
        assertEquals(Integer.valueOf(9015), parameters.getServerPort());
        assertEquals(Integer.valueOf(30), parameters.getWaitPacket());
    }
}
