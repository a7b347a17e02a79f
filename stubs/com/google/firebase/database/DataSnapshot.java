/*
 * Stand-in for Firebase's DataSnapshot: a node of the stand-in's tree as it was when read.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String path;
    private final Object value;

    DataSnapshot(String path, Object value) {
        this.path = path;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(this.path + "/" + path, FirebaseDatabase.read(value, path));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object key : ((Map<?, ?>) value).keySet()) children.add(child((String) key));
        }
        return children;
    }

    public String getKey() {
        List<String> keys = FirebaseDatabase.keys(path);
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public Object getValue() {
        return value;
    }

    /** A plain value as it is, or a new T whose public fields are filled from the children of the same names. */
    public <T> T getValue(Class<T> type) {
        if (!(value instanceof Map) || Map.class.isAssignableFrom(type)) return type.cast(value);
        try {
            T object = type.newInstance();
            // Only public fields are filled here, matched by exact name; Firebase's mapper also
            // fills through public setters.
            for (Field field : type.getFields()) {
                Object child = ((Map<?, ?>) value).get(field.getName());
                if (child instanceof Number && field.getType() == int.class) field.setInt(object, ((Number) child).intValue());
                else if (child instanceof Number && field.getType() == float.class) field.setFloat(object, ((Number) child).floatValue());
                else if (child != null) field.set(object, child);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
