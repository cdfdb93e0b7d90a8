// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (not served by the registry).
package com.google.firebase.remoteconfig;

/**
 * The settings of the remote config: developer mode stays off.
 */
public class FirebaseRemoteConfigSettings {

    public boolean isDeveloperModeEnabled() {
        return false;
    }
}
