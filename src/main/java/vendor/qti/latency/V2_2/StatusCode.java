/*
 * Turns status code values into names. toString matches exactly one of the five codes, and
 * dumpBitfield lists every code whose bits are all set in the value, with OK always first.
 */
package vendor.qti.latency.V2_2;

import java.util.ArrayList;

public final class StatusCode {
    public static final long CALLBACK_NOT_SET = 4L;
    public static final long INVALID_ARGUMENTS = 1L;
    public static final long INVALID_STATE = 3L;
    public static final long OK = 0L;
    public static final long SET_ERROR = 2L;

    /**
     * Only the values 0 to 4 have names. Any other value, such as 6, falls through to hex as
     * "0x6".
     */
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
        if (o == CALLBACK_NOT_SET) {
            return "CALLBACK_NOT_SET";
        }
        return "0x" + Long.toHexString(o);
    }

    /**
     * Codes are checked by mask, so codes that share bits can all match. Tracing 7:
     * INVALID_ARGUMENTS 1, SET_ERROR 2, INVALID_STATE 3 and CALLBACK_NOT_SET 4 all match, pending
     * becomes 7, and no hex term is added.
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
        if ((CALLBACK_NOT_SET & o) == CALLBACK_NOT_SET) {
            list.add("CALLBACK_NOT_SET");
            pending |= CALLBACK_NOT_SET;
        }
        // Leftover bits outside the low three are shown in hex. For 8, no code matches and the
        // result is "OK | 0x8".
        if (o != pending) {
            list.add("0x" + Long.toHexString((~pending) & o));
        }
        return String.join(" | ", list);
    }
}
