package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.os.Build;

import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.dorvira.utils.PFFavorsUtils;

public class SerialFavor {
    private static final String TAG = "SERIAL";
    private static final String KEY_SERIAL= "KEY_SERIAL";

    /**
     * Stores the device serial under KEY_SERIAL, then answers the request whose id is read from
     * KEY_REQUEST_ID. Always returns 1.
     */
    public static int main(Activity activity)
    {
        RosenIF theActivity = (RosenIF) activity;
        long gMMI = theActivity.getGMMIHandle();

        theActivity.createData(gMMI, KEY_SERIAL, Build.SERIAL);

        PFFavorsUtils.manageRequestAnswer(activity, 1, theActivity.findStringData(gMMI, "KEY_REQUEST_ID"));
        return 1;
    }
}
