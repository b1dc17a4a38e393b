package vendor.qti.latency.V2_2;

import java.util.ArrayList;

/**
 * Plain integer codes, not flags. toString names 0 to 4 and prints any other value as hex.
 */
public final class StatusCode {
    public static final long CALLBACK_NOT_SET = 4L /* 0x4L */;
    public static final long INVALID_ARGUMENTS = 1L /* 0x1L */;
    public static final long INVALID_STATE = 3L /* 0x3L */;
    public static final long OK = 0L /* 0x0L */;
    public static final long SET_ERROR = 2L /* 0x2L */;

    public static final String toString(long o) {
        if (o == 0) {
            return "OK";
        }
        if (o == 1) {
            return "INVALID_ARGUMENTS";
        }
        if (o == 2) {
            return "SET_ERROR";
        }
        if (o == 3) {
            return "INVALID_STATE";
        }
        if (o == 4) {
            return "CALLBACK_NOT_SET";
        }
        return "0x" + Long.toHexString(o);
    }

    /**
     * Because 3 overlaps 1 and 2, an input of 7 lists INVALID_ARGUMENTS, SET_ERROR, INVALID_STATE
     * and CALLBACK_NOT_SET after "OK", with nothing left over.
     */
    public static final String dumpBitfield(long o) {
        long pending = 0;
        ArrayList<String> list = new ArrayList<>();
        list.add("OK");
        if ((1 & o) == 1) {
            list.add("INVALID_ARGUMENTS");
            pending |= 1;
        }
        if ((2 & o) == 2) {
            list.add("SET_ERROR");
            pending |= 2;
        }
        if ((3 & o) == 3) {
            list.add("INVALID_STATE");
            pending |= 3;
        }
        if ((4 & o) == 4) {
            list.add("CALLBACK_NOT_SET");
            pending |= 4;
        }
        if (o != pending) {
            list.add("0x" + Long.toHexString((~pending) & o));
        }
        return String.join(" | ", list);
    }
}
