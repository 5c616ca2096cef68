/*
 * Maps numeric operation codes to named operations by searching the constants in turn, falling
 * back to SAO_UNKNOWN.
 */
package ru.galtatra.protocol.sa.enums;

/**
 * Operation codes (SAF_OPER_ID). Codes with no constant of their own give SAO_UNKNOWN.
 */
public enum SAOperation {
    SAO_UNKNOWN(-1),
    SAO_SALE(1),
    SAO_CASH(2),
    SAO_REFUND(3),
    SAO_COMPLETE(5),
    SAO_MAIL_ORDER(6),
    SAO_SERVICES(7),
    SAO_PAYMENT(8),
    SAO_RETURN(29),
    SAO_SETTLEMENT(59),
    SAO_CUSTOMIZED(63);

    private final int code;

    SAOperation(int code) {
        this.code = code;
    }

    public static SAOperation valueOf(int code) {
        // For example, 29 gives SAO_RETURN, while 4, which has no constant, gives SAO_UNKNOWN.
        for (SAOperation operation : values()) {
            if (operation.code == code) {
                return operation;
            }
        }
        return SAO_UNKNOWN;
    }
}
