/*
 * Follows the system default network and tells native its type. start registers a default-network
 * callback on a Handler built from the given looper. Each callback first refreshes the cached type
 * with cacheDefaultNetwork and then calls sendInfo; both methods are synchronized on this relay,
 * so a send never sees a half-written cache. A send is skipped while the cached type is
 * TYPE_INVALID. That is also the value left by a lost network or by one without NetworkInfo, so
 * native hears only of networks with a known type.
 */
package com.qualcomm.qti.cne.relay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualcomm.qti.cne.hwinterface.NativeConnector;

public class DefaultNetworkInfoRelay extends InfoRelay {

    private static final String LOGTAG = "QCNEJ/DefaultNetworkInfoRelay";
    private static final boolean DBG = true;
    private static final boolean VDBG = false;

    private Context mContext;
    private Handler mHandler;
    private WifiInfoRelay mWifiInfo;
    private ConnectivityManager mConnectivityManager;
    /**
     * Only its network type is used; it starts as TYPE_INVALID, so nothing is sent before the
     * first callback.
     */
    private RatInfo mDefaultNetwork;

    private ConnectivityManager.NetworkCallback mDefaultNetworkCallback =
            new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Log.d(LOGTAG, "Default network available: " + network);
            cacheDefaultNetwork(network);
            sendInfo();
        }

        @Override
        public void onLost(Network network) {
            Log.d(LOGTAG, "Default network lost: " + network);
            cacheDefaultNetwork(null);
            sendInfo();
        }

        @Override
        public void onCapabilitiesChanged(Network network,
                NetworkCapabilities networkCapabilities) {
            cacheDefaultNetwork(network);
            sendInfo();
        }
    };

    public DefaultNetworkInfoRelay(Context context,
            NativeConnector connector, WifiInfoRelay wifiInfoRelay) {
        super(connector);
        mContext = context;
        mDefaultNetwork = new RatInfo();
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        mWifiInfo = wifiInfoRelay;
    }

    /**
     * The looper decides which thread runs the callbacks; stop unregisters this same callback, so
     * it expects start to have run first.
     */
    public boolean start(Looper looper) {
        boolean ret = super.start();

        mHandler = new Handler(looper);

        mConnectivityManager.registerDefaultNetworkCallback(
            mDefaultNetworkCallback, mHandler);
        return ret;
    }

    public boolean stop() {
        boolean ret = super.stop();
        mConnectivityManager.unregisterNetworkCallback(mDefaultNetworkCallback);
        return ret;
    }

    /**
     * Also reached through InfoRelay when native comes back up, which resends the last cached
     * type.
     */
    protected synchronized boolean sendInfo() {
        boolean res = false;
        //Don't send the default network change msg to Native if no default
        //network is set.
        if (mDefaultNetwork.getNetworkType() == RatInfo.TYPE_INVALID) {
            return res;
        }
        try {
            res = mConnector.notifyDefaultNetworkChanged(
                    mDefaultNetwork.getNetworkType());
        } catch (NullPointerException npe) {
            Log.e(LOGTAG, "Null pointer exception in sendInfo: " + npe);
        }
        return res;
    }

    private synchronized void cacheDefaultNetwork(Network network) {
        NetworkInfo networkInfo;
        int networkType = RatInfo.TYPE_INVALID;
        NetworkCapabilities nc = null;

        nc = mConnectivityManager.getNetworkCapabilities(network);
        if (network != null) {
            networkInfo = mConnectivityManager.getNetworkInfo(network);
            if (networkInfo != null) {
                // Legacy NetworkInfo types share their values with the transport constants for
                // mobile (0) and Wi-Fi (1), so those two pass straight through; any other type is
                // remapped from the capabilities.
                networkType = networkInfo.getType();
                if ((networkType != NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    (networkType != NetworkCapabilities.TRANSPORT_WIFI)) {
                    //account VPN as well where the NetworkInfo type can be 17
                    if (nc != null) {
                        // Cellular is checked first: a VPN whose capabilities list both VPN and
                        // cellular transports becomes TRANSPORT_CELLULAR (0); if neither transport
                        // is present, the raw type is kept.
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            networkType = NetworkCapabilities.TRANSPORT_CELLULAR;
                        } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            networkType = NetworkCapabilities.TRANSPORT_WIFI;
                        }
                    }
                }
            }
        }
        mDefaultNetwork.setNetworkType(networkType);

        //Pass single-transport default networks on to the WLAN relay
        if (nc != null) {
            int[] transportTypes = nc.getTransportTypes();
            // Only networks with exactly one transport reach the Wi-Fi relay; a VPN listing VPN
            // plus Wi-Fi has two and is skipped, even though its type was remapped above.
            if (transportTypes.length == 1) {
                mWifiInfo.updateDefaultNetworkInfo(networkType, network);
            }
        }

        setTimeStamp();
    }
}
