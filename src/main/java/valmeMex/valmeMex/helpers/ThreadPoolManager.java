package valmeMex.valmeMex.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared pool for work that must stay off the UI thread. Threads are created as needed and reused.
 */
public class ThreadPoolManager {
    private static final AtomicInteger threadCount = new AtomicInteger();

    /**
     * No upper bound on threads. Idle threads end after 60 seconds.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // Numbered from 1. The name appears in each log-file line.
            Thread thread = new Thread(runnable, "ThreadPoolManager-" + threadCount.incrementAndGet());
            // Daemon threads do not keep the process's JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });

    private ThreadPoolManager() {}

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
