/*
 * Names filter status values. The constants run 0 to 13 as plain sequential numbers rather than
 * single bits. toString looks up one exact value, while dumpBitfield decomposes a value by bit
 * masks, so its output lists every constant whose bits are all present.
 */
package vendor.qti.latency.V2_2;

import java.util.ArrayList;

public final class FilterStatus {
    /**
     * Error values share bits with each other and with the FILTER_ states: 13 is 0b1101 and
     * contains the bits of 1, 4, 5, 8, 9 and 12.
     */
    public static final long ERROR_DST_IP_INVALID = 12L;
    public static final long ERROR_DST_PORT_INVALID = 10L;
    public static final long ERROR_DUPLICATE_FILTER = 4L;
    public static final long ERROR_FILTER_LIMIT_REACHED = 5L;
    public static final long ERROR_INACTIVITY_TIMEOUT_INVALID = 9L;
    public static final long ERROR_INTERNAL = 6L;
    public static final long ERROR_INVALID_ARGS = 7L;
    public static final long ERROR_IP_TYPE_MISMATCH = 8L;
    public static final long ERROR_SRC_IP_INVALID = 13L;
    public static final long ERROR_SRC_PORT_INVALID = 11L;
    public static final long FILTER_ACTIVE = 1L;
    public static final long FILTER_DELETED = 3L;
    public static final long FILTER_INACTIVE = 0L;
    public static final long FILTER_INACTIVITY_TIMEOUT = 2L;

    /**
     * This is an exact-value lookup, so only 0 to 13 get a name. Any other value, including a
     * negative one, falls through to hex, so 14 becomes "0xe".
     */
    public static final String toString(long o) {
        if (o == FILTER_INACTIVE) {
            return "FILTER_INACTIVE";
        }
        if (o == FILTER_ACTIVE) {
            return "FILTER_ACTIVE";
        }
        if (o == FILTER_INACTIVITY_TIMEOUT) {
            return "FILTER_INACTIVITY_TIMEOUT";
        }
        if (o == FILTER_DELETED) {
            return "FILTER_DELETED";
        }
        if (o == ERROR_DUPLICATE_FILTER) {
            return "ERROR_DUPLICATE_FILTER";
        }
        if (o == ERROR_FILTER_LIMIT_REACHED) {
            return "ERROR_FILTER_LIMIT_REACHED";
        }
        if (o == ERROR_INTERNAL) {
            return "ERROR_INTERNAL";
        }
        if (o == ERROR_INVALID_ARGS) {
            return "ERROR_INVALID_ARGS";
        }
        if (o == ERROR_IP_TYPE_MISMATCH) {
            return "ERROR_IP_TYPE_MISMATCH";
        }
        if (o == ERROR_INACTIVITY_TIMEOUT_INVALID) {
            return "ERROR_INACTIVITY_TIMEOUT_INVALID";
        }
        if (o == ERROR_DST_PORT_INVALID) {
            return "ERROR_DST_PORT_INVALID";
        }
        if (o == ERROR_SRC_PORT_INVALID) {
            return "ERROR_SRC_PORT_INVALID";
        }
        if (o == ERROR_DST_IP_INVALID) {
            return "ERROR_DST_IP_INVALID";
        }
        if (o == ERROR_SRC_IP_INVALID) {
            return "ERROR_SRC_IP_INVALID";
        }
        return "0x" + Long.toHexString(o);
    }

    /**
     * Each check passes when all of a constant's bits are set in o, so several names can come from
     * one number. Tracing 5 (0b101): FILTER_ACTIVE 1, ERROR_DUPLICATE_FILTER 4 and
     * ERROR_FILTER_LIMIT_REACHED 5 match, while 3, 7 and 13 fail. The result is "FILTER_INACTIVE |
     * FILTER_ACTIVE | ERROR_DUPLICATE_FILTER | ERROR_FILTER_LIMIT_REACHED".
     */
    public static final String dumpBitfield(long o) {
        long pending = 0;
        ArrayList<String> list = new ArrayList<>();
        // FILTER_INACTIVE is zero, so it is added unconditionally, even when o is nonzero.
        list.add("FILTER_INACTIVE");
        if ((FILTER_ACTIVE & o) == FILTER_ACTIVE) {
            list.add("FILTER_ACTIVE");
            pending |= FILTER_ACTIVE;
        }
        if ((FILTER_INACTIVITY_TIMEOUT & o) == FILTER_INACTIVITY_TIMEOUT) {
            list.add("FILTER_INACTIVITY_TIMEOUT");
            pending |= FILTER_INACTIVITY_TIMEOUT;
        }
        if ((FILTER_DELETED & o) == FILTER_DELETED) {
            list.add("FILTER_DELETED");
            pending |= FILTER_DELETED;
        }
        if ((ERROR_DUPLICATE_FILTER & o) == ERROR_DUPLICATE_FILTER) {
            list.add("ERROR_DUPLICATE_FILTER");
            pending |= ERROR_DUPLICATE_FILTER;
        }
        if ((ERROR_FILTER_LIMIT_REACHED & o) == ERROR_FILTER_LIMIT_REACHED) {
            list.add("ERROR_FILTER_LIMIT_REACHED");
            pending |= ERROR_FILTER_LIMIT_REACHED;
        }
        if ((ERROR_INTERNAL & o) == ERROR_INTERNAL) {
            list.add("ERROR_INTERNAL");
            pending |= ERROR_INTERNAL;
        }
        if ((ERROR_INVALID_ARGS & o) == ERROR_INVALID_ARGS) {
            list.add("ERROR_INVALID_ARGS");
            pending |= ERROR_INVALID_ARGS;
        }
        if ((ERROR_IP_TYPE_MISMATCH & o) == ERROR_IP_TYPE_MISMATCH) {
            list.add("ERROR_IP_TYPE_MISMATCH");
            pending |= ERROR_IP_TYPE_MISMATCH;
        }
        if ((ERROR_INACTIVITY_TIMEOUT_INVALID & o) == ERROR_INACTIVITY_TIMEOUT_INVALID) {
            list.add("ERROR_INACTIVITY_TIMEOUT_INVALID");
            pending |= ERROR_INACTIVITY_TIMEOUT_INVALID;
        }
        if ((ERROR_DST_PORT_INVALID & o) == ERROR_DST_PORT_INVALID) {
            list.add("ERROR_DST_PORT_INVALID");
            pending |= ERROR_DST_PORT_INVALID;
        }
        if ((ERROR_SRC_PORT_INVALID & o) == ERROR_SRC_PORT_INVALID) {
            list.add("ERROR_SRC_PORT_INVALID");
            pending |= ERROR_SRC_PORT_INVALID;
        }
        if ((ERROR_DST_IP_INVALID & o) == ERROR_DST_IP_INVALID) {
            list.add("ERROR_DST_IP_INVALID");
            pending |= ERROR_DST_IP_INVALID;
        }
        if ((ERROR_SRC_IP_INVALID & o) == ERROR_SRC_IP_INVALID) {
            list.add("ERROR_SRC_IP_INVALID");
            pending |= ERROR_SRC_IP_INVALID;
        }
        // The constants together cover only the low four bits, so any higher bit is left over. For
        // 17, only FILTER_ACTIVE matches, and the output ends in "0x10".
        if (o != pending) {
            list.add("0x" + Long.toHexString((~pending) & o));
        }
        return String.join(" | ", list);
    }
}
