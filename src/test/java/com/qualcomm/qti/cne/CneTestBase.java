/*
 * Base for the service tests. Before each test it serves a new Cnd, and its helpers do the rest of
 * the setup. They start CneApp, wait for calls cnd records and follow private field chains by
 * reflection. They also register networks with Robolectric's ConnectivityManager, build dynamic
 * proxies for platform binder interfaces and poll conditions. Every wait shares TIMEOUT, so a hung
 * step fails after about five seconds instead of blocking. Tests set up any platform state the
 * service reads on create, then call startCne, and then drive the service through cnd.callback().
 */
package com.qualcomm.qti.cne;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import cnd.Cnd;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Serves a fresh cnd stand-in for each test and starts the service as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class CneTestBase {
    /**
     * Milliseconds; the bound for every await and waitFor in the subclasses.
     */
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
        // The result is not checked here: if the report never comes, startCne still returns and
        // the later assertions are what fail.
        cnd.await("notifyIMSProfileOverrideSetting", 1, TIMEOUT);
        return service;
    }

    /** Waits for the count-th call of that name and returns its values. */
    protected Object[] await(String call, int count) {
        // cnd.await returns whatever arrived by the timeout, possibly fewer than count. For
        // example, asking for count 3 when only 2 came gives a list of size 2 and the
        // AssertionError below.
        List<Object[]> got = cnd.await(call, count, TIMEOUT);
        if (got.size() < count) {
            throw new AssertionError("cnd got " + got.size() + " " + call + ", wanted " + count);
        }
        // count is 1-based, so the count-th call sits at index count - 1.
        return got.get(count - 1);
    }

    /** Follows a chain of fields from o, e.g. the callback a relay registered. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String... names) {
        // Each name is looked up on the object returned for the previous one, so order matters:
        // e.g. service, then mDataCallAgent, then mTrackers.
        for (String name : names) {
            o = ReflectionHelpers.getField(o, name);
        }
        // Unchecked cast: a wrong T only fails where the caller uses the value.
        return (T) o;
    }

    /** Tells the host stand-in about a network, as the platform would before a callback. */
    protected Network network(int id, int legacyType, NetworkCapabilities nc, LinkProperties lp) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The same Network object keys the info, capabilities and link properties below, so
        // lookups by it all agree.
        Network n = ShadowNetwork.newInstance(id);
        // The legacy NetworkInfo is marked connected and available with subtype 0, using the given
        // legacy type.
        shadowOf(cm).addNetwork(n, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                legacyType, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(n, nc);
        shadowOf(cm).setLinkProperties(n, lp);
        return n;
    }

    protected static LinkProperties linkProperties(String iface, String... addresses)
            throws Exception {
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(iface);
        for (String a : addresses) {
            lp.addLinkAddress(new LinkAddress(InetAddress.getByName(a),
                    a.contains(":") ? 64 : 24));
        }
        return lp;
    }

    /** A host service: methods named in answers reply through them, the others with defaults. */
    @SuppressWarnings("unchecked")
    protected static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        // Unanswered methods return the zero value of a primitive return type, read from a
        // one-element array of that type (false for boolean, 0 for int). They return null for
        // objects and void. Returning null for a primitive would make the proxy throw on unboxing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> answers.containsKey(m.getName()) ? answers.get(m.getName()).apply(a)
                        : m.getReturnType().isPrimitive() && m.getReturnType() != void.class
                        ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock and the condition is re-checked every 10 ms.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }

    /** The request a callback is registered with, once it is. */
    protected static android.net.NetworkRequest requestOf(ConnectivityManager.NetworkCallback cb)
            throws InterruptedException {
        // Robolectric keeps registered callbacks in a static map from callback to registration;
        // the request is read from the registration's request field.
        Map<?, ?> registrations = ReflectionHelpers.getStaticField(
                org.robolectric.shadows.ShadowConnectivityManager.class, "networkCallbacks");
        // Registration happens off the test thread after the call that causes it, so this polls
        // before reading.
        waitFor(() -> registrations.containsKey(cb));
        return field(registrations.get(cb), "request");
    }

    /** Lets background work run for a while, for checks that something is not sent. */
    protected static void settle() throws InterruptedException {
        // A check made after this only sees what background work sent within these 300 ms.
        Thread.sleep(300);
    }
}
