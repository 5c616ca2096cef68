/*
 * Runs the dialog GUI inside the test JVM and checks it end to end. A client thread sends one
 * dialog document per connection through GUIXmlDialog while the test thread finds and presses
 * Swing components, then the answer document is checked. All tests share the one GUI started in
 * startGui and the static thread pool. Later tests go through CashierRequest and through a
 * ServiceProcess that talks to a terminal over TCP or a pseudo-terminal pair.
 */
package ru.galtatra.DCPosGUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.DCPosGUI.Components.models.Configuration;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.service.ServiceProcess;
import ru.galtatra.xml.GUIXmlDialog;
import standin.TerminalStandIn;

/**
 * The dialog GUI as the service reaches it: one dialog per connection on port 6000.
 */
public class DialogGuiTest {

    /**
     * The pool is cached so every ask() gets its own thread; the client blocks on the answer while
     * the test thread clicks.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    @BeforeClass
    public static void startGui() throws Exception {
        // A daemon thread keeps the GUI from holding the JVM alive. main's IOException is rethrown
        // unchecked because a Runnable cannot throw it.
        Thread gui = new Thread(() -> {
            try {
                MainApplication.main(new String[0]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, "gui");
        gui.setDaemon(true);
        gui.start();
        // Polls a connection every 100 ms for up to 10 s; once the deadline passes, the assertion
        // fails the whole class.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", 6000)) {
                break;
            } catch (IOException notYet) {
                assertTrue("GUI started", System.currentTimeMillis() < deadline);
                Thread.sleep(100);
            }
        }
        // the probe connection reached the GUI as an empty request; let it answer
        Thread.sleep(300);
    }

    @AfterClass
    public static void stopPool() {
        // Interrupts any client still waiting on a socket.
        pool.shutdownNow();
    }

    /**
     * Null arguments drop out because writeDialog skips null values. readDialog returns at the end
     * of the answer's root, after which the socket is closed.
     */
    static Future<Map<String, String>> ask(String type, String timeout, String data, String adata) {
        return pool.submit(() -> {
            try (Socket socket = new Socket("127.0.0.1", 6000)) {
                Map<String, String> dialog = new LinkedHashMap<>();
                dialog.put(GUIXmlDialog.TYPE, type);
                dialog.put(GUIXmlDialog.TIMEOUT, timeout);
                dialog.put(GUIXmlDialog.DATA, data);
                dialog.put(GUIXmlDialog.ADATA, adata);
                GUIXmlDialog.writeDialog(socket.getOutputStream(), dialog);
                return GUIXmlDialog.readDialog(socket.getInputStream());
            }
        });
    }

    /**
     * @return the first component of that class (and text, for buttons) in the open dialog
     */
    static <T extends Component> T find(Class<T> type, String text) throws Exception {
        // Searches every showing JFrame every 50 ms for up to 10 s, then fails with
        // AssertionError.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JFrame && window.isShowing()) {
                    T found = find(window, type, text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No " + type.getSimpleName() + " " + text);
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            // Text only works with JButton: a non-null text with any other type throws
            // ClassCastException here.
            if (type.isInstance(component) && component.isShowing()
                    && (text == null || text.equals(((JButton) component).getText()))) {
                return type.cast(component);
            }
            // The search is depth first, so the first match in component order wins.
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(String label) throws Exception {
        JButton button = find(JButton.class, label);
        // invokeAndWait returns only after the click's listeners have run on the event thread.
        EventQueue.invokeAndWait(button::doClick);
    }

    private static <T> T onEdt(Callable<T> action) throws Exception {
        // The one-element array carries the result out of the lambda. Checked exceptions are
        // wrapped, and invokeAndWait then reports them as InvocationTargetException.
        Object[] result = new Object[1];
        EventQueue.invokeAndWait(() -> {
            try {
                result[0] = action.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    private static Map<String, String> answer(Future<Map<String, String>> future) throws Exception {
        // Each wait is capped at 20 s, so a dialog that never answers fails the test instead of
        // hanging it.
        return future.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void buttonAnswersItsBit() throws Exception {
        // Type 2 answered with Да is expected to echo the type and return data 2.
        Future<Map<String, String>> future = ask("2", "30", "Продолжить?", null);
        click("Да");
        Map<String, String> answer = answer(future);
        assertEquals("2", answer.get(GUIXmlDialog.TYPE));
        assertEquals("2", answer.get(GUIXmlDialog.DATA));
    }

    @Test
    public void listChoiceComesBackAsItsBit() throws Exception {
        Future<Map<String, String>> future = ask("3", "30", "Способ оплаты", "Карта;СБП;Наличные");
        // With null text this is the first showing JList, whatever its contents.
        JList<?> list = find(JList.class, null);
        onEdt(() -> {
            // The selection is changed on the event thread, as Swing requires.
            list.setSelectedIndex(2);
            return null;
        });
        click("OK");
        Map<String, String> answer = answer(future);
        // Choosing the third item is expected to answer data 1 and adata 4.
        assertEquals("1", answer.get(GUIXmlDialog.DATA));
        assertEquals("4", answer.get(GUIXmlDialog.ADATA));
    }

    @Test
    public void maskedInputComesBack() throws Exception {
        Future<Map<String, String>> future = ask("4", "30", "Последние цифры карты", "0000");
        JFormattedTextField field = find(JFormattedTextField.class, null);
        onEdt(() -> {
            field.setText("1234");
            return null;
        });
        // Cancel still returns the typed text in adata, with data 4.
        click("Отмена");
        Map<String, String> answer = answer(future);
        assertEquals("4", answer.get(GUIXmlDialog.DATA));
        assertEquals("1234", answer.get(GUIXmlDialog.ADATA));
    }

    @Test
    public void unansweredDialogTimesOut() throws Exception {
        // With no click, a 1 s timeout is expected to answer data 16.
        assertEquals("16", answer(ask("2", "1", "Нет ответа", null)).get(GUIXmlDialog.DATA));
    }

    @Test
    public void configuredTimeoutIsInMilliseconds() throws Exception {
        Configuration configuration = new Configuration();
        // With 1000 ms configured and timeout 0 in the request, the answer must come within 5 s.
        // The finally block puts back a fresh Configuration so later tests see defaults.
        configuration.readTimeoutms = 1000;
        MainForm.setConfiguration(configuration);
        try {
            assertEquals("16", ask("2", "0", "Нет ответа", null).get(5, TimeUnit.SECONDS).get(GUIXmlDialog.DATA));
        } finally {
            MainForm.setConfiguration(new Configuration());
        }
    }

    @Test
    public void noticeAnswersAtOnceAndTypeSevenClosesIt() throws Exception {
        // Type 1 is answered with data 0 without a click, and its window with the X button stays
        // until the type 7 request, whose answer carries the type and no data.
        assertEquals("0", answer(ask("1", "30", "Ожидайте", null)).get(GUIXmlDialog.DATA));
        find(JButton.class, "X");
        Map<String, String> closed = answer(ask("7", "30", null, null));
        assertEquals("7", closed.get(GUIXmlDialog.TYPE));
        assertNull(closed.get(GUIXmlDialog.DATA));
    }

    @Test
    public void escapeClosesTheDialog() throws Exception {
        Future<Map<String, String>> future = ask("5", "30", "Внимание", null);
        JButton ok = find(JButton.class, "OK");
        // A raw Escape key press is dispatched to the OK button on the event thread, and the
        // expected data is 32.
        EventQueue.invokeAndWait(() -> ok.dispatchEvent(new KeyEvent(ok, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        assertEquals("32", answer(future).get(GUIXmlDialog.DATA));
    }

    private static SAParam cashier(int guiPort) {
        SAParam request = new SAParam();
        request.putString(ID.SAF_CMD_MODE1, "2");
        // A 1 s timeout with no click brings back the GUI's timeout answer. The text goes in
        // SAF_OPERATION_ID, the field GUIXmlDialog sends as data.
        request.putString(ID.SAF_CARD_TIMEOUT, "1");
        request.putString(ID.SAF_OPERATION_ID, "Нет ответа");
        SAParam response = new SAParam();
        new CashierRequest(new InetSocketAddress("127.0.0.1", guiPort), 0).start(request, response);
        return response;
    }

    @Test
    public void failedCashierRequestsReportTheirResult() throws Exception {
        SAParam timedOut = cashier(6000);
        assertEquals("2", timedOut.getString(ID.SAF_RESULT));
        assertEquals("0", timedOut.getString(ID.SAF_FORCED_REQUEST));
        int closed;
        // Binding port 0 picks a free port, and closing it leaves nothing listening there, so the
        // request is expected to fail with result 3.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        assertEquals("3", cashier(closed).getString(ID.SAF_RESULT));
    }

    private static Map<String, String> serviceConfig(String connection, String address) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("CONNECTION_TYPE", connection);
        // IP connections take the address under IPADDRESS, and any other type under
        // CONNECTION_PORT.
        params.put(connection.equals("IP") ? "IPADDRESS" : "CONNECTION_PORT", address);
        params.put("AUTO_SEARCH", "OFF");
        params.put("IPADDRESSGUI", "127.0.0.1:6000");
        return params;
    }

    @Test
    public void cashierRequestsThroughTheServiceReachTheGui() throws Exception {
        // Port 0 makes the terminal listen on any free port, which is read back with getPort().
        TerminalStandIn terminal = TerminalStandIn.listen(0);
        try (ServiceProcess service = new ServiceProcess(serviceConfig("IP", "127.0.0.1:" + terminal.getPort()))) {
            service.start();
            // posted by the cash register
            Future<String> posted = pool.submit(() -> service.post("application/json",
                    "{\"fields\":[{\"id\":38,\"value\":\"2\"},{\"id\":64,\"value\":\"2\"},{\"id\":90,\"value\":\"Продолжить?\"}]}"));
            // Да answers the dialog raised by the JSON post, which blocks until then and so runs
            // on the pool. The answer is expected to hold field 36 equal to 2.
            click("Да");
            String answer = posted.get(20, TimeUnit.SECONDS);
            assertTrue(answer, answer.contains("{\"id\":36,\"value\":\"2\"}"));

            // sent by the terminal in the middle of a sale
            Future<String> sale = pool.submit(() -> service.post("text/xml",
                    "<request><field id=\"0\">100</field><field id=\"25\">1</field><field id=\"90\">CASHIER</field></request>"));
            // The XML sale is expected to raise a dialog as well; Нет should give field 36 equal
            // to 8, alongside field 37 equal to 1.
            click("Нет");
            answer = sale.get(20, TimeUnit.SECONDS);
            assertTrue(answer, answer.contains("<field id=\"36\">8</field>"));
            assertTrue(answer, answer.contains("<field id=\"37\">1</field>"));
        } finally {
            terminal.close();
        }
    }

    @Test
    public void terminalStartsACashierRequestOnTheSerialPort() throws Exception {
        File link = new File("/dev/ttyUSB9");
        // socat links two pseudo-terminals: the service opens one end by its link path, and the
        // terminal serves the other.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=/tmp/dc-terminal").start();
        TerminalStandIn terminal = TerminalStandIn.listen(0);
        try {
            // Waits up to 5 s (50 × 100 ms) for socat to create the link.
            for (int i = 0; i < 50 && !new File("/tmp/dc-terminal").exists(); i++) {
                Thread.sleep(100);
            }
            terminal.serveSerial("/tmp/dc-terminal");
            try (ServiceProcess service = new ServiceProcess(serviceConfig("COM", link.getPath()))) {
                service.start();
                // an HTTP sale gets the port from the loop
                String sale = service.post("text/xml", "<request><field id=\"0\">100</field><field id=\"25\">1</field></request>");
                assertTrue(sale, sale.contains("<field id=\"37\">1</field>"));
                // while the loop backs off after the sale, the terminal sends its request again
                // until the loop's listener takes it and carries it to the GUI
                Thread.sleep(1000);
                terminal.sendCashierRequest();
                click("Да");
                long deadline = System.currentTimeMillis() + 10000;
                // Polls for up to 10 s for the terminal to record the answer to its request.
                while (terminal.getLastCashierAnswer() == null && System.currentTimeMillis() < deadline) {
                    Thread.sleep(50);
                }
                assertEquals("2", terminal.getLastCashierAnswer());
                // once the listener has closed the terminal's exchange, the next sale is answered
                Thread.sleep(1000);
                sale = service.post("text/xml", "<request><field id=\"0\">100</field><field id=\"25\">1</field></request>");
                assertTrue(sale, sale.contains("<field id=\"37\">1</field>"));
            }
        } finally {
            terminal.close();
            // Ends socat after the terminal is closed.
            socat.destroy();
        }
    }
}
