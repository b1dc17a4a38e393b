/*
 * Tests app statistics. cnd asks CneApp to poll named packages; the service resolves them to uids,
 * reads cumulative mobile totals from NetworkStatsManager and sends per-package deltas with a
 * foreground flag as sendAppStats. The platform stats service is built from proxies whose summary
 * reads mTotals on each call, so a test changes the totals between polls. dump lists packages with
 * received bytes, then cnd's own dump, which is missing once cnd has died.
 */
package com.qualcomm.qti.cne.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;

import com.qualcomm.qti.cne.CneTestBase;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import vendor.qti.hardware.data.cne.internal.server.V1_2.AppStats;

public class AppStatsTest extends CneTestBase {
    private static final int UID_A = 10001;
    private static final int UID_B = 10002;
    /** Cumulative mobile {rx, tx} per uid, as the platform's stats service reports them. */
    private volatile Map<Integer, long[]> mTotals = Map.of();

    private NetworkStats summary() {
        // Read once, so one summary is built from a single map even if the test replaces it
        // halfway through.
        Map<Integer, long[]> totals = mTotals;
        NetworkStats stats = new NetworkStats(0, totals.size());
        for (Map.Entry<Integer, long[]> e : totals.entrySet()) {
            // One row per uid on rmnet0, default set, no tag, with the given rx and tx bytes and
            // one packet each way.
            stats.insertEntry("rmnet0", e.getKey(), NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE,
                    e.getValue()[0], 1, e.getValue()[1], 1, 0);
        }
        return stats;
    }

    @Before
    public void installPackagesAndStats() {
        for (String pkg : new String[] {"com.example.a", "com.example.b"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pkg;
            // a gets UID_A and b gets UID_B; only UID_A is marked foreground below.
            pi.applicationInfo.uid = pkg.endsWith("a") ? UID_A : UID_B;
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setUidImportance(UID_A,
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Only getSummaryForAllUid is answered; every other session call gets the proxy's default.
        INetworkStatsSession session = proxy(INetworkStatsSession.class,
                Map.of("getSummaryForAllUid", a -> summary()));
        // A NetworkStatsManager built over the proxied service is installed, so getSystemService
        // returns it.
        shadowOf(app).setSystemService(Context.NETWORK_STATS_SERVICE, new NetworkStatsManager(app,
                proxy(INetworkStatsService.class, Map.of("openSessionForUsageStats", a -> session))));
    }

    @Test
    public void pollingSendsMobileDeltasOfRequestedPackages() throws Exception {
        // The totals exist before the first poll, and the first report sends them whole: rx 1000,
        // tx 10.
        mTotals = Map.of(UID_A, new long[] {1000, 10});
        startCne();
        cnd.callback().pollAppStats(300, new ArrayList<>(
                Arrays.asList("com.example.a", "com.example.b", "com.example.absent")));

        List<AppStats> first = (List<AppStats>) await("sendAppStats", 1)[0];
        // b has no traffic yet, so the first report holds only a.
        assertEquals(1, first.size());
        assertEquals("com.example.a", first.get(0).packageName);
        assertEquals(1000, first.get(0).rxBytes);
        assertEquals(10, first.get(0).txBytes);
        assertTrue(first.get(0).isFg);

        // a's rx grows by 500 and its tx stays the same. b appears with 3_000_000_000, past the
        // int range, so its bytes must travel as long.
        mTotals = Map.of(UID_A, new long[] {1500, 10}, UID_B, new long[] {3_000_000_000L, 200});
        List<AppStats> next = (List<AppStats>) await("sendAppStats", 2)[0];
        assertEquals(2, next.size());
        // Deltas against the previous poll: 1500 - 1000 = 500 and 10 - 10 = 0.
        assertEquals(500, next.get(0).rxBytes);
        assertEquals(0, next.get(0).txBytes);
        assertEquals("com.example.b", next.get(1).packageName);
        // b had no earlier total, so its whole count is the delta.
        assertEquals(3_000_000_000L, next.get(1).rxBytes);
        assertFalse(next.get(1).isFg);
    }

    private String dump() {
        StringWriter out = new StringWriter();
        // Service.dump is protected, so it is reached by reflection, with a writer that collects
        // the text.
        ReflectionHelpers.callInstanceMethod(service, "dump",
                ClassParameter.from(FileDescriptor.class, null),
                ClassParameter.from(PrintWriter.class, new PrintWriter(out, true)),
                ClassParameter.from(String[].class, new String[0]));
        return out.toString();
    }

    @Test
    public void dumpPrintsReceivingAppsAndTheDaemonsDump() throws Exception {
        mTotals = Map.of(UID_A, new long[] {1000, 10}, UID_B, new long[] {0, 200});
        startCne();

        String dump = dump();
        assertTrue(dump.contains("packageName = com.example.a"));
        // b has received nothing (rx 0, tx 200), so it is left out even though it sent bytes.
        assertFalse(dump.contains("packageName = com.example.b"));
        // This line comes from cnd's own dump of what it received.
        assertTrue(dump.contains("notifyIMSProfileOverrideSetting(ProfileOverride{isOverrideSet=0})"));

        // After cnd dies, a new dump reads fresh totals for a but has no daemon section.
        cnd.die();
        mTotals = Map.of(UID_A, new long[] {1200, 10});
        dump = dump();
        assertTrue(dump.contains("packageName = com.example.a uid = 10001 isFg = true"));
        assertFalse(dump.contains("notifyIMSProfileOverrideSetting"));
    }
}
