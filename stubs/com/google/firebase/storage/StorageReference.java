package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Stand-in for Firebase Storage's StorageReference: a path below the local folder of
 * {@link FirebaseStorage}; the object is the file at that path.
 */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** The reference below this one; '/' separates levels. */
    public StorageReference child(String pathString) {
        StringBuilder childPath = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (childPath.length() > 0) childPath.append('/');
            childPath.append(part);
        }
        return new StorageReference(childPath.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(file(), new ByteArrayInputStream(bytes));
    }

    /** Stores what the stream gives, then closes it. */
    public UploadTask putStream(InputStream stream) {
        return new UploadTask(file(), stream);
    }

    /** Copies the object into the destination; fails when there is no object here. */
    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(this, destination);
    }

    /** Its updatedTimeMillis is the last change of the stored file. */
    public Task<StorageMetadata> getMetadata() {
        return FirebaseStorage.run(new Callable<StorageMetadata>() {
            @Override
            public StorageMetadata call() throws Exception {
                return new StorageMetadata(existing().lastModified());
            }
        });
    }

    /** A file URI of the stored object. */
    public Task<Uri> getDownloadUrl() {
        return FirebaseStorage.run(new Callable<Uri>() {
            @Override
            public Uri call() throws Exception {
                return Uri.fromFile(existing());
            }
        });
    }

    private File file() {
        return new File(FirebaseStorage.root(), path);
    }

    /** The object's file; fails when there is none. */
    File existing() throws FirebaseException {
        File file = file();
        if (!file.isFile()) throw new FirebaseException("Object does not exist at location.");
        return file;
    }
}
