/*
 * Drives the Swing settings and test tool against a ServiceProcess, which talks to a
 * TerminalStandIn by IP. The class starts both, then points user.dir at the service's folder
 * before building MainApplication, and restores user.dir afterwards. A daemon thread closes
 * JOptionPane dialogs as they appear, so the tests never block on a message box. Tests reach
 * private widgets by reflection through field(), touch Swing on the event thread, and poll with
 * waitFor() for work that runs off that thread.
 */
package ru.galtatra.dccontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.galtatra.common.enums.SwitchState;
import ru.galtatra.service.ServiceProcess;
import ru.galtatra.xml.Config;
import standin.TerminalStandIn;

/**
 * The settings and test tool against the service and the terminal stand-in, both reading the
 * same connector.xml.
 */
public class DCControlTest {

    private static TerminalStandIn terminal;
    private static ServiceProcess service;
    private static MainApplication app;
    private static String userDir;
    private static Thread dismisser;

    @BeforeClass
    public static void start() throws Exception {
        terminal = TerminalStandIn.listen(0);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("CONNECTION_TYPE", "IP");
        params.put("IPADDRESS", "127.0.0.1:" + terminal.getPort());
        params.put("AUTO_SEARCH", "OFF");
        service = new ServiceProcess(params);
        service.start();
        userDir = System.getProperty("user.dir");
        // Set before MainApplication is built, so that paths it resolves from user.dir point into
        // the service's folder; start saves the old value first so stop can restore it.
        System.setProperty("user.dir", service.folder.getPath());
        EventQueue.invokeAndWait(() -> app = new MainApplication());
        // the panels' message boxes are answered as they come
        dismisser = new Thread(() -> {
            // Scans every 100 ms. A dialog is closed only if it is showing and holds a
            // JOptionPane, so other dialogs stay open, such as the device editor in
            // editedDeviceKeepsItsType. dispose is queued on the event thread.
            while (!Thread.currentThread().isInterrupted()) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing() && find((JDialog) window, JOptionPane.class) != null) {
                        EventQueue.invokeLater(window::dispose);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        dismisser.setDaemon(true);
        dismisser.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Interrupting ends the scan loop, whether it is sleeping or between passes, before the
        // window is disposed on the event thread.
        dismisser.interrupt();
        EventQueue.invokeAndWait(app::dispose);
        System.setProperty("user.dir", userDir);
        service.close();
        terminal.close();
    }

    /**
     * Takes the content pane's first child as the JTabbedPane. The tests use index 0 as the
     * settings panel, 1 as the test panel and 2 as the SBP panel.
     */
    private static Component tab(int index) {
        return ((JTabbedPane) app.getContentPane().getComponent(0)).getComponentAt(index);
    }

    /**
     * Reads a private field declared on the owner's own class only, not an inherited one. The
     * value is cast to whatever type the caller assigns it to, so a wrong type fails with
     * ClassCastException at that assignment.
     */
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        T value = (T) field.get(owner);
        return value;
    }

    private static void tick(Component owner, String box, boolean selected) throws Exception {
        javax.swing.JCheckBox checkBox = field(owner, box);
        EventQueue.invokeAndWait(() -> checkBox.setSelected(selected));
    }

    /**
     * Depth-first search that returns the first component of the given type, or null when there is
     * none.
     */
    private static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first walk, matching a JButton by its exact text; returns null when no button has
     * that text.
     */
    private static JButton button(Container container, String key) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton && key.equals(((JButton) component).getText())) {
                return (JButton) component;
            }
            if (component instanceof Container) {
                JButton found = button((Container) component, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Looks the key up in a fresh ResourceStrings dictionary, so the tests find buttons and states
     * by the text the tool shows.
     */
    private static String text(String key) {
        return new ru.galtatra.resources.ResourceStrings().getResourceDictionary().get(key);
    }

    /**
     * Polls every 100 ms for up to 30 s. Once the deadline has passed, the assertion fails with
     * the message "in time". An exception thrown by the condition fails the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("in time", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    @Test
    public void savedSettingsLandInConnectorXmlAndLoadBack() throws Exception {
        Component settings = tab(0);
        JComboBox<SwitchState> tripleAck = field(settings, "jTripleACKComboBox");
        JTextField clearTime = field(settings, "jLogClearTimeTextField");
        EventQueue.invokeAndWait(() -> {
            tripleAck.setSelectedItem(SwitchState.ON);
            clearTime.setText("45");
        });
        // invokeLater rather than invokeAndWait, so a message box raised during the save cannot
        // block this thread. The file is then parsed repeatedly until both saved values appear.
        EventQueue.invokeLater(button((Container) settings, text("Save"))::doClick);
        File file = new File(service.folder, "connector.xml");
        waitFor(() -> {
            try (InputStream in = new FileInputStream(file)) {
                Map<String, String> saved = new Config(in).getParams();
                return "ON".equals(saved.get("TRIPLEACK")) && "45".equals(saved.get("LOG_CLEARTIME"));
            }
        });

        // Setting the combo box to OFF and then clicking Load must bring back the saved ON, which
        // shows that Load reads the file rather than the widgets.
        EventQueue.invokeAndWait(() -> tripleAck.setSelectedItem(SwitchState.OFF));
        EventQueue.invokeAndWait(button((Container) settings, text("Load"))::doClick);
        assertEquals(SwitchState.ON, tripleAck.getSelectedItem());
    }

    @Test
    public void saleAndSettlementTurnGreenAndKeepTheReceipt() throws Exception {
        Component tests = tab(1);
        ru.galtatra.dccontrol.models.TestSettings settings = field(tests, "settings");
        // Set directly on the panel's settings object before Start is clicked.
        settings.Interval = 100;
        tick(tests, "jSaleCheckBox", true);
        tick(tests, "jSettlementCheckBox", true);
        JButton start = field(tests, "jStartButton");
        JLabel last = field(tests, "jLabel16");
        EventQueue.invokeLater(start::doClick);
        // The run counts as finished once Start is enabled again and the last step's label no
        // longer shows the State1 text.
        waitFor(() -> start.isEnabled() && !text("State1").equals(last.getText()));
        for (String[] row : new String[][] {{"jLabel14", "jButton14"}, {"jLabel16", "jButton16"}}) {
            JLabel status = field(tests, row[0]);
            assertEquals(row[0], text("State2"), status.getText());
        }
        // The receipts are read from the app's resource dictionary under the button names after
        // the run.
        Map<String, String> dictionary = ((ru.galtatra.resources.ResourceStrings) field(app, "resources")).getResourceDictionary();
        assertTrue(dictionary.get("jButton14"), dictionary.get("jButton14").contains("0.01"));
        assertTrue(dictionary.get("jButton16"), dictionary.get("jButton16").contains("СВЕРКА ИТОГОВ"));
    }

    @Test
    public void terminalTestRunsOffTheEventThread() throws Exception {
        Component tests = tab(1);
        tick(tests, "jTerminalCheckBox", true);
        tick(tests, "jSaleCheckBox", false);
        tick(tests, "jSettlementCheckBox", false);
        JButton start = field(tests, "jStartButton");
        JLabel state = field(tests, "jLabel12");
        EventQueue.invokeLater(start::doClick);
        // the event thread is free again while the run goes on
        EventQueue.invokeAndWait(() -> { });
        assertFalse(start.isEnabled());
        waitFor(() -> start.isEnabled() && !text("State1").equals(state.getText()));
        assertEquals(text("State2"), state.getText());
        // Cleared again because the panel is shared with the later tests.
        tick(tests, "jTerminalCheckBox", false);
    }

    @Test
    public void editedDeviceKeepsItsType() throws Exception {
        // Built on its own in a separate frame, not through MainApplication.
        DevicesTablePanel panel = new DevicesTablePanel();
        JFrame frame = new JFrame();
        Map<String, String> device = new LinkedHashMap<>();
        device.put("TERMINAL_ID", "T1");
        device.put("DEVICES_TYPE", "PINPAD");
        EventQueue.invokeAndWait(() -> {
            frame.add(panel);
            frame.pack();
            frame.setVisible(true);
            panel.loadDevices(Collections.singletonList(device));
            // field() throws checked exceptions, which the Runnable cannot, so they are wrapped in
            // an unchecked one.
            try {
                ((JTable) field(panel, "table")).setRowSelectionInterval(0, 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // invokeLater, so the test thread is not held by the click. The loop then looks for the
        // dialog's Сохранить button for up to 100 × 50 ms, about 5 s. The dismisser leaves this
        // dialog open because it holds no JOptionPane.
        EventQueue.invokeLater(button(panel, "Изменить")::doClick);
        JButton save = null;
        for (int i = 0; i < 100 && save == null; i++) {
            Thread.sleep(50);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    save = button((JDialog) window, "Сохранить");
                }
            }
        }
        EventQueue.invokeAndWait(save::doClick);
        // Saving the form without changes must keep DEVICES_TYPE as PINPAD.
        assertEquals("PINPAD", panel.getDeviceMaps().get(0).get("DEVICES_TYPE"));
        EventQueue.invokeAndWait(frame::dispose);
    }

    @Test
    public void sbpScriptRunsItsSteps() throws Exception {
        Component sbp = tab(2);
        ru.galtatra.dccontrol.models.TestSettingsSBP settings = field(sbp, "settingsSBP");
        settings.Interval = 100;
        // Clicked with invokeAndWait, so the script's setup is finished before Start is clicked.
        EventQueue.invokeAndWait(button((Container) sbp, text("Script1"))::doClick);
        JButton start = field(sbp, "jStartButtonSBP");
        JLabel last = field(sbp, "jLabelStateSBP4");
        EventQueue.invokeLater(start::doClick);
        EventQueue.invokeAndWait(() -> { });
        assertFalse(start.isEnabled());
        waitFor(() -> start.isEnabled() && !text("State1").equals(last.getText()));
        for (String label : new String[] {"jLabelStateSBP1", "jLabelStateSBP3", "jLabelStateSBP4"}) {
            assertEquals(label, text("State2"), ((JLabel) field(sbp, label)).getText());
        }
    }
}
