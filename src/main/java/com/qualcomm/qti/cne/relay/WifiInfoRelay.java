/*
 * Facade over WlanStaInfoRelay, WlanP2pInfoRelay and WlanSapInfoRelay, built together from one
 * context and connector. Start and stop run them in that order and return false at the first
 * failure without touching the rest. Every query and the default-network update go to the station
 * relay alone.
 */
package com.qualcomm.qti.cne.relay;

import android.content.Context;
import android.net.Network;
import android.os.Looper;

import com.qualcomm.qti.cne.hwinterface.NativeConnector;

import java.util.ArrayList;
import java.util.List;

public class WifiInfoRelay {

    private WlanStaInfoRelay mWlanStaInfoRelay;
    private WlanP2pInfoRelay mWlanP2pInfoRelay;
    private WlanSapInfoRelay mWlanSapInfoRelay;

    public WifiInfoRelay(Context context, NativeConnector connector) {
        mWlanStaInfoRelay = new WlanStaInfoRelay(context, connector);
        mWlanP2pInfoRelay = new WlanP2pInfoRelay(context, connector);
        mWlanSapInfoRelay = new WlanSapInfoRelay(context, connector);
    }

    public boolean start(Looper looper) {
        // Short-circuit &&: if the station relay's start returns false, the other two are never
        // started and the result is false; stop behaves the same way.
        return mWlanStaInfoRelay.start(looper)
            && mWlanP2pInfoRelay.start(looper)
            && mWlanSapInfoRelay.start(looper);
    }

    public boolean stop() {
        return mWlanStaInfoRelay.stop()
        && mWlanP2pInfoRelay.stop()
        && mWlanSapInfoRelay.stop();
    }

    public String getStaIPv4Address() {
        return mWlanStaInfoRelay.getIPv4Address();
    }

    public String getStaIPv6Address() {
        return mWlanStaInfoRelay.getIPv6Address();
    }

    public Network getStaNetwork() {
        return mWlanStaInfoRelay.getNetwork();
    }

    public WlanStaInfo.FreqBand getStaFreq() {
        return mWlanStaInfoRelay.getFreq();
    }

    public List<AppStatsInfo> getRunningAppStats(long beginTs, long endTs,
            ArrayList<String> params) {
        return mWlanStaInfoRelay.getRunningAppStats(beginTs, endTs, params);
    }

    //Update WLAN network info for default network change event
    public void updateDefaultNetworkInfo(int ratInfoType, Network network) {
        // DefaultNetworkInfoRelay calls this with a transport-mapped type for default networks
        // that have exactly one transport.
        mWlanStaInfoRelay.updateDefaultNetworkInfo(ratInfoType, network);
    }

}
