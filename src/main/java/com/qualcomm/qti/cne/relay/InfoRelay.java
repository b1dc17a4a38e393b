/*
 * Base for relays that cache network state and push it to native. start registers a service
 * listener; each time native reports itself up, the listener calls refreshInfo and then sendInfo
 * so that the subclass resends its cached state. start also stamps the cache time.
 */
package com.qualcomm.qti.cne.relay;

import android.util.Log;

import com.qualcomm.qti.cne.hwinterface.NativeConnector;

import java.sql.Timestamp;

public abstract class InfoRelay {

    private static final String LOGTAG = "QCNEJ/InfoRelay";
    private static final boolean DBG = true;

    //Timestamp for when the cache was last updated
    private String mLastCacheTimeStamp;

    protected NativeConnector mConnector;

    public InfoRelay(NativeConnector connector) {
        mConnector = connector;
    }

    public boolean start() {
        mConnector.listen(new NativeConnector.ServiceListener() {
            public void onServiceIndication(boolean isNativeActive) {
                if (!isNativeActive) {
                    Log.i(LOGTAG, "Native connection is down");
                } else {
                    Log.i(LOGTAG, "Native connection is up," +
                            " restore information");
                    postCndUpInit();
                }
            }
        });

        mLastCacheTimeStamp =
                new Timestamp(System.currentTimeMillis()).toString();
        return true;
    }

    public boolean stop() {
        return true;
    }

    /**
     * Subclasses call this after changing their cache; the stamp is Timestamp text (date, time and
     * fractional seconds), and getTimeStamp returns null until start or this has run.
     */
    public void setTimeStamp() {
        mLastCacheTimeStamp =
                new Timestamp(System.currentTimeMillis()).toString();
    }

    public String getTimeStamp() {
        return mLastCacheTimeStamp;
    }

    //Subclass hooks
    protected abstract boolean sendInfo();
    /**
     * postCndUpInit calls this just before sendInfo, so an override can update the cache before
     * the resend.
     */
    protected void refreshInfo() {
    };

    private void postCndUpInit() {
        refreshInfo();
        sendInfo();
    }
}
