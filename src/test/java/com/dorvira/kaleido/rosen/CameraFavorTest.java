/*
 * Robolectric tests of the camera favor. When the camera permission is missing it asks for it
 * first, then launches image capture into a file that it created beforehand. After RESULT_OK the
 * picture is turned by its EXIF orientation and scaled so that its longer side is 1000. The file
 * path is stored in the engine, and the file is sent either by multipart HTTP POST or over MQTT,
 * depending on the topic value. The tests play the camera app by writing a real JPEG into the
 * requested file.
 */
package com.dorvira.kaleido.rosen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dorvira.kaleido.rosen.skale.AppHost;
import com.dorvira.kaleido.rosen.skale.KaleidoWrapper;
import com.dorvira.kaleido.rosen.skale.LocalBroker;
import com.dorvira.kaleido.rosen.skale.ShadowKaleidoWrapper;
import com.pridaren.kutils.Mqtt;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CameraFavorTest {

    /** The camera app's part: a real JPEG of the given size and EXIF orientation in the asked file. */
    private static File takePicture(Intent capture, int width, int height, int orientation) throws Exception {
        // The capture intent names its output file through EXTRA_OUTPUT.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dorvira.fileprovider", output.getAuthority());
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The file is looked up by the URI's last segment in the app's external pictures
        // directory. It must already exist, because the favor creates it before launching the
        // capture.
        File file = new File(dir, output.getLastPathSegment());
        assertTrue(file.exists());
        // ImageIO writes a black JPEG of the given size. The orientation is added afterwards
        // through ExifInterface, since ImageIO writes no EXIF tag.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private static int[] size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, which is enough to read the width and height.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }

    @Test
    public void aPictureIsTurnedResizedStoredAndPostedOverHttp() throws Exception {
        BlockingQueue<byte[]> posted = new LinkedBlockingQueue<>();
        // Port 0 picks a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's thread, so the body goes through a blocking queue.
        // Length -1 answers 200 with no response body.
        server.createContext("/upload", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                posted.add(body.toByteArray());
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            AppHost host = AppHost.start();
            ShadowKaleidoWrapper.Engine engine = host.engine();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            // The topic holds an HTTP URL, which makes the favor upload by POST.
            engine.strings.put("CAMERA_MQTT_TOPIC", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
            assertEquals(1, (int) host.offMain(() -> KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen.CameraFavor")));

            ShadowActivity.IntentForResult capture = shadowOf(host.activity).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            File picture = takePicture(capture.intent, 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90);
            assertTrue(picture.getName().startsWith("picture"));
            shadowOf(host.activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

            // 1600 × 1200 with ROTATE_90 becomes 1200 × 1600. Scaling the longer side to 1000
            // (factor 0.625) gives 750 × 1000, written back into the same file.
            assertArrayEquals(new int[]{750, 1000}, size(picture));
            assertEquals(picture.getAbsolutePath(), engine.strings.get("1453"));
            assertTrue(engine.sent().contains("258/1453/"));
            // ISO-8859-1 maps each byte to exactly one character, so the binary JPEG survives the
            // round trip and can be compared as text. poll waits up to 20 s for the upload thread.
            String body = new String(posted.poll(20, TimeUnit.SECONDS), "ISO-8859-1");
            // The body is one multipart part with the boundary *****, the field name uploadedfile
            // and the file name picture.jpeg, closed by the final boundary.
            assertTrue(body.startsWith("--*****\r\nContent-Disposition: form-data; name=\"uploadedfile\";filename=\"picture.jpeg\"\r\n\r\n"));
            assertTrue(body.endsWith("\r\n--*****--\r\n"));
            assertTrue(body.contains(new String(Files.readAllBytes(picture.toPath()), "ISO-8859-1")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void thePermissionIsAskedFirstAndThePictureGoesOverMqtt() throws Exception {
        // try-with-resources closes the local broker at the end.
        try (LocalBroker broker = new LocalBroker()) {
            AppHost host = AppHost.start();
            ShadowKaleidoWrapper.Engine engine = host.engine();
            engine.strings.put("KEY_MQTT_HOST", "127.0.0.1");
            engine.ints.put("KEY_MQTT_PORT", broker.port);
            engine.ints.put("KEY_MQTT_ID", 7);
            engine.ints.put("KEY_ACTION_TO_DO", 1);
            // These engine values make Mqtt create instance 7 connected to the local broker.
            assertEquals(1, KaleidoWrapper.javaCall("com.pridaren.kutils.Mqtt"));
            BlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
            MqttClient listener = new MqttClient(broker.url(), "listener", new MemoryPersistence());
            listener.connect();
            // The listener subscribes at QoS 1 and queues payloads from its callback thread.
            listener.subscribe("pictures/car", 1, (topic, message) -> got.add(message.getPayload()));

            engine.strings.put("CAMERA_FILE_NAME", "car.jpeg");
            engine.ints.put("CAMERA_MQTT_ID", 7);
            // A topic that is not a URL, with CAMERA_MQTT_ID, sends the picture through Mqtt
            // instance 7. CAMERA_FILE_NAME gives the prefix of the picture's name.
            engine.strings.put("CAMERA_MQTT_TOPIC", "pictures/car");
            host.offMain(() -> KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen.CameraFavor"));
            // Without the permission, the first call only starts the permission request with this
            // code.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
            assertEquals(31135181, shadowOf(host.activity).getLastRequestedPermission().requestCode);

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            // Delivering the granted result makes the favor go on to the capture.
            host.activity.onRequestPermissionsResult(31135181, new String[]{Manifest.permission.CAMERA},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowActivity.IntentForResult capture = shadowOf(host.activity).getNextStartedActivityForResult();
            File picture = takePicture(capture.intent, 300, 600, ExifInterface.ORIENTATION_NORMAL);
            assertTrue(picture.getName().startsWith("car"));
            MqttAsyncClient client = ReflectionHelpers.getField(Mqtt.findInstance(7), "client");
            // Polls up to 100 × 50 ms = 5 s, so the capture result is delivered only after the
            // client has connected or that time has passed.
            for (int i = 0; i < 100 && !client.isConnected(); i++) Thread.sleep(50);
            shadowOf(host.activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

            // 300 × 600 is scaled up by 1000 / 600 to 500 × 1000.
            assertArrayEquals(new int[]{500, 1000}, size(picture));
            // The published payload must equal the file's bytes exactly.
            assertArrayEquals(Files.readAllBytes(picture.toPath()), got.poll(20, TimeUnit.SECONDS));
            listener.disconnect();
            // Mqtt instances are found through static methods, so instance 7 is removed to keep it
            // out of other tests.
            Mqtt.disconnectAll();
            Mqtt.removeInstance(7);
        }
    }

    @Test
    public void aCancelledCaptureStoresNothing() throws Exception {
        AppHost host = AppHost.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.offMain(() -> KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen.CameraFavor"));
        ShadowActivity.IntentForResult capture = shadowOf(host.activity).getNextStartedActivityForResult();
        // A cancelled capture should store no path and send no message.
        shadowOf(host.activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        // Runs anything the result posted to the main looper before the checks.
        ShadowLooper.idleMainLooper();
        assertNull(host.engine().strings.get("1453"));
        assertFalse(host.engine().sent().contains("258/1453/"));
    }
}
