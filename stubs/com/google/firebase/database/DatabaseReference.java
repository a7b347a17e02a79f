/*
 * Stand-in for Firebase's DatabaseReference: a place in the stand-in's tree (see FirebaseDatabase).
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {
    private static long lastPushTime;

    DatabaseReference(String path) {
        super(path, null, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(this.path + "/" + path);
    }

    /** A new child whose key is unique and sorts after the keys pushed before it. */
    public DatabaseReference push() {
        // Keys here are -K and a millisecond count, unlike Firebase's 20-character time-and-random
        // push keys.
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        return child("-K" + lastPushTime);
    }

    /** Plain values, maps and objects (by their public fields); null removes the node. */
    public void setValue(Object value) {
        FirebaseDatabase.getInstance().write(path, value);
    }

    public String getKey() {
        return new DataSnapshot(path, null).getKey();
    }
}
