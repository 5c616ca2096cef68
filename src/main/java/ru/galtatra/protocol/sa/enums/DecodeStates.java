/*
 * Outcomes of an SA decode or device exchange; Response.getResult maps them to numeric error
 * codes, several sharing one code.
 */
package ru.galtatra.protocol.sa.enums;

public enum DecodeStates {
    OK,
    OK_PARTIAL,
    IO_PENDING,
    ERROR,
    FIELD_ERROR,
    DATA_ERROR,
    DATA_LEN_ERROR,
    ACK_ERROR,
    CRC_ERROR,
    NAK_ERROR,
    PACKET_ERROR,
    ERR_EOT,
    DEVICE_ERROR,
    TIMEOUT,
    CANCEL,
    DEVICE_BUSY,
    RESPONSE_ERROR,
    EXCHANGE_TIMEOUT,
    EXCHANGE_END_WITH_TERMINAL
}
