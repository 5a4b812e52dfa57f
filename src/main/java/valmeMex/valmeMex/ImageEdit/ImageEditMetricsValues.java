package valmeMex.valmeMex.ImageEdit;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

import valmeMex.valmeMex.MetricsLogging.MetricsConstants;
import valmeMex.valmeMex.helpers.Logger;

/**
 * What one image markup session did, handed back by {@link ImageEditActivity} in its result.
 * MetricsLogger reads the values as Strings; the event log gets them as one JSON object.
 */
public class ImageEditMetricsValues implements Serializable {

    /**
     * Fixed so that the serialized form's version check does not change just because the class is
     * recompiled.
     */
    private static final long serialVersionUID = 1L;

    /** MetricsConstants.IMAGE_MARKUP_SAVE_VALUE or IMAGE_MARKUP_CANCEL_VALUE. */
    private final String status;

    /** Where the image came from, as one of the MetricsConstants IMAGE_MARKUP_*_VALUE origins. */
    private final String origin;

    /** Time spent in the editor, in milliseconds. */
    private final long timeSpentMs;

    /** Markup elements that were visible when the editor closed. */
    private final int elementCount;

    /** Presses of the editor's tool, ink colour and undo buttons. */
    private final int clickCount;

    /** Presses of the undo button. */
    private final int undoCount;

    public ImageEditMetricsValues(String status, ImageOrigin imageOrigin, long timeSpentMs,
                                  int elementCount, int clickCount, int undoCount) {
        this.status = status;
        // The origin is stored as its metrics string, so the getters and the JSON need no mapping;
        // a null or unmapped origin stays null.
        this.origin = originValue(imageOrigin);
        this.timeSpentMs = timeSpentMs;
        this.elementCount = elementCount;
        this.clickCount = clickCount;
        this.undoCount = undoCount;
    }

    /**
     * The metrics value of an image origin; null when the origin is unknown.
     */
    private static String originValue(ImageOrigin imageOrigin) {
        // A switch on a null enum throws NullPointerException, so null is handled first.
        if (imageOrigin == null) return null;
        switch (imageOrigin) {
            case CAMERA:
                return MetricsConstants.IMAGE_MARKUP_CAMERA_VALUE;
            case NATIVE_STORAGE:
                return MetricsConstants.IMAGE_MARKUP_NATIVE_MEMORY_VALUE;
            case URL:
                return MetricsConstants.IMAGE_MARKUP_URL_VALUE;
            case BLANK:
                return MetricsConstants.IMAGE_MARKUP_BLANK_VALUE;
            // Any ImageOrigin constant not listed above maps to null, the same as a null origin.
            default:
                return null;
        }
    }

    public String getStatus() {
        return status;
    }

    public String getOrigin() {
        return origin;
    }

    /**
     * Numbers are returned as decimal Strings because MetricsLogger reads every value as a String;
     * for example, 5230 ms gives "5230".
     */
    public String getTimeSpent() {
        return String.valueOf(timeSpentMs);
    }

    public String getElementCount() {
        return String.valueOf(elementCount);
    }

    public String getClickCount() {
        return String.valueOf(clickCount);
    }

    public String getUndoCount() {
        return String.valueOf(undoCount);
    }

    /**
     * The values as a JSON object, for example
     * {"status":"save","origin":"camera","timeSpent":5230,"elementCount":3,"clickCount":7,"undoCount":1}.
     * The counts are numbers; an empty object is returned if the JSON cannot be built.
     */
    public String toJSONString() {
        try {
            JSONObject json = new JSONObject();
            json.put("status", status);
            // org.json removes the key when the value is null, so an unknown origin is left out of
            // the object instead of being written as null.
            json.put("origin", origin);
            json.put("timeSpent", timeSpentMs);
            json.put("elementCount", elementCount);
            json.put("clickCount", clickCount);
            json.put("undoCount", undoCount);
            return json.toString();
        } catch (JSONException e) {
            Logger.logDebugException("failed to create image edit metrics JSON", e);
            // Returning "{}" keeps the result parseable JSON even when building it failed.
            return "{}";
        }
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
