package com.dorvira.kaleido.rosen.interfaces;

import android.app.Activity;

/**
 * This interface defined a callback to be implemented by class willing to be
 * notified at the same time as the KView#onResume()
 * 
 *
 */
public interface RosenActivityOnResumeHandlerIF {
	/**
	 * Registered through RosenIF.addOnResumeHandler; receives the Activity being resumed.
	 */
	public void onRosenActivityResume(Activity parentActivity);
}
