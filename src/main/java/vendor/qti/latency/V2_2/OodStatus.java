/*
 * Names the three status values. toString matches one value exactly, and dumpBitfield lists every
 * name whose bits are present.
 */
package vendor.qti.latency.V2_2;

import java.util.ArrayList;

public final class OodStatus {
    public static final long DISABLED = 2L;
    public static final long ENABLED = 1L;
    public static final long UNSPECIFIED = 0L;

    public static final String toString(long o) {
        if (o == UNSPECIFIED) {
            return "UNSPECIFIED";
        }
        if (o == ENABLED) {
            return "ENABLED";
        }
        if (o == DISABLED) {
            return "DISABLED";
        }
        return "0x" + Long.toHexString(o);
    }

    /**
     * UNSPECIFIED is zero and is always listed. Tracing 3 gives "UNSPECIFIED | ENABLED |
     * DISABLED", and 4 matches nothing, giving "UNSPECIFIED | 0x4".
     */
    public static final String dumpBitfield(long o) {
        long pending = 0;
        ArrayList<String> list = new ArrayList<>();
        list.add("UNSPECIFIED");
        if ((ENABLED & o) == ENABLED) {
            list.add("ENABLED");
            pending |= ENABLED;
        }
        if ((DISABLED & o) == DISABLED) {
            list.add("DISABLED");
            pending |= DISABLED;
        }
        if (o != pending) {
            list.add("0x" + Long.toHexString((~pending) & o));
        }
        return String.join(" | ", list);
    }
}
