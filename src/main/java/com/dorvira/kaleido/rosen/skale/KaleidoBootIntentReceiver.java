/*
 * Starts the KAndroid activity whenever this receiver gets a broadcast, whatever the intent holds;
 * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
 */
package com.dorvira.kaleido.rosen.skale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;


public class KaleidoBootIntentReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context pContext, Intent intent) {

    Intent launchIntent = new Intent(pContext, KAndroid.class);
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    pContext.startActivity(launchIntent);
  }

}
