/*
 * Lacks the generated struct's field-wise equals, hashCode and toString, so two copies with equal
 * fields still compare unequal.
 */
package vendor.qti.hardware.data.cne.internal.server.V1_0;

/*
 * Stand-in for the vendor HIDL struct RatInfo of this package: the real class is generated from
 * the vendor's .hal files and cannot be had here. Only the fields the service uses.
 */
public final class RatInfo {
    public int netType;
    public int subType;
    public int networkState;
    public String ipAddr = new String();
    public String ipAddrV6 = new String();
    public String iface = new String();
    public String ifaceV6 = new String();
    public boolean isAndroidValidated;
    public long netHdl;
    public int slot;
}
