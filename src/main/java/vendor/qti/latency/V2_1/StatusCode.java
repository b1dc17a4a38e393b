/*
 * Turns status code values into readable text. toString names one exact code. dumpBitfield treats
 * the value as a set of bit flags and joins every matching name with " | ".
 */
package vendor.qti.latency.V2_1;

import java.util.ArrayList;

public final class StatusCode {
    public static final long INVALID_ARGUMENTS = 1L;
    public static final long INVALID_STATE = 3L;
    public static final long OK = 0L;
    public static final long SET_ERROR = 2L;

    public static final String toString(long o) {
        if (o == OK) {
            return "OK";
        }
        if (o == INVALID_ARGUMENTS) {
            return "INVALID_ARGUMENTS";
        }
        if (o == SET_ERROR) {
            return "SET_ERROR";
        }
        if (o == INVALID_STATE) {
            return "INVALID_STATE";
        }
        // Values that are not one of the four codes are shown in hex, so 5 becomes "0x5".
        return "0x" + Long.toHexString(o);
    }

    /**
     * OK is zero and cannot be tested with a mask, so it is always listed first. INVALID_STATE (3)
     * matches whenever bits 1 and 2 are both set. Tracing 3 gives "OK | INVALID_ARGUMENTS |
     * SET_ERROR | INVALID_STATE".
     */
    public static final String dumpBitfield(long o) {
        long pending = 0;
        ArrayList<String> list = new ArrayList<>();
        list.add("OK");
        if ((INVALID_ARGUMENTS & o) == INVALID_ARGUMENTS) {
            list.add("INVALID_ARGUMENTS");
            pending |= INVALID_ARGUMENTS;
        }
        if ((SET_ERROR & o) == SET_ERROR) {
            list.add("SET_ERROR");
            pending |= SET_ERROR;
        }
        if ((INVALID_STATE & o) == INVALID_STATE) {
            list.add("INVALID_STATE");
            pending |= INVALID_STATE;
        }
        // Bits that no code covers are shown as one hex term. For 12, no code matches, pending
        // stays 0, and the result is "OK | 0xc".
        if (o != pending) {
            list.add("0x" + Long.toHexString((~pending) & o));
        }
        return String.join(" | ", list);
    }
}
