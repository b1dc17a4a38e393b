/*
 * Turns native start and stop data-call commands into cellular network requests and reports each
 * outcome back to the native side. Native commands and subscription changes are posted to a
 * Handler on the framework looper, so data calls and subscription updates run in order on one
 * thread. Each active request is a Tracker, keyed by native slot index and network type, whose
 * NetworkCallback updates a RatInfo and forwards it through sendRatInfoOnDemand. Requests for a
 * SIM slot without an active subscription wait in a pending list until updateSubInfoReady replays
 * them. start must run before any command arrives, because every listener posts to mHandler.
 */
package com.qualcomm.qti.cne.datacall;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.qualcomm.qti.cne.hwinterface.NativeConnector;
import com.qualcomm.qti.cne.relay.RatInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is responsible for serving the bring up and tear down data call
 * requests
 */
public class DataCallAgent {

    private static final boolean DBG = true;
    private static final boolean VDBG = false;
    private static final String LOGTAG = "QCNEJ/DataCallAgent";
    /**
     * Message codes for mHandler; for the two RAT messages arg1 carries the network type and arg2
     * the native slot index.
     */
    private static final int MSG_UPDATE_SUBS_INFO = 1;
    private static final int MSG_RAT_BRINGUP = 2;
    private static final int MSG_RAT_TEARDOWN = 3;

    private Context mContext;
    private Handler mHandler;
    private ConnectivityManager mConnectivityManager;
    private SubscriptionManager  mSubscriptionManager;
    private TelephonyManager  mTelephonyManager;
    private NativeConnector mConnector;

    /**
     * Indexed by SIM slot, which is the native slot index minus one; each list holds network types
     * waiting for that slot's subscription to become active, with no duplicates.
     */
    private List<List<Integer>> mPendingNetworkRequests;
    /**
     * Indexed by native slot index, where 0 means the default data subscription and 1 and up mean
     * SIM slot plus one; each map keys one Tracker per network type.
     */
    private List<ConcurrentHashMap<Integer, Tracker>> mTrackers;
    /**
     * Indexed by SIM slot like mPendingNetworkRequests; an entry is true while updateSubInfoReady
     * last found an active subscription for that slot.
     */
    private boolean[] mSubInfoReady;

    public DataCallAgent(Context context, NativeConnector connector) {
        mContext = context;
        mConnector = connector;

        mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        mSubscriptionManager = SubscriptionManager.from(mContext);
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        mTrackers = new ArrayList<ConcurrentHashMap<Integer, Tracker>>();

        mPendingNetworkRequests = new ArrayList<List<Integer>>();

        // Three entries each, so native slot indices 0 to 2 and SIM slots 0 to 2 are the usable
        // range.
        for (int i = 0; i < 3; i++) {
            synchronized(mTrackers) {
                mTrackers.add(new ConcurrentHashMap<Integer, Tracker>());
            }
            mPendingNetworkRequests.add(new ArrayList<Integer>());
        }
        mSubInfoReady = new boolean[3];
        for (int i = 0; i < 3; i++) {
            mSubInfoReady[i] = false;
        }
    }

    // Sets up the message handler and registers the subscription and native listeners
    public boolean start(Looper frameworkReceiver) {
        // Created before any listener is registered, because the subscription and native callbacks
        // below all post to it; handleMessage runs on the framework looper thread.
        mHandler = new Handler(frameworkReceiver) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_UPDATE_SUBS_INFO:
                        updateSubInfoReady();
                        break;
                    case MSG_RAT_BRINGUP:
                        // A NullPointerException escaping the call is logged, so one bad command
                        // does not end the handler thread.
                        try {
                            startDataCall(msg.arg1, msg.arg2);
                        } catch (NullPointerException e) {
                            Log.e(LOGTAG, "StartDataCall NullPointerException" + e);
                        }
                        break;
                    case MSG_RAT_TEARDOWN:
                        try {
                            tearDownDataCall(msg.arg1, msg.arg2);
                        } catch (NullPointerException e) {
                            Log.e(LOGTAG, "StopDataCall NullPointerException" + e);
                        }
                        break;
                    default:
                        Log.e(LOGTAG, "Unexpected message " + msg.what);
                        break;
                }
            }
        };
        // Seeds mSubInfoReady on the calling thread before the listener is added, so commands
        // arriving early see the current slot state.
        updateSubInfoReady();
        mSubscriptionManager.addOnSubscriptionsChangedListener(mOnSubscriptionsChangedListener);

        // When the native side reports it is available, the state of every tracker is sent again,
        // so it learns of requests already being tracked.
        mConnector.listen(new NativeConnector.ServiceListener() {
            @Override
            public void onServiceIndication(boolean isAvailable) {
                if (isAvailable) {
                    postCndUpInit();
                }
            }
        });

        mConnector.listen(new NativeConnector.StartDataCall() {
            @Override
            public void onCommand(Bundle parameters) {
                Log.i(LOGTAG, "StartDataCall commandarrived with parameters = " + parameters);

                // Only hands the work to the handler, with the bundle's RAT and slot values as
                // arg1 and arg2.
                mHandler.sendMessage(mHandler.obtainMessage(
                    MSG_RAT_BRINGUP, parameters.getInt(KEY_RAT), parameters.getInt(KEY_SLOT)));
            }
        });

        mConnector.listen(new NativeConnector.StopDataCall() {
            @Override
            public void onCommand(Bundle parameters) {
                Log.i(LOGTAG, "StopDataCall commandarrived with parameters = " + parameters);

                mHandler.sendMessage(mHandler.obtainMessage(
                    MSG_RAT_TEARDOWN, parameters.getInt(KEY_RAT), parameters.getInt(KEY_SLOT)));
            }
        });

        return true;
    }

    public boolean stop() {
        return true;
    }

    /**
     * Forwards a RatInfo only while a tracker for its slot and network type is still in the map; a
     * callback arriving after tearDownDataCall removed the tracker is logged and dropped.
     */
    public void sendRatInfoOnDemand(RatInfo info, boolean result) {
        ConcurrentHashMap<Integer, Tracker> currentTrackers;
        Tracker tracker = null;
        synchronized(mTrackers) {
            currentTrackers = mTrackers.get(info.getSlotIdx());
            if (currentTrackers.containsKey(info.getNetworkType())) {
                tracker = currentTrackers.get(info.getNetworkType());
            }
        }
        if (tracker != null) {
            sendRatRequestResult(info, result);
        } else {
            Log.e(LOGTAG, "sendRatInfoOnDemand failed, slotid = " + info.getSlotIdx()
                    + "nettype = " + info.getNetworkType() + "is not in tracker");
        }
    }

    /**
     * Replays the current RatInfo and flag of every tracker in every slot; a tracker whose network
     * has not yet been reported still has the flag false and is sent as FAILED_SUB_INFO_NOT_READY.
     */
    private void postCndUpInit() {
        synchronized (mTrackers) {
            for (int i = 0; i < mTrackers.size(); i++) {
                if (mTrackers.get(i).size() > 0) {
                    for (Map.Entry<Integer, Tracker> entry : mTrackers.get(i).entrySet()) {
                        sendRatRequestResult(entry.getValue().getRatInfo(),
                                entry.getValue().getRatRequestFlag());
                    }
                }
            }
        }
    }

    /**
     * For each SIM slot it checks whether the first subscription id is active; a null array or a
     * SecurityException leaves the slot not ready. When a slot is ready, its pending types are
     * restarted with slot i+1, which turns the SIM slot back into a native index. For example, a
     * type queued for native slot 2 waits in pending list 1 and, once SIM slot 1 is active, is
     * restarted as startDataCall(type, 2).
     */
    private void updateSubInfoReady() {
        int phoneCount = mTelephonyManager.getPhoneCount();
        Log.d(LOGTAG, "phoneCount: " + phoneCount);
        for (int i = 0; i < phoneCount; i++)
        {
            boolean isActiveSub = false;
            int [] subs = mSubscriptionManager.getSubscriptionIds(i);
            if (subs != null) {
                Log.d(LOGTAG, "subs for " + i + "th slot: " + Arrays.toString(subs));
                try {
                    isActiveSub = SubscriptionManager.from(mContext)
                                .isActiveSubscriptionId(subs[0]);
                } catch (SecurityException e) {
                    Log.e(LOGTAG, "Unable to get ActiveSub info");
                }
            }
            if (isActiveSub) {
                // mark the slot sub as ready and serve its pending requests
                mSubInfoReady[i] = true;
                Log.d(LOGTAG, "mSubInfoReady["+i+"] is set to true");
                if (!mPendingNetworkRequests.get(i).isEmpty()) {
                    for (int netType : mPendingNetworkRequests.get(i)) {
                        startDataCall(netType, i+1);
                    }
                    // Cleared only after the loop; startDataCall now sees the slot ready and
                    // creates trackers without queuing again, so the list is not changed while it
                    // is being iterated.
                    mPendingNetworkRequests.get(i).clear();
                }
            } else {
                mSubInfoReady[i] = false;
            }
        }
    }

    private final SubscriptionManager.OnSubscriptionsChangedListener mOnSubscriptionsChangedListener
            = new SubscriptionManager.OnSubscriptionsChangedListener() {
        @Override
        public void onSubscriptionsChanged() {
            // The default data subscription id is only logged; the readiness scan is posted so it
            // runs on the handler thread along with the data-call messages.
            int ddsId = SubscriptionManager.getDefaultDataSubscriptionId();
            Log.d(LOGTAG, "onSubscriptionsChanged: new DDS " + ddsId);
            mHandler.sendEmptyMessage(MSG_UPDATE_SUBS_INFO);
        }
    };

    /**
     * Repeat starts for the same slot and type do not create a second request; the existing
     * tracker's last RatInfo and flag are sent again.
     */
    private void startDataCall(int netType, int slotidx) {
        // send ready response in case the connectivity already exists
        ConcurrentHashMap<Integer, Tracker> currentTrackers;
        Tracker tracker;
        Log.d(LOGTAG, "startDataCall: net Type: " + netType + " slotidx: " + slotidx);
        currentTrackers = mTrackers.get(slotidx);

        try {
            if (currentTrackers.containsKey(netType)) {
                tracker = currentTrackers.get(netType);
                sendRatRequestResult(tracker.getRatInfo(), tracker.getRatRequestFlag());
                return;
            }
            int subId;
            // Native index 0 always follows the default data subscription, so it skips the
            // readiness check and the pending queue, and its request carries no specifier.
            if (slotidx == 0) { // DDS
                subId = SubscriptionManager.getDefaultDataSubscriptionId();
             } else {
                // Native slot indices 1 and up map to SIM slot 0 and up; for example, slotidx 2
                // checks mSubInfoReady[1] and queues in pending list 1, while its tracker goes
                // into mTrackers[2].
                int rebasedSlotId = slotidx - 1;
                int [] subs = mSubscriptionManager.getSubscriptionIds(rebasedSlotId);
                // Queues only for a valid slot that is not ready, and sends no reply now;
                // updateSubInfoReady answers later. An invalid slot falls through to subs[0], and
                // a null subs array ends in the logged NullPointerException below.
                if (RatInfo.isSlotIdValid(rebasedSlotId) && !mSubInfoReady[rebasedSlotId]) {
                    if (!mPendingNetworkRequests.get(rebasedSlotId).contains(netType)) {
                        mPendingNetworkRequests.get(rebasedSlotId).add(netType);
                        Log.d(LOGTAG, "Adding net type " + netType + " to pending list");
                    }
                    return;
                }
                subId =subs[0];
            }
            Log.d(LOGTAG, "startDataCall: subId = " + subId);

            // The tracker goes into the map before the request is made, so it is there when any
            // callback looks it up through sendRatInfoOnDemand.
            tracker = new Tracker(subId, slotidx, netType);
            synchronized (mTrackers) {
                currentTrackers.put(netType, tracker);
            }
            if (slotidx == 0) {
                tracker.createNetworkRequest();
            } else {
                // For a SIM slot, the subscription id is set as a string network specifier, which
                // ties the request to that subscription.
                tracker.createNetworkRequest(subId);
            }

        } catch (NullPointerException e) {
            Log.e(LOGTAG, "startDataCall NullPointerException" + e);
        }
    }

    /**
     * Removes and releases the tracker if one exists, and also drops a request still queued for
     * the same SIM slot, so a later subscription activation does not start it.
     */
    private void tearDownDataCall(int netType, int slotidx) {
        ConcurrentHashMap<Integer, Tracker> currentTrackers = mTrackers.get(slotidx);
        try {
            Tracker tracker = null;
            synchronized (mTrackers) {
                tracker = currentTrackers.remove(Integer.valueOf(netType));
            }
            if (tracker != null)
                tracker.destroyNetworkRequest();

            if (slotidx > 0) {
                // Integer.valueOf makes this remove the element equal to netType; with a plain
                // int, List.remove would treat the value as an index.
                mPendingNetworkRequests.get(slotidx-1).remove(Integer.valueOf(netType));
            }

        } catch (NullPointerException e) {
            Log.e(LOGTAG, "tearDownDataCall NullPointerException" + e);
        }
    }

    /**
     * Reports the result of a network request to the native side.
     *
     * @param info RatInfo object that describes the network request
     * @param result whether the request was satisfied
     */
    private boolean sendRatRequestResult(RatInfo info, boolean result) {
        // A true result maps to SUCCESS and false maps to FAILED_SUB_INFO_NOT_READY; it returns
        // the connector's answer, or false after a NullPointerException.
        boolean res;
        try {
            NativeConnector.RatBringupResult ratBringupRes;
            if (result)
                ratBringupRes = NativeConnector.RatBringupResult.SUCCESS;
            else
                ratBringupRes = NativeConnector.RatBringupResult.FAILED_SUB_INFO_NOT_READY;
            res = mConnector.sendRatRequestResult(info, ratBringupRes);
            if (!res) {
                Log.d(LOGTAG, "sendRatRequestResult failed");
            }
        } catch (NullPointerException npe) {
            Log.e(LOGTAG, "Null pointer exception in sendRatRequestResult: " + npe);
            res = false;
        }

        return res;
    }
    /**
     * Holds one network request for one native slot and type, along with the RatInfo its callback
     * updates for the native side; ratRequestFlag starts false and becomes true at the first
     * onAvailable or onLost.
     */
    private class Tracker {
        private final int mSubId;
        private final int mSlotId;
        private final int mNetType;
        private RatInfo mRatInfo;
        private ConnectivityManager mConnectivityManager;
        private boolean ratRequestFlag = false;

        public Tracker(int subId, int slotId, int netType) {
            mSubId = subId;
            mSlotId = slotId;
            mNetType = netType;
            mRatInfo = new RatInfo();
            mRatInfo.setNetworkType(netType);
            mRatInfo.setSlotIdx(slotId);
            mConnectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        public void createNetworkRequest() {
            int capability = getNetworkCapability(mNetType);
            if (capability != -1) {
                NetworkRequest netRequest = new NetworkRequest.Builder()
                        .addCapability(capability)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .build();

                try {
                    // Passing mHandler makes the callbacks run on the framework looper, the same
                    // thread that handles the native commands.
                    mConnectivityManager.requestNetwork(netRequest, mNetworkCallback, mHandler);
                } catch (SecurityException e) {
                    Log.e(LOGTAG, "Unable to request network");
                }
            }
        }

        public void createNetworkRequest(int subId) {
            int capability = getNetworkCapability(mNetType);
            if (capability != -1) {
                NetworkRequest netRequest = new NetworkRequest.Builder()
                        .addCapability(capability)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .setNetworkSpecifier(Integer.toString(subId))
                        .build();

                try {
                    mConnectivityManager.requestNetwork(netRequest, mNetworkCallback, mHandler);
                } catch (SecurityException e) {
                    Log.e(LOGTAG, "Unable to request network");
                }
            }
        }

        public void destroyNetworkRequest() {
            try {
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            } catch (IllegalArgumentException e) {
                // No request was registered: an unknown net type, or a refused request.
                Log.e(LOGTAG, "Network callback was not registered");
            }
        }

        public RatInfo getRatInfo() {
            return mRatInfo;
        }

        public boolean getRatRequestFlag() {
            return ratRequestFlag;
        }

        private ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                Log.d(LOGTAG, "network available: " + network +
                    " net handle: " + network.getNetworkHandle() +
                    " mSubId: " + mSubId +
                    " mSlotId: " + mSlotId);
                LinkProperties currLp = mConnectivityManager.getLinkProperties(network);
                mRatInfo.setNetHandle(network.getNetworkHandle());
                mRatInfo.setNetworkState(NetworkInfo.State.CONNECTED);
                mRatInfo.setLinkProperties(currLp);
                // The handle, state, link properties and flag are all set before sending, so the
                // native side gets SUCCESS with CONNECTED and the current link details.
                ratRequestFlag = true;

                sendRatInfoOnDemand(mRatInfo, ratRequestFlag);
            }

            @Override
            public void onLost(Network network) {
                Log.d(LOGTAG, "network lost: " + network + " mSubId: " + mSubId +
                    " mSlotId: " + mSlotId);
                LinkProperties currLp = mConnectivityManager.getLinkProperties(network);
                mRatInfo.setNetHandle(network.getNetworkHandle());
                mRatInfo.setNetworkState(NetworkInfo.State.DISCONNECTED);
                mRatInfo.setLinkProperties(currLp);
                // The flag stays true on loss; the DISCONNECTED state, not the result code, is
                // what tells the native side the network is gone.
                ratRequestFlag = true;
                sendRatInfoOnDemand(mRatInfo, ratRequestFlag);
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties newLp) {
                Log.d(LOGTAG, "onLinkPropertiesChanged: " + network +
                      " mSubId: " + mSubId + " mSlotId: " + mSlotId);
                // Only the link properties change here and the earlier flag is reused, so an
                // update that arrives before onAvailable is reported as not ready.
                mRatInfo.setLinkProperties(newLp);
                sendRatInfoOnDemand(mRatInfo, ratRequestFlag);
            }
        };

        // Maps a native network type to the matching network capability, -1 if unknown
        private int getNetworkCapability(int netType) {
            int capability = -1;
            switch (netType) {
                case ConnectivityManager.TYPE_MOBILE:
                    capability = NetworkCapabilities.NET_CAPABILITY_INTERNET;
                    break;
                case ConnectivityManager.TYPE_MOBILE_MMS:
                    capability = NetworkCapabilities.NET_CAPABILITY_MMS;
                    break;
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    capability = NetworkCapabilities.NET_CAPABILITY_SUPL;
                    break;
                case RatInfo.TYPE_WWAN_RCS:
                    capability = NetworkCapabilities.NET_CAPABILITY_RCS;
                    break;
                case RatInfo.TYPE_WWAN_EIMS:
                    capability = NetworkCapabilities.NET_CAPABILITY_EIMS;
                    break;
                case RatInfo.TYPE_MOBILE_IMS:
                    capability = NetworkCapabilities.NET_CAPABILITY_IMS;
                    break;
                // An unknown type gives -1, so no request is made and no callback fires; the
                // tracker still stays in its map and answers later starts with the flag false.
                default:
                    Log.e(LOGTAG, "Unknown network capability: " + netType);
                    break;
            }
            return capability;
        }
    }
}
