/*
 * Tests the data-call agent that cnd drives through requestNetwork. For each native slot and net
 * type, the agent keeps a tracker whose NetworkCallback carries a cellular request. It reports
 * bring-up and loss to cnd as sendNetRequestResult and unregisters the callback on a stop. An ISub
 * proxy answers subscription activity from mActiveSubs. A request for native slot 1 gets no
 * tracker until SUB is active and the subscription list changes; its request then names SUB.
 * Network events are played by calling the trackers' callbacks directly.
 */
package com.qualcomm.qti.cne.datacall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TelephonyNetworkSpecifier;
import android.os.Binder;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISub;
import com.qualcomm.qti.cne.CneTestBase;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.util.ReflectionHelpers;

import vendor.qti.hardware.data.cne.internal.constants.V1_0.NetRequestInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.RatInfo;

public class DataCallAgentTest extends CneTestBase {
    /**
     * Subscription id given SIM slot index 0 in SubscriptionManager and its own TelephonyManager.
     */
    private static final int SUB = 7;
    /**
     * Concurrent set because the ISub proxy reads it from whichever thread asks while the test
     * adds to it.
     */
    private final Set<Integer> mActiveSubs = ConcurrentHashMap.newKeySet();

    @Before
    public void serveSubscriptions() {
        // isActiveSubId is true only for ids the test has added, so no subscription is active
        // until then; asBinder hands out a new Binder.
        ShadowServiceManager.addBinderService("isub", ISub.class, proxy(ISub.class, Map.of(
                "isActiveSubId", a -> mActiveSubs.contains(a[0]),
                "asBinder", a -> new Binder())));
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(SUB)
                        .setSimSlotIndex(0).buildSubscriptionInfo());
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setTelephonyManagerForSubscriptionId(SUB, new TelephonyManager(app, SUB));
    }

    @After
    public void forgetSubscriptions() {
        // TelephonyManager holds an ISub in this static field; clearing it keeps this test's proxy
        // from leaking into the next test.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISub", null);
    }

    private static NetRequestInfo request(int rat, int slot) {
        NetRequestInfo in = new NetRequestInfo();
        in.rat = rat;
        in.slot = slot;
        return in;
    }

    /** The callback of the tracker for that native slot and net type, once it exists. */
    private ConnectivityManager.NetworkCallback tracker(int slot, int netType) throws Exception {
        // mTrackers is a list indexed by native slot, each entry a map from net type to tracker.
        List<Map<Integer, Object>> trackers = field(service, "mDataCallAgent",
                "mTrackers");
        // Trackers are created off the test thread, so this polls until the entry exists.
        waitFor(() -> trackers.get(slot).containsKey(netType));
        return field(trackers.get(slot).get(netType), "mNetworkCallback");
    }

    @Test
    public void dataCallIsBroughtUpReportedAndTornDown() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // With strict unregistration, unregistering a callback that is not registered throws, so a
        // stray or doubled unregister breaks the test.
        shadowOf(cm).setStrictUnregistration(true);
        startCne();
        // Net type 1 has no capability: its stop must not end the agent's thread.
        cnd.callback().requestNetwork(true, request(1, 0));
        cnd.callback().requestNetwork(false, request(1, 0));
        // Net type 4 arrives in cnd's numbering; From.ratType maps 4 to 11, which is why its
        // tracker is looked up under 11 and asks for IMS.
        cnd.callback().requestNetwork(true, request(0, 0));
        cnd.callback().requestNetwork(true, request(4, 0));
        ConnectivityManager.NetworkCallback internet = tracker(0, 0);
        NetworkRequest req = requestOf(internet);
        assertTrue(req.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        assertTrue(req.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        assertTrue(requestOf(tracker(0, 11)).hasCapability(NetworkCapabilities.NET_CAPABILITY_IMS));

        NetworkCapabilities nc = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
        Network net = network(300, ConnectivityManager.TYPE_MOBILE, nc,
                linkProperties("rmnet0", "10.1.0.5"));
        internet.onAvailable(net);
        // up[0] is the RatInfo and up[1] the status, where 0 is what Translate.To.NetRequestStatus
        // gives for SUCCESS.
        Object[] up = await("sendNetRequestResult", 1);
        RatInfo info = (RatInfo) up[0];
        assertEquals(0, up[1]);
        assertEquals(0, info.netType);
        // 1 is Translate.To.networkState's code for CONNECTED.
        assertEquals(1, info.networkState);
        assertEquals("10.1.0.5", info.ipAddr);
        assertEquals(net.getNetworkHandle(), info.netHdl);

        internet.onLost(net);
        // After onLost the state is 4, the code for DISCONNECTED.
        assertEquals(4, ((RatInfo) await("sendNetRequestResult", 2)[0]).networkState);
        // A second start on the same slot and type yields a third result whose state is still 4,
        // since no network has come back.
        cnd.callback().requestNetwork(true, request(0, 0));
        Object[] again = await("sendNetRequestResult", 3);
        assertEquals(4, ((RatInfo) again[0]).networkState);

        cnd.callback().requestNetwork(false, request(0, 0));
        // The stop is handled off the test thread, so this polls until the callback is gone from
        // ConnectivityManager.
        waitFor(() -> !shadowOf(cm).getNetworkCallbacks().contains(internet));
    }

    @Test
    public void slotRequestWaitsForItsSubscription() throws Exception {
        startCne();
        // No subscription is active yet, so this request must not create a tracker.
        cnd.callback().requestNetwork(true, request(0, 1));
        // Gives the agent time to create a tracker if it were going to, so that the check below
        // means something.
        settle();
        List<Map<Integer, Object>> trackers = field(service, "mDataCallAgent",
                "mTrackers");
        assertFalse(trackers.get(1).containsKey(0));

        // SUB becomes active, and setting the subscription list again notifies subscription
        // listeners.
        mActiveSubs.add(SUB);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(SUB)
                        .setSimSlotIndex(0).buildSubscriptionInfo());
        // Slot 1's tracker now exists, and its request is pinned to SUB by a
        // TelephonyNetworkSpecifier.
        NetworkRequest req = requestOf(tracker(1, 0));
        assertEquals(SUB, ((TelephonyNetworkSpecifier) req.getNetworkSpecifier())
                .getSubscriptionId());
    }
}
