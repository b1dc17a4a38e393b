/*
 * Mutable snapshot of one radio access network: its type and subtype, connection state, IPv4 and
 * IPv6 addresses with their interface names, network handle, slot and validation flag. Fields are
 * filled one at a time through setters or in bulk from LinkProperties, and the string setters
 * ignore null so earlier values survive. Type constants mix small numbers for mobile kinds with
 * 0xFD to 0xFF for TYPE_ANY, TYPE_NONE and TYPE_INVALID. A new instance starts with TYPE_INVALID,
 * UNKNOWN state, empty strings, handle -1 and SLOT_UNSPECIFIED.
 */
package com.qualcomm.qti.cne.relay;

import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Collection;

public class RatInfo {

    public static final int SLOT_MAX_IDX = 3;
    public static final int SLOT_THIRD_IDX = 3;
    public static final int SLOT_SECOND_IDX = 2;
    public static final int SLOT_FIRST_IDX = 1;
    public static final int SLOT_UNSPECIFIED = 0;

    public static final int TYPE_INVALID = 0xFF;
    public static final int TYPE_NONE = 0xFE;
    public static final int TYPE_ANY = 0xFD;
    public static final int TYPE_WLAN_P2P = 101;
    public static final int TYPE_WLAN_SOFTAP = 100;
    public static final int TYPE_WWAN_RCS = 5;
    public static final int TYPE_WWAN_EIMS= 6;
    public static final int TYPE_MOBILE_EMERGENCY = 15;
    // Mobile network w/ apn type value IMS.
    public static final int TYPE_MOBILE_IMS = 11;
    // SUBTYPE of TYPE_WIFI
    public static final int SUBTYPE_WLAN_B = 100;
    public static final int SUBTYPE_WLAN_G = 101;

    public static final String NETWORK_STATE_UNKNOWN = "UNKNOWN";
    public static final String NETWORK_STATE_CONNECTING = "CONNECTING";
    public static final String NETWORK_STATE_CONNECTED = "CONNECTED";
    public static final String NETWORK_STATE_SUSPENDED = "SUSPENDED";
    public static final String NETWORK_STATE_DISCONNECTING = "DISCONNECTING";
    public static final String NETWORK_STATE_DISCONNECTED = "DISCONNECTED";

    public static final String CLAT_INTERFACE_NAME = "clat4";

    // CND network type for IWLAN
    public static final int TYPE_IWLAN = 102;

    private String ipAddrV4 = "";
    private String ipAddrV6 = "";
    private String ifNameV4 = "";
    private String ifNameV6 = "";
    /**
     * -1 means no network handle; reset restores it.
     */
    private long netHdl = -1;
    private int slotIdx = SLOT_UNSPECIFIED;

    /**
     * Protected so subclasses can set it directly; DefaultNetworkInfoRelay stores transport values
     * such as 0 or 1 here, not only the TYPE_* constants.
     */
    protected int networkType = TYPE_INVALID;
    private NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;

    protected int subType = 0;//Cellular=0, WLAN_B = 100, WLAN_G = 101

    /**
     * Package-private, so classes in this package can set it directly as well as through
     * setAndroidValidated.
     */
    boolean isAndroidValidated = false;

    public RatInfo() {
    }

    /**
     * Clears only addresses, interfaces, handle and slot; type, subtype, state and the validation
     * flag keep their values, so a fully fresh record needs those set separately.
     */
    public void reset() {
        ipAddrV4 = "";
        ipAddrV6 = "";
        ifNameV4 = "";
        ifNameV6 = "";
        netHdl = -1;
        slotIdx = SLOT_UNSPECIFIED;
    }

    public void setNetHandle(long netHdl) {
        this.netHdl = netHdl;
    }

    public long getNetHandle() {
        return this.netHdl;
    }

    public void setNetworkState(NetworkInfo.State netState) {
        networkState = netState;
    }

    /**
     * Maps the NETWORK_STATE_* names onto NetworkInfo.State; any other text, such as lower-case
     * "connected", falls to UNKNOWN, while a null string throws NullPointerException from the
     * switch.
     */
    public void setNetworkState(String state) {
        switch(state) {
        case NETWORK_STATE_UNKNOWN:
            networkState = NetworkInfo.State.UNKNOWN;
            break;
        case NETWORK_STATE_CONNECTING:
            networkState = NetworkInfo.State.CONNECTING;
            break;
        case NETWORK_STATE_CONNECTED:
            networkState = NetworkInfo.State.CONNECTED;
            break;
        case NETWORK_STATE_SUSPENDED:
            networkState = NetworkInfo.State.SUSPENDED;
            break;
        case NETWORK_STATE_DISCONNECTING:
            networkState = NetworkInfo.State.DISCONNECTING;
            break;
        case NETWORK_STATE_DISCONNECTED:
            networkState = NetworkInfo.State.DISCONNECTED;
            break;
        default:
            networkState = NetworkInfo.State.UNKNOWN;
            break;
        }
    }

    public NetworkInfo.State getNetworkState() {
        return networkState;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }
    public int getSubType() {
        return subType;
    }

    public void setNetworkType(int netType) {
        networkType = netType;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setIPv4Address(String ipV4Addr) {
        if (ipV4Addr != null) {
            this.ipAddrV4 = ipV4Addr;
        }
    }

    public String getIPv4Address() {
        return ipAddrV4;
    }

    public void setIPv6Address(String ipV6Addr) {
        if (ipV6Addr != null) {
            this.ipAddrV6 = ipV6Addr;
        }
    }

    public String getIPv6Address() {
        return ipAddrV6;
    }

    public void setIPv4Iface(String ipV4Iface) {
        if (ipV4Iface != null) {
            this.ifNameV4 = ipV4Iface;
        }
    }

    public String getIPv4Iface() {
        return ifNameV4;
    }

    public void setIPv6Iface(String ipV6Iface) {
        if (ipV6Iface != null) {
            this.ifNameV6 = ipV6Iface;
        }
    }

    public String getIPv6Iface() {
        return ifNameV6;
    }

    public void setSlotIdx(int slot) {
        this.slotIdx = slot;
    }

    public int getSlotIdx() {
        return slotIdx;
    }

    /**
     * Accepts 0 to SLOT_MAX_IDX - 1: 0, 1 and 2 pass, while -1 and 3 return false;
     * SLOT_UNSPECIFIED (0) counts as valid.
     */
    public static boolean isSlotIdValid(int slotId) {
        if (slotId >= 0 && slotId < SLOT_MAX_IDX) {
            return true;
        }
        return false;
    }

    public boolean getAndroidValidated() {
        return isAndroidValidated;
    }

    public void setAndroidValidated(boolean isValidated) {
        isAndroidValidated = isValidated;
    }

    /**
     * Null input leaves the record untouched; nothing is cleared here, so a family absent from lp
     * keeps whatever value it had.
     */
    public void setLinkProperties(LinkProperties lp) {
        if (lp == null) {
            return;
        }

        Collection<LinkAddress> addresses = lp.getLinkAddresses();
        for (LinkAddress addr : addresses) {
            InetAddress address = addr.getAddress();
            if (address instanceof Inet4Address) {
                if (address.isLinkLocalAddress() || address.isLoopbackAddress()) {
                    //skip link local and loopback addrs
                } else {
                    setIPv4Iface(lp.getInterfaceName());
                    setIPv4Address(address.getHostAddress());
                }
            } else if (address instanceof Inet6Address) {
                if (address.isLinkLocalAddress() || address.isLoopbackAddress()) {
                    //skip link local and loopback addrs
                } else {
                    setIPv6Iface(lp.getInterfaceName());
                    setIPv6Address(address.getHostAddress());
                }
            }
        }
    }

    //Override the toString method for convenience
    public String toString() {
        // Lists every field, including those reset leaves alone.
        return "[RatInfo]: " + "networkType = " + networkType + " subType = " +
        subType + " networkState = " + networkState + " netHdl = " + netHdl +
        " ipAddrV4 = " + ipAddrV4 + " ipAddrV6 = " + ipAddrV6 +
        " ifNameV4 = " + ifNameV4 + " ifNameV6 = " + ifNameV6 +
        " slotIdx = " + slotIdx + " isAndroidValidated = " + isAndroidValidated;
    }
}
