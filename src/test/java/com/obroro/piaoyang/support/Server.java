package com.obroro.piaoyang.support;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in server for the tests, on a free port of this machine, with a clock that a test can
 * move on. The app's Config reads server.url when it is first loaded, after this.
 */
public final class Server {
    public static long offset;
    public static AppServer SERVER = start(0);

    static {
        System.setProperty("server.url", SERVER.base() + "/index.php?s=");
    }

    private static AppServer start(int port) {
        try {
            return new AppServer(() -> System.currentTimeMillis() + offset).start("127.0.0.1", port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A server that has seen nothing yet, where the app looks for it.
     */
    public static void restart() {
        int port = Integer.parseInt(SERVER.base().substring(SERVER.base().lastIndexOf(':') + 1));
        SERVER.stop();
        offset = 0;
        SERVER = start(port);
    }

    private Server() {
    }

    /**
     * Gives the requests under way a moment to be answered, and runs what they posted.
     */
    public static void settle() {
        for (int i = 0; i < 5 || SERVER.busy() && i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds: answers come from network threads.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
