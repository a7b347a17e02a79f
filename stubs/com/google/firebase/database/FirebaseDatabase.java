/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database), which
 * no registry here serves, and for its server: one in-memory tree per process. At first use it loads
 * the JSON file that the system property firebase.data names, if any.
 */
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    /** Integer keys first, in numeric order, then the others as strings, as the service orders them. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            // Only up to nine digits count as a number here, so a ten-digit key such as 1234567890
            // sorts as a string; Firebase orders every key that fits a 32-bit integer numerically.
            boolean aNumber = a.matches("0|-?[1-9]\\d{0,8}"), bNumber = b.matches("0|-?[1-9]\\d{0,8}");
            if (aNumber && bNumber) return Long.compare(Long.parseLong(a), Long.parseLong(b));
            return aNumber != bNumber ? (aNumber ? -1 : 1) : a.compareTo(b);
        }
    };
    private static FirebaseDatabase instance;

    /** The whole tree; never changed in place, a write replaces the maps along its path. */
    private Object root;
    /** Each runs after every write, to tell its child listener what changed under its query. */
    final Map<ChildEventListener, Runnable> childWatchers = new LinkedHashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            String data = System.getProperty("firebase.data");
            if (data != null) {
                try {
                    instance.root = tree(new JSONObject(new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    throw new IllegalStateException("cannot load " + data, e);
                }
            }
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }

    static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys;
    }

    static Object read(Object node, String path) {
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    Object read(String path) {
        return read(root, path);
    }

    void write(String path, Object value) {
        root = put(root, keys(path), 0, tree(value));
        // Every child watcher runs inside the write, before setValue returns, whereas Firebase
        // delivers child events later, on the main thread.
        for (Runnable watcher : new ArrayList<>(childWatchers.values())) watcher.run();
    }

    private static Object put(Object node, List<String> keys, int index, Object value) {
        if (index == keys.size()) return value;
        Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll((Map<String, Object>) node);
        Object child = put(copy.get(keys.get(index)), keys, index + 1, value);
        if (child == null) copy.remove(keys.get(index));
        else copy.put(keys.get(index), child);
        return copy.isEmpty() ? null : copy;
    }

    /** A value as the tree holds it: maps of sorted keys, whole numbers as Long, objects by their public fields. */
    static Object tree(Object value) {
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) ? (Object) (long) number : (Object) number;
        }
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        Map<String, Object> children = new TreeMap<>(KEY_ORDER);
        try {
            if (value instanceof JSONObject) {
                for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    children.put(key, ((JSONObject) value).get(key));
                }
            } else if (value instanceof Map) {
                children.putAll((Map<String, ?>) value);
            } else {
                for (Field field : value.getClass().getFields()) {
                    // Objects are stored by their public instance fields only; Firebase's mapper
                    // also reads public getters and skips members marked Exclude.
                    if (!Modifier.isStatic(field.getModifiers())) children.put(field.getName(), field.get(value));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        Map<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> child : children.entrySet()) {
            Object converted = tree(child.getValue());
            if (converted != null) node.put(child.getKey(), converted);
        }
        return node.isEmpty() ? null : node;
    }
}
