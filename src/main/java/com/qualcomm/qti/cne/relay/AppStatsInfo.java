package com.qualcomm.qti.cne.relay;

/**
 * Plain holder of per-app traffic stats. rxBytes and txBytes are int, so counts above
 * Integer.MAX_VALUE (about 2.1 GB) can't be held; the caller has to narrow them.
 */
public class AppStatsInfo {

    private String packageName;
    private int uid;
    private boolean isFg;
    private long timestamp;
    private int rxBytes;
    private int txBytes;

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

    public int getRxBytes() {
        return rxBytes;
    }

    public void setRxBytes(int rxBytes) {
        this.rxBytes = rxBytes;
    }

    public int getTxBytes() {
        return txBytes;
    }

    public void setTxBytes(int txBytes) {
        this.txBytes = txBytes;
    }

    /**
     * Single-line form for logging.
     */
    public String toString() {
        return "[AppStatsInfo]: " + "packageName = " + packageName +
                " uid = " + uid + " isFg = " + isFg + " timestamp = " + timestamp +
                " rxBytes = " + rxBytes + " txBytes = " + txBytes;
    }

}
