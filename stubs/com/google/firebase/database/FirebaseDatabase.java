// In-process stand-in for Firebase's Realtime Database SDK and its server: one tree per process,
// shared by every screen and service of the app, written from the app's calls.
package com.google.firebase.database;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    // Nodes are never changed in place: a write copies the maps along its path, so a snapshot keeps
    // the value it was taken with. A map node holds its children; any other node is a value.
    private Object root;
    private final List<Map.Entry<List<String>, ValueEventListener>> listeners = new ArrayList<>();
    final List<List<String>> removedOnDisconnect = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        keys.removeIf(String::isEmpty);
        return keys;
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    Object valueAt(List<String> path) {
        return at(root, path);
    }

    // Listeners are called on the writing thread, for each change at or below their path.
    void write(List<String> path, Object value) {
        Object before = root;
        root = put(root, path, 0, toNode(value));
        for (Map.Entry<List<String>, ValueEventListener> l : new ArrayList<>(listeners)) {
            Object now = at(root, l.getKey());
            if (!Objects.equals(at(before, l.getKey()), now) && listeners.contains(l)) {
                l.getValue().onDataChange(new DataSnapshot(now));
            }
        }
    }

    void listen(List<String> path, ValueEventListener listener) {
        listeners.add(new AbstractMap.SimpleImmutableEntry<>(path, listener));
    }

    void stopListening(List<String> path, ValueEventListener listener) {
        listeners.remove(new AbstractMap.SimpleImmutableEntry<>(path, listener));
    }

    // A node left with no children disappears.
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> copy = new LinkedHashMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) copy.put((String) e.getKey(), e.getValue());
        }
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    // Whole numbers are kept as Long and others as Double, as the server keeps them.
    private static Object toNode(Object value) {
        if (value instanceof Map) {
            Map<String, Object> node = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toNode(e.getValue());
                if (child != null) node.put(String.valueOf(e.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Byte || value instanceof Short || value instanceof Integer) return ((Number) value).longValue();
        if (value instanceof Float) return ((Number) value).doubleValue();
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long || value instanceof Double) {
            return value;
        }
        throw new IllegalArgumentException("Cannot store " + value.getClass().getName());
    }
}
