package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-process tree
 * of {@link FirebaseDatabase}.
 */
public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path);
    }

    /** The location below this one; a path with '/' goes down several levels. */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) childPath.add(key);
        }
        return new DatabaseReference(childPath);
    }

    /**
     * Replaces the value here: null, String, Boolean, a number, or a Map or List of those (an empty
     * one, like null, removes the node). The task completes on the main thread after the listeners
     * have been told.
     */
    public Task<Void> setValue(Object value) {
        return FirebaseDatabase.write(path, value);
    }
}
