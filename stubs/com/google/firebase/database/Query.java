package com.google.firebase.database;

import java.util.List;

/**
 * Stand-in for Firebase Realtime Database's Query: a path in the in-process tree of
 * {@link FirebaseDatabase} that value listeners watch.
 */
public class Query {
    final List<String> path;

    Query(List<String> path) {
        this.path = path;
    }

    /** The whole tree is kept in-process, so every path is always in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    /**
     * Delivers the current value on the main thread, then again after every change at, above or
     * below this path, until removed.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.register(new Registration(path, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unregister(path, listener);
    }

    /** One listener at one path and the value it was last given. */
    static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        boolean active = true;
        private boolean delivered;
        private Object last;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }

        /** Called on the main thread: hands the listener the value when it is new to it. */
        void deliver() {
            if (!active) return;
            Object value = FirebaseDatabase.read(path);
            if (delivered && (value == null ? last == null : value.equals(last))) return;
            delivered = true;
            last = value;
            listener.onDataChange(new DataSnapshot(value));
        }
    }
}
