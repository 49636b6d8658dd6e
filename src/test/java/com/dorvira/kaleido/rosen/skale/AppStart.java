/*
 * Launches KAndroid through AppHost, runs three frames and prints the engine's handle, screen
 * size, file prefix, start string, orientation, version and processed messages, asserting nothing.
 */
package com.dorvira.kaleido.rosen.skale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): launches KAndroid on Robolectric, plays a few frames of the GL thread
 * and prints what the engine stand-in received. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppHost host = AppHost.start();
        // The frames let messages posted during the launch be processed before the printout.
        for (int i = 0; i < 3; i++) host.frame();
        ShadowKaleidoWrapper.Engine engine = host.engine();
        System.out.println("engine started: handle " + engine.handle + ", screen " + engine.screenWidth + "x" + engine.screenHeight);
        System.out.println("file system prefix: " + engine.fsPrefix);
        System.out.println("start main: " + engine.startMain);
        System.out.println("orientation: " + engine.strings.get("KEY_SCREEN_ORIENTATION"));
        System.out.println("version: " + engine.strings.get("SHELLAPP_VERSION"));
        System.out.println("messages processed: " + engine.processed);
    }
}
