/*
 * These tests drive the RSSI offload agent through cnd's requestRssiOffload and the network
 * callbacks of each profile tracker, checking the ProfileWlanStatus sent back. Before each test
 * the shipped default profiles file is copied to the absolute path the agent reads, creating any
 * folders that are missing. Afterwards the file and only those created folders are removed.
 * Trackers are keyed by the profile id, so the profile name profile1 maps to key 1.
 */
package com.qualcomm.qti.cne.rssioffload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.qualcomm.qti.cne.CneTestBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vendor.qti.hardware.data.cne.internal.server.V1_0.ProfileWlanStatus;
import vendor.qti.hardware.data.cne.internal.server.V1_0.RssiOffloadMsg;

public class RssiOffloadAgentTest extends CneTestBase {
    /**
     * The relative path resolves against the test's working directory. RssiRulesTest also parses
     * this file directly.
     */
    static final File SHIPPED = new File("src/main/etc/cne/Nexus/default/default_profiles.xml");
    private static final File DIR = new File("/product/etc/cne/Nexus/default");
    private File mCreated;

    /** Installs the shipped profiles file where the agent reads it. */
    @Before
    public void installProfiles() throws Exception {
        // Walks up from DIR and leaves mCreated at the topmost missing folder. If DIR already
        // exists, mCreated stays null and only the file is deleted afterwards.
        for (File f = DIR; !f.exists(); f = f.getParentFile()) {
            mCreated = f;
        }
        DIR.mkdirs();
        Files.copy(SHIPPED.toPath(), new File(DIR, SHIPPED.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @After
    public void removeProfiles() {
        new File(DIR, SHIPPED.getName()).delete();
        // Removes the folders this run created, from the deepest up to the first one.
        File f = DIR;
        // delete() fails on a folder that is not empty, which also stops the walk before anything
        // outside the created folders is touched.
        while (mCreated != null && f.delete() && !f.equals(mCreated)) {
            f = f.getParentFile();
        }
    }

    private static RssiOffloadMsg msg(int rssiHigh, int rssiLow) {
        RssiOffloadMsg in = new RssiOffloadMsg();
        in.profileName = "profile1";
        in.operatorName = "default";
        in.rssiHigh = rssiHigh;
        in.rssiLow = rssiLow;
        return in;
    }

    private Map<String, Object> trackers() {
        return field(service, "mRssiOffloadAgent", "mProfileTrackers");
    }

    /** Starts profile1 and plays the Wi-Fi report with that RSSI; returns the tracker. */
    private Object start(RssiOffloadMsg in, int rssi) throws Exception {
        // A new request replaces the tracker under key 1. The wait is therefore for a different
        // object there, not just any object, so the callbacks below reach the new tracker.
        Object old = trackers().get("1");
        cnd.callback().requestRssiOffload(true, in);
        waitFor(() -> trackers().get("1") != null && trackers().get("1") != old);
        Object tracker = trackers().get("1");
        NetworkCapabilities nc = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).setSignalStrength(rssi)
                .build();
        Network net = network(100, ConnectivityManager.TYPE_WIFI, nc, new LinkProperties());
        // The RSSI travels as the capabilities' signal strength. The first status report comes
        // from this onAvailable.
        this.<ConnectivityManager.NetworkCallback>field(tracker, "mWifiCallback").onAvailable(net);
        return tracker;
    }

    private void assertStatus(int count, int connectionStatus, int reason) {
        ProfileWlanStatus status = (ProfileWlanStatus) await("sendWlanStatusforProfile", count)[0];
        assertEquals("profile1", status.profile);
        assertEquals(connectionStatus, status.connectionStatus);
        assertEquals(reason, status.reason);
    }

    @Test
    public void profileStatusFollowsTheThresholds() throws Exception {
        startCne();
        Object tracker = start(msg(0, 0), -70);
        // At -70 the status is 1 with reason 1, since -70 is above both shipped add thresholds,
        // -75 and -72.
        assertStatus(1, 1, 1);
        this.<ConnectivityManager.NetworkCallback>field(tracker, "mMaxRSSICallback").onLost(null);
        // Losing the max-RSSI callback gives status 4 with reason 10, and the min-RSSI callback
        // becoming available restores 1 and 1.
        assertStatus(2, 4, 10);
        this.<ConnectivityManager.NetworkCallback>field(tracker, "mMinRSSICallback")
                .onAvailable(null);
        assertStatus(3, 1, 1);

        // -90 is below both shipped drop thresholds, -85 and -82, and gives reason 10. -80 lies
        // between the drop and add thresholds and gives reason 12.
        start(msg(0, 0), -90);
        assertStatus(4, 4, 10);
        tracker = start(msg(0, 0), -80);
        assertStatus(5, 4, 12);

        // Stopping the offload must empty the trackers and unregister all three callbacks of the
        // last tracker from ConnectivityManager.
        cnd.callback().requestRssiOffload(false, msg(0, 0));
        waitFor(() -> trackers().isEmpty());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (String cb : new String[] {"mWifiCallback", "mMinRSSICallback", "mMaxRSSICallback"}) {
            assertFalse(shadowOf(cm).getNetworkCallbacks().contains(field(tracker, cb)));
        }
    }

    @Test
    public void requestedThresholdsShiftBothBands() throws Exception {
        startCne();
        start(msg(-60, -90), -65);
        // -65 lies below the requested high of -60 and above the low of -90, so the status is 4
        // with reason 12, as at -80 before.
        assertStatus(1, 4, 12);
        Profile p = this.<Map<String, Profile>>field(service, "mRssiOffloadAgent", "mProfiles")
                .get("1");
        // getAdd_5 and getDrop_5 come out 3 above the requested -60 and -90. The shipped file has
        // the same gap between its _5 and _2_4 thresholds, -72 against -75 and -82 against -85.
        assertEquals(-57, p.getAdd_5());
        assertEquals(-87, p.getDrop_5());
    }
}
