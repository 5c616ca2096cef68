/*
 * An on/off setting, read from XML as ON or OFF.
 */
package ru.galtatra.common.enums;

public enum SwitchState {
    ON,
    OFF
}
