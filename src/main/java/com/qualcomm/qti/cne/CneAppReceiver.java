/*
 * Starts the CneApp service when the device reports that a locked or full boot has completed, and
 * does so at most once per process after a start succeeds. Null intents, null actions and any
 * other action are logged and ignored.
 */
package com.qualcomm.qti.cne;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

//BroadcastReceiver for handling ACTION_LOCKED_BOOT_COMPLETED and ACTION_BOOT_COMPLETED.
public class CneAppReceiver extends BroadcastReceiver {
    private static final String LOGTAG = "QCNEJ/CneAppReceiver";
    /**
     * Static, so it lasts across receiver instances for the life of the process and stops the
     * second of the two boot broadcasts from starting the service again.
     */
    private static boolean isServiceStarted = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentActionStr;

        if (intent == null) {
            Log.e(LOGTAG, "Null Intent received");
            return;
        }

        intentActionStr = intent.getAction();
        if (intentActionStr == null) {
            Log.e(LOGTAG, "Null intent action received");
            return;
        }

        if (intentActionStr.equals(Intent.ACTION_LOCKED_BOOT_COMPLETED) ||
            intentActionStr.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d(LOGTAG, "ACTION_LOCKED_BOOT_COMPLETED or ACTION_BOOT_COMPLETED received");

            if (!isServiceStarted) {
                Log.d(LOGTAG, "START CneApp");

                ComponentName comp = new ComponentName(context.getPackageName(),
                                                       CneApp.class.getName());
                ComponentName service = context.startService(new Intent().setComponent(comp));
                if (service == null) {
                    Log.e(LOGTAG, "CneApp Could Not Start Service " + comp.toString());
                } else {
                    Log.d(LOGTAG, "CneApp Started Successfully");
                    // Set only when startService returns a component, so a failed start is tried
                    // again on the next boot broadcast.
                    isServiceStarted = true;
                }
            } else {
                Log.d(LOGTAG, "CneApp already Started");
            }
        } else {
            Log.d(LOGTAG, "CneAppReceiver received unknown action: " + intentActionStr);
            return;
        }
    }
}
