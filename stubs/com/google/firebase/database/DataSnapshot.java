// Stand-in for Firebase Realtime Database's DataSnapshot (not served by the registry).
package com.google.firebase.database;

import java.util.Map;

/**
 * The value read at one location: null, a String, Long, Double or Boolean, a List or a Map of
 * such values.
 */
public class DataSnapshot {

    private final DatabaseReference mRef;
    private final Object mValue;

    DataSnapshot(DatabaseReference ref, Object value) {
        mRef = ref;
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }

    public boolean exists() {
        return mValue != null;
    }

    public long getChildrenCount() {
        return (mValue instanceof Map) ? ((Map<?, ?>) mValue).size() : 0;
    }

    public DataSnapshot child(String path) {
        DatabaseReference child = mRef.child(path);
        return new DataSnapshot(child, child.read());
    }
}
