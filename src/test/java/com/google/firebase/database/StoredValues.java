package com.google.firebase.database;

/**
 * Reads for the tests what the in-memory database holds.
 */
public final class StoredValues {

    private StoredValues() {
    }

    /**
     * @return the value stored at the path: a map, a list or a plain value, or null
     */
    public static Object at(String path) {
        return FirebaseDatabase.getInstance().getReference(path).read();
    }
}
