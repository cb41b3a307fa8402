package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;

/** Stand-in for Firebase Storage's FileDownloadTask: copies the object's file into a local file. */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    private final StorageReference reference;
    private final File destination;

    FileDownloadTask(StorageReference reference, File destination) {
        this.reference = reference;
        this.destination = destination;
    }

    @Override
    TaskSnapshot transfer() throws Exception {
        File object = reference.existing();
        TaskSnapshot snapshot = new TaskSnapshot();
        copy(new FileInputStream(object), destination, snapshot);
        return snapshot;
    }

    /** The state of a download, given to the listeners. */
    public class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
