/*
 * Receives requests from the CNE AIDL service and hands each one to the Java listeners registered
 * for it, always on the listener's own Looper. Command listeners are kept per command number in
 * mCmdWrappers. A request method builds a CommandEvent, dispatch looks up the list for its number
 * and posts the event to every wrapper, and the wrapper's Handler later turns it into a Bundle for
 * onCommand. Service listeners learn of availability changes through notifyConnectedStatus, and
 * one added while connected is told at once. Each registry is guarded by synchronizing on the
 * collection itself.
 */
package com.qualcomm.qti.cne.hwinterface;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.NativeHandle;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import vendor.qti.hardware.data.cneaidlservice.internal.constants.NetRequestInfo;
import vendor.qti.hardware.data.cneaidlservice.internal.server.NatKeepAliveRequestMsg;

/* Handles callbacks from the CNE AIDL service and multiplexes them
 * to the registered listeners. */
class NativeAidlServerCallback {
    private static final String LOGTAG = "QCNEJ/NativeAidlServerCallback";
    private static final boolean DBG = true;
    private static final boolean VDBG = false;
    //Map of Command Value vs LinkedList of CommandWrapper
    private Map<Integer, LinkedList<CommandWrapper>> mCmdWrappers = new HashMap<>();
    //List of ServiceListenerWrapper
    private List<ServiceListenerWrapper> mServiceListenerWrappers = new LinkedList<>();
    /**
     * Written by notifyConnectedStatus and read by listen without a lock, so volatile keeps the
     * latest value visible across threads. It starts false, so no availability is reported before
     * the first connect.
     */
    private volatile boolean mConnected = false;

    public NativeAidlServerCallback() {
    }

    public boolean listen(
            NativeConnector.Command cmd,
            Looper loop)
    {
        int cmdId = cmd.getCmd();
        Log.i(LOGTAG, "Listen for cmdId: " + cmdId);

        // The wrapper binds the command to a Handler on loop, so onCommand later runs on that
        // Looper's thread. Listening with the same command object twice adds two wrappers, and it
        // is then called twice per event.
        CommandWrapper cmdw = new CommandWrapper(cmd, loop);
        synchronized (mCmdWrappers) {
            if (!mCmdWrappers.containsKey(cmdId)) {
                LinkedList<CommandWrapper> current = new LinkedList<>();
                current.add(cmdw);
                mCmdWrappers.put(cmdId, current);
            } else {
                LinkedList<CommandWrapper> current = mCmdWrappers.get(cmdId);
                current.add(cmdw);
            }
        }
        return true;
    }

    /**
     * Matches by object identity, not equals, and removes every wrapper holding this command, so
     * one call undoes any number of listens. Returns false when the number was never listened or
     * no wrapper for this object remains.
     */
    public boolean unlisten(NativeConnector.Command cmd)
    {
        int cmdId = cmd.getCmd();
        Log.i(LOGTAG, "unListen for cmdId: " + cmdId);
        synchronized (mCmdWrappers) {
            if (!mCmdWrappers.containsKey(cmdId)) {
                Log.w(LOGTAG, "Command: " + cmdId + " has never been listened");
                return false;
            } else {
                LinkedList<CommandWrapper> current = mCmdWrappers.get(cmdId);
                boolean res = false;
                Iterator<CommandWrapper> it = current.iterator();
                while (it.hasNext()) {
                    if (cmd == it.next().getCommand()) {
                        it.remove();
                        res = true;
                    }
                }
                return res;
            }
        }
    }

    public boolean listen(
            NativeConnector.ServiceListener sl,
            Looper loop)
    {
        // The wrapper is added before the availability check, so it is already in the list that
        // later dispatchOnAvailable and dispatchOnLost walk.
        ServiceListenerWrapper slw = new ServiceListenerWrapper(sl, loop);
        synchronized (mServiceListenerWrappers) {
            mServiceListenerWrappers.add(slw);
        }
        // If the service is already up, the new listener gets true posted to its Looper right away
        // instead of waiting for the next change.
        maybeDispatchOnAvailable(slw);
        return true;
    }

    /**
     * Identity match again; true when at least one wrapper for this listener was removed, and
     * duplicates are all removed.
     */
    public boolean unlisten(NativeConnector.ServiceListener sl)
    {
        boolean res = false;
        synchronized (mServiceListenerWrappers) {
            Iterator<ServiceListenerWrapper> it = mServiceListenerWrappers.iterator();
            while (it.hasNext()) {
                if (sl == it.next().getServiceListener()) {
                    it.remove();
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Only a change of state is forwarded. Two true calls in a row post true once. The first false
     * after a true posts false to every listener.
     */
    public void notifyConnectedStatus(boolean connected) {
        if (connected != mConnected) {
            mConnected = connected;
            if (connected) {
                dispatchOnAvailable();
            } else {
                dispatchOnLost();
            }
        }
    }

    /**
     * Reads the local address bound to fd with getsockname and logs its port. An ErrnoException
     * from that call is printed and otherwise ignored.
     */
    public static void printSocket(FileDescriptor fd) {
        // print source port
        try {
            SocketAddress srcSockAddr = Os.getsockname(fd);
            int srcPort = ((InetSocketAddress)srcSockAddr).getPort();
            Log.e(LOGTAG, "printSocket: srcPort from " + "Hal=" + srcPort);
        } catch(ErrnoException e) {
            e.printStackTrace();
        }
    }
    /**
     * With start set, the first descriptor in the handle is duplicated into a
     * ParcelFileDescriptor, so the event carries its own descriptor. That descriptor goes into a
     * start event with the message fields. Without start, only the subscription info goes out in a
     * stop event.
     */
    public void requestNatKeepAlive(boolean start, NatKeepAliveRequestMsg in,
            NativeHandle fd) {
        if (start) {
            //we dup here
            ParcelFileDescriptor natKaFd;
            // More than one fd is only logged; processing continues with the first one below, and
            // a handle with none passes no descriptor, which the listener answers as an error.
            if (!fd.hasSingleFileDescriptor()) {
                Log.e(LOGTAG, "requestNatKeepAlive: received more than 1 FD,"+
                    " count: " + fd.getFileDescriptors().length);
            }

            try {
                // If dup throws IOException, the error is logged and no start event is dispatched
                // at all.
                FileDescriptor[] fds = fd.getFileDescriptors();
                natKaFd = fds.length > 0 ? ParcelFileDescriptor.dup(fds[0]) : null;
                dispatchNatKeepAliveRequested(in.timer, in.srcPort, in.destPort, in.destIp,
                        in.modemSubsInfo, natKaFd);
            } catch (IOException e) {
                Log.e(LOGTAG, "requestNatKeepAlive: IOException");
            }

        } else {
            dispatchNatKeepAliveUnrequested(in.modemSubsInfo);
        }
    }

    /**
     * bringup chooses a start or a stop event. rat and slot are converted by Translate.From first.
     * An IllegalArgumentException from that conversion is logged, and then no event goes out.
     */
    public void requestNetwork(boolean bringup,NetRequestInfo in) {
        try {
            if (bringup) {
                //convert RatType and Slot to RatRequested
                dispatchRatRequested(Translate.From.ratType(in.rat), Translate.From.slotType(in.slot));
            } else {
                //convert RatType and Slot to RatUnRequested
                dispatchRatUnrequested(Translate.From.ratType(in.rat), Translate.From.slotType(in.slot));
            }
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for handleRatRequest:"+e);
        }
    }

    /**
     * The next three methods forward their arguments unchanged to the matching dispatch helper,
     * each of which builds one event for its own command number.
     */
    public void requestCountryCodeRefresh() {
        dispatchCountryCodeRequested();
    }

    public void pollAppStats(int interval, ArrayList<String> packages) {
        dispatchPollAppStats(interval, packages);
    }

    public void notifySecureMode(int pType,int pState) {
        dispatchNotifySecureMode(pType ,pState);
    }

    /**
     * Posts true to each service listener while holding the list lock. Delivery is asynchronous on
     * each listener's Looper, so the callbacks themselves do not run under this lock.
     */
    private void dispatchOnAvailable() {
        synchronized (mServiceListenerWrappers) {
            for (ServiceListenerWrapper wrapper : mServiceListenerWrappers) {
                wrapper.dispatch(true);
            }
        }
    }

    /**
     * Reads mConnected without the list lock; it is called after the wrapper is already
     * registered.
     */
    private void maybeDispatchOnAvailable(ServiceListenerWrapper slw) {
        if (mConnected) {
            slw.dispatch(true);
        }
    }

    /**
     * Same walk as dispatchOnAvailable but posts false, so every registered listener learns the
     * service is gone.
     */
    private void dispatchOnLost() {
        synchronized (mServiceListenerWrappers) {
            for (ServiceListenerWrapper wrapper : mServiceListenerWrappers) {
                wrapper.dispatch(false);
            }
        }
    }

    private void dispatchNatKeepAliveRequested(int interval, int srcPort, int dstPort, String dstIpAddr, int subsInfo
            , ParcelFileDescriptor fd)
    {
        CommandWrapper.NatKeepAliveRequested
                event = new CommandWrapper.NatKeepAliveRequested(interval, srcPort, dstPort, dstIpAddr, subsInfo, fd);
        // These numbers are the map keys dispatch looks up. A NativeConnector.Command only
        // receives the event if its getCmd returns the same number.
        int cmd = 3;
        dispatch(cmd, event);
    }

    private void dispatchNatKeepAliveUnrequested(int subsInfo)
    {
        CommandWrapper.NatKeepAliveUnrequested
            event = new CommandWrapper.NatKeepAliveUnrequested(subsInfo);
        // Stop shares the subscription info with start but is a separate number, so start and stop
        // listeners are registered independently.
        int cmd = 4;
        dispatch(cmd, event);
    }

    private void dispatchRatRequested(int rat, int slot) {
        CommandWrapper.RatRequested
                event = new CommandWrapper.RatRequested(rat, slot);
        // Start and stop of a data call use two different numbers with events of the same shape.
        int cmd = 5;
        dispatch(cmd, event);
    }

    private void dispatchRatUnrequested(int rat, int slot) {
        CommandWrapper.RatUnrequested
            event = new CommandWrapper.RatUnrequested(rat, slot);
        int cmd = 6;
        dispatch(cmd, event);
    }

    private void dispatchCountryCodeRequested()
    {
        CommandWrapper.CountryCodeRequested
            event = new CommandWrapper.CountryCodeRequested();
        // An event with no fields; the number alone says what was requested.
        int cmd = 7;
        dispatch(cmd, event);
    }

    private void dispatchPollAppStats(int interval, ArrayList<String> packages)
    {
        CommandWrapper.PollAppStats
            event = new CommandWrapper.PollAppStats(interval, packages);
        // interval and packages are stored in the event as given and read only when the Bundle is
        // built on delivery.
        int cmd = 9;
        dispatch(cmd, event);
    }

    private void dispatchNotifySecureMode(int pType, int pState) {
        CommandWrapper.NotifySecureMode
            event = new CommandWrapper.NotifySecureMode(pType, pState);
        int cmd = 10;
        dispatch(cmd, event);
    }

    /**
     * Logs every received event, then posts it to each wrapper for cmd in registration order while
     * holding the map lock. A number nobody ever listened for logs an error and drops the event. A
     * number whose listeners were all removed finds an empty list and posts nothing.
     */
    private void dispatch(int cmd, CommandWrapper.CommandEvent event) {
        Log.i(LOGTAG, "<- RCV:" + event + "Cmd:" + cmd);
        synchronized (mCmdWrappers) {

            LinkedList<CommandWrapper> llCmdWrappers = mCmdWrappers.get(cmd);
            if (null == llCmdWrappers) {
                Log.e(LOGTAG, "mCmdWrappers.get(cmd) returns NULL");
                return;
            }

            for (CommandWrapper wrap : llCmdWrappers) {
                wrap.dispatch(event);
            }
        }
    }

    /**
     * Pairs a service listener with a Handler on the registering Looper. dispatch boxes the
     * availability flag into msg.obj, and handleMessage unboxes it on the listener's thread, so
     * the flag crosses threads through the message queue.
     */
    private static class ServiceListenerWrapper implements Handler.Callback {
        private NativeConnector.ServiceListener mServiceListener = null;
        private Handler mHandler = null;

        public ServiceListenerWrapper(NativeConnector.ServiceListener sl, Looper loop)
        {
            mServiceListener = sl;
            mHandler = new Handler(loop, this);
        }

        public NativeConnector.ServiceListener getServiceListener() {
            return mServiceListener;
        }

        @Override
        public boolean handleMessage(Message msg) {
            mServiceListener.onServiceIndication((Boolean)msg.obj);
            return true;
        }

        void dispatch(boolean isAvaiable) {
            Message msg = mHandler.obtainMessage();
            msg.obj = Boolean.valueOf(isAvaiable);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Pairs one command with a Handler on its Looper. handleMessage casts msg.obj back to
     * CommandEvent and calls bundle() there, so the Bundle is built on the listener's thread at
     * delivery time, not when the request arrived.
     */
    private static class CommandWrapper implements Handler.Callback {
        private NativeConnector.Command mCmd = null;
        private Handler mHandler = null;

        public CommandWrapper(NativeConnector.Command cmd, Looper loop) {
            mCmd = cmd;
            mHandler = new Handler(loop, this);
        }

        public NativeConnector.Command getCommand() {
            return mCmd;
        }

        @Override
        public boolean handleMessage(Message msg) {
            mCmd.onCommand(((CommandEvent)msg.obj).bundle());
            return true;
        }

        void dispatch(CommandEvent event) {
            Message msg = mHandler.obtainMessage();
            msg.obj = event;
            mHandler.sendMessage(msg);
        }

        /**
         * Base event: bundle returns an empty Bundle and toString a placeholder. Each subclass
         * overrides both with its own fields under the key constants of its NativeConnector
         * command.
         */
        static class CommandEvent {
            public CommandEvent() {

            }

            public Bundle bundle() {
                Bundle b = new Bundle();
                return b;
            }

            @Override
            public String toString() {
                return "CommandEvent{ERR_NOTIMPLEMENTED}";
            }
        }

        /**
         * Carries an id, an operator and two RSSI thresholds, put under the RssiOffloadStart keys
         * as two strings and two ints.
         */
        static class RssiOffloadRequested extends CommandEvent {
            private final String id;
            private final String operator;
            private final int highRssi;
            private final int lowRssi;

            public RssiOffloadRequested(String id, String operator, int highRssi, int lowRssi) {
                super();
                this.id = id;
                this.operator = operator;
                this.highRssi = highRssi;
                this.lowRssi = lowRssi;
            }

            @Override
            public Bundle bundle() {
                Bundle b = new Bundle();
                b.putString(NativeConnector.RssiOffloadStart.KEY_ID, id);
                b.putString(NativeConnector.RssiOffloadStart.KEY_OPERATOR, operator);
                b.putInt(NativeConnector.RssiOffloadStart.KEY_RSSI_HIGH, highRssi);
                b.putInt(NativeConnector.RssiOffloadStart.KEY_RSSI_LOW, lowRssi);
                return b;
            }

            @Override
            public String toString() {
                return "RssiOffloadRequested{id=" + id
                    + ", operator=" + operator
                    + ", highRssi=" + highRssi
                    + ", lowRssi=" + lowRssi + "}";
            }
        }

        /**
         * Stop counterpart that carries only the id, under RssiOffloadStop.KEY_ID.
         */
        static class RssiOffloadUnrequested extends CommandEvent {
            private final String id;

            public RssiOffloadUnrequested(String id) {
                super();
                this.id = id;
            }

            @Override
            public Bundle bundle() {
                Bundle b = new Bundle();
                b.putString(NativeConnector.RssiOffloadStop.KEY_ID, id);
                return b;
            }

            @Override
            public String toString() {
                return "RssiOffloadUnrequested{id=" + id + "}";
            }
        }

        /**
         * The descriptor is optional. bundle adds KEY_FILE_DESCRIPTOR only when mfd is set, so the
         * receiver can tell a missing descriptor by the missing key.
         */
        static class NatKeepAliveRequested extends CommandEvent{
            private final int interval;
            private final int srcPort;
            private final int dstPort;
            private final String dstIpAddr;
            private final int subsInfo;
            private ParcelFileDescriptor mfd;

            public NatKeepAliveRequested(int interval,int srcPort, int dstPort, String dstIpAddr, int subsInfo
                , ParcelFileDescriptor fd) {
                super();
                this.interval = interval;
                this.srcPort = srcPort;
                this.dstPort = dstPort;
                this.dstIpAddr = dstIpAddr;
                this.subsInfo = subsInfo;
                this.mfd = fd;
            }

            @Override
            public Bundle bundle() {
                Bundle b = new Bundle();
                b.putInt(NativeConnector.NatKeepAliveStart.KEY_INTERVAL, interval);
                b.putInt(NativeConnector.NatKeepAliveStart.KEY_SRC_PORT, srcPort);
                b.putInt(NativeConnector.NatKeepAliveStart.KEY_DST_PORT, dstPort);
                b.putString(NativeConnector.NatKeepAliveStart.KEY_DST_IPADDR, dstIpAddr);
                b.putInt(NativeConnector.NatKeepAliveStart.KEY_SUBINFO, subsInfo);
                if (null != mfd) {
                    b.putParcelable(NativeConnector.NatKeepAliveStart.KEY_FILE_DESCRIPTOR, mfd);
                }

                return b;
            }

            @Override
            public String toString() {
                String ret = "NatKeepAliveRequested{interval=" + interval
                    + ", srcPort=" + srcPort
                    + ", dstPort=" + dstPort
                    + ", dstIpAddr=" + dstIpAddr
                    + ", subsInfo=" + subsInfo;
                // Reports only whether the descriptor is still valid, not its number.
                if (mfd != null) {
                    ret = ret + "fd[" + mfd.getFileDescriptor().valid() + "]}";
                }
                return ret + "}";
            }
        }

        /**
         * Stop event whose Bundle holds just the subscription info under
         * NatKeepAliveStop.KEY_SUBINFO.
         */
        static class NatKeepAliveUnrequested extends CommandEvent{

            private final int subsInfo;

            public NatKeepAliveUnrequested(int subsInfo) {
                super();
                this.subsInfo = subsInfo;
            }

            @Override
            public Bundle bundle() {
                Bundle b = new Bundle();
                b.putInt(NativeConnector.NatKeepAliveStop.KEY_SUBINFO, subsInfo);
                return b;
            }

            @Override
            public String toString() {
                return "NatKeepAliveUnrequested{}";
            }
        }

        /**
         * rat and slot arrive already converted by Translate.From in requestNetwork and go under
         * the StartDataCall keys as ints.
         */
        static class RatRequested extends CommandEvent{
            public final int rat;
            public final int slot;

            public RatRequested(int rat, int slot) {
                super();
                this.rat = rat;
                this.slot = slot;
            }

            @Override
            public Bundle bundle() {
                Bundle b = new Bundle();
                b.putInt(NativeConnector.StartDataCall.KEY_RAT, rat);
                b.putInt(NativeConnector.StartDataCall.KEY_SLOT, slot);
                return b;
            }

            @Override
            public String toString() {
                return "RatRequested{"
                    + "rat=" + rat
                    + ", slot=" + slot
                    + "}";
            }
        }

        /**
         * Same fields as RatRequested but keyed with the StopDataCall constants, so a listener
         * reads them with the stop keys.
         */
        static class RatUnrequested extends CommandEvent{
            public final int rat;
            public final int slot;

            public RatUnrequested(int rat, int slot) {
                super();
                this.rat = rat;
                this.slot = slot;
            }

            @Override
            public Bundle bundle() {
                Bundle b = new Bundle();
                b.putInt(NativeConnector.StopDataCall.KEY_RAT, rat);
                b.putInt(NativeConnector.StopDataCall.KEY_SLOT, slot);
                return b;
            }

            @Override
            public String toString() {
                return "RatUnrequested{"
                    + "rat=" + rat
                    + ", slot=" + slot
                    +"}";
            }
        }

        /**
         * Carries slot, registration status and rat as ints under the UpdateImsRegStatus keys.
         */
        static class ImsRegistrationStatusChanged extends CommandEvent{

            public final int slot;
            public final int status;
            public final int rat;

            public ImsRegistrationStatusChanged(int slot, int status, int rat) {
                super();
                this.slot = slot;
                this.status = status;
                this.rat = rat;
            }

            @Override
            public Bundle bundle() {
                Bundle b = new Bundle();
                b.putInt(NativeConnector.UpdateImsRegStatus.KEY_SLOT, slot);
                b.putInt(NativeConnector.UpdateImsRegStatus.KEY_STATUS, status);
                b.putInt(NativeConnector.UpdateImsRegStatus.KEY_RAT, rat);
                return b;
            }

            @Override
            public String toString() {
                return "ImsRegistrationStatusChanged{"
                    + "rat=" + rat
                    + ", slot=" + slot
                    + ", status=" + status
                    +"}";
            }
        }

        /**
         * No payload: onCommand receives an empty Bundle.
         */
        static class CountryCodeRequested extends CommandEvent {

            public CountryCodeRequested() {
                super();
            }

            @Override
            public Bundle bundle() {
                Bundle b = new Bundle();
                return b;
            }

            @Override
            public String toString() {
                return "CountryCodeRequested{}";
            }
        }

        /**
         * The interval goes in as an int and the package names as a string list under the
         * PollAppStats keys. toString prints the list through its array form.
         */
        static class PollAppStats extends CommandEvent {
            public final int interval;
            public ArrayList<String> packages;

            public PollAppStats(int interval, ArrayList<String> packages){
                super();
                this.interval = interval;
                this.packages = packages;
            }

            @Override
            public Bundle bundle() {
                Bundle b = new Bundle();
                b.putInt(NativeConnector.PollAppStats.KEY_INTERVAL, interval);
                b.putStringArrayList(NativeConnector.PollAppStats.KEY_PACKAGES, packages);
                return b;
            }

            @Override
            public String toString() {
                return "PollAppStats{"
                    + "interval=" + interval
                    + " packages=" + Arrays.toString(packages.toArray())
                    +"}";
            }
        }

        /**
         * pType and pState pass through unchanged from notifySecureMode and go under the
         * NotifySecureMode keys.
         */
        static class NotifySecureMode extends CommandEvent {

            public final int pType;
            public final int pState;

            public NotifySecureMode(int pType, int pState){
                super();
                this.pType = pType;
                this.pState = pState;
            }

            @Override
            public Bundle bundle() {
                Bundle b = new Bundle();
                b.putInt(NativeConnector.NotifySecureMode.KEY_PTYPE, pType);
                b.putInt(NativeConnector.NotifySecureMode.KEY_PSTATE, pState);
                return b;
            }

            @Override
            public String toString() {
                return "NotifySecureMode {"
                    + "pType=" + pType
                    + " pState=" + pState
                    + "}";
            }
        }
    }
}
