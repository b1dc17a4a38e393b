/*
 * Keeps a cached snapshot of the Wi-Fi station state and pushes it to the native side through the
 * connector whenever it changes. Updates come from a Wi-Fi network callback, the WIFI_ON setting,
 * carrier config broadcasts and native commands, and all of them are delivered on the handler
 * built from the looper given to start. The cache* methods update the snapshot under the object
 * lock and stamp the time, and sendInfo then ships the whole snapshot. Native commands also start
 * periodic per-app traffic polling, which reports byte deltas, and put Wi-Fi into a secure mode.
 * The inner retriever fills in the country code from telephony, or from the device location.
 */
package com.qualcomm.qti.cne.relay;

import android.app.ActivityManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.system.OsConstants;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.qualcomm.qti.VndFwkDetect;
import com.qualcomm.qti.cne.hwinterface.NativeConnector;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class WlanStaInfoRelay extends InfoRelay {

    private static final String LOGTAG = "QCNEJ/WlanStaInfoRelay";
    private static final boolean DBG = true;
    private static final boolean VDBG = false;
    private static final int VENDOR_ENHANCED_INFO_MASK = 0x1;

    /**
     * Single snapshot that every cache* method mutates and sendInfo sends whole.
     * handleNewWifiNetwork and onLost clear it, so fields from an older network never leak into a
     * new one.
     */
    private WlanStaInfo mWlanStaInfo;
    // To be configured and cleared when wlan conn state changes
    private boolean mIPV4Available = false;
    /**
     * Written only by cacheIPAvailable and read when notifying the native side that Wi-Fi is up; a
     * null LinkProperties clears both flags.
     */
    private boolean mIPV6Available = false;

    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;

    private Context mContext = null;
    private CountryCodeRetriever mCountryCodeRetriever = null;
    /**
     * Last default network passed to updateDefaultNetworkInfo; isNetworkNonDefault compares
     * callback networks against it.
     */
    private Network mDefaultNetwork = null;
    /**
     * The Wi-Fi network currently tracked, set when a new Wi-Fi network is handled; onLost acts
     * only when the lost network equals this one.
     */
    private Network mNetwork = null;
    /**
     * Set once a tracked network has LinkProperties and cleared on loss; link-property changes
     * re-notify Wi-Fi availability only while it is true.
     */
    private boolean mWifiConnected = false;
    private ContentObserver mSettingsObserver = null;
    private Handler mHandler;
    private Looper mLooper;

    //for starting app stats tracking
    private NetworkStatsManager nsm;
    private ActivityManager am;
    private PackageManager pm;
    private TrafficStats ts;
    /**
     * Per-package cumulative byte totals from the previous poll, used as baselines so each report
     * carries only the bytes since the last one.
     */
    private HashMap<String, Long> lastReportedRx;
    private HashMap<String, Long> lastReportedTx;

    /**
     * Polling timer; replaced on every PollAppStats command and cancelled on stop.
     */
    private Timer timer;

    /**
     * Only obtains system services and empty state here; nothing is registered until start is
     * called.
     */
    protected WlanStaInfoRelay(Context context, NativeConnector connector) {
        super(connector);
        mContext = context;
        mWlanStaInfo = new WlanStaInfo();
        mConnectivityManager = (ConnectivityManager)mContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        mCountryCodeRetriever = new CountryCodeRetriever();

        nsm = (NetworkStatsManager) mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
        am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        pm = mContext.getPackageManager();
        ts = new TrafficStats();
        lastReportedRx = new HashMap<>();
        lastReportedTx = new HashMap<>();
    }

    /**
     * The handler is created before any registration because the network callback, the receiver
     * and the settings observer all deliver on it, so their handlers run on this one looper. Later
     * posts from the polling thread use the same handler.
     */
    public boolean start(Looper looper) {
        boolean ret = super.start();
        mLooper = looper;

        mHandler = new Handler(looper);

        NetworkRequest wifiRequest = new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build();

        // The request matches only Wi-Fi networks with internet capability, so the callbacks below
        // never see cellular networks; several Wi-Fi networks can still match, which
        // isNetworkNonDefault filters.
        mConnectivityManager.registerNetworkCallback(wifiRequest, mWlanNetworkCallback, mHandler);
        IntentFilter filter = new IntentFilter();
        filter.addAction(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED);
        mContext.registerReceiver(mIntentReceiver, filter, null /* broadcastPermission */,
                                  mHandler);

        // The observer fires for any change under the WIFI_ON uri, so the uri is compared before
        // the setting is re-read and the snapshot is sent.
        mSettingsObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Log.d(LOGTAG, "onChange for uri = " + uri.toString());

                // compareTo returns 0 only for an identical uri; other notifications delivered to
                // this observer are ignored.
                if (uri.compareTo(Settings.Global.getUriFor(Settings.Global.WIFI_ON)) == 0) {
                    try {
                        cacheWifiSwitchState(
                                 Settings.Global.getInt(mContext.getContentResolver(),
                                                        Settings.Global.WIFI_ON));
                    } catch (Settings.SettingNotFoundException e) {
                        Log.e(LOGTAG, "WIFI_ON Settings not found");
                    }
                    sendInfo();
                }
            }
        };
        mContext.getContentResolver().registerContentObserver(
                               Settings.Global.getUriFor(Settings.Global.WIFI_ON),
                               true, mSettingsObserver);

        // Native side asks for the country code: it is fetched fresh, cached and the whole
        // snapshot is resent. If retrieval is waiting on a location update, the value sent now may
        // be empty and a second send follows from the location listener.
        mConnector.listen(new NativeConnector.FetchCountryCode() {
            public void onCommand(Bundle parameters) {
                Log.i(LOGTAG, "FetchCountryCode command arrived");
                try {
                    cacheCountryCode(mCountryCodeRetriever.retrieveCountryCode());
                    sendInfo();
                } catch(NullPointerException npe) {
                    Log.e(LOGTAG, "NullPointerException in processing FetchCountryCode " + npe);
                }
            }
        });

        // Interval is in milliseconds and goes straight to Timer.scheduleAtFixedRate, which
        // rejects a value of zero or less with IllegalArgumentException; only
        // NullPointerException, such as from a missing bundle, is caught here.
        mConnector.listen(new NativeConnector.PollAppStats() {
            public void onCommand(Bundle parameters) {
                Log.i(LOGTAG, "PollAppStats command arrived");
                try {
                    startPolling(parameters.getInt(KEY_INTERVAL),
                                 parameters.getStringArrayList(KEY_PACKAGES));
                } catch(NullPointerException npe) {
                    Log.e(LOGTAG, "NullPointerException in processing PollAppStats " + npe);
                }
            }
        });

        // The peripheral type and state are read from the command bundle; the state decides
        // whether Wi-Fi is shut down, see handleSecureMode.
        mConnector.listen(new NativeConnector.NotifySecureMode() {
            public void onCommand(Bundle parameters) {
                Log.i(LOGTAG, "NotifySecureMode command arrived");
                try {
                    handleSecureMode(parameters.getInt(KEY_PTYPE),
                        parameters.getInt(KEY_PSTATE));
                } catch(NullPointerException npe) {
                    Log.e(LOGTAG, "NullPointerException in processing NotifySecureMode " + npe);
                }
            }
        });

        return ret;
    }

    @Override
    public boolean stop() {
        // Each registration made in start is undone here, and the polling timer is cancelled,
        // which stops future runs but not one already executing.
        boolean ret = super.stop();
        mConnectivityManager.unregisterNetworkCallback(mWlanNetworkCallback);
        mContext.unregisterReceiver(mIntentReceiver);
        mContext.getContentResolver().unregisterContentObserver(mSettingsObserver);
        if (timer != null) {
            timer.cancel();
        }

        return ret;
    }

    /**
     * Re-reads only the Wi-Fi switch setting into the snapshot and does not send it; callers must
     * call sendInfo to push it.
     */
    protected void refreshInfo() {
        // Settings.Global.WIFI_ON
        try {
            cacheWifiSwitchState(
                    Settings.Global.getInt(mContext.getContentResolver(),
                           Settings.Global.WIFI_ON));
        } catch (Settings.SettingNotFoundException e) {
            Log.e(LOGTAG, "WIFI_ON Settings not found");
        }
    }


    /********************************
     * Methods for sending info
     ********************************/
    protected synchronized boolean sendInfo() {
        // Synchronized with the cache* methods, so the native side never receives a half-updated
        // snapshot; it returns false if the connector reports failure or throws
        // NullPointerException.
        boolean res = false;
        try {
            res =  mConnector.notifyWlanStaStatusChanged(mWlanStaInfo, getTimeStamp());

        } catch(NullPointerException npe) {
            Log.e(LOGTAG, "Null pointer exception in sendInfo: " + npe);
        }
        return res;
    }

    /**
     * Exceptions from the connector are logged and dropped, so one failed send does not stop the
     * timer from polling again.
     */
    private void sendAppStats(ArrayList<AppStatsInfo> appStats) {
        try {
            mConnector.sendAppStats(appStats);
        } catch (Exception e) {
            Log.e(LOGTAG, "sendAppStats exception occured" + e);
        }
    }

    /**
     * Runs on the Timer's own thread, not the handler looper; the stats query happens there and
     * only the send is posted back to the handler.
     */
    private void startPolling(final int interval, final ArrayList<String> packages) {
        Log.i(LOGTAG, "startPolling at " + interval + "ms");

        // Only one polling timer runs at a time
        if (timer != null) {
            timer.cancel();
        }
        // First run is immediate (delay 0) and later runs start every interval ms from the
        // scheduled time; for example, interval 60000 polls at 0 s, 60 s, 120 s.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask(){
            public void run() {
                Log.i(LOGTAG, "getRunningAppStats started");
                // Start 0 and an end one hour (3600000 ms) past now make the query cover all
                // recorded history, so the results are cumulative totals that getRunningAppStats
                // turns into deltas.
                final ArrayList<AppStatsInfo> appStats = getRunningAppStats(0,
                            System.currentTimeMillis() + 3600000, packages);
                // appStats is final and built before posting, so the handler thread reads a list
                // the timer thread no longer changes; empty lists are not sent at all.
                mHandler.post(new Runnable() {
                    public void run() {
                        Log.i(LOGTAG, "before sendAppStats size[" + appStats.size() + "]");
                        if (appStats.size() > 0) {
                            sendAppStats(appStats);
                        }
                    }
                });
                Log.i(LOGTAG, "getRunningAppStats done");
            }
        }, 0, interval);
    }

    /**
     * pState 1 means entering secure mode, which turns off Wi-Fi and any hotspot; any other value
     * is treated as leaving it. pType is only logged.
     */
    private void handleSecureMode(int pType, int pState) {
        Log.i(LOGTAG, "Secure mode indication received for peripheral "
                + pType + " with value " + pState);
        // Response code sent back: 0 when Wi-Fi ends up off or secure mode is left, -1 when
        // disabling Wi-Fi failed.
        int status = -1;
        if (pState == 1) {
            if (mWifiManager.isWifiEnabled()) {
                Log.i(LOGTAG, "Wifi is on, disabling wifi !!");
                if (mWifiManager.setWifiEnabled(false)) {
                    Log.i(LOGTAG, "Wifi disabled successfully!");
                    status = 0;
                } else {
                    Log.i(LOGTAG, "Wifi disable failed!!!");
                }
            } else {
                Log.i(LOGTAG, "Wifi is already disabled !!");
                status = 0;
            }

            // The hotspot is stopped regardless of the Wi-Fi result, and its outcome does not
            // affect the status returned.
            if (mWifiManager.isWifiApEnabled()) {
                Log.i(LOGTAG, "Wifi Hotspot is on, disabling Hotspot!!");
                mWifiManager.stopSoftAp();
            }
        } else {
            Log.i(LOGTAG, "Device came out of secure mode !!");
            status = 0;
        }
        try {
            mConnector.sendSecureModeResponse(status);
        } catch (Exception e) {
            Log.e(LOGTAG, "sendSecureModeResponse exception occured" + e);
        }
    }

    /**
     * Builds one entry per requested package that resolves to a uid, adds bytes from the mobile
     * usage summary between start and end, turns the totals into deltas against the last poll and
     * drops entries with no positive delta. Packages whose uid lookup fails never appear.
     */
    public ArrayList<AppStatsInfo> getRunningAppStats(long start, long end, ArrayList<String> packages) {
        Log.i(LOGTAG, "getRunningAppStats start[" + start + "], end[" + end + "] ");
        ArrayList<AppStatsInfo> appStatsList = new ArrayList<AppStatsInfo>();
        // A package listed twice is queried once, so its baseline is not overwritten with zero.
        for (String packageName : new LinkedHashSet<String>(packages)) {
            AppStatsInfo info = new AppStatsInfo();
            info.setPackageName(packageName);
            try {
                info.setUid(pm.getPackageUid(packageName, 0));
                appStatsList.add(info);
            } catch (Exception e) {
                Log.e(LOGTAG, "Could not find uid for " + packageName);
            }
        }

        // A single Bucket is reused; getNextBucket overwrites it on each call, so its values must
        // be read before the next iteration.
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        try {
            // Several buckets can share a uid (for example by state or tag), so bytes are summed
            // rather than assigned.
            NetworkStats cumulativeStats = nsm.querySummary(ConnectivityManager.TYPE_MOBILE, null,
                                                            start, end);

            while (cumulativeStats.getNextBucket(bucket) == true) {
                int uid = bucket.getUid();
                // Only the first entry holding a uid receives its bytes.
                int index = indexOfRequestedUid(uid, appStatsList);
                if (index != -1) {
                    AppStatsInfo info = appStatsList.get(index);
                    info.setTimestamp(System.currentTimeMillis());
                    info.setRxBytes(info.getRxBytes() + bucket.getRxBytes());
                    info.setTxBytes(info.getTxBytes() + bucket.getTxBytes());
                    // Smaller importance values are more foreground, so <= IMPORTANCE_FOREGROUND
                    // counts foreground and anything more important; the flag reflects the moment
                    // of the poll, not the traffic period.
                    info.setIsFg(am.getUidImportance(info.getUid())
                            <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                    Log.d(LOGTAG, "uid:" + uid + ",isFg:" + info.getIsFg() +
                        ",TxBytes:"+ info.getTxBytes() + ",rxBytes:" + info.getRxBytes());
                }
            }
            // Delta step: the baseline for each package is replaced by this poll's total. Example:
            // first poll total Rx 1000 has no baseline, so 1000 is reported and stored; next poll
            // total 1500 reports 500 and stores 1500. A package with no bucket this time stores 0
            // as its baseline.
            for (AppStatsInfo info : appStatsList) {
                long currentRx = info.getRxBytes();
                long currentTx = info.getTxBytes();
                if (lastReportedRx.containsKey(info.getPackageName()) == true) {
                    Log.i(LOGTAG, "for package:" + info.getPackageName() + ",lastReportedRx:" +
                        String.valueOf(lastReportedRx.get(info.getPackageName())) + "!");
                    info.setRxBytes(currentRx - lastReportedRx.get(info.getPackageName()));
                }
                lastReportedRx.put(info.getPackageName(), currentRx);
                if (lastReportedTx.containsKey(info.getPackageName()) == true) {
                    Log.i(LOGTAG, "for package:" + info.getPackageName() + ",lastReportedTx:" +
                        String.valueOf(lastReportedTx.get(info.getPackageName())) + "!");
                    info.setTxBytes(currentTx - lastReportedTx.get(info.getPackageName()));
                }
                lastReportedTx.put(info.getPackageName(), currentTx);
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "could not query stats summary, exception:" + e);
        }

        // Remove the entries without any positive delta
        appStatsList.removeIf(n -> n.getRxBytes() <= 0 && n.getTxBytes() <= 0);
        // If the query threw, every entry still has zero bytes and is removed, so an empty list is
        // returned and nothing is sent.
        return appStatsList;
    }

    /**
     * Linear search returning the first match, which is why a uid shared by two listed packages
     * credits only the earlier one.
     */
    private int indexOfRequestedUid(int uid, ArrayList<AppStatsInfo> appStatsList) {
        int index = 0;
        for (index = 0; index < appStatsList.size(); index++) {
            AppStatsInfo currentEntry = appStatsList.get(index);
            if (currentEntry.getUid() == uid) {
                return index;
            }
        }
        return -1;
    }

    /********************************
     * Methods for accessing information
     ********************************/
    public synchronized String getIPv4Address() {
         return mWlanStaInfo.getIPv4Address();
    }

    public synchronized String getIPv6Address() {
         return mWlanStaInfo.getIPv6Address();
    }

    public Network getNetwork() {
        return mNetwork;
    }

    public synchronized WlanStaInfo.FreqBand getFreq() {
         return mWlanStaInfo.getFreq();
    }

    /**
     * Called with the transport of the new default network; a Wi-Fi default not yet tracked
     * through onAvailable is handled right away so the snapshot follows the system default.
     * Non-Wi-Fi values only update mDefaultNetwork.
     */
    public synchronized void updateDefaultNetworkInfo(int ratInfoType, Network network) {
        mDefaultNetwork = network;

        /* A new default wifi network that has not been handled through
         * the network callback yet is handled here.
         */
        if (ratInfoType == NetworkCapabilities.TRANSPORT_WIFI) {
            if (network != null && !network.equals(mNetwork)) {
                handleNewWifiNetwork(mDefaultNetwork);
            }
        }
    }

    /**
     * Unique local IPv6 addresses are fc00::/7: masking the first byte with 0xfe and comparing to
     * 0xfc matches both fc and fd.
     */
    private static boolean isIPv6ULA(LinkAddress la) {
        if (la.getAddress() instanceof Inet6Address) {
            byte[] bytes = la.getAddress().getAddress();
            // Example: fd12:: gives 0xfd & 0xfe = 0xfc, true; fe80:: gives 0xfe, false. Both sides
            // are sign-extended the same way, so the byte arithmetic compares correctly.
            return (bytes[0] & (byte) 0xfe) == (byte) 0xfc;
        }
        return false;
    }
    /**
     * An address counts only if it has global scope, is not unique local, has not failed duplicate
     * detection, is not deprecated, and is either past the tentative phase or marked optimistic
     * (usable while tentative).
     */
    private static boolean isGlobalPreferred(LinkAddress la) {
        return la.getScope() == OsConstants.RT_SCOPE_UNIVERSE &&
            !isIPv6ULA(la) &&
            ((la.getFlags() & (OsConstants.IFA_F_DADFAILED | OsConstants.IFA_F_DEPRECATED)) == 0) &&
            (((la.getFlags() & OsConstants.IFA_F_TENTATIVE) == 0) ||
             ((la.getFlags() & OsConstants.IFA_F_OPTIMISTIC) != 0));
    }

    /**
     * Reads the validated flag from the snapshot, which cacheValidationAndCountryCode updates
     * after checking this old value.
     */
    private synchronized boolean isAndroidValidated() {
        return mWlanStaInfo.getAndroidValidated();
    }
    /********************************
     * Callback related codes
     ********************************/
    private synchronized void cacheIPAvailable(LinkProperties lp) {
        // Null means no link, so both families are reported unavailable.
        if (lp == null) {
            mIPV6Available = false;
            mIPV4Available = false;
            return;
        }

        // A family counts as available only with an address, a default route and, in most cases, a
        // DNS server of that family; IPv6 addresses must also pass isGlobalPreferred.
        boolean hasIPv4Address=false;
        boolean hasGlobalIPv6Address=false;

        for (LinkAddress address : lp.getLinkAddresses()) {
            if (address.getAddress() instanceof Inet4Address) {
                hasIPv4Address = true;
            } else if (address.getAddress() instanceof Inet6Address) {
                if (isGlobalPreferred(address)) {
                    hasGlobalIPv6Address = true;
                }
            }
        }

        boolean hasIPv4DefaultRoute=false;
        boolean hasIPv6DefaultRoute=false;
        for (RouteInfo r : lp.getRoutes()) {
            if (r.isDefaultRoute() && (r.getDestination().getAddress() instanceof Inet4Address)) {
                hasIPv4DefaultRoute = true;
            } else if (r.isDefaultRoute() && (r.getDestination().getAddress() instanceof Inet6Address)) {
                hasIPv6DefaultRoute = true;
            }
        }

        boolean hasIPv4DnsServer=false;
        boolean hasIPv6DnsServer=false;
        for (InetAddress ia: lp.getDnsServers()) {
            if (ia instanceof Inet4Address) {
                hasIPv4DnsServer = true;
            } else if (ia instanceof Inet6Address) {
                hasIPv6DnsServer = true;
            }
        }

        // With IPv4 usable, IPv6 needs only a global address and default route, not its own DNS
        // server. Example: v4 address, route and DNS plus a global v6 address and route but only
        // v4 DNS gives both true; the same link without v4 DNS gives both false.
        if (hasIPv4Address && hasIPv4DefaultRoute && hasIPv4DnsServer) {
            mIPV4Available = true;
            if (hasGlobalIPv6Address && hasIPv6DefaultRoute) {
                mIPV6Available = true;
            } else {
                mIPV6Available = false;
            }
        } else if (hasGlobalIPv6Address && hasIPv6DefaultRoute && hasIPv6DnsServer) {
            mIPV6Available = true;
            mIPV4Available = false;
        } else {
            mIPV6Available = false;
            mIPV4Available = false;
        }
        return;
    }

    /**
     * A null lp leaves the cached link data and timestamp untouched.
     */
    private synchronized void cacheLinkProperties(LinkProperties lp) {
        if (lp == null) {
            Log.e(LOGTAG, "update link properties given null lp");
            return;
        }

        mWlanStaInfo.setLinkProperties(lp);

        // For DNS servers
        mWlanStaInfo.setDnsInfo(lp.getDnsServers());

        setTimeStamp();
        return;
    }

    /**
     * acceptNewSSID is true only for a freshly reset snapshot from handleNewWifiNetwork;
     * capability changes pass false, so an update naming a different SSID and BSSID is rejected as
     * inconsistent.
     */
    private synchronized void cacheNetworkCapabilities(NetworkCapabilities nc,
            boolean acceptNewSSID) {
        if (nc == null) {
            Log.e(LOGTAG, "update capabilities given null nc");
            return;
        }

        // Transport info is read as WifiInfo; without it the snapshot keeps its previous SSID,
        // BSSID, RSSI and band. The callback was built with FLAG_INCLUDE_LOCATION_INFO so these
        // identifiers are filled in.
        WifiInfo wi = (WifiInfo)nc.getTransportInfo();
        if (wi != null) {
            boolean hasBSSIDChanged=true;
            boolean hasSSIDChanged=true;

            String currBSSID = wi.getBSSID();
            String currSSID = removeDoubleQuotes(wi.getSSID());

            // Both flags start true, so a null BSSID counts as changed; the default MAC address
            // also never counts as unchanged.
            if (!acceptNewSSID) {
                if (currBSSID != null) {
                    if (!WifiInfo.DEFAULT_MAC_ADDRESS.equals(currBSSID) &&
                            (currBSSID.equals(mWlanStaInfo.getBssid()))) {
                        hasBSSIDChanged = false;
                    } else {
                        hasBSSIDChanged = true;
                    }
                }

                // Quotes are stripped before comparing, so a quoted SSID matches the cached
                // unquoted one; the unknown SSID placeholder always counts as changed.
                if (WifiManager.UNKNOWN_SSID.equals(currSSID) ||
                        !(currSSID.equals(mWlanStaInfo.getSsid()))) {
                    hasSSIDChanged = true;
                } else {
                    hasSSIDChanged = false;
                }

                // Reject the update when both SSID and BSSID changed,
                // unless the cached values are still unknown.
                if (hasBSSIDChanged && hasSSIDChanged) {
                    if (!(WifiManager.UNKNOWN_SSID.equals(mWlanStaInfo.getSsid()))
                            || !(WifiInfo.DEFAULT_MAC_ADDRESS.equals(mWlanStaInfo.getBssid()))) {
                        Log.e(LOGTAG, "Incorrect SSID / BSSID values received");
                        return;
                    }
                }
            }

            // Reached when a new SSID is accepted, when at most one identifier changed, or when
            // the cache still holds both unknown placeholders.
            mWlanStaInfo.setBssid(currBSSID);
            mWlanStaInfo.setSsid(currSSID);
            mWlanStaInfo.setRssi(wi.getRssi());

            // Frequency in MHz: above 5945 is 6 GHz, above 5160 is 5 GHz, else 2.4 GHz. Examples:
            // 2412 gives 2 GHz, 5180 gives 5 GHz, 5955 gives 6 GHz, and exactly 5945 gives 5 GHz.
            if (wi.getFrequency() > 5945) {
                mWlanStaInfo.setFreq(WlanStaInfo.FreqBand._6GHz);
            } else if (wi.getFrequency() > 5160) {
                mWlanStaInfo.setFreq(WlanStaInfo.FreqBand._5GHz);
            } else {
                mWlanStaInfo.setFreq(WlanStaInfo.FreqBand._2GHz);
            }
            setTimeStamp();
        }
    }

    /**
     * On loss, the lost network's handle is stored so the native side can tell which network went
     * down.
     */
    private synchronized void cacheNetHandle(long netHdl) {
        mWlanStaInfo.setNetHandle(netHdl);
        setTimeStamp();
    }

    private synchronized void cacheAndroidValidated(boolean flag) {
        mWlanStaInfo.setAndroidValidated(flag);
        setTimeStamp();
    }

    private synchronized void cacheCountryCode(String countryCode) {
        mWlanStaInfo.setCountryCode(countryCode);
        setTimeStamp();
    }

    private synchronized void cacheWifiSwitchState(int wifiSwitchState) {
        mWlanStaInfo.setWiFiSwitchState(wifiSwitchState);
        setTimeStamp();
    }

    /**
     * Not synchronized itself; each cache* step takes the lock separately, so the reset-then-fill
     * sequence relies on all callers running on the handler looper.
     */
    private void handleNewWifiNetwork(Network network) {
        mNetwork = network;
        //Reset of wlan information is triggered here
        mWlanStaInfo.reset();

        // Bind the process to this network
        if (!ConnectivityManager.setProcessDefaultNetwork(network)) {
            Log.e(LOGTAG, "Error: onAvailable: bind the process to WIFI");
        }

        mWlanStaInfo.setNetworkState(NetworkInfo.State.CONNECTED);

        // Cache information received in callback
        LinkProperties lp = mConnectivityManager.getLinkProperties(network);
        // Called before the null check so a network without LinkProperties still clears both IP
        // flags rather than keeping old ones.
        cacheIPAvailable(lp);

        if (lp == null) {
            Log.d(LOGTAG, "Lp is null");
            return;
        }

        // Set only when link properties exist, which gates later availability re-notifications in
        // onLinkPropertiesChanged.
        mWifiConnected = true;

        NetworkCapabilities nc = mConnectivityManager.getNetworkCapabilities(network);
        cacheValidationAndCountryCode(nc);
        cacheLinkProperties(lp);
        // true because the snapshot was just reset, so the new SSID and BSSID must be accepted
        // instead of compared with the old ones.
        cacheNetworkCapabilities(nc, true);
        cacheNetHandle(network.getNetworkHandle());

        // make the callback without waiting
        notifyWlanConnectivityUp(mIPV4Available, mIPV6Available, isAndroidValidated());

        sendInfo();
    }

    /**
     * True only when the default network is known, both networks resolve to info of the same type,
     * and this network is not the default, for example a second Wi-Fi network while another Wi-Fi
     * is default. With no default known, every callback is processed.
     */
    private boolean isNetworkNonDefault(Network network) {
        NetworkInfo networkInfo;
        NetworkInfo activeNetworkInfo;
        boolean ret = false;
        if (mDefaultNetwork == null) {
            Log.d(LOGTAG, "Active Network is not yet updated");
            return ret;
        }

        networkInfo = mConnectivityManager.getNetworkInfo(network);
        activeNetworkInfo = mConnectivityManager.getNetworkInfo(mDefaultNetwork);
        if (networkInfo != null && activeNetworkInfo != null) {
            if (activeNetworkInfo.getType() == networkInfo.getType() &&
                    !network.equals(mDefaultNetwork)) {
                Log.d(LOGTAG, "NetworkCallback received on non-default Network");
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Separate from sendInfo: tells the native side which IP families work and whether the system
     * validated the network, using values already cached.
     */
    private boolean notifyWlanConnectivityUp(boolean v4Available, boolean v6Available,
            boolean isAndroidValidated) {
        return mConnector.notifyWifiAvailable(v4Available, v6Available, isAndroidValidated);
    }

    /**
     * Strips one pair of surrounding quotes: "Home" in quotes becomes Home; a lone quote
     * character, length 1, is returned unchanged.
     */
    private static String removeDoubleQuotes(String string) {
        if (string == null) return null;
        final int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    /**
     * Every callback first drops events for non-default networks of the same type, so only one
     * Wi-Fi network drives the snapshot.
     */
    private ConnectivityManager.NetworkCallback mWlanNetworkCallback =
                                            new ConnectivityManager.NetworkCallback(
                                            ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {

        @Override
        public void onAvailable(Network network) {
            Log.d(LOGTAG, "network available: " + network);

            // A new network that is Wi-Fi but not the default is ignored; it can still be picked
            // up later through updateDefaultNetworkInfo.
            if (isNetworkNonDefault(network)) {
                return;
            }

            handleNewWifiNetwork(network);
        }

        @Override
        public void onLost(Network network) {
            Log.d(LOGTAG, "network lost: " + network);

            // Only the tracked network clears state; losing any other Wi-Fi network leaves the
            // snapshot alone.
            if (mNetwork != null && mNetwork.equals(network)) {
                // unbind the process
                ConnectivityManager.setProcessDefaultNetwork(null);
                Log.d(LOGTAG, "onLost: unbind the process to WIFI");

                // Order matters: the state is set before reset, validation is cleared last, and
                // the snapshot is sent once after all updates.
                mWifiConnected = false;

                mWlanStaInfo.setNetworkState(NetworkInfo.State.DISCONNECTED);
                mWlanStaInfo.reset();
                mCountryCodeRetriever.reset();
                cacheIPAvailable(null);
                // The country code retriever is reset above too, so the next validation on a new
                // network fetches a fresh country code.
                cacheNetHandle(network.getNetworkHandle());

                cacheAndroidValidated(false);
                // make the callback without waiting
                sendInfo();
            } else {
                Log.d(LOGTAG, "Network lost is received for non-default network");
            }
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
            // Capabilities are re-read here because this callback carries only LinkProperties and
            // validation may have changed.
            if (isNetworkNonDefault(network)) {
                return;
            }

            cacheIPAvailable(lp);
            if (lp == null) {
                Log.d(LOGTAG, "Lp is null");
                return;
            }

            NetworkCapabilities nc = mConnectivityManager.getNetworkCapabilities(network);
            cacheValidationAndCountryCode(nc);
            // Native availability is re-sent before the link cache is refreshed, using the IP
            // flags just recomputed from lp.
            if (mWifiConnected) {
                notifyWlanConnectivityUp(mIPV4Available, mIPV6Available, isAndroidValidated());
            }

            cacheLinkProperties(lp);
            cacheNetHandle(network.getNetworkHandle());

            // make the callback without waiting
            sendInfo();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            // Validation is updated before the SSID/BSSID check, so a rejected identity update
            // still records the validation change.
            if (isNetworkNonDefault(network)) {
                return;
            }
            cacheValidationAndCountryCode(networkCapabilities);
            cacheNetworkCapabilities(networkCapabilities, false);
            sendInfo();
        }
    };

    /**
     * A null nc counts as not validated. The country code is fetched only on a false-to-true
     * validation edge and only once per reset of the retriever.
     */
    private synchronized void cacheValidationAndCountryCode(NetworkCapabilities nc) {
        boolean isValidated = false;
        if (nc != null) {
            isValidated = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }

        // Example: a snapshot not yet validated, nc validated and no country code fetched gives a
        // lookup; a second validated callback skips it because the flag is already true.
        if (!isAndroidValidated() && isValidated && !mCountryCodeRetriever.isCountryCodeRetrieved()) {
            Log.d(LOGTAG,"AndroidValidate from false to true");
            cacheCountryCode(mCountryCodeRetriever.retrieveCountryCode());
        }
        cacheAndroidValidated(isValidated);
    }

    /**
     * Retrieves the country code from telephony, or from the device
     * location when WFC is enabled by the carrier on a vendor enhanced
     * framework.
     */
    public class CountryCodeRetriever {
        /**
         * Starts false and is only ever OR-ed to true by checkWfcEnabledByCarrier; nothing shown
         * clears it again.
         */
        private boolean isWfcEnabled;
        private boolean isVendorEnhancedFramework;
        private boolean countryCodeRetrieved;

        private TelephonyManager mTelephonyManager;
        private LocationManager mLocationManager;
        private CarrierConfigManager mConfigManager;
        private SubscriptionManager mSubscriptionManager;

        private LocationListener mListener;

        public CountryCodeRetriever() {
            isWfcEnabled = false;
            isVendorEnhancedFramework = false;
            countryCodeRetrieved = false;
            mLocationManager = (LocationManager) mContext.getSystemService(
                                Context.LOCATION_SERVICE);
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(
                                 Context.TELEPHONY_SERVICE);
            mConfigManager = (CarrierConfigManager) mContext.getSystemService(
                                 Context.CARRIER_CONFIG_SERVICE);
            mSubscriptionManager = SubscriptionManager.from(mContext);
        }

        /**
         * Bit 0 of the vendor info marks an enhanced framework; if the native library cannot load,
         * the previous value (initially false) is kept.
         */
        private boolean getIsVendorEnhancedFramework() {
            try {
                VndFwkDetect vndFwkDetect = new VndFwkDetect();
                int vndInfoSupported = vndFwkDetect.getVendorEnhancedInfo();
                // Comparing the masked value with 1 works because the mask is exactly bit 0.
                isVendorEnhancedFramework =
                        (vndInfoSupported & VENDOR_ENHANCED_INFO_MASK) == 1;
            } catch(UnsatisfiedLinkError e) {
                Log.e(LOGTAG, "Couldn't load jni lib for vendorEnhancedInfo");
            }
            return isVendorEnhancedFramework;
        }

        /**
         * Called on every carrier config change broadcast; checks each phone slot and uses the
         * first subscription id of the slot.
         */
        public void checkWfcEnabledByCarrier(String key) {
            int phoneCount = mTelephonyManager.getPhoneCount();
            PersistableBundle b = null;
            for (int i = 0; i < phoneCount; ++i) {
                int[] subs = mSubscriptionManager.getSubscriptionIds(i);
                if (subs != null && mConfigManager != null) {
                    try {
                        b = mConfigManager.getConfigForSubId(subs[0]);
                    } catch(SecurityException e) {
                        Log.e(LOGTAG, "Unable to get CarrierConfig for Sub");
                    }
                }
                if (b != null) {
                    // Any slot enabling the key sets the flag; slots without a readable config
                    // fall back to the platform default for the key.
                    isWfcEnabled |= b.getBoolean(key);
                } else { // get default value
                    isWfcEnabled |= CarrierConfigManager.getDefaultConfig().getBoolean(key);
                }
            }
        }

        /**
         * True after any retrieveCountryCode call, even one that returned an empty string or is
         * still waiting for a location.
         */
        public boolean isCountryCodeRetrieved() {
            return countryCodeRetrieved;
        }

        /**
         * Removing updates cancels a pending single location request, so a late fix from an old
         * network does not overwrite the country code.
         */
        public void reset() {
            Log.d(LOGTAG, "reset CountryCodeRetriever");
            countryCodeRetrieved = false;
            /* remove Requested Updates*/
            if (mLocationManager != null && mListener != null)
                mLocationManager.removeUpdates(mListener);
        }

        /**
         * Order: telephony network country first, unless the radio is legacy CDMA; then a
         * location-based lookup if the carrier enables WFC on a vendor enhanced framework. Returns
         * an empty string when neither gives a value or an exception occurs.
         */
        public String retrieveCountryCode() {
            String retCountryCode = "";
            // Set before any lookup, so a failed attempt still blocks further automatic lookups
            // until reset.
            countryCodeRetrieved = true;
            try {
                /* Telephony's network country is not used on legacy CDMA networks. */
                if (!isLegacyCdmaNetwork(mTelephonyManager.getNetworkType())) {
                    // An empty string means telephony has no network country, so the location path
                    // is tried.
                    retCountryCode = mTelephonyManager.getNetworkCountryIso();
                    if (!retCountryCode.equals("")) {
                        Log.d(LOGTAG, "retrieveCountryCode:Location obtained from Telephony: " +
                              retCountryCode);
                        return retCountryCode;
                    }
                }

                /* Otherwise use the last known location. If none is available,
                 * request a single passive update and update the country code
                 * in onLocationChanged.
                 */
                if (isWfcEnabled && getIsVendorEnhancedFramework()) {
                    // Only this path uses location; without WFC or the vendor framework an empty
                    // string is returned.
                    Location lastKnownLocation = null;

                    /* get last Known Location */
                    List<String> providers = mLocationManager.getProviders(true);
                    // Enabled providers are scanned from last to first and the first non-null
                    // last-known location wins.
                    if (providers.size() > 0) {
                        for (int i = providers.size()-1; i >= 0; i--) {
                            lastKnownLocation = mLocationManager.getLastKnownLocation(providers.get(i));
                            if (lastKnownLocation != null) {
                                Log.d(LOGTAG, "retrieveCountryCode: Provider " + providers.get(i));
                                Log.d(LOGTAG, "retrieveCountryCode: ObtainedlastKnownLocation" +
                                      lastKnownLocation);
                                break;
                            }
                        }
                    }

                    // One listener is created and reused across calls, so removeUpdates in reset
                    // can cancel it.
                    if (mListener == null) {
                        mListener = new LocationListener() {
                            String newCountryCode = "";

                            public void onLocationChanged(Location location) {
                                if(location != null) {
                                    newCountryCode = retrieveCountryFromLocation(location);
                                    Log.d(LOGTAG, "onLocationChanged:getCountryFromLocation: "
                                                    + newCountryCode);
                                    cacheCountryCode(newCountryCode);
                                    sendInfo();
                                } else {
                                    Log.e(LOGTAG, "onLocationChanged : location is null");
                                }
                            }
                            public void onProviderDisabled(String provider) { }
                            public void onProviderEnabled(String provider) { }
                            public void onStatusChanged(String provider, int status, Bundle extras) { }
                        };
                    }

                    // A cached fix gives an immediate answer; otherwise the empty string is
                    // returned now and the listener caches and sends the code when the passive
                    // update arrives.
                    if (lastKnownLocation != null) {
                        retCountryCode = retrieveCountryFromLocation(lastKnownLocation);
                        Log.d(LOGTAG, "retrieveCountryCode:Country Code" + retCountryCode);
                        return retCountryCode;
                    } else {/* Event Driven  */
                        // The passive provider only delivers fixes other clients trigger, and the
                        // callback runs on the relay's looper.
                        mLocationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, mListener, mLooper);
                    }
                }
            } catch(NullPointerException npe) {
                Log.e(LOGTAG, "Null pointer exception in retrieveCountryCode: " + npe);
            } catch(Exception ex) {
                Log.e(LOGTAG, "exception in retrieveCountryCode: " + ex);
            }
            Log.d(LOGTAG, "retrieveCountryCode: Returned country code: " + retCountryCode);
            return retCountryCode;
        }

        /**
         * Check whether the RAN is CDMA1X or EVDO technology
         * @param networkType RAN type
         * @return boolean value indicating whether the current network is a legacy CDMA network.
         */
        private boolean isLegacyCdmaNetwork(int networkType) {
            // CDMA, 1xRTT, EVDO rev 0 and rev A count as legacy; every other type, including
            // unknown, does not.
            switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            default:
                return false;
            }
        }

        /**
         * Reverse geocodes to at most one address; returns an empty string when there is no result
         * or on IOException, and whatever country code the address holds otherwise.
         */
        private String retrieveCountryFromLocation(Location location) {
            String country = "";
            Geocoder geoCoder = new Geocoder(mContext);
            try {
                List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(),
                                                                    location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    country = addresses.get(0).getCountryCode();
                }
            } catch (IOException e) {
                Log.e(LOGTAG, "Exception occured when getting country from location");
                e.printStackTrace();
            }
            return country;
        }
    }

    /**
     * Handles only the carrier config change action; a null action throws NullPointerException in
     * the switch, which is caught and logged.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.d(LOGTAG, "Received action: " + intent.getAction());
                switch (intent.getAction()) {
                case CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED:
                    mCountryCodeRetriever.checkWfcEnabledByCarrier(
                            CarrierConfigManager.KEY_CARRIER_WFC_IMS_AVAILABLE_BOOL);
                    break;

                default:
                    Log.e(LOGTAG, "Unexpected action: " + intent.getAction());
                }
            } catch(NullPointerException npe) {
                Log.e(LOGTAG, "Null pointer with intent: " + npe);
            }
        }
    };
}
