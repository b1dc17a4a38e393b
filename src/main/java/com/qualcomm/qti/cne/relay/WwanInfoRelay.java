/*
 * Tracks the cellular network offered for internet use and sends a snapshot of it to the native
 * side through NativeConnector. The snapshot holds the network handle, connection state, addresses
 * and interfaces, roaming flag, signal strength, operator code, radio sub type and SIM slot.
 * start() registers per-slot phone state listeners, a ConnectivityManager callback for cellular
 * internet networks and a subscription change listener, and stop() removes them. The listeners
 * share one WwanInfo cache and the active default-data subscription id, which decides whose
 * network events are accepted and which slot is reported. Each accepted event updates the cache,
 * stamps the time and calls sendInfo.
 */
package com.qualcomm.qti.cne.relay;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.TelephonyNetworkSpecifier;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.AccessNetworkConstants;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.qualcomm.qti.cne.hwinterface.NativeConnector;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public final class WwanInfoRelay extends InfoRelay {

        private static final String LOGTAG = "QCNEJ/WwanInfoRelay";
        private static final boolean DBG = true;
        private static final boolean VDBG = false;
        /**
         * Single snapshot that callbacks change and sendInfo sends whole; sendInfo and the cache
         * helpers are synchronized on this relay, so a send cannot interleave with one of their
         * updates.
         */
        private WwanInfo mWwanInfo;
        private TelephonyManager mTelephonyManager;
        private ConnectivityManager mConnectivityManager;
        private Context mContext;
        private int mPhoneCount;
        private SubscriptionManager mSubscriptionManager;
        private IntentFilter mIntentFilter;
        /**
         * Last network accepted by onAvailable; onLost acts only when the lost network equals this
         * one.
         */
        private Network mNetwork;
        /**
         * tm, mPhoneStateListener and mServiceState are indexed by phone id and sized in the
         * constructor; slots without a subscription keep null entries.
         */
        private TelephonyManager tm[];
        private PhoneStateListener mPhoneStateListener[];
        /**
         * Filled only by the phone state listeners, so an entry stays null until that slot reports
         * its first service state.
         */
        private ServiceState mServiceState[];
        /**
         * Written only by the subscription change listener, and only when the new default data
         * subscription is active.
         */
        private int currDDSId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        /**
         * Written by both the subscription listener and the active-data-subscription callback; it
         * filters network events and picks the reported slot and sub type. While it is invalid,
         * every cellular internet network is accepted.
         */
        private int activeCurrDDSId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;

        private final SubscriptionManager.OnSubscriptionsChangedListener mOnSubscriptionsChangedListener
            = new SubscriptionManager.OnSubscriptionsChangedListener() {
            @Override
            public void onSubscriptionsChanged() {
              int newDefaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
              boolean isActive = false;
              Log.d(LOGTAG, "onSubscriptionsChanged " + "currDDSId: " + currDDSId + " new DDS " +
                    newDefaultDataSubId);
              // A SecurityException leaves isActive false, so neither id changes on that event.
              try {
                isActive = SubscriptionManager.from(mContext).isActiveSubscriptionId(
                    newDefaultDataSubId);
              } catch (SecurityException e) {
                Log.e(LOGTAG, "Unable to get ActiveSub info");
              }

              // Example: with currDDSId 1, a change to an active subscription 2 sets both ids to
              // 2; an inactive 2, or a repeat of 1, changes nothing.
              if ((newDefaultDataSubId != currDDSId) && isActive) {
                currDDSId = newDefaultDataSubId;
                activeCurrDDSId = currDDSId;
              }
            }
          };

        /**
         * The arrays get one slot per phone the device reports, e.g. two on a dual-SIM device;
         * they must exist before start() because listeners index into them.
         */
        public WwanInfoRelay(Context context, NativeConnector connector) {
                super(connector);
                mContext = context;
                mWwanInfo = new WwanInfo();
                mTelephonyManager = (TelephonyManager)mContext.getSystemService(
                                                     Context.TELEPHONY_SERVICE);
                mConnectivityManager = (ConnectivityManager)mContext.getSystemService(
                                                            Context.CONNECTIVITY_SERVICE);
                mSubscriptionManager = SubscriptionManager.from(mContext);
                mPhoneCount = mTelephonyManager.getPhoneCount();
                mServiceState = new ServiceState[mPhoneCount];
                mPhoneStateListener = new PhoneStateListener[mPhoneCount];
                tm = new TelephonyManager[mPhoneCount];
        }

        public boolean start(Looper looper) {
                // The superclass start result is returned, while listener and callback
                // registration happens regardless of it.
                boolean ret = super.start();
                registerPhoneStateListeners();
                // Matches any network with internet capability over cellular transport, so
                // networks of every subscription reach the callback and are filtered there.
                NetworkRequest mobileRequest = new NetworkRequest.Builder()
                                   .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                   .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
                mConnectivityManager.registerNetworkCallback(mobileRequest, mMobileNetworkCallback);
                mSubscriptionManager.addOnSubscriptionsChangedListener(
                                                      mOnSubscriptionsChangedListener);
                return ret;
        }

        @Override
        public boolean stop() {
                // Unregistering the network callback before dropping the phone listeners stops
                // network events that would read the slot state being cleared.
                boolean ret = super.stop();
                mConnectivityManager.unregisterNetworkCallback(mMobileNetworkCallback);
                unregisterPhoneStateListeners();
                mSubscriptionManager.removeOnSubscriptionsChangedListener(
                                                      mOnSubscriptionsChangedListener);
                return ret;
        }

        @Override
        protected synchronized boolean sendInfo() {
                boolean res = false;
                // A NullPointerException from the connector is logged and reported as false
                // instead of escaping into the calling callback.
                try {
                    res = mConnector.notifyWwanStatusChanged(mWwanInfo, getTimeStamp());
                } catch (NullPointerException npe) {
                    Log.e(LOGTAG, "Null pointer exception in sendInfo: "+ npe);
                }
                return res;
        }

        /**
         * Uses the data network type of the subscription; when that is unknown and data looks
         * possible on a slot whose cached service state is in service, it falls back to the voice
         * network type. Example: data type unknown, voice in service on LTE gives LTE; otherwise
         * unknown is returned.
         */
        private int fetchSubType(int subId, int phoneId) {
                TelephonyManager tManager = mTelephonyManager.createForSubscriptionId(subId);
                int subType;

                // Without a per-subscription manager the type stays unknown and no slot state is
                // consulted.
                if(tManager == null) {
                     return TelephonyManager.NETWORK_TYPE_UNKNOWN;
                }
                subType = tManager.getDataNetworkType();
                if (subType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                        if (isPhoneIdValid(phoneId) && isDataPossible(subId)) {
                                ServiceState serviceState = mServiceState[phoneId];
                                boolean isVoiceInService = (serviceState != null)
                                        && (serviceState.getState() ==
                                        ServiceState.STATE_IN_SERVICE);
                                if (isVoiceInService) {
                                        subType = tManager.getVoiceNetworkType();
                                }
                        }
                }
                return subType;
        }

        private boolean isPhoneIdValid(int phoneId) {
                return mServiceState != null && phoneId >= 0 &&
                    phoneId < mServiceState.length;
        }

        /**
         * True only if the device-level service state is non-null, the subscription's slot indexes
         * into mServiceState, data is enabled, the subscription id is valid, that slot has
         * reported a service state, and either PS registration over WWAN is not roaming or roaming
         * is allowed for the subscription.
         */
        private boolean isDataPossible(int subId) {
                int phoneId = SubscriptionManager.getSlotIndex(subId);
                boolean retVal = false;
                if(DBG) Log.d(LOGTAG, "isValidSubscription: " +
                                      SubscriptionManager.isValidSubscriptionId(subId) +
                                      " DataEnabled: " +
                                      mTelephonyManager.isDataEnabled() +
                                      " Phone Id: "+ phoneId);
                ServiceState ss = mTelephonyManager.getServiceState();
                if (ss != null) {
                        NetworkRegistrationInfo regState = ss.getNetworkRegistrationInfo(
                            NetworkRegistrationInfo.DOMAIN_PS,
                            AccessNetworkConstants.TRANSPORT_TYPE_WWAN);
                        boolean isRoaming = false;
                        // With no PS registration info the device is treated as not roaming.
                        if (regState != null) {
                            isRoaming = regState.isRoaming();
                        }
                        // Slot indexes outside the array, such as the negative one returned for an
                        // unknown subscription, leave the result false.
                        if (isPhoneIdValid(phoneId)) {
                            retVal = mTelephonyManager.isDataEnabled() &&
                                     SubscriptionManager.isValidSubscriptionId(subId)
                                     && (mServiceState[phoneId] != null) &&
                                     (!isRoaming || isDataRoamingEnabledonUI(subId));
                        }
                        Log.d(LOGTAG, "isDataPossible return: " + retVal);
                } else {
                        Log.e(LOGTAG, "Telephony manager getServiceState API returned" +
                              " null");
                }
                return retVal;
        }

        /**
         * The read-only system property gives the default, matched case-insensitively against
         * "true"; the global setting overrides it when present.
         */
        private boolean isDataRoamingEnabledonUI(int phoneSubId){
                boolean isDataRoamingEnabled = "true".equalsIgnoreCase(
                        SystemProperties.get("ro.com.android.dataroaming", "false"));
                // Single-SIM devices read the plain data roaming key, while multi-SIM devices
                // append the subscription id to the key name, e.g. subscription 3 reads the key
                // with "3" at its end.
                if(mPhoneCount == 1)
                        isDataRoamingEnabled = (Settings.Global.getInt(mContext.getContentResolver(),
                                                Settings.Global.DATA_ROAMING,
                                                isDataRoamingEnabled ? 1 :
                                                0) != 0);
                else{
                        isDataRoamingEnabled = (Settings.Global.getInt(mContext.getContentResolver(),
                                                Settings.Global.DATA_ROAMING + phoneSubId,
                                                isDataRoamingEnabled ? 1 :
                                                0) != 0);
                }
                Log.d(LOGTAG,"isDataRoamingEnabledonUI:"+ " phoneSubId="+
                              phoneSubId + " isDataRoamingEnabled=" + isDataRoamingEnabled);
                return isDataRoamingEnabled;
        }

        private void registerPhoneStateListeners() {
                for(int count=0; count < mPhoneCount; count++) {
                        // Only the first subscription of each slot gets a listener; slots with
                        // none are skipped and their tm entry stays null.
                        int[] subId = mSubscriptionManager.getSubscriptionIds(count);
                        if (subId != null && subId.length > 0) {
                                registerPhoneStateListener(count, subId[0]);
                        }
                }
        }

        /**
         * The listener caches service state for its slot and reacts to changes of the active data
         * subscription; the manager created for the subscription delivers both events to it.
         */
        private void registerPhoneStateListener(int phoneId, int subId) {
                mPhoneStateListener[phoneId] = new PhoneStateListener() {
                        @Override
                        public void onServiceStateChanged(ServiceState state) {
                                // phoneId comes from the registration loop, so this check only
                                // guards against arrays smaller than the slot count.
                                if (isPhoneIdValid(phoneId)){
                                        mServiceState[phoneId] = state;
                                }else if (DBG){
                                        Log.e(LOGTAG, "Cannot update service state on invalid phone " +
                                              "Id" + phoneId);
                                }
                        }
                        @Override
                        public void onActiveDataSubscriptionIdChanged(int newDDSId) {
                            Log.d(LOGTAG, "onActiveSubscriptionsChanged " + "activeCurrDDSId: " +
                                  activeCurrDDSId + " new DDS " + newDDSId);
                            // Repeated reports of the same id are ignored, so the slot is only
                            // resent on a real change.
                            if (newDDSId != activeCurrDDSId) {
                                activeCurrDDSId = newDDSId;
                                updateDdsIdChanged(activeCurrDDSId);
                            }
                        }
                };
                // The listener is stored before listen() so unregisterPhoneStateListeners can
                // later detach it with the same manager.
                tm[phoneId] = mTelephonyManager.createForSubscriptionId(subId);
                tm[phoneId].listen(mPhoneStateListener[phoneId],
                                                 PhoneStateListener.LISTEN_SERVICE_STATE |
                                                 PhoneStateListener.LISTEN_ACTIVE_DATA_SUBSCRIPTION_ID_CHANGE);
        }

        /**
         * A network belongs to the default subscription when its TelephonyNetworkSpecifier carries
         * the active default-data subscription id; null networks, missing capabilities and other
         * specifiers give false or an invalid id.
         */
        private boolean isNetworkOnDefaultSubscription(Network network) {
             if (network == null) {
                 return false;
             }

             int subId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
             NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(
                 network);
             if (networkCapabilities == null) {
                 return false;
             }

             NetworkSpecifier specifier = networkCapabilities.getNetworkSpecifier();
             if ((specifier != null) && (specifier instanceof TelephonyNetworkSpecifier)) {
                 subId = ((TelephonyNetworkSpecifier)specifier).getSubscriptionId();
             }

             // A network without a telephony specifier keeps the invalid id and matches only while
             // the active id is also invalid.
             if (subId == activeCurrDDSId) {
                 return true;
             }

             return false;
        }

        /**
         * Reports the slot of the new active data subscription and sends immediately, without
         * touching the network state or timestamp.
         */
        private void updateDdsIdChanged(int dds) {
            int slotId = SubscriptionManager.getSlotIndex(dds);
            Log.i(LOGTAG, "cacheWwanInfo ddsId = " + activeCurrDDSId + " slotId = " + slotId);
            // Slot index is reported 1-based; 0 means unknown
            if (!RatInfo.isSlotIdValid(slotId))
                    slotId = 0;
            else
                    ++slotId;

            // Example: a subscription in slot 0 is sent as 1; a slot index rejected by
            // RatInfo.isSlotIdValid is sent as 0.
            mWwanInfo.setSlotIdx(slotId);

            sendInfo();
        }

        /**
         * All four handlers drop events for networks outside the active data subscription once
         * that subscription is known.
         */
        private ConnectivityManager.NetworkCallback mMobileNetworkCallback =
                            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                        if(DBG) Log.d(LOGTAG, "network available: " + network);
                        if (!isNetworkOnDefaultSubscription(network) &&
                            activeCurrDDSId != SubscriptionManager.INVALID_SUBSCRIPTION_ID){
                            return;
                        }
                        // Recorded so a later onLost for a different network is ignored.
                        mNetwork = network;
                        cacheNetHandle(network.getNetworkHandle());
                        cacheNetworkState(RatInfo.NETWORK_STATE_CONNECTED);
                        // Roaming, signal strength and operator code come from the default
                        // TelephonyManager, not from a per-subscription one.
                        mWwanInfo.setRoaming(mTelephonyManager.isNetworkRoaming() ? 1 : 0);
                        mWwanInfo.setSignalStrength(mTelephonyManager.getSignalStrength());
                        mWwanInfo.setMccMnc(mTelephonyManager.getNetworkOperator());
                        setTimeStamp();
                        sendInfo();
                }

                @Override
                public void onLost(Network network) {
                        if(DBG) Log.d(LOGTAG, "network lost: " + network);
                        // The handle is cached again and the state set to disconnected;
                        // cacheNetworkState then resets the snapshot through maybeResetCache
                        // before it is sent.
                        if(mNetwork != null && mNetwork.equals(network)) {
                                cacheNetHandle(network.getNetworkHandle());
                                cacheNetworkState(RatInfo.NETWORK_STATE_DISCONNECTED);
                                sendInfo();
                        }
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
                        // Both arguments must be non-null, otherwise the event is only logged.
                        if(lp != null && network != null) {
                                if(DBG) Log.d(LOGTAG, "onLinkPropertiesChanged: " + network + lp);
                                if (!isNetworkOnDefaultSubscription(network) &&
                                    activeCurrDDSId != SubscriptionManager.INVALID_SUBSCRIPTION_ID){
                                    return;
                                }
                                cacheLinkProperties(lp);
                                // After a disconnect the snapshot is reset again, so addresses
                                // from a late link update are not sent for a lost network.
                                maybeResetCache();
                                sendInfo();
                        }
                        else{
                                if(DBG) Log.d(LOGTAG, "Invalid Parameters for onLinkPropertiesChanged");
                        }
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities
                                networkCapabilities) {
                        if(networkCapabilities != null && network != null) {
                                if(DBG) Log.d(LOGTAG, "onCapabilitiesChanged: " + network +
                                            " " + networkCapabilities);
                                if (!isNetworkOnDefaultSubscription(network) &&
                                    activeCurrDDSId != SubscriptionManager.INVALID_SUBSCRIPTION_ID){
                                    return;
                                }
                                // The slot of the active data subscription is used for the
                                // reported slot index and for the service state lookup in
                                // fetchSubType.
                                int phoneId = SubscriptionManager.getSlotIndex(activeCurrDDSId);
                                int slotId = phoneId;
                                Log.i(LOGTAG, "cacheWwanInfo subId = " + activeCurrDDSId +
                                      " phoneId = " + phoneId + " slotId = " + slotId);
                                // Same conversion as updateDdsIdChanged: a valid slot index is
                                // sent plus one, anything rejected becomes 0.
                                if (!RatInfo.isSlotIdValid(slotId))
                                        slotId = 0;
                                else
                                        ++slotId;

                                mWwanInfo.setSlotIdx(slotId);
                                mWwanInfo.setSubType(fetchSubType(activeCurrDDSId, phoneId));
                                maybeResetCache();
                                // When disconnected, maybeResetCache has just called reset on the
                                // snapshot, so the sub type is fetched again and the timestamp
                                // refreshed before sending.
                                if (mWwanInfo.getNetworkState() == NetworkInfo.State.DISCONNECTED) {
                                        mWwanInfo.setSubType(fetchSubType(activeCurrDDSId, phoneId));
                                        setTimeStamp();
                                }
                                sendInfo();
                        }
                        else{
                                if(DBG) Log.d(LOGTAG, "Invalid Parameters for onCapabilitiesChanged");
                        }
                }
        };

        private void unregisterPhoneStateListeners() {
                for (int count=0; count < mPhoneCount; count++) {
                        // Slots without a subscription never got a listener
                        if (tm[count] != null) {
                                tm[count].listen(mPhoneStateListener[count],PhoneStateListener.LISTEN_NONE);
                        }
                        // The listener and its manager are dropped so a later start() builds new
                        // ones for the slot's current subscription.
                        tm[count] = null;
                        mPhoneStateListener[count] = null;
                }
        }

        /**
         * Each cache helper stamps the time after its change so the send carries when the data was
         * last updated.
         */
        private synchronized void  cacheNetHandle(long netHdl) {
                mWwanInfo.setNetHandle(netHdl);
                setTimeStamp();
        }

        private synchronized void cacheNetworkState(String state) {
                mWwanInfo.setNetworkState(state);
                // Setting the state to disconnected resets the snapshot here, before the timestamp
                // is taken.
                maybeResetCache();
                setTimeStamp();
        }

        /**
         * Any reset of the snapshot goes through this check of its network state.
         */
        private synchronized void maybeResetCache() {
                if (mWwanInfo.getNetworkState() == NetworkInfo.State.DISCONNECTED) {
                        mWwanInfo.reset();
                }
        }

        /**
         * For each address family the last non-link-local, non-loopback address in the list wins,
         * paired with the link's interface name; a family without such an address is sent as empty
         * strings.
         */
        private synchronized void cacheLinkProperties(LinkProperties lp) {
                String ipAddrV4 = "", ipAddrV6 = "", ifNameV4 = "", ifNameV6 = "";

                for (LinkAddress linkAddress: lp.getLinkAddresses()) {
                        InetAddress addr = linkAddress.getAddress();
                        if (addr instanceof Inet4Address) {
                                if (!addr.isLinkLocalAddress() && !addr.isLoopbackAddress()){
                                        ifNameV4 = lp.getInterfaceName();
                                        ipAddrV4 = addr.getHostAddress();
                                }
                        } else if (addr instanceof Inet6Address) {
                                if (!addr.isLinkLocalAddress() && !addr.isLoopbackAddress()){
                                        ifNameV6 = lp.getInterfaceName();
                                        ipAddrV6 = addr.getHostAddress();
                                }
                        }
                }

                // All four fields are written every time, so a family that disappears from the
                // link is cleared in the snapshot.
                mWwanInfo.setIPv4Iface(ifNameV4);
                mWwanInfo.setIPv4Address(ipAddrV4);
                mWwanInfo.setIPv6Iface(ifNameV6);
                mWwanInfo.setIPv6Address(ipAddrV6);
        }
}
