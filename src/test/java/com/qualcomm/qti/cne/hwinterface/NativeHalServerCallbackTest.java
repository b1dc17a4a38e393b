/*
 * Tests the HAL server callback's listener registry and the connector's refusal to send while
 * unconnected. Commands are kept per command id and may hold the same object more than once; calls
 * reach them through the looper given at listen. unlisten drops every registration of that object
 * and returns true only if it found one. Service listeners hear only changes of the connected
 * state, and a listener added later first hears the current state.
 */
package com.qualcomm.qti.cne.hwinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeHalServerCallbackTest {
    private final Looper mLooper = Looper.getMainLooper();
    private final List<String> mHeard = new ArrayList<>();

    private NativeConnector.Command command(String name) {
        // Every FetchCountryCode shares one command id, but each instance is a distinct object, so
        // first and second are separate entries.
        return new NativeConnector.FetchCountryCode() {
            @Override
            public void onCommand(Bundle b) {
                mHeard.add(name);
            }
        };
    }

    @Test
    public void commandsAreRegisteredPerIdAndRemovedByIdentity() throws Exception {
        NativeHalServerCallback cb = new NativeHalServerCallback();
        NativeConnector.Command first = command("first");
        NativeConnector.Command second = command("second");
        // Nothing is registered yet, so unlisten reports false.
        assertFalse(cb.unlisten(first));
        cb.listen(first, mLooper);
        // Listening twice with the same object adds two entries, so first is heard twice.
        cb.listen(first, mLooper);
        cb.listen(second, mLooper);
        cb.requestCountryCodeRefresh();
        // Delivery goes through the looper; nothing is heard until it is idled.
        shadowOf(mLooper).idle();
        assertEquals(List.of("first", "first", "second"), mHeard);

        // One unlisten removes both entries for first, so the second unlisten finds none.
        assertTrue(cb.unlisten(first));
        assertFalse(cb.unlisten(first));
        mHeard.clear();
        cb.requestCountryCodeRefresh();
        shadowOf(mLooper).idle();
        assertEquals(List.of("second"), mHeard);
    }

    @Test
    public void listenersHearOnlyChangesOfState() {
        NativeHalServerCallback cb = new NativeHalServerCallback();
        List<Boolean> early = new ArrayList<>();
        List<Boolean> late = new ArrayList<>();
        NativeConnector.ServiceListener earlyListener = early::add;
        cb.listen(earlyListener, mLooper);
        // false equals the starting state and is not delivered; of the two true calls only the
        // first is a change.
        cb.notifyConnectedStatus(false);
        cb.notifyConnectedStatus(true);
        cb.notifyConnectedStatus(true);
        // This listener joins after the state became true and so is sent true at once.
        cb.listen(late::add, mLooper);
        assertTrue(cb.unlisten(earlyListener));
        cb.notifyConnectedStatus(false);
        shadowOf(mLooper).idle();
        // early keeps the true it was sent before unlisten and misses the later false.
        assertEquals(List.of(true), early);
        assertEquals(List.of(true, false), late);
    }

    @Test
    public void sendsFailWhileDisconnected() {
        // A new connector has no HAL connection, so each send returns false rather than throwing.
        NativeHalConnector connector = new NativeHalConnector();
        assertFalse(connector.notifyDefaultNetworkChanged(1));
        assertFalse(connector.notifyWifiP2PStateChanged(1));
        assertFalse(connector.sendSecureModeResponse(0));
    }
}
