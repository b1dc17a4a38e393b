/*
 * Implements NativeConnector on top of static JNI calls in NativeAidlJniHelper. The constructor
 * starts two HandlerThreads: NativeReceiver, whose looper runs the connection state handler and is
 * the default for listener delivery, and ServiceFetcher, which runs the JNI initialisation.
 * start() must come after construction; it builds the connection handler, injects it and the
 * server callback into NativeAidlClient, and queues one service fetch. Connection messages then
 * drive mCneConnected: CND_SERVER_UP creates the service, CNE_SERVICE_READY sets the flag and
 * registers callbacks, CND_SERVER_DOWN deregisters and clears it. Each outgoing notify or send
 * method returns false until connected; otherwise it translates its relay data into an AIDL
 * parcelable, writes it to a rewound Parcel and hands it to the JNI helper.
 */
package com.qualcomm.qti.cne.hwinterface;

import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;

import com.qualcomm.qti.cne.relay.AppStatsInfo;
import com.qualcomm.qti.cne.relay.RatInfo;
import com.qualcomm.qti.cne.relay.WlanStaInfo;
import com.qualcomm.qti.cne.relay.WwanInfo;

import java.io.PrintWriter;
import java.util.ArrayList;

import vendor.qti.hardware.data.cneaidlservice.internal.server.AppStats;
import vendor.qti.hardware.data.cneaidlservice.internal.server.DefaultNetwork;
import vendor.qti.hardware.data.cneaidlservice.internal.server.NatKeepAliveResult;
import vendor.qti.hardware.data.cneaidlservice.internal.server.ProfileOverride;
import vendor.qti.hardware.data.cneaidlservice.internal.server.WifiApInfo;
import vendor.qti.hardware.data.cneaidlservice.internal.server.WifiP2pInfo;
import vendor.qti.hardware.data.cneaidlservice.internal.server.WlanConnectionInfo;
import vendor.qti.hardware.data.cneaidlservice.internal.server.WlanInfo;

/**
 * This class contains the native connector related interface and methods.
 * The connect() method is called by the connection handler when the CnD
 * server comes up, and disconnect() when it goes down.
 * @hide
 */
public class NativeAidlConnector implements NativeConnector
{
    private static final String LOGTAG = "QCNEJ/NativeAidlConnector";
    private static final boolean DBG = true;
    private static final boolean VDBG= false;
    private static final boolean DDBG = true;

    /**
     * Message codes that NativeAidlClient posts and the handler built in start() dispatches; the
     * three values must stay distinct.
     */
    public static final int CND_SERVER_DOWN = 1;
    public static final int CND_SERVER_UP = 2;
    public static final int CNE_SERVICE_READY = 3;

    private final long mDeathBinderCookie = 0x7fffffffL;
    /**
     * volatile because it is written on the ServiceFetcher and NativeReceiver threads and read by
     * callers on any thread; it stays false until CNE_SERVICE_READY is handled.
     */
    private volatile boolean mCneConnected = false;

    private NativeAidlServerCallback mCb = null;
    private HandlerThread mNativeReceiver = null;
    private Looper mNativeReceiverLooper = null;
    private Handler mCndConnectionHandler = null;
    private ServiceFetcher mServiceFetcher = null;
    private NativeAidlClient mClient = null;
    /**
     * Every native call in this class goes through static methods of NativeAidlJniHelper; this
     * instance is only checked for null as a guard before those calls.
     */
    NativeAidlJniHelper jniAidl = null;

    /**
     * Constructor.
     */
    public NativeAidlConnector() {
        Log.i(LOGTAG, "NativeAidlConnector()");
        mCb = new NativeAidlServerCallback();
        mServiceFetcher = new ServiceFetcher();
        mClient = new NativeAidlClient();
        mNativeReceiver = new HandlerThread("NativeReceiver");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // running and otherwise waits until its looper exists.
        mNativeReceiver.start();
        mNativeReceiverLooper = mNativeReceiver.getLooper();
        jniAidl = new NativeAidlJniHelper();
    }

    /**
     * Helper class for fetching the Service in a non-blocking way.
     */
    private class ServiceFetcher {
        private static final int GET_SERVICE = 1;
        private HandlerThread mThread = null;
        private Handler mServiceFetcherHandler = null;
        /**
         * Set when a GET_SERVICE message is queued and cleared once it is handled, so repeated
         * registerForNotifications calls while one fetch is pending queue nothing more.
         */
        private boolean pendingGetService = false;

        protected ServiceFetcher() {
            // create thread
            mThread = new HandlerThread("ServiceFetcher");
            mThread.start();

            mServiceFetcherHandler = new Handler(mThread.getLooper(),
                                                      new Handler.Callback(){
                @Override
                public synchronized boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case GET_SERVICE: {
                            Log.i(LOGTAG, "handling GET_SERVICE in ServiceFetcher");
                            // Initialisation runs only when the JNI library is loaded, and the
                            // connected flag is reset first so outgoing sends are refused until a
                            // new CNE_SERVICE_READY arrives.
                            if(NativeAidlJniHelper.isJniLibLoaded) {
                                mCneConnected = false;
                                NativeAidlJniHelper.initialize();
                            }
                            // Cleared whether or not initialisation ran, so a later
                            // registerForNotifications can queue a fresh attempt.
                            pendingGetService = false;
                            break;
                        }
                        default:
                            Log.i(LOGTAG, "Invalid message obtained");
                            break;
                    }
                    return true;
                }
            });
        }

        /**
         * Synchronized on the ServiceFetcher instance, so the check and set of pendingGetService
         * happen together for concurrent callers.
         */
        protected synchronized void registerForNotifications() {
            if (!pendingGetService) {
                // post message to thread to get service (async)
                Message msg = mServiceFetcherHandler.obtainMessage();
                msg.what = GET_SERVICE;
                mServiceFetcherHandler.sendMessage(msg);
                pendingGetService = true;
            }
        }
    }

    /**
     * Interface Method for starting the connection with CNE.
     *
     * @param                   None
     * @return
     */
    @Override
    public boolean start() {

        // Without a looper no connection handler can be built, so the connector returns false and
        // injects nothing into the client.
        if (mNativeReceiverLooper == null) {
            Log.w(LOGTAG, "mNativeReceiverLooper is not set, cannot start NativeAidlConnector");
            return false;
        }

        // All connection messages are handled one at a time on the NativeReceiver thread, so state
        // changes happen in the order they were posted.
        mCndConnectionHandler = new Handler(mNativeReceiverLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case CND_SERVER_DOWN: {
                        Log.i(LOGTAG, "handling CND_SERVER_DOWN");
                        // disconnect deregisters callbacks before clearing the flag, because
                        // unregisterServerCallback acts only while still connected.
                        disconnect();
                        break;
                    }
                    case CND_SERVER_UP: {
                        Log.i(LOGTAG, "handling CND_SERVER_UP");
                        // Cleared before connect so outgoing sends are refused while the service
                        // is being created; only CNE_SERVICE_READY sets it back to true.
                        mCneConnected = false;
                        connect();
                        break;
                    }
                    case CNE_SERVICE_READY: {
                        Log.i(LOGTAG, "handling CNE_SERVICE_READY");
                        // Must be set before registerServerCallback, which does nothing unless
                        // isConnected returns true.
                        mCneConnected = true;
                        registerServerCallback();
                        break;
                    }
                    default:
                        Log.i(LOGTAG, "Invalid message obtained");
                        break;
                }
                return true;
            }
        });

        // Inject handler to Client for CnD connection management
        mClient.setHandler(mCndConnectionHandler);


        // Inject ServerCallback Implementation to Client for CnD asynchronous callback
        mClient.setCallback(mCb);

        // Fetch the service asynchronously
        this.mServiceFetcher.registerForNotifications();

        // true only means the handler was installed and a fetch queued; the connection itself
        // comes later through handler messages.
        return true;
    }

    /**
     * Interface Method for registering for listening to Commands by Caller
     * on the native receiver thread.
     *
     * @param                   cmd
     * @return                  boolean
     */
    @Override
    public boolean listen(Command command) {
        // Defaults to the NativeReceiver looper, the same thread that handles connection state
        // changes.
        return listen(command, mNativeReceiverLooper);
    }

    /**
     * Interface Method for registering for listening to Commands by Caller
     * Caller can specify the thread/handler in which they want to receive
     * command callback
     *
     * @param                   cmd, looper
     * @return                  boolean
     */
    @Override
    public boolean listen(Command command, Looper loop) {
        // Registration and its result are entirely those of the server callback object that
        // NativeAidlClient also forwards requests to.
        return mCb.listen(command, loop);
    }

    /**
     * Interface Method for unregistering from listening to Commands by Caller
     *
     * @param                   cmd
     * @return                  boolean
     */
    @Override
    public boolean unlisten(Command command) {
        return mCb.unlisten(command);
    }

    /**
     * Interface Method for registering of
     * CneService listeners.
     *
     * @param                   ServiceListener
     * @return                  boolean
     */
    @Override
    public boolean listen(ServiceListener sl) {
        // Like the command overload, service listeners default to the NativeReceiver thread.
        return listen(sl, mNativeReceiverLooper);
    }

    /**
     * Interface Method for registering of
     * CneService listeners.
     *
     * @param                   ServiceListener, looper
     * @return                  boolean
     */
    @Override
    public boolean listen(ServiceListener sl, Looper looper) {
        return mCb.listen(sl, looper) ;
    }

    /**
     * Interface Method for deregistering of
     * CneService listeners.
     *
     * @param                   ServiceListener
     * @return                  boolean
     */
    @Override
    public boolean unlisten(ServiceListener sl) {
        return mCb.unlisten(sl);
    }

    /**
     * Interface Method for Notifying Wlan State Change
     *
     * @param                   WlanStaInfo, TimeStamp
     * @return
     */
    @Override
    public boolean notifyWlanStaStatusChanged(WlanStaInfo info, String timeStamp) {
        // Checked before translation, so nothing is built or logged while disconnected.
        if (!isConnected()) {
            return false;
        }

        boolean ret = false;
        try {
            // Translate may throw IllegalArgumentException on bad input; it is logged here and the
            // method returns false.
            ret = sendWifiStatus(Translate.To.wlanInfo(info), timeStamp);
        }
        catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for notifyWifiStatusChanged: " + e);
        }
        return ret;
    }


    /**
     * Interface Method for Notifying Application Statistics
     *
     * @param                   ArrayList<AppStatsInfo>
     * @return
     */
    @Override
    public boolean sendAppStats(ArrayList<AppStatsInfo> info) {
        if (!isConnected()) {
            return false;
        }

        boolean ret = false;
        if (DBG) Log.i(LOGTAG, "-> SND sendAppStats(), info.size["+info.size()+"]");
        // With DDBG on, each entry is logged with its index, for example info[0] and info[1] for a
        // two-entry list.
        if (DDBG) {
            int i = 0;
            for (AppStatsInfo data : info) {
                if (DBG) Log.i(LOGTAG, "-> SND sendAppStats(), info["+i+"] ["+data.toString()+"]");
                i++;
            }
        }
        // The flag is checked again because another thread may clear it between the first check
        // and this point.
        if ((jniAidl != null) && isConnected()) {
            ArrayList<AppStats> appStatsList = Translate.To.appStats(info);
            // One Parcel per translated entry, for example three stats give parcels at indices 0
            // to 2, each rewound so the native side reads from its first field.
            Parcel[] parcelArr = new Parcel[appStatsList.size()];
            for(int i = 0; i < appStatsList.size(); i++) {
                Parcel appStatsParcel = Parcel.obtain();
                appStatsList.get(i).writeToParcel(appStatsParcel, 1);
                parcelArr[i] = appStatsParcel;
                parcelArr[i].setDataPosition(0);
            }
            NativeAidlJniHelper.sendAppStats(parcelArr);
            // ret becomes true once the JNI call returns; no result from the native side is
            // examined.
            ret = true;
        }
        return ret;
    }

    /**
     * Interface Method for Notifying Secure Mode Status
     *
     * @param                   status
     * @return
     */
    @Override
    public boolean sendSecureModeResponse(int status) {
        if (!isConnected()) {
            return false;
        }

        boolean ret = false;
        if (DBG) Log.i(LOGTAG, "-> SND sendSecureModeResponse(), status ="+status);

        // Same repeated guard as the other senders; the status goes to the native side as a plain
        // int, with no Parcel.
        if ((jniAidl != null) && isConnected()) {
            NativeAidlJniHelper.sendSecureModeResponse(status);
            ret = true;
        }
        return ret;
    }

    /**
     * Interface Method for Notifying Wwan State Change
     *
     * @param                   WwanInfo, TimeStamp
     * @return
     */
    @Override
    public boolean notifyWwanStatusChanged(WwanInfo info, String timeStamp) {
        if (!isConnected()) {
            return false;
        }

        boolean ret = false;
        try {
            // The relay WwanInfo is converted to the AIDL WwanInfo before it is parcelled;
            // conversion failures return false.
            ret = sendWwanStatus(Translate.To.wwanInfo(info), timeStamp);
        }
        catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for notifyWwanStatusChanged: " + e);
        }
        return ret;
    }

    /**
     * Interface Method for Notifying WiFi AP Info Change
     *
     * @param                   currState, previousState
     * @return
     */
    @Override
    public boolean notifyWifiApStateChanged(int currState, int prevState)
    {
        if (!isConnected()) {
            return false;
        }
        if (DBG) Log.i(LOGTAG, "-> SND notifyWifiApStateChanged(" + currState + ", " + prevState + ")");

        boolean ret = false;
        try {
            // Both states are packed into one WifiApInfo before sending.
            ret = sendWifiApInfo(Translate.To.wifiApInfo(currState, prevState));
        }
        catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for notifyWifiApStateChanged:" + e);
        }

        return ret;
    }

    /**
     * Interface Method for Notifying WiFi P2P Info Change
     *
     * @param                   currState
     * @return
     */
    @Override
    public boolean notifyWifiP2PStateChanged(int currState) {
        if (!isConnected()) {
            return false;
        }
        if (DBG) Log.i(LOGTAG, "-> SND notifyWifiP2pStateChanged(" + currState + ")");

        boolean ret = false;
        try {
            // Only the current state is sent; there is no previous state for P2P.
            ret = sendWifiP2pInfo(Translate.To.wifiP2pInfo(currState));
        }
        catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for notifyWifiP2pStateChanged:" + e);
        }

        return ret;
    }

    /**
     * Interface Method for Notifying WLAN Connectivity Information Change
     *
     * @param                   V4 connection state
     *                          v6 connection status
     *                          Is this validated by Android
     * @return
     */
    @Override
    public boolean notifyWifiAvailable(boolean v4Connected, boolean v6Connected,
                                    boolean isAndroidValidated) {
        if (!isConnected()) {
            return false;
        }
        Log.d(LOGTAG, "-> SND notifyWifiAvailable(v4Connected = " + v4Connected +
                "v6Connected = , " + v6Connected + ", isAndroidValidated = " +
                isAndroidValidated + ")");

        boolean ret = false;
        try {
            // The three flags are packed into one WlanConnectionInfo before sending.
            ret = notifyWlanConnectivityUp(Translate.To.WlanConnectionInfo(v4Connected,
                    v6Connected, isAndroidValidated));
        }
        catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for notifyWifiAvailable: " + e);
        }
        return ret;
    }

    /**
     * Interface Method for Notifying default network information
     *
     * @param                   connectivity type
     * @return
     */
    @Override
    public boolean notifyDefaultNetworkChanged(int rat) {
        if (!isConnected()) {
            return false;
        }
        Log.d(LOGTAG, "-> SND notifyDefaultNetworkChanged(" + rat + ")");

        boolean ret = false;
        try {
                // rat is wrapped in a DefaultNetwork parcelable; invalid values are rejected by
                // the translation and logged.
                ret = sendDefaultNwMsg(Translate.To.defaultNetwork(rat));
        }
        catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for notifyDefaultNetworkChanged: " + e);
        }
        return ret;
    }

    /**
     * Interface Method for Notifying IMS PROFILE OVERRIDE settings
     *
     * @param                   setting
     * @return
     */
    @Override
    public boolean notifyIMSProfileOverrideSettingChanged(int val) {
        if (!isConnected()) {
            return false;
        }
        Log.d(LOGTAG, "-> SND notifyIMSProfileOverrideSettingChanged(" + val + ")");

        boolean ret = false;
        try {
                // val is translated to a ProfileOverride parcelable before sending.
                ret = notifyIMSProfileOverrideSetting(Translate.To.profileOverride(val));
        }
        catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for notifyIMSProfileOverrideSetting: " + e);
        }
        return ret;
    }

    /**
     * Interface Method for sending profile status changed; not supported
     *
     * @param                   id, status, reason
     * @return
     */
    @Override
    public boolean sendProfileStatusChanged(String id, NetworkInfo.State status,
            WQEResultReason reason)
    {
        // Always returns false, connected or not, and sends nothing.
        Log.d(LOGTAG, "-> sendProfileStatusChanged not supported");
        return false;
    }

    /**
     * Interface Method for sending NAT keep alive result
     *
     * @param                   subsInfo
     *                          success
     *                          result
     * @return
     */
    @Override
    public boolean sendNatKeepAliveResult(int subsInfo, boolean success, int result) {
        if (!isConnected()) {
            return false;
        }
        Log.d(LOGTAG, "-> SND sendNatKeepAliveResult(" + success + ", " + result + ")");

        boolean ret = false;
        try {
           // subsInfo, success and result are packed into one NatKeepAliveResult before sending.
           ret = sendNatKaResult(Translate.To.natKeepAliveResult(subsInfo, success, result));
        }
        catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for sendNatKeepAliveResult: " + e);
        }
        return ret;
    }

    /**
     * Interface Method for sending rat request result
     *
     * @param                   ratInfo
     *                          rat_bringup_result
     * @return
     */
    @Override
    public boolean sendRatRequestResult(RatInfo info, RatBringupResult res) {
        if (!isConnected()) {
            return false;
        }

        boolean ret = false;
        try {
            // Both the rat info and the bring-up result are translated; the result becomes an int
            // status passed beside the parcel.
            ret = sendNetRequestResult(Translate.To.ratInfo(info), Translate.To.NetRequestStatus(res));
        }
        catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for sendRatRequestResult: " + e);
        }
        return ret;
    }
    @Override
    public boolean dump(PrintWriter writer) {
        if (!isConnected()) {
            return false;
        }
        Log.i(LOGTAG, "-> SND dump CND");
        // Only logs; nothing is written to the writer, and the return value only reflects the
        // connection state.
        return true;
    }

    /**
     * This method provides the connected status of the connector.
     *
     */
    private synchronized boolean isConnected() {
        // Synchronized on the connector, the same lock held by connect and disconnect.
        return mCneConnected;
    }

    /**
     * Called when the CnD server comes up; creates the CNE service.
     */
    private synchronized void connect() {
        if (jniAidl != null) {
            // Creation completes asynchronously; the client's onCneServiceCreated later posts
            // CNE_SERVICE_READY, which sets the connected flag.
            NativeAidlJniHelper.createCneIService();
        }
    }

    /**
     * Called when the CnD server goes down.
     */
    private synchronized void disconnect() {
        Log.v(LOGTAG, "disconnect()");

        //Deregister for Notifications
        unregisterServerCallback();
        // Cleared after deregistering so unregisterServerCallback's own connected check still
        // passes.
        mCneConnected = false;

        Log.d(LOGTAG, "Disconnected from service");
    }

    /**
     * Registers the service callback with the native side and
     * notifies listeners of the connected state.
     *
     */
    private boolean registerServerCallback() {
        boolean ret = false;

        // Listeners are told about the connection only after the native registration call returns.
        if ((jniAidl != null) && isConnected()) {
            NativeAidlJniHelper.regServiceCallback();
            mCb.notifyConnectedStatus(true);

            ret = true;
        }
        return ret;
    }

    /**
     * This method would unregister the callbacks.
     *
     */
    private boolean unregisterServerCallback() {
        boolean ret = false;

        // While disconnected nothing is deregistered and listeners get no false notification.
        if ((jniAidl != null) && isConnected()) {
            NativeAidlJniHelper.deRegServiceCallback();
            mCb.notifyConnectedStatus(false);
            ret = true;
        }
        return ret;
    }

    /**
     * Shared pattern for the private senders: write the parcelable into a new Parcel, rewind it to
     * 0 so the reader starts at the first field, then hand it with any extra arguments to the JNI
     * helper.
     */
    private boolean sendWifiStatus(WlanInfo info, String timeStamp) {
        boolean ret = false;

        if ((jniAidl != null) && isConnected()) {
            Parcel wlanInfoParcel = Parcel.obtain();
            info.writeToParcel(wlanInfoParcel, 1);
            // Without the rewind the reader would start at the end of the written data.
            wlanInfoParcel.setDataPosition(0);
            NativeAidlJniHelper.sendWifiStatus(wlanInfoParcel, timeStamp);
            ret = true;
        }
        return ret;
    }

    /**
     * The fully qualified AIDL type is needed because the relay WwanInfo imported above has the
     * same simple name.
     */
    private boolean sendWwanStatus(vendor.qti.hardware.data.cneaidlservice.internal.server.WwanInfo info,
            String timeStamp) {
        boolean ret = false;

        if ((jniAidl != null) && isConnected()) {
            Parcel wwanInfoParcel = Parcel.obtain();
            info.writeToParcel(wwanInfoParcel, 1);
            wwanInfoParcel.setDataPosition(0);
            // The timestamp string is passed beside the parcel, not inside it.
            NativeAidlJniHelper.sendWwanStatus(wwanInfoParcel, timeStamp);
            ret = true;
        }
        return ret;
    }

    private boolean sendWifiApInfo(WifiApInfo info) {
        boolean ret = false;
        if ((jniAidl != null) && isConnected()) {
            Parcel wifiApInfoParcel= Parcel.obtain();
            info.writeToParcel(wifiApInfoParcel, 1);
            wifiApInfoParcel.setDataPosition(0);
            NativeAidlJniHelper.sendWifiApInfo(wifiApInfoParcel);
            ret = true;
        }
        return ret;
    }

    private boolean sendWifiP2pInfo(WifiP2pInfo info) {
        boolean ret = false;
        if ((jniAidl != null) && isConnected()) {
            Parcel wifiP2pInfoParcel= Parcel.obtain();
            info.writeToParcel(wifiP2pInfoParcel, 1);
            wifiP2pInfoParcel.setDataPosition(0);
            NativeAidlJniHelper.sendWifiP2pInfo(wifiP2pInfoParcel);
            ret = true;
        }
        return ret;
    }

    private boolean notifyWlanConnectivityUp(WlanConnectionInfo out) {
        boolean ret = false;
        if ((jniAidl != null) && isConnected()) {
            Parcel wlanConnectionInfoParcel= Parcel.obtain();
            out.writeToParcel(wlanConnectionInfoParcel, 1);
            wlanConnectionInfoParcel.setDataPosition(0);
            // The connectivity parcel goes through the notifyWlanConnectivityUp JNI call.
            NativeAidlJniHelper.notifyWlanConnectivityUp(wlanConnectionInfoParcel);
            ret = true;
        }
        return ret;
    }

    private boolean sendDefaultNwMsg(DefaultNetwork out) {
        boolean ret = false;
        if ((jniAidl != null) && isConnected()) {
            Parcel defNwParcel= Parcel.obtain();
            out.writeToParcel(defNwParcel, 1);
            defNwParcel.setDataPosition(0);
            NativeAidlJniHelper.sendDefaultNwMsg(defNwParcel);
            ret = true;
        }
        return ret;
    }

    private boolean notifyIMSProfileOverrideSetting(ProfileOverride out) {
        boolean ret = false;
        if ((jniAidl != null) && isConnected()) {
            Parcel profileOverrideParcel= Parcel.obtain();
            out.writeToParcel(profileOverrideParcel, 1);
            profileOverrideParcel.setDataPosition(0);
            NativeAidlJniHelper.notifyIMSProfileOverrideSetting(profileOverrideParcel);
            ret = true;
        }
        return ret;
    }

    private boolean sendNatKaResult(NatKeepAliveResult out) {
        boolean ret = false;
        if ((jniAidl != null) && isConnected()) {
            Parcel natKaResultParcel= Parcel.obtain();
            out.writeToParcel(natKaResultParcel, 1);
            natKaResultParcel.setDataPosition(0);
            // The keep-alive result is sent without any extra arguments.
            NativeAidlJniHelper.sendNatKaResult(natKaResultParcel);
            ret = true;
        }
        return ret;
    }

    /**
     * The AIDL RatInfo is fully qualified because the relay RatInfo imported above shares its
     * simple name.
     */
    private boolean sendNetRequestResult(vendor.qti.hardware.data.cneaidlservice.internal.server.RatInfo out,
            int status) {
        boolean ret = false;
        if ((jniAidl != null) && isConnected()) {
            Parcel netReqParcel= Parcel.obtain();
            out.writeToParcel(netReqParcel, 1);
            netReqParcel.setDataPosition(0);
            // status is passed separately from the parcel, which holds only the rat info.
            NativeAidlJniHelper.sendNetRequestResult(netReqParcel, status);
            ret = true;
        }
        return ret;
    }

}
