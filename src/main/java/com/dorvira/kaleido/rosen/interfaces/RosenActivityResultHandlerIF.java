package com.dorvira.kaleido.rosen.interfaces;

import android.content.Intent;

/**
 * RosenActivityResultHandlerIF.
 * This interface define a single callback that will be trigger when an activity returns some data
 */
public interface RosenActivityResultHandlerIF {
	/**
	 * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
	 */
	public void onRosenActivityResult(int requestCode, int resultCode, Intent data);
}
