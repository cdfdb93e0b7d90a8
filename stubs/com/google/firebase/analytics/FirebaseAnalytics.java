// Stand-in for Firebase Analytics: the real SDK hands events to Play services' measurement service,
// which does not run under Robolectric, and uploads them to Google's servers, which this machine
// does not reach; this one records the events it is given.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each logged event (name and parameters) while collection is enabled; screens are not
 * recorded.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private final List<String> mEventNames = new ArrayList<>();
    private final List<Bundle> mEventParams = new ArrayList<>();
    private boolean mCollectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (mCollectionEnabled) {
            mEventNames.add(name);
            mEventParams.add(params == null ? new Bundle() : new Bundle(params));
        }
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
    }

    public synchronized boolean isAnalyticsCollectionEnabled() {
        return mCollectionEnabled;
    }

    public synchronized List<String> getLoggedEventNames() {
        return new ArrayList<>(mEventNames);
    }

    public synchronized List<Bundle> getLoggedEventParams() {
        return new ArrayList<>(mEventParams);
    }
}
