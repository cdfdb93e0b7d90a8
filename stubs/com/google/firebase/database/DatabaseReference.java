// Stand-in for Firebase Realtime Database's DatabaseReference (not served by the registry).
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location in the in-memory database. setValue stores the value converted as Firebase converts
 * it (objects become maps of their public fields, numbers become Long or Double) and calls the
 * listener at once; reads answer from what is stored.
 */
public class DatabaseReference {

    /**
     * Called when a write has been stored, or has failed.
     */
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private static long sLastPushTime = 0;
    private static int sPushCount = 0;

    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    public DatabaseReference child(String path) {
        String clean = path.replaceAll("^/+|/+$", "");
        return new DatabaseReference(mDatabase, mPath.isEmpty() ? clean : mPath + "/" + clean);
    }

    /**
     * A child with a new key, ordered after every key pushed before it.
     */
    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        synchronized (DatabaseReference.class) {
            sPushCount = (now == sLastPushTime) ? sPushCount + 1 : 0;
            sLastPushTime = now;
            // Keys here are a dash, the 13-digit millisecond time and a six-digit counter, unlike
            // Firebase, whose push keys encode the time and random characters.
            return child(String.format("-%013d%06d", now, sPushCount));
        }
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public void setValue(Object value, CompletionListener listener) {
        DatabaseError error = null;
        try {
            write(convert(value));
        } catch (IllegalArgumentException e) {
            // An unsupported type here ends in an error passed to the listener, where Firebase
            // throws a DatabaseException from setValue.
            error = new DatabaseError(DatabaseError.INVALID_TOKEN, e.getMessage(), mPath);
        }
        if (listener != null) {
            // The listener runs on this thread before setValue returns, unlike Firebase, which
            // calls it later on the main thread.
            listener.onComplete(error, this);
        }
    }

    @SuppressWarnings("unchecked")
    Object read() {
        synchronized (mDatabase) {
            Object node = mDatabase.mRoot;
            for (String key : segments()) {
                if (!(node instanceof Map)) {
                    return null;
                }
                node = ((Map<String, Object>) node).get(key);
            }
            return node;
        }
    }

    @SuppressWarnings("unchecked")
    private void write(Object value) {
        synchronized (mDatabase) {
            String[] keys = segments();
            Map<String, Object> node = mDatabase.mRoot;
            for (int i = 0; i < keys.length - 1; i++) {
                Object next = node.get(keys[i]);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    node.put(keys[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (value == null) {
                node.remove(keys[keys.length - 1]);
            } else {
                node.put(keys[keys.length - 1], value);
            }
        }
    }

    private String[] segments() {
        return mPath.isEmpty() ? new String[0] : mPath.split("/");
    }

    private static Object convert(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), convert(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(convert(item));
            }
            return list;
        }
        if (value.getClass().isArray() || value instanceof Character || value.getClass().isEnum()) {
            throw new IllegalArgumentException("Serializing " + value.getClass().getSimpleName() + " is not supported");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        // Only public fields are read, unlike Firebase, which also reads public getters.
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    Object fieldValue = convert(field.get(value));
                    if (fieldValue != null) {
                        map.put(field.getName(), fieldValue);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return map;
    }
}
