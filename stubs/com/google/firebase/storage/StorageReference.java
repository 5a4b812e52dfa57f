/*
 * Stand-in for Firebase Cloud Storage's object reference, which no registry here serves: a path in
 * the folder that FirebaseStorage's stand-in uses as its bucket.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import valmeMex.valmeMex.AppSheetApplication;

public class StorageReference {

    private final FirebaseStorage storage;
    /** Path in the bucket without a leading slash; "" for the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * @return the path in the bucket, starting with "/"
     */
    public String getPath() {
        return "/" + path;
    }

    /**
     * Copies what the Uri (file:// or content://) holds to this path, on the stand-in's thread.
     */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        storage.getExecutor().execute(() -> {
            try (InputStream inputStream = AppSheetApplication.getContext().getContentResolver().openInputStream(uri)) {
                if (inputStream == null) {
                    throw new FileNotFoundException("Cannot read " + uri);
                }
                File object = getObjectFile();
                FileUtils.copyInputStreamToFile(inputStream, object);
                source.setResult(new UploadTask.TaskSnapshot(object.length()));
            } catch (Exception e) {
                // Errors pass on unwrapped here, where the real client gives a StorageException.
                source.setException(e);
            }
        });
        return new UploadTask(source.getTask());
    }

    /**
     * @return the file:// URL of the stored object; fails when nothing was uploaded to this path
     */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        storage.getExecutor().execute(() -> {
            File object = getObjectFile();
            if (object.isFile()) {
                source.setResult(Uri.fromFile(object));
            } else {
                // The real client fails with a StorageException here, not a FileNotFoundException.
                source.setException(new FileNotFoundException("Object does not exist at location: " + getPath()));
            }
        });
        return source.getTask();
    }

    private File getObjectFile() {
        return new File(storage.getRoot(), path);
    }
}
