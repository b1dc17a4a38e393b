/*
 * Loads the native CneAppJni library once, when the class is first initialized, and exposes static
 * native entry points that pass Parcels, strings or ints from Java to that library. isJniLibLoaded
 * tells callers whether loading succeeded.
 */
package com.qualcomm.qti.cne.hwinterface;

import android.os.Parcel;
import android.util.Log;

public class NativeAidlJniHelper {

    private static final String LOGTAG = "QCNEJ/NativeAidlJniHelper";

    //Load JNI library
    public static boolean isJniLibLoaded = false;
    static {
        if (isJniLibLoaded == false) {
            // The flag is set only after loadLibrary returns. On UnsatisfiedLinkError it stays
            // false and the class still initializes, but any native method called afterwards
            // throws UnsatisfiedLinkError itself.
            try {
                System.loadLibrary("CneAppJni");
                Log.d(LOGTAG, "done loading jnihelper");
                isJniLibLoaded = true;
            } catch (UnsatisfiedLinkError ule) {
                Log.e(LOGTAG, "Failed to load native library");
                ule.printStackTrace();
            }
        }
    }

    public static native void regServiceCallback();

    public static native void deRegServiceCallback();

    public static native void initialize();

    public static native void createCneIService();

    public static native void sendNetRequestResult(Parcel handle, int status);

    public static native void sendWwanStatus(Parcel handle, String links);

    public static native void sendWifiStatus(Parcel handle, String links);

    public static native void notifyWlanConnectivityUp(Parcel handle);

    public static native void sendWlanStatusForProfile(Parcel handle);

    public static native void sendDefaultNwMsg(Parcel handle);

    public static native void sendNatKaResult(Parcel handle);

    public static native void sendWifiP2pInfo(Parcel handle);

    public static native void sendWifiApInfo(Parcel handle);

    /**
     * Unlike its neighbours, this takes a plain int instead of a Parcel.
     */
    public static native void sendSecureModeResponse(int handle);

    public static native void notifyIMSProfileOverrideSetting(Parcel handle);

    /**
     * Takes an array of Parcels, one native call for the whole batch.
     */
    public static native void sendAppStats(Parcel[] data);
}
