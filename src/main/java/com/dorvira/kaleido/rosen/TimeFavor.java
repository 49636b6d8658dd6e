/*
 * Writes the device's standard time zone offset in minutes and a reduced current time into the
 * shared store, then answers the pending request as OK.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;

import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.dorvira.utils.PFFavorsUtils;

import java.util.TimeZone;

public class TimeFavor {

    private static final String TAG = "TIME_FAVOR";

    private final static String KEY_TIMEZONE_OFFSET = "KEY_TIMEZONE_OFFSET";
    private final static String KEY_TIME_MILLISECOND = "KEY_TIME_MILLISECOND";

    public static int main (Activity activity) {
        RosenIF rosen = (RosenIF) activity;
        long gmmiHandle = rosen.getGMMIHandle();

        // getRawOffset is in milliseconds and leaves out daylight saving, so UTC+2 gives 7200000 /
        // 60000 = 120 minutes.
        rosen.mmi_replaceIntDataWithoutLock(
                gmmiHandle,
                KEY_TIMEZONE_OFFSET,
                TimeZone.getDefault().getRawOffset() / 60000
        );
        // The remainder is always below the 0xFFFFFFF modulus, so the stored value fits in 28
        // bits.
        rosen.mmi_replaceIntDataWithoutLock(gmmiHandle, KEY_TIME_MILLISECOND, System.currentTimeMillis() % 0xFFFFFFFL);

        // The request id is read from the shared store and answered after both values are written.
        PFFavorsUtils.manageRequestAnswer(activity, PFFavorsUtils.REQUEST_ANSWER_OK, rosen.findStringData(gmmiHandle, PFFavorsUtils.KEY_REQUEST_ID));
        return 1;
    }
}
