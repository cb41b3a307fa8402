package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Stand-in for Firebase Storage's FirebaseStorage: objects are files under a local folder, the
 * system property "firebase.storage.dir" when set, else "storage" in the application's files
 * folder. Every bucket maps to that folder; an object's path is its path below it.
 */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** A "gs://bucket/path" URL: the bucket is this folder, the path is kept. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"gs".equals(uri.getScheme()) || uri.getAuthority() == null) {
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + url);
        }
        return getReference().child(uri.getPath() == null ? "" : uri.getPath());
    }

    static File root() {
        String dir = System.getProperty("firebase.storage.dir");
        if (dir != null) return new File(dir);
        return new File(ActivityThread.currentApplication().getFilesDir(), "storage");
    }

    /** Runs the work on the main thread after this call returns and completes the task with it. */
    static <T> Task<T> run(final Callable<T> work) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, work);
    }
}
