/*
 * Builds a Swing tab on which a user picks test operations and then runs the picked ones in a
 * fixed order on a background pool. The QR display box is ticked by hand; the other five boxes are
 * set only through three preset buttons or cleared by the unselect button. Each operation fills an
 * SAParam request from settingsSBP and the carried identifiers, turns it into XML through Request,
 * posts it with Sender and, on an HTTP 200 reply, parses the reply with Response into the shared
 * field param. CheckResultSBP reads param right after each operation to colour that row's status
 * label, set its tooltip and store receipt text for the row's info button. The fields randomRRN
 * and randomReturnRRN pass identifiers from one step to the next, and initComponents must run once
 * before use because every component field is null until then.
 */
package ru.galtatra.dccontrol;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.border.TitledBorder;

import ru.galtatra.dccontrol.models.TestSettingsSBP;
import ru.galtatra.http.HTTPResponse;
import ru.galtatra.http.Sender;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.resources.ResourceStrings;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Request;
import ru.galtatra.xml.Response;

/**
 * Панель вкладки СБП
 */

public class TestSBPPanel extends JPanel {

    /**
     * Shared log that receives errors from building, sending and parsing requests; each operation
     * method writes here instead of throwing, so a failed call shows up only as a result of 13.
     */
    private static final Log logger = Log.getInstance();
    /**
     * Owning window, used for the Exit action, for opening the receipt window by button name, for
     * tooltip descriptions of result states and as the parent of the settings dialog.
     */
    private final MainApplication app;
    /**
     * Supplies every label and button text, and its dictionary also holds receipt text keyed by
     * info button name, written and removed by CheckResultSBP.
     */
    private ResourceStrings resources;
    /**
     * Amount, currency, terminal id, pause length and QR lifetime read by each operation at call
     * time; the object is replaced by the dialog's settings when the dialog closes, and
     * CheckResultSBP writes a terminal id from replies back into it.
     */
    private TestSettingsSBP settingsSBP = new TestSettingsSBP();
    /**
     * Reply of the most recent operation. Every operation method first resets it to an empty
     * SAParam and assigns the parsed reply only on an HTTP 200 answer, so CheckResultSBP must be
     * called after the operation it reports on and before the next one starts.
     */
    private SAParam param = new SAParam();
    /**
     * Seven random digits made by the sale or QR request step and sent under ID 14; the status
     * step sends the same value under ID 13 and is skipped while this is empty. It is not cleared
     * when a run starts, so a value from an earlier run stays until a sale or QR request
     * overwrites it.
     */
    String randomRRN = "";
    /**
     * Filled from ID 14 of a sale or QR reply, or from ID 13 of a status reply; the return step
     * sends it under ID 13 and then replaces it with 32 random digits that the return status step
     * sends under ID 14. The return step is skipped while this is empty, and it is not cleared
     * between runs.
     */
    String randomReturnRRN = "";

    private JButton jStartButtonSBP;
    private JButton jEditButtonSBP;
    private JButton jExitButtonSBP;
    /**
     * Five of these six boxes are created disabled, one per row of the upper panel in run order:
     * sale, QR request, sale status, return, return status. The sixth, the QR display box, sits
     * alone in the lower panel and stays enabled.
     */
    private JCheckBox jSaleCheckBoxSBP;
    private JCheckBox jRequestQRSBP;
    private JCheckBox jStateCheckBoxSBP;
    private JCheckBox jReturnCheckBoxSBP;
    private JCheckBox jReturnStateCheckBoxSBP;
    private JCheckBox jPrintQRCheckBoxSBP;
    private JPanel jPanel7;
    private JPanel jPanel8;
    private JButton jUnselectButtonSBP;
    private JButton jButtonScript1;
    private JButton jButtonScript2;
    private JButton jButtonScript3;
    /**
     * One status label per upper row in the same order as the boxes, plus a separate one for the
     * QR display row; Start resets all of them and CheckResultSBP sets the text, colour and
     * tooltip of one after its operation.
     */
    private JLabel jLabelStateSBP1;
    private JLabel jLabelStateSBP2;
    private JLabel jLabelStateSBP3;
    private JLabel jLabelStateSBP4;
    private JLabel jLabelStateSBP5;
    private JLabel jLabelStateSBPQR;
    /**
     * One info button per upper row; each carries a fixed component name that serves both as the
     * dictionary key for receipt text and as the argument passed to showReceiptWindow, so the
     * names must stay unique and match.
     */
    private JButton jButtonInfo1;
    private JButton jButtonInfo2;
    private JButton jButtonInfo3;
    private JButton jButtonInfo4;
    private JButton jButtonInfo5;

    /**
     * Only keeps the window and resources; no component exists until initComponents runs, so
     * calling any handler before that would hit null fields.
     */
    public TestSBPPanel (MainApplication app, ResourceStrings resources)
    {
        this.resources = resources;
        this.app = app;
    }

    /**
     * Creates, configures and lays out every component and attaches all listeners; calling it
     * twice would build a second set of components and replace the layouts, so it is meant to run
     * once.
     */
    public void initComponents(){
        this.setBackground(new java.awt.Color(255, 255, 255));
        this.setFont(new Font("Segoe UI", Font.BOLD, 14));
        this.setRequestFocusEnabled(false);
        jSaleCheckBoxSBP= new JCheckBox();
        jRequestQRSBP   = new JCheckBox();
        jStateCheckBoxSBP = new JCheckBox();
        jReturnCheckBoxSBP = new JCheckBox();
        jReturnStateCheckBoxSBP= new JCheckBox();
        jPrintQRCheckBoxSBP = new JCheckBox();

        jStartButtonSBP= new JButton();
        jEditButtonSBP= new JButton();
        jExitButtonSBP= new JButton();

        jPanel7 = new JPanel();
        jPanel8 = new JPanel();

        jUnselectButtonSBP= new JButton();
        jButtonScript1= new JButton();
        jButtonScript2= new JButton();
        jButtonScript3= new JButton();

        jButtonInfo1= new JButton();
        jButtonInfo2= new JButton();
        jButtonInfo3= new JButton();
        jButtonInfo4= new JButton();
        jButtonInfo5= new JButton();

        jLabelStateSBP1= new JLabel();
        jLabelStateSBP2= new JLabel();
        jLabelStateSBP3= new JLabel();
        jLabelStateSBP4= new JLabel();
        jLabelStateSBP5= new JLabel();

        jLabelStateSBPQR= new JLabel();

        jPanel7.setBackground(new java.awt.Color(255, 255, 255));
        // The titled border takes its caption from the dictionary key OperationForTests, so a
        // missing key gives a null caption rather than an error at this point.
        jPanel7.setBorder(BorderFactory.createTitledBorder(null, resources.getResourceDictionary().get("OperationForTests"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Segoe UI", Font.BOLD, 14))); // NOI18N
        jPanel7.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N

        jUnselectButtonSBP.setBackground(new java.awt.Color(255, 255, 255));
        jUnselectButtonSBP.setForeground(new java.awt.Color(255, 255, 255));
        jUnselectButtonSBP.setIcon(new ImageIcon(getClass().getResource("/Images/uncheck_all.png"))); // NOI18N
        jUnselectButtonSBP.setMaximumSize(new java.awt.Dimension(35, 35));
        jUnselectButtonSBP.setMinimumSize(new java.awt.Dimension(35, 35));
        jUnselectButtonSBP.setPreferredSize(new java.awt.Dimension(35, 35));
        // The unselect button clears the five upper boxes through ClearSelectionSBP and does not
        // touch the QR display box.
        jUnselectButtonSBP.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton21ActionPerformed(evt);
            }
        });
        jButtonScript1.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jButtonScript1.setText(resources.getResourceDictionary().get("Script1"));
        jButtonScript1.setPreferredSize(new java.awt.Dimension(165, 35));
        jButtonScript1.setFocusPainted(false);
        // Each script button applies a fixed preset of the six boxes; see the three preset
        // handlers for which operations each one turns on.
        jButtonScript1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton22ActionPerformed(evt);
            }
        });
        jButtonScript2.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jButtonScript2.setText(resources.getResourceDictionary().get("Script2"));
        jButtonScript2.setPreferredSize(new java.awt.Dimension(165, 35));
        jButtonScript2.setFocusPainted(false);
        jButtonScript2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton23ActionPerformed(evt);
            }
        });
        jButtonScript3.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jButtonScript3.setText(resources.getResourceDictionary().get("Script3"));
        jButtonScript3.setPreferredSize(new java.awt.Dimension(165, 35));
        jButtonScript3.setFocusPainted(false);
        jButtonScript3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton24ActionPerformed(evt);
            }
        });

        jSaleCheckBoxSBP.setBackground(new java.awt.Color(255, 255, 255));
        jSaleCheckBoxSBP.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jSaleCheckBoxSBP.setText(resources.getResourceDictionary().get("SBPSaleText")); // NOI18N
        jSaleCheckBoxSBP.setMargin(new Insets(2, 10, 2, 2));
        jSaleCheckBoxSBP.setPreferredSize(new java.awt.Dimension(280, 25));
        // Disabled means the user cannot click the box, but setSelected from the preset handlers
        // still changes it and isSelected still reports it, which is all Start reads.
        jSaleCheckBoxSBP.setEnabled(false);
        jSaleCheckBoxSBP.setForeground(new java.awt.Color(0, 0, 0));

        jRequestQRSBP.setBackground(new java.awt.Color(255, 255, 255));
        jRequestQRSBP.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jRequestQRSBP.setText(resources.getResourceDictionary().get("SBPRequestQRText")); // NOI18N
        jRequestQRSBP.setMargin(new Insets(2, 10, 2, 2));
        jRequestQRSBP.setPreferredSize(new java.awt.Dimension(280, 25));
        jRequestQRSBP.setEnabled(false);
        jRequestQRSBP.setForeground(new java.awt.Color(0, 0, 0));

        jStateCheckBoxSBP.setBackground(new java.awt.Color(255, 255, 255));
        jStateCheckBoxSBP.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jStateCheckBoxSBP.setText(resources.getResourceDictionary().get("SBPSaleStatusText")); // NOI18N
        jStateCheckBoxSBP.setMargin(new Insets(2, 10, 2, 2));
        jStateCheckBoxSBP.setPreferredSize(new java.awt.Dimension(280, 25));
        jStateCheckBoxSBP.setEnabled(false);
        jStateCheckBoxSBP.setForeground(new java.awt.Color(0, 0, 0));

        jReturnCheckBoxSBP.setBackground(new java.awt.Color(255, 255, 255));
        jReturnCheckBoxSBP.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jReturnCheckBoxSBP.setText(resources.getResourceDictionary().get("SBPReturnText")); // NOI18N
        jReturnCheckBoxSBP.setMargin(new Insets(2, 10, 2, 2));
        jReturnCheckBoxSBP.setPreferredSize(new java.awt.Dimension(280, 25));
        jReturnCheckBoxSBP.setEnabled(false);
        jReturnCheckBoxSBP.setForeground(new java.awt.Color(0, 0, 0));

        jReturnStateCheckBoxSBP.setBackground(new java.awt.Color(255, 255, 255));
        jReturnStateCheckBoxSBP.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jReturnStateCheckBoxSBP.setText(resources.getResourceDictionary().get("SBPReturnStatusText")); // NOI18N
        jReturnStateCheckBoxSBP.setMargin(new Insets(2, 10, 2, 2));
        jReturnStateCheckBoxSBP.setPreferredSize(new java.awt.Dimension(280, 25));
        jReturnStateCheckBoxSBP.setEnabled(false);
        jReturnStateCheckBoxSBP.setForeground(new java.awt.Color(0, 0, 0));

        jLabelStateSBP1.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        // Every status label starts with the State1 text, the same text Start puts back before
        // each run.
        jLabelStateSBP1.setText(resources.getResourceDictionary().get("State1")); // NOI18N
        jLabelStateSBP1.setPreferredSize(new java.awt.Dimension(100, 25));

        jLabelStateSBP2.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jLabelStateSBP2.setText(resources.getResourceDictionary().get("State1")); // NOI18N
        jLabelStateSBP2.setPreferredSize(new java.awt.Dimension(100, 25));

        jLabelStateSBP3.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jLabelStateSBP3.setText(resources.getResourceDictionary().get("State1")); // NOI18N
        jLabelStateSBP3.setPreferredSize(new java.awt.Dimension(100, 25));

        jLabelStateSBP4.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jLabelStateSBP4.setText(resources.getResourceDictionary().get("State1")); // NOI18N
        jLabelStateSBP4.setPreferredSize(new java.awt.Dimension(100, 25));

        jLabelStateSBP5.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jLabelStateSBP5.setText(resources.getResourceDictionary().get("State1")); // NOI18N
        jLabelStateSBP5.setPreferredSize(new java.awt.Dimension(100, 25));

        jButtonInfo1.setFont(new Font("Segoe UI", Font.PLAIN, 14)); // NOI18N
        jButtonInfo1.setText(resources.getResourceDictionary().get("Information")); // NOI18N
        // Info buttons start disabled and are enabled only by CheckResultSBP when a reply carries
        // receipt text under ID 90.
        jButtonInfo1.setEnabled(false);
        jButtonInfo1.setPreferredSize(new java.awt.Dimension(165, 25));
        // This name, not the button text, identifies the row: CheckResultSBP stores receipt text
        // under it and jButtonActionShowInfo passes it to the window, so renaming one side alone
        // breaks the link.
        jButtonInfo1.setName("jButtonInfo1");
        jButtonInfo1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonActionShowInfo(evt);
            }
        });

        jButtonInfo2.setFont(new Font("Segoe UI", Font.PLAIN, 14)); // NOI18N
        jButtonInfo2.setText(resources.getResourceDictionary().get("Information")); // NOI18N
        jButtonInfo2.setEnabled(false);
        jButtonInfo2.setPreferredSize(new java.awt.Dimension(165, 25));
        jButtonInfo2.setName("jButtonInfo2");
        jButtonInfo2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonActionShowInfo(evt);
            }
        });

        jButtonInfo3.setFont(new Font("Segoe UI", Font.PLAIN, 14)); // NOI18N
        jButtonInfo3.setText(resources.getResourceDictionary().get("Information")); // NOI18N
        jButtonInfo3.setEnabled(false);
        jButtonInfo3.setPreferredSize(new java.awt.Dimension(165, 25));
        jButtonInfo3.setName("jButtonInfo3");
        jButtonInfo3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonActionShowInfo(evt);
            }
        });

        jButtonInfo4.setFont(new Font("Segoe UI", Font.PLAIN, 14)); // NOI18N
        jButtonInfo4.setText(resources.getResourceDictionary().get("Information")); // NOI18N
        jButtonInfo4.setEnabled(false);
        jButtonInfo4.setPreferredSize(new java.awt.Dimension(165, 25));
        jButtonInfo4.setName("jButtonInfo4");
        jButtonInfo4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonActionShowInfo(evt);
            }
        });

        jButtonInfo5.setFont(new Font("Segoe UI", Font.PLAIN, 14)); // NOI18N
        jButtonInfo5.setText(resources.getResourceDictionary().get("Information")); // NOI18N
        jButtonInfo5.setEnabled(false);
        jButtonInfo5.setPreferredSize(new java.awt.Dimension(165, 25));
        jButtonInfo5.setName("jButtonInfo5");
        jButtonInfo5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonActionShowInfo(evt);
            }
        });

        jStartButtonSBP.setFont(new Font("Segoe UI", Font.PLAIN, 12)); // NOI18N
        jStartButtonSBP.setText(resources.getResourceDictionary().get("ButtonStartText")); // NOI18N
        jStartButtonSBP.setPreferredSize(new java.awt.Dimension(140, 30));
        // Start reads the boxes and runs the selected operations in the background.
        jStartButtonSBP.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonActionStartSBP(evt);
            }
        });

        jEditButtonSBP.setFont(new Font("Segoe UI", Font.PLAIN, 12)); // NOI18N
        jEditButtonSBP.setText(resources.getResourceDictionary().get("ButtonEditTip")); // NOI18N
        jEditButtonSBP.setMargin(new Insets(2, 0, 2, 0));
        jEditButtonSBP.setPreferredSize(new java.awt.Dimension(140, 30));
        // Edit opens the settings dialog whose result replaces settingsSBP.
        jEditButtonSBP.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonActionSettingsSBP(evt);
            }
        });

        jExitButtonSBP.setFont(new Font("Segoe UI", Font.PLAIN, 12)); // NOI18N
        jExitButtonSBP.setText(resources.getResourceDictionary().get("ButtonExitText")); // NOI18N
        jExitButtonSBP.setPreferredSize(new java.awt.Dimension(140, 30));
        jExitButtonSBP.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Exit is handled by the owning window rather than by this panel.
                app.jButtonActionClose(evt);
            }
        });

        // Horizontally the panel has a top row of the unselect button and three script buttons,
        // then three columns: boxes, status labels and info buttons; the final gap with maximum
        // Short.MAX_VALUE takes up any extra width so the columns keep their preferred sizes.
        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
                jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel7Layout.createSequentialGroup()
                                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel7Layout.createSequentialGroup()
                                                .addContainerGap()
                                                .addComponent(jUnselectButtonSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jButtonScript1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jButtonScript2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jButtonScript3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addGroup(jPanel7Layout.createSequentialGroup()
                                                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(jReturnStateCheckBoxSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jReturnCheckBoxSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jStateCheckBoxSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jRequestQRSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jSaleCheckBoxSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                .addGap(8, 8, 8)
                                                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                        .addComponent(jLabelStateSBP1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jLabelStateSBP2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jLabelStateSBP3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jLabelStateSBP4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jLabelStateSBP5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(jButtonInfo1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jButtonInfo2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jButtonInfo3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jButtonInfo4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jButtonInfo5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                                .addGap(0, 0, Short.MAX_VALUE))
        );
        // Vertically each row groups a box, its status label and its info button on a common
        // baseline, which is what ties row N of the boxes to label N and info button N on screen.
        jPanel7Layout.setVerticalGroup(
                jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel7Layout.createSequentialGroup()
                                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jUnselectButtonSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonScript1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonScript2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonScript3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jSaleCheckBoxSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelStateSBP1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonInfo1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(8, 8, 8)
                                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jRequestQRSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelStateSBP2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonInfo2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(7, 7, 7)
                                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jStateCheckBoxSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelStateSBP3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonInfo3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(7, 7, 7)
                                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jReturnCheckBoxSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelStateSBP4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonInfo4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(7, 7, 7)
                                .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jReturnStateCheckBoxSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelStateSBP5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButtonInfo5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel8.setBackground(new java.awt.Color(255, 255, 255));
        jPanel8.setBorder(BorderFactory.createTitledBorder(null, resources.getResourceDictionary().get("AdditionalOperation"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Segoe UI", Font.BOLD, 14))); // NOI18N
        jPanel8.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N

        jPrintQRCheckBoxSBP.setBackground(new java.awt.Color(255, 255, 255));
        jPrintQRCheckBoxSBP.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jPrintQRCheckBoxSBP.setText(resources.getResourceDictionary().get("SBPDisplayQRText")); // NOI18N
        jPrintQRCheckBoxSBP.setMargin(new Insets(2, 10, 2, 2));
        // This box is twice the height of the upper boxes, 50 pixels instead of 25.
        jPrintQRCheckBoxSBP.setPreferredSize(new java.awt.Dimension(280, 50));
        // Clicking the QR display box clears the other five boxes; the box itself keeps the state
        // the click gave it, since ClearSelectionSBP leaves it alone, so selecting it makes a run
        // do only the QR display step.
        jPrintQRCheckBoxSBP.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton25ActionPerformed(evt);
            }
        });

        jLabelStateSBPQR.setFont(new Font("Segoe UI", Font.BOLD, 14)); // NOI18N
        jLabelStateSBPQR.setText(resources.getResourceDictionary().get("State1")); // NOI18N
        jLabelStateSBPQR.setPreferredSize(new java.awt.Dimension(100, 25));

        GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
        jPanel8.setLayout(jPanel8Layout);
        jPanel8Layout.setHorizontalGroup(
                jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel8Layout.createSequentialGroup()
                                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel8Layout.createSequentialGroup()
                                                .addComponent(jPrintQRCheckBoxSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addGap(161, 161, 161)
                                                .addComponent(jLabelStateSBPQR, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanel8Layout.setVerticalGroup(
                jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel8Layout.createSequentialGroup()
                                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jPrintQRCheckBoxSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabelStateSBPQR, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED))
        );

        // The panel itself stacks the operation panel, the additional operation panel and the row
        // of Start, Edit and Exit; both inner panels stretch to the full width while the button
        // row keeps its preferred size.
        GroupLayout jPanel6Layout = new GroupLayout(this);
        this.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
                jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel6Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jPanel7, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jPanel8, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(jPanel6Layout.createSequentialGroup()
                                                .addComponent(jStartButtonSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addGap(18, 18, 18)
                                                .addComponent(jEditButtonSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addGap(18, 18, 18)
                                                .addComponent(jExitButtonSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap())
        );
        jPanel6Layout.setVerticalGroup(
                jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel6Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(22, 22, 22)
                                .addComponent(jPanel8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jStartButtonSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jEditButtonSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jExitButtonSBP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(0, 0, 0))
        );
    }

    /**
     * The dialog is built later on the event thread through invokeLater; whatever object the
     * dialog holds in its settings field when it closes becomes settingsSBP, and both the closing
     * and closed events assign it so either way of closing updates the panel.
     */
    private void jButtonActionSettingsSBP(ActionEvent evt) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                EditWindowSBP dialog = new EditWindowSBP(app, true, settingsSBP, resources);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        settingsSBP = dialog.settings;
                    }
                    @Override
                    public void windowClosed(WindowEvent e) {
                        super.windowClosed(e);
                        settingsSBP = dialog.settings;
                    }
                });
                // settingsSBP is handed to the dialog before it is shown, so the dialog starts
                // from the current values.
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Unselect button handler: clears the five upper boxes.
     */
    private void jButton21ActionPerformed(ActionEvent evt)
    {
        ClearSelectionSBP();
    }

    /**
     * Script 1 preset: sale, then sale status, then return; QR request, return status and QR
     * display are turned off.
     */
    private void jButton22ActionPerformed(ActionEvent evt)
    {
        jSaleCheckBoxSBP.setSelected(true);
        jRequestQRSBP.setSelected(false);
        jStateCheckBoxSBP.setSelected(true);
        jReturnCheckBoxSBP.setSelected(true);
        jReturnStateCheckBoxSBP.setSelected(false);
        jPrintQRCheckBoxSBP.setSelected(false);
    }

    /**
     * Script 2 preset: sale, then return, then return status; the status step and QR request are
     * off, so the return identifier must come from the sale reply or an earlier run.
     */
    private void jButton23ActionPerformed(ActionEvent evt)
    {
        jSaleCheckBoxSBP.setSelected(true);
        jRequestQRSBP.setSelected(false);
        jStateCheckBoxSBP.setSelected(false);
        jReturnCheckBoxSBP.setSelected(true);
        jReturnStateCheckBoxSBP.setSelected(true);
        jPrintQRCheckBoxSBP.setSelected(false);
    }

    /**
     * Script 3 preset: QR request instead of sale, then status and return; return status and QR
     * display are off.
     */
    private void jButton24ActionPerformed(ActionEvent evt)
    {
        jSaleCheckBoxSBP.setSelected(false);
        jRequestQRSBP.setSelected(true);
        jStateCheckBoxSBP.setSelected(true);
        jReturnCheckBoxSBP.setSelected(true);
        jReturnStateCheckBoxSBP.setSelected(false);
        jPrintQRCheckBoxSBP.setSelected(false);
    }

    /**
     * QR display box handler, which clears the five upper boxes so that box runs on its own.
     */
    private void jButton25ActionPerformed(ActionEvent evt)
    {
        ClearSelectionSBP();
    }
    /**
     * Leaves the QR display box out, so its selection survives both the unselect button and its
     * own click handler.
     */
    private void ClearSelectionSBP()
    {
        jSaleCheckBoxSBP.setSelected(false);
        jRequestQRSBP.setSelected(false);
        jStateCheckBoxSBP.setSelected(false);
        jReturnCheckBoxSBP.setSelected(false);
        jReturnStateCheckBoxSBP.setSelected(false);
    }

    /**
     * The clicked button's component name, for example jButtonInfo3 for the sale status row, is
     * the only value passed on.
     */
    private void jButtonActionShowInfo(ActionEvent evt)
    {
        app.showReceiptWindow(((JButton) evt.getSource()).getName());
    }

    /**
     * Runs the ticked operations in order: sale, QR request, sale status, return, return status
     * nested inside return, then QR display. Each step after the first one actually run waits
     * settingsSBP.Interval first. The box states are copied into an array on the event thread
     * before the background task starts, so changing the boxes during a run has no effect on it.
     */
    private void jButtonActionStartSBP(ActionEvent evt)
    {
        boolean[] checkStates=new boolean[6];
        checkStates[0]=jSaleCheckBoxSBP.isSelected();
        checkStates[1]=jRequestQRSBP.isSelected();
        checkStates[2]=jStateCheckBoxSBP.isSelected();
        checkStates[3]=jReturnCheckBoxSBP.isSelected();
        checkStates[4]=jReturnStateCheckBoxSBP.isSelected();
        checkStates[5]=jPrintQRCheckBoxSBP.isSelected();

        // All six status labels go back to the State1 text in black, so rows not run in this pass
        // keep that text.
        jLabelStateSBP1.setText(resources.getResourceDictionary().get("State1"));
        jLabelStateSBP1.setForeground(Color.black);
        jLabelStateSBP2.setText(resources.getResourceDictionary().get("State1"));
        jLabelStateSBP2.setForeground(Color.black);
        jLabelStateSBP3.setText(resources.getResourceDictionary().get("State1"));
        jLabelStateSBP3.setForeground(Color.black);
        jLabelStateSBP4.setText(resources.getResourceDictionary().get("State1"));
        jLabelStateSBP4.setForeground(Color.black);
        jLabelStateSBP5.setText(resources.getResourceDictionary().get("State1"));
        jLabelStateSBP5.setForeground(Color.black);
        jLabelStateSBPQR.setText(resources.getResourceDictionary().get("State1"));
        jLabelStateSBPQR.setForeground(Color.black);

        // Tooltips are cleared because CheckResultSBP sets them only for rows it reports on and
        // only when param is not empty.
        jLabelStateSBP1.setToolTipText(null);
        jLabelStateSBP2.setToolTipText(null);
        jLabelStateSBP3.setToolTipText(null);
        jLabelStateSBP4.setToolTipText(null);
        jLabelStateSBP5.setToolTipText(null);
        jLabelStateSBPQR.setToolTipText(null);

        // Info buttons are disabled again; only a reply with receipt text in this run re-enables
        // one.
        jButtonInfo1.setEnabled(false);
        jButtonInfo2.setEnabled(false);
        jButtonInfo3.setEnabled(false);
        jButtonInfo4.setEnabled(false);
        jButtonInfo5.setEnabled(false);

        // Start, Edit and Exit stay disabled until the background task ends, which blocks a second
        // run and a settings swap while a run is in progress.
        jStartButtonSBP.setEnabled(false);
        jEditButtonSBP.setEnabled(false);
        jExitButtonSBP.setEnabled(false);

        // A new pool is made on every Start click and shut down once the run is over. Its threads
        // are daemons, so they do not keep the JVM running after the window closes.
        ExecutorService executorService = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);
                return t;
            }
        });

        // The steps run in the pool, so the event thread stays free to paint.
        executorService.execute(() -> {
        // needInterval starts false so the first step actually run does not sleep; every step that
        // completes sets it, so each later step pauses first.
        boolean needInterval=false;
        // hasPayment is set by the sale or QR request step whatever its result, and the status and
        // return steps require it.
        boolean hasPayment=false;
        boolean isPaymentSuccessful=false;

        // Продажа
        if(checkStates[0])
        {
            try
            {
                waitInterval(needInterval);
                // The operation is submitted to the same pool and the task blocks on get, so the
                // outer task holds one thread and the operation a second; with four threads the
                // pool is never exhausted by this waiting.
                Future<Integer> future = executorService.submit(new Callable<Integer>(){public Integer call() {return OperationSaleSBP();}});
                // If the call throws, the catch below leaves this row's label at the reset text
                // and needInterval and hasPayment unchanged.
                Integer result = future.get();
                CheckResultSBP(jLabelStateSBP1,jButtonInfo1,result);

                // These flags are set even when result is non-zero, so a failed sale still lets
                // the status and return steps run when their identifiers are present.
                needInterval=true;
                hasPayment=true;

                if(result==0)
                    isPaymentSuccessful=true;
            }
            catch (InterruptedException | ExecutionException ignored){}
        }
        // Запрос QR кода
        if(checkStates[1])
        {
            try
            {
                waitInterval(needInterval);
                Future<Integer> future = executorService.submit(new Callable<Integer>(){public Integer call() {return OperationRequestQRSBP();}});
                Integer result = future.get();
                CheckResultSBP(jLabelStateSBP2,jButtonInfo2,result);

                needInterval=true;
                hasPayment=true;
                if(result==0)
                    isPaymentSuccessful=true;
            }
            catch (InterruptedException | ExecutionException ignored){}
        }
        // Запрос статуса
        if(checkStates[2] && hasPayment && !Utils.isNullOrEmpty(randomRRN))
        {
            try
            {
                waitInterval(needInterval);
                Future<Integer> future = executorService.submit(new Callable<Integer>(){public Integer call() {return OperationStatusSBP();}});
                Integer result = future.get();
                CheckResultSBP(jLabelStateSBP3,jButtonInfo3,result);

                needInterval=true;

                if(result==0)
                    isPaymentSuccessful=true;
            }
            catch (InterruptedException | ExecutionException ignored){}
        }
        // Возврат по номеру ссылки
        if(checkStates[3] && hasPayment && !Utils.isNullOrEmpty(randomReturnRRN))
        {
            try
            {
                waitInterval(needInterval);
                Future<Integer> future = executorService.submit(new Callable<Integer>(){public Integer call() {return OperationReturnSBP();}});
                Integer result = future.get();
                CheckResultSBP(jLabelStateSBP4,jButtonInfo4,result);

                needInterval=true;

                // Return status is nested, so it runs only when the return step itself ran and
                // finished; ticking it without the return step does nothing.
                if(checkStates[4])
                {
                    try
                    {
                        waitInterval(needInterval);
                        Future<Integer> futureReturnStatus = executorService.submit(new Callable<Integer>(){public Integer call() {return OperationReturnStatusSBP();}});
                        Integer resultReturnStatus = futureReturnStatus.get();
                        CheckResultSBP(jLabelStateSBP5,jButtonInfo5,resultReturnStatus);

                        needInterval=true;
                    }
                    catch (InterruptedException | ExecutionException ignored){}
                }
            }
            catch (InterruptedException | ExecutionException ignored){}
        }
        //Печать QR кода
        if(checkStates[5])
        {
            try
            {
                waitInterval(needInterval);
                Future<Integer> future = executorService.submit(new Callable<Integer>(){public Integer call() {return OperationPrintQRSBP();}});
                Integer result = future.get();
                CheckResultSBP(jLabelStateSBPQR,null,result);
            }
            catch (InterruptedException | ExecutionException ignored){}
        }
        // Buttons come back on after the last step; shutdown then lets already submitted tasks
        // finish, and the daemon threads end once idle, so each Start leaves no pool behind.
        jStartButtonSBP.setEnabled(true);
        jEditButtonSBP.setEnabled(true);
        jExitButtonSBP.setEnabled(true);
        executorService.shutdown();
        });
    }

    /**
     * Sleeps for settingsSBP.Interval milliseconds when asked; an interruption ends the pause
     * early and is swallowed, so the next step still runs.
     */
    private void waitInterval(boolean needWait)
    {
        if (needWait) {
            try {
                Thread.sleep(settingsSBP.Interval);
            } catch (InterruptedException ignored) {}
        }
    }
    //Продажа
    private int OperationSaleSBP()
    {
        // 13 is the result for no reply, a non-200 reply or an exception while building or
        // sending.
        int result=13;
        SAParam saParam=new SAParam();
        // param is emptied first so that when no usable reply arrives, CheckResultSBP sees an
        // empty param and stops after marking the label.
        param=new SAParam();
        Request request=new Request();

        // Seven independent digits 0 to 9, for example 0, 4, 8, 1, 9, 3, 7 giving 0481937; kept as
        // a string so leading zeros survive.
        Random rnd = new Random();
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            res.append(rnd.nextInt(10));
        }
        randomRRN= res.toString();

        saParam.putString(SAParam.ID.valueOf(0),settingsSBP.Amount.toString());
        saParam.putString(SAParam.ID.valueOf(4),settingsSBP.Currency.toString());
        saParam.putString(SAParam.ID.valueOf(14),randomRRN);
        saParam.putString(SAParam.ID.valueOf(25),"1");
        saParam.putString(SAParam.ID.valueOf(53),"115");
        saParam.putString(SAParam.ID.valueOf(90),"Test");
        // The terminal id goes out only when non-empty; CheckResultSBP copies ID 27 of every reply
        // back into settingsSBP, so a terminal id returned once is sent with every later request.
        if(!Utils.isNullOrEmpty(settingsSBP.TerminalId))
            saParam.putString(SAParam.ID.valueOf(27),settingsSBP.TerminalId);

        try{
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream=request.getXML();

            Sender.setName("DCControl");
            HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
            // A null response or any code other than 200 keeps result at 13 and leaves param as
            // the empty object set above.
            if (httpResponse != null && httpResponse.getCode() == 200) {
                SAParam saParamResponse=new SAParam();
                try
                {
                    Response response = new Response();
                    response.setSaParam(saParamResponse);
                    // A parse failure is logged and result stays 13, but the partly filled
                    // saParamResponse is still used below.
                    result=response.XMLToSA(httpResponse.getInputStream(), false);
                }
                catch (Exception e){
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }
                // randomReturnRRN is updated only when the reply has ID 14; otherwise the previous
                // value, possibly from an earlier run, remains.
                if(!saParamResponse.isEmpty(SAParam.ID.valueOf(14)))
                    randomReturnRRN=saParamResponse.getString(SAParam.ID.valueOf(14));

                // Assigned even after a parse failure, so CheckResultSBP may read whatever fields
                // were parsed before the error.
                param=saParamResponse;
            }
        }
        catch (Exception ex){
            logger.e(ex.getMessage());
        }
        return result;
    }
    //Запрос QR кода
    private int OperationRequestQRSBP()
    {
        int result=13;
        SAParam saParam=new SAParam();
        param=new SAParam();
        Request request=new Request();

        Random rnd = new Random();
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            res.append(rnd.nextInt(10));
        }
        randomRRN= res.toString();

        saParam.putString(SAParam.ID.valueOf(0),settingsSBP.Amount.toString());
        saParam.putString(SAParam.ID.valueOf(4),settingsSBP.Currency.toString());
        saParam.putString(SAParam.ID.valueOf(14),randomRRN);
        saParam.putString(SAParam.ID.valueOf(25),"1");
        saParam.putString(SAParam.ID.valueOf(53),"116");
        saParam.putString(SAParam.ID.valueOf(90),"Test");
        if(!Utils.isNullOrEmpty(settingsSBP.TerminalId))
            saParam.putString(SAParam.ID.valueOf(27),settingsSBP.TerminalId);

        try{
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream=request.getXML();

            Sender.setName("DCControl");
            HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
            if (httpResponse != null && httpResponse.getCode() == 200) {
                SAParam saParamResponse=new SAParam();
                try
                {
                    Response response = new Response();
                    response.setSaParam(saParamResponse);
                    result=response.XMLToSA(httpResponse.getInputStream(), false);
                }
                catch (Exception e){
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }
                if(!saParamResponse.isEmpty(SAParam.ID.valueOf(14)))
                    randomReturnRRN=saParamResponse.getString(SAParam.ID.valueOf(14));

                param=saParamResponse;
            }
        }
        catch (Exception ex){
            logger.e(ex.getMessage());
        }
        return result;
    }

    /**
     * Status request for the latest sale or QR request: randomRRN is sent under ID 13 rather than
     * ID 14, ID 53 is 117, and no new identifier is generated.
     */
    private int OperationStatusSBP()
    {
        int result=13;
        SAParam saParam=new SAParam();
        param=new SAParam();
        Request request=new Request();

        saParam.putString(SAParam.ID.valueOf(0),settingsSBP.Amount.toString());
        saParam.putString(SAParam.ID.valueOf(4),settingsSBP.Currency.toString());
        saParam.putString(SAParam.ID.valueOf(13),randomRRN);
        saParam.putString(SAParam.ID.valueOf(25),"1");
        saParam.putString(SAParam.ID.valueOf(53),"117");
        saParam.putString(SAParam.ID.valueOf(90),"Test");
        if(!Utils.isNullOrEmpty(settingsSBP.TerminalId))
            saParam.putString(SAParam.ID.valueOf(27),settingsSBP.TerminalId);

        try{
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream=request.getXML();

            Sender.setName("DCControl");
            HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
            if (httpResponse != null && httpResponse.getCode() == 200) {
                SAParam saParamResponse=new SAParam();
                try
                {
                    Response response = new Response();
                    response.setSaParam(saParamResponse);
                    result=response.XMLToSA(httpResponse.getInputStream(), false);
                }
                catch (Exception e){
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }
                // Here the identifier read back is ID 13, not ID 14 as in the sale and QR replies,
                // and it becomes the value the return step sends.
                if(!saParamResponse.isEmpty(SAParam.ID.valueOf(13)))
                    randomReturnRRN=saParamResponse.getString(SAParam.ID.valueOf(13));

                param=saParamResponse;
            }
        }
        catch (Exception ex){
            logger.e(ex.getMessage());
        }
        return result;
    }

    /**
     * Return request: the current randomReturnRRN is sent under ID 13, then a new 32-digit value
     * replaces it and is sent under ID 14; ID 25 is 29 instead of 1 and ID 53 is 118.
     */
    private int OperationReturnSBP()
    {
        int result=13;
        SAParam saParam=new SAParam();
        param=new SAParam();
        Request request=new Request();

        saParam.putString(SAParam.ID.valueOf(0),settingsSBP.Amount.toString());
        saParam.putString(SAParam.ID.valueOf(4),settingsSBP.Currency.toString());
        // ID 13 must be filled before randomReturnRRN is overwritten a few lines below; swapping
        // the order would send the new value twice.
        saParam.putString(SAParam.ID.valueOf(13),randomReturnRRN);

        Random rnd = new Random();
        StringBuilder res = new StringBuilder();
        // 32 digits instead of the seven used for randomRRN; the result is kept in randomReturnRRN
        // for the return status step.
        for (int i = 0; i < 32; i++) {
            res.append(rnd.nextInt(10));
        }
        randomReturnRRN = res.toString();
        saParam.putString(SAParam.ID.valueOf(14),randomReturnRRN);

        saParam.putString(SAParam.ID.valueOf(25),"29");
        saParam.putString(SAParam.ID.valueOf(53),"118");
        saParam.putString(SAParam.ID.valueOf(90),"Test");
        if(!Utils.isNullOrEmpty(settingsSBP.TerminalId))
            saParam.putString(SAParam.ID.valueOf(27),settingsSBP.TerminalId);

        try{
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream=request.getXML();

            Sender.setName("DCControl");
            HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
            if (httpResponse != null && httpResponse.getCode() == 200) {
                SAParam saParamResponse=new SAParam();
                try
                {
                    Response response = new Response();
                    response.setSaParam(saParamResponse);
                    result=response.XMLToSA(httpResponse.getInputStream(), false);
                }
                catch (Exception e){
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }
                // Unlike the sale and status replies, nothing from this reply is copied into the
                // carried identifiers.
                param=saParamResponse;
            }
        }
        catch (Exception ex){
            logger.e(ex.getMessage());
        }
        return result;
    }

    /**
     * Return status request: sends under ID 14 the 32-digit value generated by the return step,
     * with ID 25 of 29 and ID 53 of 119.
     */
    private int OperationReturnStatusSBP()
    {
        int result=13;
        SAParam saParam=new SAParam();
        param=new SAParam();
        Request request=new Request();

        saParam.putString(SAParam.ID.valueOf(0),settingsSBP.Amount.toString());
        saParam.putString(SAParam.ID.valueOf(4),settingsSBP.Currency.toString());
        saParam.putString(SAParam.ID.valueOf(14),randomReturnRRN);
        saParam.putString(SAParam.ID.valueOf(25),"29");
        saParam.putString(SAParam.ID.valueOf(53),"119");
        saParam.putString(SAParam.ID.valueOf(90),"Test");
        if(!Utils.isNullOrEmpty(settingsSBP.TerminalId))
            saParam.putString(SAParam.ID.valueOf(27),settingsSBP.TerminalId);

        try{
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream=request.getXML();

            Sender.setName("DCControl");
            HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
            if (httpResponse != null && httpResponse.getCode() == 200) {
                SAParam saParamResponse=new SAParam();
                try
                {
                    Response response = new Response();
                    response.setSaParam(saParamResponse);
                    result=response.XMLToSA(httpResponse.getInputStream(), false);
                }
                catch (Exception e){
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }
                param=saParamResponse;
            }
        }
        catch (Exception ex){
            logger.e(ex.getMessage());
        }
        return result;
    }

    /**
     * QR display request: no amount, currency, identifier or terminal id, only ID 25 of 41, the QR
     * lifetime from settings under ID 57, ID 64 of 5 and a fixed string under ID 86.
     */
    private int OperationPrintQRSBP()
    {
        int result=13;
        SAParam saParam=new SAParam();
        param=new SAParam();
        Request request=new Request();

        saParam.putString(SAParam.ID.valueOf(25),"41");
        saParam.putString(SAParam.ID.valueOf(57),settingsSBP.QRLifeTime.toString());
        saParam.putString(SAParam.ID.valueOf(64),"5");
        saParam.putString(SAParam.ID.valueOf(86),"F63AD138D095D181D0BBD0B820D0B2D18B20D18DD182D0BE20D0B2D0B8D0B4D0B8D182D0B5202D20D0B2D181D0B520D185D0BED180D0BED188D0BE2E");

        try{
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream=request.getXML();

            Sender.setName("DCControl");
            HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
            if (httpResponse != null && httpResponse.getCode() == 200) {
                SAParam saParamResponse=new SAParam();
                try
                {
                    Response response = new Response();
                    response.setSaParam(saParamResponse);
                    result=response.XMLToSA(httpResponse.getInputStream(), false);
                }
                catch (Exception e){
                    logger.e("Error get data from XML.", e);
                    System.out.println("Error get data from XML");
                }
                // A reply with ID 67 equal to 0 counts as success whatever XMLToSA returned;
                // comparing from the constant side also covers a null from getString.
                if("0".equals(saParamResponse.getString(SAParam.ID.valueOf(67)))){
                    result=0;
                }

                param=saParamResponse;
            }
        }
        catch (Exception ex){
            logger.e(ex.getMessage());
        }
        return result;
    }
    /**
     * Reports one operation from param onto its row. First the label turns green State2 only when
     * result is 0 and the reply's SAF_TRX_STATUS is 1, else red State3; later checks of IDs 15 and
     * 67 may override text, colour or tooltip. Example: result 0, status 1, ID 15 R10 gives green
     * first, then red State3. With result 13 and an empty param the label is red and the method
     * stops there.
     */
    private void CheckResultSBP(Object receiver, Object receipt, int result)
    {
        JLabel jLabel =(JLabel) receiver;
        // Проверить результат выполнения операции
        if (result == 0 && param != null && Integer.valueOf(1).equals(param.getInteger(SAParam.ID.SAF_TRX_STATUS)))
        {
            jLabel.setText(resources.getResourceDictionary().get("State2"));
            jLabel.setForeground(new Color(0, 180, 0));
        }else {
            jLabel.setText(resources.getResourceDictionary().get("State3"));
            jLabel.setForeground(Color.red);
        }

        // An empty reply stops here: no tooltip, the info button stays disabled, and any receipt
        // text stored earlier under that button name stays in the dictionary.
        if (param == null || param.isEmpty())
            return;

        // The terminal id from the reply is written into settingsSBP, so later requests in the
        // same run and later runs carry it under ID 27.
        if(!param.isEmpty(SAParam.ID.valueOf(27)))
            settingsSBP.TerminalId=param.getString(SAParam.ID.valueOf(27));
        // ID 19 text is preferred for the tooltip; without it the tooltip is the window's
        // description of the state Response.getState derives from result.
        if(!param.isEmpty(SAParam.ID.valueOf(19)) && !Utils.isNullOrEmpty(param.getString(SAParam.ID.valueOf(19))))
            jLabel.setToolTipText(param.getString(SAParam.ID.valueOf(19)));
        else
            jLabel.setToolTipText(app.getDescription(Response.getState(result)));

        // ID 15 codes override the earlier label and tooltip; codes not listed leave them as set
        // above.
        if(!param.isEmpty(SAParam.ID.valueOf(15)) && !Utils.isNullOrEmpty(param.getString(SAParam.ID.valueOf(15))))
        {
            switch (param.getString(SAParam.ID.valueOf(15)))
            {
                // R00 forces the success look even if result or the transaction status had
                // produced red above.
                case "R00":
                    jLabel.setToolTipText("Операция завершена успешно");
                    jLabel.setText(resources.getResourceDictionary().get("State2"));
                    jLabel.setForeground(new Color(0, 180, 0));
                    break;
                // R01 changes only the tooltip; the label keeps the colour and text chosen at the
                // top.
                case "R01":
                    jLabel.setToolTipText("Операция в обработке");
                    break;
                case "R10":
                    jLabel.setToolTipText("Операция в отклонена");
                    jLabel.setText(resources.getResourceDictionary().get("State3"));
                    jLabel.setForeground(Color.red);
                    break;
                case "R11":
                    jLabel.setToolTipText("Операции по QR коду не существует");
                    jLabel.setText(resources.getResourceDictionary().get("State3"));
                    jLabel.setForeground(Color.red);
                    break;
                case "R12":
                    jLabel.setText(resources.getResourceDictionary().get("State3"));
                    jLabel.setForeground(Color.red);
                    // For R12 the tooltip depends on ID 39: 0 and 16 each have their own text, any
                    // other non-empty value keeps the tooltip from the ID 19 step, and an empty ID
                    // 39 gets a general text.
                    if(!Utils.isNullOrEmpty(param.getString(SAParam.ID.valueOf(39))))
                    {
                        if("0".equals(param.getString(SAParam.ID.valueOf(39))))
                            jLabel.setToolTipText("Не получен ответ на запрос статуса");
                        else if("16".equals(param.getString(SAParam.ID.valueOf(39))))
                            jLabel.setToolTipText("Не получен ответ на запрос QR-кода");
                    }
                    else
                        jLabel.setToolTipText("Не получен ответ на запрос");
                    break;
                case "R13":
                    jLabel.setText(resources.getResourceDictionary().get("State3"));
                    jLabel.setForeground(Color.red);
                    jLabel.setToolTipText("Запрос статуса не отправлен");
                    break;
                case "R14":
                    jLabel.setText(resources.getResourceDictionary().get("State3"));
                    jLabel.setForeground(Color.red);
                    jLabel.setToolTipText("Операция не добавлена в базу транзакций терминала");
                    break;
            }
        }
        // ID 67 only changes the tooltip, replacing any text set by the ID 15 codes; the label
        // text and colour stay as they are.
        if(!param.isEmpty(SAParam.ID.valueOf(67)) && !Utils.isNullOrEmpty(param.getString(SAParam.ID.valueOf(67))))
        {
            switch (param.getString(SAParam.ID.valueOf(67)))
            {
                case "0":
                    jLabel.setToolTipText("QR-код выведен на экран POS-терминала (пинпад)");
                    break;
                case "3":
                    jLabel.setToolTipText("При выводе данных на экран POS-терминала произошла ошибка");
                    break;
            }
        }
        // The QR display step passes null here, so it stops before receipt handling.
        JButton btReceipt =(JButton) receipt;
        if(btReceipt==null)
            return;

        // Receipt text is read from ID 90 of the reply; requests also send a fixed value under ID
        // 90, so a reply that echoes it back would enable the button with that value.
        if(!param.isEmpty(SAParam.ID.valueOf(90))
                && !Utils.isNullOrEmpty(param.getString(SAParam.ID.valueOf(90))))
        {
            // The text is stored under the button's component name, for example jButtonInfo1 for
            // the sale row, the same name jButtonActionShowInfo later passes to the window.
            resources.getResourceDictionary().put(btReceipt.getName(), param.getString(SAParam.ID.valueOf(90)));
            btReceipt.setEnabled(true);
        }
        else
            resources.getResourceDictionary().remove(btReceipt.getName());
    }
}
