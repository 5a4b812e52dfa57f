/*
 * Robolectric tests of push notifications: topic subscription per app, token delivery, data pushes
 * and tapped notifications. The subscription and token layers are also tested on their own. Host
 * tests go through AppHost bridge calls and pushes, then read either the evaluated scripts or the
 * "Valme" log lines that record each subscribe and unsubscribe. Work that finishes later is
 * awaited by settling the host repeatedly. Random GUIDs keep each test's topics and galleries
 * apart from any state kept by the persistence layer or the token singleton.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.notifications.FirebaseTopicGenerator;
import valmeMex.valmeMex.notifications.MessagingService;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.NotificationSubscriptionPersistenceLayer;
import valmeMex.valmeMex.storage.NotificationSubscriptionPersistenceLayer.SubscriptionDelta;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static String guid() {
        return UUID.randomUUID().toString();
    }

    private static long logged(String message) {
        // Counts log entries under the "Valme" tag whose message equals the text exactly.
        return ShadowLog.getLogsForTag("Valme").stream().filter(l -> l.msg.equals(message)).count();
    }

    /**
     * Settles the host up to 60 times and stops early once the condition holds. It does not fail
     * on its own; the assertions after it do.
     */
    private static void await(AppHost host, BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++)
            host.settle();
    }

    private static AppHost loadedHost() {
        AppHost host = AppHost.launch();
        host.call("onJavaScriptLoaded");
        return host;
    }

    @Test
    public void subscribeToAppsSubscribesNewTopicsAndDropsRemovedOnes() {
        AppHost host = loadedHost();
        String gallery = guid(), a = guid(), b = guid();

        // The list names a twice. Only two distinct apps come back in appSubscription(2), and a is
        // subscribed once.
        host.call("subscribeToApps", gallery, "[\"" + a + "\",\"" + b + "\",\"" + a + "\"]");
        await(host, () -> host.evaluated().stream().anyMatch(s -> s.endsWith("appSubscription(2)")));
        host.call("subscribeToApps", gallery, "[\"" + a + "\"]");
        // Shrinking the list to a alone should unsubscribe b and leave a untouched.
        await(host, () -> logged("unsubscribing from topic: app_" + b) > 0);

        for (String topic : FirebaseTopicGenerator.getDefaultTopics())
            assertTrue(logged("subscribing to topic: " + topic) > 0);
        assertEquals(1, logged("subscribing to topic: app_" + a));
        assertEquals(1, logged("subscribing to topic: app_" + b));
        assertEquals(1, logged("unsubscribing from topic: app_" + b));
        assertEquals(0, logged("unsubscribing from topic: app_" + a));
        assertEquals(1, host.evaluated().stream().filter(s -> s.endsWith("appSubscription(2)")).count());
        // A new persistence-layer instance clearing the gallery reports a as the only topic to
        // drop. This shows that the stored set from the host calls is kept and is just {a}.
        assertEquals(Collections.singletonList(a), new NotificationSubscriptionPersistenceLayer()
                .updateSubscriptionsInDatabase(gallery, new ArrayList<>()).getToUnsubscribeFrom());
    }

    @Test
    public void tokenListenerGetsTheToken() {
        AppHost host = loadedHost();
        String token = guid();
        // The token arrives through the service before any page listener exists.
        Robolectric.setupService(MessagingService.class).onNewToken(token);
        host.call("setOnTokenRefreshListener", "onToken({0}, {1}, {2})");

        // Registering afterwards still delivers the stored token, quoted, with 'false' and null in
        // the other two slots.
        assertTrue(host.evaluated().contains("onToken('" + token + "', 'false', null)"));
    }

    @Test
    public void dataPushReachesTheDataListener() throws Exception {
        AppHost host = loadedHost();
        host.call("setDataNotificationListener", "onData({0})");
        String value = guid();

        host.push(new JSONObject().put("data", new JSONObject().put("orderId", value)));

        // The data object reaches the listener as JSON text with its quotes escaped inside a
        // quoted string.
        assertEquals("onData('{\\\"orderId\\\":\\\"" + value + "\\\"}')", host.lastEvaluated());
    }

    /**
     * Builds a tappable push whose data names the app and an action, plus a hash state and the EU
     * host string without its first eight characters.
     */
    private static JSONObject notificationPush(String guid, String name) throws Exception {
        return new JSONObject()
                .put("data", new JSONObject().put("appGuid", guid).put("name", name)
                        .put("hashState", "#view=Orders").put("ashost", DrzZone.EU.getHost().substring(8)))
                .put("notification", new JSONObject().put("title", "Order").put("body", "New order"))
                .put("tap", true);
    }

    @Test
    public void tappedNotificationOpensItsApp() throws Exception {
        AppHost host = loadedHost();
        String deepLinked = guid(), opened = guid(), other = guid();
        // Notification permission must already be granted for the tap to be handled.
        assertEquals(PackageManager.PERMISSION_GRANTED, host.activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS));

        host.push(notificationPush(deepLinked, "DEEP_LINK"));
        // A DEEP_LINK push loads the EU host with a query that contains from=<appGuid> and ends
        // with the pushed hash state.
        assertTrue(host.loadedUrl().startsWith(DrzZone.EU.getHost() + "?"));
        assertTrue(host.loadedUrl().contains("&from=" + deepLinked + "&"));
        assertTrue(host.loadedUrl().endsWith("#view=Orders"));
        assertTrue(host.lastEvaluated().endsWith("notificationAppStart()"));

        host.push(notificationPush(opened, "OPEN_APP"));
        assertTrue(host.loadedUrl().contains("&from=" + opened + "&"));
        // For OPEN_APP the query instead ends with isCompliant=false.
        assertTrue(host.loadedUrl().endsWith("&isCompliant=false"));

        int scripts = host.evaluated().size();
        String url = host.loadedUrl();
        host.push(notificationPush(other, "SOMETHING_ELSE"));
        host.push(notificationPush(other, null));
        // An unknown name, or none at all, leaves both the loaded URL and the script count
        // unchanged.
        assertEquals(url, host.loadedUrl());
        assertEquals(scripts, host.evaluated().size());
    }

    @Test
    public void subscriptionDeltaIsPerGalleryAndAgainstWhatWasStored() {
        NotificationSubscriptionPersistenceLayer store = new NotificationSubscriptionPersistenceLayer();
        String gallery = guid(), otherGallery = guid(), a = guid(), b = guid(), c = guid();

        // The first call for a gallery has nothing stored yet, so every app is to be subscribed
        // and none dropped.
        SubscriptionDelta first = store.updateSubscriptionsInDatabase(gallery, Arrays.asList(a, b));
        assertEquals(Arrays.asList(a, b), first.getToSubscribeTo());
        assertTrue(first.getToUnsubscribeFrom().isEmpty());

        // The delta comes from comparing with what was stored for this gallery: {a,b} to {b,c}
        // adds c and drops a.
        SubscriptionDelta second = store.updateSubscriptionsInDatabase(gallery, Arrays.asList(b, c));
        assertEquals(Collections.singletonList(c), second.getToSubscribeTo());
        assertEquals(Collections.singletonList(a), second.getToUnsubscribeFrom());

        // Subscribing a directly, even twice, does not count as a stored subscription for another
        // gallery, which still gets a as new.
        store.subscribeForNotifications(a);
        store.subscribeForNotifications(a);
        assertEquals(Collections.singletonList(a),
                store.updateSubscriptionsInDatabase(otherGallery, Collections.singletonList(a)).getToSubscribeTo());

        SubscriptionDelta cleared = store.updateSubscriptionsInDatabase(gallery, new ArrayList<>());
        assertTrue(cleared.getToSubscribeTo().isEmpty());
        // The order of the dropped topics is not fixed, so the result is compared as a set.
        assertEquals(new HashSet<>(Arrays.asList(b, c)), new HashSet<>(cleared.getToUnsubscribeFrom()));
    }

    @Test
    public void topicNamesFollowOneRuleAndAreValidTopics() {
        String a = guid(), b = guid();
        List<String> topics = FirebaseTopicGenerator.convertAppGuidsToTopics(Arrays.asList(a, b));

        assertEquals(FirebaseTopicGenerator.getTopicsForAppGuid(a).get(0), topics.get(0));
        assertEquals(FirebaseTopicGenerator.getTopicsForAppGuid(b).get(0), topics.get(1));
        assertNotEquals(topics.get(0), topics.get(1));
        List<String> all = new ArrayList<>(topics);
        all.addAll(FirebaseTopicGenerator.getDefaultTopics());
        for (String topic : all)
            assertTrue(topic, topic.matches("[a-zA-Z0-9-_.~%]{1,900}"));
        assertFalse(FirebaseTopicGenerator.getDefaultTopics().contains(topics.get(0)));
    }

    @Test
    public void tokenIsStoredAndOnlyChangesAreAnnounced() {
        // The container is a process-wide instance, so a fresh token is used to keep the result
        // independent of other tests.
        FirebaseTokenContainer container = FirebaseTokenContainer.getInstance(RuntimeEnvironment.getApplication());
        String first = guid(), second = guid();
        List<String> heard = new ArrayList<>();

        container.updateToken(first);
        // Registering a listener immediately hands it the current token, which is why first is
        // heard once.
        container.setOnTokenRefreshListener(heard::add);
        // Setting the same token again announces nothing, so heard ends up as [first, second].
        container.updateToken(first);
        container.updateToken(second);

        assertEquals(Arrays.asList(first, second), heard);
        assertEquals(second, container.getToken());
    }
}
