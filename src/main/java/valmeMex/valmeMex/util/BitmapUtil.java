/*
 * Loads images as bitmaps, rotates them by an EXIF orientation code, shrinks them to a width limit
 * or exact thumbnail size, and encodes them as JPEG files or base64 data URLs. The rotation
 * methods read from a file path and fall back to a content URI; the write method then overwrites
 * the same path. The static methods share no state, but some recycle the bitmap they are given, so
 * callers must not reuse it.
 */
package valmeMex.valmeMex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

public final class BitmapUtil {

    /**
     * Sentinel for loadResizedBitmap's maxWidth meaning "keep the decoded width and do not scale".
     */
    public static final int FULL_BITMAP_WIDTH = -1;

    private BitmapUtil() {}

    /**
     * Replaces the image at bitmapPath with a rotated copy, so bitmapPath must be a writable file
     * path even though the reader also accepts content URIs.
     */
    public static void rotateToCorrectOrientationAndWriteToFile(String bitmapPath, int orientation) throws Exception {
        Bitmap orientedBitmap = rotateBitmapToCorrectOrientation(bitmapPath, orientation, false);
        // Decoding failed from both the path and the content URI; the file is left untouched.
        if(orientedBitmap == null){
            throw new Exception("Failed to decode file");
        }
        FileOutputStream fileOutputStream = new FileOutputStream(bitmapPath);
        // Re-encodes as JPEG at quality 90 whatever the original format was.
        orientedBitmap.compress(Bitmap.CompressFormat.JPEG , 90, fileOutputStream);
        fileOutputStream.close();
    }


    /**
     * Decodes from a file path first, then treats the same string as a content URI; returns null
     * if neither decodes.
     */
    public static Bitmap rotateBitmapToCorrectOrientation(String bitmapPathOrContentUrl, int orientation, boolean isMutable){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel and drops alpha, so transparent images lose their
        // transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap originalBitmap = BitmapFactory.decodeFile(bitmapPathOrContentUrl, options);
        if (originalBitmap == null) {
            // try to decode bitmap from content uri
            try (InputStream inputStream = AppSheetApplication.getContext().getContentResolver().openInputStream(Uri.parse(bitmapPathOrContentUrl))) {
                originalBitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(originalBitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Only the three rotation codes change the matrix; normal, undefined and mirrored codes
        // leave it as identity, so the image is only copied.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                break;
        }
        Bitmap orientedBitmap = Bitmap.createBitmap(originalBitmap.copy(originalBitmap.getConfig(), isMutable), 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, false);
        // The decoded original is recycled; only the rotated bitmap remains usable.
        originalBitmap.recycle();
        return orientedBitmap;
    }

    /**
     * Recycles the given bitmap after compressing it. Base64.DEFAULT inserts line breaks into the
     * encoded text.
     */
    public static String bitmapToBase64(Bitmap thumbnailBitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] byteArray = baos.toByteArray();
        thumbnailBitmap.recycle();
        return "data:image/jpeg;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Rounds to the nearer power of two, and ties go up: 3 gives 4 and 5 gives 4. Values at or
     * below 1, including negative ones, give 1, and any value above 1024 gives 2048.
     */
    private static int getNearestPowerOfTwo(double number) {
        if (number <= 1) {
            return 1;
        }
        int lowValue = 1;
        int highValue = 2;
        for (int i = 0; i < 10; i++) {
            if (number >= lowValue && number <= highValue) {
                if (Math.abs(lowValue - number) < Math.abs(highValue - number)) {
                    return lowValue;
                } else {
                    return highValue;
                }
            }
            lowValue *= 2;
            highValue *= 2;
        }
        return highValue;
    }

    /**
     * Reads the whole stream into memory, decodes only the dimensions, then decodes again with a
     * power-of-two sample size. Example: a 4000x3000 image with maxWidth 1000 gives factor 0.25,
     * sample size 4, and a result scaled to 1000x750.
     */
    public static Bitmap loadResizedBitmap(InputStream inputStream, int maxWidth) throws IOException {
        byte[] imageBytes = IOUtils.toByteArray(inputStream);
        BitmapFactory.Options inOptions = new BitmapFactory.Options();
        inOptions.inJustDecodeBounds = true;
        inOptions.inScaled = false;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, inOptions);

        int dimensionY = inOptions.outHeight;
        int dimensionX = inOptions.outWidth;
        Logger.logDebug("Image log: original width (bitmap): " + dimensionX);

        boolean shouldScale;
        if (maxWidth == FULL_BITMAP_WIDTH) {
            shouldScale = false;
        } else {
            shouldScale = maxWidth < dimensionX;
        }
        // With FULL_BITMAP_WIDTH or a maxWidth above the image width, the factor is negative or
        // above 1, so the sample size becomes 1 and no scaling happens.
        float scopeFactor = (float) maxWidth / dimensionX;

        // with FULL_BITMAP_WIDTH the original width is kept
        int imageWidth = maxWidth == FULL_BITMAP_WIDTH ? dimensionX : maxWidth;
        int imageHeight = (int) (dimensionY * scopeFactor);

        inOptions.inJustDecodeBounds = false;
        inOptions.inSampleSize = getNearestPowerOfTwo(1 / scopeFactor);

        Bitmap rawBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, inOptions);
        if (shouldScale) {
            return Bitmap.createScaledBitmap(rawBitmap, imageWidth, imageHeight, false);
        }
        return rawBitmap;
    }

    /**
     * Stretches the source to exactly the requested size, with x and y scaled separately, so the
     * aspect ratio is not kept; 200x100 to 50x50 scales by 0.25 and 0.5.
     */
    public static Bitmap resizeBitmap(Bitmap source, int thumbnailWidth, int thumbnailHeight) {
        Bitmap output = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);

        final float scaleWidth = ((float) thumbnailWidth) / source.getWidth();
        final float scaleHeight = ((float) thumbnailHeight) / source.getHeight();

        final float pivotX = thumbnailWidth / 2f;
        final float pivotY = thumbnailHeight / 2f;
        Matrix scale = new Matrix();
        scale.setScale(scaleWidth, scaleHeight, pivotX, pivotY);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        Canvas canvas = new Canvas(output);
        canvas.setMatrix(scale);
        // Drawing the source centred on the pivot and scaling about that pivot makes its edges
        // land on the output's edges.
        canvas.drawBitmap(source, pivotX - source.getWidth() / 2, pivotY - source.getHeight() / 2, paint);

        return output;
    }
}
