/*
 * A single Robolectric test that reads a file of lines, launches the app once and replays each
 * line, printing what the app did in answer. The test method takes the optional referrer and
 * launch lines, then passes each other line to run, which calls a bridge method through
 * AppHost.call or dispatches a host event; editor plays the image markup screen with clicks and
 * synthetic drags. After the launch and after every line, report compares the host's lists and
 * counters with the seen fields and prints only what is new. A line that throws is printed as
 * failed and the run goes on.
 */
package valmeMex.valmeMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import valmeMex.valmeMex.ImageEdit.ImageEditActivity;
import valmeMex.valmeMex.ImageEdit.ImageEditView;

/**
 * The app's start: launches MainActivity as a device would and plays the page and the host from a
 * file of lines (-Dcalls=FILE, start-example.txt by default). Optional first lines "@referrer
 * REFERRER" (the store's install referrer) and "@launch {json}" (the launch intent) come before
 * the launch. Each other line is a bridge call
 * `method(arg, ...)` with JSON arguments, or a host event (@intent, @result, @deny, @click, @back,
 * @pause, @push, @location, @nfc, @speech, @network, @request, @open, @press, @editor, @barcode); `#` starts a comment; `$uuid` stands
 * for the last UUID the app passed to the page. After each line it
 * prints what changed, the launcher's new shortcuts among it. Left out of the default test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private AppHost host;
    /**
     * Counts and values already reported; report prints only entries past them, then advances
     * them.
     */
    private int seenScripts;
    private int seenStarted;
    private int seenToasts;
    private String seenUrl;
    /**
     * Compared by identity, so a dialog is described once however many lines leave it showing.
     */
    private AlertDialog seenDialog;
    /**
     * Holds the full printed text of each shortcut, so a shortcut is printed the first time it
     * appears.
     */
    private final Set<String> seenShortcuts = new HashSet<>();

    @Test
    public void start() throws Exception {
        // Sends the app's log output to standard output, between the printed lines.
        ShadowLog.stream = System.out;
        // A relative path resolves against the working directory of the test run.
        File calls = new File(System.getProperty("calls", "start-example.txt"));
        List<String> lines = Files.readAllLines(calls.toPath(), StandardCharsets.UTF_8);

        int first = 0;
        if (!lines.isEmpty() && lines.get(0).startsWith("@referrer")) {
            say(lines.get(0));
            // substring(9) drops the nine characters of "@referrer"; an empty remainder passes
            // null.
            String referrer = lines.get(0).substring(9).trim();
            // Set before AppHost.launch, since the install referrer must be in place when the app
            // starts.
            AppHost.installReferrer(referrer.isEmpty() ? null : referrer);
            first = 1;
        }
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (lines.size() > first && lines.get(first).startsWith("@launch")) {
            // substring(7) drops "@launch"; the rest is a JSON description of the launch intent.
            launch = AppHost.intentFromJson(new JSONObject(lines.get(first).substring(7).trim()));
            first++;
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
        // Takes the activity through its shutdown so the app's own teardown runs at the end.
        host.controller.pause().stop().destroy();
    }

    private void run(String line) throws Exception {
        // "$uuid" stands for the last UUID (a media token) the app passed to the page
        java.util.regex.Matcher uuid = java.util.regex.Pattern.compile("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                .matcher(String.join("\n", host.evaluated()));
        String last = null;
        while (uuid.find())
            last = uuid.group();
        if (last != null)
            line = line.replace("$uuid", last);
        if (!line.startsWith("@")) {
            // Name is the text before the first '('; the arguments lie between that '(' and the
            // last ')' and are parsed as a JSON array, so shareText("S", "B") gives two strings; a
            // line without '(' throws and is reported as failed.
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
        // The first word names the event and everything after it is its argument.
        String event = line.split("\\s+", 2)[0];
        String rest = line.substring(event.length()).trim();
        switch (event) {
            case "@intent":
                host.newIntent(AppHost.intentFromJson(new JSONObject(rest)));
                break;
            case "@result": {
                // An empty argument counts as {}; code defaults to -1, RESULT_OK, and the data
                // intent is passed only when data or extras are given.
                JSONObject json = new JSONObject(rest.isEmpty() ? "{}" : rest);
                Intent data = AppHost.intentFromJson(json);
                // The component is cleared so the returned intent carries only data and extras.
                data.setComponent(null);
                File output = json.has("file") ? new File(json.getString("file")) : null;
                // duration records a video length for the data URI before the result arrives.
                if (json.has("duration"))
                    AppHost.videoDuration(json.getString("data"), json.getLong("duration"));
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
            case "@request":
                say("  answered: " + host.request(rest));
                break;
            case "@open": {
                Activity screen = host.open();
                // For a screen that finished at once, its result code is printed too.
                say("  opened " + screen.getClass().getSimpleName() + (screen.isFinishing()
                        ? ", finished with result " + org.robolectric.Shadows.shadowOf(screen).getResultCode() : "")
                        + ", " + images(screen.getWindow().getDecorView()) + " images | " + texts(screen.getWindow().getDecorView()).trim());
                break;
            }
            case "@press":
                host.press(rest);
                break;
            case "@editor":
                editor(rest);
                break;
            case "@barcode":
                QueuedCodeScanner.queue(rest);
                break;
            default:
                say("  unknown event " + event);
        }
    }

    /**
     * Plays the user of the image markup editor started last, then hands its result back. Steps,
     * split by ';': "draw|arrow|rect|oval|zoom X1 Y1 X2 Y2" (that tool, then a drag between two
     * points of the image as first shown), "text WORDS", "ink COLOUR", "undo", and last "done",
     * "cancel" or "back" (a confirm dialog is accepted).
     */
    private void editor(String steps) throws Exception {
        // Cast to the editor screen, so the newest started intent must open ImageEditActivity.
        ImageEditActivity editor = (ImageEditActivity) host.open();
        ImageEditView view = editor.findViewById(R.id.image_edit_view);
        Bitmap image = view.backgroundBitmap;
        say("  editor opened: " + image.getWidth() + "x" + image.getHeight() + ", " + marked(image) + " marked pixels");
        // The image is drawn scaled to fit and centred: a 500 by 500 image in a 1000 by 800 view
        // gives scale min(2, 1.6) = 1.6, left 100 and top 0.
        float scale = Math.min(view.getWidth() / (float) image.getWidth(), view.getHeight() / (float) image.getHeight());
        float left = (view.getWidth() - image.getWidth() * scale) / 2, top = (view.getHeight() - image.getHeight() * scale) / 2;
        for (String step : steps.split(";")) {
            String[] words = step.trim().split("\\s+", 2);
            // back goes through the back dispatcher; every other step clicks the view with id
            // image_edit_WORD_button, or image_edit_ink_COLOUR for ink.
            if (words[0].equals("back"))
                editor.getOnBackPressedDispatcher().onBackPressed();
            else
                editor.findViewById(editor.getResources().getIdentifier("image_edit_" + words[0]
                        + (words[0].equals("ink") ? "_" + words[1] : "_button"), "id", editor.getPackageName())).performClick();
            ShadowLooper.idleMainLooper();
            // The latest dialog may be an earlier one already closed, hence the isShowing check
            // before accepting it.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (words[0].equals("text"))
                ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(words[1]);
            if (dialog != null && dialog.isShowing())
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Steps without coordinates, and text and ink, end here.
            if (words.length < 2 || words[0].equals("text") || words[0].equals("ink"))
                continue;
            String[] p = words[1].split("\\s+");
            // Image coordinates become view coordinates through the same scale and offsets used
            // for drawing.
            float x1 = left + Float.parseFloat(p[0]) * scale, y1 = top + Float.parseFloat(p[1]) * scale;
            float x2 = left + Float.parseFloat(p[2]) * scale, y2 = top + Float.parseFloat(p[3]) * scale;
            long down = SystemClock.uptimeMillis();
            // Seven events 50 ms apart: down at i = 0, five moves, up at i = 6, each point a sixth
            // further along, so i = 3 lands on the midpoint.
            for (int i = 0; i <= 6; i++) {
                SystemClock.sleep(50);
                MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN
                        : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 6, y1 + (y2 - y1) * i / 6, 0);
                view.dispatchTouchEvent(event);
                event.recycle();
            }
        }
        Intent result = org.robolectric.Shadows.shadowOf(editor).getResultIntent();
        // -1 is RESULT_OK; any other code is printed as RESULT_CANCELED.
        int code = org.robolectric.Shadows.shadowOf(editor).getResultCode();
        say("  editor finished: " + (code == -1 ? "RESULT_OK" : "RESULT_CANCELED") + ", saved image "
                + marked(BitmapFactory.decodeFile(result.getStringExtra("photo_path_key"))) + " marked pixels, metrics "
                + result.getSerializableExtra("metrics_values_key"));
        // Hands the editor's result back to the host as the answer to the editor's start.
        host.result(code, result, null);
    }

    /**
     * Collects visible text depth first; an invisible view hides its whole subtree, and a TextView
     * is a leaf whose text ends with " | ".
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText().toString().replace('\n', ' ') + " | ";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(texts(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    /** How many images the screen shows: its image views that have something to draw. */
    private static int images(View view) {
        // Counts a visible ImageView with a drawable, then recurses into every child whether or
        // not the parent is visible.
        int count = view instanceof ImageView && view.getVisibility() == View.VISIBLE && ((ImageView) view).getDrawable() != null ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            count += images(((ViewGroup) view).getChildAt(i));
        return count;
    }

    private static int marked(Bitmap image) {
        int count = 0;
        // Samples every second pixel each way, a quarter of the image; a pixel counts when red
        // plus green plus blue is under 600, so white at 765 never counts while (200, 200, 199) at
        // 599 does.
        for (int x = 0; x < image.getWidth(); x += 2)
            for (int y = 0; y < image.getHeight(); y += 2)
                if (Color.red(image.getPixel(x, y)) + Color.green(image.getPixel(x, y)) + Color.blue(image.getPixel(x, y)) < 600)
                    count++;
        return count;
    }

    private void report() {
        String url = host.loadedUrl();
        if (url != null && !url.equals(seenUrl))
            say("  URL loaded: " + url);
        seenUrl = url;
        List<String> scripts = host.evaluated();
        // New scripts only, each cut to 300 characters.
        for (String script : scripts.subList(seenScripts, scripts.size()))
            say("  JavaScript: " + (script.length() > 300 ? script.substring(0, 300) + "..." : script));
        seenScripts = scripts.size();
        for (Intent intent : host.started.subList(seenStarted, host.started.size()))
            say("  started: " + describe(intent));
        seenStarted = host.started.size();
        // Only the latest toast is printed, even when several appeared since the last report.
        if (ShadowToast.shownToastCount() != seenToasts)
            say("  toast: " + host.latestToast());
        seenToasts = ShadowToast.shownToastCount();
        ShortcutManager launcher = host.activity.getSystemService(ShortcutManager.class);
        shortcuts("pinned", launcher.getPinnedShortcuts());
        shortcuts("dynamic", launcher.getDynamicShortcuts());
        AlertDialog dialog = host.dialog();
        if (dialog != null && dialog != seenDialog) {
            // Items exist only on list dialogs; others print title and message.
            CharSequence[] items = dialog.getListView() == null ? null : org.robolectric.Shadows.shadowOf(dialog).getItems();
            say("  dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle() + " | "
                    + org.robolectric.Shadows.shadowOf(dialog).getMessage()
                    + (items == null ? "" : " | items " + Arrays.toString(items)));
        }
        // Updated even to null, so a dialog shown again after another one is reported again.
        seenDialog = dialog;
    }

    /** Prints the launcher's shortcuts of that kind not seen before: label and intent URI. */
    private void shortcuts(String kind, List<ShortcutInfo> infos) {
        for (ShortcutInfo info : infos) {
            String text = kind + " shortcut: " + info.getShortLabel() + " -> " + info.getIntent().getDataString();
            // Set.add returns false for text already printed, so each shortcut appears once.
            if (seenShortcuts.add(text))
                say("  " + text);
        }
    }

    private static String describe(Intent intent) {
        // Lists every extra and describes nested intents, such as a chooser's EXTRA_INTENT, inside
        // braces.
        StringBuilder text = new StringBuilder(intent.toString());
        if (intent.getExtras() != null)
            for (String key : intent.getExtras().keySet())
                text.append(' ').append(key).append('=').append(intent.getExtras().get(key) instanceof Intent
                        ? "{" + describe((Intent) intent.getExtras().get(key)) + "}" : intent.getExtras().get(key));
        return text.toString();
    }

    private static void say(String text) {
        // The ">> " prefix sets these lines apart from the app's log lines on the same stream.
        System.out.println(">> " + text);
    }
}
