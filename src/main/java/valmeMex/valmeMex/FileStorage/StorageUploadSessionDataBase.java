package valmeMex.valmeMex.FileStorage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.AppSheetDatabaseOpenHelper;

/**
 * The uploadsessions table: one row per media token, holding the local copy that is (or will be)
 * uploaded to remote storage, the state of that upload and, once done, its download URL.
 * Like the other storage classes it opens and closes the database on every call.
 */
public class StorageUploadSessionDataBase {

    /** Recorded, not uploaded yet (no storage auth when the file came in). */
    static final String STATE_PENDING = "pending";
    static final String STATE_UPLOADING = "uploading";
    static final String STATE_UPLOADED = "uploaded";
    static final String STATE_FAILED = "failed";

    private static final String TABLE = "uploadsessions";
    /**
     * The order of these columns is the cursor index order that Session reads (0 to 6). Reordering
     * them breaks Session.
     */
    private static final String[] COLUMNS = {"token", "appguid", "drz", "localpath", "timestamp", "state", "downloadurl"};

    private StorageUploadSessionDataBase() {}

    /** One row of the table. */
    static class Session {
        final String token;
        final String appGuid;
        final String drz;
        final String localPath;
        final long timestamp;
        final String state;
        final String downloadUrl;

        /**
         * Reads by position, so it relies on the query using COLUMNS.
         */
        private Session(Cursor cursor) {
            token = cursor.getString(0);
            appGuid = cursor.getString(1);
            drz = cursor.getString(2);
            localPath = cursor.getString(3);
            timestamp = cursor.getLong(4);
            state = cursor.getString(5);
            downloadUrl = cursor.getString(6);
        }

        @Override
        public String toString() {
            return "token: " + token + "\tapp: " + appGuid + "\tdrz: " + drz + "\tlocal path: " + localPath
                    + "\ttimestamp: " + timestamp + "\tstate: " + state + "\tdownload url: " + downloadUrl;
        }
    }

    /**
     * @return the local path recorded for the token, or null when no session has the token
     */
    public static String getLocalPath(String token) {
        Session session = getSession(token);
        return session == null ? null : session.localPath;
    }

    /**
     * Deletes the sessions of the app recorded before untilTimeStamp (milliseconds since the
     * epoch); one recorded exactly then is kept, as StorageUtils keeps such files.
     */
    public static void clearOldSessions(String appGuid, long untilTimeStamp) {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper();
        SQLiteDatabase database = helper.getWritableDatabase();
        // The strict "<" keeps a session recorded exactly at the cutoff. For example, with
        // untilTimeStamp 1000 a session at 999 is deleted and one at 1000 is kept.
        int deleted = database.delete(TABLE, "appguid = ? and timestamp < ?",
                new String[]{appGuid, String.valueOf(untilTimeStamp)});
        database.close();
        helper.close();
        Logger.logDebug("StorageUploadSessionDataBase: cleared " + deleted + " sessions of " + appGuid);
    }

    /**
     * Writes every session to the log.
     */
    public static void printStorage() {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper();
        SQLiteDatabase database = helper.getReadableDatabase();
        try (Cursor cursor = database.query(TABLE, COLUMNS, null, null, null, null, "timestamp")) {
            Logger.logDebug("StorageUploadSessionDataBase: " + cursor.getCount() + " sessions");
            while (cursor.moveToNext()) {
                Logger.logDebug("StorageUploadSessionDataBase: " + new Session(cursor));
            }
        }
        database.close();
        helper.close();
    }

    /**
     * Records a new session for the token in the pending state, replacing an earlier one (a photo
     * edited in place is uploaded again under its token).
     */
    static void recordSession(String token, String appGuid, String drz, String localPath, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("token", token);
        values.put("appguid", appGuid);
        values.put("drz", drz);
        values.put("localpath", localPath);
        values.put("timestamp", timestamp);
        values.put("state", STATE_PENDING);
        values.putNull("downloadurl");

        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper();
        SQLiteDatabase database = helper.getWritableDatabase();
        // On a clash with the table's unique key, REPLACE deletes the old row and inserts this
        // one. The state goes back to pending and the URL to null, so the file is uploaded again.
        database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        database.close();
        helper.close();
    }

    /**
     * @return the session of the token, or null when there is none
     */
    static Session getSession(String token) {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper();
        SQLiteDatabase database = helper.getReadableDatabase();
        Session session = null;
        try (Cursor cursor = database.query(TABLE, COLUMNS, "token = ?", new String[]{token}, null, null, null)) {
            // Only the first matching row is read.
            if (cursor.moveToFirst()) {
                session = new Session(cursor);
            }
        }
        database.close();
        helper.close();
        return session;
    }

    /**
     * Sets the state of the session recorded at timestamp; a session recorded again meanwhile
     * (a newer timestamp) is left alone.
     */
    static void setState(String token, long timestamp, String state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        update(token, timestamp, values);
    }

    /**
     * Marks the upload of the session recorded at timestamp done and keeps the URL it can be
     * downloaded from.
     */
    static void setUploaded(String token, long timestamp, String downloadUrl) {
        ContentValues values = new ContentValues();
        values.put("state", STATE_UPLOADED);
        values.put("downloadurl", downloadUrl);
        update(token, timestamp, values);
    }

    private static void update(String token, long timestamp, ContentValues values) {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper();
        SQLiteDatabase database = helper.getWritableDatabase();
        // Matching on the timestamp as well stops a finished old upload from overwriting a newer
        // session. For example, a session recorded at 100 is recorded again at 200 during its
        // upload; setUploaded(token, 100, url) then updates no row.
        database.update(TABLE, values, "token = ? and timestamp = ?", new String[]{token, String.valueOf(timestamp)});
        database.close();
        helper.close();
    }
}
