/*
 * Tests call the daemon from other threads. Calls are recorded under the instance lock, and
 * notifyAll wakes await, while serve, die, lookup and linkToDeath share the class lock that lookup
 * waits on. A call on a dead daemon throws RemoteException before it is recorded, so received and
 * lines hold only calls made while it was alive.
 */
package cnd;

import android.os.IHwBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vendor.qti.data.factory.V2_6.IFactory;
import vendor.qti.hardware.data.cne.internal.server.V1_0.DefaultNetwork;
import vendor.qti.hardware.data.cne.internal.server.V1_0.DumpableResult;
import vendor.qti.hardware.data.cne.internal.server.V1_0.NatKeepAliveResult;
import vendor.qti.hardware.data.cne.internal.server.V1_0.ProfileOverride;
import vendor.qti.hardware.data.cne.internal.server.V1_0.ProfileWlanStatus;
import vendor.qti.hardware.data.cne.internal.server.V1_0.RatInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WifiApInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WifiP2pInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WlanConnectionInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.WwanInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_1.WlanInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_2.AppStats;
import vendor.qti.hardware.data.cne.internal.server.V1_3.ICneService;
import vendor.qti.hardware.data.cne.internal.server.V1_3.IServiceCallback;

/*
 * Stand-in for the native connectivity daemon cnd, which cannot be had here. Once served it is
 * what IFactory.getService("default", ...) finds; createCneIService_1_3 answers status 0 with
 * itself as the ICneService. It keeps the registered IServiceCallback so that a run can send the
 * service cnd's requests, records (and logs) each call the service makes with its values, returns
 * those lines from provideDump, and can be made to die (its death recipients fire) and be served
 * again. Only the instance a lookup first saw can answer that lookup, as a restarted daemon would.
 */
public class Cnd implements IFactory, ICneService {
    private static final String LOGTAG = "cnd";
    private static final String INSTANCE = "default";
    private static Cnd sServed;

    private final List<String> mCalls = new ArrayList<>();
    private final List<Object[]> mArgs = new ArrayList<>();
    private final Map<IHwBinder.DeathRecipient, Long> mDeathRecipients = new LinkedHashMap<>();
    private IServiceCallback mCallback;
    private volatile boolean mAlive;

    /** Makes this daemon the one lookups find, and wakes lookups that wait for it. */
    public void serve() {
        synchronized (Cnd.class) {
            mAlive = true;
            sServed = this;
            Cnd.class.notifyAll();
        }
    }

    /** The daemon dies: calls fail from now on and every linked death recipient fires. */
    public void die() {
        Map<IHwBinder.DeathRecipient, Long> recipients;
        synchronized (Cnd.class) {
            mAlive = false;
            mCallback = null;
            recipients = new LinkedHashMap<>(mDeathRecipients);
            mDeathRecipients.clear();
        }
        Log.i(LOGTAG, "cnd died");
        for (Map.Entry<IHwBinder.DeathRecipient, Long> e : recipients.entrySet()) {
            e.getKey().serviceDied(e.getValue());
        }
    }

    public static IFactory lookup(String name, boolean retry) {
        synchronized (Cnd.class) {
            Cnd seen = sServed;
            while (!INSTANCE.equals(name) || seen == null || !seen.mAlive) {
                if (!retry) {
                    return null;
                }
                try {
                    Cnd.class.wait();
                } catch (InterruptedException e) {
                    return null;
                }
                if (seen == null) {
                    seen = sServed;
                }
            }
            return seen;
        }
    }

    /** The callback the service registered, through which a run sends cnd's requests. */
    public synchronized IServiceCallback callback() {
        return mCallback;
    }

    public synchronized int deathLinks() {
        return mDeathRecipients.size();
    }

    /** The values of each call of that name received so far, oldest first. */
    public synchronized List<Object[]> received(String call) {
        List<Object[]> ret = new ArrayList<>();
        for (int i = 0; i < mCalls.size(); i++) {
            if (mCalls.get(i).equals(call)) {
                ret.add(mArgs.get(i));
            }
        }
        return ret;
    }

    /** Waits up to timeoutMs for at least count calls of that name, then returns them. */
    public synchronized List<Object[]> await(String call, int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (received(call).size() < count && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return received(call);
    }

    /** Every recorded call as one line, the form provideDump returns and the log shows. */
    public synchronized List<String> lines() {
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < mCalls.size(); i++) {
            ret.add(line(mCalls.get(i), mArgs.get(i)));
        }
        return ret;
    }

    private synchronized void record(String call, Object... args) throws RemoteException {
        if (!mAlive) {
            throw new RemoteException("cnd is dead");
        }
        mCalls.add(call);
        mArgs.add(args);
        Log.i(LOGTAG, "<- " + line(call, args));
        notifyAll();
    }

    private static String line(String call, Object[] args) {
        StringBuilder sb = new StringBuilder(call).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(format(args[i]));
        }
        return sb.append(')').toString();
    }

    /** HIDL structs print as Name{field=value, ...}, lists element by element. */
    private static String format(Object o) {
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object e : (List<?>) o) {
                sb.append(sb.length() == 1 ? "" : ", ").append(format(e));
            }
            return sb.append(']').toString();
        }
        if (o == null || !o.getClass().getName().startsWith("vendor.")) {
            return String.valueOf(o);
        }
        StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
        for (Field f : o.getClass().getFields()) {
            try {
                sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ")
                        .append(f.getName()).append('=').append(format(f.get(o)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.append('}').toString();
    }

    // IFactory
    @Override
    public void createCneIService_1_3(IServiceCallback cb, createCneIService_1_3Callback result)
            throws RemoteException {
        record("createCneIService_1_3", cb);
        result.onValues(0, this);
    }

    // ICneService
    @Override
    public void regServiceCallback_1_3(IServiceCallback cb) throws RemoteException {
        record("regServiceCallback_1_3", cb);
        synchronized (this) {
            mCallback = cb;
        }
    }

    @Override
    public void deRegServiceCallback_1_3(IServiceCallback cb) throws RemoteException {
        record("deRegServiceCallback_1_3", cb);
        synchronized (this) {
            if (mCallback == cb) {
                mCallback = null;
            }
        }
    }

    @Override
    public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
        synchronized (Cnd.class) {
            if (!mAlive) {
                return false;
            }
            mDeathRecipients.put(recipient, cookie);
            return true;
        }
    }

    @Override
    public DumpableResult provideDump(ArrayList<String> args) throws RemoteException {
        if (!mAlive) {
            throw new RemoteException("cnd is dead");
        }
        DumpableResult ret = new DumpableResult();
        ret.logs.addAll(lines());
        return ret;
    }

    @Override
    public void sendNetRequestResult(RatInfo ratInfo, int status) throws RemoteException {
        record("sendNetRequestResult", ratInfo, status);
    }

    @Override
    public void sendWwanStatus(WwanInfo wwanInfo, String timeStamp) throws RemoteException {
        record("sendWwanStatus", wwanInfo, timeStamp);
    }

    @Override
    public void sendWifiStatus_1_1(WlanInfo wlanInfo, String timeStamp) throws RemoteException {
        record("sendWifiStatus_1_1", wlanInfo, timeStamp);
    }

    @Override
    public void notifyWlanConnectivityUp(WlanConnectionInfo info) throws RemoteException {
        record("notifyWlanConnectivityUp", info);
    }

    @Override
    public void sendWlanStatusforProfile(ProfileWlanStatus status) throws RemoteException {
        record("sendWlanStatusforProfile", status);
    }

    @Override
    public void sendDefaultNwMsg(DefaultNetwork defaultNetwork) throws RemoteException {
        record("sendDefaultNwMsg", defaultNetwork);
    }

    @Override
    public void sendNatKaResult(NatKeepAliveResult result) throws RemoteException {
        record("sendNatKaResult", result);
    }

    @Override
    public void sendWifiP2pInfo(WifiP2pInfo info) throws RemoteException {
        record("sendWifiP2pInfo", info);
    }

    @Override
    public void sendWifiApInfo(WifiApInfo info) throws RemoteException {
        record("sendWifiApInfo", info);
    }

    @Override
    public void sendSecureModeResponse(int status) throws RemoteException {
        record("sendSecureModeResponse", status);
    }

    @Override
    public void notifyIMSProfileOverrideSetting(ProfileOverride profileOverride)
            throws RemoteException {
        record("notifyIMSProfileOverrideSetting", profileOverride);
    }

    @Override
    public void sendAppStats(ArrayList<AppStats> stats) throws RemoteException {
        record("sendAppStats", stats);
    }
}
