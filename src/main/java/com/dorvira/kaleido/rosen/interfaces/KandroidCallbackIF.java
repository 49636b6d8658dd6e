package com.dorvira.kaleido.rosen.interfaces;

import android.content.Context;
import android.content.Intent;

/**
 * KandroidCallbackIF.
 * 
 * This interface defines the callbacks triggered by important mobile application events :
 * launch, destruction, pause/resume ...
 * 
 * Users can implement this interface and register it in the RosenIF using the
 * addKandroidCallback(KandroidCallbackIF) method
 * 
 */
public interface KandroidCallbackIF {
	
	/**
	 * This method is triggered right after the remote machine is created.
	 */
	public void onKandroidStart();
	
	/**
	 * This method is triggered when an action has potentially imply a reload of the layout : the ROSEN layout is
	 * ready and can now be queried
	 */
	public void onKandroidRestart();
	
	/**
	 * This method is triggered right before destroying all the layout and the machine
	 */
	public void onKandroidStop();
	
	/**
	 * Called at the begining of {@link com.dorvira.kaleido.rosen.KView#onPause onPause}.
	 */
	public void onKandroidPause();

	/**
	 * Called at the end of {@link com.dorvira.kaleido.rosen.KView#onResume onResume}.
	 */
	public void onKandroidResume();

	/**
	 * This method is triggered when receiving a new Intent from another application (mostly uris)
	 * @param context
	 * 				the activity context
	 * @param intent
	 * 				the new intent. The class that implements this method can get an URI by getting the intent's data
	 * 					via Intent.getData()
	 */
	public void onKandroidNewIntent(Context context, Intent intent);
	
	/**
	 * This method is triggered right before the remote machine as been destroyed (release)
	 */
	public void onKandroidDestroy();

	
}
