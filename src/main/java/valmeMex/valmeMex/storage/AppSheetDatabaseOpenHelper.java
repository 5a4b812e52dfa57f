package valmeMex.valmeMex.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * The app's one SQLite database, "main.db" in the application context, with every table the
 * storage classes use. Callers open a new helper per use and close it afterwards.
 */
public class AppSheetDatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "main.db";
    /**
     * onCreate runs only when no database file exists. A table added to CREATE_STATEMENTS reaches
     * existing installs only through a version bump and onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    // "if not exists": helpers opened at once on a new database may each run onCreate
    private static final String[] CREATE_STATEMENTS = {
            // token -> photo/video file path or content uri (PhotoStorage)
            "create table if not exists assetmapping (id TEXT PRIMARY KEY, asseturl TEXT)",
            // token -> picked file uri (FileStorage)
            "create table if not exists fileassetmapping (id TEXT PRIMARY KEY, fileuri TEXT)",
            // token -> upload of the local copy to remote storage (StorageUploadSessionDataBase)
            "create table if not exists uploadsessions (token TEXT PRIMARY KEY, appguid TEXT, drz TEXT, localpath TEXT, "
                    + "timestamp INTEGER, state TEXT, downloadurl TEXT)",
            // notification subscriptions per gallery (NotificationSubscriptionPersistenceLayer)
            "create table if not exists subscriptions (gallery TEXT, guid TEXT, PRIMARY KEY(gallery, guid))",
            // offline cache entries per app template (OfflineCache)
            "create table if not exists cachedfiles (template TEXT, url TEXT, path TEXT, timestamp INTEGER, "
                    + "PRIMARY KEY(template, url))"
    };

    public AppSheetDatabaseOpenHelper() {
        // AppSheetApplication must have its context before any helper is built.
        super(AppSheetApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate in one transaction, so a failing statement leaves no
        // tables behind.
        for (String statement : CREATE_STATEMENTS) {
            db.execSQL(statement);
        }
    }

    /**
     * Only version 1 exists so far.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
