// Stand-in for Firebase Remote Config (not served by the registry): there is no config server
// here, so a fetch succeeds with no values and the app runs on the defaults it sets.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers getBoolean and getLong from the activated values, then from the defaults, then with
 * false or 0.
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;

    private final FirebaseRemoteConfigInfo mInfo = new FirebaseRemoteConfigInfo();
    private final Map<String, Object> mDefaults = new HashMap<>();
    private final Map<String, Object> mFetched = new HashMap<>();
    private final Map<String, Object> mActive = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return mInfo;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        mDefaults.clear();
        mDefaults.putAll(defaults);
    }

    /**
     * With no server to ask, the fetched set is empty.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        mFetched.clear();
        return Tasks.forResult(null);
    }

    /**
     * Makes the fetched values active; returns false when nothing was fetched.
     */
    public synchronized boolean activateFetched() {
        if (mFetched.isEmpty()) {
            return false;
        }
        mActive.putAll(mFetched);
        return true;
    }

    public synchronized boolean getBoolean(String key) {
        Object value = getValue(key);
        return (value != null) && Boolean.parseBoolean(value.toString());
    }

    public synchronized long getLong(String key) {
        Object value = getValue(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return (value == null) ? 0L : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private Object getValue(String key) {
        return mActive.containsKey(key) ? mActive.get(key) : mDefaults.get(key);
    }
}
