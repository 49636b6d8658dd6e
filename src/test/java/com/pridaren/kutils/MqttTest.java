/*
 * Drives the Mqtt class end to end through KaleidoWrapper.javaCall. Each helper writes an action
 * number, an instance id and that action's parameters into the engine's data maps, makes the call
 * through host.offMain, and returns the call's int result, 1 or 0 in these tests. A real
 * LocalBroker carries the traffic, and deliveries are found by scanning the engine's strings. The
 * main looper is idled repeatedly so work posted to it runs. Every test gets a fresh broker and
 * host.
 */
package com.pridaren.kutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvira.kaleido.rosen.skale.AppHost;
import com.dorvira.kaleido.rosen.skale.KaleidoWrapper;
import com.dorvira.kaleido.rosen.skale.LocalBroker;
import com.dorvira.kaleido.rosen.skale.ShadowKaleidoWrapper;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    private LocalBroker broker;
    private AppHost host;
    private ShadowKaleidoWrapper.Engine engine;

    @Before
    public void start() throws Exception {
        broker = new LocalBroker();
        host = AppHost.start();
        engine = host.engine();
    }

    @After
    public void stop() throws Exception {
        // Instances live in Mqtt's static registry, so every id the tests use, 1 to 3, is
        // disconnected and removed before the next test starts with a new broker.
        Mqtt.disconnectAll();
        for (int id = 1; id <= 3; id++) Mqtt.removeInstance(id);
        broker.close();
    }

    private int mqtt(int action, int id) {
        engine.ints.put("KEY_ACTION_TO_DO", action);
        engine.ints.put("KEY_MQTT_ID", id);
        // Mqtt takes its action and id from these int keys, so every helper stores its parameters
        // before this call. In these tests, 1 is init, 2 cleans up, 3 subscribes, 4 unsubscribes,
        // 5 publishes and 6 disconnects.
        return host.offMain(() -> KaleidoWrapper.javaCall("com.pridaren.kutils.Mqtt"));
    }

    private int init(int id) {
        engine.strings.put("KEY_MQTT_HOST", "127.0.0.1");
        engine.ints.put("KEY_MQTT_PORT", broker.port);
        // Init returns 1 once the instance exists, even if the connection is not yet up or the
        // broker is stopped, which is why tests then await connected.
        return mqtt(1, id);
    }

    private int subscribe(int id, String topic) {
        engine.strings.put("KEY_MQTT_TOPIC", topic);
        engine.ints.put("KEY_MQTT_QOS", 1);
        return mqtt(3, id);
    }

    private int publish(int id, String topic, String text) {
        return publish(id, topic, text.getBytes(StandardCharsets.UTF_8), 0);
    }

    private int publish(int id, String topic, byte[] body, int retain) {
        engine.strings.put("KEY_MQTT_TOPIC", topic);
        engine.bytes.put("KEY_MQTT_MSG", body);
        engine.ints.put("KEY_MQTT_MSG_LEN", body.length);
        engine.ints.put("KEY_MQTT_RETAIN", retain);
        engine.ints.put("KEY_MQTT_QOS", 1);
        return mqtt(5, id);
    }

    private static boolean connected(int id) {
        // Reads the instance's private field named client by reflection and asks that Paho async
        // client whether it is connected.
        MqttAsyncClient client = ReflectionHelpers.getField(Mqtt.findInstance(id), "client");
        return client.isConnected();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 400 rounds of 25 ms, about ten seconds. Each round idles the main looper so
        // callbacks posted there run, and the final idle and check turn a timeout into a test
        // failure.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /** the number of the message that the engine received on that topic, or 0 */
    private int received(String topic) {
        // Each delivery leaves a string entry sender_<n> holding "_mqtt_topic_" plus the topic, so
        // the first matching key yields n. The scan holds the same engine lock that the data
        // writes take.
        synchronized (engine) {
            for (String key : engine.strings.keySet()) {
                if (key.startsWith("sender_") && engine.strings.get(key).equals("_mqtt_topic_" + topic)) {
                    return Integer.parseInt(key.substring("sender_".length()));
                }
            }
        }
        return 0;
    }

    @Test
    public void aMessageTravelsThroughTheBrokerToTheEngine() throws Exception {
        assertEquals(1, init(1));
        assertEquals(1, init(2));
        assertEquals(1, subscribe(2, "news/a"));
        await(() -> connected(1) && connected(2));

        assertEquals(1, publish(1, "news/a", "hello"));
        await(() -> received("news/a") != 0);
        int n = received("news/a");
        // For that n, body_n holds the payload, len_n its length (5 for "hello") and sms_n the
        // string "0". A message to receiver 258 with id 43 and argument n has also been sent.
        assertEquals("hello", new String(engine.bytes.get("body_" + n), StandardCharsets.UTF_8));
        assertEquals(5, (int) engine.ints.get("len_" + n));
        assertEquals("0", engine.strings.get("sms_" + n));
        assertTrue(engine.sent().contains("258/43/" + n));

        // unsubscribed: no more delivery
        assertEquals(1, mqtt(4, 2));
        Thread.sleep(200);
        assertEquals(1, publish(1, "news/a", "again"));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // Half a second after unsubscribing, the topic still maps to the first n, and only one
        // 258/43 message exists.
        assertEquals(n, received("news/a"));
        assertEquals(1, engine.sent().stream().filter(s -> s.startsWith("258/43/")).count());

        // cleaning one instance leaves the other connected
        assertEquals(1, mqtt(2, 2));
        assertNull(Mqtt.findInstance(2));
        Thread.sleep(500);
        assertTrue(connected(1));
    }

    @Test
    public void aBadHostMakesNoInstanceAndALateBrokerGetsTheQueuedWork() throws Exception {
        engine.strings.put("KEY_MQTT_HOST", "no such host");
        // An unresolvable host makes init return 0 and leaves no instance, so subscribing on id 3
        // also gives 0.
        assertEquals(0, mqtt(1, 3));
        assertEquals(0, subscribe(3, "x"));

        broker.stop();
        // With the broker down, init and subscribe still return 1. The delivery at the end shows
        // that the subscription was applied once the broker came back.
        assertEquals(1, init(2));
        assertEquals(1, subscribe(2, "late/t"));
        Thread.sleep(500);
        broker.start();
        // Each round advances the main looper's clock by one second, running tasks posted with
        // delays up to then. This loop does not assert; sendUntilReceived does.
        for (int i = 0; i < 100 && !connected(2); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
        MqttClient sender = new MqttClient(broker.url(), "sender", new MemoryPersistence());
        sender.connect();
        sendUntilReceived(sender, "late/t");
        sender.disconnect();
    }

    private int unsubscribe(int id, String topic) {
        engine.strings.put("KEY_MQTT_TOPIC", topic);
        return mqtt(4, id);
    }

    /** publishes on each topic in turn until the last one's message reaches the engine */
    private void sendUntilReceived(MqttClient sender, String... topics) throws Exception {
        // Only the last topic is watched. Every topic is published at QoS 1 up to 100 times, 200
        // ms apart, because a subscription may not yet be active when the first message goes out.
        String last = topics[topics.length - 1];
        for (int i = 0; i < 100 && received(last) == 0; i++) {
            for (String topic : topics) sender.publish(topic, topic.getBytes(StandardCharsets.UTF_8), 1, false);
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(received(last) != 0);
    }

    @Test
    public void anUnsubscribedTopicIsForgotten() throws Exception {
        assertEquals(1, init(2));
        await(() -> connected(2));
        MqttClient sender = new MqttClient(broker.url(), "sender", new MemoryPersistence());
        sender.connect();
        assertEquals(1, subscribe(2, "ascar/alerts"));
        assertEquals(1, unsubscribe(2, "ascar/alerts"));
        assertEquals(1, subscribe(2, "ascar/alerts"));
        assertEquals(1, subscribe(2, "ascar/keep"));
        // Subscribe, unsubscribe and subscribe again must still deliver, so the earlier
        // unsubscribe does not cancel the second subscription.
        sendUntilReceived(sender, "ascar/alerts");

        // unsubscribed, then the broker restarts: the reconnection does not subscribe it again
        assertEquals(1, unsubscribe(2, "ascar/alerts"));
        broker.stop();
        broker.start();
        await(() -> connected(2));
        // Clearing the strings drops older sender_ entries, so received sees only deliveries after
        // the restart. Each round publishes alerts before keep, so once keep arrives, alerts has
        // been sent at least once and must still be absent.
        engine.strings.clear();
        sender = new MqttClient(broker.url(), "sender", new MemoryPersistence());
        sender.connect();
        sendUntilReceived(sender, "ascar/alerts", "ascar/keep");
        assertEquals(0, received("ascar/alerts"));
        sender.disconnect();
    }

    @Test
    public void withoutAnInstanceNothingIsDoneAndDisconnectForgetsIt() throws Exception {
        // Without an instance for id 3, subscribe, publish, unsubscribe and action 9 all give 0.
        assertEquals(0, subscribe(3, "x"));
        assertEquals(0, publish(3, "x", "y"));
        assertEquals(0, mqtt(4, 3));
        assertEquals(0, mqtt(9, 3));

        assertEquals(1, init(3));
        // A second init on an id that already has an instance still returns 1.
        assertEquals(1, init(3));
        await(() -> connected(3));
        // Disconnecting removes the instance, so the following publish gives 0; cleanup with
        // action 2 after a fresh init removes it too.
        assertEquals(1, mqtt(6, 3));
        assertEquals(null, Mqtt.findInstance(3));
        assertEquals(0, publish(3, "x", "y"));

        assertEquals(1, init(3));
        await(() -> connected(3));
        assertEquals(1, mqtt(2, 3));
        assertEquals(null, Mqtt.findInstance(3));
    }

    @Test
    public void whileOfflinePublishesWaitAndTheLossIsReported() throws Exception {
        assertEquals(1, init(1));
        await(() -> connected(1));
        broker.stop();
        // Losing the broker is reported to the engine as a message to receiver 258 with id 50400,
        // and the test waits for it.
        await(() -> engine.sent().stream().anyMatch(s -> s.startsWith("258/50400/")));

        // bytes that are no text
        byte[] binary = {(byte) 0xC3, 0x28, (byte) 0xFF, 0};
        // Published while offline with retain set, so the listener still gets it even though it
        // subscribes after the broker has come back.
        assertEquals(1, publish(1, "queued/t", binary, 1));
        broker.start();
        BlockingQueue<MqttMessage> got = new LinkedBlockingQueue<>();
        MqttClient listener = new MqttClient(broker.url(), "listener", new MemoryPersistence());
        listener.connect();
        listener.subscribe("queued/t", 1, (topic, message) -> got.add(message));
        // Poll waits up to 20 seconds. A null result makes getPayload throw, which fails the test.
        assertArrayEquals(binary, got.poll(20, TimeUnit.SECONDS).getPayload());
        listener.disconnect();
    }
}
