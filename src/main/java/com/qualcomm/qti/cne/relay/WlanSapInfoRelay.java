/*
 * Tracks soft-AP state-change broadcasts from WifiManager and forwards each real transition, with
 * both the current and previous state, to native code through the inherited connector. start
 * registers the receiver on a Handler for the given Looper, so broadcasts are handled on that
 * thread. stop unregisters it, so stop should only follow start. The receiver first caches both
 * states with cacheSapInfo, which also refreshes the inherited timestamp, and then calls sendInfo.
 * Both methods are synchronized, so the pair is read together as written.
 */
package com.qualcomm.qti.cne.relay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualcomm.qti.cne.hwinterface.NativeConnector;

public final class WlanSapInfoRelay extends InfoRelay {
   private static final String LOGTAG = "QCNEJ/WlanSapInfoRelay";
   private static final boolean DBG  = true;
   private static final boolean VDBG = false;

   /**
    * Last cached AP state and the state before it, as WifiManager WIFI_AP_STATE_* integers; both
    * are 0 until the first transition is cached.
    */
   private int                  mApState;
   private int                  mPrevApState;
   private Context              mContext;
   private BroadcastReceiver    mIntentReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

         // A null action throws NullPointerException, which the catch below logs, dropping that
         // broadcast.
         try {
            if (intent.getAction().equals(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)) {

               // Get the Wifi AP state and the previous Wifi AP state
               int wifiApState = intent
                        .getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE,
                                 WifiManager.WIFI_AP_STATE_DISABLED);
               // A missing extra defaults to WIFI_AP_STATE_DISABLED, so a broadcast lacking both
               // extras looks like DISABLED to DISABLED and is dropped by the check below.
               int prevApState = intent.getIntExtra(
                        WifiManager.EXTRA_PREVIOUS_WIFI_AP_STATE,
                        WifiManager.WIFI_AP_STATE_DISABLED);

               if (DBG) {
                  Log.d(LOGTAG, "WIFI_AP_STATE_CHANGED_ACTION received with "
                           + "wifiApState = " + wifiApState
                           + "prevApState = " + prevApState);
               }

               /*
                * Cache and send the Sap info only when we have two different
                * states
                */
               if (wifiApState != prevApState) {
                  // Example: DISABLED to ENABLING is cached and sent, while ENABLED with previous
                  // ENABLED is ignored and the cache keeps its older pair.
                  cacheSapInfo(wifiApState, prevApState);
                  sendInfo();
               }
            } else {
               Log.e(LOGTAG, "Unexpected action: " + intent.getAction());
            }
         } catch (NullPointerException npe) {
            Log.e(LOGTAG, "Null pointer with intent: " + npe);
         }
      }
   };

   protected WlanSapInfoRelay(Context context, NativeConnector connector) {
      super(connector);

      mContext = context;
   }

   public boolean start(Looper looper) {

      boolean ret;
      ret = super.start();

      /* Register for AP state change broadcasts from WifiManager */
      IntentFilter filter = new IntentFilter();
      filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
      mContext.registerReceiver(mIntentReceiver, filter, null,
               new Handler(looper));

      return ret;
   }

   @Override
   public boolean stop() {

      boolean ret;
      ret = super.stop();
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
      // and by then super.stop() has already run.
      mContext.unregisterReceiver(mIntentReceiver);
      return ret;
   }

   @Override
   protected synchronized boolean sendInfo() {

      boolean res;

      try {
         // A NullPointerException from this call is logged and reported to the caller as false.
         res = mConnector.notifyWifiApStateChanged(mApState, mPrevApState);
      } catch (NullPointerException npe) {
         Log.e(LOGTAG, "Null pointer exception in sendInfo: " + npe);
         res = false;
      }

      return res;
   }

   private synchronized void cacheSapInfo(int apState, int prevApState) {

      mApState = apState;
      mPrevApState = prevApState;

      /* Update the timestamp of the sap info cache */
      setTimeStamp();
   }
}
