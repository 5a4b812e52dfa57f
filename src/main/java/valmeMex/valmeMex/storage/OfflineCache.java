package valmeMex.valmeMex.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.helpers.EventLogManager;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

/**
 * Keeps downloaded copies of remote files per app template, so pages and viewers can use them
 * offline. Files live in <filesDir>/offlinecache/<template folder>/ and each one is recorded in the
 * cachedfiles table.
 */
public class OfflineCache {

    private static final String CACHE_DIRECTORY_NAME = "offlinecache";
    private static final String TABLE_NAME = "cachedfiles";
    private static final String PARTIAL_FILE_SUFFIX = ".part";

    private static final Object singletonLocker = new Object();
    private static OfflineCache instance;

    /**
     * Volatile because the listener is set and cleared from threads other than the one caching
     * files.
     */
    private volatile CacheProgressListener cacheProgressListener;

    private OfflineCache() {
    }

    public static OfflineCache getInstance() {
        synchronized (singletonLocker) {
            if (instance == null) {
                instance = new OfflineCache();
            }
            return instance;
        }
    }

    public interface CacheProgressListener {
        void onProgress(CachingProgressInfo progressInfo);
    }

    /**
     * What the cache knows of one cached file.
     */
    public static class CachedFileMetadata {
        private final String filePath;

        CachedFileMetadata(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }

    public void setCacheProgressListener(CacheProgressListener listener) {
        cacheProgressListener = listener;
    }

    public void clearCacheProgressListener() {
        cacheProgressListener = null;
    }

    /**
     * Downloads each url into the folder of the template and records it, reporting progress after
     * each url, then runs done. Runs on the calling thread. A url that fails to download is not
     * recorded; an earlier copy of it stays as it was.
     */
    public void setCachedFilesForAppTemplate(String templateName, String authCookie, String[] urls, Runnable done) {
        File templateDirectory = getTemplateDirectory(templateName);
        // An empty array reports no progress and only runs done.
        int total = urls.length;
        Logger.logDebug("OfflineCache: caching " + total + " files for template " + templateName);

        for (int i = 0; i < total; i++) {
            cacheFile(templateName, authCookie, urls[i], templateDirectory);

            // Read once into a local, so a clear between the null check and the call cannot leave
            // a null to call.
            CacheProgressListener listener = cacheProgressListener;
            if (listener != null)
                listener.onProgress(new CachingProgressInfo(templateName, i + 1, total));
        }

        // done runs even when every url failed.
        Util.run(done);
    }

    public boolean containsCachedDataForUrl(String appLongName, String url) {
        return getCachedDataForUrl(appLongName, url) != null;
    }

    /**
     * @return the record of url in the cache of the app template, or null when it holds none
     */
    public CachedFileMetadata getCachedDataForUrl(String appLongName, String url) {
        // Null arguments answer null without opening the database.
        if (appLongName == null || url == null)
            return null;

        AppSheetDatabaseOpenHelper dbhelper = new AppSheetDatabaseOpenHelper();
        SQLiteDatabase sqLiteDatabase = dbhelper.getReadableDatabase();
        // The cursor closes before the finally block closes the database it reads from.
        try (Cursor cursor = sqLiteDatabase.query(TABLE_NAME, new String[]{"path"},
                "template = ? and url = ?", new String[]{appLongName, url}, null, null, null)) {
            if (cursor.moveToFirst())
                return new CachedFileMetadata(cursor.getString(0));
            return null;
        } finally {
            sqLiteDatabase.close();
            dbhelper.close();
        }
    }

    /**
     * Deletes every cached file of every template and all their records.
     */
    public void clearCache() {
        File cacheDirectory = getCacheDirectory();
        int deletedCount = 0;
        if (cacheDirectory.isDirectory()) {
            // A null extension array lists every file, recursing into the template folders. Only
            // files are counted; the folders go with deleteQuietly below.
            for (File file : FileUtils.listFiles(cacheDirectory, null, true)) {
                if (file.delete())
                    deletedCount++;
            }
            FileUtils.deleteQuietly(cacheDirectory);
        }

        AppSheetDatabaseOpenHelper dbhelper = new AppSheetDatabaseOpenHelper();
        SQLiteDatabase sqLiteDatabase = dbhelper.getWritableDatabase();
        // All records go, whether or not their files could be deleted.
        sqLiteDatabase.delete(TABLE_NAME, null, null);
        sqLiteDatabase.close();
        dbhelper.close();

        Logger.logDebug("OfflineCache: cleared cache, deleted " + deletedCount + " files");
        if (deletedCount > 0)
            EventLogManager.getInstance().logCachedFilesDeletedEvent(deletedCount);
    }

    /**
     * Downloads url next to its final name first, so a failed download leaves an earlier copy
     * whole, then moves it into place and records it.
     */
    private void cacheFile(String templateName, String authCookie, String url, File templateDirectory) {
        File destination;
        File partialFile = null;
        // The response is closed on every path out of this block, the early returns included.
        try (Response response = FileDownloader.downloadFileSync(url, authCookie)) {
            destination = new File(templateDirectory, getFileNameForUrl(url));
            partialFile = new File(templateDirectory, destination.getName() + PARTIAL_FILE_SUFFIX);
            ResponseBody body = response.body();
            // Nothing has been written yet, so there is no partial file to remove.
            if (!response.isSuccessful() || body == null) {
                Logger.logDebug("OfflineCache: failed to cache " + url + ", HTTP " + response.code());
                return;
            }
            // copyInputStreamToFile creates the template folder when it does not exist yet.
            FileUtils.copyInputStreamToFile(body.byteStream(), partialFile);
        } catch (Exception e) {
            Logger.logDebugException("OfflineCache: failed to cache " + url, e);
            // partialFile is still null when downloadFileSync itself threw; deleteQuietly accepts
            // null.
            FileUtils.deleteQuietly(partialFile);
            return;
        }

        // If the move fails, the partial file is removed and any earlier copy keeps its record.
        if (!partialFile.renameTo(destination)) {
            Logger.logDebug("OfflineCache: failed to move downloaded file into place: " + destination);
            FileUtils.deleteQuietly(partialFile);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("template", templateName);
        values.put("url", url);
        values.put("path", destination.getAbsolutePath());
        // Milliseconds since the epoch.
        values.put("timestamp", System.currentTimeMillis());

        AppSheetDatabaseOpenHelper dbhelper = new AppSheetDatabaseOpenHelper();
        SQLiteDatabase sqLiteDatabase = dbhelper.getWritableDatabase();
        // A record that conflicts with an existing one replaces it, so caching a url again updates
        // its path and timestamp.
        sqLiteDatabase.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        sqLiteDatabase.close();
        dbhelper.close();
        Logger.logDebug("OfflineCache: cached " + url + " at " + destination.getAbsolutePath());
    }

    private static File getCacheDirectory() {
        return new File(AppSheetApplication.getContext().getFilesDir(), CACHE_DIRECTORY_NAME);
    }

    /**
     * Characters other than letters, digits, '-' and '_' become '_' in the folder name.
     */
    private static File getTemplateDirectory(String templateName) {
        // Example: "My App.v2" becomes "My_App_v2". Names differing only in such characters share
        // one folder, and a null name becomes "null".
        return new File(getCacheDirectory(), String.valueOf(templateName).replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    /**
     * The same url always maps to the same name; the extension of its path is kept so the file's
     * type can be told from its name.
     */
    private static String getFileNameForUrl(String url) {
        String extension = Util.getFileExtensionFromUrl(Uri.parse(url).getPath());
        // A bare "." is dropped, so the name is the uuid alone.
        if (extension.equals("."))
            extension = "";
        // A name-based (MD5) uuid: the same url gives the same name on every run, so a new
        // download lands on the earlier file's name.
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + extension;
    }
}
