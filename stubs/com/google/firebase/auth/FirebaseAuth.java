/*
 * Stand-in for Firebase Authentication's client, which no registry here serves: signing in with a
 * custom token accepts the token the app gives (nothing is verified) and holds a user for this
 * process until signOut. The user's uid is the "uid" claim of the token when it is a readable JWT,
 * else a random one.
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Signs in at once; fails only for a null or empty token.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {
        // Firebase throws this exception at once, while this stub returns it in a failed task.
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        FirebaseUser user = new FirebaseUser(uidOf(token));
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * @return the signed-in user, null when signed out
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    private static String uidOf(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
                String uid = new JSONObject(payload).optString("uid", null);
                if (uid != null) {
                    return uid;
                }
            } catch (IllegalArgumentException | JSONException e) {
                // not a readable JWT
            }
        }
        return UUID.randomUUID().toString();
    }
}
