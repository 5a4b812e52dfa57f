package valmeMex.valmeMex.storage;

import java.util.Map;

import valmeMex.valmeMex.helpers.Logger;

/**
 * Hands the data of data messages to the listener the page registered. A message that arrives
 * while no listener is set is dropped.
 */
public class DataNotificationsManager {

    private static final DataNotificationsManager INSTANCE = new DataNotificationsManager();

    /**
     * Volatile because it is set from the page and read on the messaging service's worker thread.
     */
    private volatile OnDataNotificationListener onDataNotificationListener;

    public interface OnDataNotificationListener {
        void onDataNotification(Map<String, String> notificationData);
    }

    private DataNotificationsManager() {
    }

    public static DataNotificationsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Passing null clears the listener. Messages arriving after that are dropped.
     */
    public void setDataNotificationListener(OnDataNotificationListener listener) {
        onDataNotificationListener = listener;
    }

    /**
     * Called by the messaging service with the data of a received data message.
     */
    public void onDataNotificationReceived(Map<String, String> notificationData) {
        // Read once, so the null check and the call use the same listener.
        OnDataNotificationListener listener = onDataNotificationListener;
        if (listener == null) {
            Logger.logDebug("data notification received with no listener set, dropping it");
            return;
        }

        // Runs on the caller's thread, not the main thread.
        listener.onDataNotification(notificationData);
    }
}
