package com.dorvira.kaleido.rosen.skale;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Debian's mosquitto, run by a test on 127.0.0.1 and a free port. */
public final class LocalBroker implements AutoCloseable {
    public final int port;
    private final File config;
    private Process process;

    public LocalBroker() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        config = File.createTempFile("mosquitto", ".conf");
        Files.write(config.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes());
        start();
    }

    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    public void start() throws Exception {
        process = new ProcessBuilder("/usr/sbin/mosquitto", "-c", config.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect up to 100 times, 50 ms apart (about five seconds plus connect time),
        // and returns as soon as the listener accepts; otherwise it throws.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("mosquitto did not start on port " + port);
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // Waiting for the exit means a following start does not overlap the old process on the
        // same port.
        process.waitFor();
    }

    @Override
    public void close() throws InterruptedException {
        stop();
        config.delete();
    }
}
