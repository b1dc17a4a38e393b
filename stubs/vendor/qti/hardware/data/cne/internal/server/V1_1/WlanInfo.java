/*
 * Lacks the generated struct's field-wise equals, hashCode and toString, so two copies with equal
 * fields still compare unequal.
 */
package vendor.qti.hardware.data.cne.internal.server.V1_1;

import java.util.ArrayList;

/*
 * Stand-in for the vendor HIDL struct WlanInfo of this package: the real class is generated from
 * the vendor's .hal files and cannot be had here. Only the fields the service uses.
 */
public final class WlanInfo {
    public vendor.qti.hardware.data.cne.internal.server.V1_0.RatInfo ratInfo =
            new vendor.qti.hardware.data.cne.internal.server.V1_0.RatInfo();
    public int freqBand;
    public int wifiSwitchState;
    public int rssi;
    public String ssid = new String();
    public String bssid = new String();
    public String countryCode = new String();
    public ArrayList<String> dnsInfo = new ArrayList<String>();
}
