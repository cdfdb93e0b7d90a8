/*
 * Manages one GATT client link to a single watch device, from the connect request through bonding,
 * service discovery and configuration to disconnect. connect() posts the attempt, and the inner
 * callback class drives the rest: onConnectionStateChange adopts the link, connected() waits for
 * bonding on a worker thread and starts discovery, and onServicesDiscovered builds per-service
 * objects and server objects in two enum-keyed maps and then runs a BleConfiguration. When that
 * configuration finishes, the state moves to CONNECTED and periodic RSSI and Tx power polling
 * starts. The GATT wrapper is shared under mBluetoothGattLock, the state and flags are volatile,
 * and failures within 8 seconds of a request are retried quietly instead of being reported. A
 * queue of connection process tokens lets other components run work one token at a time, subject
 * to app-setting and foreground rules.
 */
package com.dradania.casiolib.ble.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.SystemClock;

import com.dradania.casiolib.airdata.ServerCheckService;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.calendar.CalendarServer;
import com.dradania.casiolib.calendar.ScheduleTimerServer;
import com.dradania.casiolib.call.IncomingCallServer;
import com.dradania.casiolib.email.MailServer;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.location.RunModeLocationServer;
import com.dradania.casiolib.notification.NotificationManagerServer;
import com.dradania.casiolib.phonefinder.PhoneFinderServer;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServer;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.eventlogger.CasioEventLog;
import com.dradania.eventlogger.CasioEventLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * GATTの通信を管理するクラスです。
 */
public class ConnectWatchClient {

    /**
     * Deadline armed by connectInternal through setConnectionTimeoutTask(true); when it fires,
     * failToConnect ends the attempt with the last recorded failure cause.
     */
    private static final long CONNECTION_TIMEOUT_FOR_CONNECTED = 10 * 1000L;
    /**
     * Deadline used when setConnectionTimeoutTask is given false; that variant is cancelled in
     * onServicesDiscovered instead of in onConnectionStateChange.
     */
    private static final long CONNECTION_TIMEOUT_FOR_SERVICE_DISCOVERED = 20 * 1000L;
    /**
     * Length of the window after a connect request during which failures are retried rather than
     * reported; see isAllowedConnectFailed.
     */
    private static final long CONNECT_FAILED_ALLOWED_TIME = 8 * 1000L;
    /**
     * Sleep in milliseconds between bond-state polls in the bonding waiter started by connected().
     */
    private static final int  WAIT_BONDING_INTERVAl       = 300;                        // 待ち受け間隔。
    /**
     * Only BOND_NONE readings count toward this limit; BOND_BONDING readings keep the waiter
     * looping without counting. With 300 ms sleeps, ten BOND_NONE readings take about 3 seconds.
     */
    private static final int  WAIT_BOND_NONE_COUNT        = 10;                         // BOND_NONEの回数の上限。
    /**
     * The overlay is shown on the poll where the wait count equals this value (the third poll,
     * counting from zero), and its close time is extended on every later poll.
     */
    private static final int  OVERLAY_WAITE_COUNT         = 2;                          // オーバーレイを表示する待ち受け回数。
    /**
     * Tx power polling periods and no-response deadlines. readyReadTxPower picks one pair: short
     * mode uses 7 s and 30 s; otherwise the period is 60 s, or 120 s in the long variant, with a
     * 50 s deadline in both cases.
     */
    private static final int  READ_TX_POWER_INTERVAL_MS = 60 * 1000;
    private static final int  READ_TX_POWER_FAIL_TIME_MS = 50 * 1000;       // 最終的な判定までの時間。長め。
    private static final int  READ_TX_POWER_INTERVAL_MS_ON_SHORT = 7 * 1000;
    private static final int  READ_TX_POWER_FAIL_TIME_MS_ON_SHORT = 30 * 1000; // 最終的な判定までの時間。短め。
    /**
     * resetReadTxPowerIfNeeded recognises long mode by comparing the scheduled period with this
     * value, so this value must stay distinct from the other periods.
     */
    private static final int  READ_TX_POWER_INTERVAL_MS_ON_LONG = 120 * 1000;
    /**
     * FindMe polling reads the GAP device name every 550 ms. Its 450 ms deadline is shorter than
     * the period, so each read must be answered before the next poll starts.
     */
    private static final int  READ_TX_POWER_INTERVAL_MS_ON_FIND_ME = 550;
    private static final int  READ_TX_POWER_FAIL_TIME_MS_ON_FIND_ME = 450;    // 最終的な判定までの時間。短め。

    /**
     * Filled into every RSSI slot when readings start or stop, and recorded for a failed RSSI
     * read; it marks a slot that holds no valid reading.
     */
    public static final int  REMOTE_RSSI_MIN           = -100;
    /**
     * Number of recent RSSI readings kept, with the newest at index 0.
     */
    private static final int  REMOTE_RSSI_ARRAY_NUM     = 10;
    /**
     * initReadRemoteRssi schedules ReadRemoteRssiTimerTask with 0 and this value.
     */
    private static final int  READ_REMOTE_RSSI_INTERVAL_MS = 60 * 1000;

    /**
     * Owning service; supplies the watch info, handlers, scheduling, analytics and the
     * connection-state callbacks used throughout.
     */
    private final GattClientService   mGattClientService;
    private final BluetoothDevice     mDevice;                                      // 接続先のデバイス。
    private final CasioLibBluetoothGattCallback mGattCallback;                        // GattCallback。

    /**
     * elapsedRealtime of the connect request that opened the retry window; 0 closes the window.
     * Retries keep the original value, so the 8 seconds are measured from the first request.
     */
    private long mConnectRequestTime; // 接続実行時間。
    /**
     * Current GATT wrapper, read and written only under mBluetoothGattLock. Some readers copy it
     * to a local variable so the lock is not held while they make GATT calls.
     */
    private BluetoothGattWrapper mBluetoothGatt      = null;                       // BluetoothGattラッパー。

    private final Object mBluetoothGattLock  = new Object();
    /**
     * Values last read, written or notified, per service and characteristic; cleared on connect
     * and whenever the GATT is closed.
     */
    private final RemoteValueCache     mRemoteValueCache     = new RemoteValueCache();         // リモートの値のキャッシュ情報。
    /**
     * Raw state. getConnectionState() may report CONNECTING while this field is DISCONNECTED,
     * during the retry window.
     */
    private volatile ConnectionState      mConnectionState      = ConnectionState.DISCONNECTED;  // 接続状態ステータス。
    /**
     * Type of the current attempt. connectInternal sets it, tryToConnection forces NORMAL when it
     * adopts a link, and a SUCCESS_FINDME configuration result switches it to FINDME.
     */
    private volatile ConnectType          mConnectType          = null;                          // 接続タイプ。
    /**
     * Kinds-of-connection value from the last finished configuration, -1 until then;
     * readyReadTxPower uses it to decide on short polling.
     */
    private volatile int                  mWfsBlefKindsOfConnection = -1;
    /**
     * One-shot flag: it is passed with the next state notification and then cleared.
     */
    private volatile boolean              mIsDisconnectedForUpdateWatchSoft = false;             // disconnectが WatchSoftアップデート時によるものかどうか。(呼び出し元でセットされる想定)
    private volatile boolean              mUpdateAirDataOnDisconnect = false;                    // disconnect完了時に AirDataを更新するか。
    /**
     * Cleared on each service discovery. While it is false and waiting is enabled in the service,
     * CONNECTING notifications ask the service to wait; setWaitForConnectionResult sets it.
     */
    private volatile boolean              mIsSetWaitForConnectionResult = false;                 // 同時接続待ち受けをセット済みかどうか。
    /**
     * Per-connection service objects, filled in readyRemoteGattServices and cleared in
     * disconnected(). Callbacks dispatch to them in ConcurrentHashMap iteration order, which is
     * not insertion order.
     */
    private final Map<RemoteGattService,RemoteGattServiceBase>      mRemoteGattServicesMap = new ConcurrentHashMap<>();
    /**
     * Per-connection server objects, rebuilt in readyRemoteGattServices; the server-closing helper
     * closes each one and then empties the map.
     */
    private final Map<CasioLibServer,ICasioLibServer> mCasioLibServerMap     = new ConcurrentHashMap<>();
    /**
     * Shifted by addRemoteRssi and copied before being handed to listeners.
     */
    private final int[]                              mRemoteRssiArray      = new int[REMOTE_RSSI_ARRAY_NUM];          // 受信信号強度。(直近REMOTE_RSSI_ARRAY_NUM個を保持)
    private final Set<IOnRemoteRssiChangedListener> mOnRemoteRssiChangedListeners = Collections.newSetFromMap(new ConcurrentHashMap<IOnRemoteRssiChangedListener, Boolean>()); // Remote Rssi変更通知リスナリスト。

    /**
     * Waiting and running tokens in run order, guarded by mConnectionProcessTokenListLock.
     * ConnectionProcessToken does not override equals, so contains and remove match by identity.
     */
    private final List<ConnectionProcessToken>  mConnectionProcessTokenList = new ArrayList<>();
    private final Object                    mConnectionProcessTokenListLock = new Object();
    /**
     * Single shared app-setting token with no task. While it is in the list and the app is in the
     * foreground and connected, only token types allowed on app setting may run.
     */
    private final ConnectionProcessToken   mConnectionProcessTokenOnAppSetting =
            new ConnectionProcessToken(ConnectionProcessTokenType.APP_SETTING, null, null);

    /**
     * Only creates the per-client GATT callback; no connection is made until connect().
     */
    public ConnectWatchClient(GattClientService aService, BluetoothDevice aDevice) {
        mGattClientService = aService;
        mDevice = aDevice;
        mGattCallback = new CasioLibBluetoothGattCallback();
    }

    /**
     * Remote Rssi値変更通知リスナ。
     */
    public void addOnRemoteRssiChangedListener(IOnRemoteRssiChangedListener aListener) {
        // Every registered listener, not only the new one, is sent the current readings at once.
        mOnRemoteRssiChangedListeners.add(aListener);
        notifyOnChangedRemoteRssi();
    }

    /**
     * GATTコネクションを閉じ、必要なリソースを開放します。
     */
    public void close() {
        // Stops RSSI polling, closes the GATT (which also clears the value cache), closes the
        // servers and shuts down the bonding executor. After this the executor rejects new tasks,
        // so a later connected() would throw RejectedExecutionException from submit; this client
        // cannot reconnect after close.
        mGattClientService.cancel(getScheduledType("private/read_remote_rssi"));
        closeBluetoothGatt();
        closeCasioLibServers();
        mGattCallback.close();
    }

    /**
     * デバイスを接続します。(接続タイプが未設定の場合は NORMAL。)
     */
    public void connect() {
        // Clears the last failure cause, so a timeout in this attempt reports UNKNWON unless a
        // failed configuration records another cause first.
        mGattCallback.setLastFailureCause(BleConfiguration.FailureCause.UNKNWON);
        ConnectType connectType = getWatchInfo().getConnectType();
        if (connectType == null) {
            connectType = ConnectType.NORMAL;
        }
        // true stamps the request time, which opens the 8-second retry window for this attempt.
        connectInternal(connectType, true);
    }

    /**
     * デバイスの接続を切断します。
     */
    public void disconnect() {
        // getConnectionState counts the retry window as CONNECTING, so an attempt that just failed
        // and is waiting to retry is also disconnected.
        if (getConnectionState() != ConnectionState.DISCONNECTED) {
            // Closing the window first makes the teardown final: a later state callback is not
            // retried, and getConnectionState reports DISCONNECTED.
            resetAllowedConnectFailed();
            disconnectInternal(true);
        }
    }

    /**
     * 互換性を考慮したデバイスの接続切断を行います。
     * <p>
     * Setting for BLEを使用した切断を行う場合は、キャッシュの Setting for BLE(無い場合は読み込んだもの)を元に切断用の値を書き込みます。
     */
    public void disconnectCompatible() {

        // ユーザーによる切断を記録。
        final GattClientService service = mGattClientService;
        // Recorded before any branch, so every path, including the fallbacks to disconnect(),
        // counts as a user disconnect.
        service.getAnalyticsServer().setDisconnectedFromUser(mDevice);

        // 互換性に気を使った切断を行わない場合は、そのまま APIを呼ぶ。
        if (!CasioLibUtil.isUseSettingForBleForDisconnect()) {
            disconnect();
            return;
        }

        // Casio Watch Features Serviceが null の場合は APIを呼ぶ。
        final RemoteCasioWatchFeaturesService watchFeaturesService = getCasioWatchFeaturesService();
        if (watchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "disconnectCompatible() service is null.");
            disconnect();
            return;
        }
        // Closing the retry window means that when the watch ends the link,
        // onConnectionStateChange does not reconnect.
        resetAllowedConnectFailed();
        // The listener is registered before the read or write is issued, so its callback cannot be
        // missed. A successful read becomes the disconnect write; a failed read or a failed write
        // falls back to disconnect(). The listener removes itself after the write result or after
        // a failed read. A successful write triggers nothing further here.
        watchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBLE(int status, byte[] value, boolean isCache) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    watchFeaturesService.writeCasioSettingForBLEForDisconnect(value);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "disconnectCompatible() failed read Setting for BLE.");
                    watchFeaturesService.removeListener(this);
                    ConnectWatchClient.this.disconnect();
                }
            }
            @Override
            public void onWriteSettingForBLE(int status, boolean isCache) {
                watchFeaturesService.removeListener(this);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    ConnectWatchClient.this.disconnect();
                }
            }
        });

        // キャッシュされた Setting for BLEを探し、存在した場合はそれを元に切断要求を行う。
        byte[] settingForBle = getRemoteValueCache().get(
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_BLE);

        // キャッシュに存在しない場合は読み込む。
        if (settingForBle == null) {
            watchFeaturesService.readCasioSettingForBLE(); // Return待たざるを得ない。
        } else {
                watchFeaturesService.writeCasioSettingForBLEForDisconnect(settingForBle);
        }
    }

    /**
     * Server getters read the per-connection map and return null when the server was not created
     * for this device type or the servers have been closed.
     */
    public AppControlServer getAppControlServer() {
        return (AppControlServer)mCasioLibServerMap.get(CasioLibServer.APP_CONTROL_SERVER);
    }

    public BleConfigurationServer getBleConfigurationServer() {
        return (BleConfigurationServer)mCasioLibServerMap.get(CasioLibServer.BLE_CONFIGURATION_SERVER);
    }

    /**
     * May return null; the wrapper can be replaced or closed as soon as the lock is released.
     */
    public BluetoothGattWrapper getBluetoothGatt() {
        synchronized (mBluetoothGattLock) {
            return mBluetoothGatt;
        }
    }

    /**
     * Service getters return null once the GATT is closed, even before disconnected() clears the
     * service map. The lock covers only the null check, not the map read.
     */
    public RemoteCasioAlertNotificationService getCasioAlertNotificationService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioAlertNotificationService)mRemoteGattServicesMap.get(RemoteGattService.CASIO_ALERT_NOTIFICATION_SERVICE);
    }

    public RemoteCasioAllFeaturesServer getCasioAllFeaturesServer() {
        return (RemoteCasioAllFeaturesServer)mCasioLibServerMap.get(CasioLibServer.ALL_FEATURES_SERVER);
    }

    public RemoteCasioCurrentTimeService getCasioCurrentTimeService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioCurrentTimeService)mRemoteGattServicesMap.get(RemoteGattService.CASIO_CURRENT_TIME_SERVICE);
    }

    public RemoteCasioImmediateAlertService getCasioImmediateAlertService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioImmediateAlertService)mRemoteGattServicesMap.get(RemoteGattService.CASIO_IMMEDIATE_ALERT_SERVICE);
    }

    public RemoteCasioMultipleAllFeaturesServer getCasioMultipleAllFeaturesServer() {
        return (RemoteCasioMultipleAllFeaturesServer)mCasioLibServerMap.get(CasioLibServer.MULTIPLE_ALL_FEATURES_SERVER);
    }

    public RemoteCasioPhoneAlertStatusService getCasioPhoneAlertStatusService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioPhoneAlertStatusService)mRemoteGattServicesMap.get(RemoteGattService.CASIO_PHONE_ALERT_STATUS_SERVICE);
    }

    public RemoteCasioVirtualServerService getCasioVirtualServerService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioVirtualServerService)mRemoteGattServicesMap.get(RemoteGattService.CASIO_VIRTUAL_SERVER_SERVICE);
    }

    public RemoteCasioWatchFeaturesService getCasioWatchFeaturesService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioWatchFeaturesService)mRemoteGattServicesMap.get(RemoteGattService.CASIO_WATCH_FEATURES_SERVICE);
    }

    /**
     * Inserts the shared app-setting token at the head if it is absent and marks it running; its
     * null task means runTask posts nothing. Repeated calls return the same token without adding
     * it again. releaseToken() removes it and lets other token types resume.
     */
    public ConnectionProcessToken getConnectionProcessTokenFromAppSetting() {
        synchronized (mConnectionProcessTokenListLock) {
            Log.d(Log.Tag.OTHER, "ConnectWatchClient getConnectionProcessTokenFromAppSetting() tokenList=" + mConnectionProcessTokenList);
            if (!mConnectionProcessTokenList.contains(mConnectionProcessTokenOnAppSetting)) {
                mConnectionProcessTokenList.add(0, mConnectionProcessTokenOnAppSetting);
                mConnectionProcessTokenOnAppSetting.runTask();
            }
            return mConnectionProcessTokenOnAppSetting;
        }
    }

    /**
     * Example: a request at elapsedRealtime 10 000 followed by a drop at 14 000 reports CONNECTING
     * (4 000 < 8 000) while the retry is set up; the same drop at 18 500 reports DISCONNECTED.
     */
    public ConnectionState getConnectionState() {
        if (mConnectionState == ConnectionState.DISCONNECTED) {
            if (isAllowedConnectFailed()) {
                return ConnectionState.CONNECTING;
            }
        }
        return mConnectionState;
    }

    public ConvoyDataReceiveServer getConvoyDataReceiveServer() {
        return (ConvoyDataReceiveServer)mCasioLibServerMap.get(CasioLibServer.CONVOY_DATA_RECEIVE_SERVER);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public CasioLibUtil.DeviceType getDeviceType() {
        return getWatchInfo().getDeviceType();
    }

    public ExtendConnectingServer getExtendConnectingServer() {
        return (ExtendConnectingServer)mCasioLibServerMap.get(CasioLibServer.EXTEND_CONNECTING_SERVER);
    }

    public RemoteGAPService getGAPService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteGAPService)mRemoteGattServicesMap.get(RemoteGattService.GAP_SERVICE);
    }

    /**
     * Returns the callback object passed to connectGatt for this device.
     */
    public BluetoothGattCallback getGattCallback() {
        return mGattCallback;
    }

    public RemoteImmediateAlertService getImmediateAlertService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteImmediateAlertService)mRemoteGattServicesMap.get(RemoteGattService.IMMEDIATE_ALERT_SERVICE);
    }

    public InhibitServiceDiscoveryServer getInhibitServiceDiscoveryServer() {
        return (InhibitServiceDiscoveryServer)mCasioLibServerMap.get(CasioLibServer.INHIBIT_SERVICE_DISCOVERY_SERVER);
    }

    public RemoteLinkLossService getLinkLossService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteLinkLossService)mRemoteGattServicesMap.get(RemoteGattService.LINK_LOSS_SERVICE);
    }

    public LocationAndHeightServer getLocationAndHeightServer() {
        return (LocationAndHeightServer)mCasioLibServerMap.get(CasioLibServer.LOCATION_AND_HEIGHT_SERVER);
    }

    public MailServer getMailServer() {
        return (MailServer)mCasioLibServerMap.get(CasioLibServer.MAIL_SERVER);
    }

    public RemoteMoreAlertNotificationService getMoreAlertNotificationService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteMoreAlertNotificationService)mRemoteGattServicesMap.get(RemoteGattService.MORE_ALERT_NOTIFICATION_SERVICE);
    }

    public NotificationManagerServer getNotificationManagerServer() {
        return (NotificationManagerServer)mCasioLibServerMap.get(CasioLibServer.NOTIFICATION_MANAGER_SERVER);
    }

    public RemoteValueCache getRemoteValueCache() {
        return mRemoteValueCache;
    }

    public RunModeLocationServer getRunModeLocationServer() {
        return (RunModeLocationServer)mCasioLibServerMap.get(CasioLibServer.RUN_MODE_LOCATION_SERVER);
    }

    public ScheduleTimerServer getScheduleTimerServer() {
        return (ScheduleTimerServer)mCasioLibServerMap.get(CasioLibServer.SCHEDULE_TIMER_SERVER);
    }

    public TimeAdjustmentServerForAlwaysConnect getTimeAdjustmentServerForAlwaysConnect() {
        return (TimeAdjustmentServerForAlwaysConnect)mCasioLibServerMap.get(CasioLibServer.TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT);
    }

    public RemoteTxPowerService getTxPowerService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteTxPowerService)mRemoteGattServicesMap.get(RemoteGattService.TX_POWER_SERVICE);
    }

    /**
     * Copies the wrapper under the lock and queries its discovered services outside it. Returns
     * false when there is no GATT, when the service is absent, or when the service lacks the
     * characteristic.
     */
    public boolean hasCharacteristic(final BleConstants.GattUuid aServiceUuid, final BleConstants.GattUuid aCharacteristicUuid) {

        BluetoothGattWrapper localBluetoothGatt;
        synchronized (mBluetoothGattLock) {
            localBluetoothGatt = mBluetoothGatt;
        }

        if (localBluetoothGatt == null) {
            return false;
        }

        final BluetoothGattService    service        = localBluetoothGatt.getService(aServiceUuid.getUuid());
        final BluetoothGattCharacteristic characteristic = (service != null ? service.getCharacteristic(aCharacteristicUuid.getUuid()) : null);

        return (service != null && characteristic != null);
    }

    public boolean hasService(final BleConstants.GattUuid aServiceUuid) {

        BluetoothGattWrapper localBluetoothGatt;
        synchronized (mBluetoothGattLock) {
            localBluetoothGatt = mBluetoothGatt;
        }

        if (localBluetoothGatt == null) {
            return false;
        }

        final BluetoothGattService service = localBluetoothGatt.getService(aServiceUuid.getUuid());

        return (service != null);
    }

    /**
     * Matches by type and sub-name whether the token is running or not; a null sub-name matches
     * only tokens requested without one.
     */
    public boolean isContainConnectionProcessToken(final ConnectionProcessTokenType aType, final String aSubName) {
        synchronized (mConnectionProcessTokenListLock) {
            for (ConnectionProcessToken token: mConnectionProcessTokenList) {
                if (token.isEquals(aType, aSubName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True only while the state is CONNECTED and the app-setting token is held; the retry window
     * counts as CONNECTING here, not CONNECTED.
     */
    public boolean isGetConnectionProcessTokenFromAppSetting() {
        synchronized (mConnectionProcessTokenListLock) {
            return (getConnectionState() == ConnectionState.CONNECTED && mConnectionProcessTokenList.contains(mConnectionProcessTokenOnAppSetting));
        }
    }

    /**
     * 同時接続の待ち受けが必要かどうか。
     * @return 待ち受けが有効 かつ 待ち受け結果が未セットの場合 true。
     */
    public boolean isNeedWaitForConnection() {
        Log.d(Log.Tag.BLUETOOTH, "isNeedWaitForConnection isEnabledWaitForConnection=" +
                mGattClientService.isEnabledWaitForConnection() + ", isSetWaitForConnectionResult=" + mIsSetWaitForConnectionResult);
        // The result matters only for CONNECTING notifications; see
        // setAndNotifyOnConnectionStateChange.
        return (mGattClientService.isEnabledWaitForConnection() && !mIsSetWaitForConnectionResult);
    }

    /**
     * ServiceDiscovering状態かどうか。
     * 
     * @return ServiceDiscovering状態かどうか。
     */
    public boolean isServiceDiscovering() {
        return mGattCallback.isServiceDiscovering();
    }

    /**
     * Foreground state changes which tokens are eligible, so the queue is re-examined on each
     * switch.
     */
    public void onApplicationBackground() {
        runNextConnectionProcessToken();
    }

    public void onApplicationForeground() {
        runNextConnectionProcessToken();
    }

    /**
     * Bluetoothステートが enableになった場合の処理。
     */
    public void onBluetoothStateEnabled() {
        // Forwards to the callback, which resets the after-boot flag and may set the
        // wait-first-write flag.
        mGattCallback.onBluetoothStateEnabled();
    }

    /**
     * Tx Power のリードを開始します。
     */
    public void readyReadTxPower() {
        // Normal-period polling; readyReadTxPower may still choose short or FindMe timing.
        readyReadTxPower(false);
    }

    /**
     * Tx Power のリードを 長い間隔で開始します。
     */
    public void readyReadTxPowerForLongInterval() {
        // Long mode changes only the period, and only when short mode does not apply; the
        // 50-second deadline stays the same.
        readyReadTxPower(true);
    }

    /**
     * Remote Rssi値変更通知リスナ.
     * @param aListener リスナ.
     */
    public void removeOnRemoteRssiChangedListener(IOnRemoteRssiChangedListener aListener) {
        mOnRemoteRssiChangedListeners.remove(aListener);
    }

    /**
     * ConnectionProcessToken を要求します。接続完了時に処理されたい処理を登録します。
     * @param aType Tokenの種類を指定します。
     * @param aTask 許可されたときに呼ばれるロジックを登録します。
     */
    public void requestConnectionProcessToken(final ConnectionProcessTokenType aType, final ConnectionProcessTokenTask aTask) {
        requestConnectionProcessToken(aType, null, aTask);
    }

    /**
     * ConnectionProcessToken を要求します。接続完了時に処理されたい処理を登録します。
     * @param aType Tokenの種類を指定します。
     * @param aSubName サブ名(ある場合指定し、対となるリリースもサブ名を指定して下さい。)
     * @param aTask 許可されたときに呼ばれるロジックを登録します。
     */
    public void requestConnectionProcessToken(final ConnectionProcessTokenType aType, final String aSubName, final ConnectionProcessTokenTask aTask) {
            // A waiting token with the same type and sub-name is replaced in place: it keeps its
            // queue position but takes the new task. A running token is left alone, and the new
            // token is appended. Example: with [A running, B waiting], a request for B gives [A
            // running, B' waiting], while a request for A gives [A running, B, A'].
            synchronized (mConnectionProcessTokenListLock) {
            Log.d(Log.Tag.OTHER, "ConnectWatchClient requestConnectionProcessToken() aType=" + aType + ", tokenList=" + mConnectionProcessTokenList);
            ConnectionProcessToken nonRunningToken = null;
            // 同じ種類・サブ名の非動作Tokenを探す。
                for (ConnectionProcessToken token : mConnectionProcessTokenList) {
                if (token.isEquals(aType, aSubName) && !token.mRunning) {
                    nonRunningToken = token;
                    break;
                }
            }

            // 非動作Tokenが存在すればその位置で置き換え、無ければ末尾に追加。
            final ConnectionProcessToken newToken = new ConnectionProcessToken(aType, aSubName, aTask);
            if (nonRunningToken == null) {
                mConnectionProcessTokenList.add(newToken);
            } else {
                int addIndex = mConnectionProcessTokenList.indexOf(nonRunningToken);
                mConnectionProcessTokenList.remove(nonRunningToken);
                mConnectionProcessTokenList.add(addIndex, newToken);
            }

                // Called with the lock held; Java monitors are reentrant, so
                // runNextConnectionProcessToken can take the same lock again.
                runNextConnectionProcessToken();
            }
        }

    /**
     * Disconnectedが WatchSoftアップデートによるものと設定します。
     */
    public void setNextDisconnectedIsUpdateWatchSoft() {
        // Consumed by the next state notification, whatever state that notification carries.
        mIsDisconnectedForUpdateWatchSoft = true;
    }

    /**
     * 同時接続の待ち受け結果をセットし、接続中状態を通知します。
     */
    public void setWaitForConnectionResult() {
        // The flag is set before notifying, so this CONNECTING notification carries
        // needWaitForConnect false and ends the wait that an earlier CONNECTING notification
        // requested.
        mIsSetWaitForConnectionResult = true;
        setAndNotifyOnConnectionStateChange(ConnectionState.CONNECTING, true, !getWatchInfo().isPaired());
    }

    /**
     * RemoteValueCacheを接続情報として保存し、永続化します。
     */
    public void updateRemoteValueCacheToConnectingWatchInfo() {
        // Passes the cache object to the watch info and persists the watch info through the
        // service.
        Log.d(Log.Tag.BLUETOOTH, "updateRemoteValueCacheToConnectingWatchInfo()");
        final WatchInfo watchInfo = getWatchInfo();
        watchInfo.setRemoteValueCache(getRemoteValueCache());
        mGattClientService.updateWatchInfo(watchInfo);
    }

    /**
     * Adds RSSI to remote RSSI list.
     * @param aRemoteRssi Remote RSSI.
     */
    private void addRemoteRssi(final int aRemoteRssi) {

        // RSSI箱を一つづつずらしていく。
        for (int index = mRemoteRssiArray.length - 1; index > 0; --index) {
            // Shifts from the end toward the front so no slot is overwritten before it is copied;
            // the reading in the last slot is dropped. Example with a three-slot array [a, b, c]
            // and a new reading r: after the shift the array is [a, a, b], then [r, a, b].
            mRemoteRssiArray[index] = mRemoteRssiArray[index - 1];
        }
        mRemoteRssiArray[0] = aRemoteRssi;

    }

    private void cancelReadRemoteRssi() {
        // Also serves as the reset at the start of initReadRemoteRssi, so each configuration
        // starts with all slots at the minimum and listeners are told so.
        Arrays.fill(mRemoteRssiArray, REMOTE_RSSI_MIN);
        notifyOnChangedRemoteRssi();
        // 定期ReadをCancel.
        mGattClientService.cancel(getScheduledType("private/read_remote_rssi"));
    }

    private void cancelReadTxPower() {
        final GattClientService service = mGattClientService;
        // Cancels the poll and its pending no-response deadline together; a deadline left behind
        // would still call failReadTxPower and disconnect.
        service.cancel(getScheduledType("private/read_tx_power_polling"));
        cancelReadTxPowerFailTimer();
    }

    private void cancelReadTxPowerFailTimer() {
        // 判定用Timerをキャンセル。
        final GattClientService service = mGattClientService;
        service.cancel(getScheduledType("private/read_tx_power_fail"));
    }

    private void clearAllConnectionProcessToken() {
        synchronized (mConnectionProcessTokenListLock) {
            // Drops running tokens too; their later releaseToken() finds nothing to remove and
            // starts nothing.
            mConnectionProcessTokenList.clear();
        }
    }

    private void closeBluetoothGatt() {
        synchronized (mBluetoothGattLock) {
            // The close and the null assignment happen under the same lock, so readers see either
            // the open wrapper or null. The cache is cleared with it because its values belong to
            // that connection.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
        mRemoteValueCache.clear();
    }

    private void closeCasioLibServers() {
        // Each server is closed before the map is emptied.
        for (Map.Entry<CasioLibServer,ICasioLibServer> entry : mCasioLibServerMap.entrySet()) {
            entry.getValue().close();
        }
        mCasioLibServerMap.clear();
    }

    private void connectInternal(final ConnectType aConnectType, boolean aIsResetRequestTime) {
        // Retries pass false, so the retry window keeps running from the original request.
        if (aIsResetRequestTime) {
            // 接続要求時間を記録。
            mConnectRequestTime = SystemClock.elapsedRealtime();
        }

        // 接続設定を行う。
        Handler callScanConnectHandler = mGattClientService.getCallScanConnectHandler();
        // Without a scan-connect handler nothing happens: no state change, no timeout and no event
        // log.
        if (callScanConnectHandler != null) {
            callScanConnectHandler.post(new Runnable() {
                @Override
                public void run() {

                    Log.d(Log.Tag.BLUETOOTH, "connect device=" + mDevice + ", connect-type=" + aConnectType + 
                            ", app-version=" + CasioLibUtil.getApplicationVersionName(mGattClientService));
                    // Log. CasioEventLogger.
                    CasioEventLog casioEventLog = new CasioEventLog("CallScanConnectHandler", "(none)", CasioEventLog.LogLevel.DEBUG);
                    casioEventLog.putInfo("mDevice", String.valueOf(mDevice));
                    casioEventLog.putInfo("aConnectType", String.valueOf(aConnectType));

                    // BluetoothAdapterがenabledかどうか。
                    if (mGattClientService.isBluetoothAdapterEnabled()) {

                        // The timeout is armed first. The state is still set to CONNECTING below
                        // even when the connect call fails, so a failed attempt also ends in
                        // failToConnect after 10 seconds.
                        mGattCallback.setConnectionTimeoutTask(true);

                        mConnectType = aConnectType;

                        final WatchInfo watchInfo = getWatchInfo();
                        if (watchInfo.isAdvertising()) {
                            watchInfo.updateAdvertiseTime(aConnectType);
                        }

                        boolean ret = false;
                        BluetoothGattWrapper localBluetoothGatt;
                        synchronized (mBluetoothGattLock) {
                            localBluetoothGatt = mBluetoothGatt; // 一時変数に退避(ロック粒度を小さくするため)。
                        }

                        // Sampled once here and used both for the wait-first-write reset and for
                        // the connection-priority decision.
                        int bondState = mDevice.getBondState();

                        final CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
                        final boolean isPartTimeLink = ((deviceType != null) && deviceType.isPartTimeLink());

                        final boolean isConnectedOnFW = (isConnectedOnFW());

                        // Clears the wait-first-write flag for unbonded devices, so the next
                        // BleConfiguration is built with it false.
                        if (bondState != BluetoothDevice.BOND_BONDED) {
                            mGattCallback.removeWaitFirstWriteDevice();
                        }

                        // 接続するGattインスタンスが既に存在する かつ パートタイムリンクではない かつ FWで接続されていない かつ 再接続APIを呼ぶ必要がある。
                        if (localBluetoothGatt != null && !isPartTimeLink && !isConnectedOnFW && CasioLibUtil.isNeedCallReconnectApi()) {

                            // The existing GATT object is reused only when all four conditions
                            // hold; in any other case it is closed and a fresh one is opened.
                            Log.d(Log.Tag.BLUETOOTH, "call reconnect API");
                            casioEventLog.putInfo("call reconnect API", String.valueOf(true));

                            // GattインスタンスのConnectメソッドを呼び出して再接続を実行。
                            ret = localBluetoothGatt.connect();

                        } else {
                            // 新規Bluetooth接続。
                            closeBluetoothGatt();
                            // autoConnect false requests a direct connection. All events for the
                            // new GATT go to this client's callback object.
                            final BluetoothGatt newConnectGatt = mDevice.connectGatt(mGattClientService, false, mGattCallback);
                            synchronized (mBluetoothGattLock) {
                                // Published under the lock. closeBluetoothGatt above has already
                                // released and cleared the previous wrapper.
                                mBluetoothGatt = BluetoothGattWrapper.newInstance(newConnectGatt);
                            }
                            ret = (newConnectGatt != null);
                        }

                        // Requested 50 ms later through the scheduler, and only if a GATT still
                        // exists then, because it may have been closed in the meantime.
                        if (ret && CasioLibUtil.isCallConnectionPriorityOnConnect(mGattClientService, deviceType, bondState, mGattCallback.isConnectedAfterBootDevice())) {
                            mGattClientService.schedule(getScheduledType("private/connection_update"), new Runnable() {

                                @Override
                                public void run() {
                                    synchronized (mBluetoothGattLock) {
                                        if (mBluetoothGatt != null) {
                                            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                                        }
                                    }
                                }
                            }, 50L);
                        }

                        if (!ret) {
                            // 接続不可。
                            Log.w(Log.Tag.BLUETOOTH, "connection failed.");
                        }

                        casioEventLog.putInfo("Succeed", String.valueOf(ret));

                        // connect状態にする。
                        setAndNotifyOnConnectionStateChange(ConnectionState.CONNECTING, true, !watchInfo.isPaired());
                    }

                    // The event log is written even when the adapter is off; it then records only
                    // the device and the connect type.
                    new CasioEventLogger(mGattClientService).addLogEvent(casioEventLog);
                }
            });
        }
    }

    /**
     * Asks the platform to drop the link, then runs the local teardown at once without waiting for
     * the disconnect callback. The later callback is ignored by tryToConnection because the state
     * is DISCONNECTED and the link is down.
     */
    private void disconnectInternal(final boolean aIsNotifyListeners) {
        Log.d(Log.Tag.BLUETOOTH, "disconnect");

        final BluetoothGattWrapper localBluetoothGatt;
        synchronized (mBluetoothGattLock) {
            localBluetoothGatt = mBluetoothGatt;
        }
        if (localBluetoothGatt != null) {
            localBluetoothGatt.disconnect();
        }
        mGattCallback.disconnected(aIsNotifyListeners);
    }

    /**
     * TxPower の Read が失敗した場合の対応。
     */
    private void failReadTxPower() {
        // A missing GATT, service or characteristic, a failed poll read, or no answer before the
        // deadline all end the connection: polling stops and disconnect() tears the link down.
        Log.d(Log.Tag.BLUETOOTH, "failReadTxPower()");
        cancelReadTxPower();
        disconnect();
    }

    private CalendarServer getCalendarServer() {
        return (CalendarServer)mCasioLibServerMap.get(CasioLibServer.CALENDAR_SERVER);
    }

    /**
     * Combines a seed with the device so each client's scheduled tasks are keyed separately; the
     * same seed must be used to schedule, check and cancel a task.
     */
    private String getScheduledType(final String seed) {
        return ScheduledTaskService.getType(seed, mDevice);
    }

    private WatchInfo getWatchInfo() {
        return mGattClientService.getWatchInfo(mDevice);
    }

    private void initReadRemoteRssi() {
        // RSSI箱をクリア。
        cancelReadRemoteRssi();

        if (mConnectType == ConnectType.FINDME) {
            // FindMeの場合は定期Readを行わない。
            return;
        }
        // 定期RSSI Read。

        final GattClientService service = mGattClientService;
        // The scheduled task only posts the actual read to the service handler.
        service.schedule(getScheduledType("private/read_remote_rssi"), new ReadRemoteRssiTimerTask(), 0, READ_REMOTE_RSSI_INTERVAL_MS);
    }

    private boolean isAllowedConnectFailed() {
        // Example: with a request at 100 000 ms, a check at 107 999 gives 7 999 < 8 000, so
        // failure is allowed; at 108 000 it is not. A request time of 0 always gives false.
        final boolean bool = (mConnectRequestTime != 0L) && (SystemClock.elapsedRealtime() - mConnectRequestTime < CONNECT_FAILED_ALLOWED_TIME);
        return bool;
    }

    private boolean isConnectedOnFW() {
        final GattClientService service = mGattClientService;
        return service.getConnectedDeicesOnFW().contains(mDevice);
    }

    private boolean isReadTxPowerResponse(final BleConstants.GattUuid aServiceUuid, final BleConstants.GattUuid aCharacteristicUuid) {
        // During FindMe the poll reads the GAP device name, so that read, not the Tx power level,
        // counts as the poll response.
        if (mConnectType == ConnectType.FINDME) {
            if (aServiceUuid != BleConstants.GattUuid.GAP_SERVICE || aCharacteristicUuid != BleConstants.GattUuid.DEVICE_NAME) {
                return false;
            }
            return true;
        }
        if (aServiceUuid != BleConstants.GattUuid.TX_POWER_SERVICE || aCharacteristicUuid != BleConstants.GattUuid.TX_POWER_LEVEL) {
            return false;
        }
        return true;
    }

    /**
     * Notifies RemoteRssi changed on listeners.
     */
    private void notifyOnChangedRemoteRssi() {
        // Listeners get a copy, so later shifts do not change an array they keep. The listener set
        // is copied as well, so listeners may add or remove themselves during the callback.
        int[] remoteRssiArray = Arrays.copyOf(mRemoteRssiArray, mRemoteRssiArray.length);
        // lockしない為、リストをcopyして使用する。
        for (IOnRemoteRssiChangedListener listener : new ArrayList<IOnRemoteRssiChangedListener>(mOnRemoteRssiChangedListeners)) {
            listener.onChangedRemoteRssi(remoteRssiArray);
        }
    }

    private void notifyOnFinishedConfiguration(final ConnectType aConnectType, final int aKindsOfConnection) {
        // Runs on the service handler. The kinds value is stored before readyReadTxPower runs,
        // because readyReadTxPower reads it to decide on short polling.
        mGattClientService.getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                mWfsBlefKindsOfConnection = aKindsOfConnection;
                for (Map.Entry<CasioLibServer,ICasioLibServer> entry : mCasioLibServerMap.entrySet()) {
                    entry.getValue().onFinishedConfiguration(aConnectType, aKindsOfConnection);
                }
                initReadRemoteRssi();
                readyReadTxPower();
            }
        });
    }

    private void onConnectionProcessTokenReleased(final ConnectionProcessToken aToken) {
        synchronized (mConnectionProcessTokenListLock) {
            // Only a token still in the list triggers the next run, so a second release, or a
            // release after the list was cleared on disconnect, does nothing. The next run is
            // posted to the service handler instead of being called inline.
            if (mConnectionProcessTokenList.remove(aToken)) {
                mGattClientService.getServiceHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runNextConnectionProcessToken();
                    }
                });
            }
        }
    }

    /**
     * Tx Power のリードを開始します。
     */
    private void readyReadTxPower(final boolean isLongInterval) {

        // Read用Timerをリセット。
        cancelReadTxPower();

        // 共通処理。
        final ConnectType connectType = mConnectType;
        // Volatile fields are copied once, so the whole timing decision uses a single consistent
        // value of each.
        final int kindsOfConnection = mWfsBlefKindsOfConnection;
        final CasioLibUtil.DeviceType deviceType = getDeviceType();

        // 接続タイプがFindMeの場合。
        if (connectType == ConnectType.FINDME) {
            // 全てのServiceが検索済みの場合は行わない。
            if (mGattCallback.isDiscoveredAllServices(deviceType)) {
                // FindMe polling is skipped once discovery found every expected service.
                // isDiscoveredAllServices is also true for an unknown device type.
                return;
            }
        }

        // 開始のSchedule Read処理に使用する引数。
        final BleConstants.GattUuid serviceUuidToUse;
        final BleConstants.GattUuid characteristicUuidToUse;
        final int failTimeMs;
        final int intervalMs;

        // FindMeの場合の処理。
        if (connectType == ConnectType.FINDME) {
            // GapServiceのDeviceNameを使用。
            serviceUuidToUse = BleConstants.GattUuid.GAP_SERVICE;
            characteristicUuidToUse = BleConstants.GattUuid.DEVICE_NAME;
            intervalMs = READ_TX_POWER_INTERVAL_MS_ON_FIND_ME;
            failTimeMs = READ_TX_POWER_FAIL_TIME_MS_ON_FIND_ME;

        } else {

            // TxPowerServiceの TxPowerLevelを使用。
            serviceUuidToUse = BleConstants.GattUuid.TX_POWER_SERVICE;
            characteristicUuidToUse = BleConstants.GattUuid.TX_POWER_LEVEL;

            // データ取得間隔。(デバイスタイプと接続種別によって短くする)
            final boolean isShortInterval;
            // Short mode needs a device type that opts in and a kinds value of 0, 1 or 5; the -1
            // held before configuration never qualifies. Example: an opted-in device with kinds 1
            // polls every 7 s with a 30 s deadline, while with kinds 2 it falls back to 60 s (or
            // 120 s) with 50 s.
            if (deviceType != null && deviceType.isUseShortReadTxPower() && (kindsOfConnection == 0
                    || kindsOfConnection == 1 || kindsOfConnection == 5)) {
                isShortInterval = true;
            } else {
                isShortInterval = false;
            }
            if (isShortInterval) {
                intervalMs = READ_TX_POWER_INTERVAL_MS_ON_SHORT;
                failTimeMs = READ_TX_POWER_FAIL_TIME_MS_ON_SHORT;
            } else {

                // Intervalは長い場合とそうでない場合がある。
                if (isLongInterval) {
                    intervalMs = READ_TX_POWER_INTERVAL_MS_ON_LONG;
                } else {
                    intervalMs = READ_TX_POWER_INTERVAL_MS;
                }
                failTimeMs = READ_TX_POWER_FAIL_TIME_MS;
            }
        }

        // Scheduled Read Tx Power タスクを開始。
        final GattClientService service = mGattClientService;
        // Each poll reads the chosen characteristic and arms a no-response deadline; a completed
        // read or write in the callback cancels that deadline. A missing GATT, service or
        // characteristic ends the connection at once.
        service.schedule(getScheduledType("private/read_tx_power_polling"), new Runnable() {

            @Override
            public void run() {

                Log.d(Log.Tag.BLUETOOTH, "start read Tx Power.");

                // 処理Start。
                final BluetoothGattWrapper localBluetoothGatt;
                synchronized (mBluetoothGattLock) {
                    localBluetoothGatt = mBluetoothGatt;
                }
                if (localBluetoothGatt == null) {
                    Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. BluetoothGatt is null.");
                    failReadTxPower();
                    return;
                }

                final BluetoothGattService txPowerService = localBluetoothGatt.getService(serviceUuidToUse.getUuid());
                if (txPowerService == null) {
                    Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Service is null.");
                    failReadTxPower();
                    return;
                }

                BluetoothGattCharacteristic txPowerLevelCharacteristic = txPowerService.getCharacteristic(characteristicUuidToUse.getUuid());
                if (txPowerLevelCharacteristic == null) {
                    Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Level is null.");
                    failReadTxPower();
                    return;
                }

                // ここで、Read Character.
                localBluetoothGatt.readCharacteristic(txPowerLevelCharacteristic);

                // 判定用Timerを設定。
                service.schedule(getScheduledType("private/read_tx_power_fail"), new Runnable() {

                    @Override
                    public void run() {

                        // Read 判定処理。
                        Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. no response.");
                        // Reached only when nothing cancelled the deadline within failTimeMs of
                        // the read.
                        failReadTxPower();
                    }
                }, failTimeMs);
            }
        }, intervalMs, intervalMs);
    }

    /**
     * {@link #mBluetoothGatt} のserviceリストを取得し、各サービスのインスタンスを生成します。 ここで生成されるリモートデバイスのGATTサービスに対応する関数は getXxxxService()という名称で作成します。
     */
    private void readyRemoteGattServices() {

        // Called from onServicesDiscovered. Without a GATT nothing is built and both maps keep
        // their contents.
        final BluetoothGattWrapper localBluetoothGatt;
        synchronized (mBluetoothGattLock) {
            localBluetoothGatt = mBluetoothGatt; // 一時変数に格納(ロック粒度縮小のため)
        }

        if (localBluetoothGatt == null) {
            return;
        }

        final Handler handler = mGattClientService.getServiceHandler();

        // All Features の Characteristicを持っているかどうか。
        final boolean hasAllFeaturesCharacteristic = hasCharacteristic(
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_ALL_FEATURES);
        // When the all-features characteristic exists, every service below except GAP is created
        // even if its own service UUID was not discovered, and each one is later linked to the
        // all-features server.
        final boolean hasMultipleAllFeaturesCharacteristic = hasCharacteristic(
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_MULTIPLE_ALL_FEATURES);
        // 接続先のデバイスタイプを取得。
        final GattClientService service = mGattClientService;
        final WatchInfo watchinfo = service.getWatchInfo(mDevice);
        final CasioLibUtil.DeviceType deviceType = watchinfo.getDeviceType();

        // GAP Service GattUuid.GAP_SERVICE
        if (localBluetoothGatt.getService(BleConstants.GattUuid.GAP_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.GAP_SERVICE, 
                    new RemoteGAPService(localBluetoothGatt, deviceType));
        }
        // Immediate Alert Service GattUuid.IMMEDIATE_ALERT_SERVICE
        if (hasAllFeaturesCharacteristic || localBluetoothGatt.getService(BleConstants.GattUuid.IMMEDIATE_ALERT_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.IMMEDIATE_ALERT_SERVICE,
                    new RemoteImmediateAlertService(localBluetoothGatt, deviceType));
        }
        // Link Loss Service GattUuid.LINK_LOSS_SERVICE
        if (hasAllFeaturesCharacteristic || localBluetoothGatt.getService(BleConstants.GattUuid.LINK_LOSS_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.LINK_LOSS_SERVICE, 
                    new RemoteLinkLossService(localBluetoothGatt, deviceType));
        }
        // More Alert Notification Service GattUuid.MORE_ALERT_NOTIFICATION_SERVICE
        if (hasAllFeaturesCharacteristic || localBluetoothGatt.getService(BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.MORE_ALERT_NOTIFICATION_SERVICE,
                    new RemoteMoreAlertNotificationService(localBluetoothGatt, deviceType));
        }
        // Tx Power Service GattUuid.TX_POWER_SERVICE
        if (hasAllFeaturesCharacteristic || localBluetoothGatt.getService(BleConstants.GattUuid.TX_POWER_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.TX_POWER_SERVICE,
                    new RemoteTxPowerService(localBluetoothGatt, deviceType));
        }

        // Casio Watch Features Service GattUuid.CASIO_WATCH_FEATURES_SERVICE
        if (hasAllFeaturesCharacteristic || localBluetoothGatt.getService(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid()) != null) {
            // This service also gets the owning service and the handler, and a permanent listener
            // forwards each mission log read to the owning service for this device.
            RemoteCasioWatchFeaturesService watchFeaturesService = new RemoteCasioWatchFeaturesService(localBluetoothGatt, deviceType, service, handler);
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_WATCH_FEATURES_SERVICE, watchFeaturesService);
            watchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadMissionLog(int status, byte[] value) {
                    service.notifyMissionLogReceived(mDevice, value);
                }
            });
        }
        // Casio Phone Alert Status Service GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE
        if (hasAllFeaturesCharacteristic || localBluetoothGatt.getService(BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_PHONE_ALERT_STATUS_SERVICE,
                    new RemoteCasioPhoneAlertStatusService(localBluetoothGatt, deviceType));
        }
        // Casio Current Time Service GattUuid.CASIO_CURRENT_TIME_SERVICE
        if (hasAllFeaturesCharacteristic || localBluetoothGatt.getService(BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_CURRENT_TIME_SERVICE, 
                    new RemoteCasioCurrentTimeService(localBluetoothGatt, deviceType, service, this));
        }
        // Casio Immediate Alert Service GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE
        if (hasAllFeaturesCharacteristic || localBluetoothGatt.getService(BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_IMMEDIATE_ALERT_SERVICE, 
                    new RemoteCasioImmediateAlertService(localBluetoothGatt, deviceType));
        }
        // Casio Alert Notification Service GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE
        if (hasAllFeaturesCharacteristic || localBluetoothGatt.getService(BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_ALERT_NOTIFICATION_SERVICE,
                    new RemoteCasioAlertNotificationService(localBluetoothGatt, deviceType));
        }
        // Casio Virtual Server Service GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
        if (hasAllFeaturesCharacteristic || localBluetoothGatt.getService(BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_VIRTUAL_SERVER_SERVICE,
                    new RemoteCasioVirtualServerService(localBluetoothGatt, deviceType));
        }

        // GattServicesを全て設定後に、GattServicesを使用するCasioLibServerを生成する。
        // CasioLibServer 設定。
        closeCasioLibServers();

        // BleConfigurationServerの設定。
        mCasioLibServerMap.put(CasioLibServer.BLE_CONFIGURATION_SERVER, new BleConfigurationServer(service, this));

        // AppControlServerの設定。
        mCasioLibServerMap.put(CasioLibServer.APP_CONTROL_SERVER, new AppControlServer(service, this, localBluetoothGatt, handler));

        // 以下のServerは パートタイムリンクの場合は生成しない。
        final boolean isPartTimeLink = ((deviceType != null) && deviceType.isPartTimeLink());
        // Part-time-link devices get no incoming call, calendar or time adjustment server.
        if (!isPartTimeLink) {
            // IncomingCallServerの設定。(生成できない場合は null)
            final IncomingCallServer incomingCallServer = IncomingCallServer.create(service, this, handler);
            if (incomingCallServer != null) {
                mCasioLibServerMap.put(CasioLibServer.INCOMING_CALL_SERVER, incomingCallServer);
            }

            // CalendarServerの設定。
            mCasioLibServerMap.put(CasioLibServer.CALENDAR_SERVER, new CalendarServer(service, this, handler));

            // TimeAdjustmentServerの設定。
            mCasioLibServerMap.put(CasioLibServer.TIME_ADJUSTMENT_SERVER, new TimeAdjustmentServer(service, this));
        }

        // TimeAdjustmentServerForAlwaysConnect. パートタイムリンクかつ常時接続の場合のみ
        if (deviceType != null && deviceType.isPartTimeLinkAndAlwaysConnect()) {
            mCasioLibServerMap.put(CasioLibServer.TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT, new TimeAdjustmentServerForAlwaysConnect(service, this));
        }

        // PhoneFinderServerの設定。(生成できない場合は null)
        final PhoneFinderServer phoneFinderServer = PhoneFinderServer.create(this, handler);
        if (phoneFinderServer != null) {
            mCasioLibServerMap.put(CasioLibServer.PHONE_FINDER_SERVER, phoneFinderServer);
        }

        // 時計からメールチェックを行うかどうか。
        final boolean isTriggerEmailCheckFromWatch = deviceType != null && deviceType.isTriggerEmailCheckFromWatch();
        // MailServerの設定。
        mCasioLibServerMap.put(CasioLibServer.MAIL_SERVER, new MailServer(service, this, !isPartTimeLink, isTriggerEmailCheckFromWatch, handler));

        // ConvoyDataReceiveServerの設定。
        if (deviceType == CasioLibUtil.DeviceType.CASIO_EQB_500 || (deviceType != null && deviceType.isUseGoogleAnalyticsData())) {
            mCasioLibServerMap.put(CasioLibServer.CONVOY_DATA_RECEIVE_SERVER, new ConvoyDataReceiveServer(service, this, deviceType, handler));
        }

        // ExtendConnectingServerの設定。
        if ((deviceType != null) && deviceType.enableExtendConnectingServer()) {
            mCasioLibServerMap.put(CasioLibServer.EXTEND_CONNECTING_SERVER, new ExtendConnectingServer(service, this, deviceType));
        }

        // InhibitServiceDiscoveryServerの設定。
        mCasioLibServerMap.put(CasioLibServer.INHIBIT_SERVICE_DISCOVERY_SERVER, new InhibitServiceDiscoveryServer(service, this));

        // AnalyticsServerの設定。
        mCasioLibServerMap.put(CasioLibServer.ANALYTICS_SERVER, service.getAnalyticsServer().getCasioLibServer(mDevice));

        // All Features の Characteristicがある場合は、CasioAllFeaturesServerを生成し、各Serviceに設定する。
        if (hasAllFeaturesCharacteristic) {
            final RemoteCasioAllFeaturesServer casioAllFeaturesServer = new RemoteCasioAllFeaturesServer(this);
            mCasioLibServerMap.put(CasioLibServer.ALL_FEATURES_SERVER, casioAllFeaturesServer);

            // Links every service object created above to the same all-features server.
            for (Map.Entry<RemoteGattService,RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                RemoteGattServiceBase value = entry.getValue();
                value.setAllFeaturesServer(casioAllFeaturesServer);
            }
        }

        // CasioMultipleAllFeaturesServerの設定。
        if (hasMultipleAllFeaturesCharacteristic) {
            mCasioLibServerMap.put(CasioLibServer.MULTIPLE_ALL_FEATURES_SERVER, new RemoteCasioMultipleAllFeaturesServer(this));
        }

        // LocationAndHeightServerの設定。
        mCasioLibServerMap.put(CasioLibServer.LOCATION_AND_HEIGHT_SERVER, new LocationAndHeightServer(service, this, mDevice));

        // NotificationManagerServerの設定。
        if (deviceType != null && deviceType.isUseNotificationManagerServer()) {
            mCasioLibServerMap.put(CasioLibServer.NOTIFICATION_MANAGER_SERVER, new NotificationManagerServer(service, this));
        }
        
        // ScheduleTimerServerの設定。
        if (deviceType != null && deviceType.isUseScheduleTimerServer()) {
            mCasioLibServerMap.put(CasioLibServer.SCHEDULE_TIMER_SERVER, new ScheduleTimerServer(service, this));
        }
        
        // RunModeLocationServerの設定。
        mCasioLibServerMap.put(CasioLibServer.RUN_MODE_LOCATION_SERVER, new RunModeLocationServer(service, this));
    }

    /**
     * Zero closes the window: isAllowedConnectFailed allows nothing for a request time of 0.
     */
    private void resetAllowedConnectFailed() {
        mConnectRequestTime = 0L;
    }

    /**
     * TxPower の Read用のScheduledTaskが存在していた場合に再度実行します。
     */
    private void resetReadTxPowerIfNeeded() {

        // Read用Timerを設定。
        final GattClientService service = mGattClientService;
        String taskType = getScheduledType("private/read_tx_power_polling");
        // Does nothing when polling is not scheduled, for example before configuration has
        // finished or in FindMe after all services were found.
        if (service.hasTask(taskType)) {
            Log.d(Log.Tag.BLUETOOTH, "reset read Tx Power.");
            // The period tells the modes apart: 120 000 means long mode, and any other period
            // restarts in normal mode, where readyReadTxPower again chooses short or FindMe
            // timing. Restarting pushes the next poll a full period past this traffic, so polls
            // happen only after a quiet interval.
            if (service.getScheduledTaskPeriod(taskType) == READ_TX_POWER_INTERVAL_MS_ON_LONG) {
                // Interval長いモードのReadタスク。
                readyReadTxPowerForLongInterval();
            } else {
                // 通常Interval。
                readyReadTxPower();
            }
        }
    }

    private void runNextConnectionProcessToken() {
        synchronized (mConnectionProcessTokenListLock) {

            // Starts at most one token per call. Nothing runs while a token other than the
            // app-setting one is running; otherwise the first eligible token in list order starts.
            // In the foreground, when connected and the app-setting token is held, only types
            // allowed on app setting are eligible; in the background, foreground-only types are
            // skipped; otherwise any type is eligible. The connection state is not checked beyond
            // that.
            final boolean isApplicationInForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
            final boolean isConnected = (getConnectionState() == ConnectionState.CONNECTED);
            final boolean lockOnAppSetting = mConnectionProcessTokenList.contains(mConnectionProcessTokenOnAppSetting);
            boolean containRunning = false;
            for (ConnectionProcessToken token : mConnectionProcessTokenList) {
                // The app-setting token is marked running for as long as it is held, so it is
                // excluded here; otherwise it would block every other token.
                if (token != mConnectionProcessTokenOnAppSetting && token.mRunning) {
                    containRunning = true;
                    break;
                }
            }

            Log.d(Log.Tag.OTHER, "ConnectWatchClient runNextConnectionProcessToken()" + 
                    " isApplicationInForeground=" + isApplicationInForeground +
                    ", isConnected=" + isConnected +
                    ", lockOnAppSetting=" + lockOnAppSetting +
                    ", containRunning=" + containRunning +
                    ", tokenList=" + mConnectionProcessTokenList);

            // 実行中のTokenが存在する場合は、実行しない。
            if (containRunning) {
                return;
            }

            for (ConnectionProcessToken token : mConnectionProcessTokenList) {
                if (token == mConnectionProcessTokenOnAppSetting) {
                    continue;
                }

                if (isApplicationInForeground && isConnected && lockOnAppSetting) {
                    // AppSettingTokenが存在している場合、許可されてないものは実行しない。
                    if (!token.mType.mRunOnAppSetting) {
                        continue;
                    }
                } else if (!isApplicationInForeground && token.mType.mRunOnOnlyForeground) {
                    // アプリケーションがバックグランドの状態では、フォアグランド時のみ実行するというものを実行しない。
                    continue;
                }

                token.runTask();
                break;
            }
        }
    }

    private void setAndNotifyOnConnectionStateChange(final int aStatus, final ConnectionState aConnectState,
            final boolean aIsNotify, final int kindsOfConnection, final boolean aIsNewConnect, final String aDetail) {

        Log.d(Log.Tag.BLUETOOTH, "setAndNotifyOnConnectionStateChange device=" + mDevice
                + ", connectState=" + aConnectState + ", kinds=" + kindsOfConnection + ", notify=" + aIsNotify);

        // The state is written before notifying, so listeners calling getConnectionState() see the
        // new value.
        mConnectionState = aConnectState;

        if (aConnectState == ConnectionState.DISCONNECTED) {
            clearAllConnectionProcessToken();
        }

        // Waiting is requested only on CONNECTING notifications, and only while the wait-result
        // flag is unset.
        final boolean needWaitForConnect = (aConnectState == ConnectionState.CONNECTING && isNeedWaitForConnection());
        mGattClientService.onConnectionStateChange(mDevice, aStatus, aConnectState, aIsNotify,
                kindsOfConnection, aIsNewConnect, mIsDisconnectedForUpdateWatchSoft, aDetail, needWaitForConnect);
        mIsDisconnectedForUpdateWatchSoft = false; // 通知した後、リセットする。

        // Uses getConnectionState(), so inside the retry window the deferred air data check keeps
        // waiting for the final disconnect.
        if (getConnectionState() == ConnectionState.DISCONNECTED && mUpdateAirDataOnDisconnect == true) {
            Log.d(Log.Tag.BLUETOOTH, "update air data on disconnect");
            mUpdateAirDataOnDisconnect = false;
            ServerCheckService.startCheckAccess(mGattClientService);
        }
    }

    private void setAndNotifyOnConnectionStateChange(final ConnectionState aConnectionState, final boolean aIsNotify, boolean newConnect) {
        // Passes -1 as the kinds value and no detail.
        setAndNotifyOnConnectionStateChange(BluetoothGatt.GATT_SUCCESS, aConnectionState, aIsNotify, -1, newConnect, null);
    }

    private void setUpdateAirDataOnDisconnect() {
        Log.d(Log.Tag.BLUETOOTH, "setUpdateAirDataOnDisconnect()");
        // Runs the check at once if the link is already down; otherwise it is deferred to the next
        // DISCONNECTED notification.
        if (getConnectionState() == ConnectionState.DISCONNECTED) {
            ServerCheckService.startCheckAccess(mGattClientService);
        } else {
            mUpdateAirDataOnDisconnect = true;
        }
    }

    private void unpairDevice() {
        if (!CasioLibUtil.isEnableCallRemoveBondApi(mGattClientService)) {
            return;
        }

        try {
            // removeBond is looked up by name through reflection; any failure, including the
            // method being absent, is only logged.
            final Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
            removeBondMethod.invoke(mDevice);
        } catch (Exception e) {
            Log.w(Log.Tag.BLUETOOTH, "cannot unpair device. device=" + mDevice);
        }
    }

    /**
     * Receives every platform GATT callback for this client and runs the connect pipeline:
     * adopting a link, waiting for bonding, discovery, configuration and teardown. Callback
     * threads, the bonding worker and the service handler share state through volatile fields, the
     * client's locks and a condition variable.
     */
    private class CasioLibBluetoothGattCallback extends BluetoothGattCallback {

        /**
         * Configuration in progress for this link, guarded by mCurrentConfigurationLock; it is
         * non-null from discovery until onFinish or a disconnect.
         */
        private BleConfiguration           mCurrentConfiguration;
        private final Object              mCurrentConfigurationLock   = new Object();

        /**
         * Bonding waiter submitted by connected(); disconnected() cancels it with interruption.
         */
        private volatile Future<?>     mWaitBondingFuture         = null;
        private volatile boolean       mIsServiceDiscovering      = false;
        private final Set<BluetoothDevice> mWaitFirstWriteDevices     = new CopyOnWriteArraySet<BluetoothDevice>();
        /**
         * Set on each successful connect and cleared when Bluetooth is enabled again; it feeds the
         * connection-priority decision.
         */
        private volatile boolean       mIsConnectedAfterBtBoot    = false;
        private volatile boolean       mIsWaitFirstWrite          = false; // BTONイベントを受けた際に設定。
        /**
         * Set by a FORCE_BT_REBOOT_ON_DISCONNECT result while a link exists; the next
         * disconnected() consumes it and requests a Bluetooth reset.
         */
        private volatile boolean       mIsResetBluetoothOnDisconnect = false;
        private volatile BleConfiguration.FailureCause mLastFailureCause            = BleConfiguration.FailureCause.UNKNWON;
        private volatile int           mConnectBondState = -1; // currently bond state on connect.
        private volatile int           mServiceSize = -1; // service size on onServicesDiscovered(). -1 is not discovered.
        /**
         * Tells which callback cancels the connection timeout: true means onConnectionStateChange,
         * false means onServicesDiscovered.
         */
        private volatile boolean       mConnectionTimeoutForConnected = false;

        /**
         * Starts open. It is closed while a configuration result is handled, so
         * onConnectionStateChange waits up to 2 seconds for that handling to finish.
         */
        private final ConditionVariable mConnectionStateConditionVariable = new ConditionVariable(true);

        /**
         * A single thread, so bonding waiters from successive connects run one after another.
         */
        private final ExecutorService mWaitBondingExecutor = Executors.newSingleThreadExecutor();

        public CasioLibBluetoothGattCallback() {
        }

        private void addConnectedAfterBootDevice() {
            mIsConnectedAfterBtBoot = true;
        }

        /**
         * 接続完了時の処理
         */
        private void connected(BluetoothGatt aBluetoothGatt) {
            // connect時は キャッシュをクリア。
            mRemoteValueCache.clear();
            // Service数をクリア。
            mServiceSize = -1;
            mGattClientService.getAnalyticsServer().onConnected(mDevice);
            // 再起動後に接続していることを記録。
            addConnectedAfterBootDevice();
            // 接続したので、未接続デバイスから削除。
            mGattClientService.removeNotConnectedAfterBootCompletedDevice(mDevice);
            // An earlier waiter that is still running is only logged; the new waiter is submitted
            // anyway and runs after it on the single thread.
            if (mWaitBondingFuture != null && !mWaitBondingFuture.isDone()) {
                Log.d(Log.Tag.BLUETOOTH, "before fueture is running");
            }

            // bond.
            final CasioLibUtil.DeviceType deviceType = getDeviceType();
            // Whether this device type must be bonded before discovery; this decides whether the
            // loop waits for bonding at all.
            final boolean isBondOnConnect = CasioLibUtil.isPairingOnConnect(mGattClientService, deviceType);

            mWaitBondingFuture = null;
            // The waiter loops while isEnable() holds, starts discovery at most once, and closes
            // the overlay whenever it ends.
            mWaitBondingFuture = mWaitBondingExecutor.submit(new Runnable() {
                private Future<?> mFuture = null;
                private int mWaitCount = 0;
                private int mBondNoneCount = 0;

                private boolean isEnable() {
                    // Keeps going only while isConnectedOnFW() reports the device, the state is
                    // still CONNECTING and this waiter has not been cancelled. SystemClock.sleep
                    // defers interrupts, so a cancel is noticed only at the next check.
                    return isConnectedOnFW() && mConnectionState == ConnectionState.CONNECTING && (mFuture == null || !mFuture.isCancelled());
                }

                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // 現在のBond State
                    mConnectBondState = -1;

                    while (isEnable()) {
                        if (mFuture == null) {
                            // The future is taken from the field on the first pass because submit
                            // may not have returned when run() starts; on that first check the
                            // cancel test is skipped.
                            mFuture = mWaitBondingFuture;
                        }

                        final int bondState = mDevice.getBondState();
                        Log.d(Log.Tag.BLUETOOTH, "device bond state = " + bondState);

                        // Keeps the bond state seen on the first pass; onServicesDiscovered treats
                        // a first pass that was not BONDED as pairing done during the connect.
                        if (mConnectBondState == -1) {
                            mConnectBondState = bondState;
                        }

                        // Bond待ちの機種で BOND状態以外の場合は、BOND_NONEが規定回数に達するまで待ち受け。
                        if (isBondOnConnect && bondState != BluetoothDevice.BOND_BONDED) {
                            // Example: readings NONE, BONDING, BONDING, NONE keep the loop waiting
                            // until ten NONE readings have been counted; a BONDED reading at any
                            // point goes straight on past the wait.
                            if (mBondNoneCount < WAIT_BOND_NONE_COUNT) {

                                // BOND_BONDED状態ではない場合の処理。
                                Log.d(Log.Tag.BLUETOOTH, "wait for bonding...");

                                if (mWaitCount == OVERLAY_WAITE_COUNT) {
                                    mGattClientService.showOverlay();
                                } else if (mWaitCount > OVERLAY_WAITE_COUNT) {
                                    mGattClientService.updateOverlayCloseTime();
                                }

                                ++mWaitCount;

                                // BOND_NONE回数をカウント。
                                if (bondState == BluetoothDevice.BOND_NONE) {
                                    ++mBondNoneCount;
                                }
                                SystemClock.sleep(WAIT_BONDING_INTERVAl);
                                continue;
                            }
                        }

                        // BOND_NONEのまま待ち受け回数を超えた場合。
                        if (isBondOnConnect && bondState == BluetoothDevice.BOND_NONE) {
                            // When createBond may not be called, a device without app control
                            // fails here; a device with app control goes on to discovery unbonded.
                            if (!CasioLibUtil.isEnableCallCreateBondApi()) {
                                if (deviceType == null || !deviceType.isEnableAppControl()) {
                                    failToConnect(true);
                                    break;
                                }
                            } else if (mConnectType == ConnectType.NORMAL && CasioLibUtil.isCallPairingOnConnect(mGattClientService)) {

                                // 待ち受けカウント。
                                mBondNoneCount = 0;
                                // Starts a new round: the count restarts, so after createBond up
                                // to ten more BOND_NONE readings are waited for.
                                mGattClientService.closeOverlay();

                                Log.d(Log.Tag.BLUETOOTH, "waiting before create bond...");
                                // ペアリング待ち時間から3秒引いた時間だけWaitする。
                                final long waitMs = (CasioLibUtil.getWaitTimeForPairing(mGattClientService) - 3000);
                                // Example: a pairing wait of 10 000 ms sleeps 7 000 ms before
                                // createBond; a wait of 3 000 ms or less does not sleep.
                                if (waitMs > 0) {
                                    SystemClock.sleep(waitMs);
                                }
                                // Checked again after the long sleep, because the link may have
                                // dropped or the waiter may have been cancelled meanwhile.
                                if (isEnable()) {
                                    // create bondを行う。
                                    Log.d(Log.Tag.BLUETOOTH, "create bond from API");
                                    mDevice.createBond();
                                    continue;
                                } else {
                                    break;
                                }
                            }
                        }

                        // 全てが条件を満たしたので、 ServiceDiscovery開始。
                        mIsServiceDiscovering = true;
                        // Reached when the device is bonded, when bonding is not required, or when
                        // a BOND_NONE device is allowed through. The flag is set before the call,
                        // so isServiceDiscovering() is already true when discovery can report
                        // back.
                        final boolean ret = aBluetoothGatt.discoverServices();
                        Log.d(Log.Tag.BLUETOOTH, "called discoverServices() ret=" + ret);
                        break;
                    }
                    mGattClientService.closeOverlay();
                }
            });
        }

        private void failToConnect(final boolean aIsNotifyListeners) {
            failToConnect(aIsNotifyListeners, BleConfiguration.FailureCause.UNKNWON);
        }

        /**
         * 接続失敗時の処理
         */
        private void failToConnect(final boolean aIsNotifyListeners, final BleConfiguration.FailureCause aFailureCause) {
            Log.d(Log.Tag.BLUETOOTH, "failToConnect FailureCause=" + aFailureCause);

            // Closing the window first makes getConnectionState() report DISCONNECTED and stops a
            // late callback from retrying.
            resetAllowedConnectFailed();
            // NOT_FOUND_SERVICE skips gatt.disconnect() and tears down only locally; the block
            // below then unpairs the device and requests a Bluetooth reset.
            if (aFailureCause == BleConfiguration.FailureCause.NOT_FOUND_SERVICE) {
                disconnected(aIsNotifyListeners);
            } else {
                disconnectInternal(aIsNotifyListeners);
            }
            closeBluetoothGatt();

            if (aFailureCause == BleConfiguration.FailureCause.NOT_FOUND_SERVICE) {
                Log.w(Log.Tag.BLUETOOTH, "Service is not found. need re-pairing.");
                ConnectWatchClient.this.unpairDevice();
                mGattClientService.requestResetBluetooth();
            }
        }

        private boolean isWaitFirstWriteDevice() {
            return mIsWaitFirstWrite;
        }

        private void onBleConfigurationFinish(final boolean aIsSuccessConfiguration,
                final BleConfiguration.FailureCause aFailureCause, final int kindsOfConnection,
                final String detail, final BluetoothDevice aDevice, final boolean aIsNotConnectedPairing) {

            // 接続失敗許可時間内かどうか。
            boolean isAllowedConnectionFailed = isAllowedConnectFailed();
            Log.d(Log.Tag.BLUETOOTH, "configuration state successConfiguration=" + aIsSuccessConfiguration +
                    ", cause=" + aFailureCause + ", isAllowedConnectionFailed=" + isAllowedConnectionFailed);

            final WatchInfo watchInfo = getWatchInfo();

            // 設定完了に応じた処理。
            if (aIsSuccessConfiguration) {
                // Success closes the retry window and clears the wait-first-write flag before the
                // connection history is saved.
                removeWaitFirstWriteDevice();
                resetAllowedConnectFailed();

                mGattClientService.updateWatchInfoConnectedTime(watchInfo, kindsOfConnection);
                watchInfo.saveConnectionHistory(kindsOfConnection);
                // If the link dropped during configuration, the state is DISCONNECTED; the success
                // is then only logged and no CONNECTED notification is sent.
                if (mConnectionState == ConnectionState.CONNECTING) {

                    if (aFailureCause == BleConfiguration.FailureCause.SUCCESS_FINDME) {
                        mConnectType = ConnectType.FINDME;
                    }

                    // aIsNotConnectedPairing, taken from the paired flag when the configuration
                    // started, is sent as the new-connect flag.
                    setAndNotifyOnConnectionStateChange(BluetoothGatt.GATT_SUCCESS, ConnectionState.CONNECTED, true, kindsOfConnection, aIsNotConnectedPairing, detail);
                    // Posts the finished-configuration callbacks and starts polling; being posted,
                    // it runs after this notification.
                    notifyOnFinishedConfiguration(mConnectType, kindsOfConnection);

                    // MODID_TEST_5501の場合は、終了タイムアウトのタスクを設定する。
                    if (watchInfo.getDeviceType() == CasioLibUtil.DeviceType.MODID_TEST_5501) {
                        GattClientService clientService = mGattClientService;
                        // A 2-second terminate timeout for that one device type; disconnected()
                        // cancels it if the link drops first.
                        clientService.schedule(getScheduledType("private/terminate_timeout"), new BleConfigurationHandlers.ModidTest5501TerminateTimeoutTask(ConnectWatchClient.this), 2000);
                    }
                } else {
                    Log.d(Log.Tag.BLUETOOTH, "configuration is success. bat device is disconnected.");
                }
            } else {

                // Recorded so that a later connection timeout reports this cause.
                setLastFailureCause(aFailureCause);

                // Inside the window, every cause except the two mismatch causes is retried with
                // the same connect type, and the window is not reset. Example: with a request at
                // 0, a failure at 5 s is retried, while a failure at 9 s ends in failToConnect.
                if (isAllowedConnectionFailed) {
                    // デバイス固有の失敗でなければ リトライする。
                    if (!(aFailureCause == BleConfiguration.FailureCause.MISMATCH_AI ||
                            aFailureCause == BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION)) {
                        // Local teardown without notifying listeners, so the retry looks like one
                        // continuous attempt.
                        disconnected(false);
                        connectInternal(mConnectType, false);
                    } else {
                        failToConnect(true, aFailureCause);
                    }
                } else {
                    failToConnect(true, aFailureCause);
                }

            }

            // AirDataを更新する必要がある場合は Disconnect時にするように動作する。
            if (aIsNotConnectedPairing && watchInfo.isPaired()) {
                // Applies only when configuration started on an unpaired watch that is now paired:
                // the air data is refreshed now if the link is down, otherwise after it drops.
                setUpdateAirDataOnDisconnect();
            }

            // Handled after both success and failure.
            if (aFailureCause == BleConfiguration.FailureCause.FORCE_BT_REBOOT) {
                mGattClientService.requestResetBluetooth();
            } else if (aFailureCause == BleConfiguration.FailureCause.FORCE_BT_REBOOT_ON_DISCONNECT) {
                // The reset is deferred to disconnected() only while a link exists; when already
                // DISCONNECTED, no reset is requested.
                if (getConnectionState() != ConnectionState.DISCONNECTED) {
                    mIsResetBluetoothOnDisconnect = true;
                }
            } else if (aFailureCause == BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT) {
                // 互換性に気を使った切断を行う場合で 自動接続有効の場合は、Disconnectを抑制する。
                if (CasioLibUtil.isUseSettingForBleForDisconnect() && CasioLibPrefs.isUseAutoConnect(mGattClientService)) {
                    Log.d(Log.Tag.BLUETOOTH, "wait for supervision timeout. this app cannot disconnect.");
                } else {
                    disconnect();
                }
            }
        }

        private void setConnectionTimeoutTask(final boolean aIsForConnected) {
            // Example: true arms 10 s and is cancelled in onConnectionStateChange; false arms 20 s
            // and is cancelled in onServicesDiscovered.
            mConnectionTimeoutForConnected = aIsForConnected;
            final GattClientService service = mGattClientService;
            service.schedule(getScheduledType("private/connection_timeout"), new Runnable() {
                @Override
                public void run() {
                    Log.w(Log.Tag.BLUETOOTH, "connection timeout.");
                    // Uses the cause set by connect() or by a failed configuration.
                    failToConnect(true, getLastFailureCause());
                }
            }, aIsForConnected ? CONNECTION_TIMEOUT_FOR_CONNECTED : CONNECTION_TIMEOUT_FOR_SERVICE_DISCOVERED);
        }

        private boolean tryToConnection(BluetoothGatt aBluetoothGatt, boolean aIsConnected) {

            // Decides whether a state callback belongs to this client. When idle, it adopts a link
            // opened elsewhere: the scan connector's GATT gives way to the callback's GATT, the
            // type becomes NORMAL and CONNECTING is announced. While connecting or connected, it
            // accepts only callbacks for the device of the current GATT.
            final BluetoothDevice connectedDevice = aBluetoothGatt.getDevice();

            synchronized (mBluetoothGattLock) {
                if (mConnectionState != ConnectionState.CONNECTING && mConnectionState != ConnectionState.CONNECTED) {
                    // 接続状態ではない場合。
                    if (!aIsConnected) {
                        // 接続されていない場合。
                        return false;
                    }

                    // A wrapper for a different device is closed before the new link is adopted.
                    if (mBluetoothGatt != null && !connectedDevice.equals(mBluetoothGatt.getDevice())) {
                        closeBluetoothGatt();
                    }

                    BluetoothGatt newConnectedGatt = mGattClientService.getBluetoothGattFromScanConnector(connectedDevice);
                    if (newConnectedGatt != null) {
                        // With two GATT objects for one device, the scan connector's copy is
                        // closed and the callback's object is kept, because events arrive on the
                        // callback's object.
                        if (newConnectedGatt != aBluetoothGatt) {
                            Log.w(Log.Tag.BLUETOOTH, "close newConnectGatt and use callback Gatt instance.");
                            newConnectedGatt.close();
                        }
                        mBluetoothGatt = BluetoothGattWrapper.newInstance(aBluetoothGatt);
                    }

                    // No wrapper at this point means the scan connector held none and none existed
                    // before, so there is nothing to adopt.
                    if (mBluetoothGatt == null) {
                        // 接続出来ない状態。
                        Log.w(Log.Tag.BLUETOOTH, "not connect. failed to try new connect.");
                        return false;
                    }

                    final BluetoothDevice gattDevice = mBluetoothGatt.getDevice();
                    if (connectedDevice.equals(gattDevice)) {
                        // 接続し直し。
                        Log.d(Log.Tag.BLUETOOTH, "set to new connect gatt.");
                        mConnectType = ConnectType.NORMAL;

                        final WatchInfo watchInfo = getWatchInfo();
                        setAndNotifyOnConnectionStateChange(ConnectionState.CONNECTING, true, !watchInfo.isPaired());

                    } else {
                        // デバイスが異なる場合は処理しない。
                        Log.w(Log.Tag.BLUETOOTH, "not connect. mismatch device. try close gatt. gattDevice=" + gattDevice);
                        closeBluetoothGatt();
                        return false;
                    }
                    return true;

                } else if (mBluetoothGatt == null) {
                    Log.w(Log.Tag.BLUETOOTH, "not connect. connectionState is connecting, but bluetoothGatt is null.");
                    return false;
                }

                final BluetoothDevice gattDevice = mBluetoothGatt.getDevice();
                if (!connectedDevice.equals(gattDevice)) {
                    Log.w(Log.Tag.BLUETOOTH, "not connect. mismatch device. gattDevice=" + gattDevice);
                    return false;
                }
                return true;
            }
        }

        public void close() {
            // shutdownNow interrupts a running bonding waiter but does not cancel its future.
            mWaitBondingExecutor.shutdownNow();
        }

        /**
         * 接続切断時の処理
         */
        public void disconnected(final boolean aIsNotifyListeners) {
            // Local teardown for any end of a link. The refresh below needs the GATT, so it runs
            // before closeBluetoothGatt, and the state becomes DISCONNECTED before the remaining
            // cleanup.
            mGattClientService.restartScanIfNeeded();

            mIsServiceDiscovering = false;
            final CasioLibUtil.DeviceType deviceType = getDeviceType();

            // Runs only after discovery has reported a count. Example: a device type expecting 9
            // services with 7 discovered makes isDiscoveredAllServices false, so the GATT cache is
            // refreshed, if that is enabled, before the GATT is closed.
            if (mServiceSize != -1) {
                if (!isDiscoveredAllServices(deviceType) && CasioLibUtil.isCallRefreshOnDisconnect(mGattClientService)) {
                    // 全てのServiceが検索されていない場合は refresh する。
                    synchronized (mBluetoothGattLock) {
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.refresh();
                        }
                    }
                }
                mServiceSize = -1;
            }
            closeBluetoothGatt();

            // The DISCONNECTED state also clears every connection process token.
            setAndNotifyOnConnectionStateChange(ConnectionState.DISCONNECTED, aIsNotifyListeners, false);

            if (mWaitBondingFuture != null) {
                // The interrupting cancel also makes isEnable() false in the waiter.
                mWaitBondingFuture.cancel(true);
            }
            // Cancel read remote rssi.
            cancelReadRemoteRssi();
            // Cancel read tx power.
            cancelReadTxPower();

            final GattClientService service = mGattClientService;
            service.cancel(getScheduledType("private/terminate_timeout"));

            synchronized (mCurrentConfigurationLock) {
                if (mCurrentConfiguration != null) {
                    // Cancelled and cleared so the next discovery can start a new configuration.
                    mCurrentConfiguration.cancel();
                    mCurrentConfiguration = null;
                }
            }

            // Services are removed at once, while servers are closed later on the service handler,
            // the same thread that runs other posted server work.
            mRemoteGattServicesMap.clear();
            mGattClientService.getServiceHandler().post(new Runnable() {
                @Override
                public void run() {
                    closeCasioLibServers();
                }
            });

            // Read and cleared before the reset request, so each setting of the flag yields one
            // reset.
            final boolean isAfterReboot = mIsResetBluetoothOnDisconnect;
            mIsResetBluetoothOnDisconnect = false;

            // FindMe is hidden on every disconnect of an unknown or part-time-link device.
            if (deviceType == null || deviceType.isPartTimeLink()) {
                // FindMeを非表示にする。
                CasioLib.getInstance().hideFindMe();
            }

            if (isAfterReboot) {
                // Bluetoothを再起動する必要がある場合は再起動を行う。
                mGattClientService.requestResetBluetooth();
            }
        }

        public BleConfiguration.FailureCause getLastFailureCause() {
            return mLastFailureCause;
        }

        public boolean isConnectedAfterBootDevice() {
            return mIsConnectedAfterBtBoot;
        }

        public boolean isDiscoveredAllServices(final CasioLibUtil.DeviceType aDeviceType) {
            // Unknown types give -1, which never exceeds the stored count, so they always count as
            // complete. Example: 8 expected and 6 discovered gives false, while 8 or 9 discovered
            // gives true.
            final int deviceSize = ((aDeviceType != null) ? aDeviceType.getServiceSize() : -1);
            Log.d(Log.Tag.BLUETOOTH, "service size connect=" + mServiceSize + ", device=" + deviceSize);
            return (deviceSize <= mServiceSize);
        }

        /**
         * ServiceDiscovering状態かどうか。
         * @return ServiceDiscovering状態かどうか。
         */
        public boolean isServiceDiscovering() {
            return mIsServiceDiscovering;
        }

        /**
         * BTONイベントを受けとった際の処理。
         */
        public void onBluetoothStateEnabled() {
            // A Bluetooth restart clears the connected-after-boot flag. When the platform
            // condition applies, the wait-first-write flag becomes true only if this device is in
            // the adapter's bonded list.
            mIsConnectedAfterBtBoot = false;
            if (CasioLibUtil.isWaitFirstWriteOnBluetoothChanged()) {
                // リスト取得。
                final Set<BluetoothDevice> bondedDevices = mGattClientService.getBluetoothAdapter().getBondedDevices();
                mIsWaitFirstWrite = (bondedDevices != null && bondedDevices.contains(mDevice));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt aBluetoothGatt, BluetoothGattCharacteristic aCharacteristic) {
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicChanged() UUID=" + aCharacteristic.getUuid());

            // Log. CasioEventLogger.
            CasioEventLog casioEventLog = new CasioEventLog("(none)", GattClientService.class.getSimpleName(),
                    CasioEventLog.LogLevel.DEBUG);
            casioEventLog.putInfo("Method", "onCharacteristicChanged");
            casioEventLog.putInfo("aCharacteristic UUID", String.valueOf(aCharacteristic.getUuid()));
            final CasioEventLogger logger = new CasioEventLogger(mGattClientService);
            final BluetoothGattService currentBluetoothGattService = aCharacteristic.getService();
            // Only UUIDs known to BleConstants.GattUuid are handled; unknown ones are logged and
            // dropped without being cached.
            final BleConstants.GattUuid serviceUuid = BleConstants.GattUuid.getGattUuidFromUuid(currentBluetoothGattService.getUuid());

            if (serviceUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + currentBluetoothGattService.getUuid());

                casioEventLog.putInfo("unknown service UUID.", String.valueOf(currentBluetoothGattService.getUuid()));
                logger.addLogEvent(casioEventLog);
                return;
            }

            final BleConstants.GattUuid characteristicUuid = BleConstants.GattUuid.getGattUuidFromUuid(aCharacteristic.getUuid());
            if (characteristicUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + aCharacteristic.getUuid());

                casioEventLog.putInfo("unknown characteristic UUID.", String.valueOf(aCharacteristic.getUuid()));
                logger.addLogEvent(casioEventLog);
                return;
            }

            final byte[] value = aCharacteristic.getValue();
            // The cache receives the array from getValue() without copying it here.
            mRemoteValueCache.put(serviceUuid, characteristicUuid, value);

            // すべての RemoteGattServiceクラスの onCharacteristicChangedメソッドを呼ぶ。いづれかが処理した場合はそこでbreak.
            for (final Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                // Stops at the first service object that claims the change, in map iteration
                // order.
                if (entry.getValue().onCharacteristicChanged(serviceUuid, characteristicUuid, value)) {
                    break;
                }
            }

            logger.addLogEvent(casioEventLog);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt aBluetoothGatt, BluetoothGattCharacteristic aCharacteristic,
                int aStatus) {
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicRead() UUID=" + aCharacteristic.getUuid() + ", status="
                    + aStatus);
            Log.d(Log.Tag.BLUETOOTH, "  value=" + Arrays.toString(aCharacteristic.getValue()));

            // The wrapper is told about every read completion, before the UUID checks can return
            // early.
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onCharacteristicRead(aCharacteristic);
                }
            }

            final BluetoothGattService currentBluetoothGattService = aCharacteristic.getService();
            final BleConstants.GattUuid serviceUuid = BleConstants.GattUuid.getGattUuidFromUuid(currentBluetoothGattService.getUuid());
            if (serviceUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + currentBluetoothGattService.getUuid());
                return;
            }

            final BleConstants.GattUuid characteristicUuid = BleConstants.GattUuid.getGattUuidFromUuid(aCharacteristic.getUuid());
            if (characteristicUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + aCharacteristic.getUuid());
                return;
            }

            final byte[] value = aCharacteristic.getValue();
            // Failed reads are not cached but are still dispatched with their status.
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                mRemoteValueCache.put(serviceUuid, characteristicUuid, value);
            }

            // すべての RemoteGattServiceクラスの onCharacteristicReadメソッドを呼ぶ。いづれかが処理した場合はそこでbreak.
            for (final Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onCharacteristicRead(serviceUuid, characteristicUuid, aStatus, value)) {
                    break;
                }
            }

            // ステータス 0xF0 の場合も応答ありとして扱う。
            final boolean isCompleted = (aStatus == BluetoothGatt.GATT_SUCCESS || aStatus == 0xF0);
            // 取得したものが、Tx Power Levelだったか。
            boolean isTxPowerResponse = isReadTxPowerResponse(serviceUuid, characteristicUuid);

            // 正常終了時には 判定Taskをキャンセル。
            if (isCompleted) {
                // Any completed read cancels the no-response deadline. Reads other than the poll
                // target also restart polling, so the next poll comes a full period after the
                // latest traffic.
                cancelReadTxPowerFailTimer();

                // Tx Power Level以外の場合は、Readタスクを再設定する。
                if (!isTxPowerResponse) {
                    resetReadTxPowerIfNeeded();
                }
            } else {
                // Read処理の結果が非正常の場合 かつ Tx Power Levelの場合は、接続を解除。
                if (isTxPowerResponse) {
                    // A failed poll read disconnects; failed reads of other characteristics leave
                    // polling and its deadline in place.
                    failReadTxPower();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt aBluetoothGatt, BluetoothGattCharacteristic aCharacteristic,
                int aStatus) {
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicWrite() UUID=" + aCharacteristic.getUuid() + ", status="
                    + aStatus);

            // Log. CasioEventLogger.
            CasioEventLog casioEventLog = new CasioEventLog("ConnectWatchClient", "(none)", CasioEventLog.LogLevel.DEBUG);
            casioEventLog.putInfo("Method", "onCharacteristicWrite");
            casioEventLog.putInfo("aCharacteristic UUID", String.valueOf(aCharacteristic.getUuid()));
            casioEventLog.putInfo("aStatus", String.valueOf(aStatus));
            final CasioEventLogger logger = new CasioEventLogger(mGattClientService);

            // The value is copied only on success; failed writes pass null to the services and
            // cache nothing.
            final byte[] value = (aStatus == BluetoothGatt.GATT_SUCCESS ? aCharacteristic.getValue() : null);
            final byte[] copiedValue = (value != null ? Arrays.copyOf(value, value.length) : null);

            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    // As for reads, the wrapper is told before the UUID checks can return early.
                    mBluetoothGatt.onCharacteristicWrite(aCharacteristic);
                }
            }

            final BluetoothGattService currentBluetoothGattService = aCharacteristic.getService();
            final BleConstants.GattUuid serviceUuid = BleConstants.GattUuid.getGattUuidFromUuid(currentBluetoothGattService.getUuid());
            if (serviceUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + currentBluetoothGattService.getUuid());
                casioEventLog.putInfo("unknown service UUID.", String.valueOf(currentBluetoothGattService.getUuid()));
                logger.addLogEvent(casioEventLog);
                return;
            }

            final BleConstants.GattUuid characteristicUuid = BleConstants.GattUuid.getGattUuidFromUuid(aCharacteristic.getUuid());
            if (characteristicUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + aCharacteristic.getUuid());
                casioEventLog.putInfo("unknown characteristic UUID.", String.valueOf(aCharacteristic.getUuid()));
                logger.addLogEvent(casioEventLog);
                return;
            }

            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                mRemoteValueCache.put(serviceUuid, characteristicUuid, copiedValue);
                
                // Every successful write except the read request for all features cancels the
                // extend-connecting task.
                if (serviceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE && characteristicUuid == BleConstants.GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES) {
                    // Read Request for All Featuresの Writeの場合は何もしない。
                } else {
                    final ExtendConnectingServer extendConnectingServer = getExtendConnectingServer();
                    if (extendConnectingServer != null) {
                        extendConnectingServer.cancelExtentionTask();
                    }
                }
            }

            // すべての RemoteGattServiceクラスの onCharacteristicWriteメソッドを呼ぶ。いづれかが処理した場合はそこでbreak.
            for (final Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onCharacteristicWrite(serviceUuid, characteristicUuid, aStatus, copiedValue)) {
                    break;
                }
            }

            // 取得したものが、Tx Power Levelだったか。
            boolean isTxPowerResponse = isReadTxPowerResponse(serviceUuid, characteristicUuid);

            // Write後は Tx Power Levelの判定Taskのキャンセル・再設定を行う。
            if (aStatus == BluetoothGatt.GATT_SUCCESS || aStatus == 0xF0) {
                // 正常終了時には 判定Taskをキャンセル。
                cancelReadTxPowerFailTimer();

                // Tx Power Level以外のWriteの場合は、Readタスクを再設定する。
                if (!isTxPowerResponse) {
                    // Like reads, completed writes restart polling, and status 0xF0 also counts as
                    // completion here; a failed write does not disconnect.
                    resetReadTxPowerIfNeeded();
                }
            }

            // Log. CasioEventLogger.
            logger.addLogEvent(casioEventLog);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt aBluetoothGatt, int aStatus, int aNewState) {

            final BluetoothDevice device = aBluetoothGatt.getDevice();

            Log.d(Log.Tag.BLUETOOTH, "onConnectionStateChange - client device=" + device + ", status=" + aStatus
                    + ", newState=" + aNewState);

            // 設定完了処理中の場合は、その完了を待つ。
            mConnectionStateConditionVariable.block(2000);

            // Continues when the condition opens or after 2 seconds, whichever comes first, so a
            // state change that arrives while a configuration result is being handled is processed
            // after that handling.
            Log.d(Log.Tag.BLUETOOTH, "  onConnectionStateChange opened condition variable.");

            // Log. CasioEventLogger.
            CasioEventLog casioEventLog = new CasioEventLog("(none)", CasioLibBluetoothGattCallback.class.getSimpleName(),
                    CasioEventLog.LogLevel.DEBUG);
            casioEventLog.putInfo("Method", "onConnectionStateChange");
            casioEventLog.putInfo("device", String.valueOf(device));
            casioEventLog.putInfo("aStatus", String.valueOf(aStatus));
            casioEventLog.putInfo("aNewState", String.valueOf(aNewState));
            final CasioEventLogger logger = new CasioEventLogger(mGattClientService);
            logger.addLogEvent(casioEventLog);

            // Success needs both STATE_CONNECTED and GATT_SUCCESS; tryToConnection treats anything
            // else as a failure or a drop.
            boolean successConnection = (aNewState == BluetoothProfile.STATE_CONNECTED && aStatus == BluetoothGatt.GATT_SUCCESS);

            // 接続状態のクライアントを使用可能な状態にする。
            if (!tryToConnection(aBluetoothGatt, successConnection)) {
                return;
            }

            // Only the 10-second variant is cancelled here; the discovery variant stays armed
            // until onServicesDiscovered.
            if (mConnectionTimeoutForConnected) {
                mGattClientService.cancel(getScheduledType("private/connection_timeout"));
            }

            // 接続失敗許可時間内の場合は、許可する。
            boolean isAllowedConnectionFailed = isAllowedConnectFailed();

            Log.d(Log.Tag.BLUETOOTH, "connection state successConnection=" + successConnection
                    + ", isAllowedConnectionFailed=" + isAllowedConnectionFailed);

            // Log. CasioEventLogger.
            casioEventLog = new CasioEventLog("(none)", CasioLibBluetoothGattCallback.class.getSimpleName(), CasioEventLog.LogLevel.DEBUG);
            casioEventLog.putInfo("Method", "onConnectionStateChange (cont.)");
            casioEventLog.putInfo("successConnection", String.valueOf(successConnection));
            casioEventLog.putInfo("isAllowedConnectionFailed", String.valueOf(isAllowedConnectionFailed));
            logger.addLogEvent(casioEventLog);

            // For an active attempt or link: a good connect proceeds to bonding and discovery; a
            // failure outside the window reports failure with the last cause; inside the window
            // the client tears down quietly and reconnects. A drop with success status never
            // reaches failToConnect, and it notifies listeners unless the window is open.
            if (mConnectionState == ConnectionState.CONNECTING || mConnectionState == ConnectionState.CONNECTED) {
                // 接続中の場合の処理。
                if (aNewState == BluetoothProfile.STATE_CONNECTED) {
                    // 接続完了した場合の処理。
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        // サービス検索。
                        connected(aBluetoothGatt);
                    } else if (!isAllowedConnectionFailed) {
                        failToConnect(true, getLastFailureCause());
                    } else {
                        disconnected(false);
                        // リトライ。
                        connectInternal(mConnectType, false);
                    }

                } else if (aStatus != BluetoothGatt.GATT_SUCCESS && !isAllowedConnectionFailed) {
                    failToConnect(true, getLastFailureCause());
                } else {
                    disconnected(!isAllowedConnectionFailed);
                    // 許可時間内の場合は、リトライする。
                    if (isAllowedConnectionFailed) {
                        // リトライ。
                        connectInternal(mConnectType, false);
                    }
                }

            } else {
                // 未接続状態の場合の処理。
                if (aNewState == BluetoothProfile.STATE_CONNECTED) {
                    failToConnect(true);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt aBluetoothGatt, BluetoothGattDescriptor aDescriptor, int aStatus) {
            Log.d(Log.Tag.BLUETOOTH, "onDescriptorWrite() Cha-UUID=" + aDescriptor.getCharacteristic().getUuid()
                    + ", Des-UUID=" + aDescriptor.getUuid() + ", status=" + aStatus);

            // The wrapper is notified first, as for characteristic callbacks; unknown service,
            // characteristic or descriptor UUIDs are then dropped.
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onDescriptorWrite(aDescriptor);
                }
            }

            final BluetoothGattCharacteristic currentBluetoothGattCharacteristic = aDescriptor.getCharacteristic();
            final BluetoothGattService currentBluetoothGattService = currentBluetoothGattCharacteristic.getService();

            final BleConstants.GattUuid serviceUuid = BleConstants.GattUuid.getGattUuidFromUuid(currentBluetoothGattService.getUuid());
            if (serviceUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + currentBluetoothGattService.getUuid());
                return;
            }

            final BleConstants.GattUuid characteristicUuid = BleConstants.GattUuid
                    .getGattUuidFromUuid(currentBluetoothGattCharacteristic.getUuid());
            if (characteristicUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID="
                        + currentBluetoothGattCharacteristic.getUuid());
                return;
            }

            final BleConstants.GattUuid descriptorUuid = BleConstants.GattUuid.getGattUuidFromUuid(aDescriptor.getUuid());
            if (descriptorUuid == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown descriptor UUID. UUID=" + aDescriptor.getUuid());

                return;
            }

            // A successful descriptor write cancels the extend-connecting task like a
            // characteristic write does, but it leaves Tx power polling untouched.
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {

                final ExtendConnectingServer ecs = getExtendConnectingServer();
                if (ecs != null) {
                    ecs.cancelExtentionTask();
                }
            }

            // すべての RemoteGattServiceクラスの onDescriptorWriteメソッドを呼ぶ。いづれかが処理した場合はそこでbreak.
            for (final Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onDescriptorWrite(serviceUuid, characteristicUuid, descriptorUuid, aStatus)) {
                    break;
                }
            }
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt aBluetoothGatt, final int aRssi, final int aStatus) {
            Log.d(Log.Tag.BLUETOOTH, "onReadRemoteRssi rssi = " + aRssi + ", satus =" + aStatus);

            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onReadRemoteRssi();
                }
            }

            // A failed read enters the history as the minimum, so the slots advance by exactly one
            // per callback.
            final int remoteRssi = (aStatus != BluetoothGatt.GATT_SUCCESS ? REMOTE_RSSI_MIN : aRssi);
            addRemoteRssi(remoteRssi);
            notifyOnChangedRemoteRssi();
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt aBluetoothGatt, final int aStatus) {
            // Service Discovery用の接続タイムアウトの場合はキャンセルする。
            if (!mConnectionTimeoutForConnected) {
                final GattClientService service = mGattClientService;
                service.cancel(getScheduledType("private/connection_timeout"));
            }
            
            // The count is stored before the zero check, so isDiscoveredAllServices sees 0 if the
            // rediscovery path below is taken.
            int serviceSize = aBluetoothGatt.getServices().size();
            mServiceSize = serviceSize;
            Log.d(Log.Tag.BLUETOOTH, "onServicesDiscovered() service size=" + serviceSize);

            mIsServiceDiscovering = false;


            // FW経由で接続されているのに Service検索結果が0個の場合は、refreshして再検索する。
            if (serviceSize == 0 && isConnectedOnFW()) {
                // Zero services while isConnectedOnFW() reports the device triggers a cache
                // refresh and a new discovery; this callback then ends, and the next callback
                // continues the setup.
                synchronized (mBluetoothGattLock) {
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.refresh();
                        mBluetoothGatt.discoverServices();
                    }
                }
                return;
            }

            // サービス情報出力。
            for (BluetoothGattService gattService : aBluetoothGatt.getServices()) {
                Log.d(Log.Tag.BLUETOOTH, "onDiscovered service=" + gattService.getUuid().toString());
                for (BluetoothGattCharacteristic gattCharacter : gattService.getCharacteristics()) {
                    Log.d(Log.Tag.BLUETOOTH, "   characteristic=" + gattCharacter.getUuid().toString()
                            + ", prop=" + gattCharacter.getProperties() + ", perm=" + gattCharacter.getPermissions());
                }
            }

            // 同時接続の待ち受け結果をリセットする。
            mIsSetWaitForConnectionResult = false;

            // 存在するService/Characteristicに対応したクラスを生成。
            readyRemoteGattServices();

            synchronized (mCurrentConfigurationLock) {

                // Only one configuration runs per link. A discovery result that arrives during a
                // running configuration rebuilds the services and servers but starts no second
                // configuration.
                if (mCurrentConfiguration == null) {
                    // isNewConnect and isNeedAptPairing are computed once here and captured by the
                    // listener.
                    final boolean isNewConnect = !getWatchInfo().isPaired();

                    // 接続時の Bond Stateが取得済みで BONDEDでない場合は、接続時にペアリングを行ったと判断。
                    final boolean isNeedAptPairing = (mConnectBondState != -1 && mConnectBondState != BluetoothDevice.BOND_BONDED);

                    mCurrentConfiguration = new BleConfiguration(mGattClientService, isNewConnect, isNeedAptPairing, isWaitFirstWriteDevice(),
                                    mConnectType, ConnectWatchClient.this, new BleConfiguration.IOnBleConfigurationListener() {
                        @Override
                        public void onFinish(boolean aIsSuccess, BleConfiguration.FailureCause aFailureCause, int kindsOfConnection, String detail) {

                            // close condition variable.
                            mConnectionStateConditionVariable.close();

                            // Cleared before the result is handled, so disconnected() has nothing
                            // left to cancel while that handling runs.
                            synchronized (mCurrentConfigurationLock) {
                                mCurrentConfiguration = null;
                            }

                            // run configuration finished.
                            CasioLibBluetoothGattCallback.this.onBleConfigurationFinish(aIsSuccess, aFailureCause, kindsOfConnection, detail, mDevice, isNewConnect);

                            // Reopened after handling, which releases any onConnectionStateChange
                            // call blocked on it.
                            mConnectionStateConditionVariable.open();
                        }
                    });
                    mCurrentConfiguration.runAsync();

                } else {
                    Log.w(Log.Tag.BLUETOOTH, "before configuration is running. cancel this configuration.");
                }
            }
        }

        public void removeWaitFirstWriteDevice() {
            mIsWaitFirstWrite = false;
        }

        public void setLastFailureCause(final BleConfiguration.FailureCause aFailureCause) {
            mLastFailureCause = aFailureCause;
        }
    }

    /**
     * Work run on the service handler when its token starts. It must call releaseToken() on the
     * token it receives; otherwise no other token runs until the list is cleared on disconnect.
     */
    public static abstract class ConnectionProcessTokenTask {
        protected abstract void run(final ConnectionProcessToken aToken);
    }

    /**
     * Queue entry. Identity matters because equals is not overridden, so the same token object
     * must be released.
     */
    public final class ConnectionProcessToken {
        private final ConnectionProcessTokenType mType;
        private final String mSubName;
        private final ConnectionProcessTokenTask mTask;
        private boolean mRunning = false;

        private ConnectionProcessToken(final ConnectionProcessTokenType aType, final String aSubName, final ConnectionProcessTokenTask aTask) {
            mType    = aType;
            mSubName = aSubName;
            mTask    = aTask;
        }

        private void runTask() {
            Log.d(Log.Tag.OTHER, "ConnectWatchClient - ConnectionProcessToken runTask() post task=" + toString());
            // Marked running before posting, so a runNextConnectionProcessToken call in between
            // cannot start a second token. With a null task nothing is posted and the token simply
            // stays marked running.
            mRunning = true;
            // タスクがnullでない場合 実行。
            if (mTask != null) {
                mGattClientService.getServiceHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(Log.Tag.OTHER, "ConnectWatchClient - ConnectionProcessToken run task=" + ConnectionProcessToken.this);
                        mTask.run(ConnectionProcessToken.this);
                    }
                });
            }
        }

        public boolean isEquals(final ConnectionProcessTokenType aType, final String aSubName) {
            // Sub-names compare by value, and two nulls also match.
            return (mType == aType && (mSubName == null ? aSubName == null : mSubName.equals(aSubName)));
        }

        public void releaseToken() {
            onConnectionProcessTokenReleased(this);
        }

        @Override
        public String toString() {
            // Example: WATCH_DATA_WRITER with sub-name "A" prints WatchDataWriterA_token, and
            // WatchDataWriterA_token_R while running.
            return "" + (mSubName == null ? mType.mTag : mType.mTag + mSubName) + "_token" + (mRunning ? "_R" : "");
        }
    }

    /**
     * 接続時に実行順序を制御する処理(ConnectionProcessToken)の種類です。
     */
    public enum ConnectionProcessTokenType {
        /**
         * Arguments are the tag or class, whether the type may run while the app-setting token is
         * held, and whether it runs only in the foreground. Declaration order does not affect run
         * order, which follows request order.
         */
        APP_SETTING("AppSetting", false, false),
        CITY_READER_WRITER(CityReaderWriter.class, true, false),
        TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT(TimeAdjustmentServerForAlwaysConnect.class, false, false),
        CONVOY_DATA_RECEIVE_SERVER(ConvoyDataReceiveServer.class, false, false),
        BLE_CONFIGURATION_AIR_DATA_SEQUENCE(BleConfigurationAirDataSequence.class, false, false),
        /**
         * Same class as the previous constant; the _Fg suffix added by the constructor keeps their
         * tags apart.
         */
        BLE_CONFIGURATION_AIR_DATA_SEQUENCE_ONLY_FOREGROUND(BleConfigurationAirDataSequence.class, false, true),
        WATCH_DATA_WRITER(WatchDataWriter.class, false, false),
        WATCH_DATA_WRITER_FOR_TIDE(WatchDataWriter.class, true, false),
        WATCH_DATA_FOR_LOG_RECEIVER(WatchDataForLogReceiver.class, false, false),
        WATCH_DATA_FOR_QW3475_LOG_RECEIVER(WatchDataForQW3475LogReceiver.class, false, false),
        SCHEDULE_TIMER_SERVER(ScheduleTimerServer.class, true, false),
        NOTIFICATION_MANAGER_SERVER(NotificationManagerServer.class, false, false),
        CLIENT_WRITE_CHARACTERISTIC("CLIENT_WRITE_CHARACTERISTIC", true, false),
        CLIENT_WRITE_CCCD("CLIENT_WRITE_CCCD", true, false)
        ;
        private final String mTag;
        private final boolean mRunOnAppSetting;
        private final boolean mRunOnOnlyForeground; // フォアグランド時のみ実行されるかバックグランドでも実行するか。
        
        /**
         * Class-based types use the class's simple name as their tag.
         */
        private ConnectionProcessTokenType(final Class<?> aClass, final boolean aRunOnAppSetting, final boolean aRunOnOnlyForeground) {
            this(aClass.getSimpleName(), aRunOnAppSetting, aRunOnOnlyForeground);
        }

        private ConnectionProcessTokenType(final String aTag, final boolean aRunOnAppSetting, final boolean aRunOnOnlyForeground) {
            mTag = (aRunOnOnlyForeground ? aTag + "_Fg" : aTag);
            mRunOnAppSetting = aRunOnAppSetting;
            mRunOnOnlyForeground = aRunOnOnlyForeground;
        }
    }

    /**
     * Keys of the server map; each key holds at most one server per connection.
     */
    private enum CasioLibServer {
        BLE_CONFIGURATION_SERVER,
        APP_CONTROL_SERVER,
        INCOMING_CALL_SERVER,
        CALENDAR_SERVER,
        PHONE_FINDER_SERVER,
        TIME_ADJUSTMENT_SERVER,
        TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT,
        MAIL_SERVER,
        CONVOY_DATA_RECEIVE_SERVER,
        EXTEND_CONNECTING_SERVER,
        INHIBIT_SERVICE_DISCOVERY_SERVER,
        GMIX_SERVER,
        ANALYTICS_SERVER,
        ALL_FEATURES_SERVER,
        MULTIPLE_ALL_FEATURES_SERVER,
        LOCATION_AND_HEIGHT_SERVER,
        NOTIFICATION_MANAGER_SERVER,
        SCHEDULE_TIMER_SERVER,
        RUN_MODE_LOCATION_SERVER
    }

    /**
     * Keys of the service object map, one key per supported remote service.
     */
    private enum RemoteGattService {
        GAP_SERVICE,
        IMMEDIATE_ALERT_SERVICE,
        LINK_LOSS_SERVICE,
        MORE_ALERT_NOTIFICATION_SERVICE,
        TX_POWER_SERVICE,
        CASIO_WATCH_FEATURES_SERVICE,
        CASIO_PHONE_ALERT_STATUS_SERVICE,
        CASIO_CURRENT_TIME_SERVICE,
        CASIO_IMMEDIATE_ALERT_SERVICE,
        CASIO_ALERT_NOTIFICATION_SERVICE,
        CASIO_VIRTUAL_SERVER_SERVICE
    }

    /**
     * 接続タイプを表します。
     */
    public enum ConnectType {
        NORMAL, FINDME
    }

    /**
     * 接続状態を表します。
     */
    public enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    /**
     * Remote RSSIを定期的に読み込むTaskクラスです。
     */
    private class ReadRemoteRssiTimerTask implements Runnable {

        @Override
        public void run() {
            // The scheduled run only posts to the service handler, so the read itself runs there;
            // its result arrives in onReadRemoteRssi.
            Handler handler = mGattClientService.getServiceHandler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(Log.Tag.BLUETOOTH, "start readRemoteRssi");

                    final BluetoothGattWrapper bluetoothGatt;
                    synchronized (mBluetoothGattLock) {
                        bluetoothGatt = mBluetoothGatt;
                    }
                    if (bluetoothGatt != null) {
                        // Without a GATT the read is skipped, and no slot advances.
                        bluetoothGatt.readRemoteRssi();
                    }
                }
            });
        }
    }
}
