// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo (not served by the registry).
package com.google.firebase.remoteconfig;

/**
 * Information about the remote config.
 */
public class FirebaseRemoteConfigInfo {

    private final FirebaseRemoteConfigSettings mConfigSettings = new FirebaseRemoteConfigSettings();

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return mConfigSettings;
    }
}
