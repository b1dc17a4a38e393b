package com.qualcomm.qti.cne;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.qualcomm.qti.cne.datacall.DataCallAgent;
import com.qualcomm.qti.cne.hwinterface.ConnectorFactory;
import com.qualcomm.qti.cne.hwinterface.NativeConnector;
import com.qualcomm.qti.cne.imsdg.ImsDeregGuarantor;
import com.qualcomm.qti.cne.natka.NatKeepAliveAgent;
import com.qualcomm.qti.cne.relay.AppStatsInfo;
import com.qualcomm.qti.cne.relay.DefaultNetworkInfoRelay;
import com.qualcomm.qti.cne.relay.WifiInfoRelay;
import com.qualcomm.qti.cne.relay.WwanInfoRelay;
import com.qualcomm.qti.cne.rssioffload.RssiOffloadAgent;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Primary android service that is responsible for instantiating all
 * the different agents involved with serving a network request
 */

public class CneApp extends Service {

    private static final String LOGTAG = "QCNEJ/CneApp";
    private static final boolean DBG = true;
    private static final boolean VDBG = true;

    // Interface to cnd
    private NativeConnector mNativeConnector;

    // Thread that will process the framework data
    private HandlerThread mFrameworkReceiver;

    // Agent responsible for retrieving information about the default network
    private DefaultNetworkInfoRelay mDefaultNetworkInfoRelay;

    // Agent responsible for retrieving information about Wi-Fi and Hotspot
    private WifiInfoRelay mWifiInfoRelay;

    // Agent responsible for retrieving information about the WWAN network
    private WwanInfoRelay mWwanInfoRelay;

    // Agent responsible for Bring up and Tear down data calls
    private DataCallAgent mDataCallAgent;

    // Agent responsible for signaling keep alive requests
    private NatKeepAliveAgent mNatKeepAliveAgent;

    // Agent responsible for signaling rssi offload commands
    private RssiOffloadAgent mRssiOffloadAgent;

    // Agent responsible for holding the Wi-Fi disconnect while IMS is registered over IWLAN
    private ImsDeregGuarantor mImsDeregGuarantor;

    /**
     * Runs init and then start. If the native connector cannot be created, no relay or agent is
     * built or started, and the service remains created without doing anything.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(LOGTAG, "CneApp created");
        // Only logs. A missing package entry does not stop startup.
        getPackageVersionInfo();
        if (!initCne()) {
            return;
        }
        startCne();
    }

    /**
     * Initializes all the components within CNE
     */
    private boolean initCne() {
        // Every relay and agent below needs this connector, so a null here ends init before any of
        // them is built.
        mNativeConnector = ConnectorFactory.create();
        if (null == mNativeConnector) {
            Log.e(LOGTAG, "Native Connector creation failure");
            return false;
        }
        mFrameworkReceiver = new HandlerThread("FrameworkReceiver");
        // Built first because the default network relay, the keep-alive agent and the RSSI offload
        // agent all take it as a constructor argument.
        mWifiInfoRelay = new WifiInfoRelay(this, mNativeConnector);

        // Start Relay Modules
        mDefaultNetworkInfoRelay = new DefaultNetworkInfoRelay(this,
                mNativeConnector, mWifiInfoRelay);
        mWwanInfoRelay = new WwanInfoRelay(this, mNativeConnector);

        // Start Agent Modules
        mDataCallAgent = new DataCallAgent(this, mNativeConnector);
        mNatKeepAliveAgent = new NatKeepAliveAgent(this, mNativeConnector,
                mWifiInfoRelay);
        mRssiOffloadAgent = new RssiOffloadAgent(this, mNativeConnector,
                mWifiInfoRelay);
        mImsDeregGuarantor = new ImsDeregGuarantor(this, mNativeConnector);
        return true;
    }

    private boolean startCne() {
        // The thread must be running before getLooper is called. On a thread that has not started,
        // getLooper returns null.
        mFrameworkReceiver.start();
        // All components share one looper, so their handlers run one after another. The || chain
        // stops at the first start that fails and leaves the later components unstarted.
        if (!mDefaultNetworkInfoRelay.start(mFrameworkReceiver.getLooper())
                || !mWifiInfoRelay.start(mFrameworkReceiver.getLooper())
                || !mWwanInfoRelay.start(mFrameworkReceiver.getLooper())
                || !mDataCallAgent.start(mFrameworkReceiver.getLooper())
                || !mNatKeepAliveAgent.start()
                || !mRssiOffloadAgent.start()
                || !mImsDeregGuarantor.start()) {
            Log.e(LOGTAG, "Unable to start CneApp properly");
            return false;
        }
        // Started last, so listeners that agents register on the connector during their own start
        // are already in place.
        return mNativeConnector.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service can only be started.
        return null;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // The window runs from 0 to one hour past now, so all recorded stats fall inside it.
        long end = System.currentTimeMillis() + (60 * 60 * 1000);
        long start = 0;
        long dumpEnd;
        writer.println("Querying from " + start + " to " + end);
        ArrayList<String> pkgNames = new ArrayList<String>();
        List<PackageInfo> packages = getPackageManager()
                .getInstalledPackages(0);
        for (PackageInfo p : packages) {
            pkgNames.add(p.packageName);
        }
        // mWifiInfoRelay is null when initCne failed; the dump then lists no app stats.
        List<AppStatsInfo> stats = mWifiInfoRelay == null ? new ArrayList<AppStatsInfo>()
                : mWifiInfoRelay.getRunningAppStats(start, end, pkgNames);
        dumpEnd = System.currentTimeMillis();
        // end is the start time plus one hour, so this gives the elapsed time. Example: started at
        // 1000, now 1250 gives 1250 - (1000 + 3600000) + 3600000 = 250 ms.
        dumpEnd = dumpEnd - end + (60 * 60 * 1000);
        for (AppStatsInfo stat : stats) {
            // Apps with no received bytes are left out of the dump.
            if (stat.getRxBytes() != 0) {
                writer.println(stat);
            }
        }
        writer.println("Operation took " + dumpEnd + " millis");
        try {
            // mNativeConnector is null when initCne failed. The catch prints a message instead of
            // failing the dump.
            mNativeConnector.dump(writer);
        } catch (NullPointerException e) {
            writer.println("Cannot connect to native");
        }
    }

    private void getPackageVersionInfo() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            Log.i(LOGTAG, "CneApp is running with versionCode "
                    + pInfo.versionCode + " and versionName "
                    + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
