package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-process tree, shared by every
 * caller of this process, in place of the server. Nodes are maps of child key to node, leaves are
 * String, Boolean, Long or Double; a write applies at once and its listeners and task run on the
 * main thread afterwards, as with the service's local cache. Listeners end with the application
 * that added them (under Robolectric each test has its own); the data stays for the process.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final Map<String, Object> ROOT = new HashMap<>();
    private static final List<Query.Registration> REGISTRATIONS = new ArrayList<>();
    private static Application application;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    /** The tree lives for the process, so persistence has nothing more to do. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    /** The node at the path (a map or a leaf), or null. */
    static synchronized Object read(List<String> path) {
        Object node = ROOT;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    static Task<Void> write(List<String> path, Object value) {
        Object node = normalize(value);
        synchronized (FirebaseDatabase.class) {
            if (path.isEmpty()) {
                ROOT.clear();
                if (node instanceof Map) ROOT.putAll((Map<String, Object>) node);
            } else {
                List<Map<String, Object>> parents = new ArrayList<>();
                Map<String, Object> parent = ROOT;
                for (String key : path.subList(0, path.size() - 1)) {
                    parents.add(parent);
                    Object next = parent.get(key);
                    if (!(next instanceof Map)) {
                        if (node == null) { parents.clear(); parent = null; break; }
                        next = new HashMap<String, Object>();
                        parent.put(key, next);
                    }
                    parent = (Map<String, Object>) next;
                }
                if (parent != null) {
                    String last = path.get(path.size() - 1);
                    if (node == null) parent.remove(last); else parent.put(last, node);
                    // A map left empty is no node: prune upwards.
                    for (int i = parents.size() - 1; i >= 0 && parent.isEmpty(); i--) {
                        parents.get(i).remove(path.get(i));
                        parent = parents.get(i);
                    }
                }
            }
        }
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverAll();
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    static void register(final Query.Registration registration) {
        synchronized (FirebaseDatabase.class) {
            forgetEndedApplication();
            REGISTRATIONS.add(registration);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                registration.deliver();
            }
        });
    }

    static synchronized void unregister(List<String> path, ValueEventListener listener) {
        for (int i = REGISTRATIONS.size() - 1; i >= 0; i--) {
            Query.Registration r = REGISTRATIONS.get(i);
            if (r.listener == listener && r.path.equals(path)) {
                r.active = false;
                REGISTRATIONS.remove(i);
            }
        }
    }

    private static void deliverAll() {
        List<Query.Registration> all;
        synchronized (FirebaseDatabase.class) {
            forgetEndedApplication();
            all = new ArrayList<>(REGISTRATIONS);
        }
        for (Query.Registration r : all) r.deliver();
    }

    private static void forgetEndedApplication() {
        Application current = ActivityThread.currentApplication();
        if (current == application) return;
        for (Query.Registration r : REGISTRATIONS) r.active = false;
        REGISTRATIONS.clear();
        application = current;
    }

    /** A value as the tree keeps it: whole numbers as Long, lists as maps keyed "0", "1", ...; empty as null. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float) {
                double d = ((Number) value).doubleValue();
                if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) <= Long.MAX_VALUE) return (long) d;
                return d;
            }
            return ((Number) value).longValue();
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i));
                if (child != null) map.put(String.valueOf(i), child);
            }
        } else {
            throw new IllegalArgumentException("Cannot store a value of " + value.getClass().getName());
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * A deep copy of a node for a reader, so later writes do not change what it holds: a map whose
     * keys are all whole numbers without leading zeros, the largest under twice their count, reads
     * back as a list (null where a key is missing), as the service gives it; any other as a HashMap.
     */
    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        if (map.isEmpty()) return null;
        int max = -1;
        for (Object key : map.keySet()) {
            String k = (String) key;
            if (!k.matches("0|[1-9][0-9]{0,8}")) { max = Integer.MAX_VALUE; break; }
            max = Math.max(max, Integer.parseInt(k));
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(copy(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            result.put((String) e.getKey(), copy(e.getValue()));
        }
        return result;
    }
}
