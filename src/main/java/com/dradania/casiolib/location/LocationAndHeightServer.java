/*
 * Answers the watch's location-indicator and altimeter-correction requests over BLE for a single
 * device. The constructor registers a feature-service listener. Location-indicator commands that
 * arrive by notification or by a successful read go through processLocationIndicatorCommand, which
 * informs registered listeners and then saves a fresh GPS location, clears the saved point, or
 * computes distance and azimuth from it; each path ends in writeCasioLocationIndicator. Altimeter
 * correction gets a location (or takes a given altitude), queues the caller's listener and writes
 * the correct-sensor value, and the watch's reply drains that queue through
 * notifyOnCorrectAltimeterListener. Every GPS request holds a partial wake lock and a Tx-power
 * reader until it finishes, and close() unregisters the constructor's listener.
 */
package com.dradania.casiolib.location;

import android.bluetooth.BluetoothDevice;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteTxPowerService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocationAndHeightServer implements ICasioLibServer {

    /** ロケーションインジケータコマンドを受信したリスナー。 */
    public interface IReceiveLocationIndicatorCommandListener {

        /**
         * ロケーションインジケータコマンドを受信したことの通知。
         *
         * @param command コマンド値。
         */
        public void onReceiveLocationIndicatorCommand(int command);
    }

    /** 高度補正の実行完了リスナー。 */
    public interface IOnCorrectAltimeterListener {

        /**
         * 高度補正が完了した際の通知。
         *
         * @param success true:成功 / false:失敗。
         */
        public void onFinishCorrectAltimeter(boolean success);
    }

    /**
     * Pairs a pending correction request's database record (null when the altitude came from the
     * caller) with its completion listener until the watch's reply is delivered.
     */
    private static class CorrectAltimeterInfoAndListener {

        LocationResultInfo mResultInfo;
        IOnCorrectAltimeterListener mListener;
    }

    /**
     * Result of calcDistanceAndAzimuth: distance in metres, azimuth in degrees shifted into the 0
     * to 360 range.
     */
    static class DistanceAndAzimuthResult {

        /** ２地点の距離。(単位：メートル) */
        public double mDistance;

        /** ２地点比較の方位角。(単位：度) */
        public double mAzimuth;
    }

    /** PowerManager の WAKE_LOCK のタイムアウト。(ミリ秒) */
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

    /** PowerManager の WAKE_LOCK のタグのプレフィックス。 */
    private static final String WAKE_LOCK_TAG_PREFIX = "location_and_height_wake_lock_";

    /**
     * Lives as long as this server (added in the constructor, removed in close()); it routes
     * location-indicator commands and reports altimeter-correction outcomes to the queued
     * requests.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mRemoteWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

        @Override
        public void onChangedCorrectSensor(byte[] value) {
            // Only correct-sensor changes for the altimeter count; they are reported with GATT
            // result 0, so success or failure depends on the watch's result byte alone.
            if (RemoteCasioWatchFeaturesService.isCorrectSensorForAltimeter(value)) {
                notifyOnCorrectAltimeterListener(
                    (byte) 0,
                    RemoteCasioWatchFeaturesService.getCorrectSensorResult(value));
            }
        }

        @Override
        public void onChangedLocationIndicator(int command) {
            // Unsolicited notifications and successful reads are handled the same way; with no
            // device address the command is ignored and no reply is written.
            String deviceAddress = getDeviceAddress();
            if (deviceAddress != null) {
                processLocationIndicatorCommand(deviceAddress, command);
            }
        }

        @Override
        public void onReadLocationIndicator(int status, int command) {
            // A failed read carries no usable command, so it is dropped.
            if (status == 0) {
                String deviceAddress = getDeviceAddress();
                if (deviceAddress != null) {
                    processLocationIndicatorCommand(deviceAddress, command);
                }
            }
        }

        @Override
        public void onWriteCorrectSensor(int status, byte[] value) {
            Log.d(Tag.BLUETOOTH, "LocationAndHeightServer onWriteCorrectSensor() status=" + status + ", value=" + CasioLibUtil.toHaxString(value));
            // Only failures are reported here; a successful write waits for the watch's
            // onChangedCorrectSensor reply. The -1 result ends up stored as each pending record's
            // watch result.
            if (status != 0
            || RemoteCasioWatchFeaturesService.getCorrectSensorResult(value) == 1) {
                // 書き込み失敗、またはウォッチ側でエラーの場合は失敗として通知する。
                notifyOnCorrectAltimeterListener(
                    (byte) 1,
                    (byte) -1);
            }
        }
    };

    /**
     * Backed by a concurrent map, so processLocationIndicatorCommand can iterate while listeners
     * are added or removed on other threads without a ConcurrentModificationException; adding the
     * same listener twice has no effect.
     */
    private final Set<IReceiveLocationIndicatorCommandListener> mReceiveLocationIndicatorCommandListeners = Collections.newSetFromMap(new ConcurrentHashMap<IReceiveLocationIndicatorCommandListener, Boolean>());

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final Handler mHandler;
    private final BluetoothDevice mDevice;
    private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;

    /** 高度補正リクエストの情報とリスナー。 */
    private final List<CorrectAltimeterInfoAndListener> mCorrectAltimeterInfoAndListeners = new ArrayList<>();
    /**
     * Guards mCorrectAltimeterInfoAndListeners: writeCasioCorrectAltimeter appends under it and
     * notifyOnCorrectAltimeterListener copies and clears the list under it.
     */
    private final Object mCorrectAltimeterInfoAndListenersLock = new Object();

    public LocationAndHeightServer(GattClientService gattClientService, ConnectWatchClient connectWatchClient, BluetoothDevice device) {
        this.mGattClientService = gattClientService;
        this.mConnectWatchClient = connectWatchClient;
        // Correction listeners and their database updates are posted to this handler, so they run
        // on the service handler's thread.
        this.mHandler = gattClientService.getServiceHandler();
        this.mDevice = device;

        // May be null; the constructor then returns without registering, and close() skips the
        // removal.
        mCasioWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();

        // Casio Watch Feature のサービスへリスナーを登録する。
        if (mCasioWatchFeaturesService == null) {
            Log.d(Tag.BLUETOOTH, "BleConfigurationServer CasioWatchFeaturesService is null.");
            return;
        }
        mCasioWatchFeaturesService.addListener(mRemoteWatchFeatureServiceListener);
    }

    /**
     * ２地点の座標情報からそれらの距離と AB の方位角を計算する
     *
     * @param latA    地点Aの緯度。
     * @param lonA    地点Aの経度。
     * @param latB    地点Bの緯度。
     * @param lonB    地点Bの経度。
     * @return 距離、方位角。
     */
    static DistanceAndAzimuthResult calcDistanceAndAzimuth(double latA, double lonA, double latB, double lonB) {
        // ラジアンに変換する
        double phi1 = latA * Math.PI / 180.0;
        double phi2 = latB * Math.PI / 180.0;
        double deltaLon = lonB * Math.PI / 180.0 - lonA * Math.PI / 180.0;

        // The azimuth is the initial bearing from A toward B, clockwise from north: atan2(sin Δλ,
        // tan φB·cos φA − sin φA·cos Δλ). Example: A=(0,0), B=(0,90) gives atan2(1, 0) = 90°, due
        // east.
        double sinPhi1 = Math.sin(phi1);
        double sinPhi2 = Math.sin(phi2);
        double cosPhi1 = Math.cos(phi1);
        double cosPhi2 = Math.cos(phi2);
        double tanPhi2 = Math.tan(phi2);
        double sinDeltaLon = Math.sin(deltaLon);
        double cosDeltaLon = Math.cos(deltaLon);

        // 方位角（度変換）
        double azimuth = Math.atan2(sinDeltaLon, tanPhi2 * cosPhi1 - sinPhi1 * cosDeltaLon) * 180.0 / Math.PI;

        // Distance uses the spherical law of cosines, acos(sin φA sin φB + cos φA cos φB cos Δλ)
        // times the radius. For A=(0,0), B=(0,90) that is π/2 × 6378137, about 10,018,754 m;
        // identical points give acos(1) = 0.
        DistanceAndAzimuthResult result = new DistanceAndAzimuthResult();
        // 2点間距離（球面三角法、半径は赤道半径）
        result.mDistance = Math.acos(sinPhi1 * sinPhi2 + cosPhi1 * cosPhi2 * cosDeltaLon) * 6378137.0;
        // atan2 returns −180 to 180, so negative bearings are moved up by 360; B=(0,−90) seen from
        // A=(0,0) gives −90, stored as 270.
        result.mAzimuth = azimuth < 0.0 ? azimuth + 360.0 : azimuth;

        return result;
    }

    /**
     * Handles location-indicator command 2: compares a fresh GPS location with the point saved for
     * this device and writes the distance and azimuth back. Results written: 0 with values on
     * success, 1 when the location request fails, 3 when no saved point exists, 2 when there is no
     * device address.
     */
    private void calcDistanceAzimuth() {
        String deviceAddress = getDeviceAddress();
        if(deviceAddress != null) {
            // テスタビリティ。一意位置座標を使う。
            if (CasioLibPrefs.getLocationAndHeightUseTestCalculatesLocation(mGattClientService)) {
                Log.d(Tag.BLUETOOTH, "LocationAndHeightServer#calcDistanceAzimuth() Use test calculates location.");
                LocationResultInfo info = LocationResultInfo.create(deviceAddress, LocationResultInfo.EVENT_RECEIVE_COMMAND_CALCULATES, new Location("TEST"), false, null, Collections.emptyList(), null);
                writeCasioLocationIndicator(
                    2,
                    0,
                    CasioLibPrefs.getLocationAndHeightTestCalculatesLocationDistance(mGattClientService),
                    CasioLibPrefs.getLocationAndHeightTestCalculatesLocationAzimuth(mGattClientService),
                    info);
                return;
            }
            // The reference point is the record kept under EVENT_RECEIVE_COMMAND_SAVE, which the
            // command-0 path stores after a successful write.
            final LocationResultInfo beforeLocation = CasioLib.getInstance().getDBHelper().getLocationResultInfoOnWriteWatch(deviceAddress, LocationResultInfo.EVENT_RECEIVE_COMMAND_SAVE);
            if (beforeLocation != null) {
                requestGetLocation(
                    deviceAddress,
                    LocationResultInfo.EVENT_RECEIVE_COMMAND_CALCULATES,
                    new LocationAndHeightManager.IRequestFinishListener() {

                        @Override
                        public void onRequestGetLocationFinish(LocationResultInfo aLocationResultInfo) {
                            // A null result or one with an error message is answered with result
                            // 1, zero values and nothing to save.
                            if (aLocationResultInfo == null || aLocationResultInfo.mErrorMessage != null) {
                                writeCasioLocationIndicator(
                                    2,
                                    1,
                                    0L,
                                    0,
                                    null);
                                return;
                            }

                            double latAfter = aLocationResultInfo.mLatitude;
                            double lonAfter = aLocationResultInfo.mLongitude;
                            double latBefore = beforeLocation.mLatitude;
                            double lonBefore = beforeLocation.mLongitude;
                            // The fresh location is point A and the saved one point B, so the
                            // azimuth is the bearing from the current position toward the saved
                            // point.
                            DistanceAndAzimuthResult result = calcDistanceAndAzimuth(latAfter, lonAfter, latBefore, lonBefore);
                            // Distance is rounded to whole metres and azimuth to whole degrees;
                            // the fresh location record is stored through
                            // insertOrUpdateLocationResultInfoOnWriteWatch once the write
                            // succeeds.
                            writeCasioLocationIndicator(
                                2,
                                0,
                                Math.round(result.mDistance),
                                (int)Math.round(result.mAzimuth),
                                aLocationResultInfo);
                        }
                    });
            }else {
                writeCasioLocationIndicator(
                    2,
                    3,
                    0L,
                    0,
                    null);
            }
        }else {
            Log.w(Tag.BLUETOOTH, "LocationAndHeightServer#requestGetLocation() deviceAddress is null.");
            writeCasioLocationIndicator(
                2,
                2,
                0L,
                0,
                null);
        }
    }

    /**
     * Null when no device was given; each caller checks for null before using the address.
     */
    private String getDeviceAddress() {
        return mDevice == null ? null : mDevice.getAddress();
    }

    /**
     * 登録済みの高度補正リスナーへ結果を通知する。
     *
     * @param gattResult 書き込み結果。0:成功。
     * @param result     ウォッチの補正結果。
     */
    private void notifyOnCorrectAltimeterListener(final byte gattResult, final byte result) {
        final List<CorrectAltimeterInfoAndListener> list;
        final boolean isSuccess;
        // Copying and clearing under the lock means each pending request is answered at most once:
        // a later notification for the same write, such as a change after a failure report, finds
        // the list empty. Success needs both a 0 GATT result and a 0 watch result.
        synchronized (mCorrectAltimeterInfoAndListenersLock) {
            list = new ArrayList<>(mCorrectAltimeterInfoAndListeners);
            mCorrectAltimeterInfoAndListeners.clear();
            isSuccess = gattResult == 0 && result == 0;
        }
        // Listeners and database updates run later on the service handler, outside the lock; each
        // record gets the watch result (−1 after a failed write) before it is updated.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CorrectAltimeterInfoAndListener l : list) {
                    if (l.mResultInfo != null) {
                        l.mResultInfo.mWatchResult = result;
                        CasioLib.getInstance().getDBHelper().updateLocationResultInfo(l.mResultInfo);

                        // 成功しているなら前回書き込みの際の座標データを更新する。
                        if (isSuccess) {
                            CasioLib.getInstance().getDBHelper().insertOrUpdateLocationResultInfoOnWriteWatch(l.mResultInfo);
                        }
                    }
                    if (l.mListener != null) {
                        l.mListener.onFinishCorrectAltimeter(isSuccess);
                    }
                }
            }
        });
    }

    /**
     * Listeners hear every command, unknown ones included, before it is acted on. Command 0 saves
     * a fresh location, 1 deletes the saved point and answers with result 0, 2 computes distance
     * and azimuth, and any other value is answered with result 2 echoing the command.
     */
    private void processLocationIndicatorCommand(final String deviceAddress, final int command) {
        for (IReceiveLocationIndicatorCommandListener listener : mReceiveLocationIndicatorCommandListeners) {
            listener.onReceiveLocationIndicatorCommand(command);
        }

        switch (command) {
        case 0:
            requestGetLocation();
            break;

        case 1:
            // 座標リセット
            CasioLib.getInstance().getDBHelper().deleteLocationResultInfoOnWriteWatch(deviceAddress, 1);
            writeCasioLocationIndicator(
                command,
                0,
                0L,
                0,
                null);
            break;

        case 2:
            // 計算
            calcDistanceAzimuth();
            break;

        default:
            Log.w(Tag.BLUETOOTH, "location indicator. unknown command=" + command);
            writeCasioLocationIndicator(
                command,
                2,
                0L,
                0,
                null);
            break;
        }
    }

    /**
     * Handles command 0: requests a GPS location and writes result 0 with the record attached for
     * saving, 1 when the request fails or carries an error message, or 2 without a device address.
     * Distance and azimuth are always 0 here.
     */
    private void requestGetLocation() {
        final String deviceAddress = getDeviceAddress();
        if(deviceAddress != null) {
            // テスタビリティ。一意位置座標を使う。
            if (CasioLibPrefs.getLocationAndHeightUseTestPreservationLocation(mGattClientService)) {
                Log.d(Tag.BLUETOOTH, "LocationAndHeightServer#requestGetLocation() Use test preservation location.");
                Location location = new Location("TEST");
                location.setLatitude(CasioLibPrefs.getLocationAndHeightTestPreservationLocationLatitude(mGattClientService));
                location.setLongitude(CasioLibPrefs.getLocationAndHeightTestPreservationLocationLongitude(mGattClientService));

                writeCasioLocationIndicator(
                    0,
                    0,
                    0L,
                    0,
                    LocationResultInfo.create(deviceAddress, LocationResultInfo.EVENT_RECEIVE_COMMAND_SAVE, location, false, null, Collections.emptyList(), null));
                return;
            }

            requestGetLocation(
                deviceAddress,
                LocationResultInfo.EVENT_RECEIVE_COMMAND_SAVE,
                new LocationAndHeightManager.IRequestFinishListener() {

                    @Override
                    public void onRequestGetLocationFinish(LocationResultInfo aLocationResultInfo) {
                        if (aLocationResultInfo != null && aLocationResultInfo.mErrorMessage == null) {
                            writeCasioLocationIndicator(
                                0,
                                0,
                                0L,
                                0,
                                aLocationResultInfo);
                        } else {
                            writeCasioLocationIndicator(
                                0,
                                1,
                                0L,
                                0,
                                null);
                        }
                    }
                });
        } else {
            Log.w(Tag.BLUETOOTH, "LocationAndHeightServer#requestGetLocation() deviceAddress is null.");
            writeCasioLocationIndicator(
                0,
                2,
                0L,
                0,
                null);
        }
    }

    /**
     * Shared GPS path for saving, calculating and altimeter correction. deviceAddress must be
     * non-null because it is used to build the wake-lock tag. The wake lock and Tx-power reader
     * stay active until the location manager reports back.
     */
    private void requestGetLocation(String deviceAddress, final int locationType, final LocationAndHeightManager.IRequestFinishListener aListener) {
        final RemoteTxPowerService.TxPowerReader txPowerReader;
        // EVENT_DEBUG uses TxPowerReaderForDisconnected, which is built without a
        // ConnectWatchClient.
        if (locationType == LocationResultInfo.EVENT_DEBUG) {
            txPowerReader = new TxPowerReaderForDisconnected(mGattClientService, 3000, 9999);
        } else {
            txPowerReader = new RemoteTxPowerService.TxPowerReader(mGattClientService, mConnectWatchClient, 3000, 9999);
        }

        // 位置取得中は WAKE_LOCK を保持する。
        final PowerManager powerManager = (PowerManager) mGattClientService.getSystemService(GattClientService.POWER_SERVICE);
        // Colons are stripped from the address so the tag is the prefix followed by the bare
        // address characters.
        final WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG_PREFIX + deviceAddress.replace(":", ""));
        // The 60-second timeout releases the lock even if GPS never reports, which is why the
        // release below first checks isHeld().
        wakeLock.acquire(WAKE_LOCK_TIMEOUT);
        // No timeout task is passed, so TxPowerReaderForDisconnected posts nothing; either reader
        // is stopped in the finish callback.
        txPowerReader.startReadTxPower(null);

        mGattClientService.getLocationAndHeightManager().requestGetLocationFromGps(deviceAddress, locationType, new LocationAndHeightManager.IRequestFinishListener() {

            @Override
            public void onRequestGetLocationFinish(LocationResultInfo aLocationResultInfo) {
                // Read が終えていようが終えていなかろうが、やめる。
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                txPowerReader.stopReadTxPower();

                // The caller's callback runs only after the wake lock and reader have been
                // released.
                aListener.onRequestGetLocationFinish(aLocationResultInfo);
            }
        });
    }

    /**
     * Performs no Tx-power reads; it only posts the given timeout task after interval × count
     * milliseconds and cancels it on stop.
     */
    private static final class TxPowerReaderForDisconnected extends RemoteTxPowerService.TxPowerReader {

        private Runnable mTimeoutTask = null;
        private final Object mTimeoutTaskLock = new Object();

        private final Handler mHandler;
        private final long mTimeout;

        /**
         * コンストラクタ。
         *
         * @param aGattClientService   サービス。
         */
        public TxPowerReaderForDisconnected(GattClientService aGattClientService, long intervalMilliseconds, int count) {
            super(aGattClientService, null, intervalMilliseconds, count);
            mHandler = aGattClientService.getServiceHandler();

            // With the arguments used in requestGetLocation, 3000 ms × 9999 = 29,997,000 ms, about
            // 8.3 hours; the long interval keeps the product from overflowing.
            mTimeout = intervalMilliseconds * count;
        }

        @Override
        public void startReadTxPower(Runnable timeoutTask) {
            // Start and stop share this lock, so stop either sees the posted task and cancels it
            // or runs before the task is set.
            synchronized (this.mTimeoutTaskLock) {
                mTimeoutTask = timeoutTask;

                // タイムアウト時間後にタスクを実行する。
                if (mTimeoutTask != null) {
                    mHandler.postDelayed(mTimeoutTask, mTimeout);
                }
            }
        }

        @Override
        public void stopReadTxPower() {
            synchronized (this.mTimeoutTaskLock) {
                if (mTimeoutTask != null) {
                    mHandler.removeCallbacks(mTimeoutTask);
                    mTimeoutTask = null;
                }
            }
        }
    }

    /**
     * Queues the request's record and listener, then writes the correct-sensor value; the outcome
     * arrives through the server's main listener. With result 1 the watch is still written,
     * carrying altitude 0.
     */
    private void writeCasioCorrectAltimeter(byte result, int altitude, final LocationResultInfo aSaveResultInfo, IOnCorrectAltimeterListener aListener) {
        Log.d(Tag.BLUETOOTH, "writeCasioCorrectAltimeter() result=" + result + ", altitude=" + altitude);

        // 書き込み成功時にロケーションの結果をデータベースへ保存する。
        if (aSaveResultInfo != null) {
            // Registered before the write so the write's callback reaches it; it removes itself on
            // the first onWriteCorrectSensor and saves the record as the last written point only
            // when both status and result are 0.
            RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase correctSensorListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

                @Override
                public void onWriteCorrectSensor(int status, byte[] value) {
                    Log.d(Tag.BLUETOOTH, "writeCasioCorrectAltimeter status=" + status);
                    mCasioWatchFeaturesService.removeListener(this);
                    if (status == 0 && result == 0) {
                        CasioLib.getInstance().getDBHelper().insertOrUpdateLocationResultInfoOnWriteWatch(aSaveResultInfo);
                    }
                }
            };
            mCasioWatchFeaturesService.addListener(correctSensorListener);
        }

        // 結果通知を待つリスナーを登録する。
        synchronized (mCorrectAltimeterInfoAndListenersLock) {
            CorrectAltimeterInfoAndListener info = new CorrectAltimeterInfoAndListener();
            info.mResultInfo = aSaveResultInfo;
            info.mListener = aListener;
            mCorrectAltimeterInfoAndListeners.add(info);
        }

        byte[] writeValue = RemoteCasioWatchFeaturesService.createCorrectSensorValueForAltimeter(
            result,
            altitude);

        mCasioWatchFeaturesService.writeCasioCorrectSensor(writeValue);
    }

    /**
     * Writes a location-indicator response. When a record is given, a one-shot listener registered
     * before the write saves it as the device's last written location if the write status is 0,
     * then removes itself.
     */
    private void writeCasioLocationIndicator(int command, int result, long distance, int azimuth, final LocationResultInfo aSaveResultInfo) {
        Log.d(Tag.BLUETOOTH, "writeCasioLocationIndicator() command=" + command + ", result=" + result + ", distance=" + distance + ", azimuth=" + azimuth);
        // 書き込み成功時にロケーションの結果をデータベースへ保存する。
        if (aSaveResultInfo != null) {
            RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase locationIndicatorListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

                @Override
                public void onWriteLocationIndicator(int status) {
                    Log.d(Tag.BLUETOOTH, "writeCasioLocationIndicator status=" + status);
                    mCasioWatchFeaturesService.removeListener(this);
                    if (status == 0) {
                        CasioLib.getInstance().getDBHelper().insertOrUpdateLocationResultInfoOnWriteWatch(aSaveResultInfo);
                    }
                }
            };
            mCasioWatchFeaturesService.addListener(locationIndicatorListener);
        }

        mCasioWatchFeaturesService.writeCasioLocationIndicator(
            command,
            result,
            distance,
            azimuth);
    }

    /**
     * ロケーションインジケータコマンドを受信したことの通知を受け取るリスナーを追加する。
     *
     * @param listener リスナー。
     */
    public void addReceiveLocationIndicatorCommandListener(IReceiveLocationIndicatorCommandListener listener) {
        this.mReceiveLocationIndicatorCommandListeners.add(listener);
    }

    @Override
    public void close() {
        // Only the constructor's listener is removed here; the one-shot write listeners remove
        // themselves when their write callback arrives.
        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.removeListener(mRemoteWatchFeatureServiceListener);
        }
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType connectType, int errorCode) {
    }

    /**
     * ロケーションインジケータコマンドを受信した通知を受け取るリスナーを削除する。
     *
     * @param listener リスナー。
     */
    public void removeReceiveLocationIndicatorCommandListener(IReceiveLocationIndicatorCommandListener listener) {
        this.mReceiveLocationIndicatorCommandListeners.remove(listener);
    }

    /**
     * 高度補正コマンドの書き込みを行う。
     *
     * 実行完了の可否は、onCorrectAltimeterListener で通知を受け取る。
     * <p>
     * 呼出元でコマンドが有効かどうかはチェックしてください
     *
     * @param aListener    実行完了リスナー。
     */
    public void requestCorrectAltimeter(final IOnCorrectAltimeterListener aListener) {
        String deviceAddress = getDeviceAddress();
        // Without a device the listener is called at once, on the caller's thread, with false and
        // nothing is queued; otherwise it is called later on the service handler.
        if(deviceAddress == null) {
            Log.w(Tag.BLUETOOTH, "LocationAndHeightServer#requestCorrectAltimeter() deviceAddress is null.");
            aListener.onFinishCorrectAltimeter(false);
        }else {
            // テスタビリティ。一意位置座標を使う。
            if (CasioLibPrefs.getLocationAndHeightUseTestCorrectAltitude(mGattClientService)) {
                Log.d(Tag.BLUETOOTH, "LocationAndHeightServer#requestCorrectAltimeter() Use test correct altitude.");
                Location location = new Location("TEST");
                int altitude = CasioLibPrefs.getLocationAndHeightTestCorrectAltitude(mGattClientService);
                location.setAltitude(altitude);

                writeCasioCorrectAltimeter(
                    (byte) 0,
                    altitude,
                    LocationResultInfo.create(deviceAddress, LocationResultInfo.EVENT_CORRECT_ALTIMETER, location, false, null, Collections.emptyList(), null),
                    aListener);
                return;
            }

            requestGetLocation(
                deviceAddress,
                LocationResultInfo.EVENT_CORRECT_ALTIMETER,
                new LocationAndHeightManager.IRequestFinishListener() {

                    @Override
                    public void onRequestGetLocationFinish(LocationResultInfo aLocationResultInfo) {
                        // ロケーション取得完了した時点で、コマンドを発行。
                        byte result;
                        int altitudeRoundedOff;
                        // Each failure writes result 1 with altitude 0 but still passes the
                        // record, so its watch result is stored; the NaN check runs before the
                        // error check. Otherwise the altitude is rounded half up, e.g. 123.5 m
                        // becomes 124 and −0.5 m becomes 0.
                        if (aLocationResultInfo == null) {
                            result = 1;
                            altitudeRoundedOff = 0;
                            Log.d(Tag.BLUETOOTH, "requestCorrectAltimeter() location is null.");

                        } else if (Double.isNaN(aLocationResultInfo.mAltitude)) {
                            // ロケーションに高度データがない。
                            result = 1;
                            altitudeRoundedOff = 0;
                            Log.d(Tag.BLUETOOTH, "requestCorrectAltimeter() location altitude no data.");

                        } else if (aLocationResultInfo.mErrorMessage != null) {
                            // ロケーション取得できず。そのとき受け取ったロケーションは無効！
                            result = 1;
                            altitudeRoundedOff = 0;
                            Log.d(Tag.BLUETOOTH, "requestCorrectAltimeter() requestGetLocation is error. msg=" + aLocationResultInfo.mErrorMessage);

                        } else {
                            result = 0;
                            altitudeRoundedOff = (int) Math.round(aLocationResultInfo.mAltitude);
                        }

                        writeCasioCorrectAltimeter(result, altitudeRoundedOff, aLocationResultInfo, aListener);
                    }
                });
        }
    }

    /**
     * 高度補正コマンドの書き込みを行う。
     *
     * 実行完了の可否は、onCorrectAltimeterListener で通知を受け取る。
     * <p>
     * 呼出元でコマンドが有効かどうかはチェックしてください
     *
     * @param aListener    実行完了リスナー。
     * @param aAltitudeFromWatch ウォッチへ設定する高度。
     */
    public void requestCorrectAltimeter(final IOnCorrectAltimeterListener aListener, int aAltitudeFromWatch) {
        String deviceAddress = getDeviceAddress();
        if(deviceAddress == null) {
            Log.w(Tag.BLUETOOTH, "LocationAndHeightServer#requestCorrectAltimeter() deviceAddress is null.");
            aListener.onFinishCorrectAltimeter(false);
        }else {
            // The caller's altitude is written with result 0 and no record, so nothing is saved to
            // the database; only the listener learns the outcome.
            writeCasioCorrectAltimeter((byte) 0, aAltitudeFromWatch, null, aListener);
        }
    }
}
