/*
 * Lacks the generated struct's field-wise equals, hashCode and toString, so two copies with equal
 * fields still compare unequal.
 */
package vendor.qti.hardware.data.cne.internal.server.V1_0;

/*
 * Stand-in for the vendor HIDL struct WwanInfo of this package: the real class is generated from
 * the vendor's .hal files and cannot be had here. Only the fields the service uses.
 */
public final class WwanInfo {
    public RatInfo ratInfo = new RatInfo();
    public int signalStrength;
    public boolean roaming;
    public String mccMnc = new String();
}
