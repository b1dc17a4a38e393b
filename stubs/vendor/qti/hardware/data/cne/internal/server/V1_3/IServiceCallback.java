/*
 * Unlike the generated interface, whose Stub extends HwBinder and dispatches incoming transactions
 * to these methods, the Stub here is empty and adds nothing to the interface.
 */
package vendor.qti.hardware.data.cne.internal.server.V1_3;

import android.os.NativeHandle;
import android.os.RemoteException;

import java.util.ArrayList;

import vendor.qti.hardware.data.cne.internal.constants.V1_0.NetRequestInfo;
import vendor.qti.hardware.data.cne.internal.server.V1_0.NatKeepAliveRequestMsg;
import vendor.qti.hardware.data.cne.internal.server.V1_0.RssiOffloadMsg;

/*
 * Stand-in for the vendor HIDL interface IServiceCallback 1.3: the requests cnd sends to the
 * service. The real interface is generated from the vendor's .hal files and cannot be had here.
 */
public interface IServiceCallback {
    void requestRssiOffload(boolean start, RssiOffloadMsg in) throws RemoteException;

    void requestNatKeepAlive(boolean start, NatKeepAliveRequestMsg in) throws RemoteException;

    void requestNatKeepAlive_1_1(boolean start, NatKeepAliveRequestMsg in, NativeHandle fd)
            throws RemoteException;

    void requestNetwork(boolean bringup, NetRequestInfo in) throws RemoteException;

    void requestCountryCodeRefresh() throws RemoteException;

    void notifyImsRegistrationStatusChanged(int slot, int status, int rat) throws RemoteException;

    void pollAppStats(int interval, ArrayList<String> packages) throws RemoteException;

    void notifySecureMode(int pType, int pState) throws RemoteException;

    /** Base of the service side's implementation. */
    abstract class Stub implements IServiceCallback {
    }
}
