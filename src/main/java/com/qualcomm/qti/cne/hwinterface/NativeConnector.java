package com.qualcomm.qti.cne.hwinterface;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.qualcomm.qti.cne.relay.AppStatsInfo;
import com.qualcomm.qti.cne.relay.RatInfo;
import com.qualcomm.qti.cne.relay.WlanStaInfo;
import com.qualcomm.qti.cne.relay.WwanInfo;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * 'Connector' represents the interface a client uses to connect to
 * a remote service.
 *
 * Clients register listener objects and on an ongoing basis are informed
 * of interesting events as they occur in the remote service.
 */
public interface NativeConnector {
    /**
     * Command ids key the dispatch table, so each id must be distinct. CMD_INVALID is never
     * dispatched to.
     */
    int CMD_INVALID = -1;
    int CMD_RSSI_OFFLOAD_START = 1;
    int CMD_RSSI_OFFLOAD_STOP = 2;
    int CMD_NAT_KEEP_ALIVE_START = 3;
    int CMD_NAT_KEEP_ALIVE_STOP = 4;
    int CMD_START_DATA_CALL = 5;
    int CMD_STOP_DATA_CALL = 6;
    int CMD_FETCH_COUNTRY_CODE = 7;
    int CMD_UPDATE_IMS_REG_STATUS = 8;
    int CMD_POLL_APP_STATS = 9;
    int CMD_NOTIFY_SECURE_MODE = 10;

    /**
     * Called with true when the remote daemon becomes reachable and with false when it is lost.
     */
    public interface ServiceListener {
        void onServiceIndication(boolean isAvailable);
    }

    /**
     * Clients subclass a concrete Command and pass it to listen(). Indications for its id arrive
     * later through onCommand() as a Bundle.
     */
    public static abstract class Command {

        /**
         * A subclass that keeps this default registers under CMD_INVALID. No event is dispatched
         * under that id, so it never receives an indication.
         */
        protected int getCmd()
        {
            return CMD_INVALID;
        }
        /**
         * Does nothing by default. Override it to read the keys declared by the matching Command
         * subclass.
         */
        public void onCommand(Bundle bundle) {}
    }

    /**
     * The KEY_ constants in these subclasses are the Bundle keys written by the callback side and
     * read in onCommand(). Both sides must use the same constant.
     */
    public static class RssiOffloadStart extends Command {
        public static final String KEY_ID = "id";
        public static final String KEY_OPERATOR = "operator";
        public static final String KEY_RSSI_HIGH = "rssi_high";
        public static final String KEY_RSSI_LOW = "rssi_low";

        @Override
        protected int getCmd()
        {
            return CMD_RSSI_OFFLOAD_START;
        }
    };

    public static class RssiOffloadStop extends Command {
        public static final String KEY_ID = "id";

        @Override
        protected int getCmd()
        {
            return CMD_RSSI_OFFLOAD_STOP;
        }
    }

    public static class NatKeepAliveStart extends Command {
        public static final String KEY_INTERVAL = "interval";
        public static final String KEY_SRC_PORT = "srcPort";
        public static final String KEY_DST_PORT = "dstPort";
        public static final String KEY_DST_IPADDR = "dstAddr";
        public static final String KEY_SUBINFO = "subInfo";
        /**
         * When present, this value is a ParcelFileDescriptor rather than a primitive. It is added
         * only when a descriptor exists.
         */
        public static final String KEY_FILE_DESCRIPTOR = "filedescriptor";

        @Override
        protected int getCmd()
        {
            return CMD_NAT_KEEP_ALIVE_START;
        }
    }

    public static class NatKeepAliveStop extends Command {

        public static final String KEY_SUBINFO = "subInfo";

        @Override
        protected int getCmd()
        {
            return CMD_NAT_KEEP_ALIVE_STOP;
        }
    }

    public static class StartDataCall extends Command {
        public static final String KEY_RAT = "rat";
        public static final String KEY_SLOT = "slot";

        @Override
        protected int getCmd()
        {
            return CMD_START_DATA_CALL;
        }
    }

    public static class StopDataCall extends Command {
        public static final String KEY_RAT = "rat";
        public static final String KEY_SLOT = "slot";

        @Override
        protected int getCmd()
        {
            return CMD_STOP_DATA_CALL;
        }
    }

    /**
     * Carries no keys, so onCommand() receives an empty Bundle.
     */
    public static class FetchCountryCode extends Command {
        @Override
        protected int getCmd()
        {
            return CMD_FETCH_COUNTRY_CODE;
        }
    }

    public static class UpdateImsRegStatus extends Command {
        public static final String KEY_RAT = "rat";
        public static final String KEY_SLOT = "slot";
        public static final String KEY_STATUS = "status";

        @Override
        protected int getCmd()
        {
            return CMD_UPDATE_IMS_REG_STATUS;
        }
    }

    public static class PollAppStats extends Command {
        public static final String KEY_INTERVAL = "interval";
        public static final String KEY_PACKAGES = "packages";

        @Override
        protected int getCmd()
        {
            return CMD_POLL_APP_STATS;
        }
    }

    public static class NotifySecureMode extends Command {
        public static final String KEY_PTYPE = "pType";
        public static final String KEY_PSTATE = "pState";

        @Override
        protected int getCmd()
        {
            return CMD_NOTIFY_SECURE_MODE;
        }
    }

    /* IMS Registration status */
    public static final int IMS_NOT_REGISTERED = 0;
    /**
     * These values are ordered by registration progress, from 0 (not registered) to 3
     * (registered).
     */
    public static final int IMS_DEREGISTERING = 1;
    public static final int IMS_REGISTERING = 2;
    public static final int IMS_REGISTERED = 3;

    /**
     * SUCCESS means the RAT bringup may be attempted.
     */
    public enum RatBringupResult {
        SUCCESS,
        // RAT info is not available, CNE will not be able to bring up the RAT
        FAILED_SUB_INFO_NOT_READY
    }

    /**
     * The entry order is part of the enum's ordinal.
     */
    public enum WQEResultReason {
        /* Result is unknown */
        WLAN_UNKNOWN,
        /* WLAN is connected */
        WLAN_CONNECTED,
        /* WLAN is disconnected */
        WLAN_DISCONNECTED,
        /* CQE failed because of rssi */
        CONCLUDED_CQE_FAILED_RSSI,
        /* CQE was inconclusive */
        CONCLUDED_CQE_FAILED_INCONCLUSIVE,
    }
    /**
     * Initialize connector instance that connects to a remote daemon.
     *
     * @return boolean true if initialization succeeded
     */
    public boolean start();

    /**
     * Writes the connector state to pw for diagnostics.
     */
    public boolean dump(PrintWriter pw);

    /**
     * Register a ServiceListener in order to be notified remote daemon availability.
     * Upon initially registering, if daemon is already up, OnAvailable will be dispatched.
     *
     * @param serviceListener ServiceListener
     * @param looper the looper the service listener will be dispatched in
     * @return boolean true if registration is successful
     */
    public boolean listen(ServiceListener serviceListener, Looper looper);

    /**
     * Register a ServiceListener in order to be notified remote daemon availability.
     * Upon initially registering, if daemon is already up, OnAvailable will be dispatched.
     *
     * @param serviceListener ServiceListener
     * @return boolean true if registration is successful
     */
    public boolean listen(ServiceListener serviceListener);

    /**
     * UnRegister a Listener that is previously registered
     *
     * @param listener ServiceListener
     * @return boolean true if unregister is successful
     */
    public boolean unlisten(ServiceListener listener);

    /**
     * Register a Command in order to receive any indications associated with
     * the use case that it is created for.
     *
     * @param command Command
     * @param looper the looper the command will be dispatched in
     * @return boolean true if registration is successful
     */
    public boolean listen(Command command, Looper looper);

    /**
     * Register a Command in order to receive any indications associated with
     * the use case that it is created for.
     *
     * @param command Command
     * @return boolean true if registration is successful
     */
    public boolean listen(Command command);

    /**
     * UnRegister a Command that is previously registered
     *
     * @param command Command
     * @return boolean true if unregister is successful
     */
    public boolean unlisten(Command command);

    /**
     * Send a profile status change.
     *
     * @param profileName string containing name of the profile
     * @param state State enum state of the profile
     * @param reason result reason of the evaluation
     * @return boolean true if call succeeded
     */
    boolean sendProfileStatusChanged(String profileName, NetworkInfo.State state,
                                     WQEResultReason reason);

    /**
    * Send the result of a RAT request.
    *
    * @param netRatInfo contains info about the RAT state
    * @param status status code indicating if the RAT bringup can be attempted
    * @return boolean true if call succeeded
    */
    boolean sendRatRequestResult(RatInfo netRatInfo, RatBringupResult status);

    /**
     * Send app stats.
     *
     * @param stats list containing stats to write
     * @return boolean true if call succeeded
     */
    boolean sendAppStats(ArrayList<AppStatsInfo> stats);

    /**
     * Send the NAT keep alive result.
     *
     * @param handle file descriptor handle
     * @param result specifies boolean success or failure value
     * @param errReason specified error reason
     * @return boolean true if event was triggered successfully
     */
    boolean sendNatKeepAliveResult(int handle, boolean result, int errReason);

    /**
     * Notify cnd daemon of overriding option for profile
     * @param enable override setting
     * @return boolean true if event was triggered successfully
     */

    boolean notifyIMSProfileOverrideSettingChanged(int enable);
    /**
     * Notify cnd daemon of change in WLAN STA status
     * @param data the information about change in WLAN STA status
     * @return boolean true if event was triggered successfully
     */
    boolean notifyWlanStaStatusChanged(WlanStaInfo data, String extra);

    /**
     * Notify cnd daemon of SAP state change
     * @param currState the current SAP state
     * @param prevState the previous SAP state
     * @return boolean true if event was triggered successfully
     */
    boolean notifyWifiApStateChanged(int currState, int prevState);

    /**
     * Notify cnd daemon of availability of Wi-Fi.
     * @param v4Connected true if Wi-Fi has IPv4 connectivity
     * @param v6Connected true if Wi-Fi has IPv6 connectivity
     * @param isAndroidValidated true if Android has validated the Wi-Fi network
     */
    boolean notifyWifiAvailable(boolean v4Connected, boolean v6Connected,
                                          boolean isAndroidValidated);

    /** Notify cnd daemon of change in WWAN status
     * @param data the information about change in WWAN status
     * @return boolean true if event was triggered successfully
     */
    boolean notifyWwanStatusChanged(WwanInfo data, String extra);

    /**
     * Notify cnd daemon of current default network type.
     * @param defNetworkType the current default network type
     * @return boolean true if event was triggered successfully
     */
    boolean notifyDefaultNetworkChanged(int defNetworkType);

    /**
     * Notify cnd daemon that a secure mode response is available.
     * @param pState the secure mode state
     * @return boolean true if event was triggered successfully
     */
    boolean sendSecureModeResponse(int pState);

    /**
     * Notify cnd daemon of current wifi-p2p state
     * @param state the current wifi-p2p state
     * @return boolean true if event was triggered successfully
     */
    boolean notifyWifiP2PStateChanged(int state);
}
