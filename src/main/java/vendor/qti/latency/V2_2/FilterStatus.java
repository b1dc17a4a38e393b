package vendor.qti.latency.V2_2;

import java.util.ArrayList;

/**
 * Filter outcomes: 0 to 3 are lifecycle states and 4 to 13 are errors. Each value is a plain
 * integer, not a flag bit.
 */
public final class FilterStatus {
    public static final long ERROR_DST_IP_INVALID = 12L /* 0xcL */;
    public static final long ERROR_DST_PORT_INVALID = 10L /* 0xaL */;
    public static final long ERROR_DUPLICATE_FILTER = 4L /* 0x4L */;
    public static final long ERROR_FILTER_LIMIT_REACHED = 5L /* 0x5L */;
    public static final long ERROR_INACTIVITY_TIMEOUT_INVALID = 9L /* 0x9L */;
    public static final long ERROR_INTERNAL = 6L /* 0x6L */;
    public static final long ERROR_INVALID_ARGS = 7L /* 0x7L */;
    public static final long ERROR_IP_TYPE_MISMATCH = 8L /* 0x8L */;
    public static final long ERROR_SRC_IP_INVALID = 13L /* 0xdL */;
    public static final long ERROR_SRC_PORT_INVALID = 11L /* 0xbL */;
    public static final long FILTER_ACTIVE = 1L /* 0x1L */;
    public static final long FILTER_DELETED = 3L /* 0x3L */;
    public static final long FILTER_INACTIVE = 0L /* 0x0L */;
    public static final long FILTER_INACTIVITY_TIMEOUT = 2L /* 0x2L */;

    /**
     * Values outside 0 to 13 fall back to "0x" plus hex digits, e.g. 14 gives "0xe".
     */
    public static final String toString(long o) {
        if (o == 0) {
            return "FILTER_INACTIVE";
        }
        if (o == 1) {
            return "FILTER_ACTIVE";
        }
        if (o == 2) {
            return "FILTER_INACTIVITY_TIMEOUT";
        }
        if (o == 3) {
            return "FILTER_DELETED";
        }
        if (o == 4) {
            return "ERROR_DUPLICATE_FILTER";
        }
        if (o == 5) {
            return "ERROR_FILTER_LIMIT_REACHED";
        }
        if (o == 6) {
            return "ERROR_INTERNAL";
        }
        if (o == 7) {
            return "ERROR_INVALID_ARGS";
        }
        if (o == 8) {
            return "ERROR_IP_TYPE_MISMATCH";
        }
        if (o == 9) {
            return "ERROR_INACTIVITY_TIMEOUT_INVALID";
        }
        if (o == 10) {
            return "ERROR_DST_PORT_INVALID";
        }
        if (o == 11) {
            return "ERROR_SRC_PORT_INVALID";
        }
        if (o == 12) {
            return "ERROR_DST_IP_INVALID";
        }
        if (o == 13) {
            return "ERROR_SRC_IP_INVALID";
        }
        return "0x" + Long.toHexString(o);
    }

    /**
     * The codes are consecutive integers, so one input matches every code whose bits it contains.
     * For example, 5 lists FILTER_ACTIVE, ERROR_DUPLICATE_FILTER and ERROR_FILTER_LIMIT_REACHED
     * after the leading FILTER_INACTIVE.
     */
    public static final String dumpBitfield(long o) {
        long pending = 0;
        ArrayList<String> list = new ArrayList<>();
        list.add("FILTER_INACTIVE");
        if ((1 & o) == 1) {
            list.add("FILTER_ACTIVE");
            pending |= 1;
        }
        if ((2 & o) == 2) {
            list.add("FILTER_INACTIVITY_TIMEOUT");
            pending |= 2;
        }
        if ((3 & o) == 3) {
            list.add("FILTER_DELETED");
            pending |= 3;
        }
        if ((4 & o) == 4) {
            list.add("ERROR_DUPLICATE_FILTER");
            pending |= 4;
        }
        if ((5 & o) == 5) {
            list.add("ERROR_FILTER_LIMIT_REACHED");
            pending |= 5;
        }
        if ((6 & o) == 6) {
            list.add("ERROR_INTERNAL");
            pending |= 6;
        }
        if ((7 & o) == 7) {
            list.add("ERROR_INVALID_ARGS");
            pending |= 7;
        }
        if ((8 & o) == 8) {
            list.add("ERROR_IP_TYPE_MISMATCH");
            pending |= 8;
        }
        if ((9 & o) == 9) {
            list.add("ERROR_INACTIVITY_TIMEOUT_INVALID");
            pending |= 9;
        }
        if ((10 & o) == 10) {
            list.add("ERROR_DST_PORT_INVALID");
            pending |= 10;
        }
        if ((11 & o) == 11) {
            list.add("ERROR_SRC_PORT_INVALID");
            pending |= 11;
        }
        if ((12 & o) == 12) {
            list.add("ERROR_DST_IP_INVALID");
            pending |= 12;
        }
        if ((13 & o) == 13) {
            list.add("ERROR_SRC_IP_INVALID");
            pending |= 13;
        }
        // Codes 1, 2, 4 and 8 together cover all four low bits, so only bits above 0xf can remain
        // here, e.g. 0x10 appends "0x10".
        if (o != pending) {
            list.add("0x" + Long.toHexString((~pending) & o));
        }
        return String.join(" | ", list);
    }
}
