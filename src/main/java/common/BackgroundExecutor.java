/*
 * Both executors are static and live as long as the process, since nothing here shuts them down.
 * The serial one has one worker thread, so tasks never overlap; the cached pool reuses idle
 * threads and adds new ones as needed.
 */
package common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the calling thread. execute runs tasks one at a time in the order they were
 * given; executeAsync runs each at once on a pool of its own.
 */
public abstract class BackgroundExecutor {
    private static final ExecutorService serial = Executors.newSingleThreadExecutor();
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        serial.execute(task);
    }

    public static void executeAsync(Runnable task) {
        pool.execute(task);
    }
}
