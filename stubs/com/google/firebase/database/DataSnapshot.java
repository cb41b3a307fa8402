package com.google.firebase.database;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database's DataSnapshot: the value of a location of the
 * in-process tree at one moment, as {@link FirebaseDatabase} read it.
 */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public long getChildrenCount() {
        if (value instanceof Map) return ((Map<?, ?>) value).size();
        long count = 0;
        if (value instanceof List) {
            for (Object child : (List<?>) value) if (child != null) count++;
        }
        return count;
    }

    /** String, Boolean, Long, Double, HashMap&lt;String, Object&gt;, ArrayList, or null. */
    public Object getValue() {
        return value;
    }
}
