package valmeMex.valmeMex.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps in the subscriptions table which app guids each gallery subscribed to. A new helper and
 * database are opened and closed for each call.
 */
public class NotificationSubscriptionPersistenceLayer {

    private static final String TABLE_NAME = "subscriptions";
    private static final String GALLERY_COLUMN = "gallery";
    private static final String GUID_COLUMN = "guid";

    /**
     * Gallery key under which apps opened on their own are recorded.
     */
    private static final String SINGLE_APP_GALLERY = "single_app";

    /**
     * What changed for a gallery: guids it newly holds and guids it dropped.
     */
    public static class SubscriptionDelta {
        private final List<String> toSubscribeTo;
        private final List<String> toUnsubscribeFrom;

        SubscriptionDelta(List<String> toSubscribeTo, List<String> toUnsubscribeFrom) {
            this.toSubscribeTo = toSubscribeTo;
            this.toUnsubscribeFrom = toUnsubscribeFrom;
        }

        public List<String> getToSubscribeTo() {
            return toSubscribeTo;
        }

        public List<String> getToUnsubscribeFrom() {
            return toUnsubscribeFrom;
        }
    }

    /**
     * Replaces the gallery's stored guids with the given ones and returns the difference from what
     * was stored before.
     */
    public synchronized SubscriptionDelta updateSubscriptionsInDatabase(String gallery, List<String> appGuids) {
        // Both methods are synchronized on this instance, so two calls through it never interleave
        // their reads and writes of the table.
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper();
        SQLiteDatabase database = helper.getWritableDatabase();

        List<String> storedGuids = new ArrayList<>();
        Cursor cursor = database.rawQuery("select guid from subscriptions where gallery=?", new String[]{gallery});
        while (cursor.moveToNext()) {
            storedGuids.add(cursor.getString(0));
        }
        cursor.close();

        // Example: stored [a, b] and given [b, c] give toSubscribeTo [c] and toUnsubscribeFrom
        // [a]. An empty list drops every stored guid. A guid listed twice in appGuids and not
        // stored is added twice.
        List<String> toSubscribeTo = new ArrayList<>();
        for (String guid : appGuids) {
            if (!storedGuids.contains(guid))
                toSubscribeTo.add(guid);
        }

        List<String> toUnsubscribeFrom = new ArrayList<>();
        for (String guid : storedGuids) {
            if (!appGuids.contains(guid))
                toUnsubscribeFrom.add(guid);
        }

        // Deletes and inserts commit together. If one throws, none of them is kept and the stored
        // set stays as it was.
        database.beginTransaction();
        try {
            for (String guid : toUnsubscribeFrom) {
                database.delete(TABLE_NAME, "gallery=? and guid=?", new String[]{gallery, guid});
            }
            for (String guid : toSubscribeTo) {
                ContentValues values = new ContentValues();
                values.put(GALLERY_COLUMN, gallery);
                values.put(GUID_COLUMN, guid);
                database.insert(TABLE_NAME, null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        database.close();
        helper.close();

        // The returned lists are the same ones just applied to the table.
        return new SubscriptionDelta(toSubscribeTo, toUnsubscribeFrom);
    }

    /**
     * Records a single app's subscription; recording it again changes nothing.
     */
    public synchronized void subscribeForNotifications(String appGuid) {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper();
        SQLiteDatabase database = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(GALLERY_COLUMN, SINGLE_APP_GALLERY);
        values.put(GUID_COLUMN, appGuid);
        // On a constraint conflict the row is skipped instead of raising an error.
        database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);

        database.close();
        helper.close();
    }
}
