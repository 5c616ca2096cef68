/*
 * Runs the service through ServiceProcess, configured from a parameter map that points it at a
 * TerminalStandIn over IP, and posts XML or JSON requests to it over HTTP. Each test opens its own
 * ServiceProcess in try-with-resources, so it is closed at the end, while one TerminalStandIn
 * serves the class. Answers are checked by substring on field ids and error codes. Several tests
 * add one option to the map to exercise a feature: confirmed operations, controlled sessions,
 * config reload, and the functionality file.
 */
package ru.galtatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.connector.core.ConfirmOperationData;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.http.ExchangeThreadNano;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import standin.TerminalStandIn;

/**
 * The service's jobs over HTTP, against the terminal stand-in.
 */
public class ServiceHttpTest {

    private static TerminalStandIn terminal;

    @BeforeClass
    public static void startTerminal() throws Exception {
        terminal = TerminalStandIn.listen(0);
    }

    @AfterClass
    public static void stopTerminal() throws Exception {
        terminal.close();
    }

    /**
     * The minimal map the tests share. Callers may add options to it, or pass
     * ServiceProcess.freePort() to aim the service at a port where TerminalStandIn does not
     * listen.
     */
    private static Map<String, String> config(int terminalPort) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("CONNECTION_TYPE", "IP");
        params.put("IPADDRESS", "127.0.0.1:" + terminalPort);
        params.put("AUTO_SEARCH", "OFF");
        params.put("WAITPACKET", "2");
        return params;
    }

    /**
     * Wraps a fixed set of fields in a request element. extra is inserted before the closing tag,
     * so a test can add a field or a sessionid.
     */
    private static String sale(String extra) {
        return "<request><field id=\"0\">1000</field><field id=\"4\">643</field><field id=\"25\">1</field>"
                + "<field id=\"27\">T1</field>" + extra + "</request>";
    }

    @Test
    public void versionIsPrinted() throws Exception {
        // The run's output is read back from console.txt in the service's folder once the process
        // has ended, within 20 s.
        try (ServiceProcess service = new ServiceProcess(config(terminal.getPort()))) {
            Process process = service.run("--version");
            assertTrue(process.waitFor(20, TimeUnit.SECONDS));
            String console = new String(Files.readAllBytes(new File(service.folder, "console.txt").toPath()));
            assertEquals("Service version 2.0.16.6", console.trim());
        }
    }

    @Test
    public void saleInXmlAndJson() throws Exception {
        try (ServiceProcess service = new ServiceProcess(config(terminal.getPort()))) {
            service.start();
            String xml = service.post("text/xml", sale(""));
            assertTrue(xml, xml.contains("<field id=\"37\">1</field>"));
            assertTrue(xml, xml.contains("<field id=\"27\">T1</field>"));
            // 1000 comes back as 10.00, and 500 in the JSON request comes back as 5.00.
            assertTrue(xml, xml.contains("10.00"));

            String json = service.post("application/json; charset=utf-8",
                    "{\"fields\":[{\"id\":0,\"value\":\"500\"},{\"id\":25,\"value\":\"1\"},{\"id\":27,\"value\":\"T2\"}]}");
            assertTrue(json, json.contains("{\"id\":37,\"value\":\"1\"}"));
            assertTrue(json, json.contains("{\"id\":27,\"value\":\"T2\"}"));
            assertTrue(json, json.contains("5.00"));
        }
    }

    @Test
    public void silentTerminalGivesAnErrorCode() throws Exception {
        try (ServiceProcess service = new ServiceProcess(config(terminal.getPort()))) {
            service.start();
            // Field 90 carries a keyword TerminalStandIn reacts to. SILENT and EOT must give
            // different error codes, 13 and 17.
            String xml = service.post("text/xml", sale("<field id=\"90\">SILENT</field>"));
            assertTrue(xml, xml.contains("<errorcode>13</errorcode>"));
            String json = service.post("application/json", "{\"fields\":[{\"id\":25,\"value\":\"1\"},{\"id\":90,\"value\":\"EOT\"}]}");
            assertTrue(json, json.startsWith("{\"errorcode\":\"17\""));
        }
    }

    @Test
    public void settlementCarriesTheServiceBlock() throws Exception {
        try (ServiceProcess service = new ServiceProcess(config(terminal.getPort()))) {
            service.start();
            String xml = service.post("text/xml", "<request><field id=\"25\">59</field></request>");
            // Field 33 of the settlement answer must start with the version and settings prefix
            // and must also contain a JVM entry.
            assertTrue(xml, xml.contains("<field id=\"33\">CON:SW:DCS;2.0.16.6;SA:;2;LOG:ADVANCED;TW:OFF;CT:IP;"));
            assertTrue(xml, xml.contains("JVM:"));
        }
    }

    @Test
    public void functionalityIsAnsweredFromTheFile() throws Exception {
        Map<String, String> params = config(terminal.getPort());
        params.put("FLAG_FUNCTIONALITY", "ON");
        try (ServiceProcess service = new ServiceProcess(params)) {
            // The file is written before start. With FLAG_FUNCTIONALITY on, the answer lists its
            // entries, A and B. The absence of field 37 shows the terminal was not asked.
            Files.write(new File(service.folder, "terminalfunctionality.xml").toPath(),
                    "<terminalFunctionality><functionality>A</functionality><functionality>B</functionality></terminalFunctionality>"
                            .getBytes(StandardCharsets.UTF_8));
            service.start();
            String xml = service.post("text/xml", "<request><field id=\"25\">26</field><field id=\"34\">2</field></request>");
            assertTrue(xml, xml.contains("<field id=\"33\">FAN:A;B;</field>"));
            assertFalse("the terminal was not asked", xml.contains("<field id=\"37\">"));
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void confirmedOperationsSurviveARestart() throws Exception {
        Map<String, String> params = config(terminal.getPort());
        params.put("CONFIRM_OPERATION", "ON");
        try (ServiceProcess service = new ServiceProcess(params)) {
            File cod = new File(service.folder, "cod.dat");
            // Both runs share one folder. After run n the serialized list in cod.dat must hold n
            // entries, so the first run's entry was loaded on restart and kept; the last entry is
            // for terminal T1.
            for (int run = 1; run <= 2; run++) {
                service.start();
                assertTrue(service.post("text/xml", sale("")).contains("<field id=\"37\">1</field>"));
                service.stop();
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cod))) {
                    LinkedList<ConfirmOperationData> list = (LinkedList<ConfirmOperationData>) in.readObject();
                    assertEquals(run, list.size());
                    assertEquals("T1", list.getLast().terminalID);
                }
            }
        }
    }

    @Test
    public void controlledSessionTakesTwoRequests() throws Exception {
        Map<String, String> params = config(terminal.getPort());
        params.put("CONTROL_SEND_DATA", "ON");
        params.put("CONTROL_SEND_DATA_TIMEOUT", "10");
        try (ServiceProcess service = new ServiceProcess(params)) {
            service.start();
            // The first request carries session S1. The second, with the same sessionid, must
            // answer with error code 0. A third plain sale then checks that the terminal is free
            // again.
            String first = service.post("text/xml", sale("<sessionid>S1</sessionid>"));
            assertTrue(first, first.contains("<field id=\"37\">1</field>"));
            String second = service.post("text/xml", "<request><field id=\"25\">1</field><sessionid>S1</sessionid></request>");
            assertTrue(second, second.contains("<errorcode>0</errorcode>"));
            // the session released the terminal
            assertTrue(service.post("text/xml", sale("")).contains("<field id=\"37\">1</field>"));
        }
    }

    @Test
    public void changedConfigIsReloaded() throws Exception {
        // The service starts aimed at a free port with no listener, so the first sale gets error
        // 13. After the file is rewritten with TerminalStandIn's port, the loop retries every 500
        // ms for up to 20 s, and an IOException while the service restarts counts as an empty
        // answer.
        Map<String, String> params = config(ServiceProcess.freePort());
        params.put("CONFIG_WATCHER", "ON");
        try (ServiceProcess service = new ServiceProcess(params)) {
            service.start();
            assertTrue(service.post("text/xml", sale("")).contains("<errorcode>13</errorcode>"));
            params.put("IPADDRESS", "127.0.0.1:" + terminal.getPort());
            service.writeConfig(params);
            long deadline = System.currentTimeMillis() + 20000;
            String answer;
            do {
                Thread.sleep(500);
                try {
                    answer = service.post("text/xml", sale(""));
                } catch (java.io.IOException restarting) {
                    answer = "";
                }
            } while (!answer.contains("<field id=\"37\">1</field>") && System.currentTimeMillis() < deadline);
            assertTrue(answer, answer.contains("<field id=\"37\">1</field>"));
        }
    }

    @Test
    public void terminalSettingsComeFromItsDevicesEntry() throws Exception {
        try (ServiceProcess service = new ServiceProcess(config(ServiceProcess.freePort()))) {
            // A devices entry for terminal T9 with TerminalStandIn's address is inserted before
            // the closing connector tag, before start. The top-level address has no listener, so
            // T1 gets error 13 while T9 reaches the terminal.
            String xml = new String(Files.readAllBytes(new File(service.folder, "connector.xml").toPath()), StandardCharsets.UTF_8);
            xml = xml.replace("</connector>", "<devices><device><param name=\"TERMINAL_ID\">T9</param>"
                    + "<param name=\"IPADDRESS\">127.0.0.1:" + terminal.getPort() + "</param></device></devices></connector>");
            Files.write(new File(service.folder, "connector.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
            service.start();
            assertTrue(service.post("text/xml", sale("")).contains("<errorcode>13</errorcode>"));
            String answer = service.post("text/xml", sale("").replace(">T1<", ">T9<"));
            assertTrue(answer, answer.contains("<field id=\"27\">T9</field>"));
        }
    }

    @Test
    public void listenerStartedWhileARequestWaitsForTheDeviceIsBusy() throws Exception {
        Map<String, String> params = config(terminal.getPort());
        try (ServiceProcess service = new ServiceProcess(params)) {
            ServiceParameters parameters = new ServiceParameters();
            parameters.fill(params);
            // The HTTP server is started in this JVM from the same parameters; this test never
            // calls service.start().
            ServiceHttpNanoServer.start(parameters);
            ExecutorService pool = Executors.newCachedThreadPool();
            IDevice device = FactoryCommunication.getInstance().getCommunication(parameters);
            CashierRequest cashier = new CashierRequest(null, 0);
            // The listener exchange runs for 500 ms before the sale is posted. The sale must
            // cancel the listener and still complete, as the last check shows.
            Future<DecodeStates> listener = pool.submit(new ExchangeThreadNano(pool, parameters, cashier, device, new LinkedList<>()));
            Thread.sleep(500);
            Future<String> sale = pool.submit(() -> service.post("text/xml", sale("")));
            assertEquals(DecodeStates.CANCEL, listener.get());
            // the device loop's next listener, started at once, finds the device claimed by the request
            assertEquals(DecodeStates.DEVICE_BUSY, pool.submit(new ExchangeThreadNano(pool, parameters, cashier, device, new LinkedList<>())).get());
            assertTrue(sale.get().contains("<field id=\"37\">1</field>"));
            // Stopped before the try block closes the ServiceProcess.
            ServiceHttpNanoServer.stop();
        }
    }
}
