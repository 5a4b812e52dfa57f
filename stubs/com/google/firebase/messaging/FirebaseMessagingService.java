/*
 * Stand-in for Firebase Cloud Messaging's service base class, which no registry here serves: it is
 * a plain Service; whoever delivers a push calls onNewToken or onMessageReceived on the app's
 * subclass directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
