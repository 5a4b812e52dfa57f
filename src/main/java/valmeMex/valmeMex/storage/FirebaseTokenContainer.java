package valmeMex.valmeMex.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import valmeMex.valmeMex.helpers.Logger;

/**
 * Keeps the device's push token in SharedPreferences and tells the registered listener when it
 * changes. When no token is stored yet, the messaging client is asked for one on first use.
 */
public class FirebaseTokenContainer {

    private static final String TOKEN_PREFERENCES = "push_token_preferences";
    private static final String TOKEN_KEY = "push_token";

    private static FirebaseTokenContainer instance;

    private final SharedPreferences preferences;
    private OnTokenRefreshListener onTokenRefreshListener;

    public interface OnTokenRefreshListener {
        void onTokenChange(String token);
    }

    private FirebaseTokenContainer(Context context) {
        // The application context is kept, so this process-wide instance never holds on to an
        // activity.
        preferences = context.getApplicationContext().getSharedPreferences(TOKEN_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseTokenContainer getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseTokenContainer(context);
            // The request is asynchronous: the token arrives later through updateToken, so a
            // listener set in the meantime still hears of it.
            instance.requestTokenIfMissing();
        }
        return instance;
    }

    private void requestTokenIfMissing() {
        if (getToken() != null)
            return;

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                updateToken(task.getResult());
            } else {
                Logger.logDebugException("Failed to get the push token", task.getException());
            }
        });
    }

    /**
     * @return the stored token, or null while none is known
     */
    public synchronized String getToken() {
        return preferences.getString(TOKEN_KEY, null);
    }

    /**
     * Replaces the listener. It is called at once when a token is already known.
     */
    public void setOnTokenRefreshListener(OnTokenRefreshListener listener) {
        String token;
        // Listener and token are read under one lock, so an updateToken running at the same time
        // is either seen here or calls the new listener itself.
        synchronized (this) {
            onTokenRefreshListener = listener;
            token = getToken();
        }

        // The listener runs outside the lock, so its work does not hold up other threads using
        // this object.
        if (token != null)
            listener.onTokenChange(token);
    }

    /**
     * Stores a token handed over by the messaging service; the listener hears of it only when it
     * differs from the stored one.
     */
    public void updateToken(String token) {
        OnTokenRefreshListener listener;
        synchronized (this) {
            // token must not be null, since equals is called on it. An equal token returns here
            // without writing or calling the listener.
            if (token.equals(getToken()))
                return;

            // apply() writes to disk in the background, but getToken reads the in-memory copy and
            // sees the new value at once.
            preferences.edit().putString(TOKEN_KEY, token).apply();
            listener = onTokenRefreshListener;
        }

        Logger.logDebug("push token updated");
        if (listener != null)
            listener.onTokenChange(token);
    }
}
