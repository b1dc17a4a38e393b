/*
 * Lacks the generated struct's field-wise equals, hashCode and toString, so two copies with equal
 * fields still compare unequal.
 */
package vendor.qti.hardware.data.cne.internal.server.V1_0;

/*
 * Stand-in for the vendor HIDL struct NatKeepAliveRequestMsg of this package: the real class is generated from
 * the vendor's .hal files and cannot be had here. Only the fields the service uses.
 */
public final class NatKeepAliveRequestMsg {
    public int timer;
    public int srcPort;
    public int destPort;
    public String destIp = new String();
    public int modemSubsInfo;
}
