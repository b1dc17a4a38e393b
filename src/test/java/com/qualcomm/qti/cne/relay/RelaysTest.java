/*
 * These tests start the whole service against the cnd object, which records every call it
 * receives. They drive the service's relays through the network callbacks and broadcasts it
 * registered, then check the HIDL structs that reach cnd. Callbacks are fetched by reflection,
 * following a path of field names from the service object, so renaming any of those fields breaks
 * these tests. The count given to await is cumulative per call name, and index 0 of the returned
 * values is the struct argument. Where a test expects no further call, it settles first and then
 * counts everything received.
 */
package com.qualcomm.qti.cne.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.TelephonyNetworkSpecifier;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.IHwBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import cnd.Cnd;

import com.qualcomm.qti.cne.CneTestBase;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;

import vendor.qti.hardware.data.cne.internal.server.V1_0.DefaultNetwork;
import vendor.qti.hardware.data.cne.internal.server.V1_0.ProfileOverride;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WifiApInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WifiP2pInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WlanConnectionInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WwanInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_1.WlanInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_3.IServiceCallback;

public class RelaysTest extends CneTestBase {

    /**
     * Builds a validated Internet Wi-Fi network on wlan0 with SSID home and RSSI -60. It has
     * default routes for both families and four DNS servers, three IPv4 and one IPv6, so the
     * two-per-family DNS trimming shows in what is sent.
     */
    private Network wifi(int id) throws Exception {
        WifiInfo wi = new WifiInfo.Builder().setSsid("home".getBytes())
                .setBssid("aa:bb:cc:dd:ee:ff").setRssi(-60).build();
        // Frequency 5180 is what yields the freqBand of 1 asserted in wifiStationIsRelayed.
        wi.setFrequency(5180);
        NetworkCapabilities nc = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .setTransportInfo(wi).build();
        LinkProperties lp = linkProperties("wlan0", "192.168.1.5", "2001:db8::5");
        lp.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"),
                InetAddress.getByName("192.168.1.1"), "wlan0"));
        lp.addRoute(new RouteInfo(new IpPrefix("::/0"),
                InetAddress.getByName("fe80::1"), "wlan0"));
        for (String dns : new String[] {"8.8.8.8", "8.8.4.4", "1.1.1.1", "2001:4860::8888"}) {
            lp.addDnsServer(InetAddress.getByName(dns));
        }
        return network(id, ConnectivityManager.TYPE_WIFI, nc, lp);
    }

    /**
     * Brings an IPv6 literal to the form getHostAddress prints, so that 2001:db8::5 becomes
     * 2001:db8:0:0:0:0:0:5 and matches what the relay sends.
     */
    private static String host(String address) throws Exception {
        return InetAddress.getByName(address).getHostAddress();
    }

    /**
     * The station callback sits two relays deep, in mWlanStaInfoRelay inside mWifiInfoRelay.
     */
    private ConnectivityManager.NetworkCallback wlanCallback() {
        return field(service, "mWifiInfoRelay", "mWlanStaInfoRelay", "mWlanNetworkCallback");
    }

    @Test
    public void wifiStationIsRelayed() throws Exception {
        startCne();
        Network net = wifi(100);
        wlanCallback().onAvailable(net);

        // A count of 2 means one sendWifiStatus_1_1 is expected before this connection. Index 1 of
        // the values is the time stamp string.
        WlanInfo up = (WlanInfo) await("sendWifiStatus_1_1", 2)[0];
        assertEquals("home", up.ssid);
        assertEquals("aa:bb:cc:dd:ee:ff", up.bssid);
        assertEquals(-60, up.rssi);
        assertEquals(1, up.freqBand);
        assertEquals(1, up.ratInfo.networkState);
        assertEquals("192.168.1.5", up.ratInfo.ipAddr);
        assertEquals(host("2001:db8::5"), up.ratInfo.ipAddrV6);
        assertEquals("wlan0", up.ratInfo.iface);
        assertTrue(up.ratInfo.isAndroidValidated);
        assertEquals(net.getNetworkHandle(), up.ratInfo.netHdl);
        assertEquals(Arrays.asList("8.8.8.8", "8.8.4.4", host("2001:4860::8888"), "0.0.0.0"),
                up.dnsInfo);
        WlanConnectionInfo conn = (WlanConnectionInfo) await("notifyWlanConnectivityUp", 1)[0];
        // Family 3 means both IPv4 and IPv6 count as up. IPv4 has an address, a default route and
        // DNS, and IPv6 has a global address and a route, which per WlanStaRulesTest needs no DNS
        // of its own.
        assertEquals(3, conn.family);
        assertTrue(conn.isAndroidValidated);

        wlanCallback().onLost(net);
        WlanInfo down = (WlanInfo) await("sendWifiStatus_1_1", 3)[0];
        assertEquals(4, down.ratInfo.networkState);
        // Once the network is lost, the SSID falls back to the relay's UNKNOWN_SSID constant.
        assertEquals(WlanStaInfo.UNKNOWN_SSID, down.ssid);

        // Changing only the WIFI_ON global setting makes the relay send another status carrying
        // the switch state.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.WIFI_ON, 1);
        assertEquals(2, ((WlanInfo) await("sendWifiStatus_1_1", 4)[0]).wifiSwitchState);
    }

    @Test
    public void daemonDeathReconnectsAndReplays() throws Exception {
        startCne();
        wlanCallback().onAvailable(wifi(100));
        await("sendWifiStatus_1_1", 2);
        // The override is set while the first daemon is still up, so the replay after reconnecting
        // must carry isOverrideSet 1.
        Settings.Global.putInt(app.getContentResolver(), "ims_profile_override", 1);

        // die() fires the service's death recipient and serve() brings the same object back. A
        // second regServiceCallback_1_3 therefore shows that the service reconnected.
        cnd.die();
        cnd.serve();

        await("regServiceCallback_1_3", 2);
        assertEquals("home", ((WlanInfo) await("sendWifiStatus_1_1", 3)[0]).ssid);
        assertEquals(1, ((ProfileOverride) await("notifyIMSProfileOverrideSetting", 2)[0])
                .isOverrideSet);
        // die() clears all links, so exactly one link means the service linked once to the
        // restarted daemon and not twice.
        assertEquals(1, cnd.deathLinks());
    }

    @Test
    public void deathBeforeTheDeathLinkIsHandledAsADeath() throws Exception {
        // cnd dies once just after the callback is registered, and is back when the link fails.
        cnd = new Cnd() {
            // Limits the death to the first registration, so the registration made on reconnecting
            // goes through.
            private boolean mDied;

            @Override
            public void regServiceCallback_1_3(IServiceCallback cb) throws RemoteException {
                super.regServiceCallback_1_3(cb);
                if (!mDied) {
                    mDied = true;
                    die();
                }
            }

            // linkToDeath fails while the daemon is dead. Serving it again at that moment lets the
            // service's next lookup succeed, which models a daemon that restarts during the link
            // attempt.
            @Override
            public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
                boolean linked = super.linkToDeath(recipient, cookie);
                if (!linked) {
                    serve();
                }
                return linked;
            }
        };
        cnd.serve();
        startCne();

        // The log must show two registrations followed by the IMS override notification. This
        // means the failed link was treated as a death and the service went on after reconnecting.
        waitFor(() -> String.join("\n", cnd.lines()).matches("(?s).*regServiceCallback_1_3"
                + ".*regServiceCallback_1_3.*notifyIMSProfileOverrideSetting.*"));
        // The second attempt must leave exactly one death link.
        waitFor(() -> cnd.deathLinks() == 1);
    }

    @Test
    public void defaultNetworkTypeIsRelayed() throws Exception {
        startCne();
        ConnectivityManager.NetworkCallback cb =
                field(service, "mDefaultNetworkInfoRelay", "mDefaultNetworkCallback");
        cb.onAvailable(wifi(100));
        // A Wi-Fi default network is sent as network 1 and a cellular one as 0.
        assertEquals(1, ((DefaultNetwork) await("sendDefaultNwMsg", 1)[0]).network);

        NetworkCapabilities cell = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
        cb.onAvailable(network(101, ConnectivityManager.TYPE_MOBILE, cell, new LinkProperties()));
        assertEquals(0, ((DefaultNetwork) await("sendDefaultNwMsg", 2)[0]).network);

        NetworkCapabilities vpn = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        Network vpnNet = network(102, ConnectivityManager.TYPE_VPN, vpn, new LinkProperties());
        cb.onAvailable(vpnNet);
        // A VPN that also carries the Wi-Fi transport is reported as 1, the same as plain Wi-Fi.
        assertEquals(1, ((DefaultNetwork) await("sendDefaultNwMsg", 3)[0]).network);

        // Losing the VPN is expected to send nothing, so after settling the count must still be
        // three.
        cb.onLost(vpnNet);
        settle();
        assertEquals(3, cnd.received("sendDefaultNwMsg").size());
    }

    @Test
    public void countryCodeRefreshSendsTelephonyCountry() throws Exception {
        startCne();
        // The country ISO is set before the daemon's refresh request, so the status sent in reply
        // must carry it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
        cnd.callback().requestCountryCodeRefresh();
        assertEquals("de", ((WlanInfo) await("sendWifiStatus_1_1", 2)[0]).countryCode);
    }

    @Test
    public void secureModeTurnsWifiOffAndAnswers() throws Exception {
        startCne();
        WifiManager wm = app.getSystemService(WifiManager.class);
        // The second argument selects the mode. 1 must turn Wi-Fi off and answer status 0.
        cnd.callback().notifySecureMode(0, 1);
        assertEquals(0, await("sendSecureModeResponse", 1)[0]);
        assertFalse(wm.isWifiEnabled());

        // Wi-Fi is turned back on by the test itself, so the second case only checks that mode 0
        // answers 0 and does not turn Wi-Fi off.
        wm.setWifiEnabled(true);
        cnd.callback().notifySecureMode(0, 0);
        assertEquals(0, await("sendSecureModeResponse", 2)[0]);
        assertTrue(wm.isWifiEnabled());
    }

    @Test
    public void p2pAndSoftApBroadcastsAreRelayed() throws Exception {
        startCne();
        NetworkInfo p2p = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, p2p));
        // currState carries the ordinal of NetworkInfo.State.
        assertEquals(NetworkInfo.State.CONNECTED.ordinal(),
                ((WifiP2pInfo) await("sendWifiP2pInfo", 2)[0]).currState);

        app.sendBroadcast(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_AP_STATE, WifiManager.WIFI_AP_STATE_ENABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_AP_STATE,
                        WifiManager.WIFI_AP_STATE_ENABLING));
        // Soft AP states pass through unchanged as the WifiManager constants, both current and
        // previous.
        WifiApInfo ap = (WifiApInfo) await("sendWifiApInfo", 1)[0];
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLED, ap.currState);
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLING, ap.prevState);

        // A broadcast whose state equals its previous state is expected to be dropped, which
        // leaves a single sendWifiApInfo.
        app.sendBroadcast(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_AP_STATE, WifiManager.WIFI_AP_STATE_ENABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_AP_STATE,
                        WifiManager.WIFI_AP_STATE_ENABLED));
        settle();
        assertEquals(1, cnd.received("sendWifiApInfo").size());
    }

    @Test
    public void cellularOnDefaultDataSubscriptionIsRelayed() throws Exception {
        // Subscription 5 sits in SIM slot index 0, and every WwanInfo below is expected to report
        // slot 1 for it.
        int sub = 5;
        shadowOf(app.getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder
                        .newBuilder().setId(sub).setSimSlotIndex(0).buildSubscriptionInfo());
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        TelephonyManager subTm = new TelephonyManager(app, sub);
        // The data network type is set only on the per-subscription manager, while roaming and the
        // operator are set on the default one. The asserted subType therefore shows that the relay
        // reads the subscription's own manager.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(sub, subTm);
        shadowOf(subTm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setIsNetworkRoaming(true);
        shadowOf(tm).setNetworkOperator("310260");
        startCne();
        // The relay's listener is registered on subTm. Announcing sub as the active data
        // subscription is expected to send the second sendWwanStatus.
        PhoneStateListener listener = shadowOf(subTm).getListener();
        listener.onActiveDataSubscriptionIdChanged(sub);
        assertEquals(1, ((WwanInfo) await("sendWwanStatus", 2)[0]).ratInfo.slot);

        NetworkCapabilities nc = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(new TelephonyNetworkSpecifier.Builder()
                        .setSubscriptionId(sub).build()).build();
        LinkProperties lp = linkProperties("rmnet0", "10.0.0.5", "2001:db8::7");
        Network net = network(200, ConnectivityManager.TYPE_MOBILE, nc, lp);
        ConnectivityManager.NetworkCallback cb = field(service, "mWwanInfoRelay",
                "mMobileNetworkCallback");
        // Each of the three callbacks sends a status, taking the total from two to five. The fifth
        // carries the full state.
        cb.onAvailable(net);
        cb.onLinkPropertiesChanged(net, lp);
        cb.onCapabilitiesChanged(net, nc);
        WwanInfo up = (WwanInfo) await("sendWwanStatus", 5)[0];
        assertEquals(1, up.ratInfo.networkState);
        assertEquals("10.0.0.5", up.ratInfo.ipAddr);
        assertEquals("rmnet0", up.ratInfo.iface);
        assertEquals(host("2001:db8::7"), up.ratInfo.ipAddrV6);
        assertTrue(up.roaming);
        assertEquals("310260", up.mccMnc);
        assertEquals(1, up.ratInfo.slot);
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, up.ratInfo.subType);
        assertEquals(net.getNetworkHandle(), up.ratInfo.netHdl);

        cb.onLost(net);
        WwanInfo down = (WwanInfo) await("sendWwanStatus", 6)[0];
        assertEquals(4, down.ratInfo.networkState);
        // After onLost the IPv4 address is cleared to an empty string, not left at 10.0.0.5.
        assertEquals("", down.ratInfo.ipAddr);
    }
}
