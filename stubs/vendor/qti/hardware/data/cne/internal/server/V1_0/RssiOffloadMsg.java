/*
 * Lacks the generated struct's field-wise equals, hashCode and toString, so two copies with equal
 * fields still compare unequal.
 */
package vendor.qti.hardware.data.cne.internal.server.V1_0;

/*
 * Stand-in for the vendor HIDL struct RssiOffloadMsg of this package: the real class is generated from
 * the vendor's .hal files and cannot be had here. Only the fields the service uses.
 */
public final class RssiOffloadMsg {
    public String profileName = new String();
    public String operatorName = new String();
    public int rssiHigh;
    public int rssiLow;
}
