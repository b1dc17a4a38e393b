/*
 * Tests, without the service, of the profile XML parser, the rule that turns a profile name into
 * an id, and the limit of the agent's callback tracker.
 */
package com.qualcomm.qti.cne.rssioffload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RssiRulesTest {

    @Test
    public void parserReadsProfilesAndRejectsSingleThresholds() throws Exception {
        Map<String, Profile> profiles =
                ProfileParser.parseFile(RssiOffloadAgentTest.SHIPPED.getPath());
        Profile p = profiles.get("1");
        // These four shipped values are the ones the status expectations in RssiOffloadAgentTest
        // depend on.
        assertEquals(-75, p.getAdd_2_4());
        assertEquals(-72, p.getAdd_5());
        assertEquals(-85, p.getDrop_2_4());
        assertEquals(-82, p.getDrop_5());
        assertThrows(RuntimeException.class, () -> ProfileParser.parseFile("/absent.xml"));

        File bad = File.createTempFile("profiles", ".xml");
        bad.deleteOnExit();
        // A drop threshold with a single value and a trailing comma makes the whole file fail to
        // parse, not just that profile.
        Files.writeString(bad.toPath(), "<profiles><profile id=\"2\">"
                + "<RSSIDropThreshold>-85,</RSSIDropThreshold></profile></profiles>");
        assertThrows(RuntimeException.class, () -> ProfileParser.parseFile(bad.getPath()));
    }

    private static String profileId(String name) {
        // fetchProfileId is reached through ReflectionHelpers rather than called directly.
        return ReflectionHelpers.callStaticMethod(RssiOffloadAgent.class, "fetchProfileId",
                ClassParameter.from(String.class, name));
    }

    @Test
    public void profileNamesArePrefixAndDigits() {
        // The profile prefix followed by digits yields the digits, and the bare prefix yields an
        // empty id. Any other name, or digits followed by a letter, throws.
        assertEquals("12", profileId("profile12"));
        assertEquals("", profileId("profile"));
        assertThrows(RuntimeException.class, () -> profileId("default"));
        assertThrows(RuntimeException.class, () -> profileId("profile1a"));
    }

    @Test
    public void callbackTrackerRefusesDuplicatesAndASixteenth() {
        // The two null arguments are never used by the tracker on its own.
        RssiOffloadAgent agent = new RssiOffloadAgent(RuntimeEnvironment.getApplication(), null,
                null);
        RssiOffloadAgent.NetworkCallbackTracker tracker = agent.new NetworkCallbackTracker();
        ConnectivityManager.NetworkCallback first = new ConnectivityManager.NetworkCallback();
        tracker.trackNetworkCallback(first, "first");
        // Tracking the same callback a second time is refused, even under another name.
        assertThrows(RuntimeException.class, () -> tracker.trackNetworkCallback(first, "again"));
        // Together with first, this tracks fifteen distinct callbacks, so the sixteenth is
        // refused.
        for (int i = 2; i <= 15; i++) {
            tracker.trackNetworkCallback(new ConnectivityManager.NetworkCallback(), "n" + i);
        }
        assertThrows(RuntimeException.class, () -> tracker.trackNetworkCallback(
                new ConnectivityManager.NetworkCallback(), "sixteenth"));
        // Untracking a callback that was never tracked is expected not to throw.
        tracker.untrackNetworkCallback(new ConnectivityManager.NetworkCallback());
    }
}
