/*
 * Each start resets the ShadowKaleidoWrapper engine, KAndroid's statics, FileProvider's cache and
 * the listed singletons. It then builds KAndroid and plays the surface callbacks on one GL
 * executor. Calls that come from other threads in the app go through offMain or onGlThread. Both
 * wait in await while idling the main looper, so work they post back to it is not stuck.
 */
package com.dorvira.kaleido.rosen.skale;

import android.content.Intent;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host's part for tests and the start: launches KAndroid as Android does and plays the
 * GL render thread, which Robolectric does not run, from a thread of its own.
 */
public final class AppHost {
    public final ActivityController<KAndroid> controller;
    public final KAndroid activity;
    /**
     * A single thread for the life of this host, so surface, frame and onGlThread calls run in
     * order on one thread, as on a GL thread.
     */
    private final ExecutorService glThread = Executors.newSingleThreadExecutor();

    /**
     * Class and static field pairs cleared on every start. A class absent from the classpath fails
     * the start with an AssertionError.
     */
    private static final String[][] SINGLETONS = {
            {"com.dorvira.kaleido.rosen.CallOut", "instance"},
            {"com.dorvira.kaleido.rosen.LocaleFavor", "localeInstance"},
            {"com.dorvira.kaleido.rosen.SkaleGPSLocation", "gpsInstance"},
            {"com.dorvira.kaleido.rosen.GeofencingFavor", "theInstance"},
            {"com.dorvira.kaleido.rosen.FirebaseCloudMessagingFavor", "fcmInstance"},
            {"com.dorvira.kaleido.rosen.KeyboardFavor", "mInstance"},
            {"com.dorvira.kaleido.rosen.WebViewFavor", "webViewsIds"},
            {"com.dorvira.kaleido.rosen.WebViewFavor", "storedWebViewsInstances"},
            {"com.google.android.gms.location.GeofencingClient", "instance"},
    };

    private AppHost(Intent intent) {
        ShadowKaleidoWrapper.reset();
        // Statics survive between tests in one JVM, so gMMI returns to -1, the value it holds
        // after the engine's release, and the link flag returns to false.
        KAndroid.gMMI = -1;
        KAndroid.URI_SCHEME_HANDLED = false;
        // a new process: FileProvider's roots are those of this test's folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // and the favors' singletons, bound to the activity of their first call, start empty
        for (String[] singleton : SINGLETONS) {
            try {
                ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // before the surface callbacks are played.
        controller = Robolectric.buildActivity(KAndroid.class, intent).setup();
        activity = controller.get();
        surface(activity);
    }

    /** The GL thread's part when the activity's surface is made: the engine starts if it is not running. */
    public void surface(KAndroid activity) {
        onGlThread(() -> {
            // Both callbacks get null for the GL objects, and the size passed is KAndroid's window
            // width and height.
            activity.oglRenderer.onSurfaceCreated(null, null);
            activity.oglRenderer.onSurfaceChanged(null, KAndroid.fWindowWidth, KAndroid.fWindowHeight);
            return null;
        });
    }

    /** Launches the app's activity with the given intent (null: as the launcher does). */
    public static AppHost start(Intent intent) {
        return new AppHost(intent);
    }

    public static AppHost start() {
        return start(null);
    }

    public ShadowKaleidoWrapper.Engine engine() {
        return ShadowKaleidoWrapper.engine();
    }

    /** One frame of the GL thread, then the main looper's work. */
    public void frame() {
        // Main-thread work runs first, so anything posted before the frame is queued for it, and
        // work the frame posts back runs afterwards.
        ShadowLooper.idleMainLooper();
        onGlThread(() -> {
            activity.oglRenderer.onDrawFrame(null);
            return null;
        });
        ShadowLooper.idleMainLooper();
    }

    /** Runs the call on a thread other than the main one while the main looper keeps running. */
    public <T> T offMain(Callable<T> call) {
        // A new executor is made per call, so the call never runs on the GL thread or the main
        // one. It is shut down even when the call throws.
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            return await(other.submit(call));
        } finally {
            other.shutdown();
        }
    }

    public <T> T onGlThread(Callable<T> call) {
        return await(glThread.submit(call));
    }

    private static <T> T await(Future<T> future) {
        // Polls every 5 ms, idling the main looper each time, because the call may wait on
        // main-thread work. After 20 seconds the test fails.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!future.isDone()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("call did not end");
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
            // what the call posted to the main thread runs too
            ShadowLooper.idleMainLooper();
            // get() is reached only once isDone is true, so its one-second timeout does not come
            // into play.
            return future.get(1, TimeUnit.SECONDS);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            // ExecutionException wraps the call's own exception. The cause is rethrown as it is
            // when unchecked; otherwise it is wrapped in an AssertionError.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new AssertionError(cause);
        }
    }
}
