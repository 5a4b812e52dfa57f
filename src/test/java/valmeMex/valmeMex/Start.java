package valmeMex.valmeMex;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: launches MainActivity as a device would and plays the page and the host from a
 * file of lines (-Dcalls=FILE, start-example.txt by default). Each line is a bridge call
 * `method(arg, ...)` with JSON arguments, or a host event (@intent, @result, @deny, @click, @back,
 * @pause, @push, @location, @nfc, @speech, @network); `#` starts a comment. After each line it
 * prints what changed. Left out of the default test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private AppHost host;
    private int seenScripts;
    private int seenStarted;
    private int seenToasts;
    private String seenUrl;
    private AlertDialog seenDialog;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        File calls = new File(System.getProperty("calls", "start-example.txt"));
        List<String> lines = Files.readAllLines(calls.toPath(), StandardCharsets.UTF_8);

        int first = 0;
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (!lines.isEmpty() && lines.get(0).startsWith("@launch")) {
            launch = AppHost.intentFromJson(new JSONObject(lines.get(0).substring(7).trim()));
            first = 1;
        }
        say("launch " + launch);
        host = AppHost.launch(launch);
        report();
        for (String line : lines.subList(first, lines.size())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            say(line);
            try {
                run(line);
            } catch (Exception e) {
                say("  failed: " + e);
            }
            report();
        }
        host.controller.pause().stop().destroy();
    }

    private void run(String line) throws Exception {
        if (!line.startsWith("@")) {
            String name = line.substring(0, line.indexOf('('));
            JSONArray args = new JSONArray("[" + line.substring(line.indexOf('(') + 1, line.lastIndexOf(')')) + "]");
            Object[] values = new Object[args.length()];
            for (int i = 0; i < values.length; i++)
                values[i] = args.get(i);
            Object result = host.call(name, values);
            if (result != null)
                say("  returned: " + result);
            return;
        }
        String event = line.split("\\s+", 2)[0];
        String rest = line.substring(event.length()).trim();
        switch (event) {
            case "@intent":
                host.newIntent(AppHost.intentFromJson(new JSONObject(rest)));
                break;
            case "@result": {
                JSONObject json = new JSONObject(rest.isEmpty() ? "{}" : rest);
                Intent data = AppHost.intentFromJson(json);
                data.setComponent(null);
                File output = json.has("file") ? new File(json.getString("file")) : null;
                host.result(json.optInt("code", -1), json.has("data") || json.has("extras") ? data : null, output);
                break;
            }
            case "@deny":
                host.denyNextPermission();
                break;
            case "@click":
                host.click(Integer.parseInt(rest));
                break;
            case "@back":
                host.back();
                break;
            case "@pause":
                host.pause();
                break;
            case "@push":
                host.push(new JSONObject(rest));
                break;
            case "@location":
                host.location(rest);
                break;
            case "@nfc":
                host.nfc(rest);
                break;
            case "@speech":
                host.speech(rest);
                break;
            case "@network":
                host.network(rest);
                break;
            default:
                say("  unknown event " + event);
        }
    }

    private void report() {
        String url = host.loadedUrl();
        if (url != null && !url.equals(seenUrl))
            say("  URL loaded: " + url);
        seenUrl = url;
        List<String> scripts = host.evaluated();
        for (String script : scripts.subList(seenScripts, scripts.size()))
            say("  JavaScript: " + (script.length() > 300 ? script.substring(0, 300) + "..." : script));
        seenScripts = scripts.size();
        for (Intent intent : host.started.subList(seenStarted, host.started.size()))
            say("  started: " + describe(intent));
        seenStarted = host.started.size();
        if (ShadowToast.shownToastCount() != seenToasts)
            say("  toast: " + host.latestToast());
        seenToasts = ShadowToast.shownToastCount();
        AlertDialog dialog = host.dialog();
        if (dialog != null && dialog != seenDialog) {
            CharSequence[] items = dialog.getListView() == null ? null : org.robolectric.Shadows.shadowOf(dialog).getItems();
            say("  dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle() + " | "
                    + org.robolectric.Shadows.shadowOf(dialog).getMessage()
                    + (items == null ? "" : " | items " + Arrays.toString(items)));
        }
        seenDialog = dialog;
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toString());
        if (intent.getExtras() != null)
            for (String key : intent.getExtras().keySet())
                text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
        return text.toString();
    }

    private static void say(String text) {
        System.out.println(">> " + text);
    }
}
