/*
 * Names the protocol values. toString matches one exact value, while dumpBitfield decomposes a
 * value by masks into " | "-joined names.
 */
package vendor.qti.latency.V2_2;

import java.util.ArrayList;

public final class Protocol {
    public static final long NONE = 0L;
    public static final long TCP = 1L;
    public static final long TCPUDP = 3L;
    public static final long UDP = 2L;

    /**
     * This is an exact lookup, so 3 gives just "TCPUDP", even though dumpBitfield expands 3 into
     * several names.
     */
    public static final String toString(long o) {
        if (o == NONE) {
            return "NONE";
        }
        if (o == TCP) {
            return "TCP";
        }
        if (o == UDP) {
            return "UDP";
        }
        if (o == TCPUDP) {
            return "TCPUDP";
        }
        return "0x" + Long.toHexString(o);
    }

    /**
     * TCPUDP (3) is the union of the TCP and UDP bits, so it matches whenever both are set.
     * Tracing 3 gives "NONE | TCP | UDP | TCPUDP". NONE is always listed because it is zero.
     */
    public static final String dumpBitfield(long o) {
        long pending = 0;
        ArrayList<String> list = new ArrayList<>();
        list.add("NONE");
        if ((TCP & o) == TCP) {
            list.add("TCP");
            pending |= TCP;
        }
        if ((UDP & o) == UDP) {
            list.add("UDP");
            pending |= UDP;
        }
        if ((TCPUDP & o) == TCPUDP) {
            list.add("TCPUDP");
            pending |= TCPUDP;
        }
        // Bits that none of the constants cover are appended in hex, so 8 gives "NONE | 0x8".
        if (o != pending) {
            list.add("0x" + Long.toHexString((~pending) & o));
        }
        return String.join(" | ", list);
    }
}
