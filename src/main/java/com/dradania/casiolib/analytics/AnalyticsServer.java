/*
 * Turns the connection life cycle of each watch into analytics events and saved connection log
 * records. The constructor registers a listener on the GattClientService, and a ConcurrentHashMap
 * keeps one AnalyticsCasioLibServer per BluetoothDevice. getCasioLibServer creates that entry, and
 * the other per-device calls do nothing or return null for a device without one. Each tracker
 * moves its step from NONE through CONNECTED and DISCOVER_SERVICES to FINISH_CONFIG as
 * onConnected, getCasioLibServer and the listener's CONNECTED state arrive, and it collects the
 * name, type, RSSI and air data along the way. On DISCONNECTED it sends any pending events, saves
 * a log built from that state and resets the tracker for the next connection, while Bluetooth
 * adapter state changes are logged separately.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.casiolib.ble.client.WatchDataSequenceResultInfo;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 接続状態に応じてアナリティクスの送信と接続ログの保存を行うクラスです。
 */
public class AnalyticsServer {

    /**
     * Window in milliseconds after a successful current-time write within which a disconnect is
     * reported as TIME_ADJUST. For a write at 50,000 ms, a disconnect at 51,500 ms falls inside
     * it, while one at 52,000 ms does not, because the test is strictly less than.
     */
    private static final long TIME_ADJUST_DISCONNECT_FROM_WRITE_CTS = 2000L;

    /** 接続処理のステップを表す列挙型 */
    private enum ConnectionStep {
        /** 未接続 */
        NONE(0),
        /** 接続完了 */
        CONNECTED(1),
        /** サービス検出 */
        DISCOVER_SERVICES(2),
        /** コンフィグレーション完了 */
        FINISH_CONFIG(3);

        /**
         * Numeric step value that sendConnectionStateAnalytics adds to the kinds-of-connection
         * value, so the order NONE 0 to FINISH_CONFIG 3 must be kept; it also matches the
         * disconnected-state codes 1 to 3 written to the log.
         */
        private final int mValue;

        /**
         * コンストラクタ
         *
         * @param value 値
         */
        ConnectionStep(int value) {
            mValue = value;
        }

        /**
         * int型の値を取得する
         *
         * @return int型の値
         */
        public int getValue() {
            return mValue;
        }
    }

    /** GATTクライアントサービス */
    private final GattClientService mGattClientService;

    /** 接続状態の変化通知用リスナー */
    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {
        @Override
        public void onConnectionStateChange(ConnectionStateChangeArgs args) {
            // Events for a device without a tracker are dropped, so getCasioLibServer must have
            // been called for the device before its connection events are counted.
            AnalyticsCasioLibServer analyticsCasioLibServer = mCasioLibServerMap.get(args.mDevice);
            if (analyticsCasioLibServer != null) {
                // The service's CONNECTED state is treated as configuration finished and carries
                // the kinds-of-connection value; DISCONNECTED closes out the connection, and any
                // other state is ignored.
                switch (args.mConnectionState) {
                    case CONNECTED:
                        analyticsCasioLibServer.onFinishConfig(args.mWfsBlefKindsOfConnection);
                        break;
                    case DISCONNECTED:
                        analyticsCasioLibServer.onDisconnected();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onBluetoothStateChange(int bluetoothState) {
            // Adapter state changes are logged whether or not any device has a map entry.
            saveWatchConnectionCollectLogForBluetoothState(bluetoothState);
        }

        @Override
        public void onChangedAdvertiseState(WatchInfo watchInfo) {
            // nop
        }
    };

    /**
     *  Analytics用オブジェクトの管理マップ
     *  キー：BluetoothDeviceオブジェクト
     *  値：AnalyticsCasioLibServer
     */
    private final Map<BluetoothDevice, AnalyticsCasioLibServer> mCasioLibServerMap = new ConcurrentHashMap<>();

    /**
     * コンストラクタ
     *
     * @param gattClientService GATTクライアントサービス
     */
    public AnalyticsServer(GattClientService gattClientService) {
        mGattClientService = gattClientService;
        // Registered once here and removed only by close(); until then every state change of every
        // device reaches mOnConnectionStateChangeListener.
        mGattClientService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
    }

    /**
     * Bluetoothの状態に応じてFirebaseにWatchConnectionCollectLogを保存する。
     *
     * @param bluetoothState Bluetoothの状態
     *                       BluetoothAdapter.STATE_OFF
     *                       BluetoothAdapter.STATE_TURNING_ON
     *                       BluetoothAdapter.STATE_TURNING_OFF
     *                       BluetoothAdapter.STATE_ON
     */
    private void saveWatchConnectionCollectLogForBluetoothState(int bluetoothState) {
        WatchConnectionCollectLogInfo watchConnectionCollectLogInfo = new WatchConnectionCollectLogInfo();
        // Bluetoothの状態からBLEKinds(Bluetoothの状態)情報を生成
        int bleKinds = (bluetoothState == BluetoothAdapter.STATE_ON) ? 1 : 0;
        // STATE_ON gives 1, and every other state, including the two turning states, gives 0;
        // connection logs pass 2 in this same position.
        watchConnectionCollectLogInfo.setFixedValueAndSave(mGattClientService, bleKinds);
    }

    /**
     * 終了
     */
    public void close() {
        // The listener is detached, and each server's listeners are removed from its client and
        // service. Servers in the map stay in place.
        mGattClientService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        // Tracker state is not cleared here and onDisconnected is not called, so close writes no
        // pending disconnect log.
        for (AnalyticsCasioLibServer casioLibServer : mCasioLibServerMap.values()) {
            casioLibServer.removeServiceListeners();
        }
    }

    /**
     * 空データシーケンス結果情報を取得する。
     * 対応するデータシーケンス結果情報が
     * 存在しない場合はnullを返す。
     *
     * @param device デバイス
     * @return 空データシーケンス結果情報
     */
    public WatchDataSequenceResultInfo getAirDataSequenceResultInfo(BluetoothDevice device) {
        AnalyticsCasioLibServer casioLibServer = mCasioLibServerMap.get(device);
        // Returns null when the device has no tracker, and also when the tracker has no result yet
        // or a disconnect has cleared it.
        return casioLibServer == null ? null : casioLibServer.getAirDataSequenceResultInfo();
    }

    /**
     * 装飾サーバを取得する。
     *
     * @param device デバイス
     * @return 現在のServices情報の認識に基づいた装飾サーバを返す。
     */
    public ICasioLibServer getCasioLibServer(BluetoothDevice device) {
        // サーバを取得
        AnalyticsCasioLibServer casioLibServer = mCasioLibServerMap.get(device); // depended on device.

        // サーバがnullなら新規に作る。
        if (casioLibServer == null) {
            casioLibServer = new AnalyticsCasioLibServer(device);
            // Entries are only added and never removed, so one tracker per device is reused across
            // reconnections, and clear() resets its per-connection state at each disconnect.
            mCasioLibServerMap.put(device, casioLibServer);
        }

        // LISTENERを設定しなおす
        casioLibServer.resetServiceListeners();

        // サービス発見済みとして扱う。
        casioLibServer.onServicesDiscovered();

        // Later calls for the same device return this same object, and each call re-attaches
        // listeners to the current client and sets the step to DISCOVER_SERVICES.
        return casioLibServer;
    }

    /**
     * 接続完了時に通知する。
     *
     * @param device デバイス
     */
    public void onConnected(BluetoothDevice device) {
        AnalyticsCasioLibServer casioLibServer = mCasioLibServerMap.get(device);
        if (casioLibServer != null) {
            // Reads the device name, type and pairing state from WatchInfo at this moment; without
            // an earlier getCasioLibServer call the device has no tracker, and the connection
            // start is not recorded.
            casioLibServer.onConnected();
        }
    }

    /**
     * 空データシーケンス結果情報を設定する。
     *
     * @param device デバイス
     * @param sequenceResultInfo 空データシーケンス結果情報
     */
    public void setAirDataSequenceResultInfo(BluetoothDevice device, WatchDataSequenceResultInfo sequenceResultInfo) {
        AnalyticsCasioLibServer casioLibServer = mCasioLibServerMap.get(device);
        if (casioLibServer != null) {
            // Later reads through getAirDataSequenceResultInfo and the disconnect log see this
            // object, and a disconnect marks it DISCONNECT before it is logged.
            casioLibServer.setAirDataSequenceResultInfo(sequenceResultInfo);
        }
    }

    /**
     * 接続中はアナリティクスを無効化する。
     *
     * @param device Bluetoothデバイス
     */
    public void setDisableAnalyticsOnCurrentConnection(BluetoothDevice device) {
        AnalyticsCasioLibServer casioLibServer = mCasioLibServerMap.get(device);
        if (casioLibServer != null) {
            // Lasts only until the next disconnect, when clear() sets analytics back to enabled.
            casioLibServer.setDisableAnalyticsOnCurrentConnection();
        }
    }

    /**
     * ユーザによる切断であることを覚えておく。
     *
     * @param device BluetoothDevice
     */
    public void setDisconnectedFromUser(BluetoothDevice device) {
        AnalyticsCasioLibServer casioLibServer = mCasioLibServerMap.get(device);
        if (casioLibServer != null) {
            // Makes the next saved connection log carry disconnect reason 1; clear() resets the
            // flag after that log is written.
            casioLibServer.setDisconnectedFromUser();
        }
    }

    /**
     * Analytics用サーバー
     */
    private final class AnalyticsCasioLibServer implements ICasioLibServer,
            RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener,
            IOnRemoteRssiChangedListener {

        /** Bluetoothデバイス */
        private final BluetoothDevice mDevice;

        /** ConnectWatchClient(接続済の場合のみnon-null) */
        private ConnectWatchClient mConnectWatchClient = null;

        /** RemoteCasioCurrentTimeService(接続済の場合のみnon-null) */
        private RemoteCasioCurrentTimeService mCasioCurrentTimeService = null;
        /** CasioCurrentTimeServiceに対する最終Write時刻 */
        private long mWriteCurrentTimeServiceTime = 0L;

        /** Analytics対象有無 */
        private boolean mEnableAnalytics;

        /** 接続ステップ */
        private ConnectionStep mConnectionStep;

        /** デバイス名 */
        private String mDeviceName;
        /** デバイス種別 */
        private CasioLibUtil.DeviceType mDeviceType;
        /** 新規デバイスか否か */
        private boolean mIsConnectNewDevice;

        /** 接続情報種別 */
        private ConnectWatchClient.ConnectType mConnectType;
        /** 接続関連情報(W.F.S BLEf Kinds of Connection) */
        private int mWfsBlefKindsOfConnection;

        /** 接続完了時刻(elapsedRealtime, ms) */
        private long mConnectedElapsedTime;
        /** 切断種別(ユーザー操作による切断) */
        private boolean mIsDisconnectedFromUser;
        /** 受信信号強度配列 */
        private int[] mRssiArray = new int[0];

        /** 空データシーケンス結果情報 */
        private WatchDataSequenceResultInfo mAirDataSequenceResultInfo;
        /**
         * Guards reads and writes of mAirDataSequenceResultInfo in the setter, the getter,
         * onDisconnected and the log builder.
         */
        private final Object mAirDataSequenceResultInfoLock = new Object();

        /**
         * コンストラクタ
         *
         * @param device デバイス
         */
        public AnalyticsCasioLibServer(BluetoothDevice device) {
            mDevice = device;
            // On a new object removeServiceListeners has nothing to detach, because both
            // references are still null.
            clear();
        }

        /**
         * Bluetoothの操作を行う状態をクリアする
         * (生成時、切断時にコールされる)
         */
        private void clear() {
            // Listeners are detached before the references are nulled, because afterwards
            // removeServiceListeners could no longer reach the old client and service.
            removeServiceListeners();
            mConnectWatchClient = null;
            mCasioCurrentTimeService = null;
            // Each new connection starts with analytics on again, which undoes
            // setDisableAnalyticsOnCurrentConnection.
            mEnableAnalytics = true;
            mConnectionStep = ConnectionStep.NONE;
            mDeviceName = null;
            mDeviceType = null;
            mIsConnectNewDevice = false;
            mConnectType = null;
            // -1 marks the kinds of connection as unknown; the log writes it as 99, and
            // getKindsOfConnectionValue falls back to its new-device or known-device value.
            mWfsBlefKindsOfConnection = -1;
            mConnectedElapsedTime = 0;
            mIsDisconnectedFromUser = false;
            mRssiArray = new int[0];
            mAirDataSequenceResultInfo = null;
        }

        /**
         * Maps the kinds-of-connection code to a tens value for the status event: 2 gives 30, 3
         * gives 40 and 4 gives 50. Anything else, including the unknown -1, gives 10 for a device
         * that was not paired at onConnected and 20 for one that was.
         */
        private int getKindsOfConnectionValue() {
            int value;
            if (mWfsBlefKindsOfConnection == 2) {
                value = 30;
            } else if (mWfsBlefKindsOfConnection == 3) {
                value = 40;
            } else if (mWfsBlefKindsOfConnection == 4) {
                value = 50;
            } else {
                value = mIsConnectNewDevice ? 10 : 20;
            }
            return value;
        }

        /**
         * CasioCurrentTimeServiceへのWriteから一定時間内か否かを返す
         */
        private boolean isTimeAdjust() {
            // elapsedRealtime keeps counting through deep sleep and is the same clock
            // onWriteCurrentTimeService stores, so the difference is a true elapsed time.
            return (SystemClock.elapsedRealtime() - mWriteCurrentTimeServiceTime) < TIME_ADJUST_DISCONNECT_FROM_WRITE_CTS;
        }

        /**
         * 切断を通知する。
         */
        private void onDisconnected() {
            // 空データシーケンス結果情報.結果に"切断"を設定する。
            synchronized (mAirDataSequenceResultInfoLock) {
                if (mAirDataSequenceResultInfo != null) {
                    mAirDataSequenceResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.DISCONNECT);
                }
            }

            // Runs while mConnectionStep still holds the step reached, since this call, the status
            // send and the log all read it before clear() resets it to NONE.
            sendConnectedAnalyticsOnDisconnect();
            // A connection that reached FINISH_CONFIG already sent its status in onFinishConfig,
            // so only earlier steps report here; for example, a new device dropped at
            // DISCOVER_SERVICES with unknown kinds sends 2 + 10 = 12.
            if (mConnectionStep != ConnectionStep.FINISH_CONFIG) {
                // FINISH_CONFIG以外ではこの時点で接続状態を送信する
                sendConnectionStateAnalytics();
            }

            saveWatchConnectionCollectLogForConnection();
            // Must come after the log is saved, because the log reads the client, step, times,
            // RSSI and air data that clear() discards.
            clear();
        }

        /**
         * コンフィグレーション完了を通知する。
         *
         * @param wfsBlefKindsOfConnection W.F.S BLEf Kinds of Connection
         */
        private void onFinishConfig(int wfsBlefKindsOfConnection) {
            // The step is set before the sends below, because both of them depend on it.
            mConnectionStep = ConnectionStep.FINISH_CONFIG;
            mWfsBlefKindsOfConnection = wfsBlefKindsOfConnection;
            // When the connect type has not arrived yet, setConnectType sends the connected event
            // later, once onFinishedConfiguration supplies it.
            if (mConnectType != null) {
                sendConnectedAnalyticsOnFinishConfig();
            }
            // With kinds 3 the status value is 3 + 40 = 43.
            sendConnectionStateAnalytics();
        }

        /**
         * サービス発見を通知する。
         */
        private void onServicesDiscovered() {
            // Called on every getCasioLibServer, so it also overwrites any earlier step with
            // DISCOVER_SERVICES.
            mConnectionStep = ConnectionStep.DISCOVER_SERVICES;
        }

        /**
         * CasioCurrentTimeServiceへのWrite処理の発生を通知する
         */
        private void onWriteCurrentTimeService() {
            // isTimeAdjust measures the disconnect against this stored time.
            mWriteCurrentTimeServiceTime = SystemClock.elapsedRealtime();
        }

        /**
         * サービス上のListenerを解除する。
         */
        private void removeServiceListeners() {
            if (mConnectWatchClient != null) {
                mConnectWatchClient.removeOnRemoteRssiChangedListener(this);
            }
            if (mCasioCurrentTimeService != null) {
                mCasioCurrentTimeService.removeListener(this);
                // Only the current-time service reference is nulled here; the client reference
                // stays until clear() nulls it or resetServiceListeners replaces it.
                mCasioCurrentTimeService = null;
            }
        }

        /**
         * Firebaseに接続ログを保存する。
         */
        private void saveWatchConnectionCollectLogForConnection() {
            // 接続状態が存在する場合に実行
            if (mConnectWatchClient == null || mConnectionStep == ConnectionStep.NONE) {
                // No log is written for a tracker that never got a client or whose step is still
                // NONE, such as one that has already been cleared.
                return;
            }
            WatchConnectionCollectLogInfo watchConnectionCollectLogInfo = new WatchConnectionCollectLogInfo();
            WatchInfo watchInfo = mGattClientService.getWatchInfo(mDevice);
            watchConnectionCollectLogInfo.mWatchId = watchInfo.getWatchIdForCollectLog();
            watchConnectionCollectLogInfo.mBLEWatchModel = watchInfo.getDeviceName();
            // 不明の場合は99（接続種別 = "99"）
            watchConnectionCollectLogInfo.mBLEConnectType =
                    (mWfsBlefKindsOfConnection == -1) ?
                            String.valueOf(99) :
                            String.valueOf(mWfsBlefKindsOfConnection);
            // 切断完了時状態は接続完了から進む毎に値を大きくする
            if (mConnectionStep == ConnectionStep.CONNECTED) {
                // The codes equal the step values, so a log with 3 reached configuration and a log
                // with 1 only got as far as onConnected.
                watchConnectionCollectLogInfo.mBLEDisconnectedState =
                        String.valueOf(1);
            } else if (mConnectionStep == ConnectionStep.DISCOVER_SERVICES) {
                watchConnectionCollectLogInfo.mBLEDisconnectedState =
                        String.valueOf(2);
            } else if (mConnectionStep == ConnectionStep.FINISH_CONFIG) {
                watchConnectionCollectLogInfo.mBLEDisconnectedState =
                        String.valueOf(3);
            }
            // 接続開始時刻から切断完了時刻までの時間[秒]
            if (mConnectedElapsedTime > 0L) {
                // Integer division drops the fraction: connected at 10,000 ms and disconnected at
                // 75,500 ms gives 65 seconds. The field stays unset when onConnected never ran,
                // because the start time is then 0.
                watchConnectionCollectLogInfo.mBLEConnectionTime =
                        String.valueOf((SystemClock.elapsedRealtime() - mConnectedElapsedTime) / 1000L);
            }
            // 切断理由（1=ユーザー操作による切断、それ以外は空欄）
            watchConnectionCollectLogInfo.mBLEDisconnectedReason = mIsDisconnectedFromUser ?
                    String.valueOf(1) : "";
            // 切断直前のRSSI[dBm]（最大4件）
            for (int i = 0; i < mRssiArray.length; i++) {
                // Up to four readings are copied in array order, stopping at the first -100; for
                // {-60, -72, -100, -80} only mBLERssi0 and mBLERssi1 are set.
                int rssi = mRssiArray[i];
                // -100は値なしとして以降を空欄とする
                if (rssi == -100) {
                    break;
                }
                if (i == 0) {
                    watchConnectionCollectLogInfo.mBLERssi0 = String.valueOf(rssi);
                } else if (i == 1) {
                    watchConnectionCollectLogInfo.mBLERssi1 = String.valueOf(rssi);
                } else if (i == 2) {
                    watchConnectionCollectLogInfo.mBLERssi2 = String.valueOf(rssi);
                } else if (i == 3) {
                    watchConnectionCollectLogInfo.mBLERssi3 = String.valueOf(rssi);
                }
                // Stops after the fourth entry, so a longer array never goes past mBLERssi3.
                if (4 <= i + 1) {
                    break;
                }
            }

            WatchDataSequenceResultInfo airDataSequenceResultInfo;
            synchronized (mAirDataSequenceResultInfoLock) {
                // The reference is taken under the lock and then used outside it.
                airDataSequenceResultInfo = mAirDataSequenceResultInfo;
            }
            if (airDataSequenceResultInfo == null) {
                // 未実行の場合
                watchConnectionCollectLogInfo.mAirDataResult =
                        WatchDataSequenceResultInfo.SequenceResult.UNEXE.getFirebaseValue();
                // When the sequence never ran, the log records result UNEXE and a restart sector
                // count of "00".
                watchConnectionCollectLogInfo.mAirDataRestartSectorCount = "00";
            } else {
                airDataSequenceResultInfo.dumpStatus();
                watchConnectionCollectLogInfo.mAirDataResult = airDataSequenceResultInfo.mResult.getFirebaseValue();
                if (airDataSequenceResultInfo.mWatchVersionInformation != null) {
                    // Spaces in the output of CasioLibUtil.toHaxString are replaced with slashes.
                    watchConnectionCollectLogInfo.mAirDataWatchVersion =
                            CasioLibUtil.toHaxString(airDataSequenceResultInfo.mWatchVersionInformation).replace(" ", "/");
                }
                if (airDataSequenceResultInfo.mAppVersionInformation != null) {
                    watchConnectionCollectLogInfo.mAirDataAppVersion =
                            CasioLibUtil.toHaxString(airDataSequenceResultInfo.mAppVersionInformation).replace(" ", "/");
                }
                // Integer.MIN_VALUE marks a field that was never filled, and such fields are left
                // unset in the log; set values are narrowed to a byte before formatting.
                if (airDataSequenceResultInfo.mDrspCategories != Integer.MIN_VALUE) {
                    watchConnectionCollectLogInfo.mAirDataCategories =
                            CasioLibUtil.toHaxString((byte) airDataSequenceResultInfo.mDrspCategories);
                }
                if (airDataSequenceResultInfo.mBatteryLevel != Integer.MIN_VALUE) {
                    watchConnectionCollectLogInfo.mAirDataBatteryLevel =
                            CasioLibUtil.toHaxString((byte) airDataSequenceResultInfo.mBatteryLevel);
                }
                if (airDataSequenceResultInfo.mTemperature != Integer.MIN_VALUE) {
                    watchConnectionCollectLogInfo.mAirDataTemperature =
                            CasioLibUtil.toHaxString((byte) airDataSequenceResultInfo.mTemperature);
                }
                if (airDataSequenceResultInfo.mFlashStatus != Integer.MIN_VALUE) {
                    watchConnectionCollectLogInfo.mAirDataFlashStatus =
                            CasioLibUtil.toHaxString((byte) airDataSequenceResultInfo.mFlashStatus);
                }
                if (airDataSequenceResultInfo.mStartStateReason != Integer.MIN_VALUE) {
                    watchConnectionCollectLogInfo.mAirDataStartStateReason =
                            CasioLibUtil.toHaxString((byte) airDataSequenceResultInfo.mStartStateReason);
                }
                if (airDataSequenceResultInfo.mMtuSize != Integer.MIN_VALUE) {
                    watchConnectionCollectLogInfo.mAirDataMtuSize =
                            CasioLibUtil.toHaxString((byte) airDataSequenceResultInfo.mMtuSize);
                }
                // "リスタートセクタ数の値が0未満の場合、00"、"99より大きい場合、99"と、
                // 越えた場合の切り捨て処理を行う
                int restartSectorCount = airDataSequenceResultInfo.mRestartSectorCount;
                // Clamped to 0..99 and padded to two digits: -3 gives "00", 7 gives "07" and 150
                // gives "99".
                if (restartSectorCount < 0) {
                    restartSectorCount = 0;
                } else if (99 < restartSectorCount) {
                    restartSectorCount = 99;
                }
                // 1ケタの場合は先頭に"0"を付与
                watchConnectionCollectLogInfo.mAirDataRestartSectorCount =
                        (restartSectorCount < 10 ? "0" : "") + String.valueOf(restartSectorCount);
            }

            // 保存
            watchConnectionCollectLogInfo.setFixedValueAndSave(mGattClientService, 2);
        }

        /**
         * 接続に関するイベントを送信する
         */
        private void sendConnectedAnalytics(Analytics.Action action) {
            Log.d(Log.Tag.OTHER,
                    "sendConnectedAnalytics() device=" + mDeviceName +
                            ", enable=" + mEnableAnalytics +
                            ", action=" + action);
            // A disabled connection or a name that onConnected never read suppresses the event,
            // though the debug line above still records the attempt.
            if (!mEnableAnalytics || mDeviceName == null) {
                return;
            }
            // Sent under Analytics.Category.WATCH with the given action and the device name as the
            // label.
            CasioLib.getInstance().getAnalytics().sendEventTracker(
                    Analytics.Category.WATCH, action, mDeviceName);
        }

        /**
         * Only a paired device that reached FINISH_CONFIG can have a CONNECT event scheduled, so
         * only then is that event cancelled. If the disconnect also falls within the time-adjust
         * window, TIME_ADJUST is sent in its place, and otherwise nothing is sent.
         */
        private void sendConnectedAnalyticsOnDisconnect() {
            // デバイス種別が不明の場合は何もしない
            if (mDeviceType == null) {
                return;
            }
            // ペアリング有りでコンフィグレーション完了済みの場合のみ
            if (!mDeviceType.isNoPairing() && mConnectionStep == ConnectionStep.FINISH_CONFIG) {
                // 予約済みのCONNECT通知を取り消す
                mGattClientService.cancel(ScheduledTaskService.getType(
                        "private/connect_event_tracker", mDevice));
                if (isTimeAdjust()) {
                    // CasioCurrentTimeServiceへのWrite直後に切断した場合はCONNECTでなく、TIME_ADJUSTを通知
                    sendConnectedAnalytics(Analytics.Action.TIME_ADJUST);
                }
            }
        }

        /**
         * 接続に関するイベントを送信する（コンフィグレーション完了時）
         */
        private void sendConnectedAnalyticsOnFinishConfig() {
            // A tracker that never ran onConnected has no device type and sends nothing.
            if (mDeviceType == null) {
                return;
            }
            // ペアリング無しのデバイスは即時送信
            if (mDeviceType.isNoPairing()) {
                // No-pairing devices send at once: TIME_ADJUST for kinds 3 and CONNECT for
                // anything else.
                Analytics.Action action =
                        mWfsBlefKindsOfConnection == 3 ?
                                Analytics.Action.TIME_ADJUST : Analytics.Action.CONNECT;
                sendConnectedAnalytics(action);
            } else if (mConnectType == ConnectWatchClient.ConnectType.NORMAL) {
                // A paired NORMAL connection delays CONNECT by 2 seconds under a key built from
                // the device, so a disconnect inside that delay can cancel it in
                // sendConnectedAnalyticsOnDisconnect. Other connect types send no connected event.
                AnalyticsServer.this.mGattClientService.schedule(
                        ScheduledTaskService.getType(
                                "private/connect_event_tracker", mDevice),
                        new Runnable() {
                            @Override
                            public void run() {
                                // Runs later on the scheduler and reads mEnableAnalytics and
                                // mDeviceName as they are at that time, not as they were when it
                                // was scheduled.
                                sendConnectedAnalytics(Analytics.Action.CONNECT);
                            }
                        }, 2 * 1000L);
            }
        }

        /**
         * 接続状態を送信する
         */
        private void sendConnectionStateAnalytics() {
            // The tens come from the kind of connection and the units from the step: a known
            // paired device with unknown kinds that reached CONNECTED sends 1 + 20 = 21.
            long value = mConnectionStep.getValue() + getKindsOfConnectionValue();
            Log.d(Log.Tag.OTHER,
                    "sendConnectionStateAnalytics() device=" + mDeviceName +
                            ", value=" + value +
                            ", enable=" + mEnableAnalytics +
                            ", kinds=" + mWfsBlefKindsOfConnection +
                            ", connectType=" + mConnectType +
                            ", connectionStep=" + mConnectionStep);
            if (!mEnableAnalytics || mDeviceName == null || mDeviceType == null || mConnectionStep == ConnectionStep.NONE) {
                return;
            }
            // ペアリング済でFindme接続の場合、送信スキップ
            if (!mDeviceType.isNoPairing() && mConnectType == ConnectWatchClient.ConnectType.FINDME) {
                // A paired device connected by FINDME sends no status at all.
                return;
            }
            // Unlike sendConnectedAnalytics, this call passes the device name in the action
            // position and the value string as the label.
            CasioLib.getInstance().getAnalytics().sendEventTracker(
                    Analytics.Category.CONNECTION_STATUS, mDeviceName, String.valueOf(value));
        }

        private void setConnectType(ConnectWatchClient.ConnectType connectType) {
            mConnectType = connectType;
            // Whichever of onFinishConfig and this call comes second triggers the connected event,
            // because the event needs both the step and the connect type.
            if (mConnectionStep == ConnectionStep.FINISH_CONFIG) {
                sendConnectedAnalyticsOnFinishConfig();
            }
        }

        ///////////////////////////////////////////////////////////////////////////
        // for ICasioLibServer
        ///////////////////////////////////////////////////////////////////////////

        @Override
        public void close() {
        }

        ///////////////////////////////////////////////////////////////////////////
        // for IRemoteCasioCurrentTimeServiceListener
        ///////////////////////////////////////////////////////////////////////////

        @Override
        public void onWriteCurrentTime(int status, boolean resultValue) {
            // 書き込み成功時のみ時刻を記録する
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onWriteCurrentTimeService();
            }
        }

        @Override
        public void onWriteLocalTimeInformation(int status) {
            // nop
        }

        ///////////////////////////////////////////////////////////////////////////
        // for IOnRemoteRssiChangedListener
        ///////////////////////////////////////////////////////////////////////////

        @Override
        public void onChangedRemoteRssi(int[] rssiIntArray) {
            // The array is kept as given and read only when the disconnect log is built, so the
            // last reading before the disconnect is the one logged.
            mRssiArray = rssiIntArray;
        }

        ///////////////////////////////////////////////////////////////////////////
        // for AnalyticsCasioLibServer
        ///////////////////////////////////////////////////////////////////////////

        /**
         * 空データシーケンス結果情報を取得する。
         *
         * @return 空データシーケンス結果情報
         */
        public WatchDataSequenceResultInfo getAirDataSequenceResultInfo() {
            synchronized (mAirDataSequenceResultInfoLock) {
                return mAirDataSequenceResultInfo;
            }
        }

        public void onConnected() {
            mConnectionStep = ConnectionStep.CONNECTED;
            WatchInfo watchInfo = AnalyticsServer.this.mGattClientService.getWatchInfo(mDevice);
            mDeviceName = watchInfo.getDeviceName();
            mDeviceType = watchInfo.getDeviceType();
            // A device that WatchInfo does not report as paired counts as new, so
            // getKindsOfConnectionValue gives 10 rather than 20 for unknown kinds.
            mIsConnectNewDevice = !watchInfo.isPaired();
            // Start point for the connection time written to the log.
            mConnectedElapsedTime = SystemClock.elapsedRealtime();
        }

        /**
         * syncResult is not used; only the connect type is recorded.
         */
        @Override
        public void onFinishedConfiguration(ConnectWatchClient.ConnectType connectType, int syncResult) {
            // 接続種別を設定する
            setConnectType(connectType);
        }

        public void resetServiceListeners() {
            // 不要なListenerを除外する。
            removeServiceListeners();
            // LISTENERを設定する
            mConnectWatchClient = AnalyticsServer.this.mGattClientService.getConnectWatchClient(mDevice);
            // The client is used without a null check, so one must exist for the device when this
            // runs. The current-time service may be null, and in that case no write times are
            // recorded for this connection.
            mCasioCurrentTimeService = mConnectWatchClient.getCasioCurrentTimeService();
            mConnectWatchClient.addOnRemoteRssiChangedListener(this);
            if (mCasioCurrentTimeService != null) {
                mCasioCurrentTimeService.addListener(this);
            }
        }

        /**
         * 空データシーケンス結果を設定する。
         *
         * @param airDataSequenceResultInfo 空データシーケンス結果
         */
        public void setAirDataSequenceResultInfo(WatchDataSequenceResultInfo airDataSequenceResultInfo) {
            synchronized (mAirDataSequenceResultInfoLock) {
                mAirDataSequenceResultInfo = airDataSequenceResultInfo;
            }
        }

        /**
         * 接続中はアナリティクスを無効化する。
         */
        public void setDisableAnalyticsOnCurrentConnection() {
            // Checked by both senders at send time, so it also stops a CONNECT that is already
            // scheduled.
            mEnableAnalytics = false;
        }

        public void setDisconnectedFromUser() {
            mIsDisconnectedFromUser = true;
        }
    }
}
