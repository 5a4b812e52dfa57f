/*
 * Stand-in for Firebase Cloud Messaging's message class, which no registry here serves: a message
 * is built from its data map and, when it carries one, its notification's title and body.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /**
     * @param data  the message data, null for none
     * @param title the notification title; with body null as well the message has no notification
     * @param body  the notification body
     */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
