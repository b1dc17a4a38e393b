package com.qualcomm.qti.cne.relay;

import android.telephony.SignalStrength;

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

      case 1:

      case 2:

      case 3:

      case 8:

      case 9:

      // ASU becomes dBm as 2 * ASU - 113, so ASU 31 gives -51 dBm and ASU 0 gives -113 dBm.
      // ASU 99 means unknown and is handled like the default branch.
      case 10:

         if (ss.getGsmSignalStrength() == 99) {
            ret = false;
            break;
         }
         /* Convert the GSM ASU value to dBm */
         signalStrength = (ss.getGsmSignalStrength()) * 2 - 113;
         break;

      case 4:

      case 7:

         signalStrength = (ss.getCdmaDbm());
         break;

      case 5:

      case 6:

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
