/*
 * Checks how CneApp gets started and connected: both boot broadcasts together start it exactly
 * once, and null, empty or unrelated intents start nothing. A started service hands its callback
 * to cnd, links to its death once and sends each of the four initial reports exactly once.
 */
package com.qualcomm.qti.cne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CneAppTest extends CneTestBase {

    @Test
    public void bootBroadcastStartsTheServiceOnce() {
        // isServiceStarted is static and survives between tests, so it is cleared here so that a
        // start from an earlier test does not carry over.
        ReflectionHelpers.setStaticField(CneAppReceiver.class, "isServiceStarted", false);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CneApp.class.getName(), started.getComponent().getClassName());
        // The second of the two boot broadcasts must not queue a second start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void nullOrUnknownActionStartsNothing() {
        ReflectionHelpers.setStaticField(CneAppReceiver.class, "isServiceStarted", false);
        CneAppReceiver receiver = new CneAppReceiver();
        // Called directly rather than broadcast, so that a null intent can reach onReceive at all.
        receiver.onReceive(app, null);
        receiver.onReceive(app, new Intent());
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startConnectsToCndAndRelaysReport() {
        startCne();
        assertNotNull(cnd.callback());
        assertEquals(1, cnd.deathLinks());
        // Each report is expected once, so a listener that replays its state twice on create fails
        // here.
        assertEquals(1, cnd.received("sendWifiStatus_1_1").size());
        assertEquals(1, cnd.received("sendWifiP2pInfo").size());
        assertEquals(1, cnd.received("sendWwanStatus").size());
        assertEquals(1, cnd.received("notifyIMSProfileOverrideSetting").size());
    }
}
