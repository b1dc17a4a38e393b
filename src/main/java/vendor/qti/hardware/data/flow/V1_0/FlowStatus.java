package vendor.qti.hardware.data.flow.V1_0;

import java.util.ArrayList;

/**
 * Codes 0 to 3 are flow states and 4 to 13 are errors.
 */
public final class FlowStatus {
    public static final long ERROR_DST_IP_INVALID = 12;
    public static final long ERROR_DST_PORT_INVALID = 10;
    public static final long ERROR_DUPLICATE_FLOW = 4;
    public static final long ERROR_FLOW_LIMIT_REACHED = 5;
    public static final long ERROR_INACTIVITY_TIMEOUT_INVALID = 9;
    public static final long ERROR_INTERNAL = 6;
    public static final long ERROR_INVALID_ARGS = 7;
    public static final long ERROR_IP_TYPE_MISMATCH = 8;
    public static final long ERROR_SRC_IP_INVALID = 13;
    public static final long ERROR_SRC_PORT_INVALID = 11;
    public static final long FLOW_ACTIVE = 1;
    public static final long FLOW_DELETED = 3;
    public static final long FLOW_INACTIVE = 0;
    public static final long FLOW_INACTIVITY_TIMEOUT = 2;

    /**
     * Values outside 0 to 13 are shown as hex, for example 20 gives "0x14".
     */
    public static final String toString(long value) {
        if (value == 0) {
            return "FLOW_INACTIVE";
        }
        if (value == 1) {
            return "FLOW_ACTIVE";
        }
        if (value == 2) {
            return "FLOW_INACTIVITY_TIMEOUT";
        }
        if (value == 3) {
            return "FLOW_DELETED";
        }
        if (value == 4) {
            return "ERROR_DUPLICATE_FLOW";
        }
        if (value == 5) {
            return "ERROR_FLOW_LIMIT_REACHED";
        }
        if (value == 6) {
            return "ERROR_INTERNAL";
        }
        if (value == 7) {
            return "ERROR_INVALID_ARGS";
        }
        if (value == 8) {
            return "ERROR_IP_TYPE_MISMATCH";
        }
        if (value == 9) {
            return "ERROR_INACTIVITY_TIMEOUT_INVALID";
        }
        if (value == 10) {
            return "ERROR_DST_PORT_INVALID";
        }
        if (value == 11) {
            return "ERROR_SRC_PORT_INVALID";
        }
        if (value == 12) {
            return "ERROR_DST_IP_INVALID";
        }
        if (value == 13) {
            return "ERROR_SRC_IP_INVALID";
        }
        return "0x" + Long.toHexString(value);
    }

    /**
     * Each constant is tested as a bit mask. FLOW_INACTIVE is always listed because its value is
     * 0. For example, 5 matches 1, 4 and 5, giving "FLOW_INACTIVE | FLOW_ACTIVE |
     * ERROR_DUPLICATE_FLOW | ERROR_FLOW_LIMIT_REACHED".
     */
    public static final String dumpBitfield(long value) {
        long flipped = 0;
        ArrayList<String> list = new ArrayList<>();
        list.add("FLOW_INACTIVE");
        if ((1 & value) == 1) {
            list.add("FLOW_ACTIVE");
            flipped = 0 | 1;
        }
        if ((2 & value) == 2) {
            list.add("FLOW_INACTIVITY_TIMEOUT");
            flipped |= 2;
        }
        if ((3 & value) == 3) {
            list.add("FLOW_DELETED");
            flipped |= 3;
        }
        if ((4 & value) == 4) {
            list.add("ERROR_DUPLICATE_FLOW");
            flipped |= 4;
        }
        if ((5 & value) == 5) {
            list.add("ERROR_FLOW_LIMIT_REACHED");
            flipped |= 5;
        }
        if ((6 & value) == 6) {
            list.add("ERROR_INTERNAL");
            flipped |= 6;
        }
        if ((7 & value) == 7) {
            list.add("ERROR_INVALID_ARGS");
            flipped |= 7;
        }
        if ((8 & value) == 8) {
            list.add("ERROR_IP_TYPE_MISMATCH");
            flipped |= 8;
        }
        if ((9 & value) == 9) {
            list.add("ERROR_INACTIVITY_TIMEOUT_INVALID");
            flipped |= 9;
        }
        if ((10 & value) == 10) {
            list.add("ERROR_DST_PORT_INVALID");
            flipped |= 10;
        }
        if ((11 & value) == 11) {
            list.add("ERROR_SRC_PORT_INVALID");
            flipped |= 11;
        }
        if ((12 & value) == 12) {
            list.add("ERROR_DST_IP_INVALID");
            flipped |= 12;
        }
        if ((13 & value) == 13) {
            list.add("ERROR_SRC_IP_INVALID");
            flipped |= 13;
        }
        // Bits not covered by any matched constant are appended as hex. For example, 16 gives
        // "FLOW_INACTIVE | 0x10".
        if (value != flipped) {
            list.add("0x" + Long.toHexString(value & (~flipped)));
        }
        return String.join(" | ", list);
    }
}
