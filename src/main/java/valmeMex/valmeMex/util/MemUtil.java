/*
 * Turns Android memory-trim levels into short labels for logs and asks the system whether the
 * device is low on memory.
 */
package valmeMex.valmeMex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

public class MemUtil {
    public static String getTrimLevelDescription(final int trimLevel) {
        switch (trimLevel) {
            case Application.TRIM_MEMORY_UI_HIDDEN:
                return "ui_hidden";
            case Application.TRIM_MEMORY_BACKGROUND:
                return "background";
            case Application.TRIM_MEMORY_MODERATE:
                return "moderate";
            case Application.TRIM_MEMORY_RUNNING_LOW:
                return "running_low";
            case Application.TRIM_MEMORY_RUNNING_CRITICAL:
                return "running_critical";
            case Application.TRIM_MEMORY_COMPLETE:
                return "complete";
            case Application.TRIM_MEMORY_RUNNING_MODERATE:
                return "running_moderate";
            default:
                // Unlisted levels give "unknown" directly followed by the number, for example
                // "unknown7".
                return "unknown" + trimLevel;
        }
    }

    /**
     * The flag comes from a fresh ActivityManager snapshot on each call.
     */
    public static boolean isLowMemory(Activity activity) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }
}
