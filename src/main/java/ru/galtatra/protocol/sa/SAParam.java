/*
 * Keeps one SA packet's fields as byte arrays in a map keyed by field number, with text and
 * integer views built on top. putString, getString, putInteger and getInteger all go through
 * putBytes and getBytes, so every value is copied in and out under this object's lock. copy and
 * toString read the whole map: copy works from a snapshot, so only one object's lock is held at a
 * time.
 */
package ru.galtatra.protocol.sa;

import java.util.EnumMap;
import java.util.Map;

import ru.galtatra.util.Utils;

/**
 * The fields of one SA packet: each value is kept as bytes, and text is converted in
 * Utils.defaultCharset(). Safe to use from several threads.
 */
public class SAParam {

    /**
     * Field numbers. XML and JSON ids are positions in values(), so every constant's value equals
     * its position and the list has no gaps; reordering it changes the protocol.
     */
    public enum ID {
        SAF_TRX_AMOUNT(0),
        SAF_FIELD_1(1),
        SAF_FIELD_2(2),
        SAF_FIELD_3(3),
        SAF_CURRENCY(4),
        SAF_FIELD_5(5),
        SAF_FIELD_6(6),
        SAF_FIELD_7(7),
        SAF_FIELD_8(8),
        SAF_FIELD_9(9),
        SAF_FIELD_10(10),
        SAF_STAN(11),
        SAF_FIELD_12(12),
        SAF_FIELD_13(13),
        SAF_FIELD_14(14),
        SAF_FIELD_15(15),
        SAF_RESULT(16),
        SAF_FIELD_17(17),
        SAF_FIELD_18(18),
        SAF_FIELD_19(19),
        SAF_FIELD_20(20),
        SAF_FIELD_21(21),
        SAF_FIELD_22(22),
        SAF_FIELD_23(23),
        SAF_FIELD_24(24),
        SAF_OPER_ID(25),
        SAF_FIELD_26(26),
        SAF_TERMINAL_ID(27),
        SAF_FIELD_28(28),
        SAF_FIELD_29(29),
        SAF_FIELD_30(30),
        SAF_FIELD_31(31),
        SAF_FIELD_32(32),
        SAF_MODELNO(33),
        SAF_PROCESSING_FLAG(34),
        SAF_CARD_TIMEOUT(35),
        SAF_FORCED_REQUEST(36),
        SAF_TRX_STATUS(37),
        SAF_COMMAND(38),
        SAF_FIELD_39(39),
        SAF_FIELD_40(40),
        SAF_FIELD_41(41),
        SAF_FIELD_42(42),
        SAF_FIELD_43(43),
        SAF_FIELD_44(44),
        SAF_FIELD_45(45),
        SAF_FIELD_46(46),
        SAF_FIELD_47(47),
        SAF_FIELD_48(48),
        SAF_FIELD_49(49),
        SAF_FIELD_50(50),
        SAF_FIELD_51(51),
        SAF_FIELD_52(52),
        SAF_REQUEST_TYPE(53),
        SAF_FIELD_54(54),
        SAF_FIELD_55(55),
        SAF_FIELD_56(56),
        SAF_FIELD_57(57),
        SAF_FIELD_58(58),
        SAF_FIELD_59(59),
        SAF_FIELD_60(60),
        SAF_FIELD_61(61),
        SAF_FIELD_62(62),
        SAF_FIELD_63(63),
        SAF_CMD_MODE1(64),
        SAF_CMD_MODE2(65),
        SAF_FIELD_66(66),
        SAF_FIELD_67(67),
        SAF_FIELD_68(68),
        SAF_FIELD_69(69),
        SAF_FIELD_70(70),
        SAF_FIELD_71(71),
        SAF_FIELD_72(72),
        SAF_FIELD_73(73),
        SAF_FIELD_74(74),
        SAF_FIELD_75(75),
        SAF_FIELD_76(76),
        SAF_FIELD_77(77),
        SAF_FIELD_78(78),
        SAF_FIELD_79(79),
        SAF_FIELD_80(80),
        SAF_FIELD_81(81),
        SAF_FIELD_82(82),
        SAF_FIELD_83(83),
        SAF_FIELD_84(84),
        SAF_FIELD_85(85),
        SAF_DISPLAY_DATA(86),
        SAF_FIELD_87(87),
        SAF_FIELD_88(88),
        SAF_FIELD_89(89),
        SAF_OPERATION_ID(90);

        private final int value;

        ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @throws ArrayIndexOutOfBoundsException for a number outside the list
         */
        public static ID valueOf(int value) {
            // This relies on each constant's value equalling its ordinal. For example, valueOf(27)
            // gives values()[27], which is SAF_TERMINAL_ID, while 91 or a negative number throws.
            return values()[value];
        }
    }

    /**
     * EnumMap iterates keys in declaration order, which fixes the order of toString and of copy;
     * every access goes through this object's lock.
     */
    private final Map<ID, byte[]> fields = new EnumMap<>(ID.class);

    public synchronized void putBytes(ID id, byte[] value) {
        // The array is cloned so that a caller changing it later can't alter the stored field. A
        // null array throws NullPointerException here, so removal goes through putString(id,
        // null).
        fields.put(id, value.clone());
    }

    public synchronized byte[] getBytes(ID id) {
        byte[] value = fields.get(id);
        // A copy is returned for the same reason; an absent field gives null, not an empty array.
        return value != null ? value.clone() : null;
    }

    /**
     * A null value removes the field.
     */
    public void putString(ID id, String value) {
        if (value == null) {
            // The field is removed directly under the lock, because putBytes can't take null.
            synchronized (this) {
                fields.remove(id);
            }
        } else {
            putBytes(id, value.getBytes(Utils.defaultCharset()));
        }
    }

    /**
     * @return the text, or null when the field is absent
     */
    public String getString(ID id) {
        byte[] value = getBytes(id);
        return value != null ? new String(value, Utils.defaultCharset()) : null;
    }

    public void putInteger(ID id, Integer value) {
        // The number is stored as decimal text, so 42 becomes the bytes of "42"; a null Integer
        // throws NullPointerException.
        putString(id, value.toString());
    }

    /**
     * @return the number, or null when the field is absent or not a number
     */
    public Integer getInteger(ID id) {
        String value = getString(id);
        try {
            // Trimming lets padded text parse: " 42 " gives 42, while "4x" reaches the catch and
            // gives null.
            return value != null ? Integer.valueOf(value.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public synchronized boolean isEmpty() {
        return fields.isEmpty();
    }

    public synchronized boolean isEmpty(ID id) {
        // A field holding an empty array still counts as present; only a missing key makes this
        // true.
        return !fields.containsKey(id);
    }

    /**
     * Copies every field of this object into dest.
     */
    public void copy(SAParam dest) {
        Map<ID, byte[]> snapshot;
        // The snapshot is taken under this lock, which is released before dest is written, so the
        // two objects are never locked together and two copies in opposite directions can't
        // deadlock. Fields of dest that are absent here are kept; shared ones are overwritten.
        synchronized (this) {
            snapshot = new EnumMap<>(fields);
        }
        for (Map.Entry<ID, byte[]> entry : snapshot.entrySet()) {
            // putBytes clones again, so dest gets its own arrays instead of sharing this object's.
            dest.putBytes(entry.getKey(), entry.getValue());
        }
    }

    public synchronized void clear() {
        fields.clear();
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<ID, byte[]> entry : fields.entrySet()) {
            // Each field starts on a new line, so the text begins with a line separator; terminal
            // id T1 gives the line "[27] = 'T1'", and an empty object gives "".
            sb.append(System.lineSeparator()).append('[').append(entry.getKey().getValue()).append("] = '")
                    .append(new String(entry.getValue(), Utils.defaultCharset())).append('\'');
        }
        return sb.toString();
    }
}
