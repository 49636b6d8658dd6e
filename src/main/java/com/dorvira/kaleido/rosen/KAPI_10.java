package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

public final class KAPI_10 {
	/**
	 * The adapter is null on devices without NFC, so both methods then do nothing.
	 */
	public static final void disableForegroundNFCDispatch(final Activity activity) {
		final Context context = activity.getApplicationContext();
		final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (null != nfcAdapter) {
			nfcAdapter.disableForegroundDispatch(activity);
		}
	}

	/**
	 * Must be called while the activity is in the foreground, and on the main thread.
	 */
	public static final void enableForegroundNFCDispatch(final Activity activity) {
		final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
		if (null != nfcAdapter) {
			// Context
			final Context applicationContext = activity.getApplicationContext();
			// Class
			final Class<?> activityClass = activity.getClass();
			// Make an Intent for the foreground app
			final Intent intent = new Intent(applicationContext, activityClass);
			// Use FLAG_ACTIVITY_SINGLE_TOP to prevent multiple copies of the app
			// running
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Request code 0. The activity receives the tag through its single-top intent.
			final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

			//no intent filters or tech lists: all tags are dispatched to the activity
			nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
		}
	}
}
