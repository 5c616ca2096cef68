package ru.galtatra.DCPosGUI.Components;

import javax.swing.JLabel;

/**
 * The countdown label of the form designer's data binding.
 */
public class TimeLabel extends JLabel {
}
