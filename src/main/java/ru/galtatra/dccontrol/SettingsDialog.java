/*
 * Builds one editor row per public instance field of the settings object through reflection, then
 * moves values between the object and the rows: show copies field values into the editors, and
 * store parses the editors back. The editors map is the shared state both walk, so its order
 * decides which row feeds which field. Store writes nothing until every row has parsed.
 */
package ru.galtatra.dccontrol;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.galtatra.resources.ResourceStrings;

/**
 * A modal dialog that edits the public fields of a test settings object (Integer, String,
 * boolean), one row each. OK stores the values in settings and closes; Cancel closes and leaves
 * settings as they were; Default fills the rows with a new object's values.
 */
class SettingsDialog<T> extends JDialog {

    public T settings;
    /**
     * Keeps the order in which fields were added, so show and store visit the rows in the same
     * order as they appear on screen.
     */
    private final Map<Field, JComponent> editors = new LinkedHashMap<>();
    private final ResourceStrings resources;

    SettingsDialog(Frame parent, boolean modal, T settings, ResourceStrings resources, Supplier<T> defaults) {
        super(parent, modal);
        this.settings = settings;
        this.resources = resources;
        setTitle(text("ButtonEditTip"));
        JPanel rows = new JPanel(new GridLayout(0, 2, 6, 4));
        rows.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        // getFields yields only public fields, inherited ones included; static fields are skipped
        // so that constants do not become editable rows.
        for (Field field : settings.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // Only primitive boolean fields get a checkbox; every other type, Integer or String,
            // gets a 12-column text field.
            JComponent editor = field.getType() == boolean.class ? new JCheckBox() : new JTextField(12);
            editor.setName(field.getName());
            rows.add(new JLabel(field.getName()));
            rows.add(editor);
            editors.put(field, editor);
        }
        // Fills the rows from the current settings before the dialog is shown.
        show(settings);

        JButton ok = new JButton(text("ButtonOK"));
        ok.addActionListener(e -> {
            if (store()) {
                dispose();
            }
        });
        JButton cancel = new JButton(text("Cancel"));
        cancel.addActionListener(e -> dispose());
        JButton reset = new JButton(text("Default"));
        // Default only refills the rows from a fresh object; settings change only if OK is pressed
        // afterwards.
        reset.addActionListener(e -> show(defaults.get()));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(reset);
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().add(rows, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    private String text(String key) {
        return resources.getResourceDictionary().get(key);
    }

    private void show(T values) {
        try {
            for (Map.Entry<Field, JComponent> entry : editors.entrySet()) {
                // A checkbox value is unboxed as a Boolean; a null text value shows as an empty
                // field, and Amount 1 shows as "1".
                Object value = entry.getKey().get(values);
                if (entry.getValue() instanceof JCheckBox) {
                    ((JCheckBox) entry.getValue()).setSelected((Boolean) value);
                } else {
                    ((JTextField) entry.getValue()).setText(value == null ? "" : value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            // Rethrown unchecked so that the constructor and the Default button need no exception
            // handling.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return false, leaving settings unchanged, when a number does not parse
     */
    private boolean store() {
        // Values are collected here first and written only once every row has parsed, so a bad
        // number leaves settings untouched.
        Map<Field, Object> values = new LinkedHashMap<>();
        for (Map.Entry<Field, JComponent> entry : editors.entrySet()) {
            Field field = entry.getKey();
            if (entry.getValue() instanceof JCheckBox) {
                values.put(field, ((JCheckBox) entry.getValue()).isSelected());
                continue;
            }
            // Trimming lets " 2000 " parse as 2000.
            String text = ((JTextField) entry.getValue()).getText().trim();
            // Only Integer fields are parsed; an empty text field makes Integer.valueOf throw, so
            // an Integer field cannot be left blank.
            if (field.getType() == Integer.class) {
                try {
                    values.put(field, Integer.valueOf(text));
                } catch (NumberFormatException e) {
                    // The message names the field and its text, for example "Interval: 2s", and
                    // the dialog stays open.
                    JOptionPane.showMessageDialog(this, field.getName() + ": " + text, text("FormatErrorHeader"),
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            } else {
                values.put(field, text);
            }
        }
        try {
            for (Map.Entry<Field, Object> entry : values.entrySet()) {
                // The same field-to-value pairs, in row order, are written into the settings
                // object.
                entry.getKey().set(settings, entry.getValue());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }
}
