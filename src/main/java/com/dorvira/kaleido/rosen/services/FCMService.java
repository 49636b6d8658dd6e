/*
 * Receives push messages and turns each into a system notification. onMessageReceived normalises
 * the message into one JSON root with "from", optional "topic", "payload", "notification" and
 * "buttons". showNotification reads that root and, unless a saved mute moment has not yet passed,
 * shows the notification. Tapping the notification opens KAndroid with the payload, and up to
 * three action buttons each broadcast to their own receiver class with an action string. New
 * tokens are passed straight to FirebaseCloudMessagingFavor.
 */
package com.dorvira.kaleido.rosen.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dorvira.kaleido.rosen.FirebaseCloudMessagingFavor;
import com.dorvira.kaleido.rosen.FirebaseCloudMessagingReceiverButton1;
import com.dorvira.kaleido.rosen.FirebaseCloudMessagingReceiverButton2;
import com.dorvira.kaleido.rosen.FirebaseCloudMessagingReceiverButton3;
import com.dorvira.kaleido.rosen.skale.KAndroid;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.briberel.ascarconnect.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {
    /**
     * The same id names the channel in createNotificationChannel and is passed to the builder, so
     * the two must stay equal.
     */
    public static final String CHANNEL_1_ID = "FCM_channel_1";
    protected static final String TAG = "KFMC";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        /* --- Set static information about the RemoteMessage - If it comes from a Topic, get the topic name ---*/
        JSONObject root = new JSONObject();
        try {
            // Example: a sender of "/topics/news/fr" splits into "", "topics", "news", "fr". The
            // empty part is removed, "topics" is taken off the front, and the topic becomes
            // "news/fr". A sender without that first segment leaves "from" NULL.
            String[] from = remoteMessage.getFrom().split("/");
            List<String> fromList = new ArrayList<>(Arrays.asList(from));
            fromList.removeAll(Arrays.asList("", null));

            boolean isTopic = false;

            if (fromList.size() > 0) {
                if (fromList.remove(0).equals("topics")) {
                    isTopic = true;
                    root.put("from", "topic");
                    root.put("topic", TextUtils.join("/", fromList));
                }
            }

            if (!isTopic) {
                root.put("from", JSONObject.NULL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Data values are all strings, so every payload member can later be read with
            // getString.
            if (remoteMessage.getData().size() > 0) {
                root.put("payload", new JSONObject(remoteMessage.getData()));
            } else {
                root.put("payload", JSONObject.NULL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // A real notification part wins. Otherwise the dotted data keys "notification.body"
            // and "notification.title" must both be present to build one, and with neither the
            // root holds NULL and the default texts are used.
            if (remoteMessage.getNotification() != null) {
                JSONObject notification = new JSONObject();
                notification.put("body", remoteMessage.getNotification().getBody());
                notification.put("title", remoteMessage.getNotification().getTitle());
                root.put("notification", notification);
            } else if (!root.isNull("payload") && !root.getJSONObject("payload").isNull("notification.body") && !root.getJSONObject("payload").isNull("notification.title")) {
                JSONObject notification = new JSONObject();
                notification.put("body", root.getJSONObject("payload").getString("notification.body"));
                notification.put("title", root.getJSONObject("payload").getString("notification.title"));
                // Resource keys are copied only as a pair. If either is missing, both texts come
                // from the literal body and title.
                if (!root.getJSONObject("payload").isNull("notification.body_key") && !root.getJSONObject("payload").isNull("notification.title_key")) {
                    notification.put("body_key", root.getJSONObject("payload").getString("notification.body_key"));
                    notification.put("title_key", root.getJSONObject("payload").getString("notification.title_key"));
                }
                if (!root.getJSONObject("payload").isNull("notification.body_replacement")) {
                    notification.put("body_replacement", root.getJSONObject("payload").getString("notification.body_replacement"));
                }
                root.put("notification", notification);
            } else {
                root.put("notification", JSONObject.NULL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each button needs both its action and label data keys. Each is built in its own try, so
        // a failure in one does not drop the others, and buttons is an empty object when none
        // qualify.
        JSONObject buttons = new JSONObject();
        try {
            if (!root.isNull("payload") && !root.getJSONObject("payload").isNull("button.1.action") && !root.getJSONObject("payload").isNull("button.1.label")) {
                JSONObject button1 = new JSONObject();
                button1.put("action", root.getJSONObject("payload").getString("button.1.action"));
                button1.put("label", root.getJSONObject("payload").getString("button.1.label"));
                if (!root.getJSONObject("payload").isNull("button.1.label_key")) {
                    button1.put("label_key", root.getJSONObject("payload").getString("button.1.label_key"));
                }
                if (!root.getJSONObject("payload").isNull("button.1.params")) {
                    try {
                        // Params that are not a JSON object are dropped silently while the button
                        // itself is kept.
                        button1.put("params", new JSONObject(root.getJSONObject("payload").getString("button.1.params")));
                    } catch (JSONException ignored) {}
                }
                buttons.put("1", button1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (!root.isNull("payload") && !root.getJSONObject("payload").isNull("button.2.action") && !root.getJSONObject("payload").isNull("button.2.label")) {
                JSONObject button2 = new JSONObject();
                button2.put("action", root.getJSONObject("payload").getString("button.2.action"));
                button2.put("label", root.getJSONObject("payload").getString("button.2.label"));
                if (!root.getJSONObject("payload").isNull("button.2.label_key")) {
                    button2.put("label_key", root.getJSONObject("payload").getString("button.2.label_key"));
                }
                if (!root.getJSONObject("payload").isNull("button.2.params")) {
                    try {
                        button2.put("params", new JSONObject(root.getJSONObject("payload").getString("button.2.params")));
                    } catch (JSONException ignored) {}
                }
                buttons.put("2", button2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (!root.isNull("payload") && !root.getJSONObject("payload").isNull("button.3.action") && !root.getJSONObject("payload").isNull("button.3.label")) {
                JSONObject button3 = new JSONObject();
                button3.put("action", root.getJSONObject("payload").getString("button.3.action"));
                button3.put("label", root.getJSONObject("payload").getString("button.3.label"));
                if (!root.getJSONObject("payload").isNull("button.3.label_key")) {
                    button3.put("label_key", root.getJSONObject("payload").getString("button.3.label_key"));
                }
                if (!root.getJSONObject("payload").isNull("button.3.params")) {
                    try {
                        button3.put("params", new JSONObject(root.getJSONObject("payload").getString("button.3.params")));
                    } catch (JSONException ignored) {}
                }
                buttons.put("3", button3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Because buttons is always an object, even an empty one, showNotification always
            // enters its buttons block and adds "buttons" to the bundle.
            root.put("buttons", buttons);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        /* --- End of set static information about the RemoteMessage ---*/

        showNotification(root);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Passed on as received, with no check or network call here.
        FirebaseCloudMessagingFavor.setToken(token);
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26 on. There the channel's low importance governs alerting,
        // and the builder's high priority applies only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getResources().getString(R.string.notif_c_name);
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_1_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setDescription("Channel 1 for Firebase Cloud Messaging");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * A resource name under k + "_key" that this app version has takes precedence over the literal
     * value under k. The replacement fills the single argument {0}, e.g. "Hello {0}" with "3"
     * gives "Hello 3"; an apostrophe in the text stays as it is. With neither the text is
     * "MISSING_KEY : " + k.
     */
    private String getTextFromJSONObject(JSONObject o, String k) throws JSONException {
        String result = "MISSING_KEY : " + k;
        String resourceNameKey = k + "_key";
        String replacementKey = k + "_replacement";
        // getIdentifier returns 0 when no string resource has that name, so an unknown resource
        // name falls back to the literal text under k.
        int resId = o.isNull(resourceNameKey) ? 0 : getResources().getIdentifier(o.getString(resourceNameKey), "string", getPackageName());

        if (resId != 0) {
            result = getResources().getString(resId);
            if (!o.isNull(replacementKey)) {
                // MessageFormat treats a single quote as a quoting mark, so quotes are doubled
                // first. For example, "it's {0}" with "3" gives "it's 3", not an unformatted text.
                result = MessageFormat.format(result.replace("'", "''"), o.getString(replacementKey));
            }
        } else if (!o.isNull(k)) {
            result = o.getString(k);
        }

        return result;
    }

    private void showNotification(JSONObject root) {
        // In a process that FCM started for this message, making the favor loads the saved mute
        // and the notification id.
        FirebaseCloudMessagingFavor.getInstance(getApplicationContext());
        long moment = System.currentTimeMillis();
        // A value of -1 suppresses every notification; a value of 0 or any moment already past
        // lets it through.
        long muteUntil = FirebaseCloudMessagingFavor.getMuteUntil();

        // A notification is only shown once a set 'muteUntil' moment has passed
        if (muteUntil == -1 || muteUntil > moment)
            return;
        // Creating FCM channel. No-op, if the channel has already been created
        createNotificationChannel();

        // Collects the data shared by the tap intent and, as copies, by each button intent.
        Bundle fcmBundle = new Bundle();

        Intent contentIntent = new Intent(
                getApplicationContext(),
                KAndroid.class
        );

        // Used when the root has no notification. If it has one, these defaults are replaced even
        // when the text resolves to the MISSING_KEY marker.
        String notificationText = getResources().getString(R.string.default_push_notif_text);
        CharSequence title = getResources().getString(R.string.notif_c_name);
        int color = ResourcesCompat.getColor(getResources(), R.color.main, null);

        if (!root.isNull("notification")) {
            try {
                notificationText = getTextFromJSONObject(root.getJSONObject("notification"), "body");
                title = getTextFromJSONObject(root.getJSONObject("notification"), "title");
            } catch (JSONException ignored) {}
        }

        // Copies every payload member, including the dotted notification and button keys, so the
        // receiving code sees the raw data.
        if (!root.isNull("payload")) {
            try {
                JSONObject payload = root.getJSONObject("payload");
                Iterator<String> keys = payload.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    fcmBundle.putString(key, payload.getString(key));
                }
            } catch (JSONException ignored) {}
        }

        try {
            // For a non-topic message "from" holds NULL, so this test fails and the bundle gets no
            // "from". For a topic message the "topics/" prefix removed during parsing is restored,
            // e.g. "topics/news/fr".
            if (root.getString("from").equals("topic") && !root.isNull("topic")) {
                fcmBundle.putString("from", "topics/" + root.getString("topic"));
            }
        } catch (JSONException ignored) {}

        contentIntent.putExtra("FCMBundle", fcmBundle);
        // Every pending intent here uses the same request code. With FLAG_UPDATE_CURRENT, a later
        // message with the same code and target replaces the extras of the earlier one.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                FirebaseCloudMessagingFavor.getNotificationId(),
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Auto-cancel removes the notification once it is tapped; only-alert-once stops an update
        // to a shown notification from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_1_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(notificationText)
                .setColor(color)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(contentPendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);

        if (!root.isNull("buttons")) {
            try {
                JSONObject buttons = root.getJSONObject("buttons");
                // Added before the button bundles are copied, so each button intent also carries
                // the full buttons JSON string.
                fcmBundle.putString("buttons", buttons.toString());

                if (!buttons.isNull("1")) {
                    JSONObject button1 = buttons.getJSONObject("1");
                    String button1label = getTextFromJSONObject(button1, "label");

                    Intent button1Intent = new Intent(
                            getApplicationContext(),
                            FirebaseCloudMessagingReceiverButton1.class
                    );
                    // Each copy gets its own "action", so the three buttons share the base data
                    // but carry different actions.
                    Bundle fcmBundle1 = new Bundle(fcmBundle);
                    fcmBundle1.putString("action", button1.getString("action"));

                    button1Intent.putExtra("FCMBundle", fcmBundle1);
                    // Each button targets a different receiver class, so the three broadcasts stay
                    // distinct even though they share the request code.
                    PendingIntent button1PendingIntent = PendingIntent.getBroadcast(
                            getApplicationContext(),
                            FirebaseCloudMessagingFavor.getNotificationId(),
                            button1Intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

                    builder.addAction(R.mipmap.ic_launcher, button1label, button1PendingIntent);
                }

                if (!buttons.isNull("2")) {
                    JSONObject button2 = buttons.getJSONObject("2");
                    // Like the first button, the label may come from a string resource named by
                    // label_key.
                    String button2label = getTextFromJSONObject(button2, "label");

                    Intent button2Intent = new Intent(
                            getApplicationContext(),
                            FirebaseCloudMessagingReceiverButton2.class
                    );
                    Bundle fcmBundle2 = new Bundle(fcmBundle);
                    fcmBundle2.putString("action", button2.getString("action"));

                    button2Intent.putExtra("FCMBundle", fcmBundle2);
                    PendingIntent button2PendingIntent = PendingIntent.getBroadcast(
                            getApplicationContext(),
                            FirebaseCloudMessagingFavor.getNotificationId(),
                            button2Intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

                    builder.addAction(R.mipmap.ic_launcher, button2label, button2PendingIntent);
                }

                if (!buttons.isNull("3")) {
                    JSONObject button3 = buttons.getJSONObject("3");
                    // A JSONException in any button, for example a missing action, skips the
                    // remaining buttons, but the notification is still posted.
                    String button3label = getTextFromJSONObject(button3, "label");

                    Intent button3Intent = new Intent(
                            getApplicationContext(),
                            FirebaseCloudMessagingReceiverButton3.class
                    );
                    Bundle fcmBundle3 = new Bundle(fcmBundle);
                    fcmBundle3.putString("action", button3.getString("action"));

                    button3Intent.putExtra("FCMBundle", fcmBundle3);
                    PendingIntent button3PendingIntent = PendingIntent.getBroadcast(
                            getApplicationContext(),
                            FirebaseCloudMessagingFavor.getNotificationId(),
                            button3Intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

                    builder.addAction(R.mipmap.ic_launcher, button3label, button3PendingIntent);
                }
            } catch (JSONException ignored) {}
        }

        // The application context and the finished notification go to FirebaseCloudMessagingFavor,
        // which posts it.
        FirebaseCloudMessagingFavor.notify(getApplicationContext(), builder.build());
    }
}
