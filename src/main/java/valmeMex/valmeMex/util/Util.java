/*
 * Gathers unrelated static helpers for URLs, URIs and files, strings and collections, debug text,
 * Android intents and flags, and view animation. Several helpers take the application context from
 * AppSheetApplication to reach the ContentResolver or resources. The URI helpers build on each
 * other: fileNameFromUri falls back to getPathFromUri and fileNameFromPath, getFileAsBase64String
 * uses getPathFromUri, and isPdfUrl uses caseInsensitiveEndsWith and getFileNameFromEncodedParam.
 */
package valmeMex.valmeMex.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.helpers.Logger;

public final class Util {

    private static final String PDF_SUFFIX = ".pdf";

    private Util() {
        // This is a utility class so make the constructor private.
    }

    /**
     * Splits the query on '&' and each pair on its first '=', then URL-decodes both sides as
     * UTF-8. "?a=1&b=x%20y" gives {a=1, b=x y} in that order. A repeated key keeps its last value,
     * and "a=b=c" gives key a with value "b=c".
     */
    public static Map<String, String> getQueryStringParameters(String urlString) throws UnsupportedEncodingException, MalformedURLException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        URL url = new URL(urlString);
        String query = url.getQuery();
        String[] pairs = query.split("&");

        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            params.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return params;
    }

    public static String combinePaths(String parent, String child) {
        // File joins the two parts with the platform separator, so "dir" and "f.txt" become
        // "dir/f.txt".
        File parentFile = new File(parent);
        File childFile = new File(parentFile, child);
        return childFile.getPath();
    }

    public static boolean isAbsolutePath(String path) {
        // Only a leading '/' counts as absolute.
        return path.startsWith("/");
    }

    public static String[] unique(String[] values) {
        // Passing through a HashSet removes duplicates but does not keep the input order.
        Set<String> set = new HashSet<>(Arrays.asList(values));
        return set.toArray(new String[0]);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static <T> String arrayToString(T[] array) {
        // The output looks like "{ a, b }"; an empty array gives "{  }".
        StringBuilder string = new StringBuilder("{ ");
        for(int i = 0; i < array.length; ++i) {
            string.append(array[i].toString());
            if(i < array.length - 1) {
                string.append(", ");
            }
        }
        string.append(" }");
        return string.toString();
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that exists but is not connected, gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    public static String stringifyCollection(Collection<?> collection) {
        // Items are separated by spaces with no commas, for example "{ a b }".
        StringBuilder builder = new StringBuilder("{");
        for (Object obj : collection) {
            builder.append(" ");
            builder.append(obj.toString());
        }
        builder.append(" }");
        return builder.toString();
    }

    public static List<String> jsonArrayToList(final JSONArray jsonArray) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Each element becomes its toString text, so numbers and nested arrays are kept as
                // strings; elements that throw are skipped.
                values.add(jsonArray.get(i).toString());
            } catch (JSONException e) {
                // ignore
            }
        }
        return values;
    }

    public static void run(@Nullable Runnable r) {
        if(r != null) {
            r.run();
        }
    }

    public static List<String> stringifiedJsonArrayToList(String stringifiedJsonArray) throws JSONException {
        final JSONArray jsonArray = new JSONArray(stringifiedJsonArray);
        return jsonArrayToList(jsonArray);
    }

    /**
     * Any exception counts as "not a GUID", including the NullPointerException that
     * UUID.fromString throws for null.
     */
    public static boolean isGuid(String string) {
        try {
            UUID.fromString(string);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Nested bundles are printed recursively as their own "key: { ... }" blocks, one entry per
     * line.
     */
    public static String stringifyBundle(String name, Bundle bundle) {
        String outputString = name + ": {\n";
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if(value instanceof Bundle) {
                outputString += stringifyBundle(key, (Bundle) value);
            }
            else {
                outputString += key + ": " + value + "\n";
            }
        }
        outputString += "}\n";
        return outputString;
    }

    /**
     * Builds a "data:<mime>;base64,<data>" URL without line breaks. If the resolver reports no
     * MIME type, the result starts with "data:;base64,". Returns null when the content cannot be
     * read.
     */
    public static String getFileAsBase64String(Uri uri) {
        StringBuilder result = new StringBuilder("data:");
        String mimeType = AppSheetApplication.getContext().getContentResolver().getType(uri);
        if (!TextUtils.isEmpty(mimeType)) {
            result.append(mimeType);
        }
        result.append(";base64,");
        try {
            // read file
            File file = new File(getPathFromUri(uri));
            // Reads directly from disk only for readable "file" URIs; any other URI goes through
            // the ContentResolver.
            if("file".equalsIgnoreCase(uri.getScheme()) && file.isFile() && file.canRead()) {
                result.append(Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.NO_WRAP));
            }
            else { // uri can't be read as a file, so use an input stream instead
                try (InputStream inputStream = AppSheetApplication.getContext().getContentResolver().openInputStream(uri)) {
                    if(inputStream == null) {
                        Logger.logDebug("Can't read file: " + file.getAbsolutePath());
                        return null;
                    }
                    result.append(Base64.encodeToString(IOUtils.toByteArray(inputStream), Base64.NO_WRAP));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return result.toString();
    }

    /**
     * For "file" URIs, returns the path itself. For other schemes, returns the part between the
     * first and second ':' in the path, so "/document/primary:Download/a.pdf" gives
     * "Download/a.pdf". A path without ':' is returned unchanged.
     */
    public static String getPathFromUri(Uri uri) {
        if(uri == null) {
            return null;
        }

        // file scheme: use the path directly, otherwise extract the part after ':' manually
        if("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        else {
            String path = new File(uri.getPath()).getPath();
            return path.contains(":") ? path.split(":")[1] : path;
        }
    }

    /** Returns the filename represented in the provided {@code Uri}. */
    public static String fileNameFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }

        if ("content".equals(uri.getScheme())) {
            final ContentResolver resolver = AppSheetApplication.getContext().getContentResolver();
            try {
                // Tries to keep read access across restarts; providers that do not grant
                // persistable access throw SecurityException, which is ignored.
                resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            catch(SecurityException se) {
                // ignore
            }
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Uses the provider's display name from the first row; if no row is returned,
                    // falls through to the path-based name.
                    return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }

        return fileNameFromPath(getPathFromUri(uri));
    }

    public static void releaseAllPersistedUriPermissions() {
        final ContentResolver resolver = AppSheetApplication.getContext().getContentResolver();
        List<UriPermission> persistedUriPermissions = resolver.getPersistedUriPermissions();
        Logger.logDebug("releasing " + persistedUriPermissions.size() + " permissions");
        // Each permission is released with the same read and write flags it was granted.
        for(UriPermission permission : persistedUriPermissions) {
            int perms = 0;
            if(permission.isReadPermission()) {
                perms |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
            }
            if(permission.isWritePermission()) {
                perms |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            }
            resolver.releasePersistableUriPermission(permission.getUri(), perms);
        }
    }

    /**
     * Returns 0 for a null URI, no row, a missing SIZE column, or a size that is not numeric.
     */
    public static long fileSizeFromUri(Uri uri) {
        if(uri == null) {
            return 0;
        }
        final ContentResolver resolver = AppSheetApplication.getContext().getContentResolver();
        try(final Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                String size = sizeIndex < 0 ? null : cursor.getString(sizeIndex);
                return NumberUtils.toLong(size, 0);
            }
        }
        return 0;
    }

    public static String fileNameFromPath(String path) {
        if(isNullOrEmpty(path)) {
            return null;
        }
        // split drops trailing empty strings, so both "a/b" and "a/b/" give "b".
        final String[] tokens = path.split(File.separator);
        return tokens[tokens.length - 1];
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Checks in order: the whole URL, its path, a "fileName" query parameter, then a base64 "i"
     * parameter. If "fileName" is present, its answer is final and "i" is not checked.
     */
    public static boolean isPdfUrl(String url) {
        if (caseInsensitiveEndsWith(url, PDF_SUFFIX)) {
            return true;
        }
        Uri uri = Uri.parse(url);
        if (caseInsensitiveEndsWith(uri.getPath(), PDF_SUFFIX)) {
            return true;
        }

        try {
            String fileName = uri.getQueryParameter("fileName");
            if (fileName != null) {
                return caseInsensitiveEndsWith(fileName, PDF_SUFFIX);
            }

            String encodedFileName = uri.getQueryParameter("i");
            if (encodedFileName != null) {
                fileName = getFileNameFromEncodedParam(encodedFileName);
                if (fileName != null) {
                    return caseInsensitiveEndsWith(fileName, PDF_SUFFIX);
                }
            }
        } catch (UnsupportedOperationException e) {
            return false;
        }

        return false;
    }

    /**
     * Returns false if either argument is null.
     */
    public static boolean caseInsensitiveEndsWith(String s, String suffix) {
        if (s != null && suffix != null) {
            return s.toLowerCase().endsWith(suffix.toLowerCase());
        }
        return false;
    }

    /**
     * The decoded text is read as '&'-separated pairs without URL-decoding. The first "fileName"
     * pair's text between its first and second '=' is returned, so "fileName=a=b" gives "a".
     * Base64 that fails to decode gives null.
     */
    public static String getFileNameFromEncodedParam(String encodedParam) {
        try {
            String decodedUrl = new String(Base64.decode(encodedParam, Base64.DEFAULT));
            String[] items = decodedUrl.split("&");
            for (String value : items) {
                String[] param = value.split("=");
                if(param[0].equals("fileName") && param.length > 1) {
                    return param[1];
                }
            }
        } catch (Exception e){
            return null;
        }
        return null;
    }

    public static String getStringWithAppName(final int nonFormattedResourceString) {
        final Context ctx = AppSheetApplication.getContext();
        // The resource string must take the app name as its only format argument.
        return ctx.getString(nonFormattedResourceString, ctx.getString(R.string.app_name));
    }

    public static boolean isThemeDark(final String themeVal) {
        // Quotes are removed and case is ignored, so "\"Dark\"" and "darkBlue" both count as dark.
        return themeVal != null && themeVal.toLowerCase().replace("\"", "").startsWith("dark");
    }

    /**
     * Returns the duration in milliseconds, or 0 if the source cannot be opened or has no duration
     * value.
     */
    public static long getVideoDuration(Uri fileUri) {
        MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
        long timeInMillisec = 0;
        try {
            metaDataRetriever.setDataSource(AppSheetApplication.getContext(), fileUri);
            String time = metaDataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            timeInMillisec = Long.parseLong(time);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Releases the retriever whether or not reading succeeded.
                metaDataRetriever.release();
            } catch (IOException e) {
                Logger.logDebug("Failed to close MetaDataRetriever");
                e.printStackTrace();
            }
        }
        return timeInMillisec;
    }

    /**
     * Adding BROWSABLE and clearing the explicit component on both the intent and its selector
     * means only activities that declare BROWSABLE can receive it, and no fixed component is
     * targeted.
     */
    public static void sanitizeIntent(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);

        final Intent intentSelector = intent.getSelector();

        if(intentSelector != null) {
            intentSelector.addCategory(Intent.CATEGORY_BROWSABLE);
            intentSelector.setComponent(null);
        }
    }

    /**
     * Extensions longer than four characters give an empty string, and so does a missing
     * extension.
     */
    public static String getFileExtensionFromUrl(String url) {
        // For example, "a/b.jpeg" gives ".jpeg", while "page.html5" gives "".
        String extension = FilenameUtils.getExtension(url);
        if(extension != null && !extension.isEmpty() && extension.length() <= 4) {
            return "." + extension;
        }
        return "";
    }

    public static int getPendingIntentMutableFlag(final boolean isMutable) {
        final int result;
        // From Android 12 the mutability flag must be explicit; on earlier versions 0 means the
        // default, which is mutable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            result = isMutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
        }
        else {
            result = isMutable ? 0 : PendingIntent.FLAG_IMMUTABLE;
        }
        return result;
    }

    public static String getThreadIDAndName() {
        return Thread.currentThread().getName() + "/" + Thread.currentThread().getId();
    }

    public static boolean isSamsungDevice() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

    public static boolean isFedrampBuild() {
        // Always false as written.
        return false;
    }

    public static void animateViewFadeInOut(final View view, final int durationMs, final boolean fadeIn, final @Nullable Animator.AnimatorListener onAnimationEnd) {
        // Alpha is set to 0 before the view is made visible, so the fade-in starts from invisible
        // without a flash. Passing a null listener also clears any fade-out listener left on the
        // view's shared animator, which would otherwise hide the view at the end.
        if(fadeIn) {
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1).setDuration(durationMs).setListener(onAnimationEnd);
        }
        else {
            // The view becomes GONE only after the fade ends; the caller's listener is then told
            // that the fade has ended.
            view.animate().alpha(0).setDuration(durationMs).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                    if(onAnimationEnd != null) {
                        onAnimationEnd.onAnimationEnd(animation);
                    }
                }
            });
        }
    }

    public static RectF getRectFromView(final View view) {
        // getX and getY include translation, so the rectangle is in the parent's coordinates as
        // currently drawn.
        return new RectF(view.getX(), view.getY(), view.getX() + view.getWidth(), view.getY() + view.getHeight());
    }

    /**
     * On Android 13 and later the typed overload checks the class; on earlier versions the cast is
     * unchecked, so a wrong type fails only where the result is used.
     */
    public static @Nullable <T extends Serializable> T getSerializable(final Intent intent, String key, Class<T> type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getSerializableExtra(key, type);
        } else {
            return (T) intent.getSerializableExtra(key);
        }
    }

    /**
     * Matches when the URL starts with some DrzZone's getHost() value followed by '/'; a URL equal
     * to the host alone gives false.
     */
    public static boolean isTrustedUrl(final String url) {
        for(DrzZone zone : DrzZone.values()) {
            if(url.startsWith(zone.getHost() + "/")) {
                return true;
            }
        }
        return false;
    }

    public static String notNull(@Nullable String str) {
        return str == null ? "" : str;
    }

    public static String getBarcodeFormat(int barcodeFormat) {
        switch(barcodeFormat) {
            case Barcode.FORMAT_CODE_128:
                return "Code 128";
            case Barcode.FORMAT_CODE_39:
                return "Code 39";
            case Barcode.FORMAT_CODE_93:
                return "Code 93";
            case Barcode.FORMAT_CODABAR:
                return "Codabar";
            case Barcode.FORMAT_DATA_MATRIX:
                return "Data Matrix";
            case Barcode.FORMAT_EAN_13:
                return "EAN-13";
            case Barcode.FORMAT_EAN_8:
                return "EAN-8";
            case Barcode.FORMAT_ITF:
                return "ITF";
            case Barcode.FORMAT_QR_CODE:
                return "QR Code";
            case Barcode.FORMAT_UPC_A:
                return "UPC-A";
            case Barcode.FORMAT_UPC_E:
                return "UPC-E";
            case Barcode.FORMAT_PDF417:
                return "PDF 417";
            case Barcode.FORMAT_AZTEC:
                return "Aztec";
            default:
                // Any format constant not listed, including unknown values, gives "unknown".
                return "unknown";
        }
    }
}
