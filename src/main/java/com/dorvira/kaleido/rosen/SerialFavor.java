/*
 * Stores the device serial in the MMI data store under KEY_SERIAL, then answers the pending
 * request as OK using the request id read from the same store. main returns 1 whatever serial it
 * obtained.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.os.Build;

import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.dorvira.utils.PFFavorsUtils;

public class SerialFavor {
    private static final String TAG = "SERIAL";
    private static final String KEY_SERIAL= "KEY_SERIAL";

    public static int main(Activity activity)
    {
        RosenIF theActivity = (RosenIF) activity;
        long gMMI = theActivity.getGMMIHandle();

        // Build.SERIAL is "unknown" from Android 8; getSerial needs the phone state permission
        String serial = Build.SERIAL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                serial = Build.getSerial();
            } catch (SecurityException e) {
                // from Android 10 only privileged apps may read it
            }
        }
        // Below Android 8, or when getSerial is refused, the Build.SERIAL value is what gets
        // stored.
        theActivity.createData(gMMI, KEY_SERIAL, serial);

        PFFavorsUtils.manageRequestAnswer(activity, PFFavorsUtils.REQUEST_ANSWER_OK, theActivity.findStringData(gMMI, PFFavorsUtils.KEY_REQUEST_ID));
        return 1;
    }
}
