/*
 * Singleton that collects event JavaScript snippets from EventLogJSGenerator and delivers them in
 * FIFO order to one registered listener. Each log method formats a snippet and enqueues it, then
 * tries to flush. If no listener is set, snippets accumulate in the queue, and setting a listener
 * later flushes the backlog. Delivery is synchronous: the listener is called on whichever thread
 * logged the event or set the listener.
 */
package valmeMex.valmeMex.helpers;

import java.util.ArrayDeque;
import java.util.Queue;

import valmeMex.valmeMex.ImageEdit.ImageEditMetricsValues;

/**
 * Controls the logging of events, and passes them on to a registered listener
 */
public class EventLogManager {
    public static final String TAG = "EventLogManager";
    /**
     * Created lazily by getInstance; the lock object guards only this creation.
     */
    private static EventLogManager INSTANCE;
    private static final Object singletonLocker = new Object();
    /**
     * Null until setEventLogListener is called; while it is null, events stay queued.
     */
    private EventLogReadyListener listener;
    /**
     * Pending snippets in arrival order; it is emptied on each flush while a listener is present.
     */
    private final Queue<String> eventsQueue = new ArrayDeque<>();

    private EventLogManager(){}

    public static EventLogManager getInstance(){
        if(INSTANCE == null) {
            // The second null check inside the lock stops two threads that both saw null from
            // creating two instances.
            synchronized(singletonLocker) {
                if(INSTANCE == null) {
                    INSTANCE = new EventLogManager();
                }
            }
        }
        return INSTANCE;
    }

    public interface EventLogReadyListener {
        void onEventLogReady(String jsToEvaluate);
    }

    /**
     * Sets the listener for event logs and hands it any events queued so far.
     */
    public void setEventLogListener(EventLogReadyListener listener) {
        // Replacing the listener sends all later events to the new one; passing null stops
        // delivery and lets events queue up again.
        this.listener = listener;
        // Flushes any events logged before a listener existed, so none are lost while no listener
        // is set.
        notifyListener();
    }

    public void logVideoTakenEvent(boolean isFromGallery, long durationMs, long fileSize, boolean didExceedMaxDuration) {
        enqueueEvent(EventLogJSGenerator.getVideoTakenJS(isFromGallery, durationMs, fileSize, didExceedMaxDuration));
    }

    public void logAppSubscriptionEvent(int count) {
        enqueueEvent(EventLogJSGenerator.getAppSubscriptionJS(count));
    }

    public void logShortcutAppStartEvent() {
        enqueueEvent(EventLogJSGenerator.getShortcutAppStartJS());
    }

    public void logNotificationAppStartEvent() {
        enqueueEvent(EventLogJSGenerator.getNotificationAppStartJS());
    }

    /**
     * Logs a barcode scan, whether it succeeded or failed.
     */
    public void logBarcodeScanEvent(boolean isMLKit,
                                    String scannerMode,
                                    int modeChangeCount,
                                    boolean scanSucceeded,
                                    float fractionSecondsToScan) {
        enqueueEvent(EventLogJSGenerator.getBarcodeScanJS(isMLKit,
                scannerMode,
                modeChangeCount,
                scanSucceeded,
                fractionSecondsToScan));
    }

    /**
     * Overload that also logs torch status, camera direction and symbology.
     */
    public void logBarcodeScanEvent(boolean isMLKit,
                                    String scannerMode,
                                    int modeChangeCount,
                                    boolean isTorchOn,
                                    String cameraDirection,
                                    String symbology,
                                    boolean scanSucceeded,
                                    float fractionSecondsToScan) {
        enqueueEvent(EventLogJSGenerator.getBarcodeScanJS(isMLKit,
                scannerMode,
                modeChangeCount,
                isTorchOn,
                cameraDirection,
                symbology,
                scanSucceeded,
                fractionSecondsToScan));
    }

    public void logCachedFileRecoveredEvent(long secondsFileSpentInPending) {
        enqueueEvent(EventLogJSGenerator.getCachedFileRecoveredJS(secondsFileSpentInPending));
    }

    public void logCachedFilesDeletedEvent(int numberOfFilesDeleted) {
        enqueueEvent(EventLogJSGenerator.getCachedFilesDeletedJS(numberOfFilesDeleted));
    }

    public void logImageEditCompletedEvent(ImageEditMetricsValues metricsValues) {
        enqueueEvent(EventLogJSGenerator.getImageEditCompletedJS(metricsValues));
    }

    private void enqueueEvent(String jsSnippet) {
        // The snippet is queued before the flush, so with a listener present it is delivered at
        // once, after any older queued ones.
        eventsQueue.offer(jsSnippet);
        notifyListener();
    }

    /**
     * If a valid listener is present, pops each string from the queue and delegates evaluation
     * back to the listener.
     */
    private void notifyListener() {
        if (listener != null) {
            // Drains the whole queue in one pass, calling the listener once per snippet in the
            // order the snippets were queued.
            while (!eventsQueue.isEmpty()) {
                String jsToEvaluate = eventsQueue.poll();
                if (jsToEvaluate != null) {
                    listener.onEventLogReady(jsToEvaluate);
                }
            }
        }
    }
}
