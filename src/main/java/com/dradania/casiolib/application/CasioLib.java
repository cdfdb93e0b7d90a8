package com.dradania.casiolib.application;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.analytics.Analytics;
import com.dradania.casiolib.firebase.Firebase;
import com.dradania.casiolib.phonefinder.FindMeHandler;
import com.dradania.casiolib.portdata.Port4ComponentTideInfo;
import com.dradania.casiolib.portdata.Port60ComponentTideInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's entry. The application sets it up once, with itself and a {@link CasioLibConfig},
 * through {@link #initialize(Application, CasioLibConfig)}; every part of the library then reaches
 * the config, the database and the app's state through {@link #getInstance()}.
 */
public final class CasioLib {

    /** How long the pairing overlay stays after it was last shown or kept, in milliseconds. */
    private static final long OVERLAY_CLOSE_TIME_MS = 1500;

    private static CasioLib sInstance;

    private final Application mApplication;
    private final CasioLibConfig mConfig;
    private final CasioLibDBHelper mDBHelper;
    private final CasioLibActivityLifecycleCallbacks mActivityLifecycleCallbacks = new CasioLibActivityLifecycleCallbacks();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mCloseOverlayTask = new Runnable() {
        @Override
        public void run() {
            closeOverlay();
        }
    };
    private View mOverlayView;

    private CasioLib(final Application application, final CasioLibConfig config) {
        mApplication = application;
        mConfig = config;
        mDBHelper = new CasioLibDBHelper(application);
    }

    /**
     * Sets the library up for an application; the application calls it once, when it is created.
     *
     * @param application the application
     * @param config how the application wants the library to work
     * @return the library
     */
    public static synchronized CasioLib initialize(final Application application, final CasioLibConfig config) {
        sInstance = new CasioLib(application, config);
        application.registerActivityLifecycleCallbacks(sInstance.mActivityLifecycleCallbacks);
        return sInstance;
    }

    /**
     * @return the library, or {@code null} before the application set it up
     */
    public static synchronized CasioLib getInstance() {
        return sInstance;
    }

    public CasioLibConfig getConfig() {
        return mConfig;
    }

    public CasioLibDBHelper getDBHelper() {
        return mDBHelper;
    }

    /**
     * @return the callbacks that follow the app's activities
     */
    public CasioLibActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return mActivityLifecycleCallbacks;
    }

    /**
     * Deletes everything that the library's database holds.
     */
    public void deleteDBData() {
        mDBHelper.deleteAllData();
    }

    /**
     * Shows, over every app, that the library waits for the watch while the phone pairs with it.
     * It closes by itself {@value #OVERLAY_CLOSE_TIME_MS} ms later, unless kept by
     * {@link #updateOverlayCloseTime()}. Nothing is shown while the app may not draw over others.
     */
    public void showOverlay() {
        if (mOverlayView == null && Settings.canDrawOverlays(mApplication)) {
            final TextView view = new TextView(mApplication);
            view.setText(R.string.lib_waiting_for_connection);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER;
            getWindowManager().addView(view, params);
            mOverlayView = view;
        }
        updateOverlayCloseTime();
    }

    /**
     * Keeps the overlay for another {@value #OVERLAY_CLOSE_TIME_MS} ms.
     */
    public void updateOverlayCloseTime() {
        mMainHandler.removeCallbacks(mCloseOverlayTask);
        if (mOverlayView != null) {
            mMainHandler.postDelayed(mCloseOverlayTask, OVERLAY_CLOSE_TIME_MS);
        }
    }

    /**
     * Closes the overlay, if it is shown.
     */
    public void closeOverlay() {
        mMainHandler.removeCallbacks(mCloseOverlayTask);
        if (mOverlayView != null) {
            getWindowManager().removeView(mOverlayView);
            mOverlayView = null;
        }
    }

    private WindowManager getWindowManager() {
        return (WindowManager) mApplication.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Follows the app's activities, to tell whether one of them is shown, and the service that
     * keeps the watches connected while it runs.
     */
    public static final class CasioLibActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        private int mStartedActivityCount;
        private Service mGattClientService;

        /**
         * @return {@code true} while an activity of the app is started
         */
        public synchronized boolean isApplicationInForeground() {
            return mStartedActivityCount > 0;
        }

        /**
         * @param service the running GATT client service, or {@code null} when it stops
         */
        public synchronized void setGattClientService(final Service service) {
            mGattClientService = service;
        }

        @Override
        public synchronized void onActivityStarted(final Activity activity) {
            mStartedActivityCount++;
        }

        @Override
        public synchronized void onActivityStopped(final Activity activity) {
            mStartedActivityCount = Math.max(0, mStartedActivityCount - 1);
        }

        @Override
        public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(final Activity activity) {
        }

        @Override
        public void onActivityPaused(final Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(final Activity activity) {
        }
    }

    // Phone finder.

    /**
     * @return the application that set the library up
     */
    public Application getApplication() {
        return mApplication;
    }

    /**
     * Stops the phone finder's ringing, as when the watch that started it has gone.
     */
    public void hideFindMe() {
        FindMeHandler.getInstance(mApplication).stop();
    }

    // Air data, tide ports, Firebase and analytics (integration of issues 8 and 10).

    /** Air data, loaded on first use. */
    private AirData mAirData;
    /** Four-component tide ports, loaded on first use. */
    private List<Port4ComponentTideInfo> mPort4ComponentTideInfoList;
    /** Sixty-component tide ports, loaded on first use. */
    private List<Port60ComponentTideInfo> mPort60ComponentTideInfoList;
    private Firebase mFirebase;
    private Analytics mAnalytics;

    /**
     * @return the air data (DST rules, cities, leap seconds), loaded from the app's files on the first call
     */
    public synchronized AirData getAirData() {
        if (mAirData == null) {
            // Assigned before loading: the DST loaders reach the version through getAirData().
            mAirData = new AirData();
            mAirData.init(mApplication);
        }
        return mAirData;
    }

    /**
     * @return the tide ports of the four-component table
     */
    public synchronized List<Port4ComponentTideInfo> getPort4ComponentTideInfoList() {
        if (mPort4ComponentTideInfoList == null) {
            mPort4ComponentTideInfoList = Port4ComponentTideInfo.load(mApplication);
        }
        return mPort4ComponentTideInfoList;
    }

    /**
     * @return the tide ports of the sixty-component table
     */
    public synchronized List<Port60ComponentTideInfo> getPort60ComponentTideInfoList() {
        if (mPort60ComponentTideInfoList == null) {
            mPort60ComponentTideInfoList = Port60ComponentTideInfo.load(mApplication);
        }
        return mPort60ComponentTideInfoList;
    }

    /**
     * Sets Firebase up on first use, with the remote config defaults of {@link Firebase}.
     *
     * @return Firebase, or {@code null} when the default FirebaseApp is not set up in this process
     */
    public synchronized Firebase getFirebase() {
        if (mFirebase == null) {
            final Map<String, Object> defaults = new HashMap<>();
            defaults.put(Firebase.FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_KEY, Firebase.FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_DEFAULT);
            defaults.put(Firebase.FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_KEY, Firebase.FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_DEFAULT);
            defaults.put(Firebase.FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_KEY, Firebase.FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_DEFAULT);
            defaults.put(Firebase.FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_KEY, Firebase.FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_DEFAULT);
            defaults.put(Firebase.FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_KEY, Firebase.FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_DEFAULT);
            defaults.put(Firebase.FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_ENABLED_KEY, Firebase.FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_ENABLED_DEFAULT);
            defaults.put(Firebase.FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_HOLD_KEY, Firebase.FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_HOLD_DEFAULT);
            defaults.put(Firebase.FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_SEND_KEY, Firebase.FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_SEND_DEFAULT);
            final Firebase firebase = new Firebase(mApplication);
            try {
                firebase.init(defaults);
                mFirebase = firebase;
            } catch (IllegalStateException e) {
                // FirebaseInitProvider sets the default app up before the application starts;
                // where it has not run, the library works without Firebase.
                android.util.Log.w("casiolib", "Firebase is not available. " + e.getMessage());
            }
        }
        return mFirebase;
    }

    /**
     * @return the event tracker
     */
    public synchronized Analytics getAnalytics() {
        if (mAnalytics == null) {
            mAnalytics = new Analytics(mApplication);
        }
        return mAnalytics;
    }
}
