package vendor.qti.latency.V2_2;

import java.util.ArrayList;

/**
 * TCPUDP equals TCP | UDP, so 3 carries both protocol bits.
 */
public final class Protocol {
    public static final long NONE = 0L /* 0x0L */;
    public static final long TCP = 1L /* 0x1L */;
    public static final long TCPUDP = 3L /* 0x3L */;
    public static final long UDP = 2L /* 0x2L */;

    public static final String toString(long o) {
        if (o == 0) {
            return "NONE";
        }
        if (o == 1) {
            return "TCP";
        }
        if (o == 2) {
            return "UDP";
        }
        if (o == 3) {
            return "TCPUDP";
        }
        return "0x" + Long.toHexString(o);
    }

    /**
     * "NONE" always heads the list. An input of 3 lists TCP, UDP and TCPUDP together, and higher
     * bits follow in hex, e.g. 5 gives "NONE | TCP | 0x4".
     */
    public static final String dumpBitfield(long o) {
        long pending = 0;
        ArrayList<String> list = new ArrayList<>();
        list.add("NONE");
        if ((1 & o) == 1) {
            list.add("TCP");
            pending |= 1;
        }
        if ((2 & o) == 2) {
            list.add("UDP");
            pending |= 2;
        }
        if ((3 & o) == 3) {
            list.add("TCPUDP");
            pending |= 3;
        }
        if (o != pending) {
            list.add("0x" + Long.toHexString((~pending) & o));
        }
        return String.join(" | ", list);
    }
}
