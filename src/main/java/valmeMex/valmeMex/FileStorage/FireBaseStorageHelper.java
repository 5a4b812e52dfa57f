package valmeMex.valmeMex.FileStorage;

import android.net.Uri;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;

/**
 * Uploads the local copies of photos, videos and files to remote storage under their app's path,
 * signed in with the token the page gives, and answers their download URLs. Each file's progress
 * is kept in StorageUploadSessionDataBase.
 */
public class FireBaseStorageHelper {

    /** The status getFileDownloadUrl reports when the page has not given a storage token. */
    public static final String MISSING_AUTH_TOKEN = "missing_auth_token";
    /** No file was processed under the token. */
    static final String UNKNOWN_TOKEN = "unknown_token";
    static final String UPLOAD_FAILED = "upload_failed";

    private static final Object singletonLocker = new Object();
    private static FireBaseStorageHelper instance;

    /** One lock per token, so a token is never uploaded twice at the same time. */
    private final Map<String, Object> uploadLocks = new ConcurrentHashMap<>();

    public interface GetFileDownloadUrlListener {
        void onSuccess(String url);

        void onFailure(String status);
    }

    private FireBaseStorageHelper() {}

    public static FireBaseStorageHelper getInstance() {
        // Guards the lazy creation, so concurrent first calls share one instance.
        synchronized (singletonLocker) {
            if (instance == null) {
                instance = new FireBaseStorageHelper();
            }
            return instance;
        }
    }

    /**
     * Records the upload session of the file at once (so the token's local path can be looked up),
     * then, when signed in to storage, uploads it on a pool thread. Without sign-in the session
     * stays pending until getFileDownloadUrl asks for it.
     *
     * @param file the local copy; null when the copy is missing, and then nothing is recorded
     */
    public void processFile(File file, String token, String appGuid, boolean isAutomaticUpdates, String drz) {
        if (file == null) {
            Logger.logDebug("FireBaseStorageHelper: no local file for token " + token);
            return;
        }
        // The session is recorded before the sign-in check, so the path is known even when the
        // upload has to wait.
        StorageUploadSessionDataBase.recordSession(token, appGuid, drz, file.getAbsolutePath(), System.currentTimeMillis());
        Logger.logDebug("FireBaseStorageHelper: recorded upload session. token: " + token + "\tapp: " + appGuid
                + "\tautomatic updates: " + isAutomaticUpdates);

        // This reads the current user only. Sign-in from setAuthToken completes later, so a file
        // processed before then stays pending.
        if (!isSignedIn()) {
            Logger.logDebug("FireBaseStorageHelper: no storage auth, upload of " + token + " waits");
            return;
        }
        ThreadPoolManager.execute(() -> upload(token));
    }

    /**
     * Answers the token's download URL on a pool thread, uploading the file first when that has
     * not happened yet. MISSING_AUTH_TOKEN (at once) without a storage token, UNKNOWN_TOKEN when
     * no file was processed under the token, UPLOAD_FAILED when the upload fails.
     */
    public void getFileDownloadUrl(String token, GetFileDownloadUrlListener listener) {
        // This check runs before the work is scheduled, so MISSING_AUTH_TOKEN reaches the listener
        // on the caller's thread. Every other result arrives on a pool thread.
        if (!isSignedIn()) {
            listener.onFailure(MISSING_AUTH_TOKEN);
            return;
        }
        ThreadPoolManager.execute(() -> {
            StorageUploadSessionDataBase.Session session = StorageUploadSessionDataBase.getSession(token);
            if (session == null) {
                listener.onFailure(UNKNOWN_TOKEN);
                return;
            }
            // A stored URL is answered without uploading. Otherwise the upload runs here, blocking
            // this pool thread until it is done.
            String url = session.downloadUrl != null ? session.downloadUrl : upload(token);
            if (url != null) {
                listener.onSuccess(url);
            } else {
                listener.onFailure(UPLOAD_FAILED);
            }
        });
    }

    /**
     * Signs in to storage with the custom token the page gives.
     */
    public void setAuthToken(String token) {
        // Sign-in is asynchronous. isSignedIn stays false until the success listener would fire.
        FirebaseAuth.getInstance().signInWithCustomToken(token)
                .addOnSuccessListener(result ->
                        Logger.logDebug("FireBaseStorageHelper: signed in to storage as " + result.getUser().getUid()))
                .addOnFailureListener(e -> Logger.logDebugException("FireBaseStorageHelper: storage sign-in failed", e));
    }

    public void revokeStorageAuth() {
        FirebaseAuth.getInstance().signOut();
        Logger.logDebug("FireBaseStorageHelper: signed out of storage");
    }

    private boolean isSignedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * Uploads the token's local file to apps/&lt;app guid&gt;/&lt;token&gt;/&lt;file name&gt; and
     * stores its download URL. Blocks until done, so it runs on a pool thread.
     *
     * @return the download URL; null when there is no session or the upload failed
     */
    private String upload(String token) {
        // The same token always maps to the same lock object. A second caller for that token waits
        // here, then finds the URL the first one stored. Entries are never removed from the map.
        synchronized (uploadLocks.computeIfAbsent(token, key -> new Object())) {
            StorageUploadSessionDataBase.Session session = StorageUploadSessionDataBase.getSession(token);
            if (session == null) {
                return null;
            }
            // uploaded meanwhile by an earlier call
            if (session.downloadUrl != null) {
                return session.downloadUrl;
            }

            File file = new File(session.localPath);
            StorageReference reference = FirebaseStorage.getInstance().getReference()
                    .child("apps/" + session.appGuid + "/" + token + "/" + file.getName());
            // The state is marked before the blocking upload starts. This and the later updates
            // match the session's timestamp, so a row recorded again during the upload keeps its
            // own state.
            StorageUploadSessionDataBase.setState(token, session.timestamp, StorageUploadSessionDataBase.STATE_UPLOADING);
            try {
                // Tasks.await blocks the calling thread and throws on the main thread, so upload
                // must only run on a pool thread.
                UploadTask.TaskSnapshot snapshot = Tasks.await(reference.putFile(Uri.fromFile(file)));
                String url = Tasks.await(reference.getDownloadUrl()).toString();
                StorageUploadSessionDataBase.setUploaded(token, session.timestamp, url);
                Logger.logDebug("FireBaseStorageHelper: uploaded " + snapshot.getBytesTransferred() + " bytes to "
                        + reference.getPath());
                return url;
            } catch (ExecutionException | InterruptedException e) {
                StorageUploadSessionDataBase.setState(token, session.timestamp, StorageUploadSessionDataBase.STATE_FAILED);
                Logger.logDebugException("FireBaseStorageHelper: upload failed. token: " + token, e);
                return null;
            }
        }
    }
}
