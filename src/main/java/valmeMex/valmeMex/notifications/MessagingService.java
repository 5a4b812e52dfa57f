package valmeMex.valmeMex.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.DataNotificationsManager;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.util.Util;

/**
 * Receives pushes: a new token goes to FirebaseTokenContainer, a message with a notification is
 * posted to the user, and a message with data only goes to DataNotificationsManager.
 */
public class MessagingService extends FirebaseMessagingService {

    /**
     * Creating an existing channel again changes no settings except its name, so doing it per
     * message is harmless.
     */
    private static final String CHANNEL_ID = "app_notifications";

    private static final String IS_NOTIFICATION_EXTRA_KEY = "isNotification";

    /**
     * Keys of the message data copied to the tap intent, read there by MainActivity.handleNotification.
     */
    private static final String[] NOTIFICATION_DATA_KEYS = {"appGuid", "name", "hashState", "ashost"};

    @Override
    public void onNewToken(String token) {
        Logger.logDebug("MessagingService - new token");
        FirebaseTokenContainer.getInstance(this).updateToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        Map<String, String> data = message.getData();
        Logger.logDebug("MessagingService - message received. notification: " + (notification != null)
                + " data: " + data);

        // A message with both parts is shown as a notification. Its data then reaches the app only
        // as tap extras, never DataNotificationsManager.
        if (notification != null) {
            showNotification(notification.getTitle(), notification.getBody(), data);
        } else if (!data.isEmpty()) {
            DataNotificationsManager.getInstance().onDataNotificationReceived(data);
        }
    }

    /**
     * Posts the notification; its tap opens MainActivity with the message's routing data as extras.
     */
    private void showNotification(String title, String body, Map<String, String> data) {
        // The compat classes make the channel only where the platform has channels (API 26+).
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(getString(R.string.notification_channel_name))
                        .build());

        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start from the service's context. CLEAR_TOP with SINGLE_TOP reuses
        // a running MainActivity through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(IS_NOTIFICATION_EXTRA_KEY, true);
        intent.putExtra("name", ""); // handleNotification's switch needs a name; a message without one is not followed
        // Keys missing from the data stay absent. A "name" in the data replaces the empty default.
        for (String key : NOTIFICATION_DATA_KEYS) {
            if (data.containsKey(key))
                intent.putExtra(key, data.get(key));
        }

        // The id doubles as the request code, so each notification keeps its own extras.
        int notificationId = (int) System.currentTimeMillis();
        // Immutable, so the extras set here cannot be changed by whoever fires it.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutableFlag(false));

        // Auto-cancel dismisses the notification when it is tapped.
        Notification androidNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();

        notificationManager.notify(notificationId, androidNotification);
    }
}
