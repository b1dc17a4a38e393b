/*
 * Delays the handling of a WiFi disconnect broadcast while any SIM slot still has IMS registered
 * over IWLAN. Native registration updates arrive through NativeConnector and are stored in
 * per-slot trackers. After each update, checkAndNotify wakes the broadcast receiver once no slot
 * reports IMS on IWLAN. The receiver waits on a shared monitor for at most a delay read from
 * secure settings. start must run first, because it creates the handler thread that runs the
 * receiver.
 */
package com.qualcomm.qti.cne.imsdg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

import com.qualcomm.qti.cne.hwinterface.NativeConnector;
import com.qualcomm.qti.cne.relay.RatInfo;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImsDeregGuarantor {

    private static final boolean VDBG = false;

    /**
     * Holds the latest status and rat reported for one slot; update overwrites both in place.
     */
    private class ImsRegStatusTracker {
        private final int mSlot;
        private int mStatus;
        private int mRat;

        public ImsRegStatusTracker(int slot, int status, int rat) {
            mSlot = slot;
            mStatus = status;
            mRat = rat;
        }

        public void update(int status, int rat) {
            mStatus = status;
            mRat = rat;
        }

        /**
         * True only when the slot is registered and its rat is one of the two IWLAN values.
         */
        public boolean isImsRegisteredOnIWlan() {
            // status 3 is registered; rat 102 or 1 denotes IWLAN
            if (mStatus == NativeConnector.IMS_REGISTERED
                    && (mRat == RatInfo.TYPE_IWLAN
                    || mRat == ConnectivityManager.TYPE_WIFI)) {
                return true;
            }
            return false;
        }

        public boolean isImsRegistered() {
            if (mStatus == NativeConnector.IMS_REGISTERED) {
                return true;
            }
            return false;
        }
    };

    private Context mContext;
    private NativeConnector mConnector;

    private HandlerThread mThread;
    private Handler mHandler;

    /**
     * Keyed by slot; the first update for a slot adds an entry, and later ones modify that entry
     * in place.
     */
    private Map<Integer, ImsRegStatusTracker> mRegStatusTrackers;

    private static final String LOGTAG = "QCNEJ/ImsDeregGuarantor";

    private static final boolean DBG = true;

    /**
     * Monitor shared by the receiver's wait and checkAndNotify; both act only while holding it.
     */
    private Object waitObject;

    public ImsDeregGuarantor(Context context,
            NativeConnector connector) {
        this.mContext = context;
        this.mConnector = connector;
        this.mThread = new HandlerThread("WiFiDiscThread");
        // Written by native updates while the receiver thread iterates it.
        this.mRegStatusTrackers = new ConcurrentHashMap<Integer, ImsRegStatusTracker>();
        waitObject = new Object();
    }

    public boolean start() {
        mThread.start();
        // getLooper needs the thread already started, so this must follow mThread.start().
        mHandler = new Handler(mThread.getLooper());
        IntentFilter filter;
        filter = new IntentFilter();
        filter.addAction("com.qualcomm.qti.net.wifi.WIFI_DISCONNECT_IN_PROGRESS");
        // Passing mHandler makes onReceive run on mThread, so its wait blocks that thread rather
        // than the main thread.
        mContext.registerReceiver(mIntentReceiver, filter, null, mHandler);

        mConnector.listen(new NativeConnector.UpdateImsRegStatus() {
            @Override
            public void onCommand(Bundle parameters) {
                Log.i(LOGTAG, "UpdateImsRegStatus command arrived with parameters = " + parameters);

                try {
                    int slot = parameters.getInt(KEY_SLOT);
                    int rat = parameters.getInt(KEY_RAT);
                    int status = parameters.getInt(KEY_STATUS);
                    // For example, the first update for slot 0 creates its tracker, and a later
                    // update for slot 0 with a new rat only changes that tracker.
                    if (mRegStatusTrackers.containsKey(slot)) {
                        ImsRegStatusTracker tracker = mRegStatusTrackers.get(slot);
                        tracker.update(status, rat);
                    } else {
                        ImsRegStatusTracker tracker = new ImsRegStatusTracker(slot, status, rat);
                        mRegStatusTrackers.put(slot, tracker);
                    }
                    // Every update can wake the waiter: a handover to another rat and a
                    // deregistration both end IMS on IWLAN.
                    checkAndNotify();
                } catch (NullPointerException e) {
                    // A null bundle ends up here and the update is dropped, so the stored state
                    // stays as it was.
                    Log.e(LOGTAG, "UpdateImsRegStatus NullPointerException" + e);
                }
            }
        });
        return true;
    }

    public boolean stop() {
        mContext.unregisterReceiver(mIntentReceiver);
        // quitSafely lets messages already queued on the thread finish before its looper stops.
        mThread.quitSafely();
        return true;
    }

    public void checkAndNotify () {
        synchronized (waitObject) {
            // The receiver tests and waits inside one synchronized block on waitObject, so this
            // notify cannot land between its test and its wait.
            if (!isImsRegisteredOnIWlan()) {
                waitObject.notifyAll();
            }
        }
    }

    /**
     * Returns true if any slot reports IMS on IWLAN; with no trackers yet, it returns false and
     * the receiver does not wait.
     */
    private boolean isImsRegisteredOnIWlan() {
        Collection<ImsRegStatusTracker> collection= mRegStatusTrackers.values();
        Iterator<ImsRegStatusTracker> iterator= collection.iterator();
        while(iterator.hasNext()) {
            ImsRegStatusTracker tracker = iterator.next();
            if (tracker.isImsRegisteredOnIWlan()) {
               return true;
            }
        }
        return false;
    }

    // Holds back the WiFi disconnect while IMS is still registered over IWLAN
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
            if (DBG) Log.d(LOGTAG, "Received action: " + intent.getAction());

            if (intent.getAction().equals("com.qualcomm.qti.net.wifi.WIFI_DISCONNECT_IN_PROGRESS")) {
                int wifi_disc_delay = 0;
                try {
                    // The setting is in seconds and defaults to 0 when it is absent.
                    wifi_disc_delay = Settings.Secure.getInt(
                            mContext.getContentResolver(),
                            "wifi_disconnect_delay_duration", 0);
                } catch(NumberFormatException e) {
                    wifi_disc_delay = 0;
                    Log.e(LOGTAG, "exception while get wifi_disconnect_delay_duration");
                }
                synchronized (waitObject) {
                    try {
                        if (isImsRegisteredOnIWlan()) {
                            if (DBG) {
                               Log.d(LOGTAG, "IMS registered on IWLAN, wait ");
                            }
                            // wait releases waitObject, so checkAndNotify can enter the lock. A
                            // delay of 5 becomes 5000 ms. A delay of 0 gives wait(0), which has no
                            // timeout and returns only when notified.
                            waitObject.wait(wifi_disc_delay * 1000);
                            if (DBG) {
                               Log.d(LOGTAG, "IMS no longer registered on IWLAN"
                               + "or timed out");
                            }
                        }
                    } catch(InterruptedException e) {
                        Log.e(LOGTAG, "IMS Registration Tracker thread interrrupted " + e);
                    }
                }
            } else {
                Log.e(LOGTAG, "Unexpected action: " + intent.getAction());
            }
            } catch (NullPointerException npe) {
                  Log.e(LOGTAG, "Null pointer with intent: " + npe);
            }
      }
    };

}
