/*
 * Covers KAndroid's side of the bridge to the engine through AppHost, which makes the engine and
 * singletons fresh for each test. It checks what the engine is given at start and when frames
 * process queued messages. It also checks how touches and keys are converted and held until the
 * next frame, and how rotation, the lifecycle, links, permissions and results reach the engine or
 * registered callbacks. Favor calls by class name and the boot receiver are checked too.
 */
package com.dorvira.kaleido.rosen.skale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.MotionEvent;

import com.dorvira.kaleido.rosen.interfaces.KandroidCallbackIF;
import com.dorvira.kaleido.rosen.interfaces.RequestPermissionsCallbackIF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KAndroidTest {

    /** Records the plug-in callbacks that KAndroid makes. */
    static class Recorder implements KandroidCallbackIF, RequestPermissionsCallbackIF {
        /**
         * Filled in call order, so a test compares the whole sequence in one assertion.
         */
        final List<String> calls = new ArrayList<>();

        public void onKandroidResume() { calls.add("resume"); }
        public void onKandroidPause() { calls.add("pause"); }
        public void onKandroidDestroy() { calls.add("destroy"); }
        public void onKandroidNewIntent(Context context, Intent intent) { calls.add("intent " + intent.getAction()); }
        public void onKandroidRestart() { calls.add("restart"); }
        public void onKandroidStart() { calls.add("start"); }
        public void onKandroidStop() { calls.add("stop"); }
        public void onKandroidRequestPermissionsResult(Activity activity, int code, String[] permissions, int[] grants) {
            calls.add("permissions " + code + " " + Arrays.toString(grants));
        }
    }

    @Test
    public void startStartsTheEngineAndFramesProcessItsMessages() {
        AppHost host = AppHost.start();
        ShadowKaleidoWrapper.Engine engine = host.engine();
        // A started engine gives gMMI a handle other than -1, the same one the engine recorded.
        assertNotEquals(-1L, KAndroid.gMMI);
        assertEquals(KAndroid.gMMI, engine.handle);
        assertEquals("/data/data/fr.briberel.ascarconnect/files/channels/export/", engine.fsPrefix);
        assertEquals("||com.pridaren.IoBaseUserContext|idle.bin", engine.startMain);
        assertEquals(1, (int) engine.ints.get("KEY_ALLOW_SCREEN_DEVICE_ROTATION"));
        assertEquals("KEY_PORTRAIT_SCREEN", engine.strings.get("KEY_SCREEN_ORIENTATION"));
        assertEquals("0.0.15", engine.strings.get("SHELLAPP_VERSION"));
        assertTrue(host.activity.fView_openGL.getParent() != null);

        // A message posted with handle -1 is only queued, and the next frame processes it and
        // empties the queue.
        host.activity.mmi_inMessage(-1, 258, 43, 7);
        host.frame();
        assertTrue(engine.processed.contains("258/43/7"));
        assertTrue(engine.queue.isEmpty());
    }

    @Test
    public void touchesReachTheEngineInDesignCoordinatesOnTheNextFrame() {
        AppHost host = AppHost.start();
        host.frame();
        // the engine gives its design size: largest side 800, smallest 480, ratio 0.5, offsets 10 and 20
        KaleidoWrapper.k2aShellAppSetTagletResolution(800, 480, 0.5f, 10, 20);
        // The sides follow the portrait screen: the smaller, 480, becomes the width and the
        // larger, 800, the height.
        assertEquals(480, host.activity.getDesignWidth());
        assertEquals(800, host.activity.getDesignHeight());
        int[] at = new int[2];
        host.activity.fView_openGL.getLocationInWindow(at);

        touch(host, MotionEvent.ACTION_DOWN, 100, 60);
        touch(host, MotionEvent.ACTION_MOVE, 110, 70);
        touch(host, MotionEvent.ACTION_MOVE, 120, 80);
        touch(host, MotionEvent.ACTION_UP, 120, 80);
        // Expected design coordinates are the screen position plus the view's window offset, minus
        // 20 on x and 10 on y, divided by 0.5. For example, with the view at 0,0 the press at
        // 100,60 gives 160,100.
        int x0 = (int) ((100 + at[0] - 20) / 0.5f), y0 = (int) ((60 + at[1] - 10) / 0.5f);
        int x1 = (int) ((120 + at[0] - 20) / 0.5f), y1 = (int) ((80 + at[1] - 10) / 0.5f);
        // Touches are only queued, and nothing reaches the engine before a frame.
        assertFalse(host.engine().sent().toString().contains("touch/"));

        host.frame();
        List<String> touches = new ArrayList<>();
        for (String s : host.engine().processed) if (s.startsWith("touch/")) touches.add(s);
        // the two moves leave one, the latest
        assertEquals(Arrays.asList("touch/4096/1/" + x0 + "/" + y0, "touch/4098/1/" + x1 + "/" + y1,
                "touch/4099/1/" + x1 + "/" + y1, "touch/4097/1/" + x1 + "/" + y1), touches);
    }

    private static void touch(AppHost host, int action, float x, float y) {
        // Builds an event with down and event times 0 and no meta state, and delivers it straight
        // to the activity.
        host.activity.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void moveWithoutPressAndKeyEventsFollowTheirRules() {
        AppHost host = AppHost.start();
        // A move with no press before it is dropped. do_handler with -7 gives key/7/1 and with 9
        // gives key/9/2, so the sign chooses the last field.
        touch(host, MotionEvent.ACTION_MOVE, 5, 5);
        host.activity.do_handler(-7, 0, 0, 0, 0);
        host.activity.do_handler(9, 0, 0, 0, 0);
        host.frame();
        String sent = host.engine().processed.toString();
        assertFalse(sent.contains("touch/"));
        assertTrue(sent.contains("key/7/1"));
        assertTrue(sent.contains("key/9/2"));
    }

    @Test
    public void backSendsTheMessageAndKeepsTheActivity() {
        AppHost host = AppHost.start();
        // Back is sent to the engine, and the activity does not finish.
        host.activity.onBackPressed();
        assertTrue(host.engine().sent().contains("258/2/0"));
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void rotationTellsTheEngineOrIsLocked() {
        AppHost host = AppHost.start();
        KaleidoWrapper.k2aShellAppSetTagletResolution(800, 480, 0.5f, 0, 0);
        Configuration land = new Configuration(host.activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Landscape swaps the design sides to 800 by 480 and tells the engine through the
        // orientation key, body_31176 and its message, with KEY_BITMAP_LOADED set to 0.
        host.activity.onConfigurationChanged(land);
        ShadowKaleidoWrapper.Engine engine = host.engine();
        assertEquals("KEY_LANDSCAPE_SCREEN", engine.strings.get("KEY_SCREEN_ORIENTATION"));
        assertEquals("ORIENTATION_CHANGED", engine.strings.get("body_31176"));
        assertEquals(0, (int) engine.ints.get("KEY_BITMAP_LOADED"));
        assertTrue(engine.sent().contains("258/43/31176"));
        assertEquals(800, host.activity.getDesignWidth());
        assertEquals(480, host.activity.getDesignHeight());

        // rotation not allowed: locked to the orientation in force, the engine is not told
        engine.ints.put("KEY_ALLOW_SCREEN_DEVICE_ROTATION", 0);
        engine.strings.clear();
        Configuration port = new Configuration(land);
        port.orientation = Configuration.ORIENTATION_PORTRAIT;
        host.activity.onConfigurationChanged(port);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        assertNull(engine.strings.get("KEY_SCREEN_ORIENTATION"));
        assertEquals(800, host.activity.getDesignWidth());

        // in landscape the system bars come and go: the height changes, the width stays
        host.activity.fView_openGL.layout(0, 0, 470, 320);
        host.activity.fView_openGL.layout(0, 0, 470, 300);
        assertEquals(800, host.activity.getDesignWidth());
        assertEquals(480, host.activity.getDesignHeight());
    }

    @Test
    public void lifecycleTellsTheEngineAndThePlugInsAndReleasesOnDestroy() {
        AppHost host = AppHost.start();
        Recorder recorder = new Recorder();
        List<String> resumes = new ArrayList<>();
        // Registered after the start, so the recorder sees only the pause, resume, pause, stop and
        // destroy driven below, and the resume handler fires once.
        host.activity.addKandroidCallback(recorder);
        host.activity.addOnResumeHandler(activity -> resumes.add("resumed"));
        ShadowKaleidoWrapper.Engine engine = host.engine();

        host.controller.pause();
        assertTrue(engine.sent().contains("258/61220/0"));
        host.controller.resume();
        assertTrue(engine.sent().contains("258/61210/0"));
        assertEquals(Arrays.asList("resumed"), resumes);
        host.controller.pause().stop().destroy();
        assertEquals(Arrays.asList("pause", "resume", "pause", "stop", "destroy"), recorder.calls);

        // the release is queued to GLSurfaceView's own thread, which runs queued events
        for (int i = 0; i < 200 && !engine.released; i++) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertTrue(engine.released);
        assertEquals(-1L, KAndroid.gMMI);
    }

    @Test
    public void aLinkHandsItsParametersToTheEngineOnce() {
        // Query parameters of the link become engine strings named after the scheme with an
        // underscore and the key, announced through body_31177. Five seconds of looper time let
        // delayed work run.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ascarconnect://open?user=bob&page=2"));
        AppHost host = AppHost.start(link);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ShadowKaleidoWrapper.Engine engine = host.engine();
        assertEquals("bob", engine.strings.get("ascarconnect_user"));
        assertEquals("2", engine.strings.get("ascarconnect_page"));
        assertEquals("LOADED_FROM_URI_SCHEME", engine.strings.get("body_31177"));
        assertEquals(1, engine.sent().stream().filter("258/43/31177"::equals).count());

        // A pause and resume with the same launch intent must not announce the link again, so the
        // count stays at 1.
        host.controller.pause().resume();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, engine.sent().stream().filter("258/43/31177"::equals).count());

        // a new link while the app runs is handed over once too
        host.controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ascarconnect://pay?amount=12.50&currency=EUR"))).resume();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("12.50", engine.strings.get("ascarconnect_amount"));
        assertEquals("EUR", engine.strings.get("ascarconnect_currency"));
        assertEquals(2, engine.sent().stream().filter("258/43/31177"::equals).count());
        host.controller.pause().resume();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(2, engine.sent().stream().filter("258/43/31177"::equals).count());
    }

    @Test
    public void permissionRequestsAndResultsGoToTheirCallbacks() {
        AppHost host = AppHost.start();
        Recorder recorder = new Recorder();
        host.activity.addRequestPermissionsCallback(recorder);
        String[] camera = {Manifest.permission.CAMERA};

        // A second request with code 42 while the first is pending is not passed on, so the last
        // request stays CAMERA.
        host.activity.kAndroidRequestPermissions(camera, 42);
        assertEquals(42, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.activity.kAndroidRequestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 42);
        assertArrayEquals(camera, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);

        // The result reaches each registered callback with its code and grants, and it frees code
        // 42.
        host.activity.onRequestPermissionsResult(42, camera, new int[]{0});
        assertEquals(Arrays.asList("permissions 42 [0]"), recorder.calls);
        // the code is free again once its result came
        host.activity.kAndroidRequestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 42);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);

        List<String> results = new ArrayList<>();
        Intent data = new Intent("picked");
        // The handler gets the very Intent passed in and the raw result code, with RESULT_OK being
        // -1.
        host.activity.setRosenActivityResultHandler((code, result, intent) -> {
            assertSame(data, intent);
            results.add(code + "/" + result);
        });
        host.activity.onActivityResult(7, Activity.RESULT_OK, data);
        assertEquals(Arrays.asList("7/-1"), results);
    }

    @Test
    public void theEngineRunsFavorsByClassNameAndDrivesTheActivity() {
        AppHost host = AppHost.start();
        // TimeFavor answers 1 and writes the clock to KEY_TIME_MILLISECOND. The test compares that
        // value with the clock modulo 0xFFFFFFF, allowing up to a minute.
        int answer = host.offMain(() -> KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen.TimeFavor"));
        assertEquals(1, answer);
        long clock = System.currentTimeMillis() % 0xFFFFFFFL;
        assertTrue(Math.abs(clock - host.engine().ints.get("KEY_TIME_MILLISECOND")) < 60000);
        // An unknown class answers -999 on every entry point. javaCallForObject on TimeFavor also
        // gives the string -999.
        assertEquals(-999, KaleidoWrapper.javaCall("no.such.Favor"));
        assertEquals("-999", KaleidoWrapper.javaCallForObject("com.dorvira.kaleido.rosen.TimeFavor"));
        assertEquals("-999", KaleidoWrapper.javaCallForStringWithParameters("no.such.Favor", new String[0]));

        // landscape maps to SCREEN_ORIENTATION_LANDSCAPE and any maps to
        // SCREEN_ORIENTATION_SENSOR.
        KaleidoWrapper.k2aShellAppForceOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        KaleidoWrapper.k2aShellAppForceOrientation("any");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, host.activity.getRequestedOrientation());
        // The wake-up is followed by a frame, which must complete without error.
        KaleidoWrapper.k2aMmiWakeUp();
        host.frame();
    }

    @Test
    public void bootStartsTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // The boot receiver starts KAndroid with FLAG_ACTIVITY_NEW_TASK, which Android requires
        // when an activity is started from a context that is not an activity.
        new KaleidoBootIntentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(KAndroid.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
