/*
 * Shows receipt or report text in a dialog with a monospaced, scrollable text area, an OK button
 * that closes it and a Save button that writes the text to a file in the working directory. The
 * package-visible constructor delegates to the private one, which builds the widgets through
 * initComponents before loading the text. It then records whether the text is a report and whether
 * saving is allowed. Button labels come from the resource dictionary when one is given, with fixed
 * fallbacks otherwise.
 */
package ru.galtatra.dccontrol;

import java.awt.Frame;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

import ru.galtatra.resources.ResourceStrings;
import ru.galtatra.util.Utils;

/**
 * The окно чека
 */
@SuppressWarnings("serial")
public class ReceiptWindow extends JDialog {

    /**
     * Relative names, so the file is created in the process's working directory.
     */
    private static String defaultReceiptFileName = "Receipt.txt";
    private static String defaultReportFileName = "Report.txt";

    private final ResourceStrings resources;
    /**
     * Stays null when no text was given, and Save then does nothing.
     */
    private String receipt;
    /**
     * Chooses between the report and receipt file names when saving.
     */
    private boolean report;

    private JButton jButton1;
    private JButton jButton2;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;

    /**
     * Creates new form ReceiptWindow
     */
    private ReceiptWindow(Frame parent, boolean modal, ResourceStrings res, String data) {

        super(parent, modal);
        resources = res;
        // The widgets must exist before the text is set, because initComponents creates the text
        // area.
        initComponents();

        if (!Utils.isNullOrEmpty(data)) {
            // замена разделителей строк кода на системный
            receipt = data.replace("\r", System.lineSeparator());
            jTextArea1.setText(receipt);
        }
    }

    /**
     * Creates new form ReceiptWindow
     */
    ReceiptWindow(Frame parent, boolean modal, ResourceStrings res, String data, boolean saveButton, boolean report) {

        this(parent, modal, res, data);
        // Set after the delegating constructor; it is read only when Save is clicked, so it is in
        // place by then.
        this.report = report;

        // initComponents leaves Save disabled, so only this flag enables it.
        if (saveButton) {
            jButton2.setEnabled(true);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jButton1 = new JButton();
        jButton2 = new JButton();

        // Closing the window releases it, as the OK button does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("View Receipt");
        setFont(new java.awt.Font("Segoe UI", 0, 12)); // NOI18N
        setResizable(false);

        jTextArea1.setColumns(20);
        jTextArea1.setFont(new java.awt.Font("Courier New", 0, 12)); // NOI18N
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        jButton1.setFont(new java.awt.Font("Segoe UI", 0, 12)); // NOI18N
        // Without resources the fixed label is used; with them, the dictionary lookup supplies the
        // label.
        jButton1.setText(resources == null ? "OK" : resources.getResourceDictionary().get("ButtonOK"));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setFont(new java.awt.Font("Segoe UI", 0, 12)); // NOI18N
        jButton2.setText(resources == null ? "Сохранить" : resources.getResourceDictionary().get("Save"));
        jButton2.setEnabled(false);
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        // The text area has a fixed 373-pixel height, and the OK and Save buttons sit
        // right-aligned below it at 140 and 144 pixels wide.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jScrollPane1)
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addGap(0, 8, Short.MAX_VALUE)
                                        .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18)
                                        .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 144, GroupLayout.PREFERRED_SIZE)
                                        .addGap(8, 8, 8)))
                        .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 373, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jButton1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jButton2, GroupLayout.DEFAULT_SIZE, 35, Short.MAX_VALUE))
                        .addContainerGap())
        );

        pack();
        // A null reference component centres the dialog on the screen rather than on the parent.
        setLocationRelativeTo(null);
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {

        dispose();
    }

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {

        // Nothing is written when there is no text.
        if (!Utils.isNullOrEmpty(receipt)) {
            // The name is relative, so the file lands in the working directory, and an existing
            // file is overwritten. If the file cannot be opened, nothing is saved and the user is
            // told why.
            try (PrintWriter out = new PrintWriter(report ? defaultReportFileName : defaultReceiptFileName)) {
                // println adds a final line separator after the text.
                out.println(receipt);
            } catch (FileNotFoundException e) {
                JOptionPane.showMessageDialog(this, e.getMessage());
            }
        }
    }
}
