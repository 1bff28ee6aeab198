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
    public static final AppServer SERVER;

    static {
        try {
            SERVER = new AppServer(() -> System.currentTimeMillis() + offset).start("127.0.0.1", 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("server.url", SERVER.base() + "/index.php?s=");
    }

    private Server() {
    }

    /**
     * Gives the requests under way a moment to be answered, and runs what they posted.
     */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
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
