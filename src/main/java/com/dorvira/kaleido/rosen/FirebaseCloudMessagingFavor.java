/*
 * Connects Firebase Cloud Messaging to the host runtime reached through RosenIF. One shared
 * instance is built on first use; it loads the saved mute deadline from the default shared
 * preferences and asks for the registration token asynchronously. Host calls come in through main,
 * which posts topic subscribe or unsubscribe work to the UI thread, and through kaleidoCall, which
 * returns the token or the last message as text. Incoming intents go through onKandroidNewIntent,
 * which flattens the message bundle into one JSON object and passes it to onMessage, which keeps
 * it and pushes it into host memory with an event and a wakeup. Notification button receivers call
 * onNotificationButton, which can set the mute deadline and then replays the intent along the same
 * path.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.dorvira.kaleido.rosen.interfaces.KandroidCallbackIF;
import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.dorvira.kaleido.rosen.skale.KAndroid;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseCloudMessagingFavor implements KandroidCallbackIF {

    /**
     * The single shared instance. getInstance, main and kaleidoCall each build it from the context
     * they are given when it is still null.
     */
    private static FirebaseCloudMessagingFavor fcmInstance = null;


    /**
     * Event identifier queued with each received message in onMessage. FCM_MESSAGE_RECEIVED serves
     * both as the message code and as the suffix of the memory key, which makes the key
     * FCM_ACTION_0.
     */
    private static final int FCM_EVENTID = 16581662;
    private static final int FCM_MESSAGE_RECEIVED = 0;
    private static final String FCM_ACTION = "FCM_ACTION";

    /**
     * Preference key for the mute deadline, in epoch milliseconds for a non-negative duration.
     * onNotificationButton writes it and the constructor reads it back into muteUntil, so the
     * deadline survives restarts.
     */
    public static final String FCM_PREFERENCE_MUTE_UNTIL = "FCM_PREFERENCE_MUTE_UNTIL";

    /**
     * Keys and action values that main and kaleidoCall look up in host memory. FCM_ACTION_MUTE is
     * compared against the action string of a notification bundle.
     */
    protected final static String FCM_ACTION_TO_DO = "FCM_ACTION_TO_DO";
    protected final static String FCM_TOPIC = "FCM_TOPIC";
    protected static final String FCM_SUBSCRIBE_TO_TOPIC = "FCM_SUBSCRIBE_TO_TOPIC";
    protected static final String FCM_UNSUBSCRIBE_TO_TOPIC = "FCM_UNSUBSCRIBE_TO_TOPIC";
    protected static final String FCM_GET_TOKEN = "FCM_GET_TOKEN";
    protected static final String FCM_GET_LAST_RECEIVED = "FCM_GET_LAST_RECEIVED";
    protected final static String FCM_ACTION_MUTE = "mute";
    /**
     * Static, so getToken can return the token without an instance once the success listener has
     * set it. It stays null until that asynchronous fetch succeeds.
     */
    private static String registrationToken = null;
    /**
     * Static and shared by all callers; it is 0 when no deadline has been saved.
     */
    private static long muteUntil;
    /**
     * Holds 102 once an instance has been constructed. notify and closeNotification both use it,
     * so each notification posted through this class replaces the one before it.
     */
    private static int notificationId;
    /**
     * The most recent message, in the JSON form built by onKandroidNewIntent. Each new message
     * replaces it, and it is not persisted.
     */
    private JSONObject lastReceived = null;

    private final SharedPreferences preferences;

    /**
     * Reads the saved mute deadline first, then starts the token request. The token arrives later
     * through the success listener, and a failed request leaves it null.
     */
    private FirebaseCloudMessagingFavor(Context context) {
        notificationId = 102;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        muteUntil = preferences.getLong(FCM_PREFERENCE_MUTE_UNTIL, 0);
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(FirebaseCloudMessagingFavor::setToken);
    }

    public static FirebaseCloudMessagingFavor getInstance(Context context) {
        if (fcmInstance == null) {
            fcmInstance = new FirebaseCloudMessagingFavor(context);
        }
        return fcmInstance;
    }

    /**
     * Always returns 1, whatever the action; a null or unrecognised action only creates the
     * instance. For the two topic actions, the topic is read from host memory under FCM_TOPIC and
     * passed in a one-element vector to MyFCMThread. That thread runs on the UI thread, so when
     * this method is called from another thread the work happens after it returns.
     */
    public static int main(Activity activity) {
        if (fcmInstance == null) {
            fcmInstance = new FirebaseCloudMessagingFavor(activity);
        }
        // The activity must implement RosenIF, or this cast throws ClassCastException.
        RosenIF rosen = (RosenIF) activity;
        long gmmiHandle = rosen.getGMMIHandle();

        String actionToDo = rosen.findStringData(gmmiHandle, FCM_ACTION_TO_DO), strTopic;

        if (actionToDo != null) {
            Vector<String> vector;
            MyFCMThread myThread;

            if (actionToDo.equals(FCM_SUBSCRIBE_TO_TOPIC)) {
                strTopic = rosen.findStringData(gmmiHandle, FCM_TOPIC);
                vector = new Vector<>();
                vector.addElement(strTopic);
                myThread = new MyFCMThread(fcmInstance, FCM_SUBSCRIBE_TO_TOPIC, vector);
                activity.runOnUiThread(myThread);
            } else if (actionToDo.equals(FCM_UNSUBSCRIBE_TO_TOPIC)) {
                strTopic = rosen.findStringData(gmmiHandle, FCM_TOPIC);
                vector = new Vector<>();
                vector.addElement(strTopic);
                myThread = new MyFCMThread(fcmInstance, FCM_UNSUBSCRIBE_TO_TOPIC, vector);
                activity.runOnUiThread(myThread);
            }
        }
        return 1;
    }

    /**
     * Returns the registration token or the last received message as a JSON string, each as an
     * empty string when not yet available. Any other action, or no action, returns null.
     */
    public static Object kaleidoCall(Activity activity) {
        if (fcmInstance == null) {
            fcmInstance = new FirebaseCloudMessagingFavor(activity);
        }
        RosenIF rosen = (RosenIF) activity;
        long gmmiHandle = rosen.getGMMIHandle();

        String actionToDo = rosen.findStringData(gmmiHandle, FCM_ACTION_TO_DO);
        if (actionToDo != null) {
            if (actionToDo.equals(FCM_GET_TOKEN)) {
                return getToken();
            } else if (actionToDo.equals(FCM_GET_LAST_RECEIVED)) {
                return getInstance(activity).getLastReceived();
            }
        }
        return null;
    }

    public void subscribeToTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }


    public void unsubscribeToTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    /**
     * Turns a missing token into an empty string so host callers never receive null.
     */
    public static String getToken() {
        return registrationToken == null ? "" : registrationToken;
    }

    public static void setToken(String token) {
        registrationToken = token;
    }

    public void setData(JSONObject data) {
        lastReceived = data;
    }

    /**
     * Serialises on each call. An empty string means no message has arrived since the instance was
     * created.
     */
    public String getLastReceived() {
        return lastReceived == null ? "" : lastReceived.toString();
    }

    public static long getMuteUntil() {
        return muteUntil;
    }

    /**
     * Stores the message for getLastReceived before anything else, so it is kept even if
     * forwarding to the host throws. A handle of -1 skips forwarding. Otherwise the JSON text
     * replaces the memory entry FCM_ACTION_0, then an action message carrying FCM_EVENTID and code
     * 0 is queued, then the host is woken. The data is written before the event is queued. Any
     * exception is printed and not rethrown.
     */
    public void onMessage(JSONObject dataSerialized) {
        setData(dataSerialized);
        try {
            KAndroid currentActivity = KAndroid.getActivity();
            long gmmiHandle = ((RosenIF) currentActivity).getGMMIHandle();
            if (gmmiHandle != -1) {
                ((RosenIF) currentActivity).mmi_replaceMemData(gmmiHandle, FCM_ACTION + "_" + FCM_MESSAGE_RECEIVED, dataSerialized.toString());
                ((RosenIF) currentActivity).mmi_inMessage(gmmiHandle, RosenIF.MSG_ACTION, FCM_EVENTID, FCM_MESSAGE_RECEIVED);
                ((RosenIF) currentActivity).mmi_wakeup(gmmiHandle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getNotificationId() {
        return notificationId;
    }

    /**
     * Uses the shared id, so a new notification replaces any that is still shown.
     */
    public static void notify(Context context, Notification notification) {
        NotificationManagerCompat.from(context).notify(notificationId, notification);
    }

    public static void closeNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    /**
     * index picks the entry under key "1", "2" or "3" of the buttons JSON in the FCMBundle extra,
     * the same keys onKandroidNewIntent uses for buttons. Without that extra the method does
     * nothing, not even closing the notification.
     */
    public void onNotificationButton(Context context, Intent intent, int index) {
        Bundle bundle = intent.getBundleExtra("FCMBundle");
        if (bundle == null) return;

        String action = bundle.getString("action");

        JSONObject button = null;
        JSONObject params;
        try {
            // If the buttons entry is malformed or has no object for this index, button stays
            // null. That skips muting but still closes the notification and replays the intent.
            JSONObject buttons = new JSONObject(bundle.getString("buttons"));
            button = buttons.getJSONObject("" + index);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The notification is dismissed for every button press, whatever the action.
        closeNotification(context);
        if (FCM_ACTION_MUTE.equals(action) && button != null) {
            SharedPreferences.Editor preferences = this.preferences.edit();
            long now = System.currentTimeMillis();
            // Default mute length in minutes, used when params or its duration is absent or
            // unreadable.
            long muteDuration = 60;
            try {
                params = button.getJSONObject("params");
            } catch (JSONException e) {
                params = null;
                e.printStackTrace();
            }

            if (params != null && !params.isNull("duration")) {
                try {
                    // Accepts the duration as a JSON number or, failing that, as a numeric string.
                    muteDuration = params.getInt("duration");
                } catch (JSONException e) {
                    try {
                        muteDuration = Long.parseLong(params.getString("duration"));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            // A negative duration is stored as is
            muteUntil = muteDuration >= 0 ? now + 60 * 1000 * muteDuration : muteDuration;
            // Example: a duration of 30 gives now plus 30 × 60 × 1000 = 1,800,000 ms, and the
            // default 60 gives 3,600,000 ms. apply writes to disk asynchronously, while the static
            // muteUntil changes at once.
            preferences.putLong(FCM_PREFERENCE_MUTE_UNTIL, muteUntil);
            preferences.apply();
        }

        // Replays the intent through the normal message path, so the host also receives the
        // message after the button is handled.
        onKandroidNewIntent(context, intent);
    }


    /**
     * When the FCMBundle extra is present, it is treated as a message and only needs a from key.
     * Otherwise the raw intent extras count as a message only if they contain every key in
     * ignoredKeys; for example, extras holding from but no google.message_id are skipped.
     */
    public void onKandroidNewIntent(Context context, Intent intent) {
        boolean workOnData = true;
        Bundle data = intent.getBundleExtra("FCMBundle");
        if (data == null) {
            data = intent.getExtras();
            workOnData = false;
        }
        if (data != null) {

            final Set<String> dataKeys = data.keySet();
            // Transport keys that are left out of the payload; raw extras must contain all of them
            // to be accepted.
            Set ignoredKeys = new HashSet<String>(Arrays.asList("google.delivered_priority", "google.sent_time", "google.ttl", "google.original_priority", "google.message_id", "collapse_key", "from"));
            Set notificationKeys = new HashSet<String>(Arrays.asList("notification.body", "notification.title"));

            // A button is emitted only when both its action and label keys are present; params is
            // optional.
            HashSet button1Keys = new HashSet<String>(Arrays.asList("button.1.action", "button.1.label"));
            HashSet button2Keys = new HashSet<String>(Arrays.asList("button.2.action", "button.2.label"));
            HashSet button3Keys = new HashSet<String>(Arrays.asList("button.3.action", "button.3.label"));

            if ((workOnData && dataKeys.contains("from")) || dataKeys.containsAll(ignoredKeys)) {
                try {
                    JSONObject dataSerialized = new JSONObject();
                    // Handling from
                    List<String> fromParts = new ArrayList<String>(Arrays.asList(data.getString("from").split("/")));
                    fromParts.removeAll(Arrays.asList(new String[]{"", null}));
                    boolean bTopic = false;
                    if (fromParts.size() > 0 && fromParts.remove(0).equals("topics")) {
                        bTopic = true;
                        dataSerialized.put("from", "topic");
                        dataSerialized.put("topic", TextUtils.join("/", fromParts));
                    }
                    if (!bTopic)
                        dataSerialized.put("from", JSONObject.NULL);

                    // Handling notification
                    if (dataKeys.containsAll(notificationKeys)) {
                        JSONObject notification = new JSONObject();
                        notification.put("body", data.getString("notification.body"));
                        notification.put("title", data.getString("notification.title"));

                        dataSerialized.put("notification", notification);
                    } else {
                        dataSerialized.put("notification", JSONObject.NULL);
                    }

                    // Setting buttons
                    JSONObject buttons = new JSONObject();
                    if (dataKeys.containsAll(button1Keys)) {
                        JSONObject button = new JSONObject();
                        button.put("action", data.getString("button.1.action"));
                        button.put("label", data.getString("button.1.label"));
                        if (dataKeys.contains("button.1.params")) {
                            try {
                                // params must be a JSON object string. If it does not parse, the
                                // button is still kept, just without params.
                                button.put("params", new JSONObject(data.getString("button.1.params")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        buttons.put("1", button);
                    }
                    if (dataKeys.containsAll(button2Keys)) {
                        JSONObject button = new JSONObject();
                        button.put("action", data.getString("button.2.action"));
                        button.put("label", data.getString("button.2.label"));
                        if (dataKeys.contains("button.2.params")) {
                            try {
                                button.put("params", new JSONObject(data.getString("button.2.params")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        buttons.put("2", button);
                    }
                    if (dataKeys.containsAll(button3Keys)) {
                        JSONObject button = new JSONObject();
                        button.put("action", data.getString("button.3.action"));
                        button.put("label", data.getString("button.3.label"));
                        if (dataKeys.contains("button.3.params")) {
                            try {
                                button.put("params", new JSONObject(data.getString("button.3.params")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        buttons.put("3", button);
                    }

                    // buttons is always present, as an empty object when no button is complete.
                    dataSerialized.put("buttons", buttons);


                    // Handling payload data
                    JSONObject payload = new JSONObject();
                    // Every key outside the two sets goes into the payload, including the button
                    // keys already copied into buttons. JSONObject.wrap converts each bundle value
                    // into a JSON-compatible value.
                    for (String key : dataKeys) {
                        if (!ignoredKeys.contains(key) && !notificationKeys.contains(key)) {
                            try {
                                Object value = JSONObject.wrap(data.get(key));
                                payload.put(key, value);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // An empty payload is sent as JSON null rather than as an empty object.
                    if (payload.length() == 0) {
                        dataSerialized.put("payload", JSONObject.NULL);
                    } else {
                        dataSerialized.put("payload", payload);
                    }

                    // KAndroid.checkForNotifLaunch leaves an intent handed over here alone.
                    intent.putExtra("alreadyTreated", true);
                    // Reached only after the flag is set, so an intent whose serialisation throws
                    // is never marked as treated.
                    this.onMessage(dataSerialized);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * These lifecycle hooks do nothing in this class.
     */
    public void onKandroidStart() {
    }

    public void onKandroidRestart() {
    }

    public void onKandroidResume() {
    }

    public void onKandroidPause() {
    }

    public void onKandroidStop() {
    }

    public void onKandroidDestroy() {
    }
}
