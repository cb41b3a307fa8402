package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Firebase App Indexing's FirebaseAppIndex: with no on-device index to feed, it keeps
 * the indexables it was given in-process.
 */
public class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();
    private final List<Indexable> indexables = new ArrayList<>();

    private FirebaseAppIndex() {
    }

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    /** Keeps the indexables; the task is complete on return. */
    public synchronized Task<Void> update(Indexable... updates) {
        indexables.addAll(Arrays.asList(updates));
        return Tasks.forResult(null);
    }
}
