/*
 * Checks the location favors through the engine: last-known fixes, navigation intents, live
 * listening with permission handling, and geofence transitions delivered to a local MQTT broker or
 * HTTP server. Each favor is invoked by class name off the main thread. It reads its action from
 * the engine's strings map and writes its results back there. Location fixes are fed in through
 * Robolectric's location manager shadow, and the main looper is idled so listener callbacks run
 * before each check. Permission flows are driven by granting on the application shadow and then
 * calling onRequestPermissionsResult with the request code the favor asked with.
 */
package com.dorvira.kaleido.rosen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorvira.kaleido.rosen.skale.AppHost;
import com.dorvira.kaleido.rosen.skale.KaleidoWrapper;
import com.dorvira.kaleido.rosen.skale.LocalBroker;
import com.dorvira.kaleido.rosen.skale.ShadowKaleidoWrapper;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * The tests grant either all three, or only fine and coarse for the while-in-use case.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    private AppHost host;
    private ShadowKaleidoWrapper.Engine engine;
    private Application app;
    private LocationManager locationManager;

    @Before
    public void start() {
        host = AppHost.start();
        engine = host.engine();
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Altitude and time are fixed here, so every fix reports altitude "35.0" and the same time
     * string.
     */
    private static Location fix(String provider, double lat, double lng, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setAltitude(35);
        location.setTime(1700000000000L);
        return location;
    }

    private int call(String favor) {
        // Returns the favor's own result so the tests can require 1.
        return host.offMain(() -> KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen." + favor));
    }

    @Test
    public void lastKnownFixTakesTheMostAccurate() {
        call("GPSLocation");
        // With no last-known location at all, latitude and longitude are written as "unknown".
        assertEquals("unknown", engine.strings.get("KEY_GPS_LATITUDE"));
        assertEquals("unknown", engine.strings.get("KEY_GPS_LONGITUDE"));

        Location precise = fix(LocationManager.NETWORK_PROVIDER, 48.8584, 2.2945, 5);
        precise.setSpeed(3.5f);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, precise);
        // Of the two providers, the smaller accuracy value wins: the network fix at 5 beats the
        // GPS fix at 20. All the fields below therefore come from the Paris fix.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 45.0, 1.0, 20));
        assertEquals(1, call("GPSLocation"));
        assertEquals("5.0", engine.strings.get("KEY_GPS_ACCURACY"));
        assertEquals("35.0", engine.strings.get("KEY_GPS_ALTITUDE"));
        assertEquals("48.8584", engine.strings.get("KEY_GPS_LATITUDE"));
        assertEquals("2.2945", engine.strings.get("KEY_GPS_LONGITUDE"));
        assertEquals("3.5", engine.strings.get("KEY_GPS_SPEED"));
        assertEquals("1700000000000", engine.strings.get("KEY_GPS_TIME"));

        StringBuffer csv = new StringBuffer();
        GPSLocation.getGpsAsCsv(host.activity, csv);
        // The CSV export writes five newline-separated lines, starting with the accuracy line.
        assertEquals(5, csv.toString().split("\n").length);
        assertTrue(csv.toString().startsWith("gps_accuracy,"));

        engine.strings.clear();
        engine.strings.put("GPS_ACTION_TO_DO", "GPS_UPDATE");
        // GPS_UPDATE still returns 1 but writes no coordinates into the cleared map.
        assertEquals(1, call("GPSLocation"));
        assertNull(engine.strings.get("KEY_GPS_LATITUDE"));
    }

    @Test
    public void itineraryOpensNavigation() {
        // The coordinates, or later the address, become the q of a google.navigation URI in the
        // started activity's data.
        engine.strings.put("GPS_ACTION_TO_DO", "GPS_ACTION_ITINERARY_COORDINATES");
        engine.strings.put("KEY_GPS_TO_LATITUDE", "45.5");
        engine.strings.put("KEY_GPS_TO_LONGITUDE", "-73.6");
        call("GPSLocation");
        assertEquals("google.navigation:q=45.5,-73.6", shadowOf(app).getNextStartedActivity().getDataString());
        engine.strings.put("GPS_ACTION_TO_DO", "GPS_ACTION_ITINERARY_ADDRESS");
        engine.strings.put("KEY_GPS_TO_ADDRESS", "Paris");
        call("GPSLocation");
        assertEquals("google.navigation:q=Paris", shadowOf(app).getNextStartedActivity().getDataString());
    }

    private void skaleGps(String action) {
        // Sets the action for SkaleGPSLocation and requires a result of 1.
        engine.strings.put("SKALE_GPS_LOCATION_ACTION_TO_DO", action);
        assertEquals(1, call("SkaleGPSLocation"));
    }

    @Test
    public void liveFixesReachTheEngineWhileListening() {
        shadowOf(app).grantPermissions(LOCATION);
        skaleGps("SKALE_GPS_LOCATION_ACTION_START_LISTEN");
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 43.6, 1.44, 8));
        ShadowLooper.idleMainLooper();
        // Each live fix is written as JSON with accuracy, altitude, latitude and longitude, and
        // the event below is sent alongside.
        assertEquals("{\"accuracy\":8.0,\"altitude\":35.0,\"latitude\":43.6,\"longitude\":1.44}", engine.strings.get("SKALE_GPS_LOCATION"));
        assertTrue(engine.sent().contains("258/16581661/0"));

        // paused: no updates, resumed: updates again
        host.controller.pause();
        ShadowLooper.idleMainLooper();
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 10, 10, 8));
        ShadowLooper.idleMainLooper();
        assertTrue(engine.strings.get("SKALE_GPS_LOCATION").contains("43.6"));
        host.controller.resume();
        ShadowLooper.idleMainLooper();
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 11, 12, 8));
        ShadowLooper.idleMainLooper();
        assertTrue(engine.strings.get("SKALE_GPS_LOCATION").contains("\"latitude\":11.0"));

        // After stop, a new fix at 20,20 leaves the last value (11.0) in place.
        skaleGps("SKALE_GPS_LOCATION_ACTION_STOP_LISTEN");
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 20, 20, 8));
        ShadowLooper.idleMainLooper();
        assertTrue(engine.strings.get("SKALE_GPS_LOCATION").contains("\"latitude\":11.0"));

        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 30, 31, 9));
        engine.strings.remove("SKALE_GPS_LOCATION");
        // GET_LAST reads the provider's last known fix without listening; here latitude 30.0.
        skaleGps("SKALE_GPS_LOCATION_GET_LAST");
        ShadowLooper.idleMainLooper();
        assertTrue(engine.strings.get("SKALE_GPS_LOCATION").contains("\"latitude\":30.0"));
    }

    @Test
    public void withoutPermissionTheActionWaitsForTheGrant() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1, 2, 3));
        // Without permission nothing is written and the favor asks with request code 695. The
        // action waits for the grant.
        skaleGps("SKALE_GPS_LOCATION_GET_LAST");
        ShadowLooper.idleMainLooper();
        assertNull(engine.strings.get("SKALE_GPS_LOCATION"));
        assertEquals(695, shadowOf(host.activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(LOCATION);
        // The grant arrives under the same code 695, and the waiting GET_LAST then runs and writes
        // latitude 1.0.
        host.activity.onRequestPermissionsResult(695, LOCATION, new int[]{0, 0, 0});
        ShadowLooper.idleMainLooper();
        assertTrue(engine.strings.get("SKALE_GPS_LOCATION").contains("\"latitude\":1.0"));
    }

    @Test
    public void onlyWhileUsingTheAppIsEnoughForFixesEverySecond() {
        skaleGps("SKALE_GPS_LOCATION_ACTION_START_LISTEN");
        ShadowLooper.idleMainLooper();
        // from Android 11 background location may not be asked for with the others
        assertArrayEquals(new String[]{LOCATION[0], LOCATION[1]}, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(LOCATION[0], LOCATION[1]);
        host.activity.onRequestPermissionsResult(695, new String[]{LOCATION[0], LOCATION[1]}, new int[]{0, 0});
        ShadowLooper.idleMainLooper();
        // Two fixes five seconds apart in elapsed realtime, with latitude moved by second/1000 so
        // each one can be told apart. Both must be delivered once only the while-in-use
        // permissions are granted.
        for (int second = 10; second <= 15; second += 5) {
            Location location = fix(LocationManager.GPS_PROVIDER, 43.6 + second / 1000.0, 1.44, 5);
            location.setElapsedRealtimeNanos(second * 1_000_000_000L);
            shadowOf(locationManager).simulateLocation(location);
            ShadowLooper.idleMainLooper();
            assertTrue(engine.strings.get("SKALE_GPS_LOCATION").contains("\"latitude\":" + (43.6 + second / 1000.0)));
        }
        assertTrue(engine.sent().contains("258/16581661/0"));
    }

    /**
     * Two fences around the same point; the second has no radius. The %s takes the action object
     * that says where transitions go.
     */
    private static final String FENCES = "{\"geofences\":[{\"key\":\"home\",\"lat\":48.85,\"lng\":2.35,\"radius\":200},"
            + "{\"key\":\"no-radius\",\"lat\":48.85,\"lng\":2.35}],\"action\":%s}";

    private void startFences(String action) {
        engine.strings.put("GEOFENCING_ACTION_TO_DO", "GEOFENCING_ACTION_START");
        engine.strings.put("GEOFENCING_PARAM_GEOFENCES", String.format(FENCES, action));
        assertEquals(1, call("GeofencingFavor"));
    }

    private void moveTo(double lat, double lng) {
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, lat, lng, 5));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void enteringAFenceIsPublishedToTheBroker() throws Exception {
        // LocalBroker is closed by the try block. The listener subscribes to "fences" at QoS 1 and
        // queues every payload as UTF-8.
        try (LocalBroker broker = new LocalBroker()) {
            BlockingQueue<String> got = new LinkedBlockingQueue<>();
            MqttClient listener = new MqttClient(broker.url(), "listener", new MemoryPersistence());
            listener.connect();
            listener.subscribe("fences", 1, (topic, message) -> got.add(new String(message.getPayload(), StandardCharsets.UTF_8)));

            shadowOf(app).grantPermissions(LOCATION);
            startFences("{\"type\":\"mqtt\",\"broker\":{\"host\":\"127.0.0.1\",\"port\":" + broker.port
                    + ",\"useSSL\":false},\"topic\":\"fences\",\"qos\":1,\"retain\":false}");
            // Roughly 70 m from home's centre, inside its 200 m radius. Only "home" appears in the
            // message; the fence without a radius does not.
            moveTo(48.8505, 2.3505);
            assertEquals("[{\"key\":\"home\",\"transition\":\"GEOFENCING_TRANSITION_ENTER\"}]", got.poll(20, TimeUnit.SECONDS));
            moveTo(10, 10);
            assertEquals("[{\"key\":\"home\",\"transition\":\"GEOFENCING_TRANSITION_EXIT\"}]", got.poll(20, TimeUnit.SECONDS));
            // Exactly one message for each transition: nothing more arrives within 300 ms.
            assertNull(got.poll(300, TimeUnit.MILLISECONDS));
            listener.disconnect();
        }
    }

    @Test
    public void afterTheGrantAFenceTransitionIsPostedOverHttp() throws Exception {
        BlockingQueue<String> posted = new LinkedBlockingQueue<>();
        // Port 0 picks a free port. The handler records the X-Token header followed by the body,
        // and answers 200 with a small JSON body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fences", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                posted.add(exchange.getRequestHeaders().getFirst("X-Token") + " "
                        + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            // no action object: nothing to hand the fences' transitions to, nothing starts
            engine.strings.put("GEOFENCING_ACTION_TO_DO", "GEOFENCING_ACTION_START");
            engine.strings.put("GEOFENCING_PARAM_GEOFENCES", "{\"geofences\":[{\"key\":\"home\",\"lat\":48.85,\"lng\":2.35,\"radius\":200}]}");
            // Without an action object the call still returns 1, but no permission is requested
            // and nothing starts.
            assertEquals(1, call("GeofencingFavor"));
            assertNull(shadowOf(host.activity).getLastRequestedPermission());

            String url = "\"http://127.0.0.1:" + server.getAddress().getPort() + "/fences\"";
            startFences("{\"type\":\"http\",\"url\":" + url + ",\"headers\":{\"X-Token\":\"old\"}}");
            // With an action, the favor asks for location permission with request code 894.
            assertEquals(894, shadowOf(host.activity).getLastRequestedPermission().requestCode);
            shadowOf(app).grantPermissions(LOCATION);
            host.activity.onRequestPermissionsResult(894, LOCATION, new int[]{0, 0, 0});
            // the fences again, with a new action
            startFences("{\"type\":\"http\",\"url\":" + url + ",\"headers\":{\"X-Token\":\"abc\"}}");

            // The fence centre itself, which counts as an enter.
            moveTo(48.85, 2.35);
            String request = posted.poll(20, TimeUnit.SECONDS);
            assertEquals("abc [{\"key\":\"home\",\"transition\":\"GEOFENCING_TRANSITION_ENTER\"}]", request);
        } finally {
            server.stop(0);
        }
    }
}
