package com.qualcomm.qti.cne.relay;

import android.net.ConnectivityManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

public class WlanStaInfo extends RatInfo {

   /* ====================PUBLIC ATTRIBUTES====================*/

   /**
    * Frequency band
    */
   public enum FreqBand {
      _2GHz, _5GHz, _6GHz,
   }


   /* ====================PRIVATE ATTRIBUTES====================*/
   private int 		rssi;
   private int 		wifiSwitchState;
   private String       ssid;
   private String       bssid;
   private FreqBand     freqBand;
   private String       countryCode;
   private String[]     dnsInfo;

   /**
    * Size of the DNS array; setDnsInfo keeps at most two addresses per family, which together fill
    * it.
    */
   private final static int MAX_DNS_ADDRS     = 4;

   /* ====================PUBLIC ATTRIBUTES====================*/

   /*  Unknown SSID string  */
   public static final String UNKNOWN_SSID                    = "<unknown ssid>";

   /*  Unknown BSSID string  */
   public static final String UNKNOWN_BSSID		      = "02:00:00:00:00:00";

   /* 	WiFi switch state - Disabled */
   public static final int WIFI_SWITCH_DISABLED               = 0;
   
   /* 	WiFi switch state - Enabled */
   public static final int WIFI_SWITCH_ENABLED                = 1;

   /* 	WiFi switch state - Enabled with Airplane mode*/
   public static final int WIFI_SWITCH_ENABLED_AIRPLANE_MODE  = 2;
      
   /* 	WiFi switch state - Disabled with Airplane mode*/
   public static final int WIFI_SWITCH_DISABLED_AIRPLANE_MODE = 3;



   /* ====================PUBLIC METHODS====================*/
   public WlanStaInfo() {
      /* Assign the information */
      this.rssi             = 0;
      this.wifiSwitchState  = WIFI_SWITCH_DISABLED;
      this.ssid             = UNKNOWN_SSID;
      this.bssid            = UNKNOWN_BSSID;
      this.freqBand         = FreqBand._2GHz;
      this.countryCode      = "";
      this.dnsInfo          = new String[MAX_DNS_ADDRS];
      for (int i = 0; i < MAX_DNS_ADDRS; ++i) {
         this.dnsInfo[i] = "0.0.0.0";
      }

      // Sets the inherited RatInfo fields so this record reports itself as a Wi-Fi network.
      this.networkType      = ConnectivityManager.TYPE_WIFI;
      this.subType          = SUBTYPE_WLAN_G;
   }

   @Override
   public void reset() {
      // Unlike the constructor, this leaves wifiSwitchState unchanged and refills the existing DNS
      // array in place.
      super.reset();
      this.rssi             = 0;
      this.ssid             = UNKNOWN_SSID;
      this.bssid            = UNKNOWN_BSSID;
      this.freqBand         = FreqBand._2GHz;
      this.countryCode      = "";
      for (int i =0; i < MAX_DNS_ADDRS; ++i) {
         this.dnsInfo[i]    = "0.0.0.0";
      }
   }

   public FreqBand getFreq() {
      return freqBand;
   }

   public void setFreq(FreqBand freq) {
      if (freq != null)
         this.freqBand = freq;
   }

   public int getWiFiSwitchState() {
      return wifiSwitchState;
   }

   public void setWiFiSwitchState(int stateVal) {
      this.wifiSwitchState = stateVal;
   }

   public int getRssi() {
      return rssi;
   }

   public void setRssi(int rssi) {
      this.rssi = rssi;
   }

   public String getSsid() {
      return ssid;
   }

   public void setSsid(String ssid) {
      if (ssid != null)
         this.ssid = ssid;
   }

   public String getBssid() {
      return bssid;
   }

   public void setBssid(String bssid) {
      if (bssid != null)
         this.bssid = bssid;
   }

   public String getCountryCode() {
      return countryCode;
   }

   public void setCountryCode(String countryCode) {
      if (countryCode != null)
         this.countryCode = countryCode;
   }

   public List<String> getDnsAddrs() {
      // The list is fixed-size and backed by dnsInfo, so set() on it writes into this object,
      // while add() or remove() throws UnsupportedOperationException.
      return Arrays.asList(dnsInfo);
   }

   public void setDnsInfo(List<InetAddress> dnsAddrs) {
      if (dnsAddrs == null) {
         return;
      }
      // Clear out previous DNS setting from WLAN STA
      for (int idx = 0; idx < MAX_DNS_ADDRS; ++idx) {
         dnsInfo[idx] = "0.0.0.0";
      }
      int idx = 0;
      int v4Cnt = 0;
      int v6Cnt = 0;
      for (InetAddress it : dnsAddrs) {
         if (idx >= MAX_DNS_ADDRS) {
            break;
         }
         if (it instanceof Inet6Address) {
            if (v6Cnt >= 2) {
               continue;
            } else {
               v6Cnt++;
            }
         } else {
            if(v4Cnt >= 2) {
               continue;
            } else {
               v4Cnt++;
            }
         }
         dnsInfo[idx] = it.getHostAddress();
         idx ++;
      }
   }

   @Override
   public String toString() {
      String dnsString = "";
      for (String addr : dnsInfo) {
         dnsString += addr;
         dnsString += ";";
      }
      return "[WlanStaInfo]: " +
               "wifiSwitchState = " + wifiSwitchState + " " +
               "rssi = " + rssi + " " +
               "ssid = " + ssid + " " +
               "bssid = " + bssid + " " +
               "dnsInfo = " + dnsString + " " +
               "freqBand = " + freqBand + " " +
               "countryCode = " + countryCode +
               super.toString();
   }
}
