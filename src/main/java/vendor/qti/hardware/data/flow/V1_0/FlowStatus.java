/*
 * Long constants for flow states and error codes, with values 0 through 13, and two ways to turn a
 * value into text. toString matches one exact constant and falls back to hex. dumpBitfield treats
 * the value as a set of bit flags and lists every constant whose bits are all set in it. It then
 * appends any bits no listed constant covered as hex.
 */
package vendor.qti.hardware.data.flow.V1_0;

import java.util.ArrayList;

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

    public static final String toString(long value) {
        if (value == FLOW_INACTIVE) {
            return "FLOW_INACTIVE";
        }
        if (value == FLOW_ACTIVE) {
            return "FLOW_ACTIVE";
        }
        if (value == FLOW_INACTIVITY_TIMEOUT) {
            return "FLOW_INACTIVITY_TIMEOUT";
        }
        if (value == FLOW_DELETED) {
            return "FLOW_DELETED";
        }
        if (value == ERROR_DUPLICATE_FLOW) {
            return "ERROR_DUPLICATE_FLOW";
        }
        if (value == ERROR_FLOW_LIMIT_REACHED) {
            return "ERROR_FLOW_LIMIT_REACHED";
        }
        if (value == ERROR_INTERNAL) {
            return "ERROR_INTERNAL";
        }
        if (value == ERROR_INVALID_ARGS) {
            return "ERROR_INVALID_ARGS";
        }
        if (value == ERROR_IP_TYPE_MISMATCH) {
            return "ERROR_IP_TYPE_MISMATCH";
        }
        if (value == ERROR_INACTIVITY_TIMEOUT_INVALID) {
            return "ERROR_INACTIVITY_TIMEOUT_INVALID";
        }
        if (value == ERROR_DST_PORT_INVALID) {
            return "ERROR_DST_PORT_INVALID";
        }
        if (value == ERROR_SRC_PORT_INVALID) {
            return "ERROR_SRC_PORT_INVALID";
        }
        if (value == ERROR_DST_IP_INVALID) {
            return "ERROR_DST_IP_INVALID";
        }
        if (value == ERROR_SRC_IP_INVALID) {
            return "ERROR_SRC_IP_INVALID";
        }
        // Unmatched values print as hex: 14 gives "0xe", and -1 gives "0xffffffffffffffff" because
        // toHexString uses the two's-complement bits.
        return "0x" + Long.toHexString(value);
    }

    public static final String dumpBitfield(long value) {
        long flipped = 0;
        ArrayList<String> list = new ArrayList<>();
        // FLOW_INACTIVE is 0, so it is always listed; dumpBitfield(0) returns just
        // "FLOW_INACTIVE".
        list.add("FLOW_INACTIVE");
        // Each check passes when all bits of the constant are set in value. For value 3,
        // FLOW_ACTIVE (1), FLOW_INACTIVITY_TIMEOUT (2) and FLOW_DELETED (3) all match, and
        // ERROR_DUPLICATE_FLOW (4) does not.
        if ((FLOW_ACTIVE & value) == FLOW_ACTIVE) {
            list.add("FLOW_ACTIVE");
            flipped |= FLOW_ACTIVE;
        }
        if ((FLOW_INACTIVITY_TIMEOUT & value) == FLOW_INACTIVITY_TIMEOUT) {
            list.add("FLOW_INACTIVITY_TIMEOUT");
            flipped |= FLOW_INACTIVITY_TIMEOUT;
        }
        if ((FLOW_DELETED & value) == FLOW_DELETED) {
            list.add("FLOW_DELETED");
            flipped |= FLOW_DELETED;
        }
        if ((ERROR_DUPLICATE_FLOW & value) == ERROR_DUPLICATE_FLOW) {
            list.add("ERROR_DUPLICATE_FLOW");
            flipped |= ERROR_DUPLICATE_FLOW;
        }
        if ((ERROR_FLOW_LIMIT_REACHED & value) == ERROR_FLOW_LIMIT_REACHED) {
            list.add("ERROR_FLOW_LIMIT_REACHED");
            flipped |= ERROR_FLOW_LIMIT_REACHED;
        }
        if ((ERROR_INTERNAL & value) == ERROR_INTERNAL) {
            list.add("ERROR_INTERNAL");
            flipped |= ERROR_INTERNAL;
        }
        if ((ERROR_INVALID_ARGS & value) == ERROR_INVALID_ARGS) {
            list.add("ERROR_INVALID_ARGS");
            flipped |= ERROR_INVALID_ARGS;
        }
        if ((ERROR_IP_TYPE_MISMATCH & value) == ERROR_IP_TYPE_MISMATCH) {
            list.add("ERROR_IP_TYPE_MISMATCH");
            flipped |= ERROR_IP_TYPE_MISMATCH;
        }
        if ((ERROR_INACTIVITY_TIMEOUT_INVALID & value) == ERROR_INACTIVITY_TIMEOUT_INVALID) {
            list.add("ERROR_INACTIVITY_TIMEOUT_INVALID");
            flipped |= ERROR_INACTIVITY_TIMEOUT_INVALID;
        }
        if ((ERROR_DST_PORT_INVALID & value) == ERROR_DST_PORT_INVALID) {
            list.add("ERROR_DST_PORT_INVALID");
            flipped |= ERROR_DST_PORT_INVALID;
        }
        if ((ERROR_SRC_PORT_INVALID & value) == ERROR_SRC_PORT_INVALID) {
            list.add("ERROR_SRC_PORT_INVALID");
            flipped |= ERROR_SRC_PORT_INVALID;
        }
        if ((ERROR_DST_IP_INVALID & value) == ERROR_DST_IP_INVALID) {
            list.add("ERROR_DST_IP_INVALID");
            flipped |= ERROR_DST_IP_INVALID;
        }
        if ((ERROR_SRC_IP_INVALID & value) == ERROR_SRC_IP_INVALID) {
            list.add("ERROR_SRC_IP_INVALID");
            flipped |= ERROR_SRC_IP_INVALID;
        }
        // Bits not covered by any matched constant are shown as hex. For value 16 nothing matches,
        // flipped stays 0, and the result is "FLOW_INACTIVE | 0x10".
        if (value != flipped) {
            list.add("0x" + Long.toHexString(value & (~flipped)));
        }
        // Names are joined in the order they were checked, which is the order of the if statements
        // above, not numeric order.
        return String.join(" | ", list);
    }
}
