package com.qualcomm.qti.cne;

import android.app.Application;

import cnd.Cnd;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Serves a fresh cnd stand-in for each test and starts the service as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class CneTestBase {
    protected static final long TIMEOUT = 5000;
    protected Cnd cnd;
    protected Application app;
    protected CneApp service;

    @Before
    public void serveCnd() {
        app = RuntimeEnvironment.getApplication();
        cnd = new Cnd();
        cnd.serve();
    }

    /** Creates CneApp and waits until the last listener has replayed its state to cnd. */
    protected CneApp startCne() {
        service = Robolectric.buildService(CneApp.class).create().get();
        cnd.await("notifyIMSProfileOverrideSetting", 1, TIMEOUT);
        return service;
    }

    /** Waits for the count-th call of that name and returns its values. */
    protected Object[] await(String call, int count) {
        List<Object[]> got = cnd.await(call, count, TIMEOUT);
        if (got.size() < count) {
            throw new AssertionError("cnd got " + got.size() + " " + call + ", wanted " + count);
        }
        return got.get(count - 1);
    }

    /** Lets background work run for a while, for checks that something is not sent. */
    protected static void settle() throws InterruptedException {
        Thread.sleep(300);
    }
}
