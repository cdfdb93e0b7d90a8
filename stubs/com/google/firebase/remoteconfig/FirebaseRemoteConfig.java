// Stand-in for Firebase Remote Config (not served by the registry): there is no config server
// here, so a fetch succeeds with no values and the app runs on the defaults it sets.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers getBoolean and getLong from the defaults, else with false or 0.
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;

    private final FirebaseRemoteConfigInfo mInfo = new FirebaseRemoteConfigInfo();
    private final Map<String, Object> mDefaults = new HashMap<>();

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
     * With no server to ask, nothing is fetched.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    /**
     * Nothing was fetched, so nothing is made active.
     */
    public boolean activateFetched() {
        return false;
    }

    public synchronized boolean getBoolean(String key) {
        Object value = mDefaults.get(key);
        return (value != null) && Boolean.parseBoolean(value.toString());
    }

    public synchronized long getLong(String key) {
        Object value = mDefaults.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return (value == null) ? 0L : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
