/*
 * Registers and drops this device's push topics, one messaging request per topic name.
 * subscribeToDefaultTopics feeds the generator's default list into the same loop. Each request
 * finishes asynchronously and in any order, and its success is only logged.
 */
package valmeMex.valmeMex.notifications;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import valmeMex.valmeMex.helpers.Logger;

/**
 * Subscribes the device to push topics and drops them through the messaging client. Each request
 * completes asynchronously; its outcome is only logged.
 */
public class FirebaseTopicSubscriber {

    private static final FirebaseTopicSubscriber INSTANCE = new FirebaseTopicSubscriber();

    private FirebaseTopicSubscriber() {
    }

    public static FirebaseTopicSubscriber getInstance() {
        return INSTANCE;
    }

    public void subscribeToDefaultTopics(Context context) {
        subscribeToTopics(context, FirebaseTopicGenerator.getDefaultTopics());
    }

    public void subscribeToTopics(Context context, List<String> topics) {
        for (final String topic : topics) {
            Logger.logDebug("subscribing to topic: " + topic);
            // The lambda captures this loop's topic, so each completion log names its own topic
            // even when results arrive out of order.
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(task -> Logger.logDebug(
                            "subscribe to topic " + topic + " success: " + task.isSuccessful()));
        }
    }

    /**
     * An empty list sends no requests; nothing is checked before each request is issued.
     */
    public void unsubscribeFromTopics(Context context, List<String> topics) {
        for (final String topic : topics) {
            Logger.logDebug("unsubscribing from topic: " + topic);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    .addOnCompleteListener(task -> Logger.logDebug(
                            "unsubscribe from topic " + topic + " success: " + task.isSuccessful()));
        }
    }
}
