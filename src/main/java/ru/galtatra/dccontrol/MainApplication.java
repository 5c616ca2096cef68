package ru.galtatra.dccontrol;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import ru.galtatra.http.Sender;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.resources.ResourceStrings;

/**
 * The settings and test tool: the service's settings, the card tests and the SBP tests in tabs.
 * The tests go to the service's SERVERPORT from the loaded settings.
 */
public class MainApplication extends JFrame {

    private final ResourceStrings resources = new ResourceStrings();

    public MainApplication() {
        setTitle(resources.getResourceDictionary().get("MainTitle"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        SettingsPanel settingsPanel = new SettingsPanel(this, resources);
        settingsPanel.initComponents();
        TestPanel testPanel = new TestPanel(this, resources);
        testPanel.initComponents();
        TestSBPPanel testSBPPanel = new TestSBPPanel(this, resources);
        testSBPPanel.initComponents();
        Sender.setPort(SettingsPanel.getParameters().getServerPort());

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(resources.getResourceDictionary().get("TabSettings"), settingsPanel);
        tabs.addTab(resources.getResourceDictionary().get("TabTest"), testPanel);
        tabs.addTab(resources.getResourceDictionary().get("TabSBP"), testSBPPanel);
        add(tabs);
        pack();
        setLocationRelativeTo(null);
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(() -> new MainApplication().setVisible(true));
    }

    public void jButtonActionClose(ActionEvent evt) {
        dispose();
    }

    /**
     * Shows the text the panels keep under the button's name; the report buttons save it as a
     * report.
     */
    public void showReceiptWindow(String buttonName) {
        String text = resources.getResourceDictionary().get(buttonName);
        boolean report = "jButton17".equals(buttonName) || "jButton18".equals(buttonName);
        new ReceiptWindow(this, true, resources, text, true, report).setVisible(true);
    }

    public String getDescription(DecodeStates state) {
        String text = resources.getResourceDictionary().get("State" + state.name());
        return text != null ? text : state.name();
    }
}
