package valmeMex.valmeMex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import valmeMex.valmeMex.activities.MainActivity;

/**
 * Plays the host's part for MainActivity under Robolectric: launches it, calls its JavaScript
 * bridge as the page would, answers permission requests and activity results, and lets the main
 * looper and the app's worker threads finish.
 */
public class AppHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Every intent the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    private ShadowActivity.IntentForResult lastForResult;
    private ShadowActivity.PermissionsRequest answeredPermission;
    private boolean denyNextPermission;

    private AppHost(Intent launchIntent) {
        RecordingWebView.EVALUATED.clear();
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
        synchronized (RecordingWebView.EVALUATED) {
            return new ArrayList<>(RecordingWebView.EVALUATED);
        }
    }

    public String lastEvaluated() {
        List<String> all = evaluated();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * Calls a method of the object the WebView holds under "JeeneeAndroid", as the page does;
     * args are JSON values matched to the method's parameter types by count.
     */
    public Object call(String name, Object... args) {
        Object bridge = shadowWebView().getJavascriptInterface("JeeneeAndroid");
        try {
            for (Method method : bridge.getClass().getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length
                        || !method.isAnnotationPresent(JavascriptInterface.class))
                    continue;
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++)
                    values[i] = convert(args[i], types[i]);
                method.setAccessible(true);
                Object result = method.invoke(bridge, values);
                settle();
                return result;
            }
        } catch (ReflectiveOperationException | org.json.JSONException e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
        throw new IllegalArgumentException("No bridge method " + name + " with " + args.length + " arguments");
    }

    private static Object convert(Object value, Class<?> type) throws org.json.JSONException {
        if (value == null || value == JSONObject.NULL)
            return null;
        if (type == String.class)
            return value.toString();
        if (type == boolean.class)
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        if (type == long.class)
            return ((Number) value).longValue();
        if (type == int.class)
            return ((Number) value).intValue();
        if (type == String[].class) {
            JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = array.getString(i);
            return strings;
        }
        return value;
    }

    /** The next permission request is refused; requests are granted otherwise. */
    public void denyNextPermission() {
        denyNextPermission = true;
    }

    /** Answers the last activity started for a result, as the started activity would. */
    public void result(int resultCode, Intent data, File output) throws Exception {
        if (lastForResult == null)
            throw new IllegalStateException("No activity was started for a result");
        if (output != null) {
            Uri target = lastForResult.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (InputStream in = Files.newInputStream(output.toPath());
                 OutputStream out = activity.getContentResolver().openOutputStream(target)) {
                in.transferTo(out);
            }
        }
        ShadowActivity.IntentForResult answered = lastForResult;
        lastForResult = null;
        shadowOf(activity).receiveResult(answered.intent, resultCode, data);
        settle();
    }

    public AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks item N of the dialog shown, or, when it has no items, button N (0 positive, 1 negative, 2 neutral). */
    public void click(int n) {
        AlertDialog dialog = dialog();
        if (dialog == null)
            throw new IllegalStateException("No dialog is shown");
        CharSequence[] items = shadowOf(dialog).getItems();
        if (items != null && items.length > 0) {
            shadowOf(dialog).clickOnItem(n);
        } else {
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
        for (int i = 0; i < 400 && quiet < 25; i++) {
            looper.idleFor(Duration.ofMillis(100));
            answerPermission();
            collectStarted();
            String now = state();
            quiet = now.equals(before) ? quiet + 1 : 0;
            before = now;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private String state() {
        AlertDialog dialog = dialog();
        return evaluated().size() + "|" + loadedUrl() + "|" + ShadowToast.shownToastCount() + "|"
                + started.size() + "|" + (dialog == null ? 0 : dialog.hashCode());
    }

    private void collectStarted() {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.requestCode >= 0)
                lastForResult = next;
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            started.add(intent);
    }

    private void answerPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredPermission)
            return;
        answeredPermission = request;
        int[] results = new int[request.requestedPermissions.length];
        if (denyNextPermission) {
            denyNextPermission = false;
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Builds an intent from {"action", "data", "extras": {..}}; extras keep their JSON types. */
    public static Intent intentFromJson(JSONObject json) throws org.json.JSONException {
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
