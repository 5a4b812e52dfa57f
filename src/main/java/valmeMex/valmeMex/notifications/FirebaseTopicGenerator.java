package valmeMex.valmeMex.notifications;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names the push topics. Each app guid has one topic, "app_<guid>"; every device also listens on
 * the default topics.
 */
public final class FirebaseTopicGenerator {

    /**
     * Example: guid "abc" becomes topic "app_abc".
     */
    private static final String APP_TOPIC_PREFIX = "app_";

    /**
     * Topics every device subscribes to: one for all devices and one for this platform.
     */
    private static final String[] DEFAULT_TOPICS = {"all", "android"};

    private FirebaseTopicGenerator() {
    }

    public static List<String> getTopicsForAppGuid(String appGuid) {
        return convertAppGuidsToTopics(Collections.singletonList(appGuid));
    }

    /**
     * Returns the topics in the order of the guids given.
     */
    public static List<String> convertAppGuidsToTopics(List<String> appGuids) {
        // One topic per guid, in order, with duplicates kept. An empty list gives an empty list.
        List<String> topics = new ArrayList<>();
        for (String appGuid : appGuids) {
            topics.add(APP_TOPIC_PREFIX + appGuid);
        }
        return topics;
    }

    public static List<String> getDefaultTopics() {
        // A new mutable copy on each call, so callers cannot change DEFAULT_TOPICS.
        return new ArrayList<>(Arrays.asList(DEFAULT_TOPICS));
    }
}
