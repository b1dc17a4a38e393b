/*
 * These tests use the service and cnd to check two rules of the Wi-Fi station relay. The first is
 * which IP families it reports as usable, shown in the family of notifyWlanConnectivityUp. The
 * second is when an SSID or BSSID change from new capabilities is accepted. A short item syntax
 * builds each LinkProperties, so a table of cases can run against one connected network, with each
 * case adding one more report.
 */
package com.qualcomm.qti.cne.relay;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;

import com.qualcomm.qti.cne.CneTestBase;

import java.net.InetAddress;

import org.junit.Test;

import vendor.qti.hardware.data.cne.internal.server.V1_0.WlanConnectionInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_1.WlanInfo;

/** The rules WlanStaInfoRelay applies to link and capability updates of the station. */
public class WlanStaRulesTest extends CneTestBase {

    /**
     * These capabilities carry only the Wi-Fi transport, SSID, BSSID and RSSI -50, with no
     * Internet or validated capability.
     */
    private static NetworkCapabilities caps(String ssid, String bssid) {
        WifiInfo wi = new WifiInfo.Builder().setSsid(ssid.getBytes()).setBssid(bssid)
                .setRssi(-50).build();
        return new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).setTransportInfo(wi).build();
    }

    /** Link properties from "a:addr", "r:route-gateway" and "d:dns" items. */
    private static LinkProperties lp(String... items) throws Exception {
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("wlan0");
        for (String item : items) {
            // substring(2) drops the one-letter kind and its colon, so r:fe80::1 resolves fe80::1.
            InetAddress a = InetAddress.getByName(item.substring(2));
            // The family is chosen by the presence of a double colon, so an IPv6 item must be
            // written in compressed form.
            boolean v6 = item.contains("::");
            switch (item.charAt(0)) {
                // Prefix lengths are fixed at 64 and 24, and any kind letter other than a or r
                // adds a DNS server.
                case 'a': lp.addLinkAddress(new LinkAddress(a, v6 ? 64 : 24)); break;
                case 'r': lp.addRoute(new RouteInfo(new IpPrefix(v6 ? "::/0" : "0.0.0.0/0"), a,
                        "wlan0")); break;
                default: lp.addDnsServer(a); break;
            }
        }
        return lp;
    }

    /**
     * Starts the service and connects the station on the given network. The caller then awaits the
     * reports this first connection produces.
     */
    private ConnectivityManager.NetworkCallback connect(Network net) {
        startCne();
        ConnectivityManager.NetworkCallback cb =
                field(service, "mWifiInfoRelay", "mWlanStaInfoRelay", "mWlanNetworkCallback");
        cb.onAvailable(net);
        return cb;
    }

    @Test
    public void ipFamiliesNeedAddressRouteAndDns() throws Exception {
        Network net = network(100, ConnectivityManager.TYPE_WIFI,
                caps("home", "aa:bb:cc:dd:ee:ff"), lp("a:10.0.0.5", "r:10.0.0.1", "d:10.0.0.1"));
        ConnectivityManager.NetworkCallback cb = connect(net);
        // An IPv4 address, default route and DNS server with no IPv6 give family 1.
        assertEquals(1, ((WlanConnectionInfo) await("notifyWlanConnectivityUp", 1)[0]).family);

        // The first column is the expected family in decimal. Going by the table's comments, 1 is
        // IPv4, 2 is IPv6 and 3 is both.
        String[][] cases = {
            // IPv4 up, IPv6 needs no DNS of its own
            {"3", "a:10.0.0.5", "r:10.0.0.1", "d:10.0.0.1", "a:2001:db8::5", "r:fe80::1"},
            // a unique local IPv6 address does not count
            {"1", "a:10.0.0.5", "r:10.0.0.1", "d:10.0.0.1", "a:fd12::5", "r:fe80::1"},
            // IPv4 without DNS, IPv6 alone without DNS
            {"0", "a:10.0.0.5", "r:10.0.0.1", "a:2001:db8::5", "r:fe80::1"},
            // IPv6 alone with its own DNS
            {"2", "a:10.0.0.5", "r:10.0.0.1", "a:2001:db8::5", "r:fe80::1", "d:2001:db8::53"},
        };
        for (int i = 0; i < cases.length; i++) {
            // Drops the expected-family column so that only the link items reach lp.
            String[] items = java.util.Arrays.copyOfRange(cases[i], 1, cases[i].length);
            cb.onLinkPropertiesChanged(net, lp(items));
            // The connection itself produced report 1, so case i is report i + 2.
            assertEquals("case " + i, Integer.parseInt(cases[i][0]),
                    ((WlanConnectionInfo) await("notifyWlanConnectivityUp", i + 2)[0]).family);
        }
    }

    @Test
    public void ssidOrBssidMayChangeAloneButNotTogether() throws Exception {
        Network net = network(100, ConnectivityManager.TYPE_WIFI,
                caps("home", "aa:bb:cc:dd:ee:ff"), lp("a:10.0.0.5"));
        ConnectivityManager.NetworkCallback cb = connect(net);
        await("sendWifiStatus_1_1", 2);

        // Only the BSSID changes, and the new value is accepted.
        cb.onCapabilitiesChanged(net, caps("home", "aa:bb:cc:dd:ee:01"));
        assertEquals("aa:bb:cc:dd:ee:01", ((WlanInfo) await("sendWifiStatus_1_1", 3)[0]).bssid);
        // Only the SSID changes, and the new value is accepted.
        cb.onCapabilitiesChanged(net, caps("work", "aa:bb:cc:dd:ee:01"));
        assertEquals("work", ((WlanInfo) await("sendWifiStatus_1_1", 4)[0]).ssid);
        // When both change at once, the relay still sends a status but keeps the old pair.
        cb.onCapabilitiesChanged(net, caps("cafe", "aa:bb:cc:dd:ee:02"));
        WlanInfo rejected = (WlanInfo) await("sendWifiStatus_1_1", 5)[0];
        assertEquals("work", rejected.ssid);
        assertEquals("aa:bb:cc:dd:ee:01", rejected.bssid);

        // onLost itself sends status 6. After it, a new SSID and BSSID together are accepted
        // again, in status 7.
        cb.onLost(net);
        cb.onCapabilitiesChanged(net, caps("cafe", "aa:bb:cc:dd:ee:02"));
        assertEquals("cafe", ((WlanInfo) await("sendWifiStatus_1_1", 7)[0]).ssid);
    }
}
