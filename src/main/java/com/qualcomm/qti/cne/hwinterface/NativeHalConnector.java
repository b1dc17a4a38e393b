/*
 * Keeps a connection to a native CNE HIDL service and forwards Wi-Fi, WWAN, profile, app-stats and
 * other updates to it. Each public sender returns false when no service is held or the call fails.
 * A fetcher thread looks up the IFactory service and hands it to a ServiceNotification, which
 * posts CND_SERVER_UP to a handler on the NativeReceiver thread. There, connect creates the
 * ICneService, registers the shared NativeHalServerCallback and links a death recipient. A death
 * posts CND_SERVER_DOWN, which disconnects and queues a fresh lookup. start() must follow
 * construction, since it builds that handler and queues the first lookup.
 */
package com.qualcomm.qti.cne.hwinterface;

import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IHwBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.qualcomm.qti.cne.relay.AppStatsInfo;
import com.qualcomm.qti.cne.relay.RatInfo;
import com.qualcomm.qti.cne.relay.WlanStaInfo;
import com.qualcomm.qti.cne.relay.WwanInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import vendor.qti.data.factory.V2_6.IFactory;
import vendor.qti.hardware.data.cne.internal.server.V1_0.DefaultNetwork;
import vendor.qti.hardware.data.cne.internal.server.V1_0.DumpableResult;
import vendor.qti.hardware.data.cne.internal.server.V1_0.NatKeepAliveResult;
import vendor.qti.hardware.data.cne.internal.server.V1_0.ProfileOverride;
import vendor.qti.hardware.data.cne.internal.server.V1_0.ProfileWlanStatus;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WifiApInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WifiP2pInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WlanConnectionInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_1.WlanInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_3.ICneService;

public class NativeHalConnector implements NativeConnector {
    /**
     * Callback through which the fetcher hands a found IFactory back to the connector. The one
     * implementation shown only posts it on to the receiver thread rather than connecting on the
     * fetcher thread.
     */
    private interface ServiceNotification {
        public void onRegistration(IFactory cb);
    }

    /**
     * Looks up the IFactory service on its own HandlerThread, so a long lookup never holds up the
     * NativeReceiver thread. GET_SERVICE is the only message it acts on. pendingGetService keeps
     * at most one lookup queued or in progress at a time.
     */
    private class ServiceFetcher {
        private final static int GET_SERVICE               = 1;
        private HandlerThread mThread = null;
        /**
         * Receiver of each found factory. It is set by registerForNotifications and read on the
         * fetcher thread without a null check.
         */
        private ServiceNotification mCb = null;
        private Handler mServiceFetcherHandler = null;
        /**
         * True from the moment a GET_SERVICE is sent until its handler finishes the lookup. While
         * it is true, further requests are dropped rather than queued a second time.
         */
        private boolean pendingGetService = false;

        protected ServiceFetcher() {
            // The thread is started before the Handler is built because getLooper only returns
            // once the started thread's looper exists.
            mThread = new HandlerThread("ServiceFetcher");
            mThread.start();
            mServiceFetcherHandler = new Handler(mThread.getLooper(), new Handler.Callback() {
                @Override
                public synchronized boolean handleMessage(Message msg) {
                    switch(msg.what) {
                        case GET_SERVICE:
                            Log.i(LOGTAG, "handling GET_SERVICE in ServiceFetcher");
                            // Runs on the fetcher thread. A null result, which comes from a caught
                            // exception, is only logged below, and onRegistration is not called
                            // for it.
                            IFactory factory = getService();
                            // Cleared under the fetcher's lock, which registerForNotifications and
                            // waitForServiceUp hold while they queue a fetch and set the flag, and
                            // before CND_SERVER_UP is posted, so a death handled after that post
                            // always queues a new fetch.
                            synchronized (ServiceFetcher.this) {
                                pendingGetService = false;
                            }
                            if (factory == null) {
                                Log.e(LOGTAG, "Error in get IFactory Service");
                            } else {
                                // This mCb is the fetcher's own ServiceNotification field, not the
                                // outer class's server callback of the same name.
                                mCb.onRegistration(factory);
                            }
                            break;
                        default:
                            Log.i(LOGTAG, "Invalid message obtained");
                            break;
                    }
                    return true;
                }
            });
        }

        /**
         * Stores the callback and queues the first lookup. start() calls it once, before any other
         * GET_SERVICE can be sent, so the handler never meets a null mCb.
         */
        protected synchronized void registerForNotifications(ServiceNotification cb) {
            mCb = cb;
            if(!pendingGetService) {
                Message msg = mServiceFetcherHandler.obtainMessage();
                msg.what = GET_SERVICE;
                mServiceFetcherHandler.sendMessage(msg);
                pendingGetService = true;
            }
        }

        /**
         * Queues a lookup like registerForNotifications but keeps the stored callback; the
         * receiver thread calls it after a death so the next lookup reconnects. If two deaths are
         * handled before the pending lookup clears its flag, the second call queues nothing and
         * one lookup serves both.
         */
        protected synchronized void waitForServiceUp() {
            if(!pendingGetService) {
                Message msg = mServiceFetcherHandler.obtainMessage();
                msg.what = GET_SERVICE;
                mServiceFetcherHandler.sendMessage(msg);
                pendingGetService = true;
            }
        }

        private IFactory getService() {
            IFactory factory = null;
            try {
                // Passing true asks the HIDL runtime to wait for the "default" instance to start,
                // which is why this runs on the fetcher thread. A RemoteException or runtime
                // failure is logged and becomes a null return.
                factory = IFactory.getService("default", true);
            } catch (RemoteException | RuntimeException e) {
                Log.e(LOGTAG, "getService error: " + e);
            }
            return factory;
        }
    }
    private ServiceFetcher mServiceFetcher = null;

    private static final String LOGTAG = "QCNEJ/" + NativeHalConnector.class.getSimpleName();
    /**
     * DBG is true, so the null-factory check in connect and the log in disconnect are always
     * active.
     */
    private static final boolean DBG = true;
    private static final boolean VDBG = false;

    //*********************************/
    //************ Members *************
    //*********************************/
    private NativeHalServerCallback mCb = null;
    /**
     * The live service proxy, or null when none is held. Every sender tests it through isConnected
     * and reads it through getServiceInstance. connect (including the creation callback it
     * triggers), disconnect and dump are the only places that change it.
     */
    private ICneService mCnd = null;
    /**
     * Passed to linkToDeath and to the direct serviceDied calls in connect. The death recipient
     * below ignores whatever cookie it receives.
     */
    private final long mDeathBinderCookie = Integer.MAX_VALUE;
    /**
     * Set by the result callback passed to createCneIService_1_3 and read right after that call
     * returns, so it depends on the callback having run during the call, as HIDL result callbacks
     * do.
     */
    private boolean mCreateServiceStatus = false;

    /**
     * Thread that handles connection messages. Its looper is also the default looper the listen
     * overloads pass to mCb.
     */
    private HandlerThread mNativeReceiver = null;
    private Looper mNativeReceiverLooper = null;
    /**
     * Created in start(). Until then both notification callbacks built in the constructor find it
     * null.
     */
    private Handler mCndConnectionHandler = null;
    private IHwBinder.DeathRecipient mDeathRecipient;
    private ServiceNotification mServiceNotificationCallback;

    //**********************************/
    //** Hardcoded constants and macros */
    //**********************************/
    private final static int CND_SERVER_DOWN = 1;
    /**
     * Message codes for mCndConnectionHandler only. They overlap the value of GET_SERVICE, but
     * each Handler receives only the messages sent to it.
     */
    private final static int CND_SERVER_UP   = 2;

    private static final String IFACTORY_INTERFACE = "vendor.qti.data.factory@2.6::IFactory";

    //*********************************/
    //********* Start members *********
    //*********************************/
    public NativeHalConnector() {
        // Runs on the fetcher thread and only posts the factory to the receiver thread. connect
        // and disconnect therefore both run on that one thread, in the order their messages were
        // sent.
        mServiceNotificationCallback = new ServiceNotification() {
            @Override
            public void onRegistration(IFactory obj) {
                Log.v(LOGTAG, "IServiceNotification.onRegistration");
                try {
                    Message msg = mCndConnectionHandler.obtainMessage();
                    msg.what = CND_SERVER_UP;
                    msg.obj = obj;
                    mCndConnectionHandler.sendMessage(msg);
                } catch (NullPointerException npe) {
                    Log.e(LOGTAG, "CND_SERVER_UP: Null Pointer Exception: "+ npe);
                } catch (Exception e) {
                    Log.e(LOGTAG, "CND_SERVER_UP: Caught Unexpected Exception: "+ e);
                    e.printStackTrace();
                }
            }
        };
        // Called by the HIDL runtime when the linked service dies, and directly by connect when
        // linking fails or throws. It only posts CND_SERVER_DOWN, leaving disconnect and the new
        // lookup to the receiver thread.
        mDeathRecipient = new IHwBinder.DeathRecipient() {
            @Override
            public void serviceDied(long cookie) {
                Log.i(LOGTAG, "Cnd HIDL Service Died");
                try {
                    Message msg = mCndConnectionHandler.obtainMessage();
                    msg.what = CND_SERVER_DOWN;
                    mCndConnectionHandler.sendMessage(msg);
                } catch (NullPointerException npe) {
                    Log.e(LOGTAG, "CND_SERVER_DOWN: Null Pointer Exception: "+ npe);
                } catch (Exception e) {
                    Log.e(LOGTAG, "CND_SERVER_DOWN: Caught Unexpected Exception: "+ e);
                    e.printStackTrace();
                }
            }
        };
        Log.i(LOGTAG, "NativeHalConnector()");
        // One server callback object serves the whole connector. It is handed to every created
        // service, registered on every connect, and receives every listener added through listen.
        mCb = new NativeHalServerCallback();
        mServiceFetcher = new ServiceFetcher();
        mNativeReceiver = new HandlerThread("NativeReceiver");
        mNativeReceiver.start();
        // getLooper waits for the freshly started thread's looper. It returns null only if the
        // thread is not alive, which start() checks for.
        mNativeReceiverLooper = mNativeReceiver.getLooper();
    }

    @Override
    public boolean start() {
        if (mNativeReceiverLooper == null) {
            Log.w(LOGTAG, "mNativeReceiverLooper is not set, cannot start NativeHalConnector");
            return false;
        }

        mCndConnectionHandler = new Handler(mNativeReceiverLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch(msg.what) {
                    case CND_SERVER_DOWN:
                        Log.i(LOGTAG, "handling CND_SERVER_DOWN");
                        // Clears mCnd and tells listeners of the loss before asking for a new
                        // lookup, so senders stop using the dead proxy while the service comes
                        // back.
                        disconnect();
                        mServiceFetcher.waitForServiceUp();
                        break;
                    case CND_SERVER_UP:
                        Log.i(LOGTAG, "handling CND_SERVER_UP");
                        // msg.obj is the IFactory from the fetcher. connect ignores it while a
                        // service is already held.
                        connect((IFactory)msg.obj);
                        break;
                    default:
                        Log.i(LOGTAG, "Invalid message obtained");
                        break;
                }
                return true;
            }
        });

        //Register for IFactory Service Notifications
        mServiceFetcher.registerForNotifications(mServiceNotificationCallback);
        return true;
    }


    //*************************************/
    //*** NativeConnector Implementation *//
    //************************************/
    @Override
    public boolean listen(NativeConnector.Command cmd) {
        // Listener bookkeeping is done by mCb. These overloads only pick the NativeReceiver looper
        // when the caller gives none.
        return listen(cmd, mNativeReceiverLooper);
    }

    @Override
    public boolean listen(NativeConnector.Command cmd, Looper looper) {
        return mCb.listen(cmd, looper);
    }

    @Override
    public boolean unlisten(NativeConnector.Command cmd) {
        return mCb.unlisten(cmd);
    }

    @Override
    public boolean listen(NativeConnector.ServiceListener l) {
        return listen(l, mNativeReceiverLooper);
    }

    @Override
    public boolean listen(NativeConnector.ServiceListener listener, Looper looper) {
        return mCb.listen(listener, looper);
    }

    @Override
    public boolean unlisten(NativeConnector.ServiceListener listener) {
        return mCb.unlisten(listener);
    }

    /**
     * Pattern shared by the public senders: return false at once when no service is held,
     * translate the relay object into the HIDL type, then return the private sender's result. An
     * IllegalArgumentException from translation also gives false; other exceptions from
     * translation are not caught here.
     */
    @Override
    public boolean notifyWlanStaStatusChanged(WlanStaInfo args, String time) {
        // CONNECTED names true, so !CONNECTED is the false returned both for "not connected" and
        // for every failure below.
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;

        if (CONNECTED != isConnected()) {
            return !CONNECTED;
        }

        try {
            // The remote call's own failures are caught inside sendWifiStatus, so only translation
            // errors reach this catch.
            ret = sendWifiStatus(Translate.To.wlanInfo(args), time);
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for notifyWifiStatusChanged: "+ e);
            ret = !CONNECTED;
        }
        return ret;
    }

    @Override
    public boolean sendAppStats(ArrayList<AppStatsInfo> info) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;

        if (CONNECTED != isConnected()) {
            return !CONNECTED;
        }

        // Logs the count, then each entry with its index; two entries, for example, give lines for
        // info[0] and info[1]. This happens before translation, so entries are logged even when
        // the send then fails.
        Log.i(LOGTAG, "-> SND sendAppStats(), info.size[" + info.size() + "]");
        int i = 0;
        for (AppStatsInfo data : info) {
            Log.i(LOGTAG, "-> SND sendAppStats(), info[" + i + "] [" + data.toString() + "]");
            i++;
        }

        try {
            getServiceInstance().sendAppStats(Translate.To.appStats(info));
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to sendAppStats: " + e);
            ret = !CONNECTED;
        } catch (Exception e) {
            Log.e(LOGTAG, "sendAppStats Exception");
            e.printStackTrace();
            ret = !CONNECTED;
        }
        return ret;
    }

    @Override
    public boolean sendSecureModeResponse(int secureModeMsg) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;

        if (CONNECTED != isConnected()) {
            return !CONNECTED;
        }

        Log.i(LOGTAG, "-> SND sendSecureModeResponse(), status =" + secureModeMsg);
        try {
            getServiceInstance().sendSecureModeResponse(secureModeMsg);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to sendSecureModeResponse: " + e);
            ret = !CONNECTED;
        } catch (Exception e) {
            Log.e(LOGTAG, "sendSecureModeResponse Exception");
            e.printStackTrace();
            ret = !CONNECTED;
        }
        return ret;
    }

    @Override
    public boolean notifyWwanStatusChanged(WwanInfo args, String time) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        if (CONNECTED != isConnected()) {
            return !CONNECTED;
        }

        try {
            // sendWwanStatus takes the HIDL V1_0 WwanInfo, a different type from the relay
            // WwanInfo accepted here.
            ret = sendWwanStatus(Translate.To.wwanInfo(args), time);
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for notifyWwanStatusChanged: " + e);
            ret = !CONNECTED;
        }
        return ret;
    }

    @Override
    public boolean notifyWifiApStateChanged(int currState, int prevState) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        if (CONNECTED != isConnected()) {
            return !CONNECTED;
        }

        Log.i(LOGTAG, "-> SND notifyWifiApStateChanged(" + currState + ", " + prevState + ")");

        try {
            ret = sendWifiApInfo(Translate.To.wifiApInfo(currState, prevState));
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for notifyWifiApStateChanged:" + e);
            ret = !CONNECTED;
        }
        return ret;
    }

    @Override
    public boolean notifyWifiP2PStateChanged(int currState) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        if (CONNECTED != isConnected()) {
            return !CONNECTED;
        }

        Log.i(LOGTAG, "-> SND notifyWifiP2pStateChanged(" + currState + ")");
        try {
            ret = sendWifiP2pInfo(Translate.To.wifiP2pInfo(currState));
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for notifyWifiP2pStateChanged:" + e);
            ret = !CONNECTED;
        }
        return ret;
    }

    @Override
    public boolean notifyWifiAvailable(boolean v4Connected, boolean v6Connected, boolean isAndroidValidated) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        if (CONNECTED != isConnected()) {
            return !CONNECTED;
        }

        Log.d(LOGTAG, "-> SND notifyWifiAvailable(v4Connected = " + v4Connected
                + "v6Connected = , " + v6Connected + ", isAndroidValidated = " + isAndroidValidated + ")");

        try {
            ret = notifyWlanConnectivityUp(Translate.To.WlanConnectionInfo(v4Connected, v6Connected,
                    isAndroidValidated));
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for notifyWifiAvailable: " + e);
            ret = !CONNECTED;
        }
        return ret;
    }

    @Override
    public boolean notifyDefaultNetworkChanged(int rat) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        if (CONNECTED != isConnected()) {
            return !CONNECTED;
        }
        Log.d(LOGTAG, "-> SND notifyDefaultNetworkChanged(" + rat + ")");
        try {
            // If Translate.To.defaultNetwork throws IllegalArgumentException for this rat, false
            // is returned and no remote call is made.
            ret = sendDefaultNwMsg(Translate.To.defaultNetwork(rat));
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for notifyDefaultNetworkChanged: " + e);
            ret = !CONNECTED;
        }
        return ret;
    }

    @Override
    public boolean notifyIMSProfileOverrideSettingChanged(int overrideStatus) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        if (CONNECTED != isConnected()) {
            return !CONNECTED;
        }
        Log.d(LOGTAG, "-> SND notifyIMSProfileOverrideSettingChanged(" + overrideStatus + ")");
        try {
            ret = notifyIMSProfileOverrideSetting(Translate.To.profileOverride(overrideStatus));
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for notifyIMSProfileOverrideSetting: " + e);
            ret = !CONNECTED;
        }
        return ret;
    }

    @Override
    public boolean sendProfileStatusChanged(String profileId, NetworkInfo.State status,
                                            NativeConnector.WQEResultReason result) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        if (CONNECTED != isConnected()) {
            return !CONNECTED;
        }
        Log.d(LOGTAG, "-> SND sendProfileStatusChanged(" + profileId + ", " + status + ", " + result + ")");
        try {
            ret = sendWlanStatusForProfile(Translate.To.profileWlanStatus(profileId, status, result));
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for sendProfileStatusChanged: " + e);
            ret = !CONNECTED;
        }
        return ret;
    }

    @Override
    public boolean sendNatKeepAliveResult(int subsInfo, boolean success, int result) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        if (CONNECTED != isConnected()) {
            return !CONNECTED;
        }
        Log.d(LOGTAG, "-> SND sendNatKeepAliveResult(" + success + ", " + result + ")");
        try {
            ret = sendNatKaResult(Translate.To.natKeepAliveResult(subsInfo, success, result));
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for sendNatKeepAliveResult: " + e);
            ret = !CONNECTED;
        }
        return ret;
    }

    @Override
    public boolean sendRatRequestResult(RatInfo rat, NativeConnector.RatBringupResult bringupResult) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;

        if (CONNECTED != isConnected()) {
            return !CONNECTED;
        }

        try {
            ret = sendNetRequestResult(Translate.To.ratInfo(rat),
                                       Translate.To.NetRequestStatus(bringupResult));
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for sendRatRequestResult: " + e);
            ret = !CONNECTED;
        }
        return ret;
    }

    @Override
    public boolean dump(PrintWriter writer) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        if (CONNECTED != isConnected()) {
            return !CONNECTED;
        }

        Log.i(LOGTAG, "-> SND dump CND");

        try {
            ArrayList<String> args = new ArrayList<>();
            args.add("CNE");
            DumpableResult cndLogs = getServiceInstance().provideDump(args);
            for(String log: cndLogs.logs) {
                writer.println(log);
            }
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to obtain native service dump due to: " + e);
            ret = !CONNECTED;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "dump sees NPE");
            mCnd = null;
            ret = !CONNECTED;
        }
        return ret;
    }

    /**
     * Asks the factory for an ICneService, passing mCb as the server callback. Status 0 from the
     * result callback stores the proxy in mCnd and counts as success. It is called from connect
     * with the lock held, so the write to mCnd happens under that lock. A null factory surfaces as
     * the caught NullPointerException.
     */
    private boolean createCneIService(IFactory factory) {
        final boolean CONNECTED = true;
        boolean ret = !CONNECTED;
        try {
            factory.createCneIService_1_3(mCb,
                    (status, cneIService) -> {
                        if (status == 0) {
                            mCnd = cneIService;
                            Log.i(LOGTAG, "createCneIService success mCnd=" + mCnd);
                            mCreateServiceStatus = true;
                        } else {
                            Log.w(LOGTAG, "createCneIService failed with status " + status);
                            mCreateServiceStatus = false;
                        }
                    });
            // Reads the flag the result callback just set, so true means status 0 was reported.
            if (CONNECTED == mCreateServiceStatus) {
                ret = CONNECTED;
            } else {
                ret = !CONNECTED;
            }
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to createCneIService: " + e);
            ret = !CONNECTED;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "Asked to createCneIService with null factory");
            ret = !CONNECTED;
        }
        return ret;
    }

    /**
     * Synchronized on the connector, the lock connect and disconnect hold, so it sees their writes
     * made on the receiver thread. The value can still become null right after it is returned.
     */
    private synchronized ICneService getServiceInstance() {
        return mCnd;
    }

    /**
     * True exactly when mCnd is non-null. Senders use it as their gate but fetch the proxy again
     * afterwards through getServiceInstance.
     */
    private synchronized boolean isConnected() {
        return (mCnd != null);
    }

    /**
     * Runs on the receiver thread for each CND_SERVER_UP and ignores it while a service is held.
     * The steps run in order: create the service, register mCb (which tells listeners of the
     * connection), then link to death. A failure at any step leaves mCnd null.
     */
    private synchronized void connect(IFactory factory) {
        if (DBG) {
            // DBG is true, so a null factory always returns here before createCneIService is
            // tried.
            if(factory == null) {
                Log.e(LOGTAG, "Error: factory is null in connect");
                return;
            }
        }

        if (mCnd == null) {
            try {
                // On this failure mCnd is already null. registerServerCallback then reports false
                // through its NullPointerException catch, so listeners are not told of a
                // connection.
                if (!createCneIService(factory)) {
                    Log.e(LOGTAG, "createCneIservice failed");
                    mCnd = null;
                }

                if (!registerServerCallback()) {
                    Log.e(LOGTAG, "registerServerCallback failed");
                    mCnd = null;
                }
                if (null != mCnd) {
                    // linkToDeath returns false if the service has already died. Clearing mCnd
                    // then keeps calls from going to a dead binder, and the death is handled as
                    // if reported, so listeners hear of it and the service is fetched again.
                    if (!mCnd.linkToDeath(mDeathRecipient, mDeathBinderCookie)) {
                        Log.e(LOGTAG, "Failed to linkToDeath");
                        mCnd = null;
                        mDeathRecipient.serviceDied(mDeathBinderCookie);
                    }
                }

                Log.d(LOGTAG, "Connected to service " + (mCnd == null ? "FAILED" : "SUCC"));
            } catch (NoSuchElementException nex) {
                Log.e(LOGTAG, "Failed to connect to cnd: " + nex);
                mCnd = null;
            } catch (RemoteException e) {
                // Thrown only by linkToDeath, after listeners were told of the connection.
                Log.e(LOGTAG, "Failed to connect to cnd: " + e);
                mCnd = null;
                mDeathRecipient.serviceDied(mDeathBinderCookie);
            }
        }
    }

    /**
     * Runs on the receiver thread for each CND_SERVER_DOWN. Listeners are told of the loss, and
     * mCb is deregistered only if a proxy is still held. After a failed linkToDeath, mCnd is
     * already null, so only the notification happens. mCnd is then cleared whatever the outcome.
     */
    private synchronized void disconnect() {
        if (DBG) {
            Log.v(LOGTAG, "disconnect() mCnd=" + mCnd);
        }

        unregisterServerCallback();
        mCnd = null;
        Log.d(LOGTAG, "Disconnected from service");
    }

    /**
     * Registers mCb with the new proxy and only then tells listeners the connection is up, so a
     * failed registration never reports connected. The caller, connect, holds the connector's
     * lock.
     */
    private boolean registerServerCallback() {
        boolean ret = true;
        try {
            mCnd.regServiceCallback_1_3(mCb);
            mCb.notifyConnectedStatus(true);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to register server callback: " + e);
            e.printStackTrace();
            ret = false;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "Asked to register server callback with null mCnd");
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Tells listeners of the disconnect first, even when mCnd is already null. Deregistration is
     * attempted only on a live proxy.
     */
    private boolean unregisterServerCallback() {
        boolean ret = true;
        try {
            mCb.notifyConnectedStatus(false);
            if (null != mCnd) {
                mCnd.deRegServiceCallback_1_3(mCb);
            }
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to unregister server callback: " + e);
            e.printStackTrace();
            ret = false;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "Asked to unregister server callback with null mCnd");
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Each private sender wraps one remote call. A RemoteException, or a NullPointerException when
     * mCnd became null after the caller's isConnected check, yields false.
     */
    private boolean sendWifiStatus(WlanInfo wlanInfo, String ipAddr) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        try {
            getServiceInstance().sendWifiStatus_1_1(wlanInfo, ipAddr);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to sendWifiStatus: " + e);
            ret = !CONNECTED;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "sendWifiStatus sees NPE");
            e.printStackTrace();
            ret = !CONNECTED;
        }
        return ret;
    }

    /**
     * The parameter type is fully qualified because the relay WwanInfo import already takes the
     * simple name.
     */
    private boolean sendWwanStatus(vendor.qti.hardware.data.cne.internal.server.V1_0.WwanInfo wwanInfo,
                                   String timeStamp) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        try {
            getServiceInstance().sendWwanStatus(wwanInfo, timeStamp);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to sendWwanStatus: " + e);
            e.printStackTrace();
            ret = !CONNECTED;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "sendWwanStatus sees NPE");
            e.printStackTrace();
            ret = !CONNECTED;
        }
        return ret;
    }

    /**
     * Same wrapper shape as sendWifiStatus; both failure paths also print a stack trace.
     */
    private boolean sendWifiApInfo(WifiApInfo wifiApInfo) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        try {
            getServiceInstance().sendWifiApInfo(wifiApInfo);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to sendWifiApInfo: " + e);
            e.printStackTrace();
            ret = !CONNECTED;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "sendWifiApInfo sees NPE");
            e.printStackTrace();
            ret = !CONNECTED;
        }
        return ret;
    }

    /**
     * Same wrapper shape; the P2P state has already been translated by the public caller.
     */
    private boolean sendWifiP2pInfo(WifiP2pInfo wifiP2pInfo) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        try {
            getServiceInstance().sendWifiP2pInfo(wifiP2pInfo);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to sendWifiP2pInfo: " + e);
            e.printStackTrace();
            ret = !CONNECTED;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "sendWifiP2pInfo sees NPE");
            e.printStackTrace();
            ret = !CONNECTED;
        }
        return ret;
    }

    /**
     * CONNECTIVITY_UP is only a local name for true, used as CONNECTED is elsewhere.
     */
    private boolean notifyWlanConnectivityUp(WlanConnectionInfo wlanConnInfo) {
        final boolean CONNECTIVITY_UP = true;
        boolean ret = CONNECTIVITY_UP;
        try {
            getServiceInstance().notifyWlanConnectivityUp(wlanConnInfo);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to notifyWlanConnectivityUp: " + e);
            e.printStackTrace();
            ret = !CONNECTIVITY_UP;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "notifyWlanConnectivityUp sees NPE");
            e.printStackTrace();
            ret = !CONNECTIVITY_UP;
        }
        return ret;
    }

    /**
     * Same wrapper shape; the rat has already been mapped to a DefaultNetwork by the public
     * caller.
     */
    private boolean sendDefaultNwMsg(DefaultNetwork defaultNetwork) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        try {
            getServiceInstance().sendDefaultNwMsg(defaultNetwork);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to sendDefaultNwMsg: " + e);
            e.printStackTrace();
            ret = !CONNECTED;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "sendDefaultNwMsg sees NPE");
            e.printStackTrace();
            ret = !CONNECTED;
        }
        return ret;
    }

    /**
     * Same wrapper shape for the translated profile override setting.
     */
    private boolean notifyIMSProfileOverrideSetting(ProfileOverride profileOverride) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        try {
            getServiceInstance().notifyIMSProfileOverrideSetting(profileOverride);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to notifyIMSProfileOverrideSetting: " + e);
            e.printStackTrace();
            ret = !CONNECTED;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "notifyIMSProfileOverrideSetting sees NPE");
            e.printStackTrace();
            ret = !CONNECTED;
        }
        return ret;
    }

    /**
     * This sender and the two below log failures without printing a stack trace, unlike the ones
     * above.
     */
    private boolean sendWlanStatusForProfile(ProfileWlanStatus wlanStatus) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        try {
            getServiceInstance().sendWlanStatusforProfile(wlanStatus);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to sendWlanStatusForProfile: " + e);
            ret = !CONNECTED;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "sendWlanStatusForProfile sees NPE");
            ret = !CONNECTED;
        }
        return ret;
    }

    /**
     * Same wrapper shape; subsInfo, success and result arrive already packed into one
     * NatKeepAliveResult.
     */
    private boolean sendNatKaResult(NatKeepAliveResult natKaResult) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;
        try {
            getServiceInstance().sendNatKaResult(natKaResult);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to sendNatKaResult: " + e);
            ret = !CONNECTED;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "sendNatKaResult sees NPE");
            ret = !CONNECTED;
        }
        return ret;
    }

    /**
     * Fully qualified for the same reason as sendWwanStatus: the relay RatInfo import holds the
     * simple name. status is the int already produced by Translate.To.NetRequestStatus.
     */
    private boolean sendNetRequestResult(vendor.qti.hardware.data.cne.internal.server.V1_0
                                         .RatInfo ratInfo, int status) {
        final boolean CONNECTED = true;
        boolean ret = CONNECTED;

        try {
            getServiceInstance().sendNetRequestResult(ratInfo, status);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to sendRatRequestResult: " + e);
            ret = !CONNECTED;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "sendNetRequestResult sees NPE");
            ret = !CONNECTED;
        }
        return ret;
    }
}
