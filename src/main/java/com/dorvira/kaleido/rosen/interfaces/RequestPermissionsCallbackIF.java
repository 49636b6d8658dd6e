package com.dorvira.kaleido.rosen.interfaces;

import android.app.Activity;

/**
 * This interface defined a callback to be implemented by class willing to be
 * notified by Android permissions change
 * 
 */
public interface RequestPermissionsCallbackIF {
	/**
	 * Parameters mirror Activity.onRequestPermissionsResult, so grantResults is read index by
	 * index against permissions.
	 */
	public void onKandroidRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults);
}
