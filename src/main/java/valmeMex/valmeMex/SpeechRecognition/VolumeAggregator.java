package valmeMex.valmeMex.SpeechRecognition;

import android.os.SystemClock;

/**
 * Gathers the volume levels the recognizer reports (many per second) and hands the listener their
 * mean at most once every {@link #DISPATCH_INTERVAL_MS}. The level is handed over on the thread that
 * reports the level which completes an interval; levels of an unfinished interval wait for the
 * next report.
 */
public class VolumeAggregator {

    public interface VolumeLevelListener {
        void onVolumeLevel(float volLevel);
    }

    public static final long DISPATCH_INTERVAL_MS = 100;

    private final VolumeLevelListener listener;
    private float levelSum = 0f;
    private int levelCount = 0;
    // The first level is handed over at once
    private long lastDispatchTime = -DISPATCH_INTERVAL_MS;

    public VolumeAggregator(VolumeLevelListener listener) {
        this.listener = listener;
    }

    public void onNewVolReceived(float volLevel) {
        float mean;
        synchronized (this) {
            levelSum += volLevel;
            levelCount++;

            long now = SystemClock.uptimeMillis();
            // Levels keep accumulating until 100 ms have passed since the last hand-over; for
            // example, levels 2, 4 and 6 in one interval give a mean of 4.
            if (now - lastDispatchTime < DISPATCH_INTERVAL_MS) {
                return;
            }

            // levelCount is at least 1 here because this call just added a level, so the division
            // never divides by zero.
            mean = levelSum / levelCount;
            levelSum = 0f;
            levelCount = 0;
            lastDispatchTime = now;
        }
        // Called outside the lock so that a slow listener does not block threads reporting new
        // levels.
        listener.onVolumeLevel(mean);
    }
}
