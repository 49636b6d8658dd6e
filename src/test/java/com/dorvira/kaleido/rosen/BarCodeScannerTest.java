/*
 * Robolectric tests that drive the bar-code scanner favor the way the engine does. Inputs are put
 * into the shadow engine's string and int maps, and the favor is called by class name off the main
 * thread. Results are read back from engine values and sent messages. One test walks through a
 * whole scan: it fakes surface creation, feeds synthetic NV21 frames into the shadow camera, and
 * pumps the main looper until the decode thread's result lands. Others cover a failed init, a
 * camera permission asked again, and the intents started by result handlers.
 */
package com.dorvira.kaleido.rosen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.ContactsContract;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dorvira.kaleido.rosen.skale.AppHost;
import com.dorvira.kaleido.rosen.skale.KaleidoWrapper;
import com.dorvira.kaleido.rosen.skale.ShadowKaleidoWrapper;
import com.dorvira.kaleido.zxing.result.AddressBookResultHandler;
import com.dorvira.kaleido.zxing.result.EmailAddressResultHandler;
import com.dorvira.kaleido.zxing.result.ResultHandler;
import com.dorvira.kaleido.zxing.result.ResultHandlerFactory;
import com.dorvira.kaleido.zxing.result.TextResultHandler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BarCodeScannerTest {
    /**
     * Used both as the preview size and as the size of the encoded QR code, so the code fills the
     * whole frame.
     */
    private static final int SIZE = 240;
    private AppHost host;
    private ShadowKaleidoWrapper.Engine engine;
    private Application app;

    @Before
    public void start() {
        host = AppHost.start();
        engine = host.engine();
        app = RuntimeEnvironment.getApplication();
        // Granting the permission up front lets init open the camera without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        KaleidoWrapper.k2aShellAppSetTagletResolution(800, 480, 0.5f, 0, 0);
    }

    /**
     * The action and the scanner id travel through engine values. offMain runs the call away from
     * the main thread, as the engine does, and returns its int.
     */
    private int scanner(String action, int id) {
        engine.strings.put("BARCODESCANNER_ACTION_TO_DO", action);
        engine.ints.put("BARCODESCANNER_CURRENT_ID", id);
        return host.offMain(() -> KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen.BarCodeScannerFavor"));
    }

    /** an NV21 preview frame whose luminance is the given matrix (set bits dark) */
    private static byte[] frame(BitMatrix matrix) {
        // NV21 holds a full-size luminance plane followed by half as many chroma bytes: 240 × 240
        // = 57600, plus 28800, gives 86400.
        byte[] nv21 = new byte[SIZE * SIZE * 3 / 2];
        // 128 is neutral chroma, so only the luminance plane carries the image.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Set bits become 0 (dark) and all other pixels 255. A null matrix therefore gives
                // a blank white frame with no code.
                nv21[y * SIZE + x] = (byte) (matrix != null && matrix.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    private static Camera camera(BarCodeScannerFavor favor) {
        // Reads the private camera field of the favor's CameraManager.
        return ReflectionHelpers.getField(favor.getCameraManager(), "camera");
    }

    @Test
    public void aCodeInThePreviewReachesTheEngine() throws Exception {
        engine.strings.put("BARCODESCANNER_X", "20");
        engine.strings.put("BARCODESCANNER_Y", "40");
        engine.strings.put("BARCODESCANNER_WIDTH", "200");
        engine.strings.put("BARCODESCANNER_HEIGHT", "100");
        assertEquals(1, scanner("BARCODESCANNER_INIT", 3));
        BarCodeScannerFavor favor = BarCodeScannerFavor.findBarCodeScannerFavor(3);
        View viewfinder = favor.getViewfinderView();
        // Each engine value comes out halved (20→10, 40→20, 200→100, 100→50), matching the 0.5
        // passed to k2aShellAppSetTagletResolution in start.
        assertEquals(10f, viewfinder.getX(), 0f);
        assertEquals(20f, viewfinder.getY(), 0f);
        assertEquals(100, viewfinder.getLayoutParams().width);
        assertEquals(50, viewfinder.getLayoutParams().height);
        SurfaceView preview = ReflectionHelpers.getField(favor, "surfaceView");

        // the system creates the preview surface: the camera opens and decoding starts
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Iterates over a copy, so the loop does not depend on the callback list staying unchanged
        // while surfaceCreated runs.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        Camera camera = camera(favor);
        Camera.Parameters parameters = camera.getParameters();
        // Set after the camera opens but before any frame, because onPreviewFrame reads the
        // preview size when a frame arrives. This makes the width and height match the 240 × 240
        // buffer.
        parameters.setPreviewSize(SIZE, SIZE);
        camera.setParameters(parameters);
        assertTrue(shadowOf(camera).isPreviewing());

        // a frame without a code: the scan goes on with the next frame
        shadowOf(camera).invokePreviewCallback(frame(null));
        // The supplier never reports done, so the loop pumps for the full 300 ms. This gives the
        // decode thread time to fail and lets DECODE_FAILED re-register the callback. Without that
        // the next invokePreviewCallback would find no callback.
        awaitIdle(() -> false, 300);
        assertNull(engine.strings.get("BARCODESCANNER_ACTION_3_0"));

        BitMatrix code = new QRCodeWriter().encode("hello-scan", BarcodeFormat.QR_CODE, SIZE, SIZE);
        shadowOf(camera).invokePreviewCallback(frame(code));
        // Waits up to 5 s for the decode thread, pumping the main looper so its success message is
        // handled.
        awaitIdle(() -> engine.strings.get("BARCODESCANNER_ACTION_3_0") != null, 5000);
        assertEquals("hello-scan", engine.strings.get("BARCODESCANNER_ACTION_3_0"));
        assertTrue(engine.sent().contains("258/16591659/0"));

        // destroy: views gone, camera released; an unknown id does nothing
        assertEquals(1, scanner("BARCODESCANNER_DESTROY", 99));
        assertEquals(favor, BarCodeScannerFavor.findBarCodeScannerFavor(3));
        assertEquals(1, scanner("BARCODESCANNER_DESTROY", 3));
        assertNull(preview.getParent());
        assertNull(viewfinder.getParent());
        // Destroying the scanner also closes its camera.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(BarCodeScannerFavor.findBarCodeScannerFavor(3));

        // An unknown action returns 0.
        assertEquals(0, scanner("OTHER", 3));
    }

    /**
     * The decode thread posts to a handler on the main looper, which Robolectric runs only when
     * pumped. The loop pumps every 10 ms until done or the deadline. The last idle runs anything
     * posted during the final sleep.
     */
    private static void awaitIdle(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aMissingCoordinateFailsTheCall() {
        engine.strings.put("BARCODESCANNER_X", "20");
        // With only X set, init fails with -999 and no favor is registered under the id.
        assertEquals(-999, scanner("BARCODESCANNER_INIT", 4));
        assertNull(BarCodeScannerFavor.findBarCodeScannerFavor(4));
    }

    @Test
    public void aCameraRefusedOnceIsAskedForAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Denied, with the rationale flag set, the favor is expected to request the camera
        // permission again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        smallScanner(6);
        assertEquals(Manifest.permission.CAMERA, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * A 10 × 10 scanner at the origin. The call's return value is ignored.
     */
    private void smallScanner(int id) {
        engine.strings.put("BARCODESCANNER_X", "0");
        engine.strings.put("BARCODESCANNER_Y", "0");
        engine.strings.put("BARCODESCANNER_WIDTH", "10");
        engine.strings.put("BARCODESCANNER_HEIGHT", "10");
        scanner("BARCODESCANNER_INIT", id);
    }

    private ResultHandler handlerFor(String text) {
        // A registered favor is needed because the ResultHandler constructor takes its Context
        // from the favor's viewfinder. The factory then picks the subclass from the scanned text.
        smallScanner(5);
        return ResultHandlerFactory.makeResultHandler(BarCodeScannerFavor.findBarCodeScannerFavor(5),
                new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    private Intent pressed(ResultHandler handler, int index) {
        handler.handleButtonPress(index);
        // Returns null when the press started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void resultActionsStartTheMatchingIntents() {
        ResultHandler text = handlerFor("plain words");
        assertTrue(text instanceof TextResultHandler);
        // For plain text: button 0 runs a web search, 1 shares by e-mail, 2 shares by SMS, 3 opens
        // the encoded custom search URL, and 4 does nothing.
        assertEquals("plain words", pressed(text, 0).getStringExtra("query"));
        Intent mail = pressed(text, 1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("plain words", mail.getStringExtra(Intent.EXTRA_TEXT));
        Intent sms = pressed(text, 2);
        assertEquals("smsto:", sms.getDataString());
        assertEquals("plain words", sms.getStringExtra("sms_body"));
        assertTrue(pressed(text, 3).getDataString().endsWith("plain%20words"));
        assertNull(pressed(text, 4));

        // The mailto text is parsed into the recipient and the subject. Button 0 sends an e-mail,
        // and button 1 adds an e-mail-only contact.
        ResultHandler email = handlerFor("mailto:ann@example.org?subject=Hi");
        assertTrue(email instanceof EmailAddressResultHandler);
        Intent send = pressed(email, 0);
        assertEquals("mailto:", send.getDataString());
        assertEquals("ann@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("ann@example.org", pressed(email, 1).getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        ResultHandler card = handlerFor("MECARD:N:Ann Lee;TEL:0102;EMAIL:ann@example.org;;");
        assertTrue(card instanceof AddressBookResultHandler);
        Intent contact = pressed(card, 0);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals("Ann Lee", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("0102", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // The card has no note, and putExtra leaves absent values out.
        assertFalse(contact.hasExtra(ContactsContract.Intents.Insert.NOTES));
    }
}
