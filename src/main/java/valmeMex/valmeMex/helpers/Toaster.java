package valmeMex.valmeMex.helpers;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * Shows toasts from any thread: the toast is posted to the main looper and uses the application
 * context.
 */
public class Toaster {
    private Toaster() {}

    public static void displayToast(String message) {
        show(message, Toast.LENGTH_SHORT);
    }

    public static void displayLongToast(String message) {
        show(message, Toast.LENGTH_LONG);
    }

    private static void show(final String message, final int duration) {
        // Toast needs a looper thread, so the toast is always posted, even from the main thread.
        // It shows after the current message. The context is read when the post runs.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(AppSheetApplication.getContext(), message, duration).show());
    }
}
