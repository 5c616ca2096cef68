/*
 * Exercises the XML and JSON layer: Request parsing into SAParam, Response writing and reading
 * back, error-code answers and the connector configuration file. Each test builds its input in
 * memory and checks one pass, or a write followed by a read, so both directions must agree.
 */
package ru.galtatra.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.Utils;

public class XmlLayerTest {

    /**
     * Encodes as UTF-8 so Cyrillic and other non-ASCII input reaches the parsers unchanged.
     */
    private static ByteArrayInputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void requestXmlAndJsonFillTheFields() throws Exception {
        // The same request in both formats: field 0 is the amount, 25 the operation, and 86 is
        // given in hex, with spaces in the XML form, so both must decode to the bytes 0A FF.
        String xml = "<request><field id=\"0\">100</field><field id=\"86\" hex=\"true\"> 0A FF </field>"
                + "<field id=\"25\">1</field><timeout>30</timeout><sessionid>S1</sessionid></request>";
        String json = "{\"fields\":[{\"id\":0,\"value\":\"100\"},{\"id\":86,\"hex\":true,\"value\":\"0AFF\"},"
                + "{\"id\":25,\"value\":\"1\"}],\"timeout\":\"30\",\"sessionid\":\"S1\"}";
        // The JSON content type carries a charset parameter, so getSAParam must accept more than
        // the bare media type.
        for (String[] body : new String[][] {{xml, "text/xml"}, {json, "application/json; charset=utf-8"}}) {
            Request request = new Request();
            SAParam param = request.getSAParam(in(body[0]), body[1]);
            assertEquals("100", param.getString(SAParam.ID.SAF_TRX_AMOUNT));
            assertEquals("1", param.getString(SAParam.ID.SAF_OPER_ID));
            assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, param.getBytes(SAParam.ID.valueOf(86)));
            assertEquals("30", request.getTimeout());
            assertEquals("S1", request.getSessionID());
        }
    }

    @Test(expected = Exception.class)
    public void brokenJsonIsAnError() throws Exception {
        // The array is cut off, so parsing fails; any Exception type satisfies the test.
        new Request().getSAParam(in("{\"fields\":["), "application/json");
    }

    @Test
    public void fieldsRoundTripThroughXmlJsonAndText() throws Exception {
        SAParam param = new SAParam();
        param.putString(SAParam.ID.SAF_TERMINAL_ID, "T1");
        // A Cyrillic text with a newline checks that both formats escape and restore it byte for
        // byte.
        param.putString(SAParam.ID.SAF_OPERATION_ID, "Чек\nстрока 2");
        param.putBytes(SAParam.ID.valueOf(86), new byte[] {1, 2, (byte) 0xFE});
        param.putString(SAParam.ID.valueOf(14), "123");

        for (XMLCommon.Format format : new XMLCommon.Format[] {XMLCommon.Format.XML, XMLCommon.Format.JSON}) {
            Response response = new Response();
            response.setSaParam(param);
            // Bytes above 0x7F in field 86 must come back unchanged even though only field 14 is
            // listed here.
            response.setResponseHexFields(Collections.singletonList(14));
            byte[] data = response.getData(format).toByteArray();
            Response back = new Response();
            int code = format == XMLCommon.Format.XML ? back.XMLToSA(new ByteArrayInputStream(data), true)
                    : back.JSONToSA(new ByteArrayInputStream(data), true);
            assertEquals(0, code);
            // Every ID is compared, so a field absent before must stay absent after the round
            // trip; two null values pass.
            for (SAParam.ID id : SAParam.ID.values()) {
                assertArrayEquals(id.toString(), param.getBytes(id), back.getSaParam().getBytes(id));
            }
            // field 14 is listed as hex: "123" goes out as 313233
            assertTrue(new String(data, StandardCharsets.ISO_8859_1).contains("313233"));
        }

        Response text = new Response();
        // getText writes in the default charset from Utils, so the lines are decoded with the same
        // one; each field prints as its number and quoted value, SAF_TERMINAL_ID as [27].
        String lines = new String(text.getText(param).toByteArray(), Utils.defaultCharset());
        assertTrue(lines.contains("[27] = 'T1'"));
    }

    @Test
    public void errorStateAnswersWithItsCode() throws Exception {
        // A Response made from a decode state answers with an error code only: ERR_EOT gives 17
        // and NAK_ERROR gives 13.
        byte[] xml = new Response(DecodeStates.ERR_EOT, new StringBuilder("eot"), StandardCharsets.UTF_8,
                XMLCommon.Format.XML).getResponse().toByteArray();
        byte[] json = new Response(DecodeStates.NAK_ERROR, null, StandardCharsets.UTF_8,
                XMLCommon.Format.JSON).getResponse().toByteArray();
        assertEquals(17, new Response().XMLToSA(new ByteArrayInputStream(xml), true));
        // The JSON error answer is exactly one errorcode member, with the code as a string.
        assertEquals("{\"errorcode\":\"13\"}", new String(json, StandardCharsets.UTF_8));
        assertEquals(13, new Response().JSONToSA(new ByteArrayInputStream(json), true));
        // The mapping is not an inverse: 17 read back gives EXCHANGE_END_WITH_TERMINAL, not
        // ERR_EOT.
        assertEquals(DecodeStates.EXCHANGE_END_WITH_TERMINAL, Response.getState(17));
    }

    @Test
    public void configRoundTrip() throws IOException {
        Config config = new Config();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("CONNECTION_TYPE", "IP");
        params.put("LOG_PATH", "журнал");
        config.setParams(params);
        Map<String, String> device = new LinkedHashMap<>();
        device.put(Config.TERMINAL_ID, "T1");
        device.put("IPADDRESS", "127.0.0.1:1");
        List<Map<String, String>> devices = Arrays.asList(device);
        config.setDeviceMaps(devices);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        config.writeStream(out);

        Config back = new Config(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(params, back.getParams());
        assertEquals(devices, back.getDeviceMaps());
        assertEquals(device, back.getDeviceParams("T1"));
        // An id with no device gives null, not an empty map.
        assertNull(back.getDeviceParams("T2"));

        // An empty stream is read as a config with no params and no devices, not as an error.
        Config empty = new Config(new ByteArrayInputStream(new byte[0]));
        assertTrue(empty.getParams().isEmpty());
        assertFalse(empty.hasDevices());
    }

    @Test(expected = IOException.class)
    public void brokenConfigIsAnIOException() throws IOException {
        // An unclosed root element makes reading fail, and the failure is reported as IOException.
        new Config(in("<connector><params>"));
    }
}
