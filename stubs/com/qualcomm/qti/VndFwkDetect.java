package com.qualcomm.qti;

/*
 * Stand-in for the device vendor's framework detector, which asks a native library whether the
 * vendor-enhanced framework is present. This one reports the mask a run sets.
 */
public class VndFwkDetect {
    private static volatile int sVendorEnhancedInfo = 0;

    public static void setVendorEnhancedInfo(int mask) {
        sVendorEnhancedInfo = mask;
    }

    public int getVendorEnhancedInfo() {
        return sVendorEnhancedInfo;
    }
}
