/*
 * Drives MainActivity under Robolectric so tests can act as the page, the user and the system
 * around it. The constructor launches the activity, and every action method (bridge calls,
 * results, pushes, sensor events, dialog clicks) ends in settle(). settle() turns the main looper,
 * answers permission requests and drains started intents into started and lastForResult. open(),
 * press() and result() share lastForResult, opened and openedForResult, so a screen the app opened
 * for a result can finish and hand its answer back. The static setup helpers installReferrer and
 * videoDuration change process-wide state and are meant to run before launch, whose setup()
 * already runs the activity's start.
 */
package valmeMex.valmeMex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import androidx.core.content.FileProvider;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.NFCManager;
import valmeMex.valmeMex.notifications.MessagingService;
import valmeMex.valmeMex.util.SharedPrefUtils;

/**
 * Plays the host's part for MainActivity under Robolectric: launches it, calls its JavaScript
 * bridge as the page would, answers permission requests and activity results, and lets the main
 * looper and the app's worker threads finish.
 */
public class AppHost {
    /**
     * Permission requests show up as started activities with this action; collectStarted skips
     * them so started and lastForResult hold only screens the app opened itself.
     */
    private static final String PERMISSIONS_ACTION = "android.content.pm.action.REQUEST_PERMISSIONS";
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Every intent the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    /**
     * Set by collectStarted for requests with a non-negative request code, and cleared by result()
     * before the answer is delivered.
     */
    private ShadowActivity.IntentForResult lastForResult;
    /**
     * The activity built by open(); press() searches its window, and handBackResult reads its
     * result.
     */
    private Activity opened;
    /**
     * True only when opened matches lastForResult, so only that screen's finish is routed back to
     * MainActivity.
     */
    private boolean openedForResult;
    /**
     * Captured on the first network() call, so "on" after "off" restores the original connection.
     */
    private NetworkInfo defaultNetworkInfo;
    /**
     * Compared by identity, because the shadow keeps returning the same last request on every
     * settle round.
     */
    private ShadowActivity.PermissionsRequest answeredPermission;
    private boolean denyNextPermission;
    /**
     * Counts location() calls, so each batch of fixes gets later timestamps than the one before.
     */
    private int fixes;

    private AppHost(Intent launchIntent) {
        // EVALUATED is static and outlives a test, so it is cleared to make evaluated() show only
        // this launch's scripts.
        RecordingWebView.EVALUATED.clear();
        forgetFileProviderRoots();
        // what ML Kit's init provider (declared in the manifest) does at a device's start; Robolectric does not run it
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
        // The controller is built before setup() so the activity field exists; setup() then runs
        // create, start and resume, and settle() lets the page load and any first permission
        // request be answered.
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent);
        activity = controller.get();
        controller.setup();
        settle();
    }

    public static AppHost launch(Intent launchIntent) {
        return new AppHost(launchIntent);
    }

    public static AppHost launch() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(new Intent(app, MainActivity.class));
    }

    /**
     * The store as a first launch finds it: installed, with its install referrer service bound to
     * answer this referrer (such as "utm_source=GUID&ashost=HOST") and its two timestamps, or, for
     * null, to fail with a RemoteException.
     */
    public static void installReferrer(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        // a first launch: the preferences that the app's singleton keeps across tests start empty
        ((SharedPreferences) ReflectionHelpers.getField(SharedPrefUtils.getInstance(), "mPrefs")).edit().clear().commit();
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.setLongVersionCode(80837300); // 8.3.73, the oldest the library accepts
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        // Seconds, as the referrer keys expect; the click is placed 60 s and the install start 30
        // s before now.
        long now = System.currentTimeMillis() / 1000;
        // The binder method c answers with the referrer and both timestamps, or throws so the app
        // sees a failing store service when referrer is null.
        IGetInstallReferrerService.Stub binder = new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) throws RemoteException {
                if (referrer == null)
                    throw new RemoteException("the store's service failed");
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                details.putLong("referrer_click_timestamp_seconds", now - 60);
                details.putLong("install_begin_timestamp_seconds", now - 30);
                return details;
            }
        };
        // A bindService call whose intent has this action and component connects to this binder
        // instead of a real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(service), service, binder);
    }

    /** FileProvider keeps each authority's folders for the process; each test has new ones. */
    private static void forgetFileProviderRoots() {
        try {
            // sCache is a private static map with no public reset, so reflection is used;
            // otherwise roots from an earlier test's files directory would be reused.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // Fails the test at once when the field is missing, rather than running with stale
            // roots.
            throw new IllegalStateException(e);
        }
    }

    /** The media framework reports this duration for the video at uri (as the picker hands it over). */
    public static void videoDuration(String uri, long milliseconds) {
        // Keyed by the uri string, so it must match the exact string the app hands to the
        // retriever.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(milliseconds));
    }

    public WebView webView() {
        return activity.findViewById(R.id.appsheet_webview);
    }

    public ShadowWebView shadowWebView() {
        return (ShadowWebView) shadowOf(webView());
    }

    public String loadedUrl() {
        return shadowWebView().getLastLoadedUrl();
    }

    public List<String> evaluated() {
        // The copy is taken under the list's lock, giving callers a snapshot that later scripts do
        // not change.
        synchronized (RecordingWebView.EVALUATED) {
            return new ArrayList<>(RecordingWebView.EVALUATED);
        }
    }

    public String lastEvaluated() {
        List<String> all = evaluated();
        // Null when no script has been evaluated yet.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * Calls a method of the object the WebView holds under "JeeneeAndroid", as the page does;
     * args are JSON values matched to the method's parameter types by count.
     */
    public Object call(String name, Object... args) {
        Object bridge = shadowWebView().getJavascriptInterface("JeeneeAndroid");
        try {
            // Only methods declared on the bridge's own class are searched, and the first one
            // matching name, argument count and the annotation is invoked; reflection returns
            // declared methods in no fixed order.
            for (Method method : bridge.getClass().getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length
                        || !method.isAnnotationPresent(JavascriptInterface.class))
                    continue;
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++)
                    values[i] = convert(args[i], types[i]);
                // Needed when the bridge is a private or anonymous class.
                method.setAccessible(true);
                Object result = method.invoke(bridge, values);
                // Bridge methods often post work or start threads, so the result is returned only
                // after that work has run.
                settle();
                return result;
            }
        } catch (ReflectiveOperationException | org.json.JSONException e) {
            // Unwraps InvocationTargetException so the test sees the bridge's own exception as the
            // cause.
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
        // Reached only when no method matched all three conditions.
        throw new IllegalArgumentException("No bridge method " + name + " with " + args.length + " arguments");
    }

    private static Object convert(Object value, Class<?> type) throws org.json.JSONException {
        // Both Java null and JSON null reach the bridge as null, as a page passing null would.
        if (value == null || value == JSONObject.NULL)
            return null;
        // Any value becomes its text, so a JSONObject arrives as its JSON string.
        if (type == String.class)
            return value.toString();
        if (type == boolean.class)
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        if (type == long.class)
            return ((Number) value).longValue();
        if (type == int.class)
            return ((Number) value).intValue();
        if (type == String[].class) {
            // Accepts a JSONArray or its text, for example "[\"a\",\"b\"]" becomes {"a", "b"}.
            JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = array.getString(i);
            return strings;
        }
        // Other parameter types receive the argument unchanged.
        return value;
    }

    /** The next permission request is refused; requests are granted otherwise. */
    public void denyNextPermission() {
        // Consumed by the next answerPermission call, so exactly one request is refused.
        denyNextPermission = true;
    }

    /** Answers the last activity started for a result, as the started activity would. */
    public void result(int resultCode, Intent data, File output) throws Exception {
        if (lastForResult == null)
            throw new IllegalStateException("No activity was started for a result");
        // Writes the file to the EXTRA_OUTPUT uri the app passed, as a camera app saves its
        // picture there before returning.
        if (output != null) {
            Uri target = lastForResult.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (InputStream in = Files.newInputStream(output.toPath());
                 OutputStream out = activity.getContentResolver().openOutputStream(target)) {
                in.transferTo(out);
            }
        }
        // Cleared before delivery, so an activity the app starts while handling this result can
        // become the new lastForResult.
        ShadowActivity.IntentForResult answered = lastForResult;
        lastForResult = null;
        shadowOf(activity).receiveResult(answered.intent, resultCode, data);
        settle();
    }

    /**
     * Runs the last activity the app started, as the system would; when it was started for a
     * result and finishes, its result goes back to MainActivity.
     */
    public Activity open() throws Exception {
        // Takes the newest started intent, so it throws when the app has started nothing.
        Intent intent = started.get(started.size() - 1);
        // filterEquals compares action, data, type, component and categories but not extras.
        openedForResult = lastForResult != null && lastForResult.intent.filterEquals(intent);
        // The intent must name an explicit component, because the class is loaded from it.
        opened = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        settle();
        handBackResult();
        return opened;
    }

    /** Presses the button with that text on the screen opened last, then hands back its result as open() does. */
    public void press(String text) throws Exception {
        // Looks through every view of the opened screen for a Button whose text matches exactly.
        View button = viewWithText(opened.getWindow().getDecorView(), text);
        if (button == null)
            throw new IllegalArgumentException("No button \"" + text + "\" on " + opened.getClass().getSimpleName());
        button.performClick();
        settle();
        handBackResult();
    }

    private void handBackResult() throws Exception {
        // Only a screen that was opened for a result and has now finished answers MainActivity;
        // the flag is reset so it answers once.
        if (openedForResult && opened.isFinishing()) {
            openedForResult = false;
            // No output file is copied here, since the finished screen supplies its own result
            // intent.
            result(shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent(), null);
        }
    }

    private static View viewWithText(View view, String text) {
        // Depth-first in child order, so the first matching button found wins.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    public AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null once the latest dialog has been dismissed, so a closed dialog is not mistaken for a
        // shown one.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks item N of the dialog shown, or, when it has no items, button N (0 positive, 1 negative, 2 neutral). */
    public void click(int n) {
        AlertDialog dialog = dialog();
        if (dialog == null)
            throw new IllegalStateException("No dialog is shown");
        // Dialogs that show a list are clicked by item position; the others by button.
        if (dialog.getListView() != null) {
            shadowOf(dialog).clickOnItem(n);
        } else {
            // n indexes this array: 0 is positive, 1 negative, 2 neutral; any other n throws.
            int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            Button button = dialog.getButton(buttons[n]);
            button.performClick();
        }
        settle();
    }

    public void back() {
        activity.onBackPressed();
        settle();
    }

    public void pause() {
        // A pause followed by a resume, each settled, so work the activity does on pause finishes
        // before resume runs.
        controller.pause();
        settle();
        controller.resume();
        settle();
    }

    public void newIntent(Intent intent) {
        controller.newIntent(intent);
        settle();
    }

    public String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Runs the main looper, answers permission requests and collects started intents until
     * nothing has changed for half a second.
     */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String before = null;
        int quiet = 0;
        // Ends after 25 quiet rounds in a row; with the 20 ms sleep each round, that is the half
        // second of real time. The cap of 400 rounds allows at most 40 s of looper time.
        for (int i = 0; i < 400 && quiet < 25; i++) {
            // Advances the looper clock by 100 ms and runs any posted or delayed work that falls
            // due.
            looper.idleFor(Duration.ofMillis(100));
            answerPermission();
            collectStarted();
            String now = state();
            // Any change in the fingerprint, or a busy app thread, resets the quiet count to zero.
            quiet = now.equals(before) && !appThreadsBusy() ? quiet + 1 : 0;
            before = now;
            try {
                // Real time for worker threads, which idleFor does not run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether a thread of the app (its pool, its background thread, or one it started) is running. */
    private static boolean appThreadsBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            // Only RUNNABLE threads count, so waiting or sleeping pool threads do not hold settle;
            // the test's own thread is excluded.
            if (thread.getState() == Thread.State.RUNNABLE && thread != Thread.currentThread()
                    && (name.startsWith("Thread-") || name.startsWith("ThreadPoolManager") || name.startsWith("GenericBackgroundThread")))
                return true;
        }
        return false;
    }

    private String state() {
        AlertDialog dialog = dialog();
        // The fingerprint of visible effects; the dialog's hash code tells a new dialog apart from
        // one that was already shown.
        return evaluated().size() + "|" + loadedUrl() + "|" + ShadowToast.shownToastCount() + "|"
                + started.size() + "|" + (dialog == null ? 0 : dialog.hashCode());
    }

    private void collectStarted() {
        ShadowActivity.IntentForResult next;
        // Drains the activity's queue; startActivity records request code -1, so only real
        // requests for a result are kept.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.requestCode >= 0 && !PERMISSIONS_ACTION.equals(next.intent.getAction()))
                lastForResult = next;
        }
        Intent intent;
        // Drains the application's queue of started intents, which fills started.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (!PERMISSIONS_ACTION.equals(intent.getAction()))
                started.add(intent);
    }

    private void answerPermission() {
        // The shadow returns the latest request each time, so the identity check below answers
        // each request only once.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredPermission)
            return;
        answeredPermission = request;
        int[] results = new int[request.requestedPermissions.length];
        if (denyNextPermission) {
            denyNextPermission = false;
            // Denial is not granted in the shadow, so later permission checks still report denied.
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        } else {
            // Granting in the shadow makes the app's later permission checks pass as well.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        }
        // answered as the system's permission screen does, so the activity may ask again
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Activity routes results whose who string starts with "@android:requestPermissions:" to
        // onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
    }

    /** Delivers a push to the app's messaging service; "tap": true then taps the notification it posted. */
    public void push(JSONObject json) throws org.json.JSONException {
        // getString turns number and boolean values into their text, because push data is string
        // to string.
        Map<String, String> data = new HashMap<>();
        JSONObject dataJson = json.optJSONObject("data");
        if (dataJson != null)
            for (Iterator<String> keys = dataJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, dataJson.getString(key));
            }
        JSONObject notification = json.optJSONObject("notification");
        RemoteMessage message = new RemoteMessage(data,
                notification == null ? null : notification.optString("title", null),
                notification == null ? null : notification.optString("body", null));
        // setupService creates the service and runs onCreate; the message is then handed straight
        // to onMessageReceived.
        Robolectric.setupService(MessagingService.class).onMessageReceived(message);
        settle();
        if (json.optBoolean("tap")) {
            Notification newest = null; // the shadow keeps notifications in no order
            // Keeps the notification with the greatest when; on a tie the first one seen stays.
            for (Notification posted : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications())
                if (newest == null || posted.when > newest.when)
                    newest = posted;
            // Delivers the notification's saved intent to the running activity, as a tap would; it
            // fails when no notification was posted.
            newIntent(shadowOf(newest.contentIntent).getSavedIntent());
        }
    }

    /** The page's WebView asks for url: "MIME: body" when the app's WebView client answers it, else null. */
    public String request(String url) throws IOException {
        // Calls the app's WebView client directly with a plain GET that is not for the main frame
        // and carries no headers.
        WebResourceResponse response = shadowWebView().getWebViewClient().shouldInterceptRequest(webView(),
                new WebResourceRequest() {
                    public Uri getUrl() { return Uri.parse(url); }
                    public boolean isForMainFrame() { return false; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
                });
        // For example "text/html: <p>hi</p>"; the body is decoded with the platform's default
        // charset.
        return response == null ? null : response.getMimeType() + ": " + new String(response.getData().readAllBytes());
    }

    /** A location fix from every enabled provider, or "off"/"on" to switch location. */
    public void location(String args) {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        if (args.equals("off") || args.equals("on")) {
            shadowOf(manager).setLocationEnabled(args.equals("on"));
            return;
        }
        // The coordinates are separated by whitespace, for example "48.1 11.5"; latitude comes
        // first.
        String[] latLng = args.split("\\s+");
        fixes++;
        for (String provider : manager.getProviders(true)) {
            Location location = new Location(provider);
            location.setLatitude(Double.parseDouble(latLng[0]));
            location.setLongitude(Double.parseDouble(latLng[1]));
            location.setAccuracy(5);
            // The nth call is n minutes ahead, so each fix is newer than the one before it.
            location.setTime(System.currentTimeMillis() + fixes * 60000L);
            // 60,000,000,000 ns is 60 s, which matches the minute added to the wall-clock time.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + fixes * 60000000000L);
            shadowOf(manager).simulateLocation(location);
        }
        settle();
    }

    /**
     * "none" (no NFC hardware), "off", "on", or a tag's text: read by the scan in progress, or
     * else opening the app as a tag with that URI would.
     */
    public void nfc(String args) {
        switch (args) {
            case "none":
            case "on":
            case "off":
                // Sets both the adapter's hardware flag and the package manager feature, so both
                // ways of asking about NFC agree.
                ShadowNfcAdapter.setNfcHardwareExists(!args.equals("none"));
                shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, !args.equals("none"));
                // With "none" there is no adapter to enable or disable.
                if (!args.equals("none"))
                    shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(args.equals("on"));
                return;
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        PendingIntent dispatch = adapter == null ? null : shadowOf(adapter).getIntent();
        Intent intent;
        // With foreground dispatch set and a scan running, the app's own pending intent is filled
        // with an NDEF text record in "en", as a scanned tag would deliver it.
        if (dispatch != null && NFCManager.getInstance().isNdefScanInProgress()) {
            intent = new Intent(shadowOf(dispatch).getSavedIntent());
            intent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                    new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", args))});
        } else {
            // Otherwise the text is treated as the tag's URI, as when a tag opens the app.
            intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(args));
        }
        newIntent(intent);
    }

    /** "partial TEXT", "final TEXT" or "error CODE" from the speech recognizer in use. */
    public void speech(String args) {
        // Split into at most two parts so the text keeps its spaces, for example "final hello
        // world" gives final and "hello world".
        String[] kindAndText = args.split("\\s+", 2);
        String text = kindAndText.length > 1 ? kindAndText[1] : "";
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        if (kindAndText[0].equals("partial"))
            recognizer.triggerOnPartialResults(results);
        else if (kindAndText[0].equals("final"))
            recognizer.triggerOnResults(results);
        else
            recognizer.triggerOnError(text.isEmpty() ? SpeechRecognizer.ERROR_NO_MATCH : Integer.parseInt(text));
        settle();
    }

    /** "on" or "off": the default network comes or goes. */
    public void network(String args) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        if (defaultNetworkInfo == null)
            defaultNetworkInfo = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(args.equals("on") ? defaultNetworkInfo : null);
        // A new network with id 1 is made on each call, so lost and available always refer to the
        // same id.
        Network network = ShadowNetwork.newInstance(1);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (args.equals("on"))
                callback.onAvailable(network);
            else
                callback.onLost(network);
        }
        settle();
    }

    /** Builds an intent from {"action", "data", "extras": {..}}; extras keep their JSON types. */
    public static Intent intentFromJson(JSONObject json) throws org.json.JSONException {
        // Targets MainActivity explicitly, whatever action or data the JSON gives.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (json.has("action"))
            intent.setAction(json.getString("action"));
        if (json.has("data"))
            intent.setData(Uri.parse(json.getString("data")));
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = extras.get(key);
                // Integer is checked before Number so ints stay int extras; other numbers become
                // long, so 2.7 gives 2, and objects or arrays are stored as text.
                if (value instanceof Boolean)
                    intent.putExtra(key, (Boolean) value);
                else if (value instanceof Integer)
                    intent.putExtra(key, (Integer) value);
                else if (value instanceof Number)
                    intent.putExtra(key, ((Number) value).longValue());
                else
                    intent.putExtra(key, value.toString());
            }
        }
        return intent;
    }
}
