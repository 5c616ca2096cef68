/*
 * Edits TestSettingsSBP by handing SettingsDialog its arguments and a TestSettingsSBP constructor
 * reference.
 */
package ru.galtatra.dccontrol;

import java.awt.Frame;

import ru.galtatra.dccontrol.models.TestSettingsSBP;
import ru.galtatra.resources.ResourceStrings;

/**
 * Edits the SBP test settings.
 */
public class EditWindowSBP extends SettingsDialog<TestSettingsSBP> {

    public EditWindowSBP(Frame parent, boolean modal, TestSettingsSBP settings, ResourceStrings resources) {
        // The constructor reference lets the shared dialog create TestSettingsSBP itself.
        super(parent, modal, settings, resources, TestSettingsSBP::new);
    }
}
