/*
 * Stand-in for Firebase Cloud Storage's client, which no registry here serves: the bucket is a
 * folder of this app on this machine, <files dir>/remote_storage. Uploads copy the bytes there on
 * a thread of the stand-in, and a download URL is the file:// URL of the stored copy.
 */
package com.google.firebase.storage;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import valmeMex.valmeMex.AppSheetApplication;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "remote-storage-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /**
     * @return a reference to the root of the bucket
     */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /**
     * The bucket's folder. The real client takes its context from FirebaseApp; here it is the
     * app's context.
     */
    File getRoot() {
        return new File(AppSheetApplication.getContext().getFilesDir(), "remote_storage");
    }

    ExecutorService getExecutor() {
        return executor;
    }
}
