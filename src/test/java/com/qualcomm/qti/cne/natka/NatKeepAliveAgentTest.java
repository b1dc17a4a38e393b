/*
 * Tests the NAT keepalive agent. cnd asks for a keepalive with a socket descriptor and a request
 * message. The agent starts a SocketKeepalive on the Wi-Fi station network, using the station's
 * address as the source, and keeps one tracker per modem sub in mTrackers. It relays the
 * platform's callback answers to cnd as sendNatKaResult, and a stop or an error removes the
 * tracker. The host's answers are played by calling the keepalive's callback by reflection.
 */
package com.qualcomm.qti.cne.natka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.SocketKeepalive;
import android.os.NativeHandle;

import com.qualcomm.qti.cne.CneTestBase;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import vendor.qti.hardware.data.cne.internal.server.V1_0.NatKeepAliveRequestMsg;
import vendor.qti.hardware.data.cne.internal.server.V1_0.NatKeepAliveResult;

public class NatKeepAliveAgentTest extends CneTestBase {
    private static final int SUB = 3;

    private static NatKeepAliveRequestMsg msg() {
        NatKeepAliveRequestMsg in = new NatKeepAliveRequestMsg();
        // destIp should come back as the keepalive destination, and modemSubsInfo as both the
        // tracker key and the result's sub.
        in.timer = 20;
        in.srcPort = 4500;
        in.destPort = 4500;
        in.destIp = "203.0.113.9";
        in.modemSubsInfo = SUB;
        return in;
    }

    /** A descriptor cnd hands over: a regular file, which the host stand-in can dup. */
    private static NativeHandle handle() throws Exception {
        // A temp file gives a real descriptor that can be duplicated; it stays on disk until the
        // JVM exits.
        File f = File.createTempFile("natka", ".sock");
        f.deleteOnExit();
        return new NativeHandle(new FileInputStream(f).getFD(), false);
    }

    private Map<Integer, Object> trackers() {
        return field(service, "mNatKeepAliveAgent", "mTrackers");
    }

    /** Plays the host's answer to the keepalive of the tracked sub. */
    private void answer(String method, ClassParameter<?>... args) throws Exception {
        // The tracker appears asynchronously after the request, so the answer waits for it first.
        waitFor(() -> trackers().containsKey(SUB));
        SocketKeepalive ka = field(trackers().get(SUB), "mSocketKeepalive");
        // mCallback is the keepalive's internal callback; calling its method by name plays the
        // platform reporting back.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ka, "mCallback"), method,
                args);
    }

    @Test
    public void keepaliveStartsOnTheStationAndReportsTheHostsAnswers() throws Exception {
        startCne();
        NetworkCapabilities nc = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        Network sta = network(100, ConnectivityManager.TYPE_WIFI, nc,
                linkProperties("wlan0", "192.168.1.5"));
        // The station relay's callback is what tells the service the station's network and
        // address. Without it there is no source address, as the second test shows.
        ConnectivityManager.NetworkCallback wlan = field(service, "mWifiInfoRelay",
                "mWlanStaInfoRelay", "mWlanNetworkCallback");
        wlan.onAvailable(sta);

        cnd.callback().requestNatKeepAlive_1_1(true, msg(), handle());
        waitFor(() -> trackers().containsKey(SUB));
        SocketKeepalive ka = field(trackers().get(SUB), "mSocketKeepalive");
        // The keepalive runs on the station network, with the station's address as its source.
        assertEquals(sta, field(ka, "mNetwork"));
        assertEquals(InetAddress.getByName("192.168.1.5"), field(ka, "mSource"));
        assertEquals(InetAddress.getByName("203.0.113.9"), field(ka, "mDestination"));

        answer("onStarted");
        // onStarted becomes a result for SUB with retcode 0.
        NatKeepAliveResult started = (NatKeepAliveResult) await("sendNatKaResult", 1)[0];
        assertEquals(SUB, started.modemSubsInfo);
        assertEquals(0, started.retcode);

        Object tracker = trackers().get(SUB);
        // A stop carries an empty handle. It removes the tracker and clears that tracker's
        // keepalive, and the old tracker object is kept so the second check can be made.
        cnd.callback().requestNatKeepAlive_1_1(false, msg(), new NativeHandle());
        waitFor(() -> !trackers().containsKey(SUB) && field(tracker, "mSocketKeepalive") == null);

        cnd.callback().requestNatKeepAlive_1_1(true, msg(), handle());
        // An error passes the platform's error code through as retcode and drops the tracker.
        answer("onError", ClassParameter.from(int.class, SocketKeepalive.ERROR_HARDWARE_ERROR));
        assertEquals(SocketKeepalive.ERROR_HARDWARE_ERROR,
                ((NatKeepAliveResult) await("sendNatKaResult", 2)[0]).retcode);
        waitFor(() -> !trackers().containsKey(SUB));

        // A handle without exactly one descriptor: the first is used, and none is an error.
        cnd.callback().requestNatKeepAlive_1_1(true, msg(), new NativeHandle());
        // A handle with no descriptor fails at once with retcode -25.
        assertEquals(-25, ((NatKeepAliveResult) await("sendNatKaResult", 3)[0]).retcode);
        NativeHandle two = new NativeHandle(new FileDescriptor[] {
                handle().getFileDescriptor(), handle().getFileDescriptor()}, new int[0], false);
        // With two descriptors the first one is used and a tracker is created.
        cnd.callback().requestNatKeepAlive_1_1(true, msg(), two);
        waitFor(() -> trackers().containsKey(SUB));
    }

    @Test
    public void startWithoutStationAddressDoesNothing() throws Exception {
        startCne();
        cnd.callback().requestNatKeepAlive_1_1(true, msg(), handle());
        // Serves as a marker: once the second Wi-Fi status arrives, the earlier keepalive request
        // is taken as handled.
        cnd.callback().requestCountryCodeRefresh();
        await("sendWifiStatus_1_1", 2);
        // No station address is known, so there is neither a tracker nor a result.
        assertTrue(trackers().isEmpty());
        assertTrue(cnd.received("sendNatKaResult").isEmpty());
    }
}
