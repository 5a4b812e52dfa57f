/*
 * Every log call is written to logcat and also appended as one line (timestamp, level, tag, thread
 * name, message) to a single file under the app's files dir. Exception logging additionally
 * forwards the message and throwable to CrashlyticsHelper. All file work goes through the
 * synchronized appendToFile, so lines from different threads do not interleave and the shared
 * SimpleDateFormat, which is not thread-safe, is only used under that lock.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * The app's log: each line goes to android.util.Log and is appended to a single file in the app's
 * files dir (mailed by DiagnosticsHelper). The file keeps its newest half once it grows past
 * MAX_LOG_FILE_SIZE.
 */
public class Logger {
    private static final String DEFAULT_TAG = "Valme";
    private static final String LOG_FILE_NAME = "app_log.txt";
    /**
     * 524288 bytes; once the file is longer than this, the next append first cuts it to its last
     * 262144 bytes.
     */
    private static final long MAX_LOG_FILE_SIZE = 512 * 1024;

    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private Logger() {}

    public static void logDebug(String message) {
        logDebug(DEFAULT_TAG, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
        appendToFile("D", tag, String.valueOf(message));
    }

    /**
     * Logs the message with the throwable's stack trace, and reports both to Crashlytics.
     */
    public static void logDebugException(String message, Throwable throwable) {
        Log.e(DEFAULT_TAG, String.valueOf(message), throwable);
        appendToFile("E", DEFAULT_TAG, message + "\n" + Log.getStackTraceString(throwable));
        CrashlyticsHelper.log(message);
        CrashlyticsHelper.logException(throwable);
    }

    public static String getPathToLogFile(Context context) {
        return new File(context.getFilesDir(), LOG_FILE_NAME).getAbsolutePath();
    }

    private static synchronized void appendToFile(String level, String tag, String message) {
        Context context = AppSheetApplication.getContext();
        // Before the application context is available, the line reaches logcat only.
        if (context == null)
            return;

        File logFile = new File(getPathToLogFile(context));
        try {
            // The trim runs before the write, so the file can end up slightly over the limit by
            // the line just appended.
            if (logFile.length() > MAX_LOG_FILE_SIZE)
                keepNewestHalf(logFile);

            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.write(TIME_FORMAT.format(new Date()) + " " + level + "/" + tag + " ["
                        + Thread.currentThread().getName() + "]: " + message + "\n");
            }
        } catch (IOException e) {
            Log.e(DEFAULT_TAG, "failed to write the log file", e);
        }
    }

    private static void keepNewestHalf(File logFile) throws IOException {
        byte[] tail;
        try (RandomAccessFile file = new RandomAccessFile(logFile, "r")) {
            // Example: with a length of 600000, start is 600000 - 262144 = 337856, and the tail
            // read is the last 262144 bytes.
            long start = file.length() - MAX_LOG_FILE_SIZE / 2;
            tail = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(tail);
        }
        // The tail is held in memory because the same file is reopened for writing; setLength(0)
        // empties it before the tail is written back from offset 0.
        try (RandomAccessFile file = new RandomAccessFile(logFile, "rw")) {
            file.setLength(0);
            file.write(tail);
        }
    }
}
