/*
 * Turns NAT keepalive start and stop commands from the native connector into platform NAT-T socket
 * keepalives on the Wi-Fi station network, one per sub value, and reports each outcome back to
 * native. start() registers two command listeners. A start command resolves the station source
 * address and the destination, then builds a Tracker that is recorded in mTrackers only if
 * Tracker.start accepts the request. Success is reported later, not at once: the platform calls
 * the Tracker's callback on the single-thread executor, and that callback sends the result through
 * sendNatKaResult. Locks are taken as mTrackers then a Tracker's mObj, and no code takes them the
 * other way round.
 */
package com.qualcomm.qti.cne.natka;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.SocketKeepalive;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;

import com.qualcomm.qti.cne.hwinterface.NativeConnector;
import com.qualcomm.qti.cne.relay.WifiInfoRelay;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NatKeepAliveAgent {
    private static final String LOGTAG = "QCNEJ/NatKeepAliveAgent";

    private static final boolean DBG = true;
    private static final boolean VDBG = false;

    private NativeConnector mConnector;
    private WifiInfoRelay mWifiInfoRelay;
    private ConnectivityManager mConnectivityManager;
    private Context mContext;
    /**
     * Active trackers keyed by the bundle's sub value; every access synchronizes on the map,
     * because keepalive callbacks on the executor thread also remove entries.
     */
    private Map<Integer, Tracker> mTrackers;
    /**
     * A single worker thread, so callbacks from all trackers run one at a time.
     */
    private final ExecutorService mSocketKeepAliveExecutor =
            Executors.newFixedThreadPool(1);
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mNatKaWakeLock;

    private static final int ERROR_HARDWARE_UNSUPPORTED = -30;

    // wakelock timeout value in ms
    static final int WAKELOCK_TIMER = 1000;

    public NatKeepAliveAgent(Context context, NativeConnector connector,
            WifiInfoRelay wifiInfoRelay) {
        mContext = context;
        mConnector = connector;
        mConnectivityManager = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        mPowerManager = (PowerManager)mContext.getSystemService(
                Context.POWER_SERVICE);
        mNatKaWakeLock = mPowerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "NAT_KA_WAKELOCK");
        mWifiInfoRelay = wifiInfoRelay;
        mTrackers = new HashMap<>();
    }

    public boolean start() {
        NativeConnector.NatKeepAliveStart startCmd = new NativeConnector.NatKeepAliveStart() {
            public void onCommand(Bundle parameters) {
                InetAddress srcAddr = null;
                InetAddress dstAddr;
                int sub;
                Log.i(LOGTAG, "NatKeepAliveStart command arrived with " +
                        "parameters = " + parameters);
                try {
                    // IPv4 is preferred; if neither branch is taken srcAddr stays null and
                    // Tracker.start rejects the request.
                    if (mWifiInfoRelay.getStaIPv4Address() != "") {
                        srcAddr = InetAddress.getByName(mWifiInfoRelay.
                                getStaIPv4Address());
                    } else if (mWifiInfoRelay.getStaIPv6Address() != "") {
                        srcAddr = InetAddress.getByName(mWifiInfoRelay.
                                getStaIPv6Address());
                    }
                    dstAddr = InetAddress.getByName(parameters.getString(
                            KEY_DST_IPADDR));
                    sub = parameters.getInt(KEY_SUBINFO);
                    // A repeated start for a sub that is already tracked is ignored, and no result
                    // is sent back; its descriptor is closed.
                    synchronized (mTrackers) {
                        if (mTrackers.containsKey(sub)) {
                            Log.d(LOGTAG, "NATKA has already been started");
                            FileUtils.closeQuietly((ParcelFileDescriptor) parameters.getParcelable(
                                    KEY_FILE_DESCRIPTOR));
                            return;
                        }

                        Tracker natKATracker = new Tracker(sub);
                        // The tracker is stored only when start returns true, so a rejected
                        // request leaves no entry and the same sub can be started again.
                        if (natKATracker.start(parameters.getInt(KEY_INTERVAL),
                                srcAddr,
                                parameters.getInt(KEY_SRC_PORT), dstAddr,
                                (ParcelFileDescriptor)parameters.getParcelable(
                                         KEY_FILE_DESCRIPTOR))) {
                             mTrackers.put(sub, natKATracker);
                         }
                     }
                } catch (NullPointerException npe) {
                    Log.e(LOGTAG, "NatKeepAliveStart NullPointerException" +
                            npe);
                } catch (UnknownHostException e) {
                    Log.e(LOGTAG, "Unable to convert ip to InetAddress." + e);
                }
            }
        };
        mConnector.listen(startCmd);

        NativeConnector.NatKeepAliveStop stopCmd = new NativeConnector.NatKeepAliveStop() {
            public void onCommand(Bundle parameters) {
                Log.i(LOGTAG, "NatKeepAliveStop command arrived with " +
                        "parameters = " + parameters);
                try {
                    // The tracker leaves the map before its keepalive is closed; a stop for a sub
                    // with no entry calls stop() on null and ends in the handler below.
                    int sub = parameters.getInt(KEY_SUBINFO);
                    synchronized (mTrackers) {
                        Tracker tracker = mTrackers.remove(sub);
                        tracker.stop();
                    }
                } catch (NullPointerException npe) {
                    Log.e(LOGTAG, "NatKeepAliveStop NullPointerException" +
                            npe);
                }
            }
        };
        mConnector.listen(stopCmd);
        return true;
    }

    public boolean stop() {
        return true;
    }

    /**
     * Sends one outcome to native; the success flag is true only when errcode equals
     * SocketKeepalive.SUCCESS, and the raw code goes along, so an onError code arrives as false
     * plus that code. Returns false if the send fails or throws.
     */
    private boolean sendNatKaResult(int subsInfo,
            int errcode) {
        // The lock expires by itself after WAKELOCK_TIMER (1000 ms) and is never released here; if
        // one is already held, its earlier timeout stands.
        if (!mNatKaWakeLock.isHeld()) {
            mNatKaWakeLock.acquire(WAKELOCK_TIMER);
        }
        boolean res = false;
        try {
            res = mConnector.sendNatKeepAliveResult(subsInfo,
                    errcode == SocketKeepalive.SUCCESS, errcode);
        } catch (NullPointerException npe) {
            Log.e(LOGTAG, "Null pointer exception in sendNatKeepAliveResult" +
                    ": " + npe);
        }
        return res;
    }

    /**
     * Owns one platform keepalive for one sub; mSocketKeepalive is set only while a request is
     * live, and every read or write of it holds mObj.
     */
    private class Tracker {
        private final int subsInfo;
        private final Object mObj = new Object();
        private SocketKeepalive mSocketKeepalive;

        public Tracker(int subscriptionInfo) {
            this.subsInfo = subscriptionInfo;
        }

        /**
         * timer goes to SocketKeepalive.start as the interval in seconds. Returning true means
         * only that the request reached the platform; the real outcome arrives through
         * skaCallback.
         */
        public boolean start(int timer,
                InetAddress srcAddr, int srcPort,
                InetAddress dstAddr,
                ParcelFileDescriptor natKaFd) {
            // Missing addresses close the descriptor and return false without reporting anything
            // to native.
            if ((srcAddr == null) || (dstAddr == null)) {
                Log.e(LOGTAG, "srcAddr or dstAddr is null . error ");
                FileUtils.closeQuietly(natKaFd);
                return false;
            }
            if (natKaFd == null) {
                Log.e(LOGTAG, "natKaFd is null ");
                sendNatKaResult(subsInfo, SocketKeepalive.ERROR_INVALID_SOCKET);
                return false;
            }

            synchronized(mObj) {
                mSocketKeepalive = mConnectivityManager.createNattKeepalive(
                       mWifiInfoRelay.getStaNetwork(), natKaFd,
                       srcAddr, dstAddr, mSocketKeepAliveExecutor, skaCallback);
                mSocketKeepalive.start(timer);
                // Brief pause after starting the keepalive
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {}
            }

            try {
                // This copy of the descriptor is closed on every accepted path, once the keepalive
                // has been created from it.
                natKaFd.close();
            } catch (IOException e) {
                Log.e(LOGTAG, "socket cannot be closed " + e);
                e.printStackTrace();
            }
            return true;
        }

        public void stop() {
            synchronized (mObj) {
                if (mSocketKeepalive != null) {
                    mSocketKeepalive.close();
                    mSocketKeepalive = null;
                } else {
                    Log.e(LOGTAG, "PacketKeepalive is null, cannot stop");
                }
            }
        }

        public SocketKeepalive.Callback skaCallback = new SocketKeepalive.Callback() {
            @Override
            public void onStarted() {
                Log.d(LOGTAG, "NatKeepAlive started successfully." );
                sendNatKaResult(subsInfo, SocketKeepalive.SUCCESS);
            }

            // Reports SUCCESS but leaves the tracker in mTrackers, unlike onError, so a later
            // start for this sub is ignored until a stop command removes it.
            @Override
            public void onStopped() {
                Log.d(LOGTAG, "NatKeepAlive stopped successfully." );
                //close the keepalive
                synchronized (mObj) {
                    if (mSocketKeepalive != null) {
                        Log.d(LOGTAG, "onStop closing mSocketKeepalive properly");
                        mSocketKeepalive.close();
                        mSocketKeepalive = null;
                    }
                }
                sendNatKaResult(subsInfo, SocketKeepalive.SUCCESS);
            }

            // The tracker is removed first so a new start for this sub is accepted; then the
            // keepalive is closed and the code goes to native.
            @Override
            public void onError(int errorcode) {
                Log.d(LOGTAG, "NatKeepAlive encounters Error. Code: "
                        + errorcode + ". Stop tracker." );
                synchronized (mTrackers) {
                    mTrackers.remove(subsInfo);
                }
                //close the keepalive
                synchronized (mObj) {
                    if (mSocketKeepalive != null) {
                        Log.d(LOGTAG, "onError closing mSocketKeepalive properly");
                        mSocketKeepalive.close();
                        mSocketKeepalive = null;
                    }
                }
                sendNatKaResult(subsInfo, errorcode);
            }

        };

    }
}
