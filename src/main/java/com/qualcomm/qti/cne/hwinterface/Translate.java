/*
 * Converts values between the app's internal relay and framework types and the vendor CNE server's
 * HIDL structs, in both directions. The nested To class handles outgoing data: small scalar
 * mappers turn one code into the HIDL code or throw IllegalArgumentException, and builder methods
 * create or fill HIDL structs by calling those mappers field by field. The From class maps
 * incoming HIDL integers back to internal codes. Every method is static and there are no fields,
 * so no state is shared between calls; one unknown field value aborts the whole struct build with
 * the exception.
 */
package com.qualcomm.qti.cne.hwinterface;

import android.net.NetworkInfo;

import com.qualcomm.qti.cne.relay.AppStatsInfo;
import com.qualcomm.qti.cne.relay.RatInfo;
import com.qualcomm.qti.cne.relay.WlanStaInfo;

import java.util.ArrayList;
import java.util.List;

import vendor.qti.hardware.data.cne.internal.server.V1_0.DefaultNetwork;
import vendor.qti.hardware.data.cne.internal.server.V1_0.NatKeepAliveResult;
import vendor.qti.hardware.data.cne.internal.server.V1_0.ProfileOverride;
import vendor.qti.hardware.data.cne.internal.server.V1_0.ProfileWlanStatus;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WifiApInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WifiP2pInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WlanConnectionInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WwanInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_1.WlanInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_2.AppStats;

/*==============================================================================
 * Class that exposes translation methods between internal values and HIDL types
 *============================================================================*/

class Translate {
  /**
   * Outgoing direction: internal or framework values become HIDL codes and structs; each mapper
   * rejects anything it does not list rather than passing it through.
   */
  static class To {
    // Internal rat type 11 maps to HIDL 4, 15 maps to 7; the rest keep their value
    public static int ratType(final int in) throws IllegalArgumentException {
      final int ret;
      switch (in) {
        case 0:    ret = 0;    break;
        case 1:    ret = 1;    break;
        case 2:    ret = 2;    break;
        case 3:    ret = 3;    break;
        case 5:    ret = 5;    break;
        case 6:    ret = 6;    break;
        case 11:   ret = 4;    break;
        case 15:   ret = 7;    break;
        case 100:  ret = 100;  break;
        case 101:  ret = 101;  break;
        case 253:  ret = 253;  break;
        case 254:  ret = 254;  break;
        case 255:  ret = 255;  break;
        // The HIDL-only values 4 and 7 are not accepted here, so ratType(4) throws even though 4
        // is a valid result of ratType(11).
        default: throw new IllegalArgumentException("Unknown RatType:" + in);
      }
      return ret;
    }

    /**
     * Every accepted value comes back unchanged, so this only validates: codes 0 to 18, 20, 100
     * and 101 pass, while 19 or 21 throws.
     */
    public static int ratSubType(final int in) throws IllegalArgumentException {
      final int ret;
      switch (in) {
        case 0:    ret = 0;    break;
        case 1:    ret = 1;    break;
        case 2:    ret = 2;    break;
        case 3:    ret = 3;    break;
        case 4:    ret = 4;    break;
        case 5:    ret = 5;    break;
        case 6:    ret = 6;    break;
        case 7:    ret = 7;    break;
        case 8:    ret = 8;    break;
        case 9:    ret = 9;    break;
        case 10:   ret = 10;   break;
        case 11:   ret = 11;   break;
        case 12:   ret = 12;   break;
        case 13:   ret = 13;   break;
        case 14:   ret = 14;   break;
        case 15:   ret = 15;   break;
        case 16:   ret = 16;   break;
        case 17:   ret = 17;   break;
        case 18:   ret = 18;   break;
        case 20:   ret = 20;   break;
        case 100:  ret = 100;  break;
        case 101:  ret = 101;  break;
        default: throw new IllegalArgumentException("Unknown RatSubtype: " + in);
      }
      return ret;
    }

    /**
     * Maps the framework enum to 0..5 in the listed order, e.g. DISCONNECTED gives 4; the default
     * branch is reached only for a constant not listed, and a null state fails in the switch with
     * NullPointerException before any branch.
     */
    public static int networkState(final NetworkInfo.State in) throws IllegalArgumentException {
      final int ret;
      switch (in) {
        case CONNECTING:    ret = 0; break;
        case CONNECTED:     ret = 1; break;
        case SUSPENDED:     ret = 2; break;
        case DISCONNECTING: ret = 3; break;
        case DISCONNECTED:  ret = 4; break;
        case UNKNOWN:       ret = 5; break;
        default: throw new IllegalArgumentException("Unknown NetworkInfo.State: " + in + "... is this APK built to run on this Android version?");
      }
      return ret;
    }

    /**
     * Accepts slot indexes 0 to 3 unchanged; anything else, including negative values, throws.
     */
    public static int slotType(final int in) throws IllegalArgumentException {
      final int ret;
      switch (in) {
        case 0: ret = 0; break;
        case 1: ret = 1; break;
        case 2: ret = 2; break;
        case 3: ret = 3; break;
        default: throw new IllegalArgumentException("Slot Index Out of Bounds: " + in);
      }
      return ret;
    }

    /**
     * Fills a struct the caller supplies, which lets wlanInfo and wwanInfo write into their
     * embedded ratInfo; fields are set in order, so a throw from ratSubType leaves netType already
     * written and the rest untouched.
     */
    public static void ratInfo(final RatInfo in, vendor.qti.hardware.data.cne.internal.server.V1_0.RatInfo ret) throws IllegalArgumentException {
      ret.netType              = ratType(in.getNetworkType());
      ret.subType              = ratSubType(in.getSubType());
      ret.networkState         = networkState(in.getNetworkState());
      ret.ipAddr               = in.getIPv4Address();
      ret.ipAddrV6             = in.getIPv6Address();
      ret.iface                = in.getIPv4Iface();
      ret.ifaceV6              = in.getIPv6Iface();
      ret.isAndroidValidated   = in.getAndroidValidated();
      ret.netHdl               = in.getNetHandle();
      ret.slot                 = slotType(in.getSlotIdx());
    }

    /**
     * Only the two listed bring-up results have HIDL codes; any other constant throws.
     */
    public static int NetRequestStatus(final NativeConnector.RatBringupResult in) throws IllegalArgumentException {
      final int ret;
      switch (in) {
        case SUCCESS:                  ret = 0; break;
        case FAILED_SUB_INFO_NOT_READY:ret = 1; break;
        default: throw new IllegalArgumentException("Unknown RatBringupResult: " + in + "... did you forget to update Translate alongside NativeConnector?");
      }
      return ret;
    }

    /**
     * Convenience overload that allocates a fresh struct and delegates to the filling variant
     * above.
     */
    public static vendor.qti.hardware.data.cne.internal.server.V1_0.RatInfo ratInfo(RatInfo in) throws IllegalArgumentException {
      vendor.qti.hardware.data.cne.internal.server.V1_0.RatInfo ret = new vendor.qti.hardware.data.cne.internal.server.V1_0.RatInfo();
      ratInfo(in, ret);
      return ret;
    }

    /**
     * Bands map to 0, 1 and 2 in ascending frequency order; a null band throws
     * NullPointerException from the switch.
     */
    public static int freqBand(final WlanStaInfo.FreqBand in) {
      final int ret;
      switch (in) {
        case _2GHz: ret = 0; break;
        case _5GHz: ret = 1; break;
        case _6GHz: ret = 2; break;
        default: throw new IllegalArgumentException("Unknown FreqBand: " + in + "... did you forget to update Translate alongside CndConnector?");
      }
      return ret;
    }

    // 0 and 3 map to switched off (1), 1 and 2 map to switched on (2)
    public static int wifiSwitchState(final int in){
      final int ret;
      switch(in){
        case 0:
        case 3:
          ret = 1;
          break;
        case 1:
        case 2:
          ret = 2;
          break;
        // Values other than 0 to 3, for example 4 or -1, are rejected.
        default:
          throw new IllegalArgumentException("Unknown wifiSwitchState: " + in);
      }
      return ret;
    }

    /**
     * Appends each entry of in to ret in order without clearing ret first, so existing entries and
     * duplicates are kept; a null in list throws NullPointerException from the loop.
     */
    public static void dnsInfo(ArrayList<String> ret, List<String> in){
      for (String out: in){
        ret.add(out);
      }
    }

    /**
     * A WlanStaInfo is passed where a RatInfo is expected, so the shared RAT fields come from
     * ratInfo and only the Wi-Fi specific fields are set here; the DNS list is appended last.
     */
    public static WlanInfo wlanInfo(WlanStaInfo in) throws IllegalArgumentException {
      WlanInfo ret    = new WlanInfo();
      ratInfo(in, ret.ratInfo);
      ret.freqBand        = freqBand(in.getFreq());
      ret.wifiSwitchState = wifiSwitchState(in.getWiFiSwitchState());
      ret.rssi            = in.getRssi();
      ret.ssid            = in.getSsid();
      ret.bssid           = in.getBssid();
      ret.countryCode     = in.getCountryCode();

      dnsInfo(ret.dnsInfo, in.getDnsAddrs());
      return ret;
    }

    public static WwanInfo wwanInfo(com.qualcomm.qti.cne.relay.WwanInfo in) throws IllegalArgumentException {
      WwanInfo ret     = new WwanInfo();
      ratInfo(in, ret.ratInfo);
      ret.signalStrength = in.getSignalStrength();
      // The integer roaming flag becomes a boolean: 0 gives false and any other value, such as 2
      // or -1, gives true.
      ret.roaming        = (in.getRoaming() != 0);
      ret.mccMnc         = in.getMccMnc();
      return ret;
    }

    /**
     * Builds one AppStats per input entry in the same order; an empty input list yields an empty
     * result list.
     */
    public static ArrayList<AppStats> appStats(ArrayList<AppStatsInfo> in) throws IllegalArgumentException {
      ArrayList<AppStats> ret = new ArrayList<>();
      for (AppStatsInfo info : in) {
        AppStats e = new AppStats();
        e.packageName = info.getPackageName();
        e.timestamp   = info.getTimestamp();
        e.rxBytes     = info.getRxBytes();
        e.txBytes     = info.getTxBytes();
        e.isFg        = info.getIsFg();
        ret.add(e);
      }
      return ret;
    }

    // Valid soft AP states are 10..14 and pass through unchanged
    public static int wifiApState(int in) throws IllegalArgumentException {
      final int ret;
      switch (in) {
        case 10:
            // fall-through
        case 11:
            // fall-through
        case 12:
            // fall-through
        case 13:
            // fall-through
        case 14:
          ret = in;
          break;
        default:
          throw new IllegalArgumentException("WIFI_AP_STATE is out of bounds: " + in);
      }
      return ret;
    }

    /**
     * Both states are validated separately, so wifiApInfo(13, 9) throws for the previous state
     * even though the current one is valid.
     */
    public static WifiApInfo wifiApInfo(int curr, int prev) throws IllegalArgumentException {
      WifiApInfo ret = new WifiApInfo();
      ret.currState  = wifiApState(curr);
      ret.prevState  = wifiApState(prev);
      return ret;
    }

    //wifiP2pState values are NetworkInfo.State ordinals
    public static int wifiP2pState(int in) throws IllegalArgumentException {
      final int ret;
      if ((in == NetworkInfo.State.CONNECTING.ordinal())    ||
          (in == NetworkInfo.State.CONNECTED.ordinal())     ||
          (in == NetworkInfo.State.SUSPENDED.ordinal())     ||
          (in == NetworkInfo.State.DISCONNECTING.ordinal()) ||
          (in == NetworkInfo.State.DISCONNECTED.ordinal())  ||
          (in == NetworkInfo.State.UNKNOWN.ordinal())) {
        ret = in;
      } else {
        throw new IllegalArgumentException("WIFI_P2P_STATE is out of bounds: " + in);
      }
      return ret;
    }
    /**
     * Wraps the validated current P2P state in a new struct; no previous state is recorded.
     */
    public static WifiP2pInfo wifiP2pInfo(int curr) throws IllegalArgumentException {
      WifiP2pInfo ret = new WifiP2pInfo();
      ret.currState   = wifiP2pState(curr);
      return ret;
    }

    // 3 = IPv4 and IPv6, 1 = IPv4, 2 = IPv6, 0 = neither
    public static int IPFamily(boolean v4, boolean v6) {
      // The combined case must be tested first; otherwise the v4 branch would catch (true, true)
      // and return 1 instead of 3.
      if (v4 && v6) {
        return 3;
      } else if (v4) {
        return 1;
      } else if (v6) {
        return 2;
      } else {
        return 0;
      }
    }

    /**
     * For example (true, false, true) yields family 1 with isAndroidValidated true.
     */
    public static WlanConnectionInfo WlanConnectionInfo(boolean v4Connected, boolean v6Connected, boolean isAndroidValidated) {
      WlanConnectionInfo ret = new WlanConnectionInfo();
      ret.family             = IPFamily(v4Connected, v6Connected);
      ret.isAndroidValidated = isAndroidValidated;
      return ret;
    }

    /**
     * Reuses the outgoing RAT mapping, so internal network 11 is sent as 4 and an unknown code
     * throws.
     */
    public static DefaultNetwork defaultNetwork(int in) throws IllegalArgumentException {
      DefaultNetwork ret = new DefaultNetwork();
      ret.network        = ratType(in);
      return ret;
    }

    /**
     * The override flag is copied as given, with no range check.
     */
    public static ProfileOverride profileOverride(int in) throws IllegalArgumentException {
      ProfileOverride ret = new ProfileOverride();
      ret.isOverrideSet   = in;
      return ret;
    }

    /**
     * The HIDL codes are not contiguous: the connection reasons take 0 to 2 and the two concluded
     * reasons take 10 and 12; any other constant throws.
     */
    public static int wqeResultReason(final NativeConnector.WQEResultReason in) throws IllegalArgumentException {
      final int ret;
      switch (in) {
        case WLAN_UNKNOWN:                  ret = 0; break;
        case WLAN_CONNECTED:                ret = 1; break;
        case WLAN_DISCONNECTED:             ret = 2; break;
        case CONCLUDED_CQE_FAILED_RSSI:     ret = 10; break;
        case CONCLUDED_CQE_FAILED_INCONCLUSIVE: ret = 12; break;
        default: throw new IllegalArgumentException("Unknown WQEResultReason: " + in + "... did you forget to update Translate alongside CndConnector?");
      }
      return ret;
    }

    /**
     * The profile id is passed through; status and reason are mapped, and either mapping can throw
     * before the struct is returned.
     */
    public static ProfileWlanStatus profileWlanStatus(String id, NetworkInfo.State status, NativeConnector.WQEResultReason reason) throws IllegalArgumentException {
      ProfileWlanStatus ret      = new ProfileWlanStatus();
      ret.profile                = id;
      ret.connectionStatus       = networkState(status);
      ret.reason                 = wqeResultReason(reason);
      return ret;
    }

    public static NatKeepAliveResult natKeepAliveResult(int subsInfo, boolean success, int result) throws IllegalArgumentException {
      // Only the combination of success with a nonzero result is rejected, e.g. (1, true, 5)
      // throws, while (1, false, 0) is accepted; the success flag itself is not stored, only the
      // result code.
      if ( ( success ) && ( result != 0 ) ) {
        throw new IllegalArgumentException("If NattKeepAlive was successful then result must be 0");
      }
      NatKeepAliveResult ret = new NatKeepAliveResult();
      ret.modemSubsInfo = subsInfo;
      ret.retcode       = result;
      return ret;
    }
  }

  /**
   * Incoming direction: HIDL codes become internal codes, undoing the remapping done by To where
   * one exists.
   */
  static class From {
    // HIDL rat type 4 maps to internal 11, 7 maps to 15, 254 maps to 255
    public static int ratType(final int in) throws IllegalArgumentException {
      final int ret;
      switch (in) {
        case 0:    ret = 0;    break;
        case 1:    ret = 1;    break;
        case 2:    ret = 2;    break;
        case 3:    ret = 3;    break;
        case 4:    ret = 11;   break;
        case 5:    ret = 5;    break;
        case 6:    ret = 6;    break;
        case 7:    ret = 15;   break;
        case 100:  ret = 100;  break;
        case 101:  ret = 101;  break;
        case 253:  ret = 253;  break;
        // Both 254 and 255 become 255, so the mapping is not a full inverse:
        // To.ratType(From.ratType(254)) gives 255, not 254.
        case 254:
        case 255:  ret = 255;  break;
        default: throw new IllegalArgumentException("Unknown RatType:" + in);
      }
      return ret;
    }

    /**
     * Same accepted range as the outgoing slot mapping, 0 to 3 unchanged, with a different
     * exception message.
     */
    public static int slotType(final int in) throws IllegalArgumentException {
      final int ret;
      switch (in) {
        case 0: ret = 0; break;
        case 1: ret = 1; break;
        case 2: ret = 2; break;
        case 3: ret = 3; break;
        default: throw new IllegalArgumentException("Unknown Slot:" + in);
      }
      return ret;
    }

    /**
     * Registration status codes 0 to 3 pass through unchanged; anything else throws.
     */
    public static int ImsRegistrationStatus(final int in) throws IllegalArgumentException {
      final int ret;
      switch (in) {
        case 0: ret = 0; break;
        case 1: ret = 1; break;
        case 2: ret = 2; break;
        case 3: ret = 3; break;
        default: throw new IllegalArgumentException("Unknown ImsRegistrationStatus:" + in);
      }
      return ret;
    }
  }
}
