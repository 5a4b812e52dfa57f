package valmeMex.valmeMex.ImageEdit;

import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Turns raw MotionEvents into drawing, shape, drag and pinch callbacks, depending on the state
 * reported by the callbacks.
 */
public class ImageTouchDetector
{
    public interface TouchDetectorCallbacks {
        ImageEditActivity.State getState();
        void onDrawPathUpdate(float canvasX, float canvasY, PathUpdateState state);
        void onShapeStart(float canvasX, float canvasY);
        void onShapeUpdate(float canvasX, float canvasY);
        void onShapeEnd();
        void onImageDrag(float canvasDx, float canvasDy);
        void onImagePinch(TwoFingerEvent pinchStart, TwoFingerEvent pinchEnd);
        void onPointerDown(float actionDownX, float actionDownY);
        void onPointerUp(boolean isQuickTap);
    }

    /**
     * The maximum amount of time in milliseconds that a pointer should be
     * active in order to be considered a "tap" by the application.
     */
    private static final int QUICK_TAP_MAX_DURATION_MS = 200;

    /**
     * The last recorded x position of touch, used to calculate by how much has
     * the x position of a touch move.
     */
    private float lastX = 0;

    /**
     * The last recorded y position of touch, used to calculate by how much has
     * the y position of a touch move.
     */
    private float lastY = 0;

    /**
     * Data related to a two-finger touch.
     */
    public class TwoFingerEvent {
        public float x1;
        public float y1;
        public float x2;
        public float y2;

        public TwoFingerEvent(MotionEvent twoFingerTouchEvent) {
            x1 = twoFingerTouchEvent.getX(0);
            y1 = twoFingerTouchEvent.getY(0);
            x2 = twoFingerTouchEvent.getX(1);
            y2 = twoFingerTouchEvent.getY(1);
        }

        public float getDistance() {
            // Straight-line distance between the two fingers. Example: points (0,0) and (3,4) give
            // 5.
            return (float)Math.sqrt(Math.pow(x2-x1, 2) + Math.pow(y2-y1, 2));
        }
    }

    /**
     * The last recorded two finger event, compared with the next one to
     * calculate pinch transformations.
     */
    private TwoFingerEvent lastTwoFinger = null;

    /**
     * State variable that tracks whether the current action that was triggered
     * by the user originated from an overlay/UI element, and not from part of the
     * canvas.
     *
     * This is used to disregard successive UI events if they are initiated from
     * the UI (like pressing a button)
     */
    private boolean overlayUiOrigin = false;

    /**
     * List of zones that are defined as parts of the screen that cover
     * overlay UI elements like button bars.
     *
     * Actions originated in those zones should not be distributed to any
     * canvas modification methods.
     */
    private ArrayList<RectF> overlayUiZone;

    /**
     * Counter to allow for tracking of multiple pointer events, in order to
     * distinguish when a double gesture is trying to be made.
     */
    private int pointerCount = 0;

    /**
     * Interface to trigger callbacks back to the input listener.
     */
    private final TouchDetectorCallbacks callbacks;

    public ImageTouchDetector(TouchDetectorCallbacks callback) {
        callbacks = callback;
    }

    /**
     * Sets overlay UI zone area rectangles used to determine which touch
     * events should be ignored because they start on overlay UI controls.
     *
     * @param overlayUiZone The zones of the screen covered by overlay UI
     *                      controls.
     */
    public void setOverlayUiZone(ArrayList<RectF> overlayUiZone) {
        this.overlayUiZone = overlayUiZone;
    }

    /**
     * Handler for all new TouchEvents received by the View's onTouch method..
     *
     * @param motionEvent The MotionEvent that includes all the information
     *                    about the recorded initiated input event.
     */
    public void onNewEvent(MotionEvent motionEvent) {
        // Preprocess UI zone event. Keep disregarding events if the last ones were
        // event that originated inside of an overlay UI zone.
        if (isOverlayUiZone(motionEvent)) return;

        switch (callbacks.getState()) {
            case ZOOMING:
            case MANIPULATING_ELEMENT:
                handleZoomingEvent(motionEvent);
                break;
            case DRAWING:
                handleDrawingEvent(motionEvent);
                break;
            case DRAWING_OVAL:
            case DRAWING_RECT:
            case DRAWING_ARROW:
                handleShapeDrawingEvent(motionEvent);
                break;
        }
    }

    /**
     * Check to see if the event received originated in a UI zone, or if it
     * overlaps with previous events that did.
     *
     * @param motionEvent The MotionEvent that includes all the information
     *                    about the recorded initiated input event.
     * @return true if the current event originated in a UI zone, or if there
     * was a previous event that did.
     */
    private boolean isOverlayUiZone(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts clear, also after one that was cancelled instead of ended.
                overlayUiOrigin = false;
                // setOverlayUiZone must be called before the first touch, or this dereferences
                // null.
                for (RectF uiZone : overlayUiZone) {
                    if (uiZone.contains(motionEvent.getX(), motionEvent.getY())) {
                        overlayUiOrigin = true;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (overlayUiOrigin) {
                    overlayUiOrigin = false;
                    return true;
                }
        }
        // For other actions the flag set on DOWN is returned, so MOVE and POINTER events of that
        // gesture are dropped too.
        return overlayUiOrigin;
    }

    /**
     * Method that defines the logic of responding to touch events when in
     * "zooming" mode.
     *
     * @param motionEvent The MotionEvent that includes all the information
     *                    about the recorded initiated input event.
     */
    private void handleZoomingEvent(MotionEvent motionEvent) {
        boolean isQuickTap;
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture always starts as a single-finger drag, whatever the previous one
                // was.
                pointerCount = 1;
                lastX = motionEvent.getX();
                lastY = motionEvent.getY();
                callbacks.onPointerDown(lastX, lastY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Handle dragging with a single finger
                if (pointerCount == 1) {
                    float dx = motionEvent.getX() - lastX;
                    float dy = motionEvent.getY() - lastY;
                    callbacks.onImageDrag(dx, dy);

                    lastX = motionEvent.getX();
                    lastY = motionEvent.getY();
                }
                // Handle pinch zooming
                else if (pointerCount == 2 && motionEvent.getPointerCount() == 2) {
                    TwoFingerEvent twoFingerEvent = new TwoFingerEvent(motionEvent);
                    // lastTwoFinger is set whenever pointerCount reaches 2, so the pair is never
                    // empty on the first pinch move.
                    callbacks.onImagePinch(lastTwoFinger, twoFingerEvent);
                    lastTwoFinger = twoFingerEvent;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Resets count for two-finger pinch gestures:
                pointerCount = 0;
                long touchDuration = motionEvent.getEventTime() - motionEvent.getDownTime();
                // Example: a touch held for 150 ms counts as a tap; one held for 200 ms does not.
                isQuickTap = touchDuration < QUICK_TAP_MAX_DURATION_MS;

                callbacks.onPointerUp(isQuickTap);
                break;
            // Activate two-finger pinch zooming:
            case MotionEvent.ACTION_POINTER_DOWN:
                int currentPointerCount = motionEvent.getPointerCount();
                // Max keeps the highest finger count seen. With a third finger, pointerCount stays
                // at 3, and pinching stops for the rest of the gesture.
                pointerCount = Math.max(pointerCount, currentPointerCount);
                if (pointerCount == 2)
                    lastTwoFinger = new TwoFingerEvent(motionEvent);
                else
                    lastTwoFinger = null;
                break;
        }
    }

    /**
     * Method that defines the logic of responding to touch events when in
     * "drawing" mode.
     *
     * @param motionEvent The MotionEvent that includes all the information
     *                    about the recorded initiated input event.
     */
    private void handleDrawingEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                callbacks.onDrawPathUpdate(
                        motionEvent.getX(), motionEvent.getY(), PathUpdateState.NEW);
                break;
            case MotionEvent.ACTION_MOVE:
                callbacks.onDrawPathUpdate(
                        motionEvent.getX(), motionEvent.getY(), PathUpdateState.UPDATE);
                break;
            case MotionEvent.ACTION_UP:
                callbacks.onDrawPathUpdate(
                        motionEvent.getX(), motionEvent.getY(), PathUpdateState.LAST);
                break;
        }
    }

    /**
     * Method that defines the logic of responding to touch events when in
     * "drawing shape" mode.
     *
     * @param motionEvent The MotionEvent that includes all the information
     *                    about the recorded initiated input event.
     */
    private void handleShapeDrawingEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                callbacks.onShapeStart(motionEvent.getX(), motionEvent.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                callbacks.onShapeUpdate(motionEvent.getX(), motionEvent.getY());
                break;
            case MotionEvent.ACTION_UP:
                callbacks.onShapeEnd();
                break;
        }
    }
}
