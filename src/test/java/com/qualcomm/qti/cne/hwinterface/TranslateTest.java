/*
 * Pins the integer mappings in Translate between platform or relay values and HAL codes. check
 * applies a mapping to each {in, out} pair and expects IllegalArgumentException for each bad
 * input. Each table therefore lists accepted values next to the nearest values that must be
 * refused. The struct builders are checked to carry translated fields and to fail when any field
 * is out of range. The NAT keepalive result must refuse a success paired with a nonzero result.
 */
package com.qualcomm.qti.cne.hwinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;

import com.qualcomm.qti.cne.relay.AppStatsInfo;
import com.qualcomm.qti.cne.relay.WlanStaInfo;
import com.qualcomm.qti.cne.relay.WwanInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.IntUnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vendor.qti.hardware.data.cne.internal.server.V1_1.WlanInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_2.AppStats;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {

    /** pairs: {in, out} that map; bad: inputs that throw. */
    private static void check(IntUnaryOperator f, int[][] pairs, int... bad) {
        for (int[] p : pairs) {
            // The input is in the message, so a failing pair names itself.
            assertEquals("for " + p[0], p[1], f.applyAsInt(p[0]));
        }
        for (int b : bad) {
            // The same input appears in the message of a missing-exception failure.
            assertThrows("for " + b, IllegalArgumentException.class, () -> f.applyAsInt(b));
        }
    }

    @Test
    public void ratTypesMapBothWays() {
        // To.ratType passes most codes through but maps 11 to 4 and 15 to 7. The inputs 4 and 7
        // themselves are refused, as is 102 after the accepted 100 to 101 block.
        check(Translate.To::ratType, new int[][] {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {5, 5},
                {6, 6}, {11, 4}, {15, 7}, {100, 100}, {101, 101}, {253, 253}, {254, 254},
                {255, 255}}, 4, 7, 102);
        // From.ratType undoes that: 4 to 11 and 7 to 15. It also maps both 254 and 255 to 255, so
        // 254 does not survive To followed by From.
        check(Translate.From::ratType, new int[][] {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 11},
                {5, 5}, {6, 6}, {7, 15}, {100, 100}, {101, 101}, {253, 253}, {254, 255},
                {255, 255}}, 8, 11, 102);
    }

    @Test
    public void rangeCodesPassOnlyInRange() {
        // Sub types 18, 20, 100 and 101 pass unchanged while their neighbours 19, 21, 99 and 102
        // are refused.
        check(Translate.To::ratSubType, new int[][] {{0, 0}, {18, 18}, {20, 20}, {100, 100},
                {101, 101}}, 19, 21, 99, 102);
        // Slots are accepted from 0 to 3 in both directions; -1 and 4 throw.
        check(Translate.To::slotType, new int[][] {{0, 0}, {3, 3}}, -1, 4);
        check(Translate.From::slotType, new int[][] {{0, 0}, {3, 3}}, -1, 4);
        check(Translate.From::ImsRegistrationStatus, new int[][] {{0, 0}, {3, 3}}, -1, 4);
        // AP states are taken only in 10 to 14, unchanged.
        check(Translate.To::wifiApState, new int[][] {{10, 10}, {14, 14}}, 9, 15);
        check(Translate.To::wifiP2pState, new int[][] {{0, 0}, {5, 5}}, -1, 6);
        // wifiSwitchState collapses inputs: 0 and 3 become 1, 1 and 2 become 2, and 4 throws.
        check(Translate.To::wifiSwitchState, new int[][] {{0, 1}, {3, 1}, {1, 2}, {2, 2}}, 4);
    }

    @Test
    public void enumsAndFlagsMapToFixedCodes() {
        // The array is in HAL code order, so index i is the expected code: CONNECTING 0, CONNECTED
        // 1 and so on to UNKNOWN 5.
        NetworkInfo.State[] states = {NetworkInfo.State.CONNECTING, NetworkInfo.State.CONNECTED,
                NetworkInfo.State.SUSPENDED, NetworkInfo.State.DISCONNECTING,
                NetworkInfo.State.DISCONNECTED, NetworkInfo.State.UNKNOWN};
        for (int i = 0; i < states.length; i++) {
            assertEquals(i, Translate.To.networkState(states[i]));
        }
        assertEquals(0, Translate.To.NetRequestStatus(NativeConnector.RatBringupResult.SUCCESS));
        assertEquals(1, Translate.To.NetRequestStatus(
                NativeConnector.RatBringupResult.FAILED_SUB_INFO_NOT_READY));
        // Indexed by ordinal, so adding or reordering WQEResultReason constants changes which code
        // each one is expected to map to.
        int[] reasons = {0, 1, 2, 10, 12};
        for (NativeConnector.WQEResultReason r : NativeConnector.WQEResultReason.values()) {
            assertEquals(reasons[r.ordinal()], Translate.To.wqeResultReason(r));
        }
        assertEquals(0, Translate.To.freqBand(WlanStaInfo.FreqBand._2GHz));
        assertEquals(1, Translate.To.freqBand(WlanStaInfo.FreqBand._5GHz));
        assertEquals(2, Translate.To.freqBand(WlanStaInfo.FreqBand._6GHz));
        // IPFamily sets 1 for the first flag and 2 for the second, and 3 for both.
        assertEquals(3, Translate.To.IPFamily(true, true));
        assertEquals(1, Translate.To.IPFamily(true, false));
        assertEquals(2, Translate.To.IPFamily(false, true));
        assertEquals(0, Translate.To.IPFamily(false, false));
    }

    @Test
    public void structsCarryTranslatedValues() {
        WlanStaInfo sta = new WlanStaInfo();
        sta.setNetworkState(NetworkInfo.State.CONNECTED);
        sta.setFreq(WlanStaInfo.FreqBand._6GHz);
        sta.setWiFiSwitchState(2);
        sta.setSlotIdx(2);
        WlanInfo wlan = Translate.To.wlanInfo(sta);
        // wlanInfo sets netType 1 even though sta is never given one, and networkState 1 for
        // CONNECTED.
        assertEquals(1, wlan.ratInfo.netType);
        assertEquals(1, wlan.ratInfo.networkState);
        assertEquals(2, wlan.ratInfo.slot);
        assertEquals(2, wlan.freqBand);
        assertEquals(2, wlan.wifiSwitchState);
        // dnsInfo has four entries even though no DNS server was set on sta.
        assertEquals(4, wlan.dnsInfo.size());
        // Slot 4 is out of range, so the whole struct conversion throws, not only the slot field.
        sta.setSlotIdx(4);
        assertThrows(IllegalArgumentException.class, () -> Translate.To.wlanInfo(sta));

        WwanInfo wwan = new WwanInfo();
        wwan.setRoaming(2);
        // A relay roaming value of 2 becomes true on the HAL side.
        assertTrue(Translate.To.wwanInfo(wwan).roaming);

        AppStatsInfo a = new AppStatsInfo();
        a.setPackageName("a");
        AppStatsInfo b = new AppStatsInfo();
        b.setPackageName("b");
        ArrayList<AppStats> stats = Translate.To.appStats(new ArrayList<>(Arrays.asList(a, b)));
        // The input order is kept in the output list.
        assertEquals("b", stats.get(1).packageName);

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Translate.To.wifiApInfo(1, 2));
        // The message ends with the rejected value, here the first argument, 1.
        assertTrue(e.getMessage().endsWith(": 1"));
        // The default network goes through ratType, so 11 becomes 4.
        assertEquals(4, Translate.To.defaultNetwork(11).network);
        assertEquals(7, Translate.To.profileOverride(7).isOverrideSet);
        // reason is translated as in wqeResultReason; this constant gives 12.
        assertEquals(12, Translate.To.profileWlanStatus("profile1", NetworkInfo.State.DISCONNECTED,
                NativeConnector.WQEResultReason.CONCLUDED_CQE_FAILED_INCONCLUSIVE).reason);
    }

    @Test
    public void natKeepAliveSuccessNeedsResultZero() {
        // modemSubsInfo carries the first argument through unchanged.
        assertEquals(3, Translate.To.natKeepAliveResult(3, true, 0).modemSubsInfo);
        // A failure keeps the given result as retcode, 0 and -30 alike; only a success with a
        // nonzero result throws.
        assertEquals(0, Translate.To.natKeepAliveResult(3, false, 0).retcode);
        assertEquals(-30, Translate.To.natKeepAliveResult(3, false, -30).retcode);
        assertThrows(IllegalArgumentException.class,
                () -> Translate.To.natKeepAliveResult(3, true, -30));
    }
}
