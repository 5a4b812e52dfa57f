// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which no registry
// here serves: it keeps the custom keys and user id and writes recorded exceptions and log lines
// to android.util.Log under the tag "Crashlytics". Nothing is sent anywhere.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private String userId;
    private boolean collectionEnabled = true;

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
    }

    public synchronized void recordException(Throwable throwable) {
        if (collectionEnabled)
            Log.e(TAG, "non-fatal (user " + userId + ", keys " + customKeys + ")", throwable);
    }

    public synchronized void log(String message) {
        if (collectionEnabled)
            Log.i(TAG, String.valueOf(message));
    }
}
