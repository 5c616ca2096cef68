/*
 * How a device is reached: a serial COM port or Ethernet.
 */
package ru.galtatra.common.enums;

public enum ConnectionType {
    COM,
    Ethernet
}
