package valmeMex.valmeMex.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * Lets other apps read single private files of this app (the log file for a support mail, temp
 * files to share) and nothing else. Each allowed file gets a Uri of the form
 * content://valmeMex.valmeMex.privatefiles/&lt;random key&gt;/&lt;file name&gt;; a Uri whose key
 * was not handed out by allowFile is refused. Reading only.
 */
public class PrivateFileContentProvider extends ContentProvider {

    public static final String AUTHORITY = "valmeMex.valmeMex.privatefiles";

    private static final String PREFERENCES_NAME = "private_file_provider";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    private static final String[] DEFAULT_PROJECTION = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /** key -> path of files allowed only for the life of this process. */
    private static final Map<String, String> temporaryFiles = new ConcurrentHashMap<>();

    /**
     * Allows another app to read the file and returns the Uri to hand it. The same path gets the
     * same Uri again.
     *
     * @param path      absolute path of the private file
     * @param temporary true: allowed until the app's process ends (temp files, which are emptied
     *                  anyway); false: the allowance is stored and outlives the process, for files
     *                  a receiving app may read later (the log file attached to a mail)
     */
    public static Uri allowFile(String path, boolean temporary) {
        SharedPreferences keptFiles = getPreferences(AppSheetApplication.getContext());
        // Only the matching store is searched. A path kept earlier gets a new key when allowed as
        // temporary, and the reverse.
        String key = findKey(temporary ? temporaryFiles : keptFiles.getAll(), path);
        if (key == null) {
            // A random key, so the Uri of one file cannot be guessed from its path or from other
            // Uris.
            key = UUID.randomUUID().toString();
            if (temporary) {
                temporaryFiles.put(key, path);
            } else {
                // apply() writes to disk later, but reads in this process see the key at once.
                keptFiles.edit().putString(key, path).apply();
            }
        }
        return new Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY)
                .appendPath(key)
                .appendPath(new File(path).getName())
                .build();
    }

    private static String findKey(Map<String, ?> allowedFiles, String path) {
        for (Map.Entry<String, ?> entry : allowedFiles.entrySet()) {
            // path must not be null, since equals is called on it.
            if (path.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The allowed file that the Uri names, or null when its key was never handed out.
     */
    private File getAllowedFile(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return null;
        }
        String key = segments.get(0);
        // Temporary keys are checked first, then kept ones.
        String path = temporaryFiles.get(key);
        if (path == null) {
            path = getPreferences(getContext()).getString(key, null);
        }
        return path == null ? null : new File(path);
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up: all state is in the static map and the preferences.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only exactly "r" passes. "rw", "w" and "rwt" are refused before any lookup.
        if (!"r".equals(mode)) {
            throw new SecurityException("Only reading is allowed: " + uri);
        }
        File file = getAllowedFile(uri);
        if (file == null) {
            throw new FileNotFoundException("Not an allowed file: " + uri);
        }
        // Throws FileNotFoundException when the file was removed after it was allowed.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Answers the OpenableColumns (display name and size) of an allowed file, null for others.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getAllowedFile(uri);
        if (file == null) {
            return null;
        }
        // Columns other than display name and size are dropped rather than failing: a projection
        // of {"_data", "_size"} answers only _size.
        String[] columns = projection == null ? DEFAULT_PROJECTION : projection;
        List<String> knownColumns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                knownColumns.add(column);
                values.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                knownColumns.add(column);
                // length() gives 0 when the file no longer exists.
                values.add(file.length());
            }
        }
        // Always exactly one row, possibly with no columns.
        MatrixCursor cursor = new MatrixCursor(knownColumns.toArray(new String[0]), 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (Object value : values) {
            row.add(value);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = getAllowedFile(uri);
        if (file == null) {
            return null;
        }
        String name = file.getName();
        // Only the text after the last dot counts, lower-cased: "report.tar.GZ" looks up "gz". No
        // dot or an unknown extension gives application/octet-stream.
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mimeType != null) {
                return mimeType;
            }
        }
        return DEFAULT_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
