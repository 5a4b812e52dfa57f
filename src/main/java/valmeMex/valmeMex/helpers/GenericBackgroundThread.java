package valmeMex.valmeMex.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import valmeMex.valmeMex.util.RunnableEx;

/**
 * A single background thread that runs posted work in order. An exception thrown by the work is
 * logged and does not stop the thread.
 */
public class GenericBackgroundThread {
    private static final String THREAD_NAME = "GenericBackgroundThread";

    private static GenericBackgroundThread instance;

    /**
     * A single thread, so posted work runs one task at a time in posting order. Long work delays
     * everything posted after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, THREAD_NAME);
        // A daemon thread never keeps the process's VM alive on its own.
        thread.setDaemon(true);
        return thread;
    });

    private GenericBackgroundThread() {}

    /**
     * synchronized, so concurrent first calls create only one instance and one thread.
     */
    public static synchronized GenericBackgroundThread getInstance() {
        if (instance == null)
            instance = new GenericBackgroundThread();
        return instance;
    }

    public void postWork(final RunnableEx work) {
        executor.execute(() -> {
            // Exceptions are caught so a failing task does not reach the thread's
            // uncaught-exception handler. Errors are not caught.
            try {
                work.run();
            } catch (Exception e) {
                Logger.logDebugException("Background work failed", e);
            }
        });
    }
}
