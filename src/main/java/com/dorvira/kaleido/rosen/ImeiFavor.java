/*
 * Reads the device's Settings.Secure.ANDROID_ID value and stores it under KEY_IMEI for the host's
 * current GMMI handle. It then reports the request named by KEY_REQUEST_ID as OK. All of this
 * happens synchronously before returning 1.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.provider.Settings;

import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.dorvira.utils.PFFavorsUtils;

public class ImeiFavor {
	private static final String TAG = "IMEI";
	private static final String KEY_IMEI = "KEY_IMEI";

	public static int main(final Activity activity) {
		final RosenIF rosen = (RosenIF) activity;
		final long gmmiHandle = rosen.getGMMIHandle();

		final String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

		rosen.createData(gmmiHandle, ImeiFavor.KEY_IMEI, deviceId);
		final String requestId = rosen.findStringData(gmmiHandle, PFFavorsUtils.KEY_REQUEST_ID);
		// Answers the caller's KEY_REQUEST_ID as done.
		PFFavorsUtils.manageRequestAnswer(activity, PFFavorsUtils.REQUEST_ANSWER_OK, requestId);
		return 1;
	}
}
