/*
 * Builds a title-bar panel with the title label in the centre. When closeable is true, it adds a
 * non-focusable "X" button on the east side that calls MainForm.close(). Fonts set on the panel
 * are passed on to the title label.
 */
package ru.galtatra.DCPosGUI.Components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.galtatra.DCPosGUI.MainForm;

/**
 * The title bar of the undecorated dialog: its title and, when closeable, a close button that
 * closes the dialog without an answer.
 */
public class TitlePane extends JPanel {

    private final JLabel titleLabel;

    public TitlePane(String title, boolean closeable) {
        super(new BorderLayout());
        setBackground(new Color(0x1F, 0x4E, 0x79));
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 2));
        titleLabel = new JLabel(title);
        titleLabel.setForeground(Color.WHITE);
        add(titleLabel, BorderLayout.CENTER);
        if (closeable) {
            JButton close = new JButton("X");
            close.setName("closeButton");
            // Keeps keyboard focus on the dialog's own controls when the button is clicked.
            close.setFocusable(false);
            close.addActionListener(e -> MainForm.close());
            add(close, BorderLayout.EAST);
        }
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // Swing can call setFont while the JPanel constructor is still running, before titleLabel
        // is assigned, so the label may still be null here.
        if (titleLabel != null) {
            titleLabel.setFont(font);
        }
    }
}
