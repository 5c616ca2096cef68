/*
 * Builds and drives a Swing panel that runs a chosen set of terminal operations one after another
 * and shows a status, tooltip and receipt button for each row. jButtonStartTest records which
 * boxes are ticked, then runs the chosen Operation methods one at a time on a background pool.
 * Each Operation method builds an SAParam request, turns it into XML with Request and sends it
 * through Sender.sendFile. It parses a 200 reply into a fresh SAParam that it stores in the field
 * param, and returns the parse result code. CheckResult then reads param to colour the row's
 * label, set its tooltip, store any receipt text in the resource dictionary under the row button's
 * name and enable that button. The shared state is param, settings and that dictionary, so each
 * operation must be checked before the next one replaces param.
 */
package ru.galtatra.dccontrol;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import ru.galtatra.dccontrol.models.TestSettings;
import ru.galtatra.http.HTTPResponse;
import ru.galtatra.http.Sender;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.resources.ResourceStrings;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Request;
import ru.galtatra.xml.Response;

public class TestPanel extends javax.swing.JPanel {

    /**
     * One shared logger. Every Operation method uses it to record send and parse failures, which
     * are otherwise swallowed.
     */
    private static final Log logger = Log.getInstance();

    /**
     * Главное окно приложения
     */
    private final MainApplication app;

    /**
     * Holds the parsed reply of the most recent operation. Each Operation method replaces it with
     * a new object, and CheckResult reads it straight afterwards. OperationVoid reads the previous
     * value before replacing it, to carry fields over from the sale. All of this happens on pool
     * threads during a run.
     */
    private SAParam param = new SAParam();

    /**
     * Параметры для проведения тестирования
     */
    private TestSettings settings = new TestSettings();

    /**
     * These are the three titled groups: test operations, reports, and the service operation. Each
     * row inside a group is a selector, a status label and a receipt button, and jButtonStartTest
     * pairs them by field name, not by position.
     */
    private JPanel jSubPanelTestOperation;
    private JPanel jSubPanelReports;
    private JPanel jSubPanelServiceOperation;
    private JButton jStartButton;
    private JButton jEditButton;
    private JButton jExitButton;
    private JButton jSelectAllButton;
    private JButton jUnselectButton;
    /**
     * The five test check boxes. Their selected states become indexes 0 to 4 of the snapshot taken
     * in jButtonStartTest.
     */
    private JCheckBox jSettlementCheckBox;
    private JCheckBox jTerminalCheckBox;
    private JCheckBox jHostCheckBox;
    private JCheckBox jSaleCheckBox;
    private JCheckBox jVoidCheckBox;
    /**
     * Status labels for the five test rows, from top to bottom: terminal, host, sale, void,
     * settlement. CheckResult sets their text to State1, State2 or State3 and sets their colour
     * and tooltip.
     */
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel16;
    /**
     * Receipt buttons for the five test rows. Each one's component name is the dictionary key
     * under which CheckResult stores that row's receipt text.
     */
    private JButton jButton12;
    private JButton jButton13;
    private JButton jButton14;
    private JButton jButton15;
    private JButton jButton16;
    /**
     * These report choices are not in a ButtonGroup. Only jRadioButton4ActionPerformed keeps them
     * exclusive, together with jRadioButton4.
     */
    private JRadioButton jFullReportRadioButton;
    private JRadioButton jShortReportRadioButton;
    private JRadioButton jLastReceiptRadioButton;
    private JLabel jLabel17;
    private JLabel jLabel18;
    private JLabel jLabel19;
    private JButton jButton17;
    private JButton jButton18;
    private JButton jButton19;
    /**
     * The key-loading row, whose text comes from CheckLoadKeysText. In a run it maps to index 5
     * and to OperationLoadKeys.
     */
    private JRadioButton jRadioButton4;
    private JButton jButton20;
    private JLabel jLabel20;

    /**
     * Ресурсные строки локализации
     */
    private ResourceStrings resources;

    /** Creates new form TestPanel */
    public TestPanel(MainApplication app, ResourceStrings resources) {
        // Only the references are stored here. All widgets stay null until initComponents is
        // called, so the caller must call it once before the panel is shown or any handler fires.
        this.resources = resources;
        this.app = app;
    }

    /**
     * Creates the form components and lays them out.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    public void initComponents() {

        // Every text below is read from resources.getResourceDictionary(), so the dictionary must
        // hold these keys before this runs. A missing key leaves that component's text null.
        setBackground(new java.awt.Color(255, 255, 255));
        setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        setRequestFocusEnabled(false);

        // All components are created before any of them is configured. This matters because the
        // layout groups below refer to each field and need them non-null.
        jTerminalCheckBox = new javax.swing.JCheckBox();
        jHostCheckBox = new javax.swing.JCheckBox();
        jSaleCheckBox = new javax.swing.JCheckBox();
        jVoidCheckBox = new javax.swing.JCheckBox();
        jSettlementCheckBox = new javax.swing.JCheckBox();
        jLabel12 = new javax.swing.JLabel();
        jLabel13 = new javax.swing.JLabel();
        jLabel14 = new javax.swing.JLabel();
        jLabel15 = new javax.swing.JLabel();
        jLabel16 = new javax.swing.JLabel();
        jButton12 = new javax.swing.JButton();
        jButton13 = new javax.swing.JButton();
        jButton14 = new javax.swing.JButton();
        jButton15 = new javax.swing.JButton();
        jButton16 = new javax.swing.JButton();
        jFullReportRadioButton = new javax.swing.JRadioButton();
        jShortReportRadioButton = new javax.swing.JRadioButton();
        jLastReceiptRadioButton = new javax.swing.JRadioButton();
        jLabel17 = new javax.swing.JLabel();
        jLabel18 = new javax.swing.JLabel();
        jLabel19 = new javax.swing.JLabel();
        jLabel20 = new javax.swing.JLabel();
        jButton17 = new javax.swing.JButton();
        jButton18 = new javax.swing.JButton();
        jButton19 = new javax.swing.JButton();
        jButton20 = new javax.swing.JButton();
        jRadioButton4 = new javax.swing.JRadioButton();
        jSelectAllButton = new javax.swing.JButton();
        jUnselectButton = new javax.swing.JButton();
        jSubPanelTestOperation = new javax.swing.JPanel();
        jSubPanelReports = new javax.swing.JPanel();
        jSubPanelServiceOperation = new javax.swing.JPanel();
        jStartButton = new javax.swing.JButton();
        jEditButton = new javax.swing.JButton();
        jExitButton = new javax.swing.JButton();

        // This button ticks all five test boxes through jButton9ActionPerformed. It does not touch
        // the report or key radio buttons.
        jSelectAllButton.setBackground(new java.awt.Color(255, 255, 255));
        jSelectAllButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Images/check_all.png"))); // NOI18N
        jSelectAllButton.setMaximumSize(new java.awt.Dimension(35, 35));
        jSelectAllButton.setMinimumSize(new java.awt.Dimension(35, 35));
        jSelectAllButton.setPreferredSize(new java.awt.Dimension(35, 35));
        jSelectAllButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton9ActionPerformed(evt);
            }
        });

        // This button clears every check box and radio button through jButton10ActionPerformed,
        // which calls ClearSelection.
        jUnselectButton.setBackground(new java.awt.Color(255, 255, 255));
        jUnselectButton.setForeground(new java.awt.Color(255, 255, 255));
        jUnselectButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Images/uncheck_all.png"))); // NOI18N
        jUnselectButton.setMaximumSize(new java.awt.Dimension(35, 35));
        jUnselectButton.setMinimumSize(new java.awt.Dimension(35, 35));
        jUnselectButton.setPreferredSize(new java.awt.Dimension(35, 35));
        jUnselectButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton10ActionPerformed(evt);
            }
        });

        // Terminal, host and settlement share jCheckBox1ActionPerformed. Clicking any of them
        // clears the radio buttons, so picking a test by hand drops a chosen report or key load.
        jTerminalCheckBox.setBackground(new java.awt.Color(255, 255, 255));
        jTerminalCheckBox.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jTerminalCheckBox.setText(resources.getResourceDictionary().get("CheckTerminalText"));
        jTerminalCheckBox.setMargin(new java.awt.Insets(2, 10, 2, 2));
        jTerminalCheckBox.setPreferredSize(new java.awt.Dimension(280, 25));
        jTerminalCheckBox.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });

        jHostCheckBox.setBackground(new java.awt.Color(255, 255, 255));
        jHostCheckBox.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jHostCheckBox.setText(resources.getResourceDictionary().get("CheckHostText"));
        jHostCheckBox.setMargin(new java.awt.Insets(2, 10, 2, 2));
        jHostCheckBox.setPreferredSize(new java.awt.Dimension(280, 25));
        jHostCheckBox.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });

        // Sale and void share jCheckBox3ActionPerformed. That handler keeps the two boxes in the
        // same state, because the void step only runs after a successful sale.
        jSaleCheckBox.setBackground(new java.awt.Color(255, 255, 255));
        jSaleCheckBox.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jSaleCheckBox.setText(resources.getResourceDictionary().get("CheckSaleText"));
        jSaleCheckBox.setMargin(new java.awt.Insets(2, 10, 2, 2));
        jSaleCheckBox.setPreferredSize(new java.awt.Dimension(280, 25));
        jSaleCheckBox.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox3ActionPerformed(evt);
            }
        });

        jVoidCheckBox.setBackground(new java.awt.Color(255, 255, 255));
        jVoidCheckBox.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jVoidCheckBox.setText(resources.getResourceDictionary().get("CheckVoidText"));
        jVoidCheckBox.setMargin(new java.awt.Insets(2, 10, 2, 2));
        jVoidCheckBox.setPreferredSize(new java.awt.Dimension(280, 25));
        jVoidCheckBox.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox3ActionPerformed(evt);
            }
        });

        jSettlementCheckBox.setBackground(new java.awt.Color(255, 255, 255));
        jSettlementCheckBox.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jSettlementCheckBox.setText(resources.getResourceDictionary().get("CheckSettlementText"));
        jSettlementCheckBox.setMargin(new java.awt.Insets(2, 10, 2, 2));
        jSettlementCheckBox.setPreferredSize(new java.awt.Dimension(280, 25));
        jSettlementCheckBox.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });

        // Every status label starts with State1, the same text jButtonStartTest restores before
        // each run. A row still showing State1 after a run means its step never reached
        // CheckResult.
        jLabel12.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jLabel12.setText(resources.getResourceDictionary().get("State1"));
        jLabel12.setToolTipText(""); // NOI18N
        jLabel12.setPreferredSize(new java.awt.Dimension(100, 25));

        jLabel13.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jLabel13.setText(resources.getResourceDictionary().get("State1"));
        jLabel13.setPreferredSize(new java.awt.Dimension(100, 25));

        jLabel14.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jLabel14.setText(resources.getResourceDictionary().get("State1"));
        jLabel14.setPreferredSize(new java.awt.Dimension(100, 25));

        jLabel15.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jLabel15.setText(resources.getResourceDictionary().get("State1"));
        jLabel15.setPreferredSize(new java.awt.Dimension(100, 25));

        jLabel16.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jLabel16.setText(resources.getResourceDictionary().get("State1"));
        jLabel16.setPreferredSize(new java.awt.Dimension(100, 25));

        // Receipt buttons start disabled, and CheckResult enables one only when a receipt text was
        // stored. The name set here must match the field name and stay unique, because it is both
        // the dictionary key and the argument passed to showReceiptWindow.
        jButton12.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jButton12.setText(resources.getResourceDictionary().get("Receipt"));
        jButton12.setEnabled(false);
        jButton12.setPreferredSize(new java.awt.Dimension(165, 25));
        jButton12.setName("jButton12"); // NOI18N
        jButton12.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonActionShowReceipt(evt);
            }
        });

        jButton13.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jButton13.setText(resources.getResourceDictionary().get("Receipt"));
        jButton13.setEnabled(false);
        jButton13.setPreferredSize(new java.awt.Dimension(165, 25));
        jButton13.setName("jButton13"); // NOI18N
        jButton13.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonActionShowReceipt(evt);
            }
        });

        jButton14.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jButton14.setText(resources.getResourceDictionary().get("Receipt"));
        jButton14.setEnabled(false);
        jButton14.setPreferredSize(new java.awt.Dimension(165, 25));
        jButton14.setName("jButton14"); // NOI18N
        jButton14.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonActionShowReceipt(evt);
            }
        });

        jButton15.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jButton15.setText(resources.getResourceDictionary().get("Receipt"));
        jButton15.setEnabled(false);
        jButton15.setPreferredSize(new java.awt.Dimension(165, 25));
        jButton15.setName("jButton15"); // NOI18N
        jButton15.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonActionShowReceipt(evt);
            }
        });

        jButton16.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jButton16.setText(resources.getResourceDictionary().get("Receipt"));
        jButton16.setEnabled(false);
        jButton16.setPreferredSize(new java.awt.Dimension(165, 25));
        jButton16.setName("jButton16"); // NOI18N
        jButton16.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonActionShowReceipt(evt);
            }
        });

        // All three report choices and the key-load choice share jRadioButton4ActionPerformed.
        // That handler makes a selected radio button the only thing selected on the panel.
        jFullReportRadioButton.setBackground(new java.awt.Color(255, 255, 255));
        jFullReportRadioButton.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jFullReportRadioButton.setText(resources.getResourceDictionary().get("FullReport"));
        jFullReportRadioButton.setMargin(new java.awt.Insets(2, 10, 2, 2));
        jFullReportRadioButton.setPreferredSize(new java.awt.Dimension(280, 25));
        jFullReportRadioButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButton4ActionPerformed(evt);
            }
        });

        jShortReportRadioButton.setBackground(new java.awt.Color(255, 255, 255));
        jShortReportRadioButton.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jShortReportRadioButton.setText(resources.getResourceDictionary().get("ShortReport"));
        jShortReportRadioButton.setMargin(new java.awt.Insets(2, 10, 2, 2));
        jShortReportRadioButton.setPreferredSize(new java.awt.Dimension(280, 25));
        jShortReportRadioButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButton4ActionPerformed(evt);
            }
        });

        jLastReceiptRadioButton.setBackground(new java.awt.Color(255, 255, 255));
        jLastReceiptRadioButton.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jLastReceiptRadioButton.setText(resources.getResourceDictionary().get("LastReceipt"));
        jLastReceiptRadioButton.setMargin(new java.awt.Insets(2, 10, 2, 2));
        jLastReceiptRadioButton.setPreferredSize(new java.awt.Dimension(280, 25));
        jLastReceiptRadioButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButton4ActionPerformed(evt);
            }
        });

        // Status labels for the full report, short report and last receipt rows, reset to State1
        // at the start of each run.
        jLabel17.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jLabel17.setText(resources.getResourceDictionary().get("State1"));
        jLabel17.setPreferredSize(new java.awt.Dimension(100, 25));

        jLabel18.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jLabel18.setText(resources.getResourceDictionary().get("State1"));
        jLabel18.setPreferredSize(new java.awt.Dimension(100, 25));

        jLabel19.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jLabel19.setText(resources.getResourceDictionary().get("State1"));
        jLabel19.setPreferredSize(new java.awt.Dimension(100, 25));

        // When the run's CheckResult returns 0 for a report row, jButtonStartTest also opens the
        // receipt window with this button's name. The button still lets the user open that window
        // again later.
        jButton17.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jButton17.setText(resources.getResourceDictionary().get("Receipt"));
        jButton17.setEnabled(false);
        jButton17.setPreferredSize(new java.awt.Dimension(165, 25));
        jButton17.setName("jButton17"); // NOI18N
        jButton17.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonActionShowReceipt(evt);
            }
        });

        jButton18.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jButton18.setText(resources.getResourceDictionary().get("Receipt"));
        jButton18.setEnabled(false);
        jButton18.setPreferredSize(new java.awt.Dimension(165, 25));
        jButton18.setName("jButton18"); // NOI18N
        jButton18.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonActionShowReceipt(evt);
            }
        });

        jButton19.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jButton19.setText(resources.getResourceDictionary().get("Receipt"));
        jButton19.setEnabled(false);
        jButton19.setPreferredSize(new java.awt.Dimension(165, 25));
        jButton19.setName("jButton19"); // NOI18N
        jButton19.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonActionShowReceipt(evt);
            }
        });

        // Unlike the report choices, this one sits in its own group but uses the same
        // exclusive-selection handler. Choosing it therefore clears the tests and the reports.
        jRadioButton4.setBackground(new java.awt.Color(255, 255, 255));
        jRadioButton4.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jRadioButton4.setText(resources.getResourceDictionary().get("CheckLoadKeysText"));
        jRadioButton4.setMargin(new java.awt.Insets(2, 10, 2, 2));
        jRadioButton4.setPreferredSize(new java.awt.Dimension(280, 25));
        jRadioButton4.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButton4ActionPerformed(evt);
            }
        });

        // Status label for the key-load row. It stays at State1 if the user cancels the
        // confirmation dialog in a run.
        jLabel20.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jLabel20.setText(resources.getResourceDictionary().get("State1"));
        jLabel20.setPreferredSize(new java.awt.Dimension(100, 25));

        // Receipt button for the key-load row. Its name jButton20 is the dictionary key for the
        // key-load reply text.
        jButton20.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jButton20.setText(resources.getResourceDictionary().get("Receipt"));
        jButton20.setEnabled(false);
        jButton20.setPreferredSize(new java.awt.Dimension(165, 25));
        jButton20.setName("jButton20"); // NOI18N
        jButton20.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonActionShowReceipt(evt);
            }
        });

        // The test group's border title comes from the OperationForTests resource.
        jSubPanelTestOperation.setBackground(new java.awt.Color(255, 255, 255));
        jSubPanelTestOperation.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resources.getResourceDictionary().get("OperationForTests"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Segoe UI", 1, 14))); // NOI18N
        jSubPanelTestOperation.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N

        // There are three columns: check boxes, labels and receipt buttons. The labels column is
        // trailing-aligned and not resizable, so every status text lines up at the same right
        // edge. The select and unselect icons sit above on their own row.
        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jSubPanelTestOperation);
        jSubPanelTestOperation.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jSelectAllButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jUnselectButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jSettlementCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jVoidCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jSaleCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jHostCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jTerminalCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(8, 8, 8)
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jLabel16, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel15, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel14, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel13, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel12, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jButton12, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButton14, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButton15, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButton13, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButton16, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
                .addGap(5, 5, Short.MAX_VALUE))
        );
        // Each row is baseline-aligned so a check box, its label and its button sit on one line.
        // The rows run top to bottom as terminal, host, sale, void, settlement, which matches
        // jLabel12 to jLabel16 and jButton12 to jButton16 as paired in jButtonStartTest.
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jUnselectButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jSelectAllButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTerminalCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel12, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton12, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(8, 8, 8)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jHostCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel13, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton13, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(7, 7, 7)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jSaleCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel14, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton14, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(7, 7, 7)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jVoidCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel15, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton15, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(7, 7, 7)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jSettlementCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel16, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton16, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The reports group holds only the report radio buttons with their labels and buttons.
        jSubPanelReports.setBackground(new java.awt.Color(255, 255, 255));
        jSubPanelReports.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resources.getResourceDictionary().get("Reports"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Segoe UI", 1, 14))); // NOI18N
        jSubPanelReports.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jSubPanelReports);
        jSubPanelReports.setLayout(jPanel4Layout);
        // The left column holds the three report radio buttons. The right column holds, for each
        // report, its label followed by its button, listed here last to first without changing
        // their screen order.
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jFullReportRadioButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jShortReportRadioButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLastReceiptRadioButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(8, 8, 8)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addComponent(jLabel19, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton19, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addComponent(jLabel18, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton18, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addComponent(jLabel17, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton17, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(0, 0, Short.MAX_VALUE))
        );
        // Rows run full, short, then last receipt. The last row is leading-aligned, with an
        // 8-pixel gap under its label and button, instead of being baseline-aligned like the first
        // two.
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jFullReportRadioButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel17, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton17, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jShortReportRadioButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel18, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton18, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLastReceiptRadioButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                        .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel19, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButton19, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(8, 8, 8)))
                .addGap(0, 0, Short.MAX_VALUE))
        );

        // This layout is set before the group's border and background, which only affects the
        // order of setup. The border and background are applied further down.
        javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jSubPanelServiceOperation);
        jSubPanelServiceOperation.setLayout(jPanel5Layout);
        // The key-load row runs left to right as radio button, label and button, with the
        // remaining width left as a stretchable gap.
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jRadioButton4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(8, 8, 8)
                .addComponent(jLabel20, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton20, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButton4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel20, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton20, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(0, 8, Short.MAX_VALUE))
        );

        // The service group's title comes from the ServiceOperation resource.
        jSubPanelServiceOperation.setBackground(new java.awt.Color(255, 255, 255));
        jSubPanelServiceOperation.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resources.getResourceDictionary().get("ServiceOperation"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Segoe UI", 1, 14))); // NOI18N
        jSubPanelServiceOperation.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N

        // Start runs every selected step in the background. See jButtonStartTest.
        jStartButton.setFont(new java.awt.Font("Segoe UI", 0, 12)); // NOI18N
        jStartButton.setText(resources.getResourceDictionary().get("ButtonStartText"));
        jStartButton.setPreferredSize(new java.awt.Dimension(140, 30));
        jStartButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonStartTest(evt);
            }
        });

        // This opens the settings dialog, whose result replaces the settings used by every
        // Operation method. It is disabled during a run.
        jEditButton.setFont(new java.awt.Font("Segoe UI", 0, 12)); // NOI18N
        jEditButton.setText(resources.getResourceDictionary().get("ButtonEditTip"));
        jEditButton.setMargin(new java.awt.Insets(2, 0, 2, 0));
        jEditButton.setPreferredSize(new java.awt.Dimension(140, 30));
        jEditButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonActionSettings(evt);
            }
        });

        // Closing is delegated to the main window. The button is disabled during a run, so the
        // user cannot close while a step is waiting on the terminal.
        jExitButton.setFont(new java.awt.Font("Segoe UI", 0, 12)); // NOI18N
        jExitButton.setText(resources.getResourceDictionary().get("ButtonExitText"));
        jExitButton.setPreferredSize(new java.awt.Dimension(140, 30));
        jExitButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                app.jButtonActionClose(evt);
            }
        });

        // The panel's own layout stacks the three groups, each stretched to the full width. The
        // start, edit and exit buttons sit below them, 18 pixels apart.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(this);
        this.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSubPanelServiceOperation, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jSubPanelReports, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jSubPanelTestOperation, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jStartButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jEditButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jExitButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // The vertical order is tests, reports, service, then the button row, with 22-pixel gaps
        // between the groups and no gap under the buttons.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSubPanelTestOperation, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(22, 22, 22)
                .addComponent(jSubPanelReports, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(22, 22, 22)
                .addComponent(jSubPanelServiceOperation, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jStartButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jEditButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jExitButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0))
        );
    }// </editor-fold>

    /**
     * Runs the selected steps in a fixed order: terminal, host, sale with optional void,
     * settlement, key load, full report, short report, last receipt. It waits settings.Interval
     * between them once an earlier step has run. The button state is read here on the event
     * thread; the steps then run on a pool, and each result goes through CheckResult before the
     * next step starts.
     */
    private void jButtonStartTest(java.awt.event.ActionEvent evt) {
        // Snapshot of the selectors, taken before the background work starts, so clicks during a
        // run do not change it. Indexes 0 to 4 are the test boxes in row order, 5 is the key-load
        // choice, and 6 to 8 are full report, short report and last receipt.
        boolean[] checkStates = new boolean[9];
        checkStates[0] = this.jTerminalCheckBox.isSelected();
        checkStates[1] = this.jHostCheckBox.isSelected();
        checkStates[2] = this.jSaleCheckBox.isSelected();
        checkStates[3] = this.jVoidCheckBox.isSelected();
        checkStates[4] = this.jSettlementCheckBox.isSelected() ;
        checkStates[5] = jRadioButton4.isSelected();
        checkStates[6] = jFullReportRadioButton.isSelected();
        checkStates[7] = jShortReportRadioButton.isSelected();
        checkStates[8] = jLastReceiptRadioButton.isSelected();

        // Every status label returns to State1 in black. Any label that keeps this text after the
        // run belongs to a step that was not selected, was cancelled, or failed before
        // CheckResult.
        jLabel12.setText(resources.getResourceDictionary().get("State1"));
        jLabel12.setForeground(Color.black);
        jLabel13.setText(resources.getResourceDictionary().get("State1"));
        jLabel13.setForeground(Color.black);
        jLabel14.setText(resources.getResourceDictionary().get("State1"));
        jLabel14.setForeground(Color.black);
        jLabel15.setText(resources.getResourceDictionary().get("State1"));
        jLabel15.setForeground(Color.black);
        jLabel16.setText(resources.getResourceDictionary().get("State1"));
        jLabel16.setForeground(Color.black);
        jLabel17.setText(resources.getResourceDictionary().get("State1"));
        jLabel17.setForeground(Color.black);
        jLabel18.setText(resources.getResourceDictionary().get("State1"));
        jLabel18.setForeground(Color.black);
        jLabel19.setText(resources.getResourceDictionary().get("State1"));
        jLabel19.setForeground(Color.black);
        jLabel20.setText(resources.getResourceDictionary().get("State1"));
        jLabel20.setForeground(Color.black);

        // Tooltips from the previous run are removed. CheckResult sets a new one only on success.
        jLabel12.setToolTipText(null);
        jLabel13.setToolTipText(null);
        jLabel14.setToolTipText(null);
        jLabel15.setToolTipText(null);
        jLabel16.setToolTipText(null);
        jLabel17.setToolTipText(null);
        jLabel18.setToolTipText(null);
        jLabel19.setToolTipText(null);
        jLabel20.setToolTipText(null);

        // All receipt buttons are disabled, because the dictionary entries they point to may
        // belong to the last run. CheckResult enables a button again only after it stores fresh
        // text for that button.
        jButton12.setEnabled(false);
        jButton13.setEnabled(false);
        jButton14.setEnabled(false);
        jButton15.setEnabled(false);
        jButton16.setEnabled(false);
        jButton17.setEnabled(false);
        jButton18.setEnabled(false);
        jButton19.setEnabled(false);
        jButton20.setEnabled(false);

        // Start, edit and exit stay disabled until the whole sequence ends. This stops a second
        // run, or a settings change, while steps are still reading settings.
        jStartButton.setEnabled(false);
        jEditButton.setEnabled(false);
        jExitButton.setEnabled(false);

        // Four daemon threads. Being daemons, they do not keep the JVM alive if the application
        // exits mid-run. One thread runs the sequence below. It hands each step to the same pool
        // and waits on future.get, so only one step talks to the terminal at a time.
        ExecutorService executorService =
            Executors.newFixedThreadPool(4, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = Executors.defaultThreadFactory().newThread(r);
                    t.setDaemon(true);
                    return t;
                }
            });

        // The operations run in the pool, so the event thread stays free to paint; the pool is
        // shut down once the run is over.
        executorService.execute(() -> {
        // Starts false so the first selected step runs at once. Each finished test step sets it to
        // true, so every later step first sleeps settings.Interval.
        boolean needInterval = false;
        // Each block below has the same shape. An InterruptedException or ExecutionException is
        // dropped, which leaves that row at State1 and leaves needInterval as it was.
        if (checkStates[0]) {
            try {
                waitInterval(needInterval);
                Future<Integer> future =
                    executorService.submit(new Callable<Integer>() {
                        public Integer call() {
                            return OperationTest();
                        }
                    });
                // This blocks the sequence thread until OperationTest returns. CheckResult must
                // come straight after, while this.param still holds the terminal test reply.
                Integer result = future.get();
                CheckResult(jLabel12, jButton12, result);
                needInterval = true;
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
        // Host check: judged by CheckResult on the reply status, as OperationTestHost does not
        // force a status.
        if (checkStates[1]) {
            try {
                waitInterval(needInterval);
                Future<Integer> future =
                    executorService.submit(new Callable<Integer>() {
                        public Integer call() {
                            return OperationTestHost();
                        }
                    });
                Integer result = future.get();
                CheckResult(jLabel13, jButton13, result);
                needInterval = true;
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
        // Sale, optionally followed by void. Void runs only inside this block, so ticking void
        // without sale runs nothing for that row.
        if (checkStates[2]) {
            try {
                waitInterval(needInterval);
                Future<Integer> future =
                    executorService.submit(new Callable<Integer>() {
                        public Integer call() {
                            return OperationSale();
                        }
                    });

                Integer result = future.get();
                // The raw result is checked here, before CheckResult. For example, a result of 0
                // shows the RemoveCard message even if CheckResult later marks the row red because
                // the status is not 1. The dialog is modal and holds the sequence until it is
                // dismissed.
                if (result >= 0) {
                    JOptionPane.showMessageDialog(null,
                        resources.getResourceDictionary().get("RemoveCard"));
                }
                // The value returned by CheckResult replaces the raw result. It is 0 only when the
                // sale succeeded and a receipt text was stored. For example, a sale with result 0
                // and status 1 but no receipt text returns -1, so the void is skipped and its row
                // stays at State1.
                result = CheckResult(jLabel14, jButton14, result);
                needInterval = true;

                // Void must start while this.param still holds the sale reply. When
                // settings.AdditionalFields is set, OperationVoid copies two fields from that
                // reply before clearing it.
                if (result == 0 && checkStates[3]) {
                    waitInterval(needInterval);
                    Future<Integer> futureVoid =
                        executorService.submit(new Callable<Integer>() {
                            public Integer call() {
                                return OperationVoid();
                            }
                        });
                    // The void reply is checked the same way. The RemoveCard dialog again depends
                    // only on the raw result being zero or positive.
                    Integer resultVoid = futureVoid.get();
                    CheckResult(jLabel15, jButton15, resultVoid);

                    if (resultVoid >=0) {
                        JOptionPane
                            .showMessageDialog(null, resources
                                .getResourceDictionary().get("RemoveCard"));
                    }
                }
                needInterval = true;
            } catch (InterruptedException | ExecutionException ignored) {

            }
        }

        // Settlement runs after the sale and void block, so it closes out whatever that block did.
        if (checkStates[4]) {
            try {
                waitInterval(needInterval);
                Future<Integer> future =
                    executorService.submit(new Callable<Integer>() {
                        public Integer call() {
                            return OperationSettlement();
                        }
                    });
                Integer result = future.get();
                CheckResult(jLabel16, jButton16, result);
                needInterval = true;
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
        // Key loading asks for confirmation first. Neither this block nor the report blocks set
        // needInterval, so the pause before a report depends only on whether one of the first five
        // steps ran. For example, with only a full report selected there is no wait.
        if (checkStates[5]) {
            try {
                int messageResult = JOptionPane.showConfirmDialog(null,
                    resources.getResourceDictionary().get("LoadKeysMessage"),
                    resources.getResourceDictionary().get("Warning"), JOptionPane.OK_CANCEL_OPTION);
                // A value of 0 is JOptionPane.OK_OPTION. Cancel or closing the dialog skips the
                // step and leaves its row at State1.
                if (messageResult == 0) {

                    waitInterval(needInterval);
                    Future<Integer> future =
                        executorService.submit(new Callable<Integer>() {
                            public Integer call() {
                                return OperationLoadKeys();
                            }
                        });
                    Integer result = future.get();
                    CheckResult(jLabel20, jButton20, result);
                }
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
        // The radio handler keeps the report choices exclusive, so normally at most one of indexes
        // 6 to 8 is set. On a CheckResult of 0, the receipt window opens at once, keyed by this
        // row's button name, where CheckResult has just stored the report text.
        if (checkStates[6]) {
            try {
                waitInterval(needInterval);
                Future<Integer> future =
                    executorService.submit(new Callable<Integer>() {
                        public Integer call() {
                            return OperationFullReport();
                        }
                    });
                Integer result = future.get();
                if (CheckResult(jLabel17, jButton17, result) == 0)
                    app.showReceiptWindow(jButton17.getName());
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
        // Short report follows the same rule as the full report: its text is shown straight away
        // when CheckResult returns 0.
        if (checkStates[7]) {
            try {
                waitInterval(needInterval);
                Future<Integer> future =
                    executorService.submit(new Callable<Integer>() {
                        public Integer call() {
                            return OperationShortReport();
                        }
                    });
                Integer result = future.get();
                if (CheckResult(jLabel18, jButton18, result) == 0)
                    app.showReceiptWindow(jButton18.getName());
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
        // Last receipt: the same pattern, keyed by jButton19's name.
        if (checkStates[8]) {
            try {
                waitInterval(needInterval);
                Future<Integer> future =
                    executorService.submit(new Callable<Integer>() {
                        public Integer call() {
                            return OperationLastReceipt();
                        }
                    });
                Integer result = future.get();
                if (CheckResult(jLabel19, jButton19, result) == 0)
                    app.showReceiptWindow(jButton19.getName());
            } catch (InterruptedException | ExecutionException e) {
            }
        }
        // These buttons are re-enabled from the pool thread. This is reached even when every step
        // failed, because each block catches its own exceptions.
        this.jStartButton.setEnabled(true);
        this.jEditButton.setEnabled(true);
        this.jExitButton.setEnabled(true);
        // This runs inside the pool's last task. shutdown stops new submissions but lets this task
        // finish, after which the idle daemon threads end.
        executorService.shutdown();
        });
    }

    /**
     * Clears the radio buttons, then copies the clicked box's state onto both sale and void. For
     * example, unticking void also unticks sale, so the pair can only be run together or not at
     * all.
     */
    private void jCheckBox3ActionPerformed(java.awt.event.ActionEvent evt) {
        ClearSelectionRadioButton();

        Object obj = evt.getSource();
        if (obj instanceof JCheckBox) {

            JCheckBox object = (JCheckBox) obj;
            if (object.equals(jSaleCheckBox) || object.equals(jVoidCheckBox)) {
                jSaleCheckBox.setSelected(object.isSelected());
                jVoidCheckBox.setSelected(object.isSelected());
            }
        }
    }

    /**
     * Ticks all five test boxes. It leaves the radio buttons as they are, so a report or key load
     * chosen earlier still runs after the tests.
     */
    private void jButton9ActionPerformed(java.awt.event.ActionEvent evt) {
        this.jTerminalCheckBox.setSelected(true);
        this.jHostCheckBox.setSelected(true);
        this.jSaleCheckBox.setSelected(true);
        this.jVoidCheckBox.setSelected(true);
        this.jSettlementCheckBox.setSelected(true);
    }

    /**
     * Makes the radio buttons behave as one choice across the whole panel. Selecting one clears
     * every check box and radio button, then selects the source again. Because these buttons are
     * not in a ButtonGroup, clicking a selected one unselects it; val is then false and nothing
     * else changes.
     */
    private void jRadioButton4ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean val = false;

        Object obj = evt.getSource();
        JRadioButton object = null;
        if (obj instanceof JRadioButton) {
            object = (JRadioButton) obj;
            val = object.isSelected();
        }

        if (val && object != null) {

            ClearSelection();

            // ClearSelection has just cleared the source as well, so it is selected again here.
            object.setSelected(val);
        }
    }

    /**
     * Terminal, host and settlement only drop any radio choice. They do not have the sale and void
     * coupling.
     */
    private void jCheckBox1ActionPerformed(java.awt.event.ActionEvent evt) {
        ClearSelectionRadioButton();
    }

    /**
     * Clears every selector, both check boxes and radio buttons.
     */
    private void jButton10ActionPerformed(java.awt.event.ActionEvent evt) {
        ClearSelection();
    }

    private void jButton19ActionPerformed(java.awt.event.ActionEvent evt) {
        this.app.showReceiptWindow(this.jButton19.getName());
    }

    /**
     * One handler serves every receipt button. The clicked button's component name is the key for
     * the text CheckResult stored in the resource dictionary. A button only becomes enabled after
     * that key has been filled.
     */
    private void jButtonActionShowReceipt(java.awt.event.ActionEvent evt) {
        this.app.showReceiptWindow(((JButton)evt.getSource()).getName());
    }

    /**
     * Opens EditWindow on the event thread with the current settings. When the window is closing
     * or closed, the panel takes over whatever object dialog.settings refers to at that moment, so
     * later runs use the edited values.
     */
    private void jButtonActionSettings(java.awt.event.ActionEvent evt) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                EditWindow dialog = new EditWindow(TestPanel.this.app,
                    true, TestPanel.this.settings, TestPanel.this.resources);

                // The listener needs a final reference to read the dialog's settings when it
                // closes.
                final EditWindow dialogFinal = dialog;
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        TestPanel.this.settings = dialogFinal.settings;

                    }

                    @Override
                    public void windowClosed(WindowEvent e) {
                        super.windowClosed(e);
                        TestPanel.this.settings = dialogFinal.settings;
                    }
                });
                // The listener is added before the dialog is shown, so a close event cannot arrive
                // before it is registered.
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Unselects the three report choices and the key-load choice. It is called whenever a test
     * check box is clicked.
     */
    private void ClearSelectionRadioButton() {
        this.jFullReportRadioButton.setSelected(false);
        this.jShortReportRadioButton.setSelected(false);
        this.jLastReceiptRadioButton.setSelected(false);
        this.jRadioButton4.setSelected(false);
    }

    /**
     * Снять выделение с всех элементов выбора тестов
     */
    private void ClearSelection() {
        // This also clears the four radio buttons, which is what lets jRadioButton4ActionPerformed
        // make its source the only selection.
        this.jTerminalCheckBox.setSelected(false);
        this.jHostCheckBox.setSelected(false);
        this.jSaleCheckBox.setSelected(false);
        this.jVoidCheckBox.setSelected(false);
        this.jSettlementCheckBox.setSelected(false);
        this.jFullReportRadioButton.setSelected(false);
        this.jShortReportRadioButton.setSelected(false);
        this.jLastReceiptRadioButton.setSelected(false);
        this.jRadioButton4.setSelected(false);
    }

    /**
     * Shows one step's outcome and decides whether that step may go on. A step is green only when
     * result is 0 and this.param holds status 1; anything else gives red State3 and -1. On green
     * it copies the terminal ID from field 27 into settings and picks the tooltip. It stores field
     * 90 under the button's name and enables the button. It returns 0 only when a receipt text was
     * stored.
     */
    private int CheckResult(Object receiver, Object receipt, int result) {
        JLabel jLabel = (JLabel) receiver;

        // The status must be exactly the integer 1. A missing status, or any other value, falls to
        // the red branch even when result is 0.
        if (result == 0 && this.param != null && Integer.valueOf(1).equals(this.param.getInteger(SAParam.ID.SAF_TRX_STATUS))) {
            jLabel.setText(resources.getResourceDictionary().get("State2"));
            jLabel.setForeground(new Color(0, 180, 0));

            if (this.param == null) {
                return -1;
            }

            // The terminal ID from the reply, under the ID the Operation methods fill from
            // settings.TerminalId, replaces the configured one. Later steps in the same run
            // therefore send the ID the terminal reported.
            if (!this.param.isEmpty(SAParam.ID.valueOf(27))) {
                this.settings.TerminalId =
                    this.param.getString(SAParam.ID.valueOf(27));
            }

            // The tooltip uses the reply's field 19 text when it is present and non-empty.
            // Otherwise it uses the application's description of Response.getState(result).
            if (!this.param.isEmpty(SAParam.ID.valueOf(19))
                && !Utils.isNullOrEmpty(this.param.getString(SAParam.ID.valueOf(19)))) {
                jLabel.setToolTipText(this.param.getString(SAParam.ID.valueOf(19)));
            } else {
                jLabel.setToolTipText(this.app.getDescription(Response.getState(result)));
            }

            // A reply with no fields at all stops here with -1, after the label has already turned
            // green.
            if (this.param.isEmpty()) {
                return -1;
            }

            JButton btReceipt = (JButton) receipt;
            if (btReceipt == null) {
                return -1;
            }

            // Field 90 of the reply is the receipt text. It is stored under the button's name,
            // which is both what jButtonActionShowReceipt and showReceiptWindow look up.
            if (!param.isEmpty(SAParam.ID.valueOf(90))
                && !Utils.isNullOrEmpty(this.param.getString(SAParam.ID.valueOf(90)))) {
                this.resources.getResourceDictionary().put(btReceipt.getName(),
                    this.param.getString(SAParam.ID.valueOf(90)));
                btReceipt.setEnabled(true);
            } else {
                // With no receipt text, any stale entry for this button is removed and -1 is
                // returned. The row stays green, but for a sale the void is skipped, and for a
                // report the window does not open.
                this.resources.getResourceDictionary().remove(btReceipt.getName());
                return -1;
            }
        } else {
            // Covers any non-zero result, including the 13 returned when nothing was sent or
            // parsed.
            jLabel.setText(resources.getResourceDictionary().get("State3"));
            jLabel.setForeground(Color.red);
            return -1;
        }
        return result;
    }

    /**
     * Pauses for settings.Interval milliseconds, taken from Thread.sleep, only when an earlier
     * step has run. An interrupt ends the pause early and is otherwise ignored.
     */
    private void waitInterval(boolean needWait) {
        if (needWait) {
            try {
                Thread.sleep(this.settings.Interval);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /*
     * тестируем терминал
     */
    private int OperationTest() {
        // The field param is emptied first, so a failed send leaves CheckResult reading an empty
        // reply rather than the previous step's.
        SAParam saParam = new SAParam(), saParamResponse;
        this.param = new SAParam();
        Request request = new Request();

        //SAF_OPERATION
        saParam.putString(SAParam.ID.valueOf(25), "26");
        //SAF_TERMINAL_ID
        saParam.putString(SAParam.ID.valueOf(27), this.settings.TerminalId);

        //SAF_OPERATION_ID
        saParam.putString(SAParam.ID.valueOf(90), "Test");
        //SAF_REQUEST_TYPE
        saParam.putString(SAParam.ID.valueOf(53), "1");

        // This is returned unchanged when there is no 200 reply, or when sending or parsing throws
        // before result is assigned. It is not zero, so CheckResult always marks such a row red.
        int result = 13;

        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();

            // The sender name is set again before every send in each Operation method.
            Sender.setName("DCControl");
            HTTPResponse httpResponse =
                Sender.sendFile(outputStream.toByteArray());

            // A null or non-200 reply skips parsing, so param stays empty and result stays at its
            // default.
            if (httpResponse != null && httpResponse.getCode() == 200) {
                saParamResponse = new SAParam();
                Response response;

                try {
                    response = new Response();
                    response.setSaParam(saParamResponse);
                    // XMLToSA fills saParamResponse through the object set just above and returns
                    // the step's result code.
                    result =
                        response.XMLToSA(httpResponse.getInputStream(), false);
                    // While the configured terminal ID is still the literal TerminalId, the ID
                    // from the reply is adopted, so the following steps address that terminal.
                    // Unlike the other builders, this request sends settings.TerminalId without an
                    // empty check.
                    if ("TerminalId".equals(this.settings.TerminalId)
                        && !Utils.isNullOrEmpty(
                        saParamResponse.getString(SAParam.ID.SAF_TERMINAL_ID))) {
                        this.settings.TerminalId =
                            saParamResponse.getString(SAParam.ID.SAF_TERMINAL_ID);
                    }

                } catch (Exception e) {
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }

                // The status is forced to 1, so CheckResult judges the terminal test by the result
                // code alone. For example, a reply with result 0 and status 0 still shows green.
                if (saParamResponse.isEmpty(SAParam.ID.SAF_TRX_STATUS)
                    || saParamResponse.getInteger(SAParam.ID.SAF_TRX_STATUS) != 1) {
                    saParamResponse.putInteger(SAParam.ID.SAF_TRX_STATUS, 1);
                }
                // The reply object is kept even if parsing threw part-way, so CheckResult sees
                // whatever fields were filled before the error.
                this.param = saParamResponse;
            }
        } catch (Exception ex) {
            // Only the message is logged here, without the stack trace the inner catch records.
            logger.e(ex.getMessage());
        }
        return result;
    }

    /*
     * тестируем связь с хостом
     */
    int OperationTestHost() {
        // Built the same way as the terminal test, but without the request type, without forcing
        // the status, and without adopting a terminal ID. The host row therefore turns green only
        // when the reply itself carries status 1.
        SAParam saParam = new SAParam(), saParamResponse;
        this.param = new SAParam();
        Request request = new Request();
        //SAF_OPERATION
        saParam.putString(SAParam.ID.valueOf(25), "26");

        //SAF_OPERATION_ID
        saParam.putString(SAParam.ID.valueOf(90), "Test");

        //SAF_TERMINAL_ID
        if (!Utils.isNullOrEmpty(this.settings.TerminalId)) {
            saParam.putString(SAParam.ID.valueOf(27), this.settings.TerminalId);
        }
        int result = 13;


        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();

            Sender.setName("DCControl");
            HTTPResponse httpResponse =
                Sender.sendFile(outputStream.toByteArray());

            // The same parse path as the other operations: on a 200 reply, param becomes the
            // parsed reply and result becomes XMLToSA's code.
            if (httpResponse != null && httpResponse.getCode() == 200) {
                saParamResponse = new SAParam();
                Response response;

                try {
                    response = new Response();
                    response.setSaParam(saParamResponse);
                    result =
                        response.XMLToSA(httpResponse.getInputStream(), false);

                } catch (Exception e) {
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }
                this.param = saParamResponse;
            }
        } catch (Exception ex) {
            logger.e(ex.getMessage());
        }
        return result;
    }

    /*
     * продажа
     */
    int OperationSale() {
        // If settings.Amount or settings.Currency is null, toString throws before the try. The
        // future then fails with ExecutionException, and jButtonStartTest skips the rest of the
        // sale block, including the void.
        SAParam saParam = new SAParam(), saParamResponse;
        this.param = new SAParam();
        Request request = new Request();
        saParam.putString(SAParam.ID.valueOf(0), this.settings.Amount.toString());
        //SAF_CURRENCY
        saParam.putString(SAParam.ID.valueOf(4), this.settings.Currency.toString());
        saParam.putString(SAParam.ID.valueOf(25), "1");
        //SAF_OPERATION_ID
        saParam.putString(SAParam.ID.valueOf(90), "Test");
        //SAF_TERMINAL_ID
        if (!Utils.isNullOrEmpty(this.settings.TerminalId)) {
            saParam.putString(SAParam.ID.valueOf(27), this.settings.TerminalId);
        }
        int result = 13;
        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();
            Sender.setName("DCControl");
            HTTPResponse httpResponse =
                Sender.sendFile(outputStream.toByteArray());

            // After a 200 reply, param holds the sale reply. If AdditionalFields is set,
            // OperationVoid reads its fields 13 and 14.
            if (httpResponse != null && httpResponse.getCode() == 200) {
                saParamResponse = new SAParam();
                Response response;

                try {
                    response = new Response();
                    response.setSaParam(saParamResponse);
                    result =
                        response.XMLToSA(httpResponse.getInputStream(), false);

                } catch (Exception e) {
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }

                this.param = saParamResponse;
            }
        } catch (Exception ex) {
            logger.e(ex.getMessage());
        }
        return result;
    }

    /*
     * отмена продажи
     */
    private int OperationVoid() {
        // Unlike the other builders, this does not clear param at the start, because the sale
        // reply is still needed below.
        SAParam saParam = new SAParam(), saParamResponse;
        Request request = new Request();

        saParam.putString(SAParam.ID.valueOf(0), this.settings.Amount.toString());
        //SAF_CURRENCY
        saParam.putString(SAParam.ID.valueOf(4), this.settings.Currency.toString());
        saParam.putString(SAParam.ID.valueOf(25), "4");
        //SAF_OPERATION_ID
        saParam.putString(SAParam.ID.valueOf(90), "Test");
        //SAF_TERMINAL_ID
        if (!Utils.isNullOrEmpty(this.settings.TerminalId)) {
            saParam.putString(SAParam.ID.valueOf(27), this.settings.TerminalId);
        }
        // The two fields are copied only when settings.AdditionalFields is on and a previous reply
        // exists. A missing field is passed on as whatever getString returns.
        if (this.settings.AdditionalFields && this.param != null) {
            // поля 13 и 14 берутся из ответа на продажу
            saParam.putString(SAParam.ID.valueOf(13),
                this.param.getString(SAParam.ID.valueOf(13)));
            saParam.putString(SAParam.ID.valueOf(14),
                this.param.getString(SAParam.ID.valueOf(14)));
        }

        // Cleared only after the copy, so a failed void shows red instead of reusing the sale
        // reply.
        this.param = new SAParam();
        int result = 13;
        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();

            Sender.setName("DCControl");
            HTTPResponse httpResponse =
                Sender.sendFile(outputStream.toByteArray());

            if (httpResponse != null && httpResponse.getCode() == 200) {
                saParamResponse = new SAParam();
                Response response;

                try {
                    response = new Response();
                    response.setSaParam(saParamResponse);
                    result =
                        response.XMLToSA(httpResponse.getInputStream(), false);

                } catch (Exception e) {
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }

                // On a 200 reply, param is replaced by the void reply, which CheckResult reads for
                // the void row.
                this.param = saParamResponse;
            }
        } catch (Exception ex) {
            logger.e(ex.getMessage());
        }

        return result;

    }

    /*
     * закрытие смены
     */
    private int OperationSettlement() {
        // Same request shape as the host check, with a different value under the operation ID. It
        // runs after any sale and void in the sequence.
        SAParam saParam = new SAParam(), saParamResponse;
        this.param = new SAParam();
        Request request = new Request();

        //SAF_OPERATION
        saParam.putString(SAParam.ID.valueOf(25), "59");
        //SAF_OPERATION_ID
        saParam.putString(SAParam.ID.valueOf(90), "Test");
        //SAF_TERMINAL_ID
        if (!Utils.isNullOrEmpty(this.settings.TerminalId)) {
            saParam.putString(SAParam.ID.valueOf(27), this.settings.TerminalId);
        }
        int result = 13;

        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();

            Sender.setName("DCControl");
            HTTPResponse httpResponse =
                Sender.sendFile(outputStream.toByteArray());

            if (httpResponse != null && httpResponse.getCode() == 200) {
                saParamResponse = new SAParam();
                Response response;

                try {
                    response = new Response();
                    response.setSaParam(saParamResponse);
                    result =
                        response.XMLToSA(httpResponse.getInputStream(), false);

                } catch (Exception e) {
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }

                // The settlement reply becomes param, and CheckResult reads its status and receipt
                // text for the settlement row.
                this.param = saParamResponse;
            }
        } catch (Exception ex) {
            logger.e(ex.getMessage());
        }
        return result;
    }

    /*
     * загрузка ключей
     */
    private int OperationLoadKeys() {
        // The key type comes from settings.KeyType through toString. A null KeyType throws before
        // the try, and the key-load row stays at State1.
        SAParam saParam = new SAParam(), saParamResponse;
        this.param = new SAParam();
        Request request = new Request();

        saParam.putString(SAParam.ID.valueOf(25), "76");
        //SAF_MK_TYPE
        saParam.putString(SAParam.ID.valueOf(64), this.settings.KeyType.toString());

        //SAF_OPERATION_ID
        saParam.putString(SAParam.ID.valueOf(90), "Test");
        //SAF_TERMINAL_ID
        if (!Utils.isNullOrEmpty(this.settings.TerminalId)) {
            saParam.putString(SAParam.ID.valueOf(27), this.settings.TerminalId);
        }
        int result = 13;

        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();

            Sender.setName("DCControl");
            HTTPResponse httpResponse =
                Sender.sendFile(outputStream.toByteArray());

            if (httpResponse != null && httpResponse.getCode() == 200) {
                saParamResponse = new SAParam();
                Response response;

                try {
                    response = new Response();
                    response.setSaParam(saParamResponse);
                    result =
                        response.XMLToSA(httpResponse.getInputStream(), false);

                } catch (Exception e) {
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }

                // The key-load reply is what CheckResult uses for jLabel20 and jButton20.
                this.param = saParamResponse;
            }
        } catch (Exception ex) {
            logger.e(ex.getMessage());
        }

        return result;
    }

    /*
     * полный отчет по операциям за смену
     */
    private int OperationFullReport() {
        // The full, short and last-receipt builders share the same operation value and differ only
        // in the value under ID 65. The last-receipt builder also adds ID 64.
        SAParam saParam = new SAParam(), saParamResponse;
        this.param = new SAParam();
        Request request = new Request();

        //SAF_OPERATION
        saParam.putString(SAParam.ID.valueOf(25), "63");
        //SAF_REPORT_TYPE
        saParam.putString(SAParam.ID.valueOf(65), "21");
        //SAF_OPERATION_ID
        saParam.putString(SAParam.ID.valueOf(90), "Test");
        //SAF_TERMINAL_ID
        if (!Utils.isNullOrEmpty(this.settings.TerminalId)) {
            saParam.putString(SAParam.ID.valueOf(27), this.settings.TerminalId);
        }
        int result = 13;
        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();

            Sender.setName("DCControl");
            HTTPResponse httpResponse =
                Sender.sendFile(outputStream.toByteArray());

            if (httpResponse != null && httpResponse.getCode() == 200) {
                saParamResponse = new SAParam();
                Response response;

                try {
                    response = new Response();
                    response.setSaParam(saParamResponse);
                    result =
                        response.XMLToSA(httpResponse.getInputStream(), false);

                } catch (Exception e) {
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }

                // On a 200 reply, param holds the report. Its field 90 is what CheckResult stores
                // and jButtonStartTest then shows.
                this.param = saParamResponse;
            }
        } catch (Exception ex) {
            logger.e(ex.getMessage());
        }
        return result;
    }

    /*
     * краткий отчет по операциям за смену
     */
    private int OperationShortReport() {
        // Identical to the full report except for the value under ID 65.
        SAParam saParam = new SAParam(), saParamResponse;
        this.param = new SAParam();
        Request request = new Request();

        //SAF_OPERATION
        saParam.putString(SAParam.ID.valueOf(25), "63");
        //SAF_REPORT_TYPE
        saParam.putString(SAParam.ID.valueOf(65), "20");
        //SAF_OPERATION_ID
        saParam.putString(SAParam.ID.valueOf(90), "Test");
        //SAF_TERMINAL_ID
        if (!Utils.isNullOrEmpty(this.settings.TerminalId)) {
            saParam.putString(SAParam.ID.valueOf(27), this.settings.TerminalId);
        }
        int result = 13;
        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();

            Sender.setName("DCControl");
            HTTPResponse httpResponse =
                Sender.sendFile(outputStream.toByteArray());

            if (httpResponse != null && httpResponse.getCode() == 200) {
                saParamResponse = new SAParam();
                Response response;

                try {
                    response = new Response();
                    response.setSaParam(saParamResponse);
                    result =
                        response.XMLToSA(httpResponse.getInputStream(), false);

                } catch (Exception e) {
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }

                // The short report reply becomes param for CheckResult, which stores its text
                // under jButton18's name.
                this.param = saParamResponse;
            }
        } catch (Exception ex) {
            logger.e(ex.getMessage());
        }
        return result;
    }

    /*
     * последний чек операции
     */
    private int OperationLastReceipt() {
        // Like the other reports, but also sets ID 64, the same ID OperationLoadKeys fills from
        // settings.KeyType, to a fixed value.
        SAParam saParam = new SAParam(), saParamResponse;
        this.param = new SAParam();
        Request request = new Request();

        //SAF_OPERATION
        saParam.putString(SAParam.ID.valueOf(25), "63");
        saParam.putString(SAParam.ID.valueOf(64), "1");
        //SAF_REPORT_TYPE
        saParam.putString(SAParam.ID.valueOf(65), "22");
        //SAF_OPERATION_ID
        saParam.putString(SAParam.ID.valueOf(90), "Test");
        //SAF_TERMINAL_ID
        if (!Utils.isNullOrEmpty(this.settings.TerminalId)) {
            saParam.putString(SAParam.ID.valueOf(27), this.settings.TerminalId);
        }
        int result = 13;
        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();

            Sender.setName("DCControl");
            HTTPResponse httpResponse =
                Sender.sendFile(outputStream.toByteArray());

            if (httpResponse != null && httpResponse.getCode() == 200) {
                saParamResponse = new SAParam();
                Response response;

                try {
                    response = new Response();
                    response.setSaParam(saParamResponse);
                    result =
                        response.XMLToSA(httpResponse.getInputStream(), false);

                } catch (Exception e) {
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }

                // The last-receipt reply replaces param. Its receipt text is stored under
                // jButton19's name and shown when CheckResult returns 0.
                this.param = saParamResponse;
            }
        } catch (Exception ex) {
            logger.e(ex.getMessage());
        }

        return result;
    }

}
