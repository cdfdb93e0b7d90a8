// Stand-in for Firebase Realtime Database's FirebaseDatabase (not served by the registry): one
// database per process, kept in memory, whose writes complete at once.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory database: a tree of maps whose leaves are plain values.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    final Map<String, Object> mRoot = new LinkedHashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, "").child(path);
    }

    /**
     * Writes here complete when they are made, so none is ever outstanding.
     */
    public void purgeOutstandingWrites() {
    }
}
