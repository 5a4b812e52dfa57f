/*
 * Robolectric tests of the photo, video and file-picking calls that the page makes through
 * AppHost. Each test launches a host, tells it the page's script has loaded, and calls a bridge
 * method by name. It then feeds back an activity result with a generated JPEG, a temporary text
 * file or a content URI. The tests check the script the host evaluates, the dialog it shows and
 * the intents it starts, plus the internal copy, base64 data and local path stored under the
 * returned token. The helpers below build the input files, set fake media durations, and pull the
 * token out of the evaluated callback.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * Matches a single-quoted run of exactly 36 lowercase hex digits and dashes, the shape of a
     * UUID. The callbacks quote the token this way, and group 1 is the token without its quotes.
     */
    private static final Pattern TOKEN = Pattern.compile("'([0-9a-f-]{36})'");

    /**
     * Writes a blank ARGB bitmap of the given size to a new temporary .jpg at quality 90, so the
     * camera and gallery paths get a real JPEG to copy.
     */
    static File jpeg(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("photo", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Puts the file in a fresh temporary directory under the exact name given, so tests can check
     * that the picked name ("notes.txt") comes back unchanged.
     */
    static File textFile(String name, String text) throws Exception {
        File file = new File(Files.createTempDirectory("picked").toFile(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Registers a duration in milliseconds for this URI string with the shadow retriever and
     * returns the same string. A test can then wrap a URI and its fake length in one expression.
     */
    private static String duration(String uri, String milliseconds) {
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_DURATION, milliseconds);
        return uri;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Launches the host and reports the page script as loaded, the state every test in this class
     * starts from.
     */
    private static AppHost ready() {
        AppHost host = AppHost.launch();
        host.call("onJavaScriptLoaded");
        return host;
    }

    /**
     * Fails with the whole script as the message when no token is found, so a broken callback
     * shows what was actually evaluated.
     */
    private static String token(String script) {
        Matcher matcher = TOKEN.matcher(script);
        assertTrue(script, matcher.find());
        return matcher.group(1);
    }

    private static String title(AppHost host) {
        return shadowOf(host.dialog()).getTitle().toString();
    }

    /**
     * The intent most recently passed to startActivity; it fails if nothing has been started yet.
     */
    private static Intent lastStarted(AppHost host) {
        return host.started.get(host.started.size() - 1);
    }

    /**
     * Internal copies live under files/default/ in the activity's private files directory.
     */
    private static File internal(AppHost host, String name) {
        return new File(host.activity.getFilesDir(), "default/" + name);
    }

    /** How many of this process's descriptors are open on the file. */
    private static long openOn(File file) throws Exception {
        // toRealPath resolves links, so the target compares equal to what the /proc descriptor
        // links point at.
        Path target = file.toPath().toRealPath();
        // Each entry in /proc/self/fd is a symbolic link to whatever that descriptor has open.
        // This only works on Linux.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    // Descriptors can close while the listing is read, or may not be readable
                    // links. Those are counted as not open on the file.
                    return false;
                }
            }).count();
        }
    }

    /**
     * Runs one full chooseFile round. The picker is asked for with a callback template whose {0}
     * takes the token and {1} the file name. The file is exposed as a content URI through
     * PrivateFileContentProvider, and an OK result with that URI is delivered.
     */
    private static String pickFile(AppHost host, File file) throws Exception {
        host.call("chooseFile", "file('{0}', '{1}')", "GLOBAL");
        Uri document = PrivateFileContentProvider.allowFile(file.getPath(), true);
        host.result(Activity.RESULT_OK, new Intent().setData(document), null);
        return token(host.lastEvaluated());
    }

    @Test
    public void takePhotoFromCameraCallsBackWithTokenOfInternalCopy() throws Exception {
        AppHost host = ready();
        host.call("takePhoto", "{\"callback\":\"photo('{0}')\",\"galleryEnabled\":false}");
        // Gallery is disabled, so no source dialog appears and the camera intent is started
        // directly.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, lastStarted(host).getAction());

        // The third argument stands for the file the camera wrote. The host treats it as the
        // capture result for the pending request.
        host.result(Activity.RESULT_OK, null, jpeg(40, 30));
        String token = token(host.lastEvaluated());
        assertEquals("photo('" + token + "')", host.lastEvaluated());
        assertEquals(token, host.call("returnPhoto"));
        String base64 = (String) host.call("getBase64Photo", token);
        assertTrue(base64, base64.startsWith("data:image/jpeg;base64,/9j/"));
        // The token also keys the upload-session table: its local path is the internal file
        // "Track_<token>.jpg".
        assertEquals(internal(host, "Track_" + token + ".jpg").getPath(), StorageUploadSessionDataBase.getLocalPath(token));

        host.call("takePhoto", "{\"callback\":\"gallery('{0}')\",\"exposeToGallery\":true}");
        // With exposeToGallery the capture target is a MediaStore URI rather than a private file.
        assertEquals(MediaStore.AUTHORITY, ((Uri) lastStarted(host).getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        host.result(Activity.RESULT_OK, null, jpeg(40, 30));
        assertTrue(host.lastEvaluated().startsWith("gallery('"));

        // a gallery that takes no new item: the photo is kept privately instead
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        host.call("takePhoto", "{\"callback\":\"kept('{0}')\",\"exposeToGallery\":true}");
        host.result(Activity.RESULT_OK, null, jpeg(40, 30));
        assertTrue(host.lastEvaluated().startsWith("kept('"));
    }

    @Test
    public void photoCopiesThatCannotBeMadeHoldUpNoLaterPhoto() throws Exception {
        AppHost host = ready();
        File folder = new File(host.activity.getFilesDir(), "default");
        // Placing a plain file at the path of the default folder makes the internal copies for the
        // next two photos fail.
        assertTrue(folder.createNewFile()); // a file where the app's folder goes
        host.call("takePhoto", "{\"callback\":\"photo('{0}')\",\"galleryEnabled\":true}");
        // Index 1 in the source dialog is the gallery option, as the later gallery tests also rely
        // on.
        host.click(1);
        host.result(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(20, 20))), null);
        host.call("takePhoto", "{\"callback\":\"photo('{0}')\"}");
        host.result(Activity.RESULT_OK, null, jpeg(40, 30));
        // The folder file is removed before the token is read back, so only the earlier failed
        // copies are under test.
        assertTrue(folder.delete());

        host.call("getBase64Photo", token(host.lastEvaluated()));
        // If a failed copy left its token pending, getBase64Photo would log a wait, and that log
        // must be absent.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Waited for 5 sec")));
    }

    @Test
    public void takePhotoOffersSourcesAndShowsRefusedCameraPermission() throws Exception {
        AppHost host = ready();
        host.call("takePhoto", "{\"callback\":\"photo('{0}')\",\"galleryEnabled\":true}");
        assertEquals("Select photo source", title(host));
        host.click(1);
        host.result(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(20, 20))), null);
        String token = token(host.lastEvaluated());
        assertTrue(((String) host.call("getBase64Photo", token)).startsWith("data:image/jpeg;base64,"));

        int evaluated = host.evaluated().size();
        int started = host.started.size();
        // The camera permission is refused this time, so the dialog title changes and no intent
        // starts. No callback script runs either, as the unchanged counts show.
        host.denyNextPermission();
        host.call("takePhoto", "{\"callback\":\"photo('{0}')\"}");
        assertEquals("Permission needed", title(host));
        assertEquals(started, host.started.size());
        assertEquals(evaluated, host.evaluated().size());
    }

    @Test
    public void takeVideoRefusesPickedVideosOverTenSeconds() throws Exception {
        AppHost host = ready();
        // Both files contain a single byte. Only the durations set here differ: 10900 ms is
        // accepted and 11000 ms is refused, so the cutoff lies between them.
        Uri shortVideo = Uri.parse(duration(Uri.fromFile(textFile("short.mp4", "v")).toString(), "10900"));
        Uri longVideo = Uri.parse(duration(Uri.fromFile(textFile("long.mp4", "v")).toString(), "11000"));

        host.call("takeVideo", "{\"callback\":\"video('{0}')\",\"galleryEnabled\":true}");
        assertEquals("Select video source", title(host));
        host.click(1);
        host.result(Activity.RESULT_OK, new Intent().setData(shortVideo), null);
        assertTrue(host.lastEvaluated().startsWith("video('"));

        int evaluated = host.evaluated().size();
        host.call("takeVideo", "{\"callback\":\"video('{0}')\",\"galleryEnabled\":true}");
        host.click(1);
        host.result(Activity.RESULT_OK, new Intent().setData(longVideo), null);
        assertEquals("Video too long", title(host));
        // A refused video evaluates no callback; only the "Video too long" dialog appears.
        assertEquals(evaluated, host.evaluated().size());
    }

    @Test
    public void takeVideoFromCameraLogsVideoTakenEvent() throws Exception {
        AppHost host = ready();
        host.call("takeVideo", "{\"callback\":\"video('{0}')\"}");
        Intent camera = lastStarted(host);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // The camera is asked to stop recording after 10 (seconds, for EXTRA_DURATION_LIMIT).
        assertEquals(10, camera.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        String name = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        // The duration is registered for the output file's path in the external "Pictures"
        // directory, the path the host reads the length from. 12000 ms then shows up as 12 in the
        // logged event.
        duration(new File(host.activity.getExternalFilesDir("Pictures"), name).getPath(), "12000");
        host.result(Activity.RESULT_OK, null, textFile("clip.mp4", "recorded"));
        List<String> scripts = host.evaluated();
        // The event script is evaluated just before the callback, so it is second-to-last.
        assertEquals("JeeneeBrowserAPI.log.videoTaken(false, 12, 0, true)", scripts.get(scripts.size() - 2));
        // The output name is "Track_" plus the token plus an extension, so characters 6 through 41
        // are the 36-character token. For "Track_<uuid>.mp4", substring(6, 42) gives the uuid.
        assertEquals("video('" + name.substring(6, 42) + "')", scripts.get(scripts.size() - 1));
        assertEquals("recorded", read(internal(host, name)));
    }

    @Test
    public void chooseFileCallsBackWithTokenAndNameAndGivesDataUri() throws Exception {
        AppHost host = ready();
        File picked = textFile("notes.txt", "hello file");
        String token = pickFile(host, picked);
        assertEquals("file('" + token + "', 'notes.txt')", host.lastEvaluated());
        assertEquals(Intent.ACTION_GET_CONTENT, lastStarted(host).getAction());
        // The data URI carries the picked text base64-encoded, with the text/plain type taken from
        // the .txt file.
        assertEquals("data:text/plain;base64,aGVsbG8gZmlsZQ==", host.call("getBase64Photo", token));
        // After copying, no descriptor of this process is still open on the picked source file.
        assertEquals(0, openOn(picked));
        assertEquals("hello file", read(internal(host, "notes.txt")));

        host.call("chooseFile", "file('{0}', '{1}')", "GLOBAL");
        // A cancelled picker gives no callback script, only an error toast.
        host.result(Activity.RESULT_CANCELED, null, null);
        assertEquals("Error while choosing file", host.latestToast());

        // a chosen file that can't be read leaves the stored photo of the same name
        host.call("takePhoto", "{\"callback\":\"photo('{0}')\"}");
        Uri capture = (Uri) lastStarted(host).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        host.result(Activity.RESULT_OK, null, jpeg(40, 30));
        String photo = token(host.lastEvaluated());
        host.call("chooseFile", "file('{0}', '{1}')", "GLOBAL");
        // The photo's own capture URI is offered as the chosen file; the existing comment above
        // states what must survive.
        host.result(Activity.RESULT_OK, new Intent().setData(capture), null);
        assertTrue(((String) host.call("getBase64Photo", photo)).startsWith("data:image/jpeg;base64,/9j/"));
    }

    @Test
    public void storageUrlNeedsAuthAndClearingRemovesFilesAndSessions() throws Exception {
        AppHost host = ready();
        // Auth is revoked first because the storage state is shared, so an earlier test's token
        // cannot leak in.
        host.call("revokeStorageAuth");
        String token = pickFile(host, textFile("report.txt", "remote bytes"));
        host.call("getFileStorageUrl", token, "url('{0}')");
        assertEquals("url('missing_auth_token')", host.lastEvaluated());

        host.call("setStorageAuth", "page-token");
        host.call("getFileStorageUrl", token, "url('{0}')");
        // Strips the url('...') wrapper to leave just the callback argument.
        String url = host.lastEvaluated().replaceAll("^url\\('(.*)'\\)$", "$1");
        // The URL is a file: URL under apps/default/<token>/ that keeps the original file name.
        assertTrue(url, url.startsWith("file:") && url.endsWith("/apps/default/" + token + "/report.txt"));
        assertEquals("remote bytes", read(new File(Uri.parse(url).getPath())));

        // Picking the file took a persistable URI grant, and clearing must drop it.
        assertFalse(host.activity.getContentResolver().getPersistedUriPermissions().isEmpty());
        // The second argument is the current time in milliseconds plus one second.
        host.call("clearPhotoStorageForApp", "default", System.currentTimeMillis() + 1000);
        assertTrue(host.activity.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertFalse(internal(host, "report.txt").exists());
        assertNull(StorageUploadSessionDataBase.getLocalPath(token));
        host.call("getFileStorageUrl", token, "url('{0}')");
        // Once the session is removed, the callback still runs, but with an empty string rather
        // than the missing-auth marker.
        assertEquals("url('')", host.lastEvaluated());
    }
}
