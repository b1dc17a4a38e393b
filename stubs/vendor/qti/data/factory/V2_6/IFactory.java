/*
 * The generated getService asks hwservicemanager and throws NoSuchElementException when nothing is
 * registered, whereas this one defers to cnd.Cnd.lookup.
 */
package vendor.qti.data.factory.V2_6;

import android.os.RemoteException;

import vendor.qti.hardware.data.cne.internal.server.V1_3.ICneService;
import vendor.qti.hardware.data.cne.internal.server.V1_3.IServiceCallback;

/*
 * Stand-in for the vendor HIDL interface vendor.qti.data.factory@2.6::IFactory. The real one is
 * generated from the vendor's .hal files and looked up in hwservicemanager; here getService finds
 * the instance that cnd.Cnd serves.
 */
public interface IFactory {
    interface createCneIService_1_3Callback {
        void onValues(int status, ICneService service);
    }

    void createCneIService_1_3(IServiceCallback cb, createCneIService_1_3Callback result)
            throws RemoteException;

    /**
     * Returns the served instance; with retry true it waits until one is served, as the real
     * lookup waits for the daemon, otherwise it returns null when none is.
     */
    static IFactory getService(String name, boolean retry) throws RemoteException {
        return cnd.Cnd.lookup(name, retry);
    }
}
