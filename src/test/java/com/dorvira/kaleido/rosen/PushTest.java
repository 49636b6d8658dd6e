/*
 * Drives the push path from end to end under Robolectric. A RemoteMessage built by message() goes
 * through FCMService and becomes a shown notification. Its content intent or button intents then
 * come back to KAndroid or the favor, and the engine that AppHost records is checked for what it
 * was handed. start() relaunches the activity before each test, so favor singletons and the engine
 * begin fresh. Mute state lives both in static fields of FirebaseCloudMessagingFavor and in
 * default shared preferences, which is why newProcess() clears only the statics to act out a cold
 * process.
 */
package com.dorvira.kaleido.rosen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dorvira.kaleido.rosen.services.FCMService;
import com.dorvira.kaleido.rosen.skale.AppHost;
import com.dorvira.kaleido.rosen.skale.KAndroid;
import com.dorvira.kaleido.rosen.skale.KaleidoWrapper;
import com.dorvira.kaleido.rosen.skale.ShadowKaleidoWrapper;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private AppHost host;
    /**
     * The recording engine reached through AppHost. Tests that launch the app again reassign it,
     * because every AppHost start resets ShadowKaleidoWrapper.
     */
    private ShadowKaleidoWrapper.Engine engine;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void start() {
        host = AppHost.start();
        engine = host.engine();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a message as FCM delivers one, always from /topics/news. The varargs must alternate
     * key and value, and an odd count would index past the end of the array. Keys such as
     * gcm.notification.title or button.1.action are plain data entries that FCMService and the
     * favor interpret.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/news");
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    /**
     * Runs a fresh FCMService on the message and returns the notification posted under the favor's
     * current id. It returns null when nothing was posted, and the muted case relies on that.
     */
    private Notification receive(RemoteMessage message) {
        Robolectric.setupService(FCMService.class).onMessageReceived(message);
        return shadowOf(notifications).getNotification(FirebaseCloudMessagingFavor.getNotificationId());
    }

    /**
     * Fails unless the delivery message was sent, then parses the JSON the favor left in
     * FCM_ACTION_0. Call it only after a hand-over is expected.
     */
    private JSONObject engineMessage() throws Exception {
        assertTrue(engine.sent().contains("258/16581662/0"));
        return new JSONObject(engine.strings.get("FCM_ACTION_0"));
    }

    @Test
    public void topicsAndTokenAndLastMessage() {
        String favor = "com.dorvira.kaleido.rosen.FirebaseCloudMessagingFavor";
        // Reads the private topics collection of the FirebaseMessaging instance by reflection, so
        // subscribing and unsubscribing can be seen directly.
        Collection<String> topics = ReflectionHelpers.getField(FirebaseMessaging.getInstance(), "topics");
        engine.strings.put("FCM_ACTION_TO_DO", "FCM_SUBSCRIBE_TO_TOPIC");
        engine.strings.put("FCM_TOPIC", "news");
        // The favor reads its action and topic from the engine's strings, so they are set before
        // the call. It runs off the main thread as the engine would call it, and 1 is its answer
        // for a handled action.
        assertEquals(1, (int) host.offMain(() -> KaleidoWrapper.javaCall(favor)));
        assertTrue(topics.contains("news"));
        engine.strings.put("FCM_ACTION_TO_DO", "FCM_UNSUBSCRIBE_TO_TOPIC");
        host.offMain(() -> KaleidoWrapper.javaCall(favor));
        assertFalse(topics.contains("news"));

        engine.strings.put("FCM_ACTION_TO_DO", "FCM_GET_TOKEN");
        // javaCallForObject returns the favor's object answer, which must equal the token
        // FirebaseMessaging reports, 48 characters here.
        String token = (String) KaleidoWrapper.javaCallForObject(favor);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);
        assertEquals(48, token.length());

        engine.strings.put("FCM_ACTION_TO_DO", "FCM_GET_LAST_RECEIVED");
        // Before any message, the last-received answer is the empty string. After onMessage with
        // an empty JSON object, it is that object's text, {}.
        assertEquals("", KaleidoWrapper.javaCallForObject(favor));
        FirebaseCloudMessagingFavor.getInstance(app).onMessage(new JSONObject());
        assertEquals("{}", KaleidoWrapper.javaCallForObject(favor));

        // A token refresh through the service replaces the cached token, so the next FCM_GET_TOKEN
        // answers new-token rather than the FirebaseMessaging value.
        Robolectric.setupService(FCMService.class).onNewToken("new-token");
        engine.strings.put("FCM_ACTION_TO_DO", "FCM_GET_TOKEN");
        assertEquals("new-token", KaleidoWrapper.javaCallForObject(favor));
    }

    @Test
    public void aMessageBecomesANotificationWithItsButtons() throws Exception {
        // The data carries a title, a body, one extra pair and two buttons. Button 1 has JSON
        // params and button 2 has none.
        Notification shown = receive(message("gcm.notification.title", "Hello", "gcm.notification.body", "World",
                "k", "v", "button.1.action", "mute", "button.1.label", "Mute", "button.1.params", "{\"duration\":30}",
                "button.2.action", "open", "button.2.label", "Open"));
        assertEquals("FCM_channel_1", shown.getChannelId());
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", shown.extras.getString(Notification.EXTRA_TEXT));
        // The notification is tinted with a fixed ARGB colour and gets one action per button, with
        // button 1 as actions[0].
        assertEquals(0xFF1565C0, shown.color);
        assertEquals(2, shown.actions.length);
        assertEquals("Mute", shown.actions[0].title.toString());
        // The content intent opens KAndroid and carries the data as FCMBundle. The leading slash
        // is gone from from, while custom keys such as k pass through unchanged.
        Intent content = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(KAndroid.class.getName(), content.getComponent().getClassName());
        Bundle fcm = content.getBundleExtra("FCMBundle");
        assertEquals("topics/news", fcm.getString("from"));
        assertEquals("v", fcm.getString("k"));

        // a tap while the app runs: the message goes to the engine
        host.controller.newIntent(content);
        // newIntent on the running activity hands the bundle to the engine. The from value becomes
        // topic with the topic name split out, buttons are grouped by number, and the other keys
        // go under payload.
        JSONObject delivered = engineMessage();
        assertEquals("topic", delivered.getString("from"));
        assertEquals("news", delivered.getString("topic"));
        assertEquals("mute", delivered.getJSONObject("buttons").getJSONObject("1").getString("action"));
        assertEquals("v", delivered.getJSONObject("payload").getString("k"));

        // text from string resources
        shown = receive(message("notification.title", "t", "notification.body", "b",
                "notification.title_key", "notif_c_name", "notification.body_key", "app_name"));
        // title_key and body_key name string resources, and when those resolve, their text
        // replaces the given title and body.
        assertEquals("Notifications", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ascar Connect", shown.extras.getString(Notification.EXTRA_TEXT));
        // a string this version lacks gives way to the text; a text with an apostrophe keeps it
        RuntimeEnvironment.setQualifiers("fr");
        // added_later resolves to no resource, so the literal title t stays. The body resource's
        // placeholder stays unfilled, as %1$s in the result shows, even though a replacement x is
        // given.
        shown = receive(message("notification.title", "t", "notification.body", "b", "notification.title_key", "added_later",
                "notification.body_key", "common_google_play_services_unknown_issue", "notification.body_replacement", "x"));
        assertEquals("t", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("L'application %1$s rencontre"));
    }

    @Test
    public void theMuteButtonClosesMutesAndForwards() throws Exception {
        Notification shown = receive(message("button.1.action", "mute", "button.1.label", "Mute",
                "button.1.params", "{\"duration\":\"30\"}", "button.2.action", "open", "button.2.label", "Open"));
        // Times taken around the tap bound the deadline. The params ask for 30 minutes, written as
        // a string, so muteUntil must fall between before plus 30 minutes and now plus 30 minutes.
        long before = System.currentTimeMillis();
        shown.actions[0].actionIntent.send();
        // The action's broadcast is delivered on the main looper, so the looper is idled before
        // checking.
        ShadowLooper.idleMainLooper();
        // Tapping mute cancels the notification, stores the deadline in default preferences and
        // still forwards button 1 to the engine.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        long muteUntil = PreferenceManager.getDefaultSharedPreferences(app).getLong(FirebaseCloudMessagingFavor.FCM_PREFERENCE_MUTE_UNTIL, 0);
        assertTrue(muteUntil >= before + TimeUnit.MINUTES.toMillis(30) && muteUntil <= System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30));
        assertEquals("mute", engineMessage().getJSONObject("buttons").getJSONObject("1").getString("action"));

        // muted: nothing is shown
        assertEquals(null, receive(message("k", "v")));

        // another button forwards without muting further
        engine.strings.clear();
        shown.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals("open", engineMessage().getJSONObject("buttons").getJSONObject("2").getString("action"));
        // A button whose action is not mute leaves the stored deadline unchanged.
        assertEquals(muteUntil, FirebaseCloudMessagingFavor.getMuteUntil());
    }

    @Test
    public void aMuteWithoutDurationLastsAnHour() throws Exception {
        // Button 3 is the only button, so it is actions[0]. Without params the mute lasts 60
        // minutes, checked here only as a lower bound.
        Notification shown = receive(message("button.3.action", "mute", "button.3.label", "Mute"));
        long before = System.currentTimeMillis();
        shown.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(FirebaseCloudMessagingFavor.getMuteUntil() >= before + TimeUnit.MINUTES.toMillis(60));
    }

    /** what the system tray hands the activity for a tap on a push */
    private static Intent push() {
        // The google extras mark the intent as a push. from names the depot topic, and ticket and
        // bay are the custom data the favor should pass on.
        return new Intent(Intent.ACTION_MAIN)
                .putExtra("google.sent_time", 1700000000000L)
                .putExtra("google.message_id", "0:123")
                .putExtra("google.delivered_priority", "high")
                .putExtra("google.original_priority", "high")
                .putExtra("google.ttl", 2419200)
                .putExtra("from", "/topics/depot")
                .putExtra("collapse_key", "fr.briberel.ascarconnect")
                .putExtra("ticket", "T-881")
                .putExtra("bay", "B7");
    }

    /**
     * Counts how many times the delivery message appears among those sent, so a test can require
     * exactly one hand-over.
     */
    private long deliveries() {
        return engine.sent().stream().filter("258/16581662/0"::equals).count();
    }

    @Test
    public void aLaunchFromAPushReachesTheEngineOnceItStarts() throws Exception {
        // Cold start with the push intent. The engine starts only when AppHost plays the surface
        // callbacks, and frame() lets the queued hand-over reach it.
        AppHost host = AppHost.start(push());
        engine = host.engine();
        host.frame();
        JSONObject delivered = engineMessage();
        assertEquals("depot", delivered.getString("topic"));
        // Only ticket and bay remain in payload, and neither the google extras nor collapse_key
        // appear there.
        assertEquals("{\"ticket\":\"T-881\",\"bay\":\"B7\"}", delivered.getJSONObject("payload").toString());
        // A pause and resume, followed by 600 ms of looper time, must not hand the same launch
        // intent over a second time.
        host.controller.pause().resume();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(1, deliveries());

        // without the keys the favor needs, the launch check hands the data over as it is
        Intent partial = new Intent(Intent.ACTION_MAIN).putExtra("google.sent_time", 1700000000000L)
                .putExtra("google.message_id", "0:124").putExtra("from", "/topics/news").putExtra("k", "v");
        // The JSON here is only k. The google extras and from are not in it, and no topic or
        // payload keys are added.
        engine = AppHost.start(partial).engine();
        assertEquals("{\"k\":\"v\"}", engineMessage().toString());
    }

    @Test
    public void aTapWhileTheAppRunsReachesTheEngineOnce() throws Exception {
        // Pausing before newIntent follows the order Android uses when an intent reaches a resumed
        // activity. The 600 ms idle lets any delayed check run before counting.
        host.controller.pause().newIntent(push()).resume();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(1, deliveries());
        assertEquals("depot", engineMessage().getString("topic"));
    }

    @Test
    public void aTapOnTheAppsNotificationStartsTheAppAndReachesTheEngine() throws Exception {
        // The app's own notification intent, launched cold, is handed over exactly once with the
        // topic and payload the favor built.
        Notification shown = receive(message("k", "v"));
        Intent content = shadowOf(shown.contentIntent).getSavedIntent();
        engine = AppHost.start(content).engine();
        JSONObject delivered = engineMessage();
        assertEquals("news", delivered.getString("topic"));
        assertEquals("v", delivered.getJSONObject("payload").getString("k"));
        assertEquals(1, deliveries());
    }

    @Test
    public void withoutTheAppFcmHonoursTheSavedMuteAndTheNotificationId() {
        // a process that FCM starts for the message: the favor was not made yet
        newProcess();
        // A deadline 20 minutes ahead, stored only in preferences, must suppress the message even
        // though the static muteUntil was reset to 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(FirebaseCloudMessagingFavor.FCM_PREFERENCE_MUTE_UNTIL, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(20)).commit();
        Robolectric.setupService(FCMService.class).onMessageReceived(message("k", "v"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        newProcess();
        // With preferences cleared, the message is posted under notification id 102 even though
        // the static counter was reset to 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Robolectric.setupService(FCMService.class).onMessageReceived(message("k", "v"));
        assertTrue(shadowOf(notifications).getNotification(102) != null);
    }

    /**
     * Clears the favor's static instance, mute deadline and notification counter by reflection,
     * while preferences keep whatever was stored.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(FirebaseCloudMessagingFavor.class, "fcmInstance", null);
        ReflectionHelpers.setStaticField(FirebaseCloudMessagingFavor.class, "muteUntil", 0L);
        ReflectionHelpers.setStaticField(FirebaseCloudMessagingFavor.class, "notificationId", 0);
    }
}
