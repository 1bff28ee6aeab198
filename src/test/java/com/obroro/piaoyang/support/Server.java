package com.obroro.piaoyang.support;

import android.os.Looper;

import com.obroro.piaoyang.http.core.HttpWrapper;
import com.obroro.piaoyang.util.ImageLoaderManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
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
        int port = port();
        SERVER.stop();
        offset = 0;
        SERVER = start(port);
    }

    private static int port() {
        return Integer.parseInt(SERVER.base().substring(SERVER.base().lastIndexOf(':') + 1));
    }

    /** the line to the server is cut: each request fails as when it cannot be reached */
    public static void cut() {
        SERVER.stop();
    }

    /** the same server, with what it holds, is reached again */
    public static void reconnect() {
        try {
            SERVER.start("127.0.0.1", port());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Server() {
    }

    /** the app's threads for requests and for pictures, whose answers are posted to the main looper */
    private static final ThreadPoolExecutor[] NETWORK = {pool(HttpWrapper.class, "executor"), pool(ImageLoaderManager.class, "loader")};

    private static ThreadPoolExecutor pool(Class<?> owner, String name) {
        try {
            Field pool = owner.getDeclaredField(name);
            pool.setAccessible(true);
            return (ThreadPoolExecutor) pool.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean busy() {
        boolean busy = SERVER.busy();
        for (ThreadPoolExecutor pool : NETWORK) {
            busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        }
        return busy;
    }

    /**
     * Gives the requests under way a moment to be answered, and runs what they posted: none is left
     * to post into the next test, whose start would run it against a screen of this one.
     */
    public static void settle() {
        for (int i = 0; i < 5 || busy() && i < 250; i++) {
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
