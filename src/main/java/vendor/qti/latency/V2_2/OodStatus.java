package vendor.qti.latency.V2_2;

import java.util.ArrayList;

/**
 * Three-state setting whose 0 value is UNSPECIFIED. The values are plain integers, not flags.
 */
public final class OodStatus {
    public static final long DISABLED = 2L /* 0x2L */;
    public static final long ENABLED = 1L /* 0x1L */;
    public static final long UNSPECIFIED = 0L /* 0x0L */;

    public static final String toString(long o) {
        if (o == 0) {
            return "UNSPECIFIED";
        }
        if (o == 1) {
            return "ENABLED";
        }
        if (o == 2) {
            return "DISABLED";
        }
        return "0x" + Long.toHexString(o);
    }

    /**
     * "UNSPECIFIED" always heads the list. An input of 3 names both ENABLED and DISABLED, and
     * higher bits follow in hex.
     */
    public static final String dumpBitfield(long o) {
        long pending = 0;
        ArrayList<String> list = new ArrayList<>();
        list.add("UNSPECIFIED");
        if ((1 & o) == 1) {
            list.add("ENABLED");
            pending |= 1;
        }
        if ((2 & o) == 2) {
            list.add("DISABLED");
            pending |= 2;
        }
        if (o != pending) {
            list.add("0x" + Long.toHexString((~pending) & o));
        }
        return String.join(" | ", list);
    }
}
