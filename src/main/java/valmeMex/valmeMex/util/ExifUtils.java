package valmeMex.valmeMex.util;

import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

/**
 * Reads a photo's EXIF, adjusts it to the copy that PhotoStorage writes (new size, pixels already
 * rotated) and writes it into that copy. The copy is re-encoded by BitmapUtil, which drops the
 * metadata, so the attributes are kept in memory in between.
 */
public final class ExifUtils {

    /** The tags carried over from a photo to its copy. */
    private static final String[] KEPT_TAGS = {
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_IMAGE_WIDTH,
            ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_PIXEL_X_DIMENSION,
            ExifInterface.TAG_PIXEL_Y_DIMENSION,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_OFFSET_TIME,
            ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
            ExifInterface.TAG_OFFSET_TIME_DIGITIZED,
            ExifInterface.TAG_SUBSEC_TIME,
            ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
            ExifInterface.TAG_SUBSEC_TIME_DIGITIZED,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_SOFTWARE,
            ExifInterface.TAG_IMAGE_DESCRIPTION,
            ExifInterface.TAG_ARTIST,
            ExifInterface.TAG_COPYRIGHT,
            ExifInterface.TAG_USER_COMMENT,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_APERTURE_VALUE,
            ExifInterface.TAG_SHUTTER_SPEED_VALUE,
            ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
            ExifInterface.TAG_METERING_MODE,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_DIGITAL_ZOOM_RATIO,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD
    };

    /**
     * Static helpers only; no instances.
     */
    private ExifUtils() {}

    /**
     * The EXIF attributes of one photo. Empty when the photo could not be read, in which case the
     * orientation is normal and nothing is written back.
     */
    public static final class Exif {
        /**
         * Insertion order follows KEPT_TAGS, and attributes are written back in that order.
         */
        private final Map<String, String> attributes = new LinkedHashMap<>();

        /**
         * No attributes: orientation reads as normal and addExifToFile leaves the file untouched.
         */
        private Exif() {}

        private Exif(ExifInterface exifInterface) {
            for (String tag : KEPT_TAGS) {
                // Tags absent from the photo are left out rather than stored as null.
                String value = exifInterface.getAttribute(tag);
                if (value != null) {
                    attributes.put(tag, value);
                }
            }
        }

        private String get(String tag) {
            return attributes.get(tag);
        }

        private void set(String tag, String value) {
            // A null value removes the tag, so swapping with an absent tag moves the absence
            // instead of storing null.
            if (value == null) {
                attributes.remove(tag);
            } else {
                attributes.put(tag, value);
            }
        }
    }

    /**
     * Reads the EXIF of a file path; a "content://" string is read through the content resolver.
     */
    public static Exif getExif(String path) {
        if (path == null) {
            return new Exif();
        }
        // The path constructor reads files only, so content strings take the Uri route.
        if (path.startsWith("content://")) {
            return getExif(Uri.parse(path));
        }
        try {
            return new Exif(new ExifInterface(path));
        } catch (IOException e) {
            Logger.logDebugException("ExifUtils: failed to read exif of " + path, e);
            return new Exif();
        }
    }

    /**
     * Reads the EXIF of the stream that the content resolver opens for the Uri.
     */
    public static Exif getExif(Uri uri) {
        // A missing or unreadable Uri throws FileNotFoundException, an IOException, and ends in an
        // empty Exif.
        try (InputStream inputStream = AppSheetApplication.getContext().getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                Logger.logDebug("ExifUtils: no stream for " + uri);
                return new Exif();
            }
            return new Exif(new ExifInterface(inputStream));
        } catch (IOException e) {
            Logger.logDebugException("ExifUtils: failed to read exif of " + uri, e);
            return new Exif();
        }
    }

    /**
     * The EXIF orientation value (ExifInterface.ORIENTATION_*), ORIENTATION_NORMAL when absent or
     * unreadable.
     */
    public static int getOrientation(Exif exif) {
        String orientation = exif.get(ExifInterface.TAG_ORIENTATION);
        if (orientation == null) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        try {
            // Surrounding spaces are tolerated; any other text falls back to normal. Numbers
            // outside the ORIENTATION_* range are returned unchanged.
            return Integer.parseInt(orientation.trim());
        } catch (NumberFormatException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Records the size of the resized pixels.
     */
    public static void setExifDimensions(Exif exif, int width, int height) {
        // Both pairs are written, so readers of either see the same size. This replaces all four
        // values, including any swap made earlier by resetExifOrientationIfNeeded.
        exif.set(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
        exif.set(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
        exif.set(ExifInterface.TAG_PIXEL_X_DIMENSION, String.valueOf(width));
        exif.set(ExifInterface.TAG_PIXEL_Y_DIMENSION, String.valueOf(height));
    }

    /**
     * After BitmapUtil rotated the pixels for orientation 3, 6 or 8, marks the photo as upright so
     * viewers don't rotate it again; for 6 and 8 the recorded width and height swap as well.
     * Other values (mirrored ones) are left as they are, since their pixels were not changed.
     */
    public static void resetExifOrientationIfNeeded(Exif exif) {
        int orientation = getOrientation(exif);
        // Example: 4000 x 3000 with orientation 6 becomes 3000 x 4000 with orientation 1. The swap
        // acts on whatever sizes are stored at the time.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            swap(exif, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_IMAGE_LENGTH);
            swap(exif, ExifInterface.TAG_PIXEL_X_DIMENSION, ExifInterface.TAG_PIXEL_Y_DIMENSION);
        } else if (orientation != ExifInterface.ORIENTATION_ROTATE_180) {
            return;
        }
        exif.set(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
    }

    private static void swap(Exif exif, String firstTag, String secondTag) {
        String first = exif.get(firstTag);
        exif.set(firstTag, exif.get(secondTag));
        exif.set(secondTag, first);
    }

    /**
     * Writes the attributes into the file (a JPEG). A failure is logged: the photo itself stays as
     * it is.
     */
    public static void addExifToFile(File file, Exif exif) {
        // Nothing was read, so there is nothing to write and the file is not opened.
        if (exif.attributes.isEmpty()) {
            return;
        }
        try {
            ExifInterface target = new ExifInterface(file.getAbsolutePath());
            for (Map.Entry<String, String> attribute : exif.attributes.entrySet()) {
                target.setAttribute(attribute.getKey(), attribute.getValue());
            }
            // Rewrites the file in place. Values are strings that ExifInterface converts to each
            // tag's format.
            target.saveAttributes();
        } catch (IOException e) {
            Logger.logDebugException("ExifUtils: failed to write exif to " + file.getAbsolutePath(), e);
        }
    }
}
