/*
 * Lacks the generated struct's field-wise equals, hashCode and toString, so two copies with equal
 * fields still compare unequal.
 */
package vendor.qti.hardware.data.cne.internal.server.V1_2;

/*
 * Stand-in for the vendor HIDL struct AppStats of this package: the real class is generated from
 * the vendor's .hal files and cannot be had here. Only the fields the service uses.
 */
public final class AppStats {
    public String packageName = new String();
    public long timestamp;
    public long rxBytes;
    public long txBytes;
    public boolean isFg;
}
