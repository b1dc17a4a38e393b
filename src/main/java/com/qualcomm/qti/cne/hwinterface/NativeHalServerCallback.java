/*
 * Receives calls from the native CNE service through the IServiceCallback binder stub and hands
 * them on to Java-side listeners. Each incoming request becomes a CommandEvent. The event is
 * looked up by its NativeConnector command id in mCmdWrappers and posted to every Command
 * registered for that id, whose onCommand later receives a Bundle on the Looper given at
 * registration. Connection changes reported through notifyConnectedStatus reach ServiceListeners
 * the same way. Registration and delivery share the two listener collections, each guarded by
 * synchronizing on the collection itself, so the service's calling threads and registering threads
 * can call in at the same time.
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

import vendor.qti.hardware.data.cne.internal.constants.V1_0.NetRequestInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.NatKeepAliveRequestMsg;
import vendor.qti.hardware.data.cne.internal.server.V1_0.RssiOffloadMsg;
import vendor.qti.hardware.data.cne.internal.server.V1_3.IServiceCallback;

/**
 * Instances are handed to the remote service as its callback. The overrides below never call a
 * listener directly: they post to that listener's Handler, so listener code runs on its own Looper
 * and not on whichever thread the service call arrived on.
 */
class NativeHalServerCallback extends IServiceCallback.Stub {
    private static final boolean DBG = true;
    private static final boolean VDBG = false;
    private static final String LOGTAG = "QCNEJ/NativeHalServerCallback";

    /**
     * Maps a CMD_ id from NativeConnector to every wrapper registered for it, in registration
     * order. A list is created on the first listen for an id and is never removed, so after every
     * listener unlistens an empty list stays and dispatch posts nothing for that id.
     */
    private Map<Integer, LinkedList<CommandWrapper>> mCmdWrappers =
        new HashMap<Integer, LinkedList<CommandWrapper>>();

    /**
     * Registered availability listeners, in registration order. The list is also the lock for
     * their registration and for both broadcast loops.
     */
    private List<ServiceListenerWrapper> mServiceListenerWrappers =
        new LinkedList<ServiceListenerWrapper>();

    /**
     * volatile because notifyConnectedStatus writes it and maybeDispatchOnAvailable reads it
     * without holding either lock. It starts false, so no availability is reported until the first
     * notifyConnectedStatus(true).
     */
    private volatile boolean mConnected = false;

    public NativeHalServerCallback() {
    }

    /**
     * Always returns true. Registering the same Command object twice adds two wrappers, and each
     * matching event is then delivered to it twice. The wrapper's Handler is created here on the
     * given Looper.
     */
    public boolean listen(NativeConnector.Command cmd, Looper loop) {

        // getCmd is protected in NativeConnector.Command and is reachable here because both types
        // share a package. A Command subclass that does not override it is filed under
        // CMD_INVALID, an id that no dispatch call here ever uses.
        int cmdId = cmd.getCmd();
        Log.i(LOGTAG, "Listen for cmdId: " + cmdId);

        CommandWrapper cmdw = new CommandWrapper(cmd, loop);
        synchronized (mCmdWrappers) {
            if (!mCmdWrappers.containsKey(cmdId)) {
                LinkedList<CommandWrapper> current = new LinkedList<CommandWrapper>();
                current.add(cmdw);
                mCmdWrappers.put(cmdId, current);
            } else {
                LinkedList<CommandWrapper> current = mCmdWrappers.get(cmdId);
                current.add(cmdw);
            }
            return true;
        }
    }
    /**
     * Removes every wrapper whose Command is the very same object as cmd (identity, not equals),
     * so one call fully removes a command registered twice. Returns false both when the id was
     * never listened and when this object is not in its list.
     */
    public boolean unlisten(NativeConnector.Command cmd) {

        int cmdId = cmd.getCmd();
        Log.i(LOGTAG, "unListen for cmdId: " + cmdId);

        synchronized (mCmdWrappers) {
            if (!mCmdWrappers.containsKey(cmdId)) {
                Log.w(LOGTAG, "Command: " + cmdId +" has never been listened");
                return false;
            } else {
                boolean res = false;
                LinkedList<CommandWrapper> current = mCmdWrappers.get(cmdId);
                for (Iterator<CommandWrapper> it = current.iterator(); it.hasNext();) {
                    CommandWrapper cmdw = it.next();
                    if (cmd == cmdw.getCommand()) {
                        it.remove();
                        res = true;
                    }
                }
                return res;
            }
        }
    }

    /**
     * The wrapper is added under the lock first and the current state is checked afterwards. A
     * listener registered while connected gets an immediate true posted to its Looper, and one
     * registered while disconnected hears nothing until the next change. Always returns true.
     */
    public boolean listen(NativeConnector.ServiceListener sl, Looper loop) {
        ServiceListenerWrapper slw = new ServiceListenerWrapper(sl, loop);
        synchronized (mServiceListenerWrappers) {
                mServiceListenerWrappers.add(slw);
        }

        maybeDispatchOnAvailable(slw);
        return true;
    }

    /**
     * Uses the same identity matching as the Command unlisten: all wrappers for sl are removed,
     * and true is returned if at least one was found. Messages already posted to a removed
     * wrapper's Handler are not withdrawn here and can still reach the listener.
     */
    public boolean unlisten(NativeConnector.ServiceListener sl) {
        boolean res = false;
        synchronized (mServiceListenerWrappers) {
                for (Iterator<ServiceListenerWrapper> it = mServiceListenerWrappers.iterator();
                        it.hasNext();) {
                        ServiceListenerWrapper slw = it.next();
                        if (sl == slw.getServiceListener()) {
                                it.remove();
                                res = true;
                        }
                }
        }
        return res;
    }

    /**
     * Only a change from the stored value notifies listeners, so repeated reports of the same
     * state are ignored. For example, the sequence true, true, false delivers one true and then
     * one false to each listener.
     */
    public void notifyConnectedStatus(boolean connected) {
        if (connected != mConnected) {
            mConnected = connected;
            if (mConnected) {
                dispatchOnAvailable();
            } else {
                dispatchOnLost();
            }
        }
    }

    /**
     * start chooses between the two RSSI commands. A stop carries only the profile name, under the
     * same "id" key string the start used.
     */
    @Override
    public void requestRssiOffload(boolean start, RssiOffloadMsg in)
    {
        if (start) {
            dispatchRssiOffloadRequested(in.profileName,
                in.operatorName, in.rssiHigh, in.rssiLow);
        } else {
            dispatchRssiOffloadUnrequested(in.profileName);
        }
    }

    /**
     * Only the descriptor-carrying variant below dispatches anything, so NatKeepAliveStart
     * listeners never hear about calls that arrive here.
     */
    @Override
    public void requestNatKeepAlive(boolean start, NatKeepAliveRequestMsg in)
    {
        Log.e(LOGTAG, "requestNatKeepAlive: older Api called, NO-op");
    }

    /**
     * Looks up the local address bound to fd and logs its port. The cast assumes an IP socket, and
     * an ErrnoException from getsockname is only printed.
     */
    public static void printSocket(FileDescriptor fd){
       SocketAddress srcSockAddr;
       try {
            srcSockAddr = Os.getsockname(fd);
            int srcPort = ((InetSocketAddress) srcSockAddr).getPort();
            Log.e(LOGTAG, "printSocket: srcPort from Hal=" + srcPort);
       } catch (ErrnoException e) {
            e.printStackTrace();
       }
   }

    /**
     * For a start, the first descriptor in the handle is duplicated into a ParcelFileDescriptor
     * that the event then holds; the handle keeps its own descriptors. A stop carries only the
     * subscription info.
     */
    @Override
    public void requestNatKeepAlive_1_1(boolean start, NatKeepAliveRequestMsg in, NativeHandle fd)
    {
        ParcelFileDescriptor natKaFd;

        if (start) {
            // More than one descriptor is only logged. Processing continues with the first one;
            // a handle with none passes no descriptor, which the listener answers as an error.
            if  (!fd.hasSingleFileDescriptor()) {
                Log.e(LOGTAG, "requestNatKeepAlive_1_1: received more than 1 FD, count: "
                    + fd.getFileDescriptors().length);
            }
            // If dup throws, the failure is logged and no start event is dispatched, so listeners
            // receive neither the request nor an error.
            try {
                FileDescriptor[] fds = fd.getFileDescriptors();
                // Example: a handle with two descriptors logs a count of 2 above and still dups
                // fds[0]. A handle with zero descriptors yields null, and the event's Bundle then
                // lacks the file-descriptor key.
                natKaFd = fds.length > 0 ? ParcelFileDescriptor.dup(fds[0]) : null;
                dispatchNatKeepAliveRequested(
                    in.timer, in.srcPort, in.destPort, in.destIp, in.modemSubsInfo, natKaFd);
            } catch (IOException e) {
                Log.e(LOGTAG, "requestNatKeepAlive_1_1: IOException");
            }
        } else {
            dispatchNatKeepAliveUnrequested(in.modemSubsInfo);
        }
    }

    /**
     * Both branches translate the incoming rat and slot values before building an event. If either
     * translation throws IllegalArgumentException, nothing is dispatched and the request is only
     * logged.
     */
    @Override
    public void requestNetwork(boolean bringup, NetRequestInfo in)
    {
        try {
            if (bringup) {
                dispatchRatRequested(Translate.From.ratType(in.rat),
                                     Translate.From.slotType(in.slot));
            } else {
                dispatchRatUnrequested(Translate.From.ratType(in.rat),
                                       Translate.From.slotType(in.slot));
            }
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for handleRatRequest:" + e);
        }
    }

    /**
     * Carries no data: the event's Bundle is empty, so listeners learn only that a refresh was
     * asked for.
     */
    @Override
    public void requestCountryCodeRefresh()
    {
        dispatchCountryCodeRequested();
    }

    /**
     * The incoming argument order is slot, status, rat. All three are translated before the event
     * is built, and a failure in any one drops the whole notification.
     */
    @Override
    public void notifyImsRegistrationStatusChanged(int slot, int status, int rat)
    {
        try {
            dispatchImsRegistrationStatusChanged(Translate.From.slotType(slot),
                                                 Translate.From.ImsRegistrationStatus(status),
                                                 Translate.From.ratType(rat));
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "Failed to parse input for handleRatRequest:" + e);
        }
    }

    /**
     * The package list is stored in the event as received, with no filtering or validation.
     */
    @Override
    public void pollAppStats(int interval, java.util.ArrayList<String> packages)
    {
        dispatchPollAppStats(interval, packages);
    }

    /**
     * Passed straight through with no translation. The two ints reach listeners under the pType
     * and pState keys.
     */
    @Override
    public void notifySecureMode(int pType, int pState)
    {
        dispatchNotifySecureMode(pType, pState);
    }

    /**
     * Runs under the listener lock, so listen and unlisten wait while messages are posted. Each
     * listener receives true later on its own Looper, not during this call.
     */
    private void dispatchOnAvailable() {
        synchronized (mServiceListenerWrappers) {
            for (ServiceListenerWrapper wrapper : mServiceListenerWrappers) {
                wrapper.dispatch(true);
            }
         }
     }

     /**
      * Called outside the listener lock and reads only the volatile flag. It posts to the single
      * new wrapper rather than to every listener.
      */
     private void maybeDispatchOnAvailable(ServiceListenerWrapper slw) {
        if (mConnected) {
            slw.dispatch(true);
        }
     }

     /**
      * Mirror of dispatchOnAvailable: posts false to every registered listener.
      */
     private void dispatchOnLost() {
        synchronized (mServiceListenerWrappers) {
            for (ServiceListenerWrapper wrapper : mServiceListenerWrappers) {
                    wrapper.dispatch(false);
                }
         }
     }

    private void dispatchRssiOffloadRequested(String id, String operator, int high, int low) {
        CommandWrapper.RssiOffloadRequested event =
            new CommandWrapper.RssiOffloadRequested(id, operator, high, low);
        dispatch(NativeConnector.CMD_RSSI_OFFLOAD_START, event);
    }

    private void dispatchRssiOffloadUnrequested(String id) {
        CommandWrapper.RssiOffloadUnrequested event = new CommandWrapper.RssiOffloadUnrequested(id);
        dispatch(NativeConnector.CMD_RSSI_OFFLOAD_STOP, event);
    }

    /**
     * fd is null when the handle held no descriptor. That null is kept in the event rather than
     * rejected.
     */
    private void dispatchNatKeepAliveRequested(int interval, int srcPort, int dstPort,
       String dstIpAddr, int subsInfo, ParcelFileDescriptor fd) {
        CommandWrapper.NatKeepAliveRequested event = new CommandWrapper.NatKeepAliveRequested
           (interval, srcPort, dstPort, dstIpAddr, subsInfo, fd);
        dispatch(NativeConnector.CMD_NAT_KEEP_ALIVE_START, event);
    }

    private void dispatchNatKeepAliveUnrequested(int subsInfo) {
        CommandWrapper.NatKeepAliveUnrequested event =
            new CommandWrapper.NatKeepAliveUnrequested(subsInfo);
        dispatch(NativeConnector.CMD_NAT_KEEP_ALIVE_STOP, event);
    }

    private void dispatchRatRequested(int rat, int slot) {
        CommandWrapper.RatRequested event = new CommandWrapper.RatRequested(rat, slot);
        dispatch(NativeConnector.CMD_START_DATA_CALL, event);
    }

    private void dispatchRatUnrequested(int rat, int slot) {
        CommandWrapper.RatUnrequested event = new CommandWrapper.RatUnrequested(rat, slot);
        dispatch(NativeConnector.CMD_STOP_DATA_CALL, event);
    }

    private void dispatchCountryCodeRequested() {
        CommandWrapper.CountryCodeRequested event = new CommandWrapper.CountryCodeRequested();
        dispatch(NativeConnector.CMD_FETCH_COUNTRY_CODE, event);
    }

    private void dispatchPollAppStats(int interval, java.util.ArrayList<String> packages) {
        CommandWrapper.PollAppStats event = new CommandWrapper.PollAppStats(interval, packages);
        dispatch(NativeConnector.CMD_POLL_APP_STATS, event);
    }

    private void dispatchNotifySecureMode(int pType, int pState) {
        CommandWrapper.NotifySecureMode event = new CommandWrapper.NotifySecureMode(pType, pState);
        dispatch(NativeConnector.CMD_NOTIFY_SECURE_MODE, event);
    }

    private void dispatchImsRegistrationStatusChanged(int slot, int status, int rat) {
        CommandWrapper.ImsRegistrationStatusChanged event =
            new CommandWrapper.ImsRegistrationStatusChanged(slot, status, rat);
        dispatch(NativeConnector.CMD_UPDATE_IMS_REG_STATUS, event);
    }

    /**
     * Looks up listeners by command id and posts the same event object to each of them. Posting
     * only enqueues a Message, so holding the map lock here never waits for an onCommand. A null
     * list means nobody ever listened for cmd; an empty list means all listeners have unlistened,
     * and the call passes silently.
     */
    private void dispatch(int cmd, CommandWrapper.CommandEvent event) {
        Log.i(LOGTAG, "<- RCV:" + event + "Cmd:" + cmd);

        synchronized (mCmdWrappers) {
            LinkedList<CommandWrapper> llCmdWrappers = mCmdWrappers.get(cmd);
            if (llCmdWrappers != null) {
                for (CommandWrapper wrap : llCmdWrappers) {
                    wrap.dispatch(event);
                }
            } else {
                Log.e(LOGTAG, "mCmdWrappers.get(cmd) returns NULL");
            }
        }
    }

    /*
     * Wraps a Command and delivers its events on the Command's looper.
     */
    private static class CommandWrapper implements Handler.Callback {
        private NativeConnector.Command mCmd = null;
        private Handler mHandler = null;
        /**
         * Binding the Handler to the given Looper, with this wrapper as its callback, makes
         * handleMessage, and through it Command.onCommand, run on that Looper's thread.
         */
        public CommandWrapper(NativeConnector.Command cmd, Looper loop) {
            mCmd = cmd;
            mHandler = new Handler(loop, this);
        }

        public NativeConnector.Command getCommand() {
            return mCmd;
        }

        /**
         * The Bundle is built here, on the listener's thread, by calling bundle() afresh. Each
         * listener therefore gets its own Bundle even though all of them share one event.
         * Returning true marks the message as handled.
         */
        public boolean handleMessage(Message msg) {
            mCmd.onCommand(((CommandEvent) msg.obj).bundle());
            return true;
        }

        /**
         * Messages sent to one Handler are processed in the order sent, so a single listener sees
         * events in the order dispatch posted them.
         */
        void dispatch(CommandEvent event) {
            Message msg = mHandler.obtainMessage();
            msg.obj = event;
            mHandler.sendMessage(msg);
        }

        /**
         * Each event class below holds the values of one incoming call and writes them under the
         * key constants of the matching NativeConnector command class. onCommand reads them back
         * with those same keys.
         */
        static class NotifySecureMode extends CommandEvent {
            public final int pType;
            public final int pState;
            public NotifySecureMode(int pType, int pState) {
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
                return "NotifySecureMode "
                    + "{"
                    + "pType=" + pType + " "
                    + "pState=" + pState
                    + "}";
            }
        }

        /**
         * packages is the only non-final field and is kept exactly as handed in. toString converts
         * it to an array for readable log output.
         */
        static class PollAppStats extends CommandEvent {
            public final int interval;
            public ArrayList<String> packages;
            public PollAppStats(int interval, ArrayList<String> packages) {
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
                return "PollAppStats"
                    + "{"
                    + "interval=" + interval + " "
                    + "packages=" + Arrays.toString(packages.toArray())
                    + "}";
            }
        }

        /**
         * Keys come from UpdateImsRegStatus, the command this event is dispatched under. status
         * holds the translated value, not the raw incoming int.
         */
        static class ImsRegistrationStatusChanged extends CommandEvent {
            public final int slot;
            public final int status;
            public final int rat;
            public ImsRegistrationStatusChanged(int slot, int status, int rat) {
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
                return "ImsRegistrationStatusChanged"
                    + "{"
                    + "rat=" + rat + ", "
                    + "slot=" + slot + ", "
                    + "status=" + status
                    + "}";
            }
        }

        static class CountryCodeRequested extends CommandEvent {
            public CountryCodeRequested() {
            }

            @Override
            public Bundle bundle() {
                Bundle b = new Bundle();
                return b;
            }

            @Override
            public String toString() {
                return "CountryCodeRequested"
                    + "{"
                    + "}";
            }
        }

        /**
         * RatRequested and RatUnrequested carry the same two fields. This one writes them under
         * StopDataCall keys, the other under StartDataCall keys.
         */
        static class RatUnrequested extends CommandEvent {
            public final int rat;
            public final int slot;
            public RatUnrequested(int rat, int slot) {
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
                return "RatUnrequested"
                    + "{"
                    + "rat=" + rat + ", "
                    + "slot=" + slot
                    + "}";
            }
        }

        static class RatRequested extends CommandEvent {
            public final int rat;
            public final int slot;
            public RatRequested(int rat, int slot) {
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
                return "RatRequested"
                    + "{"
                    + "rat=" + rat + ", "
                    + "slot=" + slot
                    + "}";
            }
        }

        /**
         * Only subsInfo is carried, so a stop identifies the keep-alive by subscription, not by
         * descriptor. toString prints the name without fields.
         */
        static class NatKeepAliveUnrequested extends CommandEvent {
            public final int subsInfo;

            public NatKeepAliveUnrequested(int subsInfo) {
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
                return "NatKeepAliveUnrequested"
                                + "{"
                                + "}";
            }
        }

        /**
         * mfd is the only non-final field here and may be null.
         */
        static class NatKeepAliveRequested extends CommandEvent {
            private final int interval;
            private final int srcPort;
            private final int dstPort;
            private final String dstIpAddr;
            private final int subsInfo;
            private ParcelFileDescriptor mfd;

            public NatKeepAliveRequested(int interval, int srcPort, int dstPort,
                                    String dstIpAddr, int subsInfo, ParcelFileDescriptor fd) {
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
                // The descriptor key is written only when a descriptor exists, so a listener must
                // check for it. Every bundle() call puts this same ParcelFileDescriptor instance,
                // so all listeners registered for the command share one descriptor.
                if (mfd != null)
                    b.putParcelable(NativeConnector.NatKeepAliveStart.KEY_FILE_DESCRIPTOR, mfd);
                return b;
            }

            @Override
            public String toString() {
                String ret = "NatKeepAliveRequested"
                                + "{"
                                + "interval=" + interval + ", "
                                + "srcPort=" + srcPort + ", "
                                + "dstPort=" + dstPort + ", "
                                + "dstIpAddr=" + dstIpAddr + ", "
                                + "subsInfo=" + subsInfo;

                // Only whether the descriptor is valid is logged, never its number.
                if (mfd != null)
                    ret += "fd[" + mfd.getFileDescriptor().valid() +"]}";

                return ret + "}";
            }
        } // NatKeepAliveRequested done

        static class RssiOffloadUnrequested extends CommandEvent {
            private final String id;

            public RssiOffloadUnrequested(String id) {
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
                return "RssiOffloadUnrequested"
                                + "{"
                                + "id=" + id
                                + "}";
            }
        } //RssiOffloadUnrequested done

        /**
         * highRssi and lowRssi arrive unchanged from the message's rssiHigh and rssiLow, and id is
         * its profileName.
         */
        static class RssiOffloadRequested extends CommandEvent {
            private final String id;
            private final String operator;
            private final int highRssi;
            private final int lowRssi;

            public RssiOffloadRequested(String id, String operator, int highRssi, int lowRssi) {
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
                return "RssiOffloadRequested"
                                + "{"
                                + "id=" + id + ", "
                                + "operator=" + operator + ", "
                                + "highRssi=" + highRssi + ", "
                                + "lowRssi=" + lowRssi
                                + "}";
            }
        } // RssiOffloadRequested done

        /**
         * Base event: a subclass that does not override bundle delivers an empty Bundle, and its
         * log text shows the placeholder string.
         */
        static class CommandEvent {
            public CommandEvent() {
            }

            public Bundle bundle() {
                return new Bundle();
            }

            @Override
            public String toString() {
                return "CommandEvent{ERR_NOTIMPLEMENTED}";
            }
        }
    } // Command class impl end

    /**
     * Uses the same Looper-posting scheme as CommandWrapper, for availability changes instead of
     * commands.
     */
    private static class ServiceListenerWrapper implements Handler.Callback {
        private NativeConnector.ServiceListener mServiceListener = null;
        private Handler mHandler = null;

        public ServiceListenerWrapper(NativeConnector.ServiceListener sl, Looper loop) {
                mServiceListener = sl;
                mHandler = new Handler(loop, this);
        }

        public NativeConnector.ServiceListener getServiceListener() {
                return mServiceListener;
        }

        public boolean handleMessage(Message msg) {
                // msg.obj holds the Boolean boxed in dispatch. Unboxing it gives
                // onServiceIndication the value that notifyConnectedStatus or listen chose.
                mServiceListener.onServiceIndication((boolean) msg.obj);
                return true;
        }

        void dispatch(boolean isAvaiable) {
                Message msg = mHandler.obtainMessage();
                msg.obj = isAvaiable;
                mHandler.sendMessage(msg);
        }
    }
}
