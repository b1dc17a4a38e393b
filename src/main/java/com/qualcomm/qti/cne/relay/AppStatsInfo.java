/*
 * Mutable record of one app's traffic sample: package name, uid, foreground flag, timestamp, and
 * received and sent byte counts. Each field is read and set through its own accessor, with no
 * checks. Fields that are never set keep Java defaults: a null name, zero numbers and a false
 * flag.
 */
package com.qualcomm.qti.cne.relay;

/**
 * Plain holder of per-app traffic stats.
 */
public class AppStatsInfo {

    private String packageName;
    private int uid;
    private boolean isFg;
    private long timestamp;
    private long rxBytes;
    private long txBytes;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public boolean getIsFg() {
        return isFg;
    }

    public void setIsFg(boolean isFg) {
        this.isFg = isFg;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    /**
     * Joins all six fields into one log line; a null package name prints as "null".
     */
    public String toString() {
        return "[AppStatsInfo]: " + "packageName = " + packageName +
                " uid = " + uid + " isFg = " + isFg + " timestamp = " + timestamp +
                " rxBytes = " + rxBytes + " txBytes = " + txBytes;
    }

}
