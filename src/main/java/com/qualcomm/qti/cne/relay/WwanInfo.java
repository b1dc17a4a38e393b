package com.qualcomm.qti.cne.relay;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class WwanInfo extends RatInfo {

   /* ====================PRIVATE ATTRIBUTES====================*/
   private int 		signalStrength;
   private int 		roaming;
   private String 	mccMnc;

   /* ====================PUBLIC METHODS====================*/
   public WwanInfo() {
		this.signalStrength 		= 0;
		this.roaming			= 0;
		this.mccMnc			= "";		
		// With networkType 0, setSignalStrength(SignalStrength) takes the default branch and
		// returns false until networkType is set to a listed value.
		this.networkType		= 0;
   }

   @Override
   public void reset() {
      super.reset();
		this.signalStrength 		= 0;
		this.roaming			= 0;
		this.mccMnc			= "";		
		this.networkType		= 0;
   }

   public void setRoaming(int nw) {
      this.roaming = nw;
   }

   public int getRoaming() {
      return roaming;
   }
   
   public void setMccMnc(String nw) {
      if (nw != null)
         this.mccMnc = nw;
   }

   public String getMccMnc() {
      return mccMnc;
   }

   /**
    * Set the signal strength using the SignalStrength object
    */
   public boolean setSignalStrength(SignalStrength ss) {

      boolean ret = true;

      // networkType must be set before this call. The default branch returns false and leaves the
      // previous signalStrength unchanged.
      switch (this.networkType) {

      case TelephonyManager.NETWORK_TYPE_GPRS:

      case TelephonyManager.NETWORK_TYPE_EDGE:

      case TelephonyManager.NETWORK_TYPE_UMTS:

      case TelephonyManager.NETWORK_TYPE_HSDPA:

      case TelephonyManager.NETWORK_TYPE_HSUPA:

      // ASU becomes dBm as 2 * ASU - 113, so ASU 31 gives -51 dBm and ASU 0 gives -113 dBm.
      // ASU 99 means unknown and is handled like the default branch.
      case TelephonyManager.NETWORK_TYPE_HSPA:

         if (ss.getGsmSignalStrength() == 99) {
            ret = false;
            break;
         }
         /* Convert the GSM ASU value to dBm */
         signalStrength = (ss.getGsmSignalStrength()) * 2 - 113;
         break;

      case TelephonyManager.NETWORK_TYPE_CDMA:

      case TelephonyManager.NETWORK_TYPE_1xRTT:

         signalStrength = (ss.getCdmaDbm());
         break;

      case TelephonyManager.NETWORK_TYPE_EVDO_0:

      case TelephonyManager.NETWORK_TYPE_EVDO_A:

         signalStrength = (ss.getEvdoDbm());
         break;

      default:

         ret = false;
         break;
      }

      return ret;
   }

   /**
    * Set the signal strength using the HAL values
    */
   public void setSignalStrength(int signalStrength) {
	// The HAL value is stored as given, with no conversion and no check of networkType.
	this.signalStrength = signalStrength;
   }

   public int getSignalStrength() {
      return signalStrength;
   }

   @Override
   public String toString() {
      return "[WwanInfo]: " +
		"signalStrength = " + signalStrength + " " +
		"roaming = " + roaming + " " +
		"mccMnc = " + mccMnc +
		super.toString();
   }

}
