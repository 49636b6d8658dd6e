/*
 * Reads the subscriber ID from TelephonyManager and stores it under KEY_IMSI for the host's
 * current GMMI handle. It then reports the request named by KEY_REQUEST_ID as OK and returns 1.
 * getSubscriberId returns null when no ID is available, and that null is stored as is.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.dorvira.utils.PFFavorsUtils;

public class ImsiFavor {
	private static final String TAG = "IMSI";
	private static final String KEY_IMSI = "KEY_IMSI";

	public static int main(final Activity activity) {
		final RosenIF rosen = (RosenIF) activity;
		final long gmmiHandle = rosen.getGMMIHandle();

		final TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		final String subscriberId = telephonyManager.getSubscriberId();

		rosen.createData(gmmiHandle, ImsiFavor.KEY_IMSI, subscriberId);

		final String requestId = rosen.findStringData(gmmiHandle, PFFavorsUtils.KEY_REQUEST_ID);
		// Answers the caller's KEY_REQUEST_ID as done.
		PFFavorsUtils.manageRequestAnswer(activity, PFFavorsUtils.REQUEST_ANSWER_OK, requestId);

		return 1;
	}
}
