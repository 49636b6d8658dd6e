/*
 * Registers a location listener with the system LocationManager when run on the thread it is
 * posted to. The only action carries its activity, provider and listener in a vector of
 * parameters.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

import com.dorvira.utils.PFFavorsUtils;

import java.util.Vector;

class MyGPSGLThread implements Runnable {
	private final static String TAG = "WEB_VIEW_FAVOR_GPS_THREAD";
	public final static int ACTION_UPDATE_LOCATION = 0;
	private int action;
	private Vector params;
	
	// Constructor
	public MyGPSGLThread(int action, Vector params) {
		this.action = action;
		this.params = params;
	}
	
	// Run
	@Override
	public void run() {
		// Other action values do nothing; params must hold the activity, provider name and
		// listener at indexes 0, 1 and 2.
		if(this.action == MyGPSGLThread.ACTION_UPDATE_LOCATION) {
			
			Activity activity = (Activity) this.params.elementAt(0);
			String provider = (String) this.params.elementAt(1);
			LocationListener locationListener = (LocationListener) this.params.elementAt(2);
			
			LocationManager locationManager =
					(LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			// ======================================== REGISTER LOCATION UPDATES ========================================
			try {
				// A minimum time and distance of 0 request every update the provider delivers.
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			} catch (Throwable e) {
				// Any failure, such as a SecurityException when location permission is missing, is
				// logged rather than thrown.
				PFFavorsUtils.log(TAG, "error while getting opengl locations updates----->"+e+"<");
			}
		}
	}
}
