/*
 * Broadcast receiver for the third notification button; it hands the intent to the shared
 * messaging instance with index 3.
 */
package com.dorvira.kaleido.rosen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FirebaseCloudMessagingReceiverButton3 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        FirebaseCloudMessagingFavor.getInstance(context).onNotificationButton(context, intent, 3);
    }
}
