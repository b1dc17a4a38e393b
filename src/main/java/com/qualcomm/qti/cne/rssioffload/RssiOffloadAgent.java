/*
 * Runs RSSI-based profile monitoring for the native connectivity engine. Commands arriving through
 * NativeConnector start or stop tracking for a profile, and each tracked profile reports to the
 * native side whether the current Wi-Fi signal meets its thresholds. A start command turns the
 * profile name into a numeric id, loads that profile from an operator-specific XML file on first
 * use, applies any caller overrides to its thresholds, and then (re)starts a ProfileTracker for
 * it. Each tracker takes one Wi-Fi signal reading, then registers ConnectivityManager callbacks at
 * the profile's thresholds and flips between met and not-met as they fire, sending a status on
 * each change. Every callback registration passes through one shared NetworkCallbackTracker, which
 * rejects duplicates and caps their number.
 */
package com.qualcomm.qti.cne.rssioffload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.qualcomm.qti.cne.hwinterface.NativeConnector;
import com.qualcomm.qti.cne.relay.WifiInfoRelay;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the parsed profiles and one tracker per started id. Nothing here acts until start()
 * installs the NativeConnector listeners, and all later work is driven by those listeners and by
 * ConnectivityManager callbacks.
 */
public class RssiOffloadAgent {
    private static final boolean VDBG = false;
    private static final String LOGTAG = "QCNEJ/RssiOffloadAgent";
    private static final boolean DBG = true;
    private static final boolean isNexusBuild = false;
    /**
     * Primary directory for per-operator profile files; readProfilesFromFile appends
     * "<operator>/<operator>_profiles.xml" to it.
     */
    private static final String RSSIProfilesPath = "/product/etc/cne/Nexus/";
    /**
     * Fallback directory, tried only when the primary file is missing and the override setting is
     * not 1.
     */
    private static final String RSSIProfilesFbPath = "/vendor/etc/cne/Nexus/";
    private static final String PROFILE_PREFIX = "profile";
    private ConnectivityManager mConnectivityManager;
    private Context mContext;
    private NativeConnector mConnector;
    /**
     * Partial wake lock that sendProfileStatus takes with a timeout, keeping the CPU running for
     * up to WAKELOCK_TIMER ms while a status goes out.
     */
    private PowerManager.WakeLock mRssiWakeLock;
    private PowerManager mPowerManager;
    /**
     * Profile cache keyed by numeric id. It is null until the first start command succeeds in
     * loading a profile, and no code path removes entries from it.
     */
    private Map<String, Profile> mProfiles;
    /**
     * Running trackers keyed by the same id as mProfiles; an entry is removed only after stop()
     * has been called on its tracker.
     */
    private Map<String, ProfileTracker> mProfileTrackers;
    private NetworkCallbackTracker mNetworkCallbackTracker;
    private WifiInfoRelay mWifiInfoRelay;
    /**
     * Timeout in milliseconds passed to the wake lock's acquire.
     */
    static final int WAKELOCK_TIMER = 1000;
    private static final String RSSI_PROFILE_OVERRIDE_PATH =
            "/data/connectivity/profiles_override/profiles.xml";
    /**
     * Settings.Global key. A value of 1 switches profile loading to the single override file; any
     * other value, or a missing key (read as 0), uses the per-operator files.
     */
    private static final String RSSI_PROFILE_OVERRIDE_KEY = "ims_profile_override";
    /**
     * Keeps track of the registered NetworkCallbacks and enforces
     * a maximum number of them.
     */
    public class NetworkCallbackTracker {
        private static final int MAX_NETWORK_CALLBACKS = 15;
        /**
         * Maps each currently tracked callback to its description, which dump() prints when a
         * limit or duplicate check fails.
         */
        private Map<ConnectivityManager.NetworkCallback, String> mNetworkCallbacks;

        public NetworkCallbackTracker() {
            mNetworkCallbacks = new HashMap<ConnectivityManager.NetworkCallback, String>();
        }

        /**
         * Track the NetworkCallback
         *
         * @param cb          networkcallback instance
         * @param description description string for debugging
         */
        public synchronized void trackNetworkCallback(ConnectivityManager.NetworkCallback cb,
                                                      String description) {
            // Duplicates are rejected before insertion, so the map never holds a callback twice.
            // Every caller in this class tracks before it registers with ConnectivityManager, so
            // this throw comes before the registration happens.
            if (mNetworkCallbacks.containsKey(cb)) {
                String errorStr = "Duplicate NetworkCallback being added " + cb +
                        " for " + description;
                Log.e(LOGTAG, errorStr);
                dump();
                throw new RuntimeException(errorStr);
            }

            mNetworkCallbacks.put(cb, description);

            // The size check runs after the put, so the limit of 15 allows fifteen entries and the
            // sixteenth addition throws.
            if (exceededMaxNetworkCallbacks()) {
                String errorStr = "Max NetworkCallbacks exceeded ";
                Log.e(LOGTAG, errorStr);
                dump();
                throw new RuntimeException(errorStr);
            }
        }

        public synchronized void untrackNetworkCallback(ConnectivityManager.NetworkCallback cb) {
            // An unknown callback is only logged. This lets stop() untrack callbacks that already
            // untracked themselves when they fired.
            if (mNetworkCallbacks.containsKey(cb)) {
                mNetworkCallbacks.remove(cb);
            } else {
                Log.d(LOGTAG, "NetworkCallback not found during remove " + cb);
            }
        }

        /**
         * Check if we have exceeded the maximum number of networkcallbacks that can be supported
         *
         * @return true if max exceeded, false otherwise
         */
        private boolean exceededMaxNetworkCallbacks() {
            return (mNetworkCallbacks.size() > MAX_NETWORK_CALLBACKS);
        }

        /**
         * Logs every tracked callback with its description. It runs just before each throw so the
         * log shows which registrations filled the map.
         */
        private void dump() {
            Iterator<Map.Entry<ConnectivityManager.NetworkCallback, String>> it =
                    mNetworkCallbacks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<ConnectivityManager.NetworkCallback, String> entry = it.next();
                Log.e(LOGTAG, "NetworkCallback: " + entry.getKey() + ", Description: " +
                        entry.getValue());
            }
        }
    }
    // Tracks the RSSI thresholds of a single profile and reports its status.
    private class ProfileTracker {
        /**
         * Status flow: CREATED, then STARTED in start(). The first Wi-Fi reading moves it to MET,
         * NOT_MET or INCONCLUSIVE. Threshold callbacks then move it between MET and NOT_MET.
         * stop() sets STOPPED, after which every callback returns early.
         */
        private static final int STATUS_CREATED = 0;
        private static final int STATUS_STARTED = 1;
        private static final int STATUS_INCONCLUSIVE = 2;
        private static final int STATUS_MET = 3;
        private static final int STATUS_NOT_MET = 4;
        private static final int STATUS_STOPPED = 5;

        /**
         * The same object stored in mProfiles, so the thresholds read here include any overrides
         * applied when the profile was loaded.
         */
        private Profile mProfile;
        private int mStatus;

        public ProfileTracker(Profile profile) {
            mProfile = profile;
            mStatus = STATUS_CREATED;
        }

        /**
         * Only the one-shot Wi-Fi callback is registered here; threshold requests are created
         * later from its first reading. Tracking comes first, so a duplicate or over-limit call
         * throws before anything is registered with ConnectivityManager.
         */
        public synchronized void start() {
            Log.d(LOGTAG, "Start request for profile :" + mProfile.getProfileName());
            mStatus = STATUS_STARTED;
            NetworkRequest wifiRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            mNetworkCallbackTracker.trackNetworkCallback(mWifiCallback,
                    "WifiCallback for profile" + mProfile.getProfileName());
            mConnectivityManager.registerNetworkCallback(wifiRequest, mWifiCallback);
        }

        /**
         * Untracks and unregisters all three callbacks whatever the status, since any mix of them
         * may be registered at this point. Each pair sits in its own try, so an exception from one
         * unregister does not skip the rest.
         */
        synchronized void stop() {
            Log.d(LOGTAG, "Stop request for profile :" + mProfile.getProfileName());
            try {
                mNetworkCallbackTracker.untrackNetworkCallback(mMinRSSICallback);
                mConnectivityManager.unregisterNetworkCallback(mMinRSSICallback);
            } catch (Exception e) {
                Log.d(LOGTAG, "mMinRSSICallback already unregistered ");
            }
            try {
                mNetworkCallbackTracker.untrackNetworkCallback(mMaxRSSICallback);
                mConnectivityManager.unregisterNetworkCallback(mMaxRSSICallback);
            } catch (Exception e) {
                Log.d(LOGTAG, "mMaxRSSICallback already unregistered ");
            }
            try {
                mNetworkCallbackTracker.untrackNetworkCallback(mWifiCallback);
                mConnectivityManager.unregisterNetworkCallback(mWifiCallback);
            } catch (Exception e) {
            }
            // Set last and under the tracker's lock. A callback waiting on that lock then sees
            // STOPPED and returns without arming anything new.
            mStatus = STATUS_STOPPED;
        }

        /**
         * setSignalStrength makes the request match a Wi-Fi network only while its signal strength
         * is at least rssi. onAvailable therefore fires when the signal reaches the value, and
         * onLost when it drops below it or the network goes away.
         */
        private void createRSSIRequest(int rssi, ConnectivityManager.NetworkCallback cb) {
            Log.d(LOGTAG, "Creating a request with RSSI: " + rssi
                    + " for profile " + mProfile.getProfileName());
            NetworkRequest rssiRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setSignalStrength(rssi)
                    .build();
            mConnectivityManager.registerNetworkCallback(rssiRequest, cb);
        }

        /**
         * Fires when the signal reaches the getLowRSSI value. It untracks and unregisters itself
         * first, so each registration fires at most once, and only then checks the status. From
         * NOT_MET it arms mMaxRSSICallback at the getHighRSSI value to catch the next drop; from
         * INCONCLUSIVE that callback is already armed. Either way it reports CONNECTED and moves
         * to MET.
         */
        private ConnectivityManager.NetworkCallback mMinRSSICallback =
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        synchronized (ProfileTracker.this) {
                            Log.d(LOGTAG, "Profile: " + mProfile.getProfileName() +
                                    " onAvailable: " + network);
                            try {
                                mNetworkCallbackTracker.untrackNetworkCallback(this);
                                mConnectivityManager.unregisterNetworkCallback(this);
                            } catch (Exception e) {
                                Log.e(LOGTAG, "minRSSICallback already unregistered ");
                            }
                            // For STARTED, MET or STOPPED the event is ignored, after the
                            // self-unregister above.
                            if (mStatus != STATUS_NOT_MET && mStatus != STATUS_INCONCLUSIVE) {
                                return;
                            }

                            if (mStatus == STATUS_NOT_MET) {
                                mNetworkCallbackTracker.trackNetworkCallback(mMaxRSSICallback,
                                        "maxRSSICallback for profile" + mProfile.getProfileName());
                                createRSSIRequest(mProfile.getHighRSSI(
                                        mWifiInfoRelay.getStaFreq()), mMaxRSSICallback);
                            }
                            sendProfileStatus(mProfile.getProfileName(),
                                    NetworkInfo.State.CONNECTED,
                                    NativeConnector.WQEResultReason.WLAN_CONNECTED);
                            mStatus = STATUS_MET;
                        }
                    }
                };

        /**
         * Counterpart of mMinRSSICallback: fires when the signal falls below the getHighRSSI value
         * or the Wi-Fi network is lost. From MET it arms mMinRSSICallback at the getLowRSSI value
         * to catch recovery. From MET or INCONCLUSIVE it reports DISCONNECTED with the RSSI
         * failure reason and moves to NOT_MET.
         */
        private ConnectivityManager.NetworkCallback mMaxRSSICallback =
               new ConnectivityManager.NetworkCallback() {
                   @Override
                   public void onLost(Network network) {
                       synchronized (ProfileTracker.this) {
                           Log.d(LOGTAG, "Profile: " + mProfile.getProfileName() +
                                   " onLost: " + network);
                           try {
                               mNetworkCallbackTracker.untrackNetworkCallback(this);
                               mConnectivityManager.unregisterNetworkCallback(this);
                           } catch (Exception e) {
                               Log.e(LOGTAG, "maxRSSICallback already unregistered ");
                           }
                           if (mStatus != STATUS_MET && mStatus != STATUS_INCONCLUSIVE) {
                               return;
                           }

                           if (mStatus == STATUS_MET) {
                               mNetworkCallbackTracker.trackNetworkCallback(mMinRSSICallback,
                                       "minRSSICallback for profile" + mProfile.getProfileName());
                               createRSSIRequest(mProfile.getLowRSSI(
                                       mWifiInfoRelay.getStaFreq()), mMinRSSICallback);
                           }
                           sendProfileStatus(mProfile.getProfileName(),
                               NetworkInfo.State.DISCONNECTED,
                               NativeConnector.WQEResultReason.CONCLUDED_CQE_FAILED_RSSI);
                           mStatus = STATUS_NOT_MET;
                       }
                   }
               };

        /**
         * One-shot first classification. It reads the signal strength of the first Wi-Fi network
         * offered, unregisters itself, and picks which threshold callbacks to arm. Each threshold
         * is looked up for the current station frequency from mWifiInfoRelay at the moment it is
         * used.
         */
        private ConnectivityManager.NetworkCallback mWifiCallback =
               new ConnectivityManager.NetworkCallback() {
                   @Override
                   public void onAvailable(Network network) {
                       synchronized (ProfileTracker.this) {
                           NetworkCapabilities nc =
                                   mConnectivityManager.getNetworkCapabilities(network);
                           int currRSSI = nc.getSignalStrength();
                           Log.d(LOGTAG, "Profile: " + mProfile.getProfileName() +
                                 " mWifiCallback::onAvailable: " + network + " currRSSI = " + currRSSI);
                           try {
                               mNetworkCallbackTracker.untrackNetworkCallback(this);
                               mConnectivityManager.unregisterNetworkCallback(this);
                           } catch (Exception e) {
                               Log.e(LOGTAG, "mWifiCallback already unregistered ");
                           }
                           // Only the first reading after start() is acted on. Any later call, or
                           // one after stop(), just returns once it has unregistered itself.
                           if (mStatus != STATUS_STARTED) {
                               Log.e(LOGTAG, "mWifiCallback called already");
                               return;
                           }
                           // Example: if getHighRSSI returns -80 and getLowRSSI returns -70, a
                           // reading of -75 lies strictly between them and gives INCONCLUSIVE. A
                           // reading of -70 or above gives MET, and -80 or below gives NOT_MET.
                           if (currRSSI > mProfile.getHighRSSI(mWifiInfoRelay.getStaFreq())
                               && currRSSI < mProfile.getLowRSSI(mWifiInfoRelay.getStaFreq())) {
                               /* if inconclusive, then tracking both low and high RSSI events */
                               mStatus = STATUS_INCONCLUSIVE;
                               // Both callbacks are armed below, so whichever threshold is crossed
                               // first settles the status. The other one stays registered and
                               // later works as the usual counterpart for the new state.
                               Log.d(LOGTAG, "Profile: " + mProfile.getProfileName() +
                                     " sending intermediate status " +
                                     NativeConnector.WQEResultReason.CONCLUDED_CQE_FAILED_INCONCLUSIVE);
                               sendProfileStatus(mProfile.getProfileName(),
                                   NetworkInfo.State.DISCONNECTED,
                                   NativeConnector.WQEResultReason.
                                   CONCLUDED_CQE_FAILED_INCONCLUSIVE);
                               mNetworkCallbackTracker.trackNetworkCallback(mMinRSSICallback,
                                       "minRSSICallback for profile" + mProfile.getProfileName());
                               createRSSIRequest(mProfile.getLowRSSI(
                                       mWifiInfoRelay.getStaFreq()), mMinRSSICallback);
                               mNetworkCallbackTracker.trackNetworkCallback(mMaxRSSICallback,
                                       "maxRSSICallback for profile" + mProfile.getProfileName());
                               createRSSIRequest(mProfile.getHighRSSI(mWifiInfoRelay.getStaFreq()),
                               mMaxRSSICallback);
                           } else if (currRSSI >= mProfile.getLowRSSI(mWifiInfoRelay.getStaFreq())) {
                              /* track the HIGH RSSI event */
                               mNetworkCallbackTracker.trackNetworkCallback(mMaxRSSICallback,
                                       "maxRSSICallback for profile" + mProfile.getProfileName());
                               createRSSIRequest(mProfile.getHighRSSI(mWifiInfoRelay.getStaFreq()),
                               mMaxRSSICallback);
                               sendProfileStatus(mProfile.getProfileName(),
                                   NetworkInfo.State.CONNECTED,
                                   NativeConnector.WQEResultReason.WLAN_CONNECTED);
                               mStatus = STATUS_MET;
                           } else if (currRSSI <= mProfile.getHighRSSI(mWifiInfoRelay.getStaFreq())) {
                              /* track the LOW RSSI event */
                               mNetworkCallbackTracker.trackNetworkCallback(mMinRSSICallback,
                                       "minRSSICallback for profile" + mProfile.getProfileName());
                               createRSSIRequest(mProfile.getLowRSSI(mWifiInfoRelay.getStaFreq()), mMinRSSICallback);
                               sendProfileStatus(mProfile.getProfileName(),
                                   NetworkInfo.State.DISCONNECTED,
                                   NativeConnector.WQEResultReason.CONCLUDED_CQE_FAILED_RSSI);
                               mStatus = STATUS_NOT_MET;
                           }
                       }
                   }
               };
    }

    /**
     * Only stores dependencies, looks up system services and creates the wake lock. No listeners
     * or network callbacks are registered until start() is called.
     */
    public RssiOffloadAgent(Context context, NativeConnector connector,
                            WifiInfoRelay wifiInfoRelay) {
        mContext = context;
        mConnector = connector;
        mWifiInfoRelay = wifiInfoRelay;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mProfileTrackers = new HashMap<String, ProfileTracker>();
        mNetworkCallbackTracker = new NetworkCallbackTracker();
        mRssiWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RSSI_WAKELOCK");
    }

    /**
     * Registers three listeners on the NativeConnector and always returns true; the handlers then
     * run whenever the native side sends an indication or a command.
     */
    public boolean start() {
        mConnector.listen(new NativeConnector.ServiceListener() {
            @Override
            public void onServiceIndication(boolean connected) {
                // On every report that the native service is up, the current override setting is
                // pushed to it again.
                if (connected) {
                    postCndUpInit();
                }
            }
        });

        mConnector.listen(new NativeConnector.RssiOffloadStart() {
            @Override
            public void onCommand(Bundle p) {
                Log.i(LOGTAG, "RssiOffloadStart command arrived" + "with parameters = " + p);
                // The operator name picks the profiles file. id is only the digits after the
                // prefix of the profile name, "3" for "profile3", and is the map key.
                String id = fetchProfileId(p.getString(KEY_ID));
                String operatorName = p.getString(KEY_OPERATOR);
                // Bundle.getInt returns 0 for a missing key, and only negative values override the
                // file thresholds. An absent or zero value therefore keeps the file defaults.
                int rssiHigh = p.getInt(KEY_RSSI_HIGH);
                int rssiLow = p.getInt(KEY_RSSI_LOW);
                /* 1) If mProfiles is null, the profiles are read from file and the one
                      with id is added to the map. If it is not found, that is an error.
                   2) Otherwise the profile is read from file only if it is not in the map
                      yet.
                   Either way the profile's tracker is then (re)started.
                */
                if (mProfiles == null) {
                    // On this first load a missing or unreadable file, or an id absent from it,
                    // throws and leaves mProfiles null. The next start command then retries the
                    // file read.
                    Map<String, Profile> tempProfiles = readProfilesFromFile(operatorName);
                    if (tempProfiles == null) {
                        String errorStr = "Could not read profile: " + id +
                                          " from map. Cannot proceed further!";
                        Log.e(LOGTAG, errorStr);
                        throw new RuntimeException(errorStr);
                    }
                    Profile tempProfile = tempProfiles.get(id);
                    if (tempProfile == null) {
                        String errorStr = "Could not read profile: " + id +
                                          " from map. Cannot proceed further!";
                        Log.e(LOGTAG, errorStr);
                        throw new RuntimeException(errorStr);
                    }
                    tempProfile.setOperatorName(operatorName);
                    /* If profile found, override default values if specified from caller */
                    if (rssiHigh < 0) {
                        int add_delta = rssiHigh - tempProfile.getAdd_2_4();
                        tempProfile.setAdd_2_4(rssiHigh);
                        tempProfile.setAdd_5(tempProfile.getAdd_5()+add_delta);
                        Log.d(LOGTAG, "Add --- For 2.4GHz "+tempProfile.getAdd_2_4() +
                              " For 5GHz: "+ tempProfile.getAdd_5() + " delta: " + add_delta);
                    }
                    // rssiLow shifts the drop pair in the same way, keeping the 5 GHz drop value
                    // at its file offset from the 2.4 GHz one.
                    if (rssiLow < 0) {
                        int drop_delta = rssiLow - tempProfile.getDrop_2_4();
                        tempProfile.setDrop_2_4(rssiLow);
                        tempProfile.setDrop_5(tempProfile.getDrop_5()+drop_delta);
                        Log.d(LOGTAG, "Drop --- For 2.4GHz "+tempProfile.getDrop_2_4() +
                              " For 5GHz: "+ tempProfile.getDrop_5() + " delta: " + drop_delta);
                    }
                    // The map is created only after the profile is fully prepared, so a failed
                    // first load never leaves an empty map behind.
                    mProfiles = new HashMap<String,Profile>();
                    mProfiles.put(id, tempProfile);
                } else {
                    // The operator name and overrides are applied only when an id is first loaded.
                    // A later start for a cached id reuses the stored Profile and ignores its new
                    // operator, rssiHigh and rssiLow.
                    if(!mProfiles.containsKey(id)) {
                        Map<String, Profile> tempProfiles = readProfilesFromFile(operatorName);
                        if (tempProfiles == null) {
                            String errorStr = "Could not read profile. Cannot proceed further!";
                            Log.e(LOGTAG, errorStr);
                            throw new RuntimeException(errorStr);
                        }
                        Profile tempProfile = tempProfiles.get(id);
                        if (tempProfile == null) {
                            String errorStr = "Could not read profile: " + id +
                                              " from map. Cannot proceed further!";
                            Log.e(LOGTAG, errorStr);
                            throw new RuntimeException(errorStr);
                        }
                        tempProfile.setOperatorName(operatorName);
                        /* If profile found, override default values if specified from caller */
                        if (rssiHigh < 0) {
                            int add_delta = rssiHigh - tempProfile.getAdd_2_4();
                            tempProfile.setAdd_2_4(rssiHigh);
                            tempProfile.setAdd_5(tempProfile.getAdd_5()+add_delta);
                            Log.d(LOGTAG, "Add For 2.4GHz "+tempProfile.getAdd_2_4() +
                                  " For 5GHz: "+ tempProfile.getAdd_5() + " delta: " + add_delta);
                        }
                        if (rssiLow < 0) {
                            int drop_delta = rssiLow - tempProfile.getDrop_2_4();
                            tempProfile.setDrop_2_4(rssiLow);
                            tempProfile.setDrop_5(tempProfile.getDrop_5()+drop_delta);
                            Log.d(LOGTAG, "Drop For 2.4GHz "+tempProfile.getDrop_2_4() +
                                  " For 5GHz: "+ tempProfile.getDrop_5() + " delta: " + drop_delta);
                        }
                        mProfiles.put(id, tempProfile);
                    }
                }
                if(mProfiles.containsKey(id)) {
                    Log.d(LOGTAG, "Found matching configuration");
                    try {
                        // Restarting replaces the tracker instead of reusing it. The old tracker
                        // unregisters all its callbacks, and the new one owns fresh callback
                        // instances, so the duplicate check in NetworkCallbackTracker is not hit.
                        if(mProfileTrackers.containsKey(id)) {
                            Log.d(LOGTAG, "Profile" + id + "already started,stopping it first");
                            ProfileTracker profTracker = mProfileTrackers.get(id);
                            profTracker.stop();
                            mProfileTrackers.remove(id);
                        }
                        ProfileTracker profTracker = new ProfileTracker(
                                                               mProfiles.get(id));
                        // start() runs before the put. If it throws, for example over the callback
                        // limit, no tracker is stored for the id.
                        profTracker.start();
                        mProfileTrackers.put(id,profTracker);
                    } catch (NullPointerException npe) {
                        Log.e(LOGTAG, "NullPointerException in profileTracker "+npe);
                    }
                }
            }
        });

        mConnector.listen(new NativeConnector.RssiOffloadStop() {
                @Override
                public void onCommand(Bundle p) {
                    Log.i(LOGTAG, "RssiOffloadStop command arrived" + "with parameters = " + p);
                    // A stop for an id with no running tracker does nothing. The cached Profile
                    // stays in mProfiles, so a later start skips the file read.
                    String id = fetchProfileId(p.getString(KEY_ID));
                    try {
                        if(mProfileTrackers.containsKey(id)) {
                            ProfileTracker profTracker = mProfileTrackers.get(id);
                            profTracker.stop();
                            mProfileTrackers.remove(id);
                        }
                    } catch (NullPointerException npe) {
                        Log.e(LOGTAG, "NullPointerException in processing RssiOffloadStop "+npe);
                    }
                }
            }
        );

        return true;
    }

    /**
     * Does nothing and always returns true; listeners from start() and running trackers stay in
     * place.
     */
    public boolean stop() {
        return true;
    }

    private void postCndUpInit() {
        // A missing setting leaves the value at 0, and that 0 is still sent to the native side.
        int isOverrideSet = 0;
        try {
            isOverrideSet = Settings.Global.getInt(mContext.getContentResolver(),
                            RSSI_PROFILE_OVERRIDE_KEY);
        } catch (Settings.SettingNotFoundException snfe){
            Log.d(LOGTAG, "Get override setting" + "failed with exception " + snfe);
        }
        notifyIMSProfileOverrideSetting(isOverrideSet);
    }

    /**
     * Turns the numeric id back into a name, so "3" becomes "profile3", and returns the
     * connector's result, or false if the call throws NullPointerException. The wake lock is taken
     * only when not already held, so sends within one window do not stack, and its timeout
     * releases it after WAKELOCK_TIMER ms.
     */
    private boolean sendProfileStatus(String profile, NetworkInfo.State connectionStatus,
                                      NativeConnector.WQEResultReason reasonCode) {
        boolean res;

        if (!mRssiWakeLock.isHeld()) {
            mRssiWakeLock.acquire(WAKELOCK_TIMER);
        }

        String profileID = PROFILE_PREFIX + profile;
        try {
            res = mConnector.sendProfileStatusChanged(profileID, connectionStatus, reasonCode);
        } catch (NullPointerException npe) {
            Log.e(LOGTAG, "Null pointer exception in sendProfileStatus: " + npe);
            res = false;
        }

        return res;
    }

    /**
     * Returns the connector's result, or false if the call throws NullPointerException.
     */
    private boolean notifyIMSProfileOverrideSetting(int val) {
        boolean res;
        try {
            res = mConnector.notifyIMSProfileOverrideSettingChanged(val);
        } catch (NullPointerException npe) {
            Log.e(LOGTAG, "Null pointer exception in"
                  + "notifyIMSProfileOverrideSettingChanged: " + npe);
            res = false;
        }
        return res;
    }

    /**
     * Example: "profile3" gives "3" and "profile12" gives "12". "profile" alone also matches
     * because the digit run may be empty. "profileX" or "Profile3" throws.
     */
    private static String fetchProfileId(String profileName) {
        /* profileName must be of pattern "^profile[0-9]*$" */
        Pattern pt = Pattern.compile("^(" + PROFILE_PREFIX + ")[0-9]*$");
        Matcher m = pt.matcher(profileName);

        if (!m.matches()) {
            String errorStr = "Invalid profileName: " + profileName +
                    ". Cannot proceed further!";
            Log.e(LOGTAG, errorStr);
            throw new RuntimeException(errorStr);
        }

        return profileName.substring(PROFILE_PREFIX.length());
    }

    /**
     * The override setting is read again on every load. A change to it therefore affects only
     * profiles that are not yet cached in mProfiles.
     */
    private Map<String, Profile> readProfilesFromFile(String operatorName) {
        String fileName;
        int isOverrideSet = 0;
        try {
            isOverrideSet = Settings.Global.getInt(mContext.getContentResolver(),
                            RSSI_PROFILE_OVERRIDE_KEY);
        } catch (Settings.SettingNotFoundException snfe){
            Log.d(LOGTAG, "Get override setting failed with exception " + snfe);
        }
        // The override file has no fallback location; if it is missing, loading throws.
        if (isOverrideSet == 1) {
            Log.d(LOGTAG, "Global override has been set, reading"
                          + "the override profile file:"+RSSI_PROFILE_OVERRIDE_PATH);
            fileName = RSSI_PROFILE_OVERRIDE_PATH;
        } else {
            // get the latest location of the NEXUS, profile file
            fileName = isNexusBuild ==true ? RSSIProfilesPath : RSSIProfilesPath;
            // Example for operator name "default":
            // /product/etc/cne/Nexus/default/default_profiles.xml.
            fileName += operatorName + "/" + operatorName + "_profiles.xml";
            Log.d(LOGTAG, "Using profile: " + fileName);
        }

        File f = new File(fileName);
        // Only the default path falls back to the vendor directory, using the same operator
        // subpath; if that file is missing too, loading throws.
        if (!f.exists()) {
            if (isOverrideSet == 1) {
                String errorStr = "Profile file "+fileName+" does not exist. Cannot proceed further!";
                Log.e(LOGTAG, errorStr);
                throw new RuntimeException(errorStr);
            } else {
                Log.e(LOGTAG, "Profile file " + fileName + " does not exist. Falling back to " +
                      "alternate location ");
                fileName = RSSIProfilesFbPath + operatorName + "/" + operatorName + "_profiles.xml";
                f = new File(fileName);
                // Does not exist, raise exception
                if (!f.exists()) {
                    String errorStr = "Profile file " + fileName + " also does not exist. Cannot " +
                            "proceed further!";
                    Log.e(LOGTAG, errorStr);
                    throw new RuntimeException(errorStr);
                }
            }
        }

        // not a regular file
        if (!f.isFile()) {
            // Runs after any fallback, so a directory or other non-file at whichever path was
            // chosen is rejected.
            String errorStr = "Profile file "+fileName+" is not a regular file. Cannot proceed " +
                              "further!";
            Log.e(LOGTAG, errorStr);
            throw new RuntimeException(errorStr);
        }

        // Parsing is left to ProfileParser. Both callers treat a null result as a failure and
        // throw.
        return ProfileParser.parseFile(fileName);
    }
}
