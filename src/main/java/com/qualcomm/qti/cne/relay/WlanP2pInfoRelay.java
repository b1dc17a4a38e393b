/*
 * Listens for Wi-Fi P2P connection-change broadcasts, caches the connection state as an integer
 * and forwards it to native code through the inherited connector. start registers the receiver on
 * a Handler bound to the given Looper, so onReceive runs on that Looper's thread. stop unregisters
 * the receiver, so stop should only follow start. cacheP2pInfo and sendInfo share mP2pState under
 * this object's lock.
 */
package com.qualcomm.qti.cne.relay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualcomm.qti.cne.hwinterface.NativeConnector;

public final class WlanP2pInfoRelay extends InfoRelay {
   private static final String LOGTAG = "QCNEJ/WlanP2pInfoRelay";
   private static final boolean DBG  = true;
   private static final boolean VDBG = false;

   /**
    * Ordinal of the last cached NetworkInfo.State; it stays 0 until the first broadcast is cached.
    */
   private int                  mP2pState;
   private Context              mContext;
   private BroadcastReceiver    mIntentReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

         // A null action, or a null EXTRA_NETWORK_INFO that makes cacheP2pInfo throw, ends in the
         // catch below, so nothing is sent for that broadcast.
         try {
            if (intent.getAction().equals(
                     WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {

               NetworkInfo networkInfo = intent.getParcelableExtra(
                        WifiP2pManager.EXTRA_NETWORK_INFO);

               if (DBG) {
                  Log.d(LOGTAG, "WIFI_P2P_CONNECTION_CHANGED_ACTION "
                           + "receivedwith NetworkInfo: " + networkInfo);
               }

               /* Cache the p2p info */
               cacheP2pInfo(networkInfo);
               // Runs only after the cache update succeeded, so it always pushes the state just
               // stored.
               sendInfo();
            } else {
               Log.e(LOGTAG, "Unexpected action: " + intent.getAction());
            }
         } catch (NullPointerException npe) {
            Log.e(LOGTAG, "Null pointer with intent: " + npe);
         }
      }
   };

   protected WlanP2pInfoRelay(Context context, NativeConnector connector) {
      super(connector);

      mContext = context;
   }

   public boolean start(Looper looper) {

      boolean ret;
      ret = super.start();

      /* Register for P2P connection state broadcasts */
      IntentFilter filter = new IntentFilter();
      filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
      // The receiver is registered even when super.start() returned false.
      mContext.registerReceiver(mIntentReceiver, filter, null,
               new Handler(looper));

      return ret;
   }

   @Override
   public boolean stop() {

      boolean ret;
      ret = super.stop();
      mContext.unregisterReceiver(mIntentReceiver);
      return ret;
   }

   @Override
   protected synchronized boolean sendInfo() {

      boolean res;

      try {
         res = mConnector.notifyWifiP2PStateChanged(mP2pState);
      } catch (NullPointerException npe) {
         Log.e(LOGTAG, "Null pointer exception in sendInfo: " + npe);
         res = false;
      }
      return res;
   }

   private synchronized void cacheP2pInfo(NetworkInfo networkInfo) {

      // Sends the enum's declaration position rather than a named value, so reordering or
      // extending NetworkInfo.State changes the number sent.
      mP2pState = networkInfo.getState().ordinal();

      /* Update the timestamp of the p2p info cache */
      setTimeStamp();
   }
}
