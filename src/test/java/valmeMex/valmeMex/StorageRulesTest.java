/*
 * Robolectric tests for media storage rules. They check MediaObject's JSON defaults and its Parcel
 * round trip, token-to-path lookups, and photo saving with rotation, resizing and EXIF kept. They
 * follow the upload session state in the uploadsessions table through signed-out, signed-in and
 * failing uploads, and check the clearing of older files and sessions. The session helper reads a
 * row straight from SQLite. downloadUrl turns the listener callbacks into one string that the
 * tests can compare.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;

import androidx.exifinterface.media.ExifInterface;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valmeMex.valmeMex.FileStorage.FireBaseStorageHelper;
import valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase;
import valmeMex.valmeMex.data.MediaObject;
import valmeMex.valmeMex.storage.AppSheetDatabaseOpenHelper;
import valmeMex.valmeMex.storage.FileStorage;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.storage.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FireBaseStorageHelper storage = FireBaseStorageHelper.getInstance();

    private static String id() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns state, download URL and timestamp as strings for the first row with this token, or
     * null when there is none. The database is closed in finally on both paths.
     */
    private static String[] session(String token) {
        SQLiteDatabase db = new AppSheetDatabaseOpenHelper().getReadableDatabase();
        try (Cursor row = db.rawQuery("select state, downloadurl, timestamp from uploadsessions where token=?", new String[]{token})) {
            return row.moveToFirst() ? new String[]{row.getString(0), row.getString(1), row.getString(2)} : null;
        } finally {
            db.close();
        }
    }

    private String downloadUrl(String token) throws Exception {
        // The queue holds the single answer, and failures are prefixed with "failed: " so that
        // both outcomes compare as one string. poll waits up to 10 seconds and returns null if
        // neither callback ran.
        BlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
        storage.getFileDownloadUrl(token, new FireBaseStorageHelper.GetFileDownloadUrlListener() {
            public void onSuccess(String url) { answer.add(url); }
            public void onFailure(String status) { answer.add("failed: " + status); }
        });
        return answer.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void mediaObjectReadsDefaultsAndSurvivesParcel() throws Exception {
        // From "{}" every flag is false, the callback is null, the width is 0 and the zone is
        // GLOBAL. A JSON array is rejected with JSONException.
        MediaObject defaults = new MediaObject("{}");
        assertFalse(defaults.galleryEnabled || defaults.exposeToGallery || defaults.allowImageMarkup || defaults.skipRemoteUpload);
        assertEquals("null 0 GLOBAL", defaults.JSCallback + " " + defaults.photoWidth + " " + defaults.drzZone);
        assertThrows(JSONException.class, () -> new MediaObject("[]"));

        // The single quotes are swapped for double quotes to make valid JSON.
        MediaObject media = new MediaObject(("{'callback':'cb(0)','galleryEnabled':true,'exposeToGallery':true,"
                + "'allowImageMarkup':true,'skipRemoteUpload':true,'photoWidth':640,'drzZone':'EU'}").replace('\'', '"'));
        // mediaToken is not read from the JSON, yet it must survive the parcel as well.
        media.mediaToken = "token-1";
        Parcel parcel = Parcel.obtain();
        media.writeToParcel(parcel, 0);
        // The parcel is rewound so that createFromParcel reads from the start.
        parcel.setDataPosition(0);
        MediaObject copy = MediaObject.CREATOR.createFromParcel(parcel);
        assertEquals("cb(0) token-1 640 EU", copy.JSCallback + " " + copy.mediaToken + " " + copy.photoWidth + " " + copy.drzZone);
        assertTrue(copy.galleryEnabled && copy.exposeToGallery && copy.allowImageMarkup && copy.skipRemoteUpload);
    }

    @Test
    public void tokenLookupsPreferTheUploadSession() throws Exception {
        PhotoStorage photos = PhotoStorage.getInstance(context);
        String token = id();
        File local = MediaJobsTest.textFile("local.jpg", "x");
        // processFile records the local path under the token, and the photo lookup returns that
        // path.
        storage.processFile(local, token, id(), false, "GLOBAL");
        assertEquals(local.getPath(), photos.getPhotoPathForToken(token));

        String picked = id();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        photos.setFilePathForToken(picked, uri.toString());
        assertEquals(uri.toString(), photos.getPhotoPathForToken(picked));
        // FileStorage keeps its own URI per token, so it stays null until setUriForToken is called
        // even though PhotoStorage already has the path.
        assertNull(FileStorage.getInstance().getUriForToken(picked));
        FileStorage.getInstance().setUriForToken(picked, uri);
        assertEquals(uri, FileStorage.getInstance().getUriForToken(picked));
    }

    @Test
    public void savedPhotoIsTurnedUprightResizedAndKeepsItsExif() throws Exception {
        File photo = MediaJobsTest.jpeg(40, 30);
        ExifInterface source = new ExifInterface(photo.getPath());
        // EXIF orientation 6 means a 90° clockwise turn, so the upright image is 30×40.
        source.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        source.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        source.saveAttributes();

        String app = id(), token = id();
        PhotoStorage photos = PhotoStorage.getInstance(context);
        PhotoStorage.savePhotoToInternalStorage(photo.getPath(), app, 20, true);
        photos.setFilePathForToken(token, photo.getPath());
        File copy = photos.getPhotoFile(token, app);
        assertFalse(photo.exists());

        assertEquals(15, BitmapFactory.decodeFile(copy.getPath()).getWidth());
        assertEquals(20, BitmapFactory.decodeFile(copy.getPath()).getHeight());
        ExifInterface saved = new ExifInterface(copy.getPath());
        // After the pixels are turned, orientation is reset to normal and the pixel dimensions are
        // rewritten, while the other tags such as Make are kept.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, saved.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("15", saved.getAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION));
        assertEquals("20", saved.getAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION));
        assertEquals("Maker", saved.getAttribute(ExifInterface.TAG_MAKE));
    }

    @Test
    public void uploadSessionGoesFromPendingToUploadedOrFailed() throws Exception {
        // While signed out the upload stays pending, and the URL request fails with
        // missing_auth_token.
        FirebaseAuth.getInstance().signOut();
        String app = id(), token = id();
        File local = MediaJobsTest.textFile("clip.mp4", "clip bytes");
        storage.processFile(local, token, app, false, "EU");
        assertEquals("pending", session(token)[0]);
        assertEquals("failed: missing_auth_token", downloadUrl(token));

        FirebaseAuth.getInstance().signInWithCustomToken("page-token");
        String url = downloadUrl(token);
        assertTrue(url, url.endsWith("/apps/" + app + "/" + token + "/clip.mp4"));
        assertEquals("clip bytes", MediaJobsTest.read(new File(Uri.parse(url).getPath())));
        assertEquals("uploaded", session(token)[0]);
        assertEquals(url, session(token)[1]);

        // Processing the same token again is polled up to 100 × 50 ms, about 5 seconds, until the
        // state reads uploaded.
        storage.processFile(local, token, app, false, "EU");
        for (int i = 0; i < 100 && !"uploaded".equals(session(token)[0]); i++)
            Thread.sleep(50);
        assertEquals("uploaded", session(token)[0]);

        String lost = id();
        FirebaseAuth.getInstance().signOut();
        // A file that does not exist marks the session failed, and its URL request reports
        // upload_failed. A token with no session reports unknown_token.
        storage.processFile(new File(local.getParent(), "gone.jpg"), lost, app, false, "EU");
        FirebaseAuth.getInstance().signInWithCustomToken("page-token");
        assertEquals("failed: upload_failed", downloadUrl(lost));
        assertEquals("failed", session(lost)[0]);
        assertEquals("failed: unknown_token", downloadUrl(id()));
    }

    @Test
    public void clearingRemovesOnlyTheAppsOlderFilesAndSessions() throws Exception {
        String app = id();
        File folder = new File(context.getFilesDir(), app);
        folder.mkdirs();
        File old = new File(folder, "old.jpg");
        File edge = new File(folder, "edge.jpg");
        assertTrue(old.createNewFile() && edge.createNewFile());
        old.setLastModified(1_000_000_000_000L);
        edge.setLastModified(2_000_000_000_000L);
        // With the cutoff at 2,000,000,000,000 ms, the older file is deleted and the file stamped
        // exactly at the cutoff is kept, so only strictly older files go.
        StorageUtils.deleteOldFilesFromInternalStorage(app, 2_000_000_000_000L);
        assertFalse(old.exists());
        assertTrue(edge.exists());

        String first = id(), second = id(), otherApp = id();
        storage.processFile(edge, first, app, false, "GLOBAL");
        // The pause gives the second session a later timestamp than the first.
        Thread.sleep(5);
        storage.processFile(edge, second, app, false, "GLOBAL");
        storage.processFile(edge, otherApp, id(), false, "GLOBAL");
        // Clearing with the second session's own timestamp removes only the first. The session at
        // the cutoff and the one under another app remain.
        StorageUploadSessionDataBase.clearOldSessions(app, Long.parseLong(session(second)[2]));
        assertNull(StorageUploadSessionDataBase.getLocalPath(first));
        assertEquals(edge.getPath(), StorageUploadSessionDataBase.getLocalPath(second));
        assertEquals(edge.getPath(), StorageUploadSessionDataBase.getLocalPath(otherApp));
    }
}
