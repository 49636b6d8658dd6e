/*
 * Runs a Firebase Cloud Messaging topic change on the thread it is posted to. The first parameter
 * is the topic for both subscribe and unsubscribe.
 */
package com.dorvira.kaleido.rosen;

import java.util.Vector;

class MyFCMThread implements Runnable {
    private final FirebaseCloudMessagingFavor fcmInstance;
    private final String action;
    private final Vector<String> params;

    public MyFCMThread(FirebaseCloudMessagingFavor fcmInstance, String action, Vector<String> params) {
        this.fcmInstance = fcmInstance;
        this.action = action;
        this.params = params;
    }

    @Override
    public void run() {
        // Any other action name does nothing.
        if (action.equals("FCM_SUBSCRIBE_TO_TOPIC")) {
            String topic = this.params.elementAt(0);
            fcmInstance.subscribeToTopic(topic);
        } else if (action.equals("FCM_UNSUBSCRIBE_TO_TOPIC")) {
            String topic = this.params.elementAt(0);
            fcmInstance.unsubscribeToTopic(topic);
        }
    }
}
