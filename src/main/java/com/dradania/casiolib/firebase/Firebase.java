/*
 * Wraps one shared Firebase app for this library: Realtime Database writes of two collected log
 * kinds plus deletion requests, Analytics events, and Remote Config values. init must run first,
 * since it fills every Firebase field and the database references that the other methods
 * dereference. Nearly every method takes mLockObject, so a public call never touches the Firebase
 * objects while another call holds them. Sends of log data and analytics events first ask
 * PrivacySettings whether sending is allowed and silently do nothing when it is not. Database and
 * fetch results come back later through listeners, which run outside the lock.
 */
package com.dradania.casiolib.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dradania.casiolib.BuildConfig;
import com.dradania.casiolib.analytics.WatchidRequestedToDeleteItem;
import com.dradania.casiolib.application.PrivacySettings;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.IOnResultCallback;
import com.dradania.casiolib.util.Log;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class Firebase {
    /**
     * Remote Config keys read by fetchRemoteConfig and by callers through getBoolean and getLong.
     */
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_KEY = "accurate_time_collect_enabled";
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_KEY = "accurate_time_collect_delay";
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_KEY = "accurate_time_collect_hold";
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_KEY = "accurate_time_collect_period";
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_KEY = "accurate_time_collect_send";

    public static final String FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_ENABLED_KEY = "watch_connection_collect_enabled";
    public static final String FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_HOLD_KEY = "watch_connection_collect_hold";
    public static final String FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_SEND_KEY = "watch_connection_collect_send";

    /**
     * Nothing in this class reads these DEFAULT constants; the values that actually apply before a
     * fetch are whatever map the caller hands to init. The long ones multiply out as 3 * 60 = 180,
     * 14 * 24 * 60 = 20160 and 7 * 24 * 60 = 10080.
     */
    public static final boolean FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_DEFAULT = true;
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_DEFAULT = 3 * 60L;
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_DEFAULT = 14 * 24 * 60L;
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_DEFAULT = 3 * 60L;
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_DEFAULT = 7 * 24 * 60L;

    /**
     * Watch-connection defaults: 2 * 24 * 60 = 2880 and 1 * 24 * 60 = 1440.
     */
    public static final boolean FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_ENABLED_DEFAULT = true;
    public static final long FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_HOLD_DEFAULT = 2 * 24 * 60L;
    public static final long FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_SEND_DEFAULT = 1 * 24 * 60L;

    /**
     * Guards every Firebase field and reference; fetchRemoteConfig and the completion listeners do
     * not take it.
     */
    @NonNull
    private final Object mLockObject = new Object();
    @NonNull
    private final Context mContext;
    @NonNull
    private FirebaseApp mFirebaseApp;
    @NonNull
    private FirebaseAnalytics mFirebaseAnalytics;
    @NonNull
    private FirebaseDatabase mFirebaseDatabase;
    @NonNull
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    @NonNull
    private DatabaseReference mRefAccurateTimeLogsIndex;
    @NonNull
    private DatabaseReference mRefAccurateTimeLogsRaw;
    @NonNull
    private DatabaseReference mRefWatchConnectionLogsIndex;
    @NonNull
    private DatabaseReference mRefWatchConnectionLogsRaw;
    @NonNull
    private DatabaseReference mRefWatchidRequestedToDelete;

    public Firebase(@NonNull Context aContext) {
        mContext = aContext;
    }

    /**
     * push().getKey() makes a new unique child key on the client without writing anything, so the
     * item is stored only when requestDeleteWatchidData sets a value under it.
     */
    private String getWatchidRequestedToDelete() {
        synchronized (mLockObject) {
            return mRefWatchidRequestedToDelete.push().getKey();
        }
    }

    /**
     * Asked on each send rather than cached, so a change to the privacy setting applies to the
     * next call.
     */
    private boolean isEnableSendFirebase() {
        return PrivacySettings.isEnableSendFirebase(mContext);
    }

    /**
     * Records the outcome of an accurate-time upload as an Analytics event. "succeed" is the
     * string "true" or "false", and the three error fields are added only on failure.
     */
    private void sendAccurateTimeCollectLogEvent(@NonNull String aDate, @NonNull String aKey, @Nullable DatabaseError aDatabaseError) {
        synchronized (mLockObject) {
            if (isEnableSendFirebase()) {
                Bundle sendBundle = new Bundle();
                sendBundle.putString("date", aDate);
                sendBundle.putString("key", aKey);
                sendBundle.putString("succeed", Boolean.toString(aDatabaseError == null));
                if (aDatabaseError != null) {
                    sendBundle.putLong("error_code", aDatabaseError.getCode());
                    sendBundle.putString("error_message", aDatabaseError.getMessage());
                    sendBundle.putString("error_details", aDatabaseError.getDetails());
                }
                mFirebaseAnalytics.logEvent("send_accurate_time_collect_log", sendBundle);
            }
        }
    }

    /**
     * Same event shape as the accurate-time one under another event name;
     * putWatchConnectionCollectLog calls it only in debug builds, and the privacy check is
     * repeated here.
     */
    private void sendWatchConnectionCollectLogEvent(@NonNull String aDate, @NonNull String aKey, @Nullable DatabaseError aDatabaseError) {
        synchronized (mLockObject) {
            if (isEnableSendFirebase()) {
                Bundle sendBundle = new Bundle();
                sendBundle.putString("date", aDate);
                sendBundle.putString("key", aKey);
                sendBundle.putString("succeed", Boolean.toString(aDatabaseError == null));
                if (aDatabaseError != null) {
                    sendBundle.putLong("error_code", aDatabaseError.getCode());
                    sendBundle.putString("error_message", aDatabaseError.getMessage());
                    sendBundle.putString("error_details", aDatabaseError.getDetails());
                }
                mFirebaseAnalytics.logEvent("send_watch_connection_log", sendBundle);
            }
        }
    }

    /**
     * Starts an asynchronous fetch and returns at once, so the final "called" log usually appears
     * before the result. Fetched values apply only after activateFetched in the listener. Until
     * then getBoolean and getLong keep returning earlier or default values.
     */
    public void fetchRemoteConfig() {
        // fetch remote config
        long cacheExpiration = 12 * 60 * 60;
        // In developer mode an expiration of 0 makes each call go to the server.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        // TimeUnit.SECONDS.toSeconds leaves the number unchanged, so 43200 or 0 is passed as is.
        mFirebaseRemoteConfig.fetch(TimeUnit.SECONDS.toSeconds(cacheExpiration))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activateFetched();
                            Log.d(Log.Tag.FILE, "fetchRemoteConfig() succeed.");
                            // The values read here are only logged, to show what the fetch
                            // activated; callers read them again through getBoolean and getLong.
                            boolean enabled = mFirebaseRemoteConfig.getBoolean(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_KEY);
                            long delay = mFirebaseRemoteConfig.getLong(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_KEY);
                            long hold = mFirebaseRemoteConfig.getLong(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_KEY);
                            long period = mFirebaseRemoteConfig.getLong(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_KEY);
                            long send = mFirebaseRemoteConfig.getLong(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_KEY);
                            Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_KEY + "=" + enabled);
                            Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_KEY + "=" + delay);
                            Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_KEY + "=" + hold);
                            Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_KEY + "=" + period);
                            Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_KEY + "=" + send);

                            boolean watchConnectionEnabled = mFirebaseRemoteConfig.getBoolean(FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_ENABLED_KEY);
                            long watchConnectionHold = mFirebaseRemoteConfig.getLong(FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_HOLD_KEY);
                            long watchConnectionSend = mFirebaseRemoteConfig.getLong(FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_SEND_KEY);
                            Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_ENABLED_KEY + "=" + watchConnectionEnabled);
                            Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_HOLD_KEY + "=" + watchConnectionHold);
                            Log.d(Log.Tag.FILE, "  " + FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_SEND_KEY + "=" + watchConnectionSend);
                        } else {
                            // Failure leaves the previously active values in place; the exception
                            // may be null, hence the empty-string fallback.
                            Exception exp = task.getException();
                            Log.w(Log.Tag.FILE, "fetchRemoteConfig() failed. " + ((exp == null) ? "" : exp.toString()));
                        }
                    }
                });
        Log.d(Log.Tag.FILE, "fetchRemoteConfig() called");
    }

    /**
     * Gives a fresh unique key under accurate_time/logs/raw/<date> for a later
     * putAccurateTimeCollectLog with the same date; nothing is written yet.
     */
    public String getAccurateTimeCollectLogKey(String aDate) {
        synchronized (mLockObject) {
            return mRefAccurateTimeLogsRaw.child(aDate).push().getKey();
        }
    }

    /**
     * Returns the activated value, else the one from init's defaults map, else false for a key
     * unknown to both.
     */
    public boolean getBoolean(String aKey) {
        synchronized (mLockObject) {
            return mFirebaseRemoteConfig.getBoolean(aKey);
        }
    }

    /**
     * As getBoolean, with 0 as the value for an unknown key.
     */
    public long getLong(String aKey) {
        synchronized (mLockObject) {
            return mFirebaseRemoteConfig.getLong(aKey);
        }
    }

    /**
     * Key source for putWatchConnectionCollectLog, under watch_connection/logs/raw/<date>; nothing
     * is written.
     */
    public String getWatchConnectionCollectLogKey(String aDate) {
        synchronized (mLockObject) {
            return mRefWatchConnectionLogsRaw.child(aDate).push().getKey();
        }
    }

    /**
     * Calling it again replaces the fields with the same singleton instances and sets the defaults
     * anew.
     */
    public void init(@NonNull Map<String, Object> aRemoteConfigDefaults) {
        synchronized (mLockObject) {
            // init firebase
            mFirebaseApp = FirebaseApp.getInstance();
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mFirebaseApp.getApplicationContext());
            // init database
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            // Each log kind is split into a raw subtree holding the data and an index subtree
            // holding only a count per date and key.
            mRefAccurateTimeLogsIndex = mFirebaseDatabase.getReference("accurate_time/logs/index");
            mRefAccurateTimeLogsRaw = mFirebaseDatabase.getReference("accurate_time/logs/raw");
            mRefWatchConnectionLogsIndex = mFirebaseDatabase.getReference("watch_connection/logs/index");
            mRefWatchConnectionLogsRaw = mFirebaseDatabase.getReference("watch_connection/logs/raw");
            mRefWatchidRequestedToDelete = mFirebaseDatabase.getReference("watchid_requested_to_delete");

            // Defaults go in before the fetch so reads return them until fetched values are
            // activated.
            mFirebaseRemoteConfig.setDefaults(aRemoteConfigDefaults);

            // Runs inside the lock, but only starts the request; the result arrives later without
            // the lock.
            fetchRemoteConfig();
        }
    }

    /**
     * Writes aRawData to accurate_time/logs/raw/<date>/<key>, then aLogCount to
     * accurate_time/logs/index/<date>/<key>/count. aCompleteTask runs only if both writes succeed.
     * If sending is disabled or either write fails, nothing tells the caller and the task never
     * runs.
     */
    public void putAccurateTimeCollectLog(final String aDate, final String aKey, Object aRawData, final long aLogCount, final Runnable aCompleteTask) {
        synchronized (mLockObject) {
            if (isEnableSendFirebase()) {
                // Drops local writes not yet acknowledged by the server, including an earlier
                // upload's; the Firebase client reports those to their listeners as errors, so an
                // earlier call's aCompleteTask will not run.
                mFirebaseDatabase.purgeOutstandingWrites();
                final DatabaseReference refIndex = mRefAccurateTimeLogsIndex.child(aDate).child(aKey).child("count");
                // The count under index is written only after the raw write reports back, and only
                // when the raw write succeeded. The index result then decides whether
                // aCompleteTask runs.
                mRefAccurateTimeLogsRaw.child(aDate).child(aKey).setValue(aRawData, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError aDatabaseError, DatabaseReference aDatabaseReference) {
                        Log.d(Log.Tag.FILE, "putAccurateTimeCollectLog() => onComplete(raw) aDatabaseError=" + aDatabaseError);
                        // On a raw-write error the index is left untouched, so a count never
                        // exists without its raw data from this call.
                        if (aDatabaseError != null) {
                            return;
                        }
                        refIndex.setValue(aLogCount, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError aDatabaseError, DatabaseReference aDatabaseReference) {
                                Log.d(Log.Tag.FILE, "putAccurateTimeCollectLog() => onComplete() => onComplete(index) aDatabaseError=" + aDatabaseError);

                                if (aDatabaseError == null) {
                                    aCompleteTask.run();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Same two-step raw-then-index write as putAccurateTimeCollectLog, under the watch_connection
     * paths, with an Analytics event in debug builds.
     */
    public void putWatchConnectionCollectLog(final String aDate, final String aKey, Object aRawData, long aLogCount, final Runnable aCompleteTask) {
        synchronized (mLockObject) {
            if (isEnableSendFirebase()) {
                mFirebaseDatabase.purgeOutstandingWrites();
                final DatabaseReference refIndex = mRefWatchConnectionLogsIndex.child(aDate).child(aKey).child("count");
                mRefWatchConnectionLogsRaw.child(aDate).child(aKey).setValue(aRawData, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError aDatabaseError, DatabaseReference aDatabaseReference) {
                        Log.d(Log.Tag.FILE, "putWatchConnectionCollectLog() => onComplete(raw) aDatabaseError=" + aDatabaseError);
                        if (aDatabaseError != null) {
                            return;
                        }
                        refIndex.setValue(aLogCount, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError aDatabaseError, DatabaseReference aDatabaseReference) {
                                Log.d(Log.Tag.FILE, "putWatchConnectionCollectLog() => onComplete() => onComplete(index) aDatabaseError=" + aDatabaseError);

                                // Reports only the index outcome; a failed raw write returned
                                // earlier and sends no event.
                                if (BuildConfig.DEBUG) {
                                    sendWatchConnectionCollectLogEvent(aDate, aKey, aDatabaseError);
                                }

                                // As in the accurate-time path, the task needs both writes to have
                                // succeeded.
                                if (aDatabaseError == null) {
                                    aCompleteTask.run();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Stores the watch id with a timestamp from TimeCorrectInfo under a new key in
     * watchid_requested_to_delete. Unlike the log uploads it does not check PrivacySettings. The
     * callback gets true on success and false on any database error.
     */
    public void requestDeleteWatchidData(String watchid, final IOnResultCallback aCallback) {
        // The timestamp is taken before the lock, so a wait on the lock does not move it.
        final WatchidRequestedToDeleteItem item = new WatchidRequestedToDeleteItem(watchid, TimeCorrectInfo.getInstance().currentTimeMillis());
        synchronized (mLockObject) {
            String key = getWatchidRequestedToDelete();
            mRefWatchidRequestedToDelete.child(key).setValue(item, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError aDatabaseError, DatabaseReference aDatabaseReference) {
                    Log.d(Log.Tag.FILE, "requestDeleteWatchidData() => onComplete() item=" + item);
                    Log.d(Log.Tag.FILE, "requestDeleteWatchidData() => onComplete() aDatabaseError=" + aDatabaseError);
                    aCallback.onResult(aDatabaseError == null);
                }
            });
        }
    }

    /**
     * The event is dropped when sending is disabled.
     */
    public void sendLogEvent(String aLogEventName, Bundle aParam) {
        synchronized (mLockObject) {
            if (isEnableSendFirebase()) {
                mFirebaseAnalytics.logEvent(aLogEventName, aParam);
            }
        }
    }

    /**
     * Not gated by PrivacySettings, so collection can be switched on or off whatever the current
     * privacy setting.
     */
    public void setAnalyticsCollectionEnabled(boolean aIsEnable) {
        Log.d(Log.Tag.FILE, "Firebase setAnalyticsCollectionEnabled() enabled=" + aIsEnable);
        synchronized (mLockObject) {
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(aIsEnable);
        }
    }

    /**
     * Screen reports follow the same privacy gate as events.
     */
    public void setCurrentScreen(Activity aActivity, String aScreenName, String aScreenClassOverride) {
        synchronized (mLockObject) {
            if (isEnableSendFirebase()) {
                mFirebaseAnalytics.setCurrentScreen(aActivity, aScreenName, aScreenClassOverride);
            }
        }
    }

}
