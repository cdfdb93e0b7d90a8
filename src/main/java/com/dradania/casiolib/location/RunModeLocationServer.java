/*
 * Links the watch's run-mode location characteristic to Android location services for one
 * connected watch. Command bytes from the watch arrive through a listener registered in the
 * constructor. Until onFinishedConfiguration runs, the last command is only buffered, and it is
 * replayed then. A start command replies 3 and reports STARTED, either in demo mode or when GPS is
 * usable, and otherwise replies 4 and reports CANNOT_STARTED. Distances are written with command
 * 5, from successive GPS fixes, from a 5 s demo task or on request from the app, while stop and
 * close cancel the task and remove location updates.
 */
package com.dradania.casiolib.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.TimerTask;

/**
 * 制御GATT Serverサービス
 *  LocationServiceForRunModeに応じたAndroid端末の位置情報のサービス
 */
public class RunModeLocationServer implements ICasioLibServer {
    // デモ用位置情報ポーリング処理
    private static final String SEQUENCE_TYPE_DEMO_LOCATION = "private/demo_location_polling";
    // 移動距離
    private static final int DEMO_LOCATION_DISTANCE = 10;

    /**
     * These states are forwarded to GattClientService, and STOPPED is the value before any
     * command.
     */
    public enum State {
        STARTED, STOPPED, CANNOT_STARTED,
    }

    @NonNull
    private final GattClientService mService;
    // LocationManager
    @Nullable
    private final LocationManager mLocationManager;
    // LocationListener
    @Nullable
    private LocationListener mLocationListener = null;

    /**
     * The listener is added in the constructor and removed in close, and it turns raw
     * characteristic data into the command byte handled below.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

        // LocationServiceForRunMode更新
        @Override
        public void onChangedLocationServiceForRunMode(byte[] data) {
            byte command = RemoteCasioWatchFeaturesService.getLocationServiceForRunModeCommand(data);
            onReceiveLocationServiceForRunModeCommand(command);
        }
    };

    /**
     * Incoming commands are held back until this is true, so none is acted on before configuration
     * completes.
     */
    private boolean mIsFinishedConfiguration = false;
    /**
     * -1 marks "nothing buffered", and each early command overwrites it, so only the latest one is
     * replayed.
     */
    private int mCommandBeforeFinishedConfiguration = -1;

    // CasioWatchFeaturesサービス
    @Nullable
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    // ConnectWatchClient
    @NonNull
    private final ConnectWatchClient mConnectWatchClient;

    // ScheduledTaskServiceタイプ
    @NonNull
    private String mScheduleType;

    /**
     * The field is volatile so a thread calling getState sees the last state written by
     * notifyRunModeLocationServerStateUpdated.
     */
    @NonNull
    private volatile State mState = State.STOPPED;

    public State getState() {
        return mState;
    }

    public RunModeLocationServer(@NonNull GattClientService service, @NonNull ConnectWatchClient connectWatchClient) {
        mService = service;
        // This may be null, and isEnableGps and stopLocationUpdate check for that before use.
        mLocationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        mConnectWatchClient = connectWatchClient;
        mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
        // The key combines the demo sequence type with this watch's device, so schedule and cancel
        // address only this watch's task.
        mScheduleType = ScheduledTaskService.getType(SEQUENCE_TYPE_DEMO_LOCATION, connectWatchClient.getDevice());
    }

    /**
     * The command listener is detached first, so no new command can restart updates or the task
     * while they are being torn down.
     */
    @Override
    public void close() {
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }
        stopLocationUpdate();

        // ScheduledTaskService
        mService.cancel(mScheduleType);
    }

    /**
     * 位置情報が使用可能な起動許可状態
     * @return 許可状態
     */
    private boolean checkSelfPermission() {
        // Either permission passes here, although live GPS updates are requested further down only
        // with the fine one.
        return ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * GPS設定がONかどうか
     * @return true 設定がON<br>false 設定がOFF
     */
    private boolean isEnableGps() {
        // Without any location permission the GPS check fails, and the start command then reports
        // CANNOT_STARTED.
        if (!checkSelfPermission()) {
            return false;
        }
        return mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * RunModeLocationServer状態変更通知
     * @param state RunModeLocationServer状態
     */
    private void notifyRunModeLocationServerStateUpdated(State state) {
        // The state is stored before the service is notified, so getState already returns it when
        // observers react.
        mState = state;
        mService.notifyRunModeLocationServerStateUpdated(mConnectWatchClient.getDevice(), state);
    }

    /**
     * LocationServiceForRunModeWriteRunningDistance通知
     * @param success 成功/失敗
     */
    private void notifyRunModeLocationServerWriteRunningDistance(boolean success) {
        mService.notifyRunModeLocationServerWriteRunningDistance(mConnectWatchClient.getDevice(), success);
    }

    /**
     * LocationServiceForRunModeCommand通知
     * @param command RunModeLocationServerサービス制御値
     */
    private void onReceiveLocationServiceForRunModeCommand(byte command) {
        Log.d(Log.Tag.BLUETOOTH, "RunModeLocationServer - onReceiveLocationServiceForRunModeCommand() command=" + command + ", finishConfig=" + mIsFinishedConfiguration);

        if (!mIsFinishedConfiguration) {
            mCommandBeforeFinishedConfiguration = command;
            return;
        }

        // Only 0 (start) and 1 (stop) are handled, and any other byte is ignored.
        switch (command) {
            case 0: // start
                // startはデモ用位置情報設定のTrue/Falseで動作が異なるので、チェックする
                if (CasioLibPrefs.isUseDemoRunLocation(mService.getApplicationContext())) {
                    requestWriteWfsLocationServiceForRunMode((byte) 3);
                    notifyRunModeLocationServerStateUpdated(State.STARTED);
                    // デモ時のみ、スケジュール更新を5sに設定
                    if (CasioLibUtil.isPreAlphaApplication(mService)) {
                        // Any existing task is cancelled before scheduling, so repeated starts
                        // replace the demo task instead of stacking copies.
                        mService.cancel(mScheduleType);
                        // デモロケーション
                        final TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                // The preference is rechecked on every run, so switching demo off
                                // stops the writes without cancelling the task.
                                boolean isDemoLocation = CasioLibPrefs.isUseDemoRunLocation(mService.getApplicationContext());
                                Log.d(Log.Tag.OTHER, "RunModeLocationServer - run() isDemoLocation = " + isDemoLocation);

                                if (isDemoLocation) {
                                    Log.d(Log.Tag.OTHER, "RunModeLocationServer - Do DemoLocationTask");
                                    // The demo writes a fixed 10 with command 5, the same format
                                    // as a real distance write.
                                    byte[] value = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue((byte) 0x05, DEMO_LOCATION_DISTANCE);
                                    mWatchFeaturesService.writeCasioLocationServiceForRunMode(value);
                                }
                            }
                        };
                        // The first run comes 5000 ms after scheduling, then every 5000 ms.
                        mService.schedule(mScheduleType, task, 5000, 5000);
                    }
                } else {
                    // True only with a location permission and the GPS provider enabled.
                    if (isEnableGps()) {
                        requestWriteWfsLocationServiceForRunMode((byte) 3);
                        notifyRunModeLocationServerStateUpdated(State.STARTED);
                        // デモ環境なら、位置情報の即時取得を開始
                        if (CasioLibUtil.isPreAlphaApplication(mService) && ContextCompat.checkSelfPermission(mService,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // Live GPS updates are requested only in pre-alpha builds, and only with
                            // the fine permission that the GPS provider needs; otherwise no listener
                            // is registered here.
                            requestLocationUpdates();
                        }
                    } else {
                        // Replies 4 to the watch when GPS cannot be used, instead of the 3 sent on
                        // a successful start.
                        requestWriteWfsLocationServiceForRunMode((byte) 4);
                        notifyRunModeLocationServerStateUpdated(State.CANNOT_STARTED);
                    }
                }
                break;
            case 1: // stop
                // Stop cancels the demo task and GPS updates, and each does nothing if it was not
                // active.
                mService.cancel(mScheduleType);
                stopLocationUpdate();
                notifyRunModeLocationServerStateUpdated(State.STOPPED);
                break;
        }
    }

    /**
     * ConfigurationFinish処理
     * @param connectType 接続方式
     * @param kindOfConnection 接続種別
     */
    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType connectType, int kindOfConnection) {
        Log.d(Log.Tag.OTHER, "RunModeLocationServer - onFinishedConfiguration() ConnectType=" + connectType + ", KindOfConnection=" + kindOfConnection);
        // The flag is set before the replay, so the replayed command is handled instead of being
        // buffered again.
        mIsFinishedConfiguration = true;
        if (mCommandBeforeFinishedConfiguration != -1) {
            onReceiveLocationServiceForRunModeCommand((byte) mCommandBeforeFinishedConfiguration);
        }
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        Log.d(Log.Tag.BLUETOOTH, "RunModeLocationServer - requestLocationUpdates()");

        // Any earlier listener is removed first, so only one listener is ever registered from
        // here.
        stopLocationUpdate();

        mLocationListener = new LocationListener() {
            // 前回の位置情報
            @Nullable
            private Location mBeforeLocation = null;

            @Override
            public void onLocationChanged(Location location) {
                Log.d(Log.Tag.OTHER, "RunModeLocationServer - onLocationChanged() provider=" + location.getProvider() + ", latitude=" + location.getLatitude() + ", longitude=" + location.getLongitude());


                // The first fix only sets the baseline, and each later fix writes the distance
                // from the previous fix, not from the start.
                if (mBeforeLocation != null) {
                    requestWriteWfsLocationServiceForRunModeRunningDistance(location, mBeforeLocation);
                }
                // Keeps its own copy of the fix to compare with the next update.
                mBeforeLocation = new Location(location);
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.d(Log.Tag.OTHER, "RunModeLocationServer - onProviderDisabled()");
                // Updates stop as soon as the GPS provider is disabled, and no state change is
                // reported for it.
                mLocationManager.removeUpdates(this);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d(Log.Tag.OTHER, "RunModeLocationServer - onProviderEnabled()");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d(Log.Tag.OTHER, "RunModeLocationServer - onStatusChanged()");
            }
        };
        // ※開発版
        // minimumTime:100ms
        // minimumDistance:10m
        final long minimumTime = 100;
        // The minimum distance reuses the 10 m demo constant, so updates come for moves of at
        // least 10 m and at least 100 ms apart.
        final int minimumDistance = DEMO_LOCATION_DISTANCE;
        // 位置情報設定変更
        Log.d(Log.Tag.OTHER, "RunModeLocationServer - requestLocationUpdates() minimumTime=" + minimumTime + ", " + "minimumDistance=" + minimumDistance);
        // Callbacks run on the looper of the service handler, not on the caller's thread.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minimumTime, minimumDistance, mLocationListener, mService.getServiceHandler().getLooper());
    }

    /**
     * LocationServiceForRunModeへの書き込み
     * @param command RunModeLocationServerサービス制御値
     */
    private void requestWriteWfsLocationServiceForRunMode(byte command) {
        Log.d(Log.Tag.BLUETOOTH, "RunModeLocationServer - requestWriteWfsLocationServiceForRunMode() command=" + command);
        // Control replies carry a distance of 0, and only command 5 carries a real distance.
        byte[] value = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue(command, 0);
        mWatchFeaturesService.writeCasioLocationServiceForRunMode(value);
    }

    /**
     * LocationServiceForRunModeへのRunningDistance書き込み
     * @param location 現在の位置情報
     * @param beforeLocation 前回の位置情報
     */
    private void requestWriteWfsLocationServiceForRunModeRunningDistance(Location location, Location beforeLocation) {
        // Only the distance of the result is used here, and the azimuth is ignored.
        final LocationAndHeightServer.DistanceAndAzimuthResult result = LocationAndHeightServer.calcDistanceAndAzimuth(
                location.getLatitude(),
                location.getLongitude(),
                beforeLocation.getLatitude(),
                beforeLocation.getLongitude());
        Log.d(Log.Tag.BLUETOOTH, "RunModeLocationServer - requestWriteWfsLocationServiceForRunModeRunningDistance() distance=" + result.mDistance);
        // The cast truncates the distance, so 12.9 m is written as 12.
        byte[] value = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue(
                (byte) 5,
                (int) result.mDistance);
        mWatchFeaturesService.writeCasioLocationServiceForRunMode(value);
    }

    /**
     * 位置情報更新の停止
     */
    private void stopLocationUpdate() {
        // Calling this again does nothing, because the field is cleared once updates are removed.
        if (mLocationManager != null && mLocationListener != null) {
            Log.d(Log.Tag.BLUETOOTH, "RunModeLocationServer - stopLocationUpdate()");
            mLocationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }

    /**
     * アプリからのRunningDistance書き込み
     * @param nowLatitude 現在位置の緯度
     * @param nowLongitude 現在位置の経度
     * @param startOfLatitude 開始位置の緯度
     * @param startOfLongitude 開始位置の経度
     */
    public void requestWriteWfsLocationServiceForRunModeRunningDistanceFromApp(double nowLatitude,
                                                                               double nowLongitude,
                                                                               double startOfLatitude,
                                                                               double startOfLongitude) {
        // Unlike the per-fix GPS path, this measures from the given start position to the current
        // one.
        final LocationAndHeightServer.DistanceAndAzimuthResult result = LocationAndHeightServer.calcDistanceAndAzimuth(
                nowLatitude,
                nowLongitude,
                startOfLatitude,
                startOfLongitude);
        Log.d(Log.Tag.BLUETOOTH, "RunModeLocationServer - requestWriteWfsLocationServiceForRunModeRunningDistance() distance=" + result.mDistance);
        byte[] value = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue(
                (byte) 5,
                (int) result.mDistance);
        // A one-shot listener is added before the write so its callback is not missed. It removes
        // itself on the first write result and reports success only when the status equals
        // GATT_SUCCESS.
        mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteLocationServiceForRunMode(int status) {
                // リスナー削除
                mWatchFeaturesService.removeListener(this);

                // 通知処理
                notifyRunModeLocationServerWriteRunningDistance(status == BluetoothGatt.GATT_SUCCESS);
            }
        });
        mWatchFeaturesService.writeCasioLocationServiceForRunMode(value);
    }
}
