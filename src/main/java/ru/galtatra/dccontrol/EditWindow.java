/*
 * Edits TestSettings by handing SettingsDialog its arguments and a TestSettings constructor
 * reference.
 */
package ru.galtatra.dccontrol;

import java.awt.Frame;

import ru.galtatra.dccontrol.models.TestSettings;
import ru.galtatra.resources.ResourceStrings;

/**
 * Edits the card test settings.
 */
public class EditWindow extends SettingsDialog<TestSettings> {

    public EditWindow(Frame parent, boolean modal, TestSettings settings, ResourceStrings resources) {
        // The constructor reference lets the shared dialog create TestSettings itself.
        super(parent, modal, settings, resources, TestSettings::new);
    }
}
