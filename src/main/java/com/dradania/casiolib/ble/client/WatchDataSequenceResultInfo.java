package com.dradania.casiolib.ble.client;

import android.content.Context;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * What one data sequence with a watch came to, for the connection log that the analytics server
 * sends. A field of int type that no step set holds Integer.MIN_VALUE.
 */
public class WatchDataSequenceResultInfo {

    /**
     * How a sequence ended. The Firebase value is what the connection log records.
     */
    public enum SequenceResult {
        /** No sequence ran, or it has not ended. */
        UNEXE("0"),
        SUCCESS("1"),
        ABORT("2"),
        USER_CANCEL("3"),
        USER_STOP("4"),
        DISCONNECT("5");

        private final String mFirebaseValue;

        SequenceResult(final String firebaseValue) {
            mFirebaseValue = firebaseValue;
        }

        public String getFirebaseValue() {
            return mFirebaseValue;
        }
    }

    public volatile SequenceResult mResult = SequenceResult.UNEXE;
    public volatile byte[] mWatchVersionInformation = null;
    /**
     * The version the app writes; no step of the sequences sets it yet.
     */
    public volatile byte[] mAppVersionInformation = null;
    public volatile int mDrspCategories = Integer.MIN_VALUE;
    public volatile int mBatteryLevel = Integer.MIN_VALUE;
    public volatile int mTemperature = Integer.MIN_VALUE;
    public volatile int mFlashStatus = Integer.MIN_VALUE;
    public volatile int mStartStateReason = Integer.MIN_VALUE;
    public volatile int mMtuSize = Integer.MIN_VALUE;
    public volatile int mRestartSectorCount = 0;

    private final CasioLibUtil.DeviceType mDeviceType;
    private volatile long mStartWriteTime = 0L;
    private volatile long mWriteTime = 0L;

    public WatchDataSequenceResultInfo(final Context context, final CasioLibUtil.DeviceType deviceType) {
        mDeviceType = deviceType;
    }

    public void dumpStatus() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataSequenceResultInfo deviceType=" + mDeviceType + ", result=" + mResult
                + ", categories=" + mDrspCategories + ", battery=" + mBatteryLevel + ", temperature=" + mTemperature
                + ", flash=" + mFlashStatus + ", startReason=" + mStartStateReason + ", mtu=" + mMtuSize
                + ", restartSectors=" + mRestartSectorCount + ", writeTime=" + mWriteTime + "ms"
                + ", watchVersion=" + CasioLibUtil.toHaxString(mWatchVersionInformation));
    }

    /**
     * Ends the write that {@link #startWriteAirData} began, and keeps how long it took.
     */
    public void finishWriteAirData() {
        if (mStartWriteTime != 0L) {
            mWriteTime = System.currentTimeMillis() - mStartWriteTime;
            mStartWriteTime = 0L;
        }
    }

    public void incrementRestartSectorCount() {
        mRestartSectorCount++;
    }

    public void setMtuSize(final int mtuSize) {
        mMtuSize = mtuSize;
    }

    public void setSequenceResult(final SequenceResult result) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataSequenceResultInfo setSequenceResult() " + mResult + " -> " + result);
        mResult = result;
    }

    public void setStartStateReason(final int startStateReason) {
        mStartStateReason = startStateReason;
    }

    /**
     * Starts a write of data of the given Data Request SP category.
     */
    public void startWriteAirData(final int drspCategories) {
        mDrspCategories = drspCategories;
        mStartWriteTime = System.currentTimeMillis();
    }

    /**
     * A null version leaves the one kept before.
     */
    public void updateConditionData(final int batteryLevel, final int temperature, final int flashStatus,
            final byte[] watchVersionInformation) {
        mBatteryLevel = batteryLevel;
        mTemperature = temperature;
        mFlashStatus = flashStatus;
        if (watchVersionInformation != null) {
            mWatchVersionInformation = watchVersionInformation.clone();
        }
    }
}
