/*
 * Forwards crash-reporting calls to the FirebaseCrashlytics singleton: enabling collection,
 * tagging reports with custom keys and a user id, and recording exceptions and log messages. Every
 * method first checks shouldTrack, so that one method decides whether any data reaches
 * Crashlytics.
 */
package valmeMex.valmeMex.helpers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsHelper {

    private static final String CRASHLYTICS_APP_NAME_KEY = "App name";
    private static final String CRASHLYTICS_APP_GUID_KEY = "App guid";

    public static void enable() {
        if (shouldTrack()) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }
    }

    public static void setAppName(String appName) {
        if (shouldTrack()) {
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_APP_NAME_KEY, appName);
        }
    }

    public static void setAppGuid(String appGuid) {
        if (shouldTrack()) {
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_APP_GUID_KEY, appGuid);
        }
    }

    public static void logException(Throwable t) {
        if (shouldTrack()) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    public static void setUserId(String userId) {
        if (shouldTrack()) {
            FirebaseCrashlytics.getInstance().setUserId(userId);
        }
    }

    public static void log(String msg) {
        if (shouldTrack()) {
            // An IllegalStateException from the Crashlytics log call is caught and printed here,
            // so a failed log call does not propagate to the caller.
            try {
                FirebaseCrashlytics.getInstance().log(msg);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true unconditionally, so each helper method goes through to Crashlytics.
     */
    private static boolean shouldTrack() {
        return true;
    }
}
