/*
 * Tests the guarantor that holds a Wi-Fi disconnect broadcast while slot 0's IMS registration, as
 * cnd reports it, is on IWLAN. The broadcast's receiver runs on the guarantor's handler, so a
 * runnable posted behind it marks when the receiver has returned. The hold ends when IMS moves to
 * another RAT, when its status drops to 0, or when the delay setting runs out.
 */
package com.qualcomm.qti.cne.imsdg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import com.qualcomm.qti.cne.CneTestBase;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ImsDeregGuarantorTest extends CneTestBase {
    /**
     * RAT codes as passed to notifyImsRegistrationStatusChanged.
     */
    private static final int IWLAN = 1;
    private static final int LTE = 2;
    private CountDownLatch mDone;

    /** Sends the disconnect broadcast; mDone opens once its receiver has returned. */
    private void disconnect() {
        // Sent before the post, so the posted countdown queues behind the receiver's run on the
        // same handler.
        app.sendBroadcast(new Intent("com.qualcomm.qti.net.wifi.WIFI_DISCONNECT_IN_PROGRESS"));
        CountDownLatch done = new CountDownLatch(1);
        this.<Handler>field(service, "mImsDeregGuarantor", "mHandler").post(done::countDown);
        mDone = done;
    }

    private boolean returnedWithin(long ms) throws InterruptedException {
        return mDone.await(ms, TimeUnit.MILLISECONDS);
    }

    /** Reports slot 0's IMS registration and waits until the guarantor has it. */
    private void ims(int status, int rat) throws Exception {
        cnd.callback().notifyImsRegistrationStatusChanged(0, status, rat);
        Map<Integer, Object> trackers =
                field(service, "mImsDeregGuarantor", "mRegStatusTrackers");
        // cnd's call is handled asynchronously, so this waits until the tracker's own fields hold
        // both the new status and the new RAT before moving on.
        waitFor(() -> trackers.get(0) != null && (int) field(trackers.get(0), "mStatus") == status
                && (int) field(trackers.get(0), "mRat") == rat);
    }

    @Test
    public void disconnectIsHeldUntilImsLeavesIwlan() throws Exception {
        startCne();
        ims(3, IWLAN);
        disconnect();
        // Registered (status 3) on IWLAN, so the receiver is still blocked after 300 ms.
        assertFalse(returnedWithin(300));
        // Moving to LTE releases the held receiver.
        ims(3, LTE);
        assertTrue(returnedWithin(TIMEOUT));

        ims(3, IWLAN);
        disconnect();
        assertFalse(returnedWithin(300));
        // Status 0 on IWLAN releases it too.
        ims(0, IWLAN);
        assertTrue(returnedWithin(TIMEOUT));
    }

    @Test
    public void delaySettingBoundsTheWaitAndOtherRatsPass() throws Exception {
        startCne();
        // Registration on LTE does not hold the disconnect at all.
        ims(3, LTE);
        disconnect();
        assertTrue(returnedWithin(TIMEOUT));

        // With the delay setting at 1, the hold outlasts 500 ms but ends within TIMEOUT even
        // though IMS stays on IWLAN.
        Settings.Secure.putInt(app.getContentResolver(), "wifi_disconnect_delay_duration", 1);
        ims(3, IWLAN);
        disconnect();
        assertFalse(returnedWithin(500));
        assertTrue(returnedWithin(TIMEOUT));
    }
}
