/*
 * Robolectric tests of the image markup editor on native graphics and a fixed xxhdpi screen, so
 * view sizes and pixel checks repeat exactly. Host-driven tests start the editor through
 * editImageMarkup or takePhoto, open the started intent, draw with simulated touches, and press
 * done or cancel. They then return the editor's result to the host and check the callback, the
 * stored image and the metrics. Other tests open the editor on a blank image directly. Positions
 * are given in 1080×1440 image units, mapped by at, and checked with ink.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.os.*;
import android.view.*;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import java.io.*;
import java.util.*;

import okhttp3.mockwebserver.*;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import valmeMex.valmeMex.ImageEdit.*;
import valmeMex.valmeMex.storage.PhotoStorage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ImageEditTest {
    private AppHost host;

    private void launch() {
        host = AppHost.launch();
        host.call("onJavaScriptLoaded");
        // Registers a metrics template, so metric scripts carrying name, value and properties
        // appear among the evaluated scripts.
        host.call("registerMetricsCallback", "metric('{0}',{1},{2})");
    }

    /**
     * Takes the first activity started by this call rather than the last, and checks that it
     * targets the editor with the expected origin.
     */
    private Intent markup(String src, ImageOrigin origin) throws Exception {
        int before = host.started.size();
        host.call("editImageMarkup", new JSONObject().put("src", src).put("callback", "edited('{0}')").toString());
        Intent started = host.started.get(before);
        assertEquals(ImageEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(origin, started.getSerializableExtra("image_origin_key"));
        return started;
    }

    private static ImageEditActivity open(Intent intent) {
        // setup runs the activity through create, start, resume and visible, so views are laid out
        // before any touch.
        return Robolectric.buildActivity(ImageEditActivity.class, intent).setup().get();
    }

    private static Intent blank() {
        // Editor intent for a blank image at a cache path; tests using it skip the host entirely.
        File path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blank.jpg");
        return new Intent(RuntimeEnvironment.getApplication(), ImageEditActivity.class)
                .putExtra("photo_path_key", path.getPath()).putExtra("image_origin_key", ImageOrigin.BLANK);
    }

    private void answer(ImageEditActivity editor) throws Exception {
        // Hands the editor's result code and intent to the host as an activity result, as if the
        // editor had returned.
        host.result(shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent(), null);
    }

    private static <T extends View> T find(Activity activity, String name) {
        // Looks up views by resource name with the image_edit_ prefix; press adds _button, so rect
        // becomes image_edit_rect_button.
        return (T) activity.findViewById(activity.getResources().getIdentifier("image_edit_" + name, "id", activity.getPackageName()));
    }

    private static void press(Activity activity, String name) {
        find(activity, name + "_button").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(String text, int button) {
        // The latest dialog must be showing. When given, the text is typed into its EditText and
        // the button is clicked (0 clicks nothing). The looper then idles so that click handlers
        // finish.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        if (text != null)
            ((EditText) shadowOf(dialog).getView()).setText(text);
        if (button != 0)
            dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static List<MarkupElement> elements(ImageEditActivity editor) {
        return new ViewModelProvider(editor).get(ImageEditViewModel.class).getMarkupElements();
    }

    private static float[] at(View view, float... xy) {
        // s fits the 1080×1440 image into the view, and each coordinate is offset by half of the
        // leftover width or height. For example, a 1080×2000 view gives s=1 and a y offset of
        // (2000−1440)/2=280, so image y 400 becomes view y 680.
        float s = Math.min(view.getWidth() / 1080f, view.getHeight() / 1440f);
        float[] p = new float[xy.length];
        for (int i = 0; i < p.length; i++)
            p[i] = (i % 2 == 0 ? view.getWidth() - 1080 * s : view.getHeight() - 1440 * s) / 2 + xy[i] * s;
        return p;
    }

    /**
     * Builds one pointer per x,y pair with ids 0, 1 and so on, and the shared down time; the event
     * is recycled after dispatch.
     */
    private static void touch(View view, int action, long down, float... xy) {
        PointerProperties[] ids = new PointerProperties[xy.length / 2];
        PointerCoords[] at = new PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new PointerProperties();
            ids[i].id = i;
            at[i] = new PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        MotionEvent event = obtain(down, SystemClock.uptimeMillis(), action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void drag(Activity editor, String tool, float... p) {
        if (tool != null)
            press(editor, tool);
        View view = find(editor, "view");
        // Presses at the first point, moves in five steps 60 ms apart to the second, and lifts
        // there; the sleeps advance the Robolectric clock, so event times differ.
        long down = SystemClock.uptimeMillis();
        touch(view, ACTION_DOWN, down, p[0], p[1]);
        for (int i = 1; i <= 5; i++) {
            SystemClock.sleep(60);
            touch(view, ACTION_MOVE, down, p[0] + (p[2] - p[0]) * i / 5, p[1] + (p[3] - p[1]) * i / 5);
        }
        touch(view, ACTION_UP, down, p[2], p[3]);
    }

    private static void pinch(View view, float cx, float cy, float from, float to) {
        long down = SystemClock.uptimeMillis();
        touch(view, ACTION_DOWN, down, cx - from / 2, cy);
        for (int i = 0; i <= 4; i++) {
            float d = (from + (to - from) * i / 4) / 2;
            // The first pass sends pointer index 1 down with the fingers from apart, and the next
            // four passes move them to to apart, both around cx,cy. For example, 200 to 400
            // doubles the spacing.
            touch(view, i == 0 ? ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT : ACTION_MOVE, down, cx - d, cy, cx + d, cy);
        }
        touch(view, ACTION_UP, down, cx, cy);
    }

    private static boolean ink(Bitmap image, float x, float y) {
        int pixel = image.getPixel((int) x, (int) y);
        // A pixel counts as ink when red+green+blue is below 600, so white at 765 and faint JPEG
        // noise do not.
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 600;
    }

    private String script(String prefix) {
        for (String script : host.evaluated())
            if (script.startsWith(prefix))
                return script;
        // Returns an empty string when no script has the prefix, so assertions compare values
        // instead of failing on null.
        return "";
    }

    private static File jpeg(int width, int height) throws IOException {
        // Writes an all-white JPEG named after its width; a 1080×1440 file matches the image space
        // that at assumes.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), width + ".jpg");
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static Bitmap stored(String token) {
        return BitmapFactory.decodeFile(PhotoStorage.getInstance(RuntimeEnvironment.getApplication()).getPhotoPathForToken(token));
    }

    @Test
    public void blankMarkupGivesANewTokenWhoseImageHoldsTheMarkup() throws Exception {
        launch();
        Intent started = markup("BLANK", ImageOrigin.BLANK);
        // A blank source makes the editor write to markupimage.jpg, and localized strings are
        // passed keyed by string resource id.
        assertTrue(started.getStringExtra("photo_path_key").endsWith("markupimage.jpg"));
        assertEquals("Done", ((Map<?, ?>) started.getSerializableExtra("localizations_dictionary_key")).get(R.string.image_edit_done_button));
        ImageEditActivity editor = open(started);
        View view = find(editor, "view");
        drag(editor, "rect", at(view, 200, 400, 500, 700));
        drag(editor, "draw", at(view, 600, 1000, 900, 1000));
        press(editor, "done");
        answer(editor);

        String callback = script("edited('");
        // The callback is edited('token'), so the substring drops the 8-character edited(' and the
        // closing ').
        Bitmap image = stored(callback.substring(8, callback.length() - 2));
        // Rectangle edges at (350,400) and (200,550) and the line at (750,1000) are inked, while
        // the rectangle's centre and a point below the line stay white.
        assertTrue(ink(image, 350, 400) && ink(image, 200, 550) && ink(image, 750, 1000));
        assertFalse(ink(image, 350, 550) || ink(image, 750, 1100));
        // Two tool presses made two elements with no undo, and the same count reaches the metric
        // with status and origin.
        assertTrue(script("JeeneeBrowserAPI.log.imageEditCompleted(").matches(
                ".*\"status\":\"save\",\"origin\":\"blank\",\"timeSpent\":\\d+,\"elementCount\":2,\"clickCount\":2,\"undoCount\":0.*"));
        assertTrue(host.evaluated().contains("metric('image_markup_element_count',2,{\"Status\":\"save\",\"ImageOrigin\":\"blank\"})"));
    }

    @Test
    public void cancelAsksWithTheLocalizedDialogAndGivesNoCallback() throws Exception {
        launch();
        // The strings map English text to replacements, so the discard dialog title comes out
        // translated.
        host.call("setNativeLocalizationStrings", "{\"Discard your changes?\":\"Verwerfen?\"}");
        ImageEditActivity editor = open(markup("BLANK", ImageOrigin.BLANK));
        // Drawing with no tool pressed uses the default drawing tool and leaves changes, so back
        // and cancel both ask before leaving.
        drag(editor, null, 300, 900, 600, 1000);
        editor.getOnBackPressedDispatcher().onBackPressed();
        dialog(null, AlertDialog.BUTTON_NEGATIVE);
        // The negative button keeps the editor open.
        assertFalse(editor.isFinishing());
        press(editor, "cancel");
        assertEquals("Verwerfen?", shadowOf(dialog(null, AlertDialog.BUTTON_POSITIVE)).getTitle().toString());
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        answer(editor);
        // Cancelling gives no edited callback, but the completion log still records status cancel.
        assertEquals("", script("edited("));
        assertTrue(script("JeeneeBrowserAPI.log.imageEditCompleted(").contains("\"status\":\"cancel\",\"origin\":\"blank\""));
    }

    @Test
    public void urlImagesAreDownloadedAndDataSourcesRefused() throws Exception {
        launch();
        // A data source, given URL-encoded, is refused with a toast and no editor is started.
        host.call("editImageMarkup", "{\"src\":\"data%3Aimage%2Fjpeg%3Bbase64%2C%2F9j%2F\"}");
        assertEquals("Can't edit image. Please sync and try again.", host.latestToast());
        assertTrue(host.started.isEmpty());
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new Buffer().readFrom(new FileInputStream(jpeg(40, 30)))));
            // The server listens on loopback at a free port and serves a 40×30 JPEG; the editor's
            // local copy having width 40 shows the download was kept.
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            Intent started = markup(server.url("/pic.jpg").toString(), ImageOrigin.URL);
            assertEquals(40, BitmapFactory.decodeFile(started.getStringExtra("photo_path_key")).getWidth());
        }
    }

    @Test
    public void takenPhotoIsMarkedUpAndItsTokenOpensFromStorage() throws Exception {
        launch();
        host.call("takePhoto", "{\"allowImageMarkup\":true,\"callback\":\"edited('{0}')\"}");
        // The result's third argument is a 1080×1440 JPEG, which allowImageMarkup sends on to the
        // editor with origin CAMERA.
        host.result(Activity.RESULT_OK, null, jpeg(1080, 1440));
        Intent camera = host.started.get(host.started.size() - 1);
        assertEquals(ImageOrigin.CAMERA, camera.getSerializableExtra("image_origin_key"));
        ImageEditActivity editor = open(camera);
        View view = find(editor, "view");
        drag(editor, "rect", at(view, 200, 400, 500, 700));
        press(editor, "done");
        answer(editor);
        String token = host.lastEvaluated().substring(8, host.lastEvaluated().length() - 2);

        // Giving the token back as src opens the stored image with the first rectangle already
        // drawn. Saving again answers with the same token and keeps both shapes.
        Intent again = markup(token, ImageOrigin.NATIVE_STORAGE);
        assertTrue(ink(BitmapFactory.decodeFile(again.getStringExtra("photo_path_key")), 350, 400));
        ImageEditActivity second = open(again);
        view = find(second, "view");
        drag(second, "oval", at(view, 600, 900, 900, 1200));
        press(second, "done");
        answer(second);
        assertEquals("edited('" + token + "')", host.lastEvaluated());
        assertTrue(ink(stored(token), 750, 900) && ink(stored(token), 350, 400));
    }

    @Test
    public void eachToolMakesItsElementAndTextIsEditedInPlace() throws Exception {
        ImageEditActivity editor = open(blank());
        ImageEditView view = find(editor, "view");
        assertEquals(ImageEditActivity.State.DRAWING, editor.getState());
        // The default tool draws freehand. A drag starting 30 px below the view and a 5-unit arrow
        // drag both add no element, which the five-element count confirms.
        drag(editor, null, at(view, 100, 100, 300, 200));
        drag(editor, null, 500, view.getHeight() + 30, 500, 900);
        drag(editor, "arrow", at(view, 100, 300, 400, 300));
        drag(editor, null, at(view, 100, 400, 105, 400));
        drag(editor, "rect", at(view, 100, 500, 300, 600));
        drag(editor, "oval", at(view, 100, 700, 300, 800));
        // The text tool opens its dialog at once and switches the editor to MANIPULATING_ELEMENT;
        // the text lands near the view centre.
        press(editor, "text");
        assertEquals(ImageEditActivity.State.MANIPULATING_ELEMENT, editor.getState());
        dialog("Hi", AlertDialog.BUTTON_POSITIVE);
        Class<?>[] kinds = {FreeDrawElement.class, ArrowElement.class, RectElement.class, OvalElement.class, TextElement.class};
        assertEquals(kinds.length, elements(editor).size());
        for (int i = 0; i < kinds.length; i++)
            assertEquals(kinds[i], elements(editor).get(i).getClass());

        TextElement text = (TextElement) elements(editor).get(4);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f - 10;
        assertSame(text, view.getElementInPoint(x, y));
        // Dragging moves the text 400 px down. A tap at its new place reopens the dialog with the
        // current text, and confirming changes that same element.
        drag(editor, null, x, y, x, y + 400);
        assertNull(view.getElementInPoint(x, y));
        long down = SystemClock.uptimeMillis();
        touch(view, ACTION_DOWN, down, x, y + 400);
        touch(view, ACTION_UP, down, x, y + 400);
        assertEquals("Hi", ((EditText) shadowOf(dialog(null, 0)).getView()).getText().toString());
        dialog("Hello", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Hello", text.getText());
    }

    @Test
    public void undoRemovesTheLastElementAndTheCountsReachTheMetrics() throws Exception {
        ImageEditActivity editor = open(blank());
        ImageEditView view = find(editor, "view");
        drag(editor, "rect", at(view, 100, 500, 300, 600));
        // The blue ink choice is kept for the next editor opened, as checked on the last line.
        find(editor, "ink_blue").performClick();
        drag(editor, "oval", at(view, 100, 700, 300, 800));
        // The first undo removes the oval. Later undos remove the rectangle and then find nothing,
        // yet each press is still counted.
        press(editor, "undo");
        assertEquals(1, elements(editor).size());
        assertTrue(elements(editor).get(0) instanceof RectElement);
        press(editor, "undo");
        press(editor, "undo");
        assertFalse(view.hasMarkupElements());
        press(editor, "cancel");
        assertTrue(editor.isFinishing());
        ImageEditMetricsValues metrics = (ImageEditMetricsValues) shadowOf(editor).getResultIntent().getSerializableExtra("metrics_values_key");
        // The 6 clicks are rect, ink_blue, oval and three undos; the cancel press is not among
        // them.
        assertEquals("cancel|blank|0|6|3", String.join("|", metrics.getStatus(), metrics.getOrigin(),
                metrics.getElementCount(), metrics.getClickCount(), metrics.getUndoCount()));
        assertTrue(find(open(blank()), "ink_blue").isSelected());
    }

    @Test
    public void savingMapsElementsBackToTheBitmapAfterZoomPanAndRecreation() throws Exception {
        Intent intent = blank();
        ActivityController<ImageEditActivity> controller = Robolectric.buildActivity(ImageEditActivity.class, intent).setup();
        ImageEditView view = find(controller.get(), "view");
        drag(controller.get(), "rect", at(view, 200, 400, 500, 700));
        press(controller.get(), "zoom");
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // In zoom mode, pinching from 200 to 400 px doubles the scale around the centre. The drag
        // then pans by (−100,−100), and the new rect spans 200 screen px from the centre.
        pinch(view, cx, cy, 200, 400);
        drag(controller.get(), null, cx, cy, cx - 100, cy - 100);
        drag(controller.get(), "rect", cx, cy, cx + 200, cy + 200);
        // origin is the view position of image (0,0) and fit is view pixels per image unit.
        // Undoing the ×2 zoom and the pan maps screen cx to view cx+50 and 200 screen px to 100
        // view px, which gives the second rect's image left, top and side.
        float[] origin = at(view, 0, 0);
        float fit = at(view, 1, 0)[0] - origin[0], side = 100 / fit;
        float left = (cx + 50 - origin[0]) / fit, top = (cy + 50 - origin[1]) / fit;
        // Saving elements are in image units, so the first rect holds (350,550) but not (190,550),
        // matching where it was drawn.
        List<MarkupElement> saved = view.getElementsForSaving();
        assertTrue(saved.get(0).isPointInsideElement(350, 550) && !saved.get(0).isPointInsideElement(190, 550));
        assertTrue(saved.get(1).isPointInsideElement(left + 5, top + 5) && saved.get(1).isPointInsideElement(left + side - 5, top + side - 5));
        assertFalse(saved.get(1).isPointInsideElement(left - 5, top - 5) || saved.get(1).isPointInsideElement(left + side + 5, top + side + 5));

        // The elements survive recreation, since the bitmap saved afterwards still shows both
        // rects.
        controller.recreate();
        press(controller.get(), "done");
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        Bitmap image = BitmapFactory.decodeFile(intent.getStringExtra("photo_path_key"));
        // The edges of both rects are inked and their centres are not.
        assertTrue(ink(image, 350, 400) && ink(image, 500, 550) && ink(image, left + side / 2, top) && ink(image, left, top + side / 2));
        assertFalse(ink(image, 350, 550) || ink(image, left + side / 2, top + side / 2));
    }

    @Test
    public void copiesLeaveTheirElementAndEditedTextIsHitWhereItNowStands() {
        Paint paint = new Paint();
        paint.setStrokeWidth(10);
        Matrix zoom = new Matrix();
        zoom.setScale(2, 2);
        // Transforming a copy by ×2 leaves the stroke width of the original paint at 10.
        new RectElement(0, 0, 100, 100, paint).cloneAndTransform(new Matrix[]{zoom});
        assertEquals(10, paint.getStrokeWidth(), 0);

        // For the text Hi at (500,500) in size 40, point (620,490) lies past its end; after
        // updateText to the longer text, the same point is inside.
        TextElement text = new TextElement("Hi", 500, 500, new Paint(), 40);
        assertFalse(text.isPointInsideElement(620, 490));
        text.updateText("Hi there, everyone", Color.RED, 40);
        assertTrue(text.isPointInsideElement(620, 490));
    }

    @Test
    public void metricsValuesNameTheOriginAndSerializeTheCounts() {
        // Origins are expected in ordinal order as camera, native memory, url and blank, with the
        // JSON keys in a fixed order.
        String[] origins = {"camera", "native memory", "url", "blank"};
        for (ImageOrigin origin : ImageOrigin.values())
            assertEquals("{\"status\":\"cancel\",\"origin\":\"" + origins[origin.ordinal()] + "\",\"timeSpent\":5230,\"elementCount\":3,\"clickCount\":7,\"undoCount\":1}",
                    new ImageEditMetricsValues("cancel", origin, 5230, 3, 7, 1).toJSONString());
    }
}
