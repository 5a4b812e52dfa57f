package valmeMex.valmeMex.ImageEdit;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.MetricsLogging.MetricsConstants;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.ExifUtils;
import valmeMex.valmeMex.util.SharedPrefUtils;
import valmeMex.valmeMex.util.Util;

/**
 * Lets the user draw markup (free strokes, arrows, rectangles, ovals and text) over an image, and
 * writes the marked up image back over the file it came from.
 * <p>
 * Extras: photo_path_key (a file path or a content Uri string; the result is written there),
 * image_origin_key ({@link ImageOrigin}) and localizations_dictionary_key (the dialog and button
 * texts, keyed by their R.string ids). Done returns RESULT_OK, Cancel or back RESULT_CANCELED;
 * both results carry photo_path_key, image_origin_key and metrics_values_key
 * ({@link ImageEditMetricsValues}).
 */
public class ImageEditActivity extends ComponentActivity
        implements ImageTouchDetector.TouchDetectorCallbacks {

    /**
     * What a touch on the image does: the tool that is chosen.
     */
    public enum State {
        /** Drag pans the image, pinch zooms it; a tap on a text edits it. */
        ZOOMING,
        /** As ZOOMING, but a drag that starts on an element moves that element. */
        MANIPULATING_ELEMENT,
        /** Free drawing. */
        DRAWING,
        DRAWING_OVAL,
        DRAWING_RECT,
        DRAWING_ARROW
    }

    public static final String PHOTO_PATH_KEY = "photo_path_key";
    public static final String IMAGE_ORIGIN_KEY = "image_origin_key";
    public static final String LOCALIZATIONS_DICTIONARY_KEY = "localizations_dictionary_key";
    public static final String METRICS_VALUES_KEY = "metrics_values_key";

    /** Size of the white image that a BLANK edit starts from. */
    static final int BLANK_IMAGE_WIDTH = 1080;
    static final int BLANK_IMAGE_HEIGHT = 1440;

    private static final int JPEG_QUALITY = 90;

    /** Size of new text on screen at the initial zoom. */
    private static final float TEXT_SIZE_SP = 24;

    private static final String SAVED_STATE = "image_edit_state";
    private static final String SAVED_START_TIME = "image_edit_start_time";
    private static final String SAVED_CLICK_COUNT = "image_edit_click_count";
    private static final String SAVED_UNDO_COUNT = "image_edit_undo_count";

    private String photoPath;
    private ImageOrigin imageOrigin;
    private HashMap<Integer, String> localizations;

    private ImageEditViewModel viewModel;
    private ImageEditView imageEditView;
    private Bitmap backgroundBitmap;
    private InkColorButtonBar inkColorButtonBar;
    private ImageTouchDetector touchDetector;

    /** Screen zones of the button bars, in the coordinates of the ImageEditView. */
    private final ArrayList<RectF> overlayUiZone = new ArrayList<>();

    /** The tool buttons and the state each one chooses. */
    private final Map<View, State> toolButtons = new LinkedHashMap<>();

    private State state = State.DRAWING;

    /** The rectangle, oval or arrow being drawn, until the finger is lifted. */
    private MarkupElement currentShape;

    /** The element being moved in MANIPULATING_ELEMENT, until the finger is lifted. */
    private MarkupElement manipulatedElement;

    private float pointerDownX;
    private float pointerDownY;

    /** Zoom of the view since it was created, mirroring the zooms that ImageEditView accepted. */
    private float currentZoom = 1f;

    private int currentInkColor = Color.RED;

    /** False while the saved ink is selected at start, so that selection is not counted. */
    private boolean isInkBarReady = false;

    private long startTime;
    private int clickCount = 0;
    private int undoCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        photoPath = intent.getStringExtra(PHOTO_PATH_KEY);
        // imageOrigin may be null when the extra is absent. It is only compared with BLANK and
        // passed back in the result.
        imageOrigin = Util.getSerializable(intent, IMAGE_ORIGIN_KEY, ImageOrigin.class);
        @SuppressWarnings("unchecked")
        HashMap<Integer, String> passedLocalizations =
                Util.getSerializable(intent, LOCALIZATIONS_DICTIONARY_KEY, HashMap.class);
        // With no dictionary, getLocalizedString falls back to the app's own strings.
        localizations = passedLocalizations != null ? passedLocalizations : new HashMap<>();

        startTime = SystemClock.elapsedRealtime();
        if (savedInstanceState != null) {
            // The state is saved by name. Renaming a constant makes valueOf throw for a state
            // saved under the old name.
            state = State.valueOf(savedInstanceState.getString(SAVED_STATE, state.name()));
            // elapsedRealtime keeps counting across a recreation, so the restored start time keeps
            // the edit's duration whole.
            startTime = savedInstanceState.getLong(SAVED_START_TIME, startTime);
            clickCount = savedInstanceState.getInt(SAVED_CLICK_COUNT);
            undoCount = savedInstanceState.getInt(SAVED_UNDO_COUNT);
        }

        // The markup lives in the ViewModel, so it survives the recreation of this activity.
        viewModel = new ViewModelProvider(this).get(ImageEditViewModel.class);

        // A BLANK edit starts from a white image; after a recreation the file already holds it.
        if (imageOrigin == ImageOrigin.BLANK && savedInstanceState == null)
            writeBlankImage(photoPath);

        backgroundBitmap = loadImage(photoPath);
        if (backgroundBitmap == null) {
            Logger.logDebug("ImageEditActivity: failed to open image " + photoPath);
            Toaster.displayToast("Failed to open the image for editing");
            // This finishes before setContentView, so imageEditView stays null; onDestroy checks
            // for that.
            finishWithResult(RESULT_CANCELED, MetricsConstants.IMAGE_MARKUP_CANCEL_VALUE);
            return;
        }

        setContentView(R.layout.activity_image_edit);

        imageEditView = findViewById(R.id.image_edit_view);
        imageEditView.setViewModel(viewModel);
        // Must come before the first layout, which fits the bitmap into the view.
        imageEditView.setBackgroundBitmap(backgroundBitmap);

        touchDetector = new ImageTouchDetector(this);
        touchDetector.setOverlayUiZone(overlayUiZone);
        imageEditView.setOnTouchListener((view, motionEvent) -> {
            touchDetector.onNewEvent(motionEvent);
            // Returning true consumes every touch, so the detector receives the whole gesture.
            return true;
        });
        // The zones follow the bars whenever the layout changes (rotation, window size).
        findViewById(android.R.id.content).getViewTreeObserver()
                .addOnGlobalLayoutListener(this::updateOverlayUiZone);

        setUpInkColorButtonBar();
        setUpButtons();
        // This applies the restored tool to the button selection. It must follow setUpButtons,
        // which fills toolButtons.
        setState(state);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onCloseRequested();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_STATE, state.name());
        outState.putLong(SAVED_START_TIME, startTime);
        outState.putInt(SAVED_CLICK_COUNT, clickCount);
        outState.putInt(SAVED_UNDO_COUNT, undoCount);
    }

    @Override
    protected void onDestroy() {
        // The next view fits the same markup to its own size: bring the elements back to bitmap
        // coordinates while this view's matrices are still known.
        if (isChangingConfigurations() && imageEditView != null)
            imageEditView.onViewBeingRecreated();
        super.onDestroy();
    }

    private void setUpInkColorButtonBar() {
        inkColorButtonBar = findViewById(R.id.image_edit_ink_bar);
        inkColorButtonBar.setOnColorChangeListener(this::onInkColorChange);
        inkColorButtonBar.selectButton(SharedPrefUtils.getInstance().getImageEditSelectedInk());
        // Set only after the saved ink is selected, so that selection is not counted as a click.
        isInkBarReady = true;
    }

    private void onInkColorChange(int newColor) {
        currentInkColor = newColor;
        imageEditView.setPaintColor(newColor);
        // The bar tells the colour before it marks the pressed button, so the index is found by
        // the colour.
        for (int i = 0; i < inkColorButtonBar.getChildCount(); i++) {
            InkColorSelectionButton button = (InkColorSelectionButton) inkColorButtonBar.getChildAt(i);
            if (button.getColor() == newColor) {
                // The button index is stored, not the colour.
                SharedPrefUtils.getInstance().setImageEditSelectedInk(i);
                break;
            }
        }
        if (isInkBarReady) clickCount++;
    }

    private void setUpButtons() {
        addToolButton(R.id.image_edit_draw_button, State.DRAWING);
        addToolButton(R.id.image_edit_arrow_button, State.DRAWING_ARROW);
        addToolButton(R.id.image_edit_rect_button, State.DRAWING_RECT);
        addToolButton(R.id.image_edit_oval_button, State.DRAWING_OVAL);
        addToolButton(R.id.image_edit_zoom_button, State.ZOOMING);

        // Text asks for the words at once and puts them in the middle of the view; the text tool
        // then lets elements be moved into place.
        View textButton = findViewById(R.id.image_edit_text_button);
        // Added to toolButtons so it shows as selected. Its click is wired separately because it
        // also opens the text dialog.
        toolButtons.put(textButton, State.MANIPULATING_ELEMENT);
        textButton.setOnClickListener(view -> {
            clickCount++;
            setState(State.MANIPULATING_ELEMENT);
            showTextDialog(null);
        });

        findViewById(R.id.image_edit_undo_button).setOnClickListener(view -> {
            clickCount++;
            undoCount++;
            imageEditView.removeLastElement();
        });

        Button doneButton = findViewById(R.id.image_edit_done_button);
        doneButton.setText(getLocalizedString(R.string.image_edit_done_button));
        doneButton.setOnClickListener(view -> saveAndFinish());

        Button cancelButton = findViewById(R.id.image_edit_cancel_button);
        cancelButton.setText(getLocalizedString(R.string.cancel));
        cancelButton.setOnClickListener(view -> onCloseRequested());
    }

    private void addToolButton(int buttonId, State buttonState) {
        View button = findViewById(buttonId);
        toolButtons.put(button, buttonState);
        button.setOnClickListener(view -> {
            clickCount++;
            setState(buttonState);
        });
    }

    private void setState(State newState) {
        state = newState;
        for (Map.Entry<View, State> toolButton : toolButtons.entrySet())
            toolButton.getKey().setSelected(toolButton.getValue() == newState);
    }

    /**
     * The text the page gave for a string id, or the app's own text.
     */
    private String getLocalizedString(int stringId) {
        String text = localizations.get(stringId);
        return text != null ? text : getString(stringId);
    }

    /**
     * Records where the button bars are, in the coordinates of the touches that the
     * ImageEditView receives, so touches that start on a bar are not taken as markup.
     */
    private void updateOverlayUiZone() {
        int[] viewLocation = new int[2];
        imageEditView.getLocationInWindow(viewLocation);

        overlayUiZone.clear();
        int[] barIds = {R.id.image_edit_top_bar, R.id.image_edit_ink_bar, R.id.image_edit_tool_bar};
        for (int barId : barIds) {
            View bar = findViewById(barId);
            int[] barLocation = new int[2];
            bar.getLocationInWindow(barLocation);
            // Subtracting the view's window position turns window coordinates into view
            // coordinates. For example, a bar at window y 1700 over a view at y 200 gives top
            // 1500.
            float left = barLocation[0] - viewLocation[0];
            float top = barLocation[1] - viewLocation[1];
            overlayUiZone.add(new RectF(left, top, left + bar.getWidth(), top + bar.getHeight()));
        }
    }

    // ---- TouchDetectorCallbacks ----

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void onDrawPathUpdate(float canvasX, float canvasY, PathUpdateState pathUpdateState) {
        imageEditView.onFreeDrawPathUpdate(canvasX, canvasY, pathUpdateState);
        // The view redraws itself on UPDATE only.
        if (pathUpdateState != PathUpdateState.UPDATE) imageEditView.invalidate();
    }

    @Override
    public void onShapeStart(float canvasX, float canvasY) {
        switch (state) {
            case DRAWING_RECT:
                currentShape = imageEditView.drawRect(canvasX, canvasY);
                break;
            case DRAWING_OVAL:
                currentShape = imageEditView.drawOval(canvasX, canvasY);
                break;
            case DRAWING_ARROW:
                currentShape = imageEditView.drawArrow(canvasX, canvasY);
                break;
            default:
                // Other tools start no shape, and nothing is redrawn.
                return;
        }
        imageEditView.invalidate();
    }

    @Override
    public void onShapeUpdate(float canvasX, float canvasY) {
        if (currentShape == null) return;
        currentShape.update(canvasX, canvasY);
        imageEditView.invalidate();
    }

    @Override
    public void onShapeEnd() {
        if (currentShape == null) return;
        currentShape.isFinal = true;
        // A shape that shows nothing (an arrow too short to draw) is dropped, so undo never
        // removes something invisible.
        ArrayList<MarkupElement> markupElements = viewModel.getMarkupElements();
        // The shape is removed only while it is still the last element, so undo never removes
        // something the user can't see.
        if (currentShape.isEmpty() && !markupElements.isEmpty()
                && markupElements.get(markupElements.size() - 1) == currentShape)
            viewModel.removeLastMarkupElement();
        currentShape = null;
        imageEditView.invalidate();
    }

    @Override
    public void onImageDrag(float canvasDx, float canvasDy) {
        if (manipulatedElement != null) {
            Matrix translation = new Matrix();
            translation.setTranslate(canvasDx, canvasDy);
            manipulatedElement.transform(translation);
            imageEditView.invalidate();
        } else {
            imageEditView.drag(canvasDx, canvasDy);
        }
    }

    @Override
    public void onImagePinch(ImageTouchDetector.TwoFingerEvent pinchStart,
                             ImageTouchDetector.TwoFingerEvent pinchEnd) {
        if (pinchStart == null || pinchEnd == null) return;
        float startDistance = pinchStart.getDistance();
        // Two fingers starting at one point would make the scale infinite.
        if (startDistance == 0) return;

        // For example, fingers 200 px apart that end 300 px apart give a scale of 1.5, pivoting on
        // the midpoint of their end positions.
        float scale = pinchEnd.getDistance() / startDistance;
        float pivotX = (pinchEnd.x1 + pinchEnd.x2) / 2f;
        float pivotY = (pinchEnd.y1 + pinchEnd.y2) / 2f;
        if (imageEditView.scale(scale, pivotX, pivotY))
            currentZoom *= scale;
    }

    @Override
    public void onPointerDown(float actionDownX, float actionDownY) {
        pointerDownX = actionDownX;
        pointerDownY = actionDownY;
        // An element is picked only with the text tool. In every other state a drag pans the
        // image.
        manipulatedElement = state == State.MANIPULATING_ELEMENT
                ? imageEditView.getElementInPoint(actionDownX, actionDownY) : null;
    }

    @Override
    public void onPointerUp(boolean isQuickTap) {
        // Cleared on every lift, so the next drag pans unless its own touch lands on an element.
        manipulatedElement = null;
        if (!isQuickTap) return;

        // The hit test uses the touch-down point, not the lift point.
        MarkupElement tappedElement = imageEditView.getElementInPoint(pointerDownX, pointerDownY);
        if (tappedElement instanceof TextElement)
            showTextDialog((TextElement) tappedElement);
    }

    // ---- text ----

    /**
     * Asks for a text. A new text goes to the middle of the view; an existing one is rewritten
     * in the current ink.
     *
     * @param textElement the text to edit, or null for a new text.
     */
    private void showTextDialog(@Nullable TextElement textElement) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        if (textElement != null) {
            input.setText(textElement.getText());
            input.setSelection(input.getText().length());
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.image_edit_text_dialog_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String text = input.getText().toString();
                    if (textElement != null) {
                        // An existing text is rewritten even when the new text is empty. An empty
                        // new text is never added.
                        textElement.updateText(text, currentInkColor, getTextSize());
                    } else if (!text.isEmpty()) {
                        // The middle of the view, in view coordinates.
                        imageEditView.drawText(text, imageEditView.getWidth() / 2f,
                                imageEditView.getHeight() / 2f, getTextSize());
                    }
                    imageEditView.invalidate();
                })
                .setNegativeButton(getLocalizedString(R.string.cancel), null)
                .show();
    }

    /**
     * Text size in view pixels; it grows with the zoom, as the stroke width does, so all markup
     * keeps one size on the image.
     */
    private float getTextSize() {
        // For example, 24 sp at a scaled density of 2 is 48 px, and at zoom 2 it becomes 96 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()) * currentZoom;
    }

    // ---- closing ----

    /**
     * Cancel or back: leaves at once when nothing was drawn, otherwise asks first.
     */
    private void onCloseRequested() {
        if (!imageEditView.hasMarkupElements()) {
            finishWithResult(RESULT_CANCELED, MetricsConstants.IMAGE_MARKUP_CANCEL_VALUE);
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(getLocalizedString(R.string.image_edit_close_dialog_title))
                .setPositiveButton(getLocalizedString(R.string.image_edit_close_dialog_ok_button),
                        (dialog, which) -> finishWithResult(RESULT_CANCELED,
                                MetricsConstants.IMAGE_MARKUP_CANCEL_VALUE))
                .setNegativeButton(getLocalizedString(R.string.cancel), null)
                .show();
    }

    /**
     * Draws the markup, mapped back to bitmap coordinates, onto the image and writes it as a
     * JPEG over the file it came from.
     */
    private void saveAndFinish() {
        try {
            // Canvas needs a mutable bitmap, so an immutable one is drawn on a mutable ARGB_8888
            // copy.
            Bitmap output = backgroundBitmap.isMutable()
                    ? backgroundBitmap : backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // These elements are in bitmap coordinates, not view coordinates.
            drawElements(output, imageEditView.getElementsForSaving());
            writeJpeg(output, photoPath);
        } catch (IOException e) {
            Logger.logDebugException("Failed to save the edited image", e);
            Toaster.displayToast("Failed to save the edited image");
            finishWithResult(RESULT_CANCELED, MetricsConstants.IMAGE_MARKUP_CANCEL_VALUE);
            return;
        }
        finishWithResult(RESULT_OK, MetricsConstants.IMAGE_MARKUP_SAVE_VALUE);
    }

    /**
     * Draws the elements that show something onto the bitmap.
     *
     * @param bitmap a mutable bitmap.
     * @param markupElements elements in the bitmap's coordinates.
     */
    static void drawElements(Bitmap bitmap, ArrayList<MarkupElement> markupElements) {
        Canvas canvas = new Canvas(bitmap);
        for (MarkupElement markupElement : markupElements)
            if (!markupElement.isEmpty())
                markupElement.drawOnCanvas(canvas);
    }

    private void finishWithResult(int resultCode, String status) {
        int elementCount = 0;
        for (MarkupElement markupElement : viewModel.getMarkupElements())
            if (!markupElement.isEmpty()) elementCount++;

        ImageEditMetricsValues metricsValues = new ImageEditMetricsValues(status, imageOrigin,
                SystemClock.elapsedRealtime() - startTime, elementCount, clickCount, undoCount);

        Intent result = new Intent();
        result.putExtra(PHOTO_PATH_KEY, photoPath);
        result.putExtra(IMAGE_ORIGIN_KEY, imageOrigin);
        result.putExtra(METRICS_VALUES_KEY, metricsValues);
        setResult(resultCode, result);
        finish();
    }

    // ---- image file ----

    /**
     * Decodes the image upright (its EXIF orientation applied) and mutable; null if it cannot be
     * read.
     */
    private static Bitmap loadImage(String pathOrUri) {
        if (pathOrUri == null) return null;
        // The EXIF rotation is applied to the pixels, so the saved JPEG is upright without EXIF.
        int orientation = ExifUtils.getOrientation(ExifUtils.getExif(pathOrUri));
        return BitmapUtil.rotateBitmapToCorrectOrientation(pathOrUri, orientation, true);
    }

    private static void writeBlankImage(String path) {
        Bitmap blank = Bitmap.createBitmap(BLANK_IMAGE_WIDTH, BLANK_IMAGE_HEIGHT,
                Bitmap.Config.RGB_565);
        blank.eraseColor(Color.WHITE);
        try {
            writeJpeg(blank, path);
        } catch (IOException e) {
            Logger.logDebugException("Failed to write the blank image", e);
        } finally {
            // Recycled in finally, even when writing fails, since this bitmap is never shown.
            blank.recycle();
        }
    }

    /**
     * Writes the bitmap as a JPEG to a file path or a content Uri string. The upright pixels are
     * written without EXIF, so no viewer rotates them again.
     */
    private static void writeJpeg(Bitmap bitmap, String pathOrUri) throws IOException {
        try (OutputStream outputStream = openOutputStream(pathOrUri)) {
            // compress returns false when it cannot encode. Throwing makes saveAndFinish finish
            // cancelled.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream))
                throw new IOException("Failed to encode the image");
        }
    }

    private static OutputStream openOutputStream(String pathOrUri) throws IOException {
        // Content Uri strings go through the ContentResolver. Mode "wt" truncates, so a shorter
        // JPEG leaves no old bytes behind.
        if (pathOrUri.startsWith("content://")) {
            OutputStream outputStream = AppSheetApplication.getContext().getContentResolver()
                    .openOutputStream(Uri.parse(pathOrUri), "wt");
            if (outputStream == null) throw new IOException("No output stream for " + pathOrUri);
            return outputStream;
        }
        // FileOutputStream truncates an existing file before writing.
        return new FileOutputStream(pathOrUri);
    }
}
