/*
 * Turns events from the CNE server side into work for the connector. Connection events (binder
 * available or lost, service created) become messages posted to an injected Handler, so they are
 * handled on that handler's thread in the order posted. Service requests (secure mode, app stats
 * polling, country code refresh, NAT keep-alive, network requests) have their arguments repacked
 * into list or parcelable objects and are forwarded at once on the caller's thread to an injected
 * NativeAidlServerCallback. Both the handler and the callback are static, so they are shared by
 * every instance, and setHandler and setCallback must run before any event arrives.
 */
package com.qualcomm.qti.cne.hwinterface;

import android.os.Handler;
import android.os.Message;
import android.os.NativeHandle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import vendor.qti.hardware.data.cneaidlservice.internal.constants.NetRequestInfo;
import vendor.qti.hardware.data.cneaidlservice.internal.server.NatKeepAliveRequestMsg;

/**
 * This class is intended to maintain the mapping between the internal(used
 * by JNI) wrapper class and Java equivalent.
 * @hide
 */
public class NativeAidlClient
{
    private static final String LOGTAG = "QCNEJ/NativeAidlClient";
    /**
     * Static and shared by every instance; setHandler replaces it, and it receives only the three
     * connection messages.
     */
    private static Handler mCndConnectionHandler = null;
    /**
     * Static target for all forwarded service requests; setCallback sets it.
     */
    private static NativeAidlServerCallback mServiceCallback = null;

    /**
     * Posts CND_SERVER_UP or CND_SERVER_DOWN to the connection handler
     * @param                   in_status
     * @result
     */
    public void onIServiceBinderAvailable(boolean in_status) {
        if(mCndConnectionHandler == null) {
            Log.e(LOGTAG, "handler is NULL");
        }

        Log.i(LOGTAG, "onIServiceBinderAvailable called");

        try {
            Message msg = mCndConnectionHandler.obtainMessage();
            // true maps to CND_SERVER_UP and false to CND_SERVER_DOWN; the connector's handler
            // then either creates the service or deregisters and clears its connected flag.
            msg.what = in_status ? NativeAidlConnector.CND_SERVER_UP :
                    NativeAidlConnector.CND_SERVER_DOWN;

            // sendMessage only queues the message, so this returns before the state change is
            // handled on the handler's looper thread.
            mCndConnectionHandler.sendMessage(msg);
        } catch (Exception ex) {
            Log.e(LOGTAG, "setBinder RemoteException");
            ex.printStackTrace();
        }

    }

     /**
     * Internal wrapper for onCneServiceCreated
     * @param                none
     * @result
     */
    public void onCneServiceCreated() {
        if(mCndConnectionHandler == null) {
            Log.e(LOGTAG, "handler is NULL");
        }

        Log.i(LOGTAG, "onCneServiceCreated called");

        try {
            Message msg = mCndConnectionHandler.obtainMessage();
            // The connector marks itself connected on this message and only then registers the
            // server callback; until then its outgoing calls return false.
            msg.what = NativeAidlConnector.CNE_SERVICE_READY;

            mCndConnectionHandler.sendMessage(msg);
        } catch (Exception ex) {
            Log.e(LOGTAG, "RemoteException");
            ex.printStackTrace();
        }
    }

    /**
     * Internal wrapper for notifySecureMode
     * @param                   in_pType
     *                          in_pState
     * @result
     */
   public void notifySecureMode (int in_pType, int in_pState) {
        if(mCndConnectionHandler == null) {
            Log.e(LOGTAG, "handler is NULL");
        }

        Log.i(LOGTAG, "notifySecureMode called");

        // Unlike the connection events, this is not queued through the handler; the callback runs
        // on the calling thread.
        mServiceCallback.notifySecureMode(in_pType, in_pState);
    }

    /**
     * Internal wrapper for pollAppStats

     * @param                   in_interval
     *                          in_packages
     * @result
     */
    public void pollAppStats (int in_interval, String[] in_packages) {
        if(mCndConnectionHandler == null) {
            Log.e(LOGTAG, "handler is NULL");
        }

        Log.i(LOGTAG, "pollAppStats called");
        // The array is copied in order into a list because the callback takes an ArrayList, for
        // example {"a", "b"} becomes [a, b].
        ArrayList<String> packages = new ArrayList(in_packages.length);
        packages.addAll(Arrays.asList(in_packages));
        mServiceCallback.pollAppStats(in_interval, packages);
    }

    /**
     * Internal wrapper of requestCountryCodeRefresh
     * @param                   none
     * @result
     */
    public void requestCountryCodeRefresh()
    {
        if(mCndConnectionHandler == null) {
            Log.e(LOGTAG, "handler is NULL");
        }

        Log.i(LOGTAG, "requestCountryCodeRefresh called");

        mServiceCallback.requestCountryCodeRefresh();
    }

    /**
     * Internal wrapper of requestNatKeepAlive
    *@param                    start
    *                          timer
    *                          srcPort
    *                          destPort
    *                          destIp
    *                          modemSubsInfo
    *                          socketFd
    *                          fd
    * @result                 none
     */
    public void requestNatKeepAlive(boolean start, int timer, int srcPort, int destPort,
            String destIp,int modemSubsInfo, int socketFd, NativeHandle fd)
    {
        if(mCndConnectionHandler == null) {
            Log.e(LOGTAG, "handler is NULL");
        }

        Log.i(LOGTAG, "requestNatKeepAlive called");

        // Only the endpoint, timer, subscription and socket values go into the message; the start
        // flag and the native handle are passed beside it.
        NatKeepAliveRequestMsg kaReqMsg = new NatKeepAliveRequestMsg();
        kaReqMsg.timer = timer;
        kaReqMsg.srcPort = srcPort;
        kaReqMsg.destPort = destPort;
        kaReqMsg.destIp = destIp;
        kaReqMsg.modemSubsInfo = modemSubsInfo;
        kaReqMsg.socketFd = socketFd;

        mServiceCallback.requestNatKeepAlive(start, kaReqMsg, fd);
    }

    /**
     * Internal wrapper of requestNetwork
     * @param                   bringup
     *                          rat
     *                          slot
     * @result
     */
    public void requestNetwork(boolean bringup, int rat, int slot) {
        if(mCndConnectionHandler == null) {
            Log.e(LOGTAG, "handler is NULL");
        }

        Log.i(LOGTAG, "requestNetwork called");

        // rat and slot travel in the request object, while bringup is passed as a separate
        // argument.
        NetRequestInfo netRequest = new NetRequestInfo();
        netRequest.rat = rat;
        netRequest.slot = slot;

        mServiceCallback.requestNetwork(bringup, netRequest);
    }

    /**
    * Internal wrapper of the setHandler
    * @param     Handler
    * @result      none
    */
    public void setHandler(Handler h) {
        // Because the field is static, the last handler set is used by all instances.
        mCndConnectionHandler = h;
    }

    /**
    * Internal wrapper of the setCallback
    * @param     NativeAidlServerCallback
    * @result      none
    */
    public void setCallback(NativeAidlServerCallback cb) {
        mServiceCallback = cb;
    }
}
