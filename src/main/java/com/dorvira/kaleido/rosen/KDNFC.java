/*
 * Declares a handler that receives an NFC intent with its context.
 */
package com.dorvira.kaleido.rosen;

import android.content.Context;
import android.content.Intent;

interface KDNFC {
	public boolean onNFCReceive(final Context context, final Intent intent);
}
