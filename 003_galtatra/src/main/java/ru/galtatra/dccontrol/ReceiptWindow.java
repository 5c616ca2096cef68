/*
 * Shows a block of text, such as a receipt or a report, in a dialog with an OK button that closes
 * it and a Save button that writes the text to a file. The package-visible constructor chains to
 * the private one, which stores the resources, builds the widgets and fills the text area. It then
 * records the report flag and enables Save only when asked. Save writes the stored text, not what
 * the widget currently shows, and the report flag picks which of two fixed file names receives it.
 */
package ru.galtatra.dccontrol;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

import ru.galtatra.resources.ResourceStrings;
import ru.galtatra.util.Utils;

public class ReceiptWindow extends javax.swing.JDialog {
    
    /**
     * Both names are relative paths, so PrintWriter resolves them against the process working
     * directory; Save uses this one when report is false.
     */
    private static String defaultFileName1 = "Receipt.txt";
    private static String defaultFileName2 = "Report.txt";
    
    private final ResourceStrings resources;

    /**
     * Holds the text after carriage returns are converted; it stays null when the constructor got
     * null or empty data, and then Save does nothing.
     */
    private String receip;
    /**
     * Set only by the public constructor, after the private one has run; true selects
     * defaultFileName2 and false selects defaultFileName1.
     */
    private boolean report;

    /**
     * Private, so every window also goes through the report and save-button setup in the public
     * constructor.
     */
    private ReceiptWindow(java.awt.Frame parent, boolean modal, ResourceStrings res, String data) {
        super(parent, modal);
        // resources must be set before the components read them
        resources = res;
        initComponents();
        if (!Utils.isNullOrEmpty(data)) {
            // Each carriage return becomes the platform separator, so on a system whose separator
            // is a line feed, the text A, carriage return, B shows as two lines, A and B.
            receip = data.replace("\r", System.lineSeparator());
            jTextArea1.setText(receip);
        }
    }
    
    /**
     * The save-button flag only enables the button; report has no effect until Save is pressed.
     */
    ReceiptWindow(java.awt.Frame parent, boolean modal, ResourceStrings res, String data, boolean saveButton, boolean report) {
        this(parent, modal, res, data);
        this.report = report;
        if (saveButton) {
            jButton2.setEnabled(true);
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();

        // Closing the window disposes it, the same as pressing OK.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("View Receipt"); // NOI18N
        setFont(new java.awt.Font("Segoe UI", 0, 12)); // NOI18N
        setResizable(false);

        jTextArea1.setColumns(20);
        jTextArea1.setFont(new java.awt.Font("Courier New", 0, 12)); // NOI18N
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        jButton1.setFont(new java.awt.Font("Segoe UI", 0, 12)); // NOI18N
        // With no resources the label falls back to the literal OK; otherwise it comes from the
        // ButtonOK entry of the resource dictionary.
        jButton1.setText((resources != null) ? (String)resources.getResourceDictionary().get("ButtonOK") : "OK"); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setFont(new java.awt.Font("Segoe UI", 0, 12)); // NOI18N
        // Same lookup as the OK label, under the Save key, with a built-in fallback label when
        // resources is null.
        jButton2.setText((resources != null) ? (String)resources.getResourceDictionary().get("Save") : "Сохранить"); // NOI18N
        // Disabled here so that Save can only be pressed when the public constructor was given
        // saveButton true.
        jButton2.setEnabled(false);
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 8, Short.MAX_VALUE)
                        .addComponent(jButton1, javax.swing.GroupLayout.PREFERRED_SIZE, 140, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jButton2, javax.swing.GroupLayout.PREFERRED_SIZE, 144, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(8, 8, 8)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 373, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jButton1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButton2, javax.swing.GroupLayout.DEFAULT_SIZE, 35, Short.MAX_VALUE))
                .addContainerGap())
        );

        pack();
        // A null argument centers the dialog on the screen; this must follow pack so the final
        // size is known.
        setLocationRelativeTo(null);
    }// </editor-fold>                        

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {                                         
        // Releases the dialog's native resources; the stored text is not saved by this button.
        dispose();
    }                                        

    /**
     * Writes receip, not the text area's current contents, so edits made in the area are not
     * saved. Each save replaces the whole file, and println adds a trailing line separator. If the
     * file cannot be opened, nothing is written and the user is told why.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {                                         
        if (!Utils.isNullOrEmpty(receip)) {
            try(PrintWriter out = new PrintWriter(report ? ReceiptWindow.defaultFileName2 : ReceiptWindow.defaultFileName1)) {
                out.println(receip);
            } catch (FileNotFoundException e) {
                javax.swing.JOptionPane.showMessageDialog(this, e.getMessage());
            }
        }
    }                                        

    // Variables declaration - do not modify                     
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;
    // End of variables declaration                   
}
