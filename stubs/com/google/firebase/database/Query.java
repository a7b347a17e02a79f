/*
 * Stand-in for Firebase's Query: a path, and optionally a child value that its children must
 * equal. Listeners are called at once, on the caller's thread, and child listeners again after
 * each write.
 */
package com.google.firebase.database;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final String path;
    private final String orderByChild;
    private final Object equalTo;

    Query(String path, String orderByChild, Object equalTo) {
        this.path = path;
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
    }

    /** Children keep key order; orderByChild is only used with equalTo, whose matches share one value. */
    public Query orderByKey() {
        return new Query(path, null, null);
    }

    public Query orderByChild(String child) {
        return new Query(path, child, null);
    }

    /**
     * Only a String is accepted here, where Firebase also has equalTo for double, boolean and a
     * key argument.
     */
    public Query equalTo(String value) {
        return new Query(path, orderByChild, value);
    }

    Object value() {
        Object node = FirebaseDatabase.getInstance().read(path);
        if (equalTo == null || !(node instanceof Map)) return node;
        Map<String, Object> matches = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            if (Objects.equals(FirebaseDatabase.read(child.getValue(), orderByChild), equalTo)) {
                matches.put(child.getKey(), child.getValue());
            }
        }
        return matches.isEmpty() ? null : matches;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(path, value()));
    }

    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        Runnable watcher = new Runnable() {
            Map<String, Object> known = new TreeMap<>();

            @Override
            public void run() {
                Object value = value();
                Map<String, Object> now = value instanceof Map ? (Map<String, Object>) value : new TreeMap<String, Object>();
                for (Map.Entry<String, Object> child : known.entrySet()) {
                    if (!now.containsKey(child.getKey())) {
                        listener.onChildRemoved(new DataSnapshot(path + "/" + child.getKey(), child.getValue()));
                    }
                }
                String previous = null;
                // onChildMoved is never called: children always come in key order here, so none
                // can move, whereas Firebase reports moves when an ordered child's value changes
                // its place.
                for (Map.Entry<String, Object> child : now.entrySet()) {
                    DataSnapshot snapshot = new DataSnapshot(path + "/" + child.getKey(), child.getValue());
                    if (!known.containsKey(child.getKey())) listener.onChildAdded(snapshot, previous);
                    else if (!known.get(child.getKey()).equals(child.getValue())) listener.onChildChanged(snapshot, previous);
                    previous = child.getKey();
                }
                known = now;
            }
        };
        FirebaseDatabase.getInstance().childWatchers.put(listener, watcher);
        watcher.run();
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().childWatchers.remove(listener);
    }
}
