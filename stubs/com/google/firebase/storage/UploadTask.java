package com.google.firebase.storage;

import java.io.File;
import java.io.InputStream;

/** Stand-in for Firebase Storage's UploadTask: stores a stream as the object's file. */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private final File object;
    private final InputStream stream;

    UploadTask(File object, InputStream stream) {
        this.object = object;
        this.stream = stream;
    }

    @Override
    TaskSnapshot transfer() throws Exception {
        TaskSnapshot snapshot = new TaskSnapshot();
        File folder = object.getParentFile();
        if (folder != null) folder.mkdirs();
        copy(stream, object, snapshot);
        return snapshot;
    }

    /** The state of an upload, given to the listeners. */
    public class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
