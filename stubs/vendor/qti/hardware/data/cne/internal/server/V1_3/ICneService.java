package vendor.qti.hardware.data.cne.internal.server.V1_3;

import android.os.IHwBinder;
import android.os.RemoteException;

import java.util.ArrayList;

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

/*
 * Stand-in for the vendor HIDL interface ICneService 1.3: what the service sends to cnd. The real
 * interface is generated from the vendor's .hal files and cannot be had here; cnd.Cnd serves it.
 */
public interface ICneService {
    void sendNetRequestResult(RatInfo ratInfo, int status) throws RemoteException;

    void sendWwanStatus(WwanInfo wwanInfo, String timeStamp) throws RemoteException;

    void sendWifiStatus_1_1(WlanInfo wlanInfo, String timeStamp) throws RemoteException;

    void notifyWlanConnectivityUp(WlanConnectionInfo info) throws RemoteException;

    void sendWlanStatusforProfile(ProfileWlanStatus status) throws RemoteException;

    void sendDefaultNwMsg(DefaultNetwork defaultNetwork) throws RemoteException;

    void sendNatKaResult(NatKeepAliveResult result) throws RemoteException;

    void sendWifiP2pInfo(WifiP2pInfo info) throws RemoteException;

    void sendWifiApInfo(WifiApInfo info) throws RemoteException;

    void sendSecureModeResponse(int status) throws RemoteException;

    void notifyIMSProfileOverrideSetting(ProfileOverride profileOverride) throws RemoteException;

    void sendAppStats(ArrayList<AppStats> stats) throws RemoteException;

    DumpableResult provideDump(ArrayList<String> args) throws RemoteException;

    void regServiceCallback_1_3(IServiceCallback cb) throws RemoteException;

    void deRegServiceCallback_1_3(IServiceCallback cb) throws RemoteException;

    /**
     * The generated interface inherits this from IBase together with asBinder, ping and the other
     * IBase calls, and only this one is declared here.
     */
    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;
}
