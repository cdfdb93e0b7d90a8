/*
 * Runs as an Android service that owns the phone's BLE client side towards watches. It keeps an
 * in-memory list of WatchInfo records, rebuilt from the paired-watch database and extended by scan
 * results, plus one ConnectWatchClient per device and a scan connector whose mode it drives.
 * Adapter-state and airplane-mode broadcasts feed onBluetoothStateOn/Off, a timed Bluetooth reset
 * sequence, and a boot/airplane block that keeps auto-connect scanning off until the blocked
 * devices are cleared or 48 hours pass. Clients report back through onConnectionStateChange, which
 * recomputes scanning, fans the change out to listeners, drops disconnected clients and refreshes
 * the foreground notification. The many notify methods relay watch-data, air-data and extra BLE
 * events to registered listener sets. onCreate must run first, because the handlers, scan
 * connector and GATT server it creates are used by most other methods.
 */
package com.dradania.casiolib.ble.client;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.ServerCheckService;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.analytics.AWSWatchGoogleAnalyticsDataSender;
import com.dradania.casiolib.analytics.AnalyticsServer;
import com.dradania.casiolib.analytics.WatchConnectionCollectLogSenderService;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.ble.server.GattServerService;
import com.dradania.casiolib.gts.GTSClock;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.CountryJudgmentServer;
import com.dradania.casiolib.location.LocationAndHeightManager;
import com.dradania.casiolib.location.LocationSettings;
import com.dradania.casiolib.location.RunModeLocationServer;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.WatchSerialGetter;
import com.dradania.eventlogger.CasioEventLog;
import com.dradania.eventlogger.CasioEventLogWatchInfo;
import com.dradania.eventlogger.CasioEventLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The schedule, cancel and hasTask calls used throughout come from ScheduledTaskService and are
 * addressed by string keys such as "private/reboot_bt", so cancelling a key is how a pending task
 * is dropped or replaced.
 */
public class GattClientService extends ScheduledTaskService {

    /**
     * Start-command action; onStartCommand passes the whole intent, together with the aggregate
     * state from getConnectionState, to GTSClock.onCommand.
     */
    public static final String ACTION_GTS_COMMAND = "com.dradania.casiolib.intent.action.GTS_COMMAND";
    private static final long ENABLE_AUTO_CONNECTION_DELAY = 1000L;
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_REASON = "reason";
    /**
     * onStartCommand accepts this action but only logs a warning and does nothing else with it.
     */
    public static final String INTENT_ACTION_REQUEST_MANUAL_MAIL_CHECK = "com.dradania.casiolib.intent.action.REQUEST_MANUAL_MAIL_CHECK";
    /**
     * Milliseconds that requestResetBluetooth waits after marking POSTING before it calls
     * BluetoothAdapter.disable.
     */
    private static final int REBOOT_BLUETOOTH_DELAY = 500;

    /**
     * An always-connect watch that is not the top connected-order device stays out of the
     * reconnect list until its last time-set is at least this old;
     * resetUpdateEnabledScanConnectorForCurrentConnectionTask schedules a re-check for the moment
     * that age is reached.
     */
    private static final long ALWAYS_CONNECT_MODEL_AUTO_TIME_CONNECT_INTERVAL = TimeUnit.HOURS.toMillis(24L);
    /**
     * If paired devices are still in the boot/airplane block set after this long, the background
     * timer sets mIsBackgroundScanTimeout, which makes isEnableUseConnectAuto return true again.
     */
    private static final long BACKGROUND_SCAN_TIMEOUT = TimeUnit.HOURS.toMillis(48L);
    /**
     * The first collection-log cleanup runs this long after onCreate, then repeats every
     * CLEANUP_COLLECTION_LOG_PERIOD until onDestroy cancels it.
     */
    private static final long CLEANUP_COLLECTION_LOG_DELAY = TimeUnit.HOURS.toMillis(12L);
    private static final long CLEANUP_COLLECTION_LOG_PERIOD = TimeUnit.HOURS.toMillis(12L);

    /**
     * Advertise packet prefix of FIND ME.
     */
    private static final byte[] FINDME_PACKET_PREFIX = new byte[]{2, 1, 6, 3, 3, 2, 24, 14, 9};

    /**
     * These four helpers are built in onCreate after the adapter check and closed in onDestroy
     * behind null checks, so they stay null when no adapter exists.
     */
    private AWSWatchGoogleAnalyticsDataSender mAWSWatchGoogleAnalyticsDataSender;
    private AnalyticsServer mAnalyticsServer;
    private CountryJudgmentServer mCountryJudgmentServer;
    private WatchSerialGetter mWatchSerialGetter;

    /**
     * IBinder of Local Service
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Lifecycle Callbacks of Local Service.
     */
    private final Set<IServiceLifecycleCallbacks> mLifecycleCallbacksSet = Collections.newSetFromMap(
            new ConcurrentHashMap<IServiceLifecycleCallbacks, Boolean>());

    /**
     * Handler of service.
     */
    private Handler mServiceHandler;

    /**
     * Handler of scan connector on BLE handler thread.
     */
    private Handler mCallScanConnectHandler;

    /**
     * GATT server service.
     */
    private GattServerService mGattServerService = null;

    /**
     * Bluetooth Adapter
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Lock of mWatchInfoList
     */
    private final Object mWatchInfoListLock = new Object();

    /**
     * Callback on result advertising.
     */
    private final WatchInfo.IOnAdvertiseStateChangedListener mOnAdvertiseStateChangedListener
            = new WatchInfo.IOnAdvertiseStateChangedListener() {
        // Runs whenever a WatchInfo reports an advertising change; onLeScan and
        // getAndUpdateWatchInfoList attach it together with mServiceHandler. It writes an
        // event-log entry with the device address and name, then forwards the change to the
        // connection-state listeners.
        @Override
        public void onChangedAdvertiseState(WatchInfo watchInfo) {
            CasioEventLog log = new CasioEventLog("(none)", "GattClientService", CasioEventLog.LogLevel.INFO);
            log.putInfo("Method", "onChangedAdvertiseState");
            log.putInfo("isAdvertising", String.valueOf(watchInfo.isAdvertising()));
            log.addWatchInfo(new CasioEventLogWatchInfo(watchInfo.getDevice().getAddress(), watchInfo.getName()));
            new CasioEventLogger(mGattServerService.getGattClientService()).addLogEvent(log);

            notifyOnChangedAdvertiseState(watchInfo);
        }
    };

    /**
     * Lock of mConnectWatchClientList
     */
    private final Object mConnectWatchClientListLock = new Object();

    /**
     * Devices of disconnected after boot completed.
     */
    private final Set<BluetoothDevice> mNotConnectedAfterBootCompletedDevices = new HashSet<>();

    /**
     * Scan connector.
     */
    private ScanConnectorBase mScanConnector = null;

    /**
     * Requested scan connector mode.
     */
    private ScanConnectorBase.Mode mRequestingScanConnectorMode = ScanConnectorBase.Mode.RECONNECT;
    /**
     * Together with mRequestingScanConnectorMode, this holds the mode requested from outside
     * through setScanConnectorMode or setScanConnectorReconnectMode. When non-null,
     * setEnabledScanConnector scans for this single device instead of the computed reconnect list;
     * setScanConnectorMode clears it.
     */
    private BluetoothDevice mRequestingScanConnectorReconnectDevice = null;

    /**
     * Internal on/off switch written by setEnabledScanConnector. It is false while any client is
     * connecting, after connect(), on Bluetooth off and in onDestroy. While it is false, external
     * mode requests are only stored, and the next internal enable applies them.
     */
    private boolean mEnabledScanConnectorOnInternal = true;
    /**
     * Reconnect filter computed by updateEnabledScanConnectorForCurrentConnection: null when
     * multi-connection is not restricted, otherwise the paired, unconnected devices allowed to
     * reconnect. The single-argument setEnabledScanConnector reuses it, and deleteWatchInfo prunes
     * it.
     */
    private List<BluetoothDevice> mEnableReconnectDeviceList = null;

    /**
     * Flag of wait for connection.
     */
    private volatile boolean mIsEnabledWaitForConnection = false;

    /**
     * Observer of location settings.
     */
    private LocationSettings mLocationSettings = null;

    /**
     * Any change of the location setting re-runs updateStartForeground, because the waiting text
     * becomes the activate-location text when scanning needs location and location is off.
     */
    private final LocationSettings.IOnStateChangeListener mLocationSettingsStateChangeListener = new LocationSettings.IOnStateChangeListener() {
        @Override
        public void onSettingsStateChange(boolean enabled) {
            updateStartForeground();
        }
    };

    /**
     * Measure and upload location and height.
     */
    private LocationAndHeightManager mLocationAndHeightManager = null;

    /**
     * Flag of background scan time-out.
     */
    private volatile boolean mIsBackgroundScanTimeout = false;

    /**
     * Flag is need notification of background scan time-out.
     */
    private volatile boolean mIsNeedCannotConnectBackgroundNotification = false;

    /**
     * Flag of Enabled data transmit on connection.
     */
    private volatile boolean mIsEnabledDataTransmitOnConnection = false;

    /**
     * Static so that the static isBluetoothEnabled can read it. The state goes NONE, then POSTING
     * once requestResetBluetooth has queued its disable, then REBOOTING once disable() was
     * accepted, then NONE again on STATE_ON or when the turn-on task runs. Any value other than
     * NONE makes isBluetoothEnabled return true and isBluetoothAdapterEnabled return false.
     */
    private static volatile BluetoothRebootState sBluetoothRebootState = BluetoothRebootState.NONE;

    private enum BluetoothRebootState {
        NONE, POSTING, REBOOTING
    }

    /**
     * Map of extension object.
     */
    private HashMap<String, Object> mExternalObjects = new HashMap<>();

    /**
     * Set of AirData user interface.
     */
    private final Set<AirDataUserInterfaceBase> mAirDataUserInterfaceSet = Collections.newSetFromMap(
            new ConcurrentHashMap<AirDataUserInterfaceBase, Boolean>());

    /**
     * Set of WatchData user interface.
     */
    private final Set<WatchDataUserInterfaceBase> mWatchDataUserInterfaceSet = Collections.newSetFromMap(
            new ConcurrentHashMap<WatchDataUserInterfaceBase, Boolean>());

    /**
     * Created in onCreate before the adapter check and registered as a connection-state listener,
     * so it receives every state change sent to listeners; onDestroy unregisters it and terminates
     * it.
     */
    private GTSClock mGTSClock;

    /**
     * BroadcastReceiver of Bluetooth State
     */
    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        // Receiver for ACTION_STATE_CHANGED, registered in onCreate only when an adapter exists.
        // During a reset, this many milliseconds pass after STATE_OFF before the adapter is turned
        // back on.
        private static final int BLUETOOTH_ON_AT_OFF_DELAY = 5000;
        // Last state delivered, -1 before the first broadcast. STATE_OFF runs the off handling
        // only when the previous state was STATE_ON, because an ON, TURNING_OFF, OFF sequence
        // already ran it at TURNING_OFF.
        private int mBeforeState = -1;

        // Turns the adapter back on after a reset. It checks the state first: if STATE_ON arrived
        // in the meantime, the receiver has already set NONE and the task does nothing.
        private final Runnable mBluetoothOnTask = new Runnable() {
            @Override
            public void run() {
                if (sBluetoothRebootState != BluetoothRebootState.NONE) {
                    sBluetoothRebootState = BluetoothRebootState.NONE;
                    mBluetoothAdapter.enable();
                }
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which matches no case, so only mBeforeState is updated.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            Log.d(Log.Tag.BLUETOOTH, "onReceive BluetoothState state=" + state);

            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    // The adapter is back on, which ends any reset in progress;
                    // mServiceHandler.removeCallbacks is called for the turn-on task, and that
                    // task also checks for NONE itself. onBluetoothStateOn then brings up clients,
                    // the watch list, listeners and scanning.
                    if (sBluetoothRebootState != BluetoothRebootState.NONE) {
                        sBluetoothRebootState = BluetoothRebootState.NONE;
                        mServiceHandler.removeCallbacks(mBluetoothOnTask);
                    }
                    onBluetoothStateOn();
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    // Turning off before the POSTING task ran means the adapter is going down
                    // anyway, so the reset is dropped; the queued task checks for POSTING and will
                    // not call disable.
                    if (sBluetoothRebootState == BluetoothRebootState.POSTING) {
                        sBluetoothRebootState = BluetoothRebootState.NONE;
                    }
                    onBluetoothStateOff();
                    break;

                case BluetoothAdapter.STATE_OFF:
                    // Example: ON followed directly by OFF, with no TURNING_OFF between them, runs
                    // the off handling here; ON, TURNING_OFF, OFF runs it only once, at
                    // TURNING_OFF.
                    if (mBeforeState == BluetoothAdapter.STATE_ON) {
                        // On bluetooth off.
                        onBluetoothStateOff();
                    }

                    // REBOOTING means this service's own disable() succeeded, so the turn-on task
                    // is scheduled 5 seconds after OFF, under the same key the disable task used.
                    if (sBluetoothRebootState == BluetoothRebootState.REBOOTING) {
                        // Turn on bluetooth.
                        schedule("private/reboot_bt", mBluetoothOnTask, BLUETOOTH_ON_AT_OFF_DELAY);
                    } else if (sBluetoothRebootState == BluetoothRebootState.POSTING) {
                        // OFF while still POSTING means the adapter went off before the reset task
                        // ran, so the reset is abandoned and the later task finds NONE.
                        sBluetoothRebootState = BluetoothRebootState.NONE;
                    }
                    break;
            }

            // Stored after handling so that the next broadcast can compare against it.
            mBeforeState = state;
        }
    };

    /**
     * BroadcastReceiver of AirPlane Mode.
     */
    private final BroadcastReceiver mAirPlaneModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for ACTION_AIRPLANE_MODE_CHANGED. The "state" extra is true when airplane
            // mode turns on, and only that transition is acted on; turning airplane mode off is
            // ignored here.
            boolean state = intent.getBooleanExtra("state", false);
            Log.d(Log.Tag.BLUETOOTH, "onReceive AirPlane state=" + state);

            if (state) {
                // On AirPlane mode.
                onAirPlaneModeEnabled();
            }
        }
    };

    /**
     * AutoConnection disable time(SystemClock#uptimeMillis)
     * If unlimited to use, please set Long.MAX_VALUE.
     */
    private long mDisableAutoConnectionTime = 0;

    /**
     * Receives every scan result from the active scan connector. For each result it picks the
     * connect type, finds or creates the WatchInfo, re-attaches the advertise listener and stamps
     * the advertise time, which drives the advertising-change callbacks above.
     */
    private final ScanConnectorBase.IScanCallback mScanCallback = new ScanConnectorBase.IScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord) {
            CasioLibUtil.DeviceType deviceType = CasioLibUtil.DeviceType.getDeviceType(deviceName);
            boolean isPartTimeLink = (deviceType != null && deviceType.isPartTimeLink());

            // Scan results are logged only while getConnectionState reports no client connected or
            // connecting.
            boolean disconnected
                    = (getConnectionState() == ConnectWatchClient.ConnectionState.DISCONNECTED) ? true : false;
            if (disconnected) {
                Log.d(Log.Tag.BLUETOOTH, "onLeScan - client"
                        + " device=" + device
                        + ", name=" + deviceName
                        + ", packet=" + Arrays.toString(scanRecord));
            }

            ConnectWatchClient.ConnectType connectType = ConnectWatchClient.ConnectType.NORMAL;
            // FINDME is chosen only for part-time-link device types whose scan record starts with
            // exactly the bytes of FINDME_PACKET_PREFIX. Arrays.copyOf takes the prefix length
            // from the record, padding with zeros if the record is shorter, so the two arrays
            // compared have equal length. All other results, including every other device type,
            // stay NORMAL.
            if (isPartTimeLink
                    && Arrays.equals(FINDME_PACKET_PREFIX,
                    Arrays.copyOf(scanRecord, FINDME_PACKET_PREFIX.length))) {
                connectType = ConnectWatchClient.ConnectType.FINDME;
            }

            // The two-argument getWatchInfo adds an entry for any device not yet in
            // mWatchInfoList, so every scanned device, paired or not, gains a WatchInfo; a
            // non-null scanned name also overwrites the stored device name.
            WatchInfo watchInfo = getWatchInfo(device, deviceName);
            watchInfo.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener, mServiceHandler);
            watchInfo.updateAdvertiseTime(connectType);
        }
    };

    /**
     * Dispatch BluetoothGattCallback to the target client on auto connection.
     */
    private final BluetoothGattCallback mGattCallbackOnAutoConnect = new BluetoothGattCallback() {

        // Routing for the single BluetoothGattCallback handed to AutoScanConnector. Each callback
        // below looks up, under the client-list lock, the ConnectWatchClient whose device equals
        // the gatt's device and forwards the event to that client's own callback. The lookup
        // returns null when the gatt has no device or no client exists for it.
        private BluetoothGattCallback getTargetGattCallback(BluetoothGatt gatt) {
            BluetoothDevice targetDevice = gatt.getDevice();
            if (targetDevice != null) {
                synchronized (mConnectWatchClientListLock) {
                    for (ConnectWatchClient client : mConnectWatchClientList) {
                        if (targetDevice.equals(client.getDevice())) {
                            return client.getGattCallback();
                        }
                    }
                }
            }

            return null;
        }

        // Every override follows this pattern: an event for a device with no ConnectWatchClient is
        // dropped without error.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BluetoothGattCallback targetCallback = getTargetGattCallback(gatt);
            if (targetCallback != null) {
                targetCallback.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCallback targetCallback = getTargetGattCallback(gatt);
            if (targetCallback != null) {
                targetCallback.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCallback targetCallback = getTargetGattCallback(gatt);
            if (targetCallback != null) {
                targetCallback.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothGattCallback targetCallback = getTargetGattCallback(gatt);
            if (targetCallback != null) {
                targetCallback.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCallback targetCallback = getTargetGattCallback(gatt);
            if (targetCallback != null) {
                targetCallback.onDescriptorRead(gatt, descriptor, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCallback targetCallback = getTargetGattCallback(gatt);
            if (targetCallback != null) {
                targetCallback.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BluetoothGattCallback targetCallback = getTargetGattCallback(gatt);
            if (targetCallback != null) {
                targetCallback.onMtuChanged(gatt, mtu, status);
            }
        }

        // The lint NewApi check is suppressed because these PHY callbacks exist only on newer API
        // levels; older platforms never call them.
        @SuppressLint("NewApi")
        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            BluetoothGattCallback targetCallback = getTargetGattCallback(gatt);
            if (targetCallback != null) {
                targetCallback.onPhyRead(gatt, txPhy, rxPhy, status);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            BluetoothGattCallback targetCallback = getTargetGattCallback(gatt);
            if (targetCallback != null) {
                targetCallback.onPhyUpdate(gatt, txPhy, rxPhy, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BluetoothGattCallback targetCallback = getTargetGattCallback(gatt);
            if (targetCallback != null) {
                targetCallback.onReadRemoteRssi(gatt, rssi, status);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            BluetoothGattCallback targetCallback = getTargetGattCallback(gatt);
            if (targetCallback != null) {
                targetCallback.onReliableWriteCompleted(gatt, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCallback targetCallback = getTargetGattCallback(gatt);
            if (targetCallback != null) {
                targetCallback.onServicesDiscovered(gatt, status);
            }
        }
    };

    /**
     * WatchInfo list.
     */
    private final List<WatchInfo> mWatchInfoList = new ArrayList<>();

    /**
     * ConnectWatchClient list.
     */
    private final List<ConnectWatchClient> mConnectWatchClientList = new CopyOnWriteArrayList<>();

    /**
     * Listener of connection state change.
     */
    private final Set<IOnConnectionStateChangeListener> mOnConnectionStateChangeListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<IOnConnectionStateChangeListener, Boolean>());

    /**
     * Listener of extra BLE event.
     */
    private final Set<IOnExtraBleEventListener> mOnExtraBleEventListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<IOnExtraBleEventListener, Boolean>());

    /**
     * LocalBinder.
     */
    public class LocalBinder extends Binder {

        /**
         * Return instance.
         *
         * @return GattClientService
         */
        public GattClientService getService() {
            // Same-process binding hands callers this running instance directly, so they call its
            // public methods without IPC.
            return GattClientService.this;
        }
    }

    /**
     * Start and bind this service.
     *
     * @param context    Context
     * @param connection ServiceConnection
     */
    public static void bindService(Context context, ServiceConnection connection) {
        // The service is started before it is bound, so it keeps running as a started service
        // after clients unbind; BIND_AUTO_CREATE also creates it if it is not yet running.
        Intent intent = new Intent(context, GattClientService.class);
        CasioLibUtil.startService(context, intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Check is bluetooth enabled (including turning on and rebooting).
     *
     * @param context Context
     * @return result
     */
    public static boolean isBluetoothEnabled(Context context) {
        // Unlike isBluetoothAdapterEnabled, this static check treats TURNING_ON and every reset
        // phase as enabled. Example: during REBOOTING the adapter reports STATE_OFF, yet this
        // returns true because sBluetoothRebootState is not NONE.
        Log.d(Log.Tag.BLUETOOTH, "isBluetoothEnabled() state=" + sBluetoothRebootState);

        if (sBluetoothRebootState != BluetoothRebootState.NONE) {
            return true;
        }

        int state = CasioLibUtil.getBluetoothAdapter(context).getState();
        return (state == BluetoothAdapter.STATE_TURNING_ON || state == BluetoothAdapter.STATE_ON);
    }

    /**
     * The set-up order matters: time sync first, then the adapter check that can end set-up, then
     * handlers, scan connector, helpers, GATT server, watch list, receivers, the decision to start
     * scanning, and finally the foreground notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(Log.Tag.BLUETOOTH, "onCreate() GattClientService");

        CasioEventLog log = new CasioEventLog("OS", "GattClientService", CasioEventLog.LogLevel.INFO);
        log.putInfo("LifeCycle", "onCreate");
        new CasioEventLogger(this).addLogEvent(log);

        {
            // This runs before the adapter check so that mGTSClock always exists; onDestroy calls
            // removeOnConnectionStateChangeListener and terminate on it without a null check.
            TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
            timeCorrectInfo.addLog("GattClientService#onCreate()");

            mGTSClock = new GTSClock(this);
            addOnConnectionStateChangeListener(mGTSClock);

            boolean isGlobalTimeSyncTestEnabled = CasioLibPrefs.isGlobalTimeSyncTestEnabled(this);
            timeCorrectInfo.addLog("CasioLibPrefs.isGlobalTimeSyncTestEnabled()=" + isGlobalTimeSyncTestEnabled);
            mGTSClock.setGlobalTimeSyncTestEnabled(isGlobalTimeSyncTestEnabled);

            boolean isGlobalTimeSyncEnabled = CasioLibPrefs.isGlobalTimeSyncEnabled(this);
            timeCorrectInfo.addLog("CasioLibPrefs.isGlobalTimeSyncEnabled()=" + isGlobalTimeSyncEnabled);
            // Only true is pushed here; when the preference is false, GTSClock keeps whatever
            // value it starts with.
            if (isGlobalTimeSyncEnabled) {
                mGTSClock.setGlobalTimeSyncEnabled(true);
            }
        }

        // Initialize Bluetooth.
        mBluetoothAdapter = CasioLibUtil.getBluetoothAdapter(this);
        // Without an adapter, set-up stops here, with no handlers, scan connector, GATT server,
        // receivers or foreground notification. Consistent with this, onDestroy unregisters
        // receivers only when mBluetoothAdapter is non-null.
        if (mBluetoothAdapter == null) {
            Log.w(Log.Tag.BLUETOOTH, "BluetoothAdapter is null.");
            return;
        }

        // Initialize Service Handler.
        mServiceHandler = new Handler();

        // Initialize Scan Handler.
        HandlerThread cbInstance = new HandlerThread(GattClientService.class.getSimpleName() + ":ble-handler-thread");
        // The no-argument Handler above is bound to the looper of the thread running onCreate,
        // which is the main thread for a service. This separate HandlerThread carries
        // scan-connector work instead, and onDestroy quits its looper.
        cbInstance.start();
        mCallScanConnectHandler = new Handler(cbInstance.getLooper());

        // Registers with the library's activity lifecycle callbacks, which the background timer
        // later asks whether the app is in the foreground; onDestroy sets this back to null.
        CasioLib.getInstance().getActivityLifecycleCallbacks().setGattClientService(this);

        // Start scanning.
        reloadScanConnector();
        // reloadScanConnector must come first because this call drives mScanConnector.setMode. No
        // clients exist yet, so no connecting model is found and scanning is enabled, with a
        // reconnect list only when multi-connection is restricted.
        updateEnabledScanConnectorForCurrentConnection();

        mAnalyticsServer = new AnalyticsServer(this);
        mAWSWatchGoogleAnalyticsDataSender = new AWSWatchGoogleAnalyticsDataSender(this);

        // Start serial getter.
        mWatchSerialGetter = new WatchSerialGetter(this);

        // Start Location.
        mLocationSettings = new LocationSettings(this);
        // The listener refreshes the foreground text when the location setting changes; onDestroy
        // removes it before close.
        mLocationSettings.addListener(mLocationSettingsStateChangeListener);
        mLocationAndHeightManager = new LocationAndHeightManager(this, mServiceHandler);
        mCountryJudgmentServer = new CountryJudgmentServer(this, mServiceHandler);
        mCountryJudgmentServer.start();

        // Setup GATT Server.
        mGattServerService = new GattServerService(this);
        // The GATT server gets this service as context and follows its lifecycle: onCreate here,
        // onDestroy in this service's onDestroy.
        mGattServerService.onCreate();

        // Setup WatchInfoList.
        getAndUpdateWatchInfoList();

        // Register BroadcastReceiver of Bluetooth State changed.
        registerReceiver(mBluetoothStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Register BroadcastReceiver of Airplane Mode.
        registerReceiver(mAirPlaneModeReceiver,
                new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

        // Read once and used twice: for a Bluetooth reset and for the air-data server check.
        boolean isNewAppVersion = CasioLibPrefs.isNewAppVersion(this);

        // Already on.
        if (mBluetoothAdapter.isEnabled()) {

            // After an app update with the adapter already on, the adapter is reset instead of
            // starting scanning now; the STATE_ON that ends the reset calls onBluetoothStateOn,
            // which enables scanning. requestResetBluetooth itself returns early unless the state
            // is exactly STATE_ON.
            if (isNewAppVersion) {
                requestResetBluetooth();
            } else {
                // The same client notification as in onBluetoothStateOn. When the adapter is off
                // at creation, none of this runs, and the later STATE_ON broadcast does it
                // instead.
                synchronized (mConnectWatchClientListLock) {
                    for (ConnectWatchClient client : mConnectWatchClientList) {
                        client.onBluetoothStateEnabled();
                    }
                }

                setEnabledScanConnector(true);
            }

        }

        // The air-data access check runs only after an app update, and only if the database holds
        // at least one paired watch.
        if (isNewAppVersion) {
            // Has pairing pair watch?
            if (hasPairingPairedWatch()) {
                // Update air-data.
                Log.d(Log.Tag.OTHER, "Application is updated and has pairing watch data. Run to update air-data");
                ServerCheckService.startCheckAccess(this);
            }
        }

        // Delete old data.
        WatchConnectionCollectLogSenderService.startActionCleanup(this);
        // Pending collection logs are sent right after the cleanup above;
        // scheduleCleanupCollectionLog then repeats the cleanup every 12 hours.
        WatchConnectionCollectLogSenderService.startActionSend(this);
        scheduleCleanupCollectionLog();

        // Create Notification channel.
        CasioLibUtil.createNotificationChannels(this);

        // Start foreground.
        updateStartForeground();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The intent is null when the system restarts the service without one; then only
     * super.onStartCommand runs, and its return value decides the restart behavior.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            Log.d(Log.Tag.OTHER, "GattClientService onStartCommand() ation=" + action);

            if (INTENT_ACTION_REQUEST_MANUAL_MAIL_CHECK.equals(action)) {
                Log.w(Log.Tag.OTHER, "Unsupported manual mail check action.");

            } else if (AppControlServer.getActionRegisterAppControl(this).equals(action)) {
                // The action is compared with the string that AppControlServer returns for this
                // context; each client that has an app control server receives the same intent.
                synchronized (mConnectWatchClientListLock) {
                    for (ConnectWatchClient client : mConnectWatchClientList) {
                        AppControlServer appControlServer = client.getAppControlServer();
                        if (appControlServer != null) {
                            appControlServer.onReceiveActionRegisterAppControl(intent);
                        }
                    }
                }

            } else if (ACTION_GTS_COMMAND.equals(action)) {
                // GTSClock receives the aggregate state, which is CONNECTED if any client is
                // connected.
                mGTSClock.onCommand(intent, getConnectionState());

            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // Boot completion reaches this service as a start command with that action, and it
                // sets up the block for paired watches.
                onBootCompleted();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tears down in roughly the reverse order of onCreate, and notifies lifecycle callbacks last
     * before super.onDestroy.
     */
    @Override
    public void onDestroy() {

        Log.d(Log.Tag.BLUETOOTH, "onDestroy() GattClientService");

        CasioEventLog log = new CasioEventLog("OS", "GattClientService", CasioEventLog.LogLevel.INFO);
        log.putInfo("LifeCycle", "onDestroy");
        new CasioEventLogger(this).addLogEvent(log);

        // mScanConnector is null when onCreate stopped at the adapter check; otherwise scanning is
        // forced to STOP.
        if (mScanConnector != null) {
            setEnabledScanConnector(false);
        }

        // The clock is removed from the listener set before it is terminated, so no state change
        // reaches it afterwards.
        removeOnConnectionStateChangeListener(mGTSClock);
        mGTSClock.terminate();

        // Both receivers were registered only when an adapter existed, so they are unregistered
        // under the same condition.
        if (mBluetoothAdapter != null) {
            // Unregister BroadcastReceiver of Bluetooth state changed.
            unregisterReceiver(mBluetoothStateReceiver);

            // Unregister BroadcastReceiver of Airplane Mode.
            unregisterReceiver(mAirPlaneModeReceiver);
        }

        // Cancel schedule task of delete old data.
        cancelCleanupCollectionLog();

        // Terminate Gatt server.
        if (mGattServerService != null) {
            mGattServerService.onDestroy();
        }

        // Close all.
        synchronized (mConnectWatchClientListLock) {
            // Here clients are closed without calling disconnect first, unlike disconnectAll; the
            // list is emptied afterwards.
            for (ConnectWatchClient client : mConnectWatchClientList) {
                client.close();
            }

            mConnectWatchClientList.clear();
        }

        if (mAnalyticsServer != null) {
            mAnalyticsServer.close();
        }
        if (mAWSWatchGoogleAnalyticsDataSender != null) {
            mAWSWatchGoogleAnalyticsDataSender.close();
        }

        // Stop serial getter.
        if (mWatchSerialGetter != null) {
            mWatchSerialGetter.close();
        }

        // Stop Location.
        if (mLocationSettings != null) {
            mLocationSettings.removeListener(mLocationSettingsStateChangeListener);
            mLocationSettings.close();
        }
        if (mLocationAndHeightManager != null) {
            mLocationAndHeightManager.close();
        }
        if (mCountryJudgmentServer != null) {
            mCountryJudgmentServer.close();
        }

        // Terminate Scan.
        if (mCallScanConnectHandler != null) {
            // Quits the scan HandlerThread's looper; after the field is nulled,
            // getCallScanConnectHandler returns null.
            mCallScanConnectHandler.getLooper().quit();
        }
        mCallScanConnectHandler = null;

        // Unregisters from the activity lifecycle callbacks set in onCreate.
        CasioLib.getInstance().getActivityLifecycleCallbacks().setGattClientService(null);

        // Clear map of extension object.
        mExternalObjects.clear();

        // Callbacks run after all resources are released and before super.onDestroy.
        notifyOnServiceDestroyLifecycleCallbacks();

        // Removes the same notification id that onBluetoothStateOff and the boot-block code
        // cancel.
        CasioLibUtil.cancelNotifyMessage(this, 6);

        super.onDestroy();
    }

    /**
     * Disconnect the clients which are discovering services.
     */
    public void onReadNameOfApplication() {
        // Only clients still in service discovery are disconnected; connected or idle clients are
        // left alone.
        synchronized (mConnectWatchClientListLock) {
            for (ConnectWatchClient client : mConnectWatchClientList) {
                if (client.isServiceDiscovering()) {
                    client.disconnect();
                }
            }
        }
    }

    // Mark paired devices as not connected after boot completed.
    private void onBootCompleted() {
        // When the utility check returns false, boot completion changes nothing.
        if (!CasioLibUtil.isNeedInvalidForConnectAutoAfterBootCompleted()) {
            return;
        }

        // The watch list is refreshed from the database first, and every paired device is added to
        // the block set, so isEnableUseConnectAuto returns false until each device is removed.
        List<WatchInfo> watchInfoList = getAndUpdateWatchInfoList();
        for (WatchInfo watchInfo : watchInfoList) {
            if (watchInfo.isPaired()) {
                mNotConnectedAfterBootCompletedDevices.add(watchInfo.getDevice());
            }
        }

        Log.d(Log.Tag.BLUETOOTH, "GattClientService onBootCompleted()"
                + " set not connected devices=" + mNotConnectedAfterBootCompletedDevices);

        // The timeout flag is cleared even when no paired watch exists, so the block set alone
        // decides the scanner type. Example: two paired watches put two devices in the set, the
        // 48-hour timer starts, and the reload below picks ManualScanConnector.
        mIsBackgroundScanTimeout = false;
        if (!mNotConnectedAfterBootCompletedDevices.isEmpty()) {
            scheduleStopServiceOnBackgroundScanTask();
        }

        // Reload scan connector.
        reloadScanConnector();
    }

    /**
     * The listener sets are concurrent, so adding or removing during a notify loop throws no
     * ConcurrentModificationException; adding the same object twice has no effect.
     */
    public void addAirDataUserInterface(AirDataUserInterfaceBase airDataUserInterfaceBase) {
        mAirDataUserInterfaceSet.add(airDataUserInterfaceBase);
    }

    /**
     * Plain HashMap keyed by name: a second put with the same key replaces the earlier object, and
     * onDestroy clears the map.
     */
    public void addExternalObject(String class_name, Object obj) {
        mExternalObjects.put(class_name, obj);
    }

    /**
     * This set also receives Bluetooth state and advertising changes; onCreate adds GTSClock here.
     */
    public void addOnConnectionStateChangeListener(IOnConnectionStateChangeListener listener) {
        mOnConnectionStateChangeListeners.add(listener);
    }

    public void addOnExtraBleEventListener(IOnExtraBleEventListener listener) {
        mOnExtraBleEventListeners.add(listener);
    }

    /**
     * Callbacks are only ever told about onServiceDestroy.
     */
    public void addServiceLifecycleCallbacks(IServiceLifecycleCallbacks listener) {
        mLifecycleCallbacksSet.add(listener);
    }

    public void addWatchDataUserInterface(WatchDataUserInterfaceBase watchDataBase) {
        mWatchDataUserInterfaceSet.add(watchDataBase);
    }

    // Check to see if the CASIO watch transfer app is installed.

    public boolean checkCasioWatchAppInstall() {
        // Builds an ACTION_VIEW intent for a custom-scheme URI and returns true only when the
        // package manager resolves it to an activity, that is, when some installed app handles
        // that scheme.
        boolean installed = false;

        String url = "casiowatches-transfer://wac.app.dradania.com";
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));

        // Check resolve.
        ComponentName cName = intent.resolveActivity(getPackageManager());
        if (cName != null) {
            installed = true;
        }
        return installed;
    }

    /* default */
    void closeOverlay() {
        // Posted to mServiceHandler so that the overlay call runs on the main thread whatever
        // thread the caller is on.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                CasioLib.getInstance().closeOverlay();
            }
        });
    }

    // Connect to the specified device.

    public void connect(BluetoothDevice device) {
        // Scanning is first stopped internally, keeping the current reconnect list, so the scanner
        // does not compete with this connection; updateEnabledScanConnectorForCurrentConnection
        // re-enables it when the client reports a state change.
        Log.d(Log.Tag.BLUETOOTH, "GattClientService - connect() device=" + device);

        // Stop Scanning.
        setEnabledScanConnector(false);

        // Connect to the specified device.
        ConnectWatchClient client = getConnectWatchClient(device);
        client.connect();
    }

    public void deleteWatchInfo(BluetoothDevice device) {
        // The device lookup creates a WatchInfo if none exists, so deleting an unknown device
        // still runs the full delete path.
        WatchInfo watchInfo = getWatchInfo(device);
        deleteWatchInfo(watchInfo);
    }

    public void deleteWatchInfo(WatchInfo watchInfo) {
        // The pairing is marked as cleared in preferences before the database row is deleted.
        CasioLibPrefs.setClearAppPairing(this, true);

        synchronized (mWatchInfoListLock) {
            // Update DB.
            CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
            // The DB delete, list removal and scanner clean-up all hold the watch-list lock, so
            // getAndUpdateWatchInfoList, which takes the same lock, cannot run between them.
            dbHelper.deletePairedWatch(watchInfo);

            mWatchInfoList.remove(watchInfo);

            // The scanner drops any pending reconnect for this device, and the device also leaves
            // the reconnect list, so it is not reconnected after deletion.
            mScanConnector.cancelReconnect(watchInfo.getDevice());

            if (mEnableReconnectDeviceList != null) {
                mEnableReconnectDeviceList.remove(watchInfo.getDevice());
            }

            // If this was the last device in the boot block set, the removal also cancels the
            // background timer and reloads the scanner.
            removeNotConnectedAfterBootCompletedDevice(watchInfo.getDevice());
        }

        // Update foreground.
        updateStartForeground();
    }

    // return AWSWatchGoogleAnalyticsDataSender.

    public AWSWatchGoogleAnalyticsDataSender getAWSWatchGoogleAnalyticsDataSender() {
        return mAWSWatchGoogleAnalyticsDataSender;
    }

    // return AnalyticsServer.

    public AnalyticsServer getAnalyticsServer() {
        return mAnalyticsServer;
    }

    /**
     * Rebuilds mWatchInfoList from the paired-watch database and merges in the previous in-memory
     * objects, then returns a copy the caller may change freely. Entries still in the database
     * keep their old object, so advertising state and listeners survive; entries no longer in the
     * database survive only while advertising or while their client is not DISCONNECTED.
     */
    public List<WatchInfo> getAndUpdateWatchInfoList() {
        synchronized (mWatchInfoListLock) {
            // Snapshot of the old entries, taken before clearing, so they can be merged back.
            List<WatchInfo> prevWatchInfoList = new ArrayList<>(mWatchInfoList);
            mWatchInfoList.clear();

            CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
            List<WatchInfo> watchInfoList = dbHelper.getPairedWatchInfoList();

            // Paired rows from the database come first, in DB order; kept non-DB entries are
            // appended after them.
            mWatchInfoList.addAll(watchInfoList);

            for (WatchInfo watchInfo : prevWatchInfoList) {
                // Every old entry first loses its listener; only entries kept below get it back,
                // so a dropped entry no longer raises advertising callbacks.
                watchInfo.setOnUpdateAdvertiseStateListener(null, null);

                // indexOf uses WatchInfo.equals to match an old object against a fresh DB row.
                int index = mWatchInfoList.indexOf(watchInfo);
                if (index < 0) {
                    // Example: an unpaired watch C in the old list that is still advertising is
                    // appended; if C is neither advertising nor has a live client, it is dropped.
                    // The getConnectWatchClient lookup runs only when C is not advertising, and it
                    // creates a client for C if none exists yet.
                    boolean enable = (watchInfo.isAdvertising()
                            || getConnectWatchClient(watchInfo.getDevice()).getConnectionState()
                            != ConnectWatchClient.ConnectionState.DISCONNECTED);

                    if (enable) {
                        watchInfo.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener, mServiceHandler);
                        watchInfo.setAdvertiseTime(watchInfo);
                        mWatchInfoList.add(watchInfo);
                    }

                } else {
                    // The old object takes the place of the fresh DB copy at the same index, so
                    // callers holding the old reference keep seeing the live entry; the fresh copy
                    // read from the database is discarded.
                    mWatchInfoList.remove(index);
                    mWatchInfoList.add(index, watchInfo);

                    watchInfo.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener, mServiceHandler);
                    watchInfo.setAdvertiseTime(watchInfo);
                }
            }

            // A new list is returned, so callers can iterate it without holding the lock.
            return new ArrayList<>(mWatchInfoList);
        }
    }

    // return mBluetoothAdapter.
    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    // Get a new connection from the scan connector.

    /* default */
    BluetoothGatt getBluetoothGattFromScanConnector(final BluetoothDevice device) {
        // Delegates to the current scan connector; after a reload, this reaches the new connector.
        return mScanConnector.getNewConnection(device);
    }

    /* default */
    Handler getCallScanConnectHandler() {
        // Null after onDestroy, and when onCreate stopped at the adapter check.
        return mCallScanConnectHandler;
    }

    /**
     * Find-or-create under the client-list lock, so two callers asking for the same device get the
     * same client and each device has at most one entry; it never returns null.
     */
    public ConnectWatchClient getConnectWatchClient(BluetoothDevice device) {

        synchronized (mConnectWatchClientListLock) {
            // Register connectWatch client list.
            ConnectWatchClient client = null;
            for (ConnectWatchClient c : mConnectWatchClientList) {
                if (c.getDevice().equals(device)) {
                    client = c;
                    break;
                }
            }

            // A new client joins the list at once, so later aggregate checks such as
            // getConnectionState include it.
            if (client == null) {
                client = new ConnectWatchClient(this, device);
                mConnectWatchClientList.add(client);
            }
            return client;
        }
    }

    /**
     * Despite the variable name, the result holds every client not in DISCONNECTED, connecting
     * ones included. It is a new list, which the caller may iterate while clients are added or
     * removed.
     */
    public List<ConnectWatchClient> getConnectWatchClientList() {
        // Return only clients which are not disconnected.
        List<ConnectWatchClient> connectedClientList = new ArrayList<>();
        synchronized (mConnectWatchClientListLock) {
            for (ConnectWatchClient client : mConnectWatchClientList) {
                if (client.getConnectionState() != ConnectWatchClient.ConnectionState.DISCONNECTED) {
                    connectedClientList.add(client);
                }
            }

            return connectedClientList;
        }
    }

    /**
     * Get the GATT connected devices with enabled device name.
     *
     * @return devices
     */
    public List<BluetoothDevice> getConnectedDeicesOnFW() {
        // Asks BluetoothManager for devices with a GATT link at system level and keeps those whose
        // stored device name passes isEnabledDeviceName. Returns an empty list while the adapter
        // is off or a reset is in progress, or when the manager returns null.
        if (!isBluetoothAdapterEnabled()) {
            return Collections.emptyList();
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        if (connectedDevices == null) {
            return Collections.emptyList();
        }

        List<BluetoothDevice> enabledDevices = new ArrayList<>();
        for (BluetoothDevice connectedDevice : connectedDevices) {
            // getWatchInfo adds a WatchInfo, named with the system's device name, for each
            // connected device not seen before.
            String name = getWatchInfo(connectedDevice).getDeviceName();
            if (isEnabledDeviceName(name)) {
                enabledDevices.add(connectedDevice);
            }
        }

        return enabledDevices;
    }

    /**
     * Result of whether to continue connecting.
     */
    public enum ConnectingContinueResult {
        CONTINUE,
        ONLY_TIME_ADJUST,
        FAILED,
    }

    /**
     * Determines whether to continue connecting.
     *
     * @param connectingwatchClient ConnectWatchClient
     * @param kindsOfConnection     wfsBlefKinds
     * @return connectable result
     */
    /* default */
    ConnectingContinueResult getConnectingContinueResultForRestrictMultiConnection(
            ConnectWatchClient connectingwatchClient, int kindsOfConnection) {
        // With the multi-connection restriction off, every connection continues. Otherwise the
        // clients already CONNECTED are split into always-connect and part-time models, and the
        // result depends on whether the connecting watch is paired, its model, and the connection
        // kind.
        boolean isRestrictMultiConnection = CasioLibPrefs.isRestrictMultiConnection(this);

        Log.d(Log.Tag.BLUETOOTH, "GattClientService getConnectingContinueResultForRestrictMultiConnection()"
                + " device=" + connectingwatchClient.getDevice()
                + ", kindsOfConnection=" + kindsOfConnection
                + ", isRestrictMultiConnection=" + isRestrictMultiConnection);

        if (!isRestrictMultiConnection) {
            return ConnectingContinueResult.CONTINUE;
        }

        // Has already connected?
        boolean hasConnectedAlwaysConnectModel = false;
        boolean hasConnectedPartTimeModel = false;
        // The connecting client counts only once it is CONNECTED, so while it is still connecting
        // it does not count against itself.
        for (ConnectWatchClient watchClient : getConnectWatchClientList()) {
            if (watchClient.getConnectionState()
                    == ConnectWatchClient.ConnectionState.CONNECTED) {
                boolean isAlwaysConnectModel = watchClient.getDeviceType().isPartTimeLinkAndAlwaysConnect();
                if (isAlwaysConnectModel) {
                    hasConnectedAlwaysConnectModel = true;
                } else {
                    hasConnectedPartTimeModel = true;
                }
            }
        }

        CasioEventLogger logger = new CasioEventLogger(this);
        CasioEventLog log = new CasioEventLog("GattClientService", "(none)", CasioEventLog.LogLevel.INFO);
        log.putInfo("Method", "getConnectingContinueResultForRestrictMultiConnection");

        ConnectingContinueResult ret = ConnectingContinueResult.CONTINUE;
        // The labelled block lets the unpaired case skip the paired-watch rules with break while
        // still reaching the event-log write below.
        watchInfo_label:
        {
            WatchInfo watchInfo = getWatchInfo(connectingwatchClient.getDevice());
            // An unpaired watch may connect only when nothing else is connected: any connected
            // watch of either model gives FAILED.
            if (!watchInfo.isPaired()) {
                if (hasConnectedAlwaysConnectModel || hasConnectedPartTimeModel) {
                    ret = ConnectingContinueResult.FAILED;
                }
                break watchInfo_label;
            }

            boolean isAlwaysConnectModel = connectingwatchClient.getDeviceType().isPartTimeLinkAndAlwaysConnect();
            // The top device is the WatchInfo with the highest connected order, taken from a
            // freshly rebuilt watch list.
            BluetoothDevice topConnectedOrderDevice = getTopConnectedOrderDevice();

            Log.d(Log.Tag.BLUETOOTH, "GattClientService getConnectingContinueResultForRestrictMultiConnection()"
                    + " isAlwaysConnectModel=" + isAlwaysConnectModel
                    + ", hasConnectedAlwaysConnectModel=" + hasConnectedAlwaysConnectModel
                    + ", hasConnectedPartTimeModel=" + hasConnectedPartTimeModel
                    + ", topConnectedOrderDevice=" + topConnectedOrderDevice);

            // Always-connect model: the top-order device continues; any other gets
            // ONLY_TIME_ADJUST, except with connection kind 11, which gives FAILED. Example: a
            // second always-connect watch connecting with kind 5 while another watch holds top
            // order gets ONLY_TIME_ADJUST.
            if (isAlwaysConnectModel) {
                if (connectingwatchClient.getDevice().equals(topConnectedOrderDevice)) {
                    // Continue connect.
                } else {
                    if (kindsOfConnection != 11) {
                        ret = ConnectingContinueResult.ONLY_TIME_ADJUST;
                    } else {
                        ret = ConnectingContinueResult.FAILED;
                    }
                }

            } else if (hasConnectedPartTimeModel
                    || (hasConnectedAlwaysConnectModel
                    && ((kindsOfConnection != 3)
                    && (kindsOfConnection != 4)
                    && (kindsOfConnection != 2)))) {
                // Part-time model: FAILED when another part-time watch is connected, or when an
                // always-connect watch is connected and the kind is not 2, 3 or 4. Example: kind 3
                // alongside a connected always-connect watch continues; kind 1 in the same
                // situation fails.
                ret = ConnectingContinueResult.FAILED;
            }

            Log.d(Log.Tag.BLUETOOTH, "GattClientService getConnectingContinueResultForRestrictMultiConnection()"
                    + " ret=" + ret);
        }

        // The result is logged on both paths, the unpaired one included.
        log.putInfo("ret", ret.toString());
        logger.addLogEvent(log);

        return ret;
    }

    /**
     * Query the bluetooth connection status.
     *
     * @return ConnectionState
     */
    public ConnectWatchClient.ConnectionState getConnectionState() {

        // Folds all client states into one, with CONNECTED taking priority over CONNECTING and
        // CONNECTING over DISCONNECTED; an empty list gives DISCONNECTED. Example: DISCONNECTED,
        // CONNECTING and CONNECTED clients give CONNECTED; DISCONNECTED and CONNECTING give
        // CONNECTING.
        ConnectWatchClient.ConnectionState allState
                = ConnectWatchClient.ConnectionState.DISCONNECTED;

        synchronized (mConnectWatchClientListLock) {
            for (ConnectWatchClient client : mConnectWatchClientList) {
                ConnectWatchClient.ConnectionState state = client.getConnectionState();
                if (state == ConnectWatchClient.ConnectionState.CONNECTED) {
                    allState = ConnectWatchClient.ConnectionState.CONNECTED;
                } else if (state == ConnectWatchClient.ConnectionState.CONNECTING
                        && allState != ConnectWatchClient.ConnectionState.CONNECTED) {
                    allState = ConnectWatchClient.ConnectionState.CONNECTING;
                }
            }
        }

        return allState;
    }

    public CountryJudgmentServer getCountryJudgmentServer() {
        return mCountryJudgmentServer;
    }

    /**
     * Get the extended object that belongs to the specified key.
     * Return null if the specified key does not exist.
     *
     * @return target object
     * @see #hasExternalObject
     */
    public Object getExternalObject(String name) {

        // Returns null both for a missing key and for a key stored with a null value.
        if (mExternalObjects.containsKey(name))
            return mExternalObjects.get(name);

        return null;
    }

    /**
     * Query the key name for all extended objects that have been set.
     *
     * @return set of name
     */
    public Set<String> getExternalObjectNames() {

        // HashMap.keySet is a live view: later adds and removes show through it, and removing a
        // name from the view removes the object.
        return mExternalObjects.keySet();
    }

    public GattServerService getGattServerService() {
        return mGattServerService;
    }

    public LocationAndHeightManager getLocationAndHeightManager() {
        return mLocationAndHeightManager;
    }

    public LocationSettings getLocationSettings() {
        return mLocationSettings;
    }

    public Handler getServiceHandler() {
        return mServiceHandler;
    }

    /**
     * Get WatchInfo.
     *
     * @param device Target device
     * @return WatchInfo
     */
    public WatchInfo getWatchInfo(BluetoothDevice device) {
        // The name comes from BluetoothDevice.getName, which can be null; a null name leaves any
        // stored device name unchanged.
        return getWatchInfo(device, device.getName());
    }

    /**
     * Get WatchInfo, adding it to the list if it does not exist.
     *
     * @param device     Target device
     * @param deviceName Device name
     * @return WatchInfo
     */
    private WatchInfo getWatchInfo(BluetoothDevice device, String deviceName) {
        // A probe WatchInfo is built and looked up with indexOf; when no equal entry exists, the
        // probe itself is appended and returned, so the result is always the list's own object.
        synchronized (mWatchInfoListLock) {
            WatchInfo watchInfo = new WatchInfo(device, deviceName);
            int index = mWatchInfoList.indexOf(watchInfo);
            if (index < 0) {
                mWatchInfoList.add(watchInfo);
                return watchInfo;
            }

            WatchInfo existingWatchInfo = mWatchInfoList.get(index);
            // A known device seen under a different non-null name has its stored device name
            // replaced in place. Example: stored "W-OLD" and a scan reporting "W-NEW" leave the
            // entry reporting "W-NEW".
            if (deviceName != null && !deviceName.equals(existingWatchInfo.getDeviceName())) {
                Log.d(Log.Tag.BLUETOOTH, "WatchInfo replace deviceName."
                        + " before=" + existingWatchInfo.getDeviceName()
                        + ", after=" + deviceName);
                existingWatchInfo.setDeviceName(deviceName);
            }
            return existingWatchInfo;
        }
    }

    public WatchSerialGetter getWatchSerialGetter() {
        return mWatchSerialGetter;
    }

    /**
     * Query the extension object flag.
     *
     * @return true is exits
     */
    public boolean hasExternalObject(String name) {

        return mExternalObjects.containsKey(name);
    }

    public boolean hasPairingPairedWatch() {
        // Reads the database on each call rather than mWatchInfoList, so unpaired entries in
        // memory never count; holding the lock keeps this from interleaving with a list rebuild.
        synchronized (mWatchInfoListLock) {
            CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
            List<WatchInfo> watchInfoList = dbHelper.getPairedWatchInfoList();

            return !watchInfoList.isEmpty();
        }
    }

    /**
     * Check is bluetooth adapter enabled.
     *
     * @return result
     */
    /* default */ boolean isBluetoothAdapterEnabled() {
        // A reset in progress counts as disabled here, so the foreground text and
        // getConnectedDeicesOnFW treat that phase as Bluetooth off.
        return isBluetoothAdapterEnabled(mBluetoothAdapter);
    }

    /**
     * Check is bluetooth adapter enabled.
     *
     * @param bluetoothAdapter Target BluetoothAdapter
     * @return result
     */
    /* default */ boolean isBluetoothAdapterEnabled(BluetoothAdapter bluetoothAdapter) {
        if (sBluetoothRebootState != BluetoothRebootState.NONE) {
            return false;
        }

        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * Check whether all paired watches are connected.
     *
     * @return result
     */
    /* default */ boolean isConnectedAllPairedWatch() {
        // Checks every paired watch in the database and returns true when there are none. Each
        // getConnectWatchClient call creates a client for a paired watch that has none.
        synchronized (mWatchInfoListLock) {
            CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
            List<WatchInfo> watchInfoList = dbHelper.getPairedWatchInfoList();

            for (WatchInfo watchInfo : watchInfoList) {
                ConnectWatchClient client = getConnectWatchClient(watchInfo.getDevice());
                if (client.getConnectionState() != ConnectWatchClient.ConnectionState.CONNECTED) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Checks if Auto-Connection is enabled.
     *
     * @return result
     */
    /* default */ boolean isEnabledAutoConnection() {

        // Has connecting device?
        for (ConnectWatchClient client : getConnectWatchClientList()) {
            // Any client in CONNECTING blocks auto connection whatever the time gate says.
            if (client.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTING) {
                return false;
            }
        }

        // mDisableAutoConnectionTime starts at 0, so auto connection is on from the start.
        // Example: setEnabledAutoConnection(true) at uptime 5000 stores 6000, and this returns
        // true only once uptime passes 6000; false stores Long.MAX_VALUE, which uptime never
        // exceeds.
        return (SystemClock.uptimeMillis() > mDisableAutoConnectionTime);
    }

    /**
     * Enable for data transfer on connect.
     *
     * @return result
     */
    public boolean isEnabledDataTransmitOnConnection() {
        return mIsEnabledDataTransmitOnConnection;
    }

    /**
     * Checks name of enabled device.
     *
     * @param deviceName device's name
     * @return result
     */
    /* default */
    boolean isEnabledDeviceName(String deviceName) {

        if (deviceName == null) return false;

        // The name is lowercased with the English locale, so the case mapping does not change with
        // the device language; each filter is then compared against the lowercased name as it
        // stands.
        String lowercaseName = deviceName.toLowerCase(Locale.ENGLISH);

        String[] nameFilterList = CasioLib.getInstance().getConfig().mEnableDeviceNameFilter;
        for (String nameFilter : nameFilterList) {
            // The first filter contained in the name decides: the name is accepted only if
            // DeviceType.getDeviceType recognises it, and later filters are not tried. Example: a
            // name that contains a filter but has an unknown type returns false and logs a
            // warning.
            if (lowercaseName.contains(nameFilter)) {

                CasioLibUtil.DeviceType deviceType = CasioLibUtil.DeviceType.getDeviceType(deviceName);
                if (deviceType == null) {
                    Log.w(Log.Tag.BLUETOOTH, "GattClientService isEnabledDeviceName()"
                            + " enable device name, but unsupported device type. name=" + deviceName);
                    return false;
                }
                return true;
            }
        }

        return false;
    }

    public boolean isEnabledWaitForConnection() {
        return mIsEnabledWaitForConnection;
    }

    /**
     * Notify that the activity and gps logs are received.
     *
     * @param device                              Targeted Device
     * @param activityMemData                     ActivityMemoryData
     * @param dailyFinishedActLogData             DailyFinishedActivityLog
     * @param finishedActLogData                  FinishedActivityLog
     * @param gpsFitnessDataexistenceNotification GPSFitnessDataExistenceNotification
     * @param gpsFitnessData                      GPSFitnessData
     */
    public void notifyActivityAndGpsLogReceived(BluetoothDevice device,
                                                byte[] activityMemData, byte[] dailyFinishedActLogData, byte[] finishedActLogData,
                                                byte[] gpsFitnessDataexistenceNotification, byte[] gpsFitnessData) {
        // The watch-data notifications iterate the concurrent listener set directly, without the
        // snapshot copy the extra-BLE notifications make, so a listener added or removed mid-loop
        // may or may not be visited.
        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onActivityAndGpsLogReceived(device,
                    activityMemData, dailyFinishedActLogData, finishedActLogData,
                    gpsFitnessDataexistenceNotification, gpsFitnessData);
        }
    }

    /**
     * Callback when Air-Data cannot updated.
     *
     * @param device Target watch's device
     * @param type   Target Type to upload
     * @param reason Cannot upload reason
     */
    public void notifyAirDataCannotUpdated(BluetoothDevice device, AirData.Type type, int reason) {
        // The air-data notifications follow the same pattern: each registered
        // AirDataUserInterfaceBase gets the call in the set's iteration order, on the caller's
        // thread.
        for (AirDataUserInterfaceBase user : mAirDataUserInterfaceSet) {
            user.onAirDataCannotUpdated(device, type, reason);
        }
    }

    /**
     * Callback for notifying the progress of updating Air-Data to the watch.
     *
     * @param device    Target watch's device
     * @param type      Target Type to upload
     * @param progress  Progress value
     * @param isSuccess Is complete upload
     */
    public void notifyAirDataProgressUpdated(BluetoothDevice device, AirData.Type type, int progress, boolean isSuccess) {
        for (AirDataUserInterfaceBase user : mAirDataUserInterfaceSet) {
            user.onAirDataProgressUpdated(device, type, progress, isSuccess);
        }
    }

    /**
     * Callback for user accepting or canceling Air-Data.
     *
     * @param device Target watch's device
     * @param type   Target Type to upload
     * @param ok     Is accepted to upload
     */
    public void notifyAirDataUpdateAskResult(BluetoothDevice device, AirData.Type type, boolean ok) {
        for (AirDataUserInterfaceBase user : mAirDataUserInterfaceSet) {
            user.onAirDataUpdateAskResult(device, type, ok);
        }
    }

    /**
     * Callback for asking update of Air-Data.
     *
     * @param device Target watch's device
     * @param type   Target Type to upload
     */
    public void notifyAirDataUpdateAsked(BluetoothDevice device, AirData.Type type) {
        for (AirDataUserInterfaceBase user : mAirDataUserInterfaceSet) {
            user.onAirDataUpdateAsked(device, type);
        }
    }

    /**
     * Callback for cancel request of Air-Data update.
     *
     * @param device Target watch's device
     * @param type   Target Type to upload
     */
    public void notifyAirDataUpdateCancelRequest(BluetoothDevice device, AirData.Type type) {
        for (AirDataUserInterfaceBase user : mAirDataUserInterfaceSet) {
            user.onAirDataUpdateCancelRequest(device, type);
        }
    }

    public void notifyAirDataUpdateCompleted(BluetoothDevice device, AirData.Type type, boolean isSuccess) {
        for (AirDataUserInterfaceBase user : mAirDataUserInterfaceSet) {
            user.onAirDataUpdateCompleted(device, type, isSuccess);
        }
    }

    public void notifyAirDataUpdateCompletedAll(BluetoothDevice device) {
        for (AirDataUserInterfaceBase user : mAirDataUserInterfaceSet) {
            user.onAirDataUpdateCompletedAll(device);
        }
    }

    /**
     * Notify that the log and point memory data are received.
     *
     * @param device         Watch device
     * @param data           Log data
     * @param pointMemoryMap Point memory data
     */
    public void notifyLogAndPointMemoryDataReceived(BluetoothDevice device,
                                                    List<WatchDataUserInterfaceBase.LogDataInfo> data, List<WatchDataUserInterfaceBase.PointMemoryDataInfo> pointMemoryMap) {
        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onLogAndPointMemoryDataReceived(device, data, pointMemoryMap);
        }
    }

    /**
     * Notify that the Log header data are received.
     *
     * @param device  Targeted Device
     * @param dataMap Log header data
     */
    public void notifyLogHeaderDataReceived(BluetoothDevice device, List<WatchDataUserInterfaceBase.LogHeaderDataInfo> dataMap) {
        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onLogHeaderDataReceived(device, dataMap);
        }
    }

    /**
     * Notify that the mission log is received.
     *
     * @param device             Targeted Device
     * @param missionLogContents Mission Log data
     */
    public void notifyMissionLogReceived(BluetoothDevice device, byte[] missionLogContents) {

        // Both parsers run once per listener on the raw mission-log bytes, so listeners receive
        // the command id and end time rather than the array.
        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onMissionLogReceived(device,
                    RemoteCasioWatchFeaturesService.getMissionLogCommandId(missionLogContents),
                    RemoteCasioWatchFeaturesService.getMissionLogEndDateAndTime(missionLogContents));
        }
    }

    /**
     * Callback Method for When change Timezone.
     *
     * @param event    Event type
     * @param cityInfo Selected City
     */
    public void notifyOnAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType event, CityInfo cityInfo) {
        // A snapshot of the extra-BLE listener set is taken first, so a listener that adds or
        // removes listeners during its callback does not change who is called in this round.
        List<IOnExtraBleEventListener> events = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
        for (IOnExtraBleEventListener listener : events) {
            listener.onAppTimeZoneChanged(event, cityInfo);
        }
    }

    /**
     * Callback method for fixed kinds of connection.
     *
     * @param device           Target Device
     * @param localDateAndTime Sent Time
     * @param connect          Target Connection type
     * @param ok               Result
     */
    void notifyOnFixedKindsOfConnection(BluetoothDevice device, Calendar localDateAndTime,
                                        int connect, boolean ok) {

        // Package-private: fixed-kind connection results reach listeners only through calls from
        // inside this package.
        List<IOnExtraBleEventListener> events = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
        for (IOnExtraBleEventListener listener : events) {
            listener.onFixedKindsOfConnection(device, localDateAndTime, connect, ok);
        }
    }

    /**
     * Callback when GTS update is completed.
     *
     * @param success Result
     */
    public void notifyOnGtsUpdated(boolean success) {
        List<IOnExtraBleEventListener> events = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
        for (IOnExtraBleEventListener listener : events) {
            listener.onGtsUpdated(success);
        }
    }

    /**
     * Callback of live check request.
     */
    /* default */
    void notifyOnLiveCheckRequest() {
        // Answers a live-check request in one of two ways, chosen by the save-received-watch-data
        // config flag.
        boolean useSaveReceivedWatchData = CasioLib.getInstance().getConfig().mSaveReceivedWatchData;
        Log.d(Log.Tag.OTHER, "GattClientService notifyOnLiveCheckRequest()"
                + " useSaveReceivedWatchData=" + useSaveReceivedWatchData);

        // With that flag on, every listener gets true at once, and the request itself is never
        // forwarded.
        if (useSaveReceivedWatchData) {
            // Respond immediately.
            List<IOnExtraBleEventListener> events = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
            for (IOnExtraBleEventListener listener : events) {
                listener.onSetLiveCheckResult(true);
            }

            return;
        }

        // Send live check result false on time-out.
        schedule("private/live_check_timeout", new Runnable() {
            // Otherwise a one-second timeout is armed before listeners are asked, so a request
            // nobody answers still produces false. Example: no answer within 1000 ms sends false;
            // an answer at 300 ms through notifyOnSetLiveCheckResult cancels the timeout, and
            // listeners see only that answer.
            @Override
            public void run() {
                notifyOnSetLiveCheckResult(false);
            }
        }, 1000);

        // Listeners are asked only after the timeout is scheduled, so even an immediate reply
        // finds a task to cancel.
        List<IOnExtraBleEventListener> events = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
        for (IOnExtraBleEventListener listener : events) {
            listener.onLiveCheckRequest();
        }
    }

    public void notifyOnNotificationChanged() {
        List<IOnExtraBleEventListener> events = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
        for (IOnExtraBleEventListener listener : events) {
            listener.onNotificationChanged();
        }
    }
    /**
     * Callback of Schedule Timer's update result.
     *
     * @param device  Target Device
     * @param success Result
     */
    public void notifyOnScheduleTimerScheduleUpdated(BluetoothDevice device, boolean success) {
        List<IOnExtraBleEventListener> events = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
        for (IOnExtraBleEventListener listener : events) {
            listener.onScheduleTimerScheduleUpdated(device, success);
        }
    }

    /**
     * Callback of Response Live check.
     *
     * @param success Result
     */
    public void notifyOnSetLiveCheckResult(boolean success) {
        // Called both by a real reply and by the live-check timeout with false.
        Log.d(Log.Tag.OTHER, "GattClientService notifyOnSetLiveCheckResult()"
                + " alive=" + success);

        // Cancelling first means a reply that comes before the timeout stops the later false
        // result; when the timeout itself calls this, cancelling its own key has no further
        // effect.
        cancel("private/live_check_timeout");

        List<IOnExtraBleEventListener> events = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
        for (IOnExtraBleEventListener listener : events) {
            listener.onSetLiveCheckResult(success);
        }
    }

    /**
     * Callback for Update Time connection Log table.
     *
     * @param device          Target Device
     * @param logTimes        Logs
     * @param maxLogTableSize Max table size
     * @param success         Result
     */
    public void notifyOnUpdateTimeConnectionLogHistory(BluetoothDevice device, List<Calendar> logTimes,
                                                       int maxLogTableSize, boolean success) {

        List<IOnExtraBleEventListener> events = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
        for (IOnExtraBleEventListener listener : events) {
            listener.onUpdateTimeConnectionLogHistory(device, logTimes, maxLogTableSize, success);
        }
    }

    /**
     * Callback method when the status of the RunModeLocationServer is changed.
     *
     * @param currentState State of RunModeLocationServer
     */
    public void notifyRunModeLocationServerStateUpdated(BluetoothDevice device, RunModeLocationServer.State currentState) {
        // Like the other watch-data relays, this makes no copy of the set.
        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onRunModeLocationServerStateUpdated(device, currentState);
        }
    }

    /**
     * Notify that running distance has been written.
     *
     * @param device  Target Device
     * @param success Result
     */
    public void notifyRunModeLocationServerWriteRunningDistance(BluetoothDevice device, boolean success) {
        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onRunModeLocationServerWriteRunningDistance(device, success);
        }
    }

    /**
     * Notify to select log header and transmit.
     *
     * @param device      Target Device
     * @param logHeadDate Target Log header date
     */
    public void notifySelectLogHeaderAndTransmit(BluetoothDevice device, List<Calendar> logHeadDate) {
        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onSelectLogHeaderAndTransmit(device, logHeadDate);
        }
    }

    /**
     * Notify that deletion of the watch data has completed.
     *
     * @param device           Target Device
     * @param dataType         Target Watch Data Type
     * @param isSuccess        Is complete deletion
     * @param cannotUserReason Reason
     */
    public void notifyWatchDataDeleteCompleted(BluetoothDevice device, WatchDataManager.WatchDataType dataType,
                                               boolean isSuccess, int cannotUserReason) {
        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onWatchDataDeleteCompleted(device, dataType, isSuccess, cannotUserReason);
        }
    }

    /**
     * Notify whether the user accepted or denied the data transmit.
     *
     * @param device   Target Device
     * @param dataType Target Watch Data Type
     * @param isAllow  Result
     */
    public void notifyWatchDataTransmitAskResult(BluetoothDevice device, WatchDataManager.WatchDataType dataType,
                                                 boolean isAllow) {
        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onWatchDataTransmitAskResult(device, dataType, isAllow);
        }
    }

    /**
     * Ask the user whether to update the data from the watch.
     *
     * @param device   Target Device
     * @param dataType Target Watch Data Type
     */
    public void notifyWatchDataTransmitAsked(BluetoothDevice device, WatchDataManager.WatchDataType dataType) {
        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onWatchDataTransmitAsked(device, dataType);
        }
    }

    /**
     * Notify cancel request of the data transmit.
     *
     * @param device   Target Device
     * @param dataType Target Watch Data Type
     */
    public void notifyWatchDataTransmitCancelRequest(BluetoothDevice device, WatchDataManager.WatchDataType dataType) {
        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onWatchDataTransmitCancelRequest(device, dataType);
        }
    }

    /**
     * Notifies that data collection from the watch has completed.
     *
     * @param device    Target Device
     * @param dataType  Target Watch Data Type
     * @param isSuccess Result
     * @param isCancel  User canceled.
     * @param count     Completed count
     * @param data      Completed Data
     */
    public void notifyWatchDataTransmitCompleted(BluetoothDevice device, WatchDataManager.WatchDataType dataType,
                                                 boolean isSuccess, boolean isCancel, int count, byte[] data) {
        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onWatchDataTransmitCompleted(device, dataType, isSuccess, isCancel, count, data);
        }
    }

    /**
     * Notify that the data to transmit does not exist.
     *
     * @param device   Target Device
     * @param dataType Target Watch Data Type
     */
    public void notifyWatchDataTransmitNoData(BluetoothDevice device, WatchDataManager.WatchDataType dataType) {
        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onWatchDataTransmitNoData(device, dataType);
        }
    }

    /**
     * Notify the progress of the data transmit.
     *
     * @param device   Target Device
     * @param dataType Target Watch Data Type
     * @param percent  Progress percent
     * @param isFinal  Is complete transfer
     */
    public void notifyWatchDataTransmitProgressUpdated(BluetoothDevice device, WatchDataManager.WatchDataType dataType,
                                                       int percent, boolean isFinal) {

        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onWatchDataTransmitProgressUpdated(device, dataType, percent, isFinal);
        }
    }

    /**
     * Notify the start of the data transmit.
     *
     * @param device   Target Device
     * @param dataType Target Watch Data Type
     */
    public void notifyWatchDataTransmitStarted(BluetoothDevice device, WatchDataManager.WatchDataType dataType) {

        for (WatchDataUserInterfaceBase watchDataBase : mWatchDataUserInterfaceSet) {
            watchDataBase.onWatchDataTransmitStarted(device, dataType);
        }
    }

    /**
     * The same block as onBootCompleted, gated by the airplane-mode utility check: every paired
     * watch enters the block set, the 48-hour timer is armed, and the scanner is reloaded.
     */
    public void onAirPlaneModeEnabled() {
        if (!CasioLibUtil.isNeedInvalidForConnectAutoAfterAirPlaneModeChanged()) {
            return;
        }

        List<WatchInfo> watchInfoList = getAndUpdateWatchInfoList();
        for (WatchInfo watchInfo : watchInfoList) {
            if (watchInfo.isPaired()) {
                mNotConnectedAfterBootCompletedDevices.add(watchInfo.getDevice());
            }
        }

        Log.d(Log.Tag.BLUETOOTH, "GattClientService onAirPlaneModeEnabled()"
                + " set not connected devices=" + mNotConnectedAfterBootCompletedDevices);

        // Unlike onBootCompleted, mIsBackgroundScanTimeout is not cleared when the set stays
        // empty; when the set has entries, scheduleStopServiceOnBackgroundScanTask clears it.
        if (!mNotConnectedAfterBootCompletedDevices.isEmpty()) {
            scheduleStopServiceOnBackgroundScanTask();
        }

        // With paired entries in the set, isEnableUseConnectAuto returns false, so the reload
        // picks ManualScanConnector.
        reloadScanConnector();
    }

    /**
     * Called on TURNING_OFF, and on OFF when the previous state was ON. All clients are
     * disconnected, closed and removed, so once the adapter returns, new clients are created on
     * demand.
     */
    private void onBluetoothStateOff() {
        // cancelNotification.
        CasioLibUtil.cancelNotifyMessage(this, 6);

        // Close connections.
        disconnectAll();

        // Disable scan worker.
        setEnabledScanConnector(false);

        // The notify also refreshes the foreground text, which now asks the user to activate
        // Bluetooth.
        notifyOnBluetoothStateChange(BluetoothAdapter.STATE_OFF);
    }

    /**
     * Called on every STATE_ON broadcast, the end of a reset included. Clients still in the list
     * are told first, then the watch list is refreshed from the database, listeners are told, and
     * scanning resumes.
     */
    private void onBluetoothStateOn() {
        synchronized (mConnectWatchClientListLock) {
            for (ConnectWatchClient client : mConnectWatchClientList) {
                client.onBluetoothStateEnabled();
            }
        }

        getAndUpdateWatchInfoList();

        notifyOnBluetoothStateChange(BluetoothAdapter.STATE_ON);

        // Uses the single-argument overload, so the reconnect list from the last
        // updateEnabledScanConnectorForCurrentConnection applies; it is recomputed at the next
        // connection state change.
        setEnabledScanConnector(true);
    }

    /**
     * Called by clients on each connection state change. Scanning is re-evaluated on every call,
     * but listeners are told, and a disconnected client is removed, only when sendMessageToUI is
     * true; the foreground notification is refreshed every time.
     */
    void onConnectionStateChange(BluetoothDevice bluetoothDevice, int commandResultStatus,
                                 ConnectWatchClient.ConnectionState connectState,
                                 boolean sendMessageToUI, int wfsBlefKindsOfConnection, boolean newWfsBlef,
                                 boolean canDisconnectMessage, String connectedMessage, boolean enableWaitForConnection) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService onConnectionStateChange"
                + " device=" + bluetoothDevice
                + ", connectState=" + connectState
                + ", kinds=" + wfsBlefKindsOfConnection
                + ", notify=" + sendMessageToUI);

        // With the connection-log config on, SD-card log capture starts on CONNECTING and stops on
        // any other reported state.
        if (CasioLib.getInstance().getConfig().mOutputSdcardConnectionLog && sendMessageToUI) {
            if (connectState == ConnectWatchClient.ConnectionState.CONNECTING) {
                Log.startSdcardOutput(this, "connect_");
            } else {
                Log.stopSdcardOutput(this);
            }
        }

        // Update scan mode.
        updateEnabledScanConnectorForCurrentConnection();

        if (sendMessageToUI) {
            IOnConnectionStateChangeListener.ConnectionStateChangeArgs args = new IOnConnectionStateChangeListener.ConnectionStateChangeArgs();
            args.mDevice = bluetoothDevice;
            args.mStatus = commandResultStatus;
            args.mConnectionState = connectState;
            args.mWfsBlefKindsOfConnection = wfsBlefKindsOfConnection;
            args.mIsNewConnect = newWfsBlef;
            args.mIsDisconnectedForUpdateWatchSoft = canDisconnectMessage;
            args.mConnectedMessage = connectedMessage;
            args.mWaitForConnection = enableWaitForConnection;

            // All listeners share one argument object, so a listener that changes a field changes
            // what later listeners see.
            List<IOnConnectionStateChangeListener> events = new ArrayList<IOnConnectionStateChangeListener>(mOnConnectionStateChangeListeners);
            for (IOnConnectionStateChangeListener listener : events) {
                listener.onConnectionStateChange(args);
            }

            // Remove on disconnected.
            if (connectState == ConnectWatchClient.ConnectionState.DISCONNECTED) {
                // Removal disconnects and closes the client and drops it from the list, so the
                // next getConnectWatchClient for this device builds a fresh one. A DISCONNECTED
                // report without sendMessageToUI keeps the client in the list.
                removeConnectWatchClient(bluetoothDevice);
            }
        }

        // Update foreground.
        updateStartForeground();
    }

    /**
     * Recreate the scan connector, keeping the current mode.
     */
    public void reloadScanConnector() {
        // Replaces the scanner, carrying over the old scanner's mode and reconnect list; on the
        // first call, from onCreate, the new scanner starts in STOP.
        Log.d(Log.Tag.BLUETOOTH, "called public scan api. reloadScanConnector()");

        ScanConnectorBase.Mode mode = ScanConnectorBase.Mode.STOP;
        List<BluetoothDevice> reconnectDeviceList = null;
        if (mScanConnector != null) {
            ScanConnectorBase.Mode currentMode = mScanConnector.getMode();
            reconnectDeviceList = mScanConnector.getReconnectDeviceList();
            // The old scanner is put into STOP before the new one is built, so it is stopped
            // before its replacement starts.
            mScanConnector.setMode(ScanConnectorBase.Mode.STOP, mEnableReconnectDeviceList);
            mode = currentMode;
        }

        // Auto-connect scanning needs both the preference and isEnableUseConnectAuto, which
        // returns false while paired devices sit in the boot/airplane block set and no timeout has
        // occurred; that call can also empty the set and cancel the timer.
        if (CasioLibPrefs.isUseAutoConnect(this) && isEnableUseConnectAuto()) {
            mScanConnector = new AutoScanConnector(this, mScanCallback, mCallScanConnectHandler, mGattCallbackOnAutoConnect);
        } else {
            mScanConnector = new ManualScanConnector(this, mScanCallback, mCallScanConnectHandler);
        }
        // The mode and list read from the old scanner are applied here, not the requested-mode
        // fields.
        mScanConnector.setMode(mode, reconnectDeviceList);
    }

    public void removeAirDataUserInterface(AirDataUserInterfaceBase airDataUserInterfaceBase) {
        mAirDataUserInterfaceSet.remove(airDataUserInterfaceBase);
    }

    public void removeExternalObject(String name) {
        if (mExternalObjects.containsKey(name)) {
            mExternalObjects.remove(name);
        }
    }

    /* default */
    void removeNotConnectedAfterBootCompletedDevice(BluetoothDevice device) {
        // Only a removal that empties the set acts: the notification flag is cleared, the
        // background notification and the 48-hour timer are cancelled, and the scanner is
        // reloaded, which can now pick AutoScanConnector. Removing an absent device, or one of
        // several, changes nothing else.
        if (mNotConnectedAfterBootCompletedDevices.remove(device)
                && mNotConnectedAfterBootCompletedDevices.isEmpty()) {
            mIsNeedCannotConnectBackgroundNotification = false;

            // Cancel background time-out notification.
            CasioLibUtil.cancelNotifyMessage(this, 6);

            // Cancel background time-out schedule.
            cancel("private/background_scan_timeout");

            reloadScanConnector();
        }
    }

    public void removeOnConnectionStateChangeListener(IOnConnectionStateChangeListener listener) {
        mOnConnectionStateChangeListeners.remove(listener);
    }

    public void removeOnExtraBleEventListener(IOnExtraBleEventListener listener) {
        mOnExtraBleEventListeners.remove(listener);
    }

    public void removeServiceLifecycleCallbacks(IServiceLifecycleCallbacks listener) {
        mLifecycleCallbacksSet.remove(listener);
    }

    public void removeWatchDataUserInterface(WatchDataUserInterfaceBase watchDataBase) {
        mWatchDataUserInterfaceSet.remove(watchDataBase);
    }

    /**
     * Request to turn bluetooth off and on again.
     */
    public void requestResetBluetooth() {
        // Resets the adapter. Trace: ON, then POSTING, then after 500 ms disable() returns true,
        // then REBOOTING, then the OFF broadcast schedules enable 5 s later, then ON sets NONE.
        int state = mBluetoothAdapter.getState();
        Log.d(Log.Tag.BLUETOOTH, "post requestResetBluetooth() state=" + state);

        // Only an adapter in STATE_ON is reset; any other state leaves sBluetoothRebootState
        // untouched.
        if (state != BluetoothAdapter.STATE_ON) {
            Log.d(Log.Tag.BLUETOOTH, "cancel requestResetBluetooth state=" + state);
            return;
        }

        // From here on, isBluetoothEnabled reports true, even while the adapter is going down.
        sBluetoothRebootState = BluetoothRebootState.POSTING;
        schedule("private/reboot_bt", new Runnable() {
            @Override
            public void run() {
                // Skipped when a TURNING_OFF or STATE_OFF broadcast set the state back to NONE
                // during the delay.
                if (sBluetoothRebootState == BluetoothRebootState.POSTING) {
                    int currentState = mBluetoothAdapter.getState();
                    boolean changed = false;
                    // If the state is no longer STATE_ON, disable is not called and changed stays
                    // false.
                    if (currentState == BluetoothAdapter.STATE_ON) {
                        changed = mBluetoothAdapter.disable();
                    }

                    // Example: disable() returning false sets the state back to NONE, and
                    // listeners still receive STATE_OFF through the notify below.
                    sBluetoothRebootState = changed ? BluetoothRebootState.REBOOTING : BluetoothRebootState.NONE;
                    if (!changed) {
                        notifyOnBluetoothStateChange(BluetoothAdapter.STATE_OFF);
                    }

                    Log.d(Log.Tag.OTHER, "requestResetBluetooth state=" + currentState + ", changed=" + changed);
                }
            }
        }, REBOOT_BLUETOOTH_DELAY);
    }

    public void requestUpdateTimeCorrectInfoForDemoMode() {
        mGTSClock.requestUpdateTimeCorrectInfoForDemoMode();
    }

    /**
     * Restart scan if needed.
     */
    void restartScanIfNeeded() {
        Log.d(Log.Tag.BLUETOOTH, "called private scan api. restartScanIfNeeded()");

        // Delegates to the current scan connector, which applies its own restart rules.
        mScanConnector.restartScanIfNeeded();
    }

    /**
     * Save the watch info to the DB.
     *
     * @param watchInfo Target WatchInfo
     */
    public void saveWatchInfo(WatchInfo watchInfo) {
        // Saves a watch to the database: it first gives an unpaired watch a unique display name,
        // then inserts or updates its row, then rebuilds the in-memory list so that the list
        // includes the saved row.
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();

        // Naming runs before the write so the stored row already carries the unique name; a watch
        // already marked paired keeps its name.
        updateWatchInfoName(watchInfo);

        // Update DB.
        dbHelper.insertOrUpdatePairedWatchInfo(watchInfo);

        // If the passed object was already in the list, the rebuild keeps it there, because old
        // objects take the place of fresh DB copies.
        getAndUpdateWatchInfoList();
    }

    /**
     * Set AutoConnection enabled.
     *
     * @param enable true is running AutoConnection.
     */
    public void setEnabledAutoConnection(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "setEnabledAutoConnection enable=" + enable);
        // true re-enables auto connection after a one-second grace on the uptime clock, which does
        // not jump with wall-clock changes; false blocks it until the next call with true.
        mDisableAutoConnectionTime = (enable) ? (SystemClock.uptimeMillis() + 1000) : Long.MAX_VALUE;
    }

    public void setEnabledDataTransmitOnConnection(boolean enabled) {
        mIsEnabledDataTransmitOnConnection = enabled;
    }

    /**
     * Set enabled wait for connection.
     */
    public void setEnabledWaitForConnection(boolean enabled) {
        Log.d(Log.Tag.BLUETOOTH, "setEnabledWaitForConnection enabled=" + enabled);
        mIsEnabledWaitForConnection = enabled;
    }

    public void setGlobalTimeSyncEnabled(boolean enable) {
        mGTSClock.setGlobalTimeSyncEnabled(enable);
    }

    public void setGlobalTimeSyncTestEnabled(boolean enable) {
        mGTSClock.setGlobalTimeSyncTestEnabled(enable);
    }

    public void setScanConnectorMode(ScanConnectorBase.Mode mode) {
        // External scan request: always stored, but applied now only while scanning is internally
        // enabled, and then with the internal reconnect list; otherwise the next internal enable
        // applies it.
        Log.d(Log.Tag.BLUETOOTH, "called public scan api. setScanConnectorMode()"
                + " mode=" + mode
                + ", enabledInternal=" + mEnabledScanConnectorOnInternal
                + ", enableReconnectDeviceList=" + mEnableReconnectDeviceList);

        mRequestingScanConnectorMode = mode;
        // Clears any single-device request, so the stored mode now goes with the computed
        // reconnect list.
        mRequestingScanConnectorReconnectDevice = null;

        if (mEnabledScanConnectorOnInternal) {
            mScanConnector.setMode(mRequestingScanConnectorMode, mEnableReconnectDeviceList);
        }
    }

    public void setScanConnectorReconnectMode(BluetoothDevice device) {
        // Requests RECONNECT towards one device; while this is stored, every internal enable scans
        // for this device alone instead of the computed list, until setScanConnectorMode clears
        // it.
        Log.d(Log.Tag.BLUETOOTH, "called public scan api. setScanConnectorReconnectMode()"
                + " device=" + device
                + ", enabledInternal=" + mEnabledScanConnectorOnInternal
                + ", enableReconnectDeviceList=" + mEnableReconnectDeviceList);

        mRequestingScanConnectorMode = ScanConnectorBase.Mode.RECONNECT;
        mRequestingScanConnectorReconnectDevice = device;

        if (mEnabledScanConnectorOnInternal) {
            List<BluetoothDevice> deviceList = new ArrayList<>();
            deviceList.add(device);
            mScanConnector.setMode(mRequestingScanConnectorMode, deviceList);
        }
    }

    public void setWaitForConnectionResult(BluetoothDevice device, boolean connected) {
        // Answers a pending wait-for-connection decision. A null device, or a client not in
        // CONNECTING, is ignored; true lets the client continue, false disconnects it through
        // disconnectCompatible.
        Log.d(Log.Tag.BLUETOOTH, "setWaitForConnectionResult"
                + " device=" + device
                + ", connect=" + connected);

        if (device == null) {
            return;
        }

        ConnectWatchClient client = getConnectWatchClient(device);
        // The lookup creates a client if the device had none.
        if (client.getConnectionState() != ConnectWatchClient.ConnectionState.CONNECTING) {
            return;
        }

        if (connected) {
            client.setWaitForConnectionResult();

        } else {
            client.disconnectCompatible();
        }
    }

    /**
     * Gives the watch an order one above the highest order of any other watch, or 0 when no other
     * order is 0 or more, then saves it if paired and recomputes scanning, since the top-order
     * device steers the reconnect rules. Example: others at 0, 2 and 1 give 3; others all at -1
     * give 0.
     */
    public void setWatchInfoConnectedOrderToLatest(WatchInfo watchInfo) {
        // Set connected order to the latest order.

        synchronized (mWatchInfoListLock) {
            int order = 0;
            for (WatchInfo info : mWatchInfoList) {
                if (!info.equals(watchInfo) && order <= info.getConnectedOrder()) {
                    order = info.getConnectedOrder() + 1;
                }
            }

            watchInfo.setConnectedOrder(order);
        }

        // updateWatchInfo writes only a paired watch to the database.
        updateWatchInfo(watchInfo);
        updateEnabledScanConnectorForCurrentConnection();
    }

    /* default */
    void showOverlay() {
        // Posted to mServiceHandler, like closeOverlay.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                CasioLib.getInstance().showOverlay();
            }
        });
    }

    /**
     * Update the scan connector for the current connections.
     */
    public void updateEnabledScanConnectorForCurrentConnection() {
        // Recomputes whether and how the scanner runs. Any CONNECTING client stops it; with the
        // multi-connection restriction off it runs with a null reconnect list; otherwise it runs
        // with a list of paired, unconnected watches allowed to reconnect, and may schedule a
        // re-run for when an always-connect watch next becomes due.
        boolean isRestrictMultiConnection = CasioLibPrefs.isRestrictMultiConnection(this);
        boolean hasConnectingModel = false;
        boolean hasConnectedPartTimeModel = false;
        // Only non-DISCONNECTED clients are checked; a part-time model counts only when CONNECTED.
        for (ConnectWatchClient watchClient : getConnectWatchClientList()) {
            if (watchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTING) {
                hasConnectingModel = true;
            }

            if (watchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                CasioLibUtil.DeviceType deviceType = watchClient.getDeviceType();
                if (!deviceType.isPartTimeLinkAndAlwaysConnect()) {
                    hasConnectedPartTimeModel = true;
                }
            }
        }

        Log.d(Log.Tag.BLUETOOTH, "GattClientService updateEnabledScanConnectorForCurrentConnection()"
                + " isRestrictMultiConnection=" + isRestrictMultiConnection
                + ", hasConnectingModel=" + hasConnectingModel
                + ", hasConnectedPartTimeModel=" + hasConnectedPartTimeModel);

        // Any earlier re-run timer is dropped, so after this pass only a timer rescheduled below
        // can remain.
        cancel("private/reset_update_enabled_scan_connector");

        // Scanning stays off until the connecting client reports again, which calls this method
        // anew through onConnectionStateChange.
        if (hasConnectingModel) {
            // Connecting model already.
            setEnabledScanConnector(false);

        } else if (!isRestrictMultiConnection) {
            setEnabledScanConnector(true, null);

        } else {
            // The top device is read once, before the loop, from a rebuilt watch list.
            BluetoothDevice topConnectedOrderDevice = getTopConnectedOrderDevice();

            List<BluetoothDevice> enableReconnectDeviceList = new ArrayList<>();

            long needResetAutoConnectionMilliSec = -1;
            for (WatchInfo watchInfo : getAndUpdateWatchInfoList()) {
                BluetoothDevice device = watchInfo.getDevice();

                // Exclude peripherals which are already connected.
                if (watchInfo.isPaired() && !isConnected(device)) {
                    boolean isAlwaysConnectModel
                            = watchInfo.getDeviceType().isPartTimeLinkAndAlwaysConnect();
                    boolean isOver24HourFromLastTimeUpdated = isOver24HourFromLastTimeUpdated(watchInfo);

                    Log.d(Log.Tag.OTHER, "updateEnabledScanConnectorForCurrentConnection()"
                            + " isAlwaysConnectModel=" + isAlwaysConnectModel
                            + ", isOver24HourFromLastTimeUpdated="
                            + isOver24HourFromLastTimeUpdated
                            + ", topConnectedOrderDevice=" + topConnectedOrderDevice);

                    // Skip rule for a paired, unconnected watch that is not the top-order device:
                    // an always-connect watch is skipped while its last time-set is under 24 hours
                    // old, and a part-time watch is skipped while another part-time watch is
                    // connected. The top device always passes. Example: a non-top always-connect
                    // watch last set 20 h ago is skipped and a re-run is scheduled about 4 h
                    // later; at 25 h it is listed.
                    if (!device.equals(topConnectedOrderDevice)
                            && (!isAlwaysConnectModel || !isOver24HourFromLastTimeUpdated)
                            && (isAlwaysConnectModel || hasConnectedPartTimeModel)) {
                        // Skipped always-connect watches feed the earliest re-run time; skipped
                        // part-time watches get no timer, and the next connection state change
                        // re-runs this method.
                        if (isAlwaysConnectModel) {
                            needResetAutoConnectionMilliSec
                                    = resetUpdateEnabledScanConnectorForCurrentConnectionTask(
                                    watchInfo, needResetAutoConnectionMilliSec);
                        }
                        continue;
                    }

                    // Reached by the top device, by always-connect watches due for a time update,
                    // and by part-time watches while no part-time watch is connected.
                    enableReconnectDeviceList.add(device);
                }
            }

            // The list is stored as the internal reconnect list, and later single-argument enables
            // reuse it.
            setEnabledScanConnector(true, enableReconnectDeviceList);
        }
    }

    void updateOverlayCloseTime() {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                CasioLib.getInstance().updateOverlayCloseTime();
            }
        });
    }

    public void updateWatchInfo(WatchInfo watchInfo) {

        // Changes to unpaired watches stay in memory only.
        if (watchInfo.isPaired()) {
            saveWatchInfo(watchInfo);
        }
    }

    /**
     * Records a connection: sets the connected time from the corrected clock and, for kinds other
     * than 3, -3 and -1, renumbers the connected orders before saving. It holds the watch-list
     * lock, which saveWatchInfo's rebuild takes again; Java monitors are reentrant, so that does
     * not block.
     */
    void updateWatchInfoConnectedTime(WatchInfo watchInfo, int connectionKind) {
        synchronized (mWatchInfoListLock) {
            watchInfo.setConnectedTime(
                    TimeCorrectInfo.getInstance().currentTimeMillis());

            if (connectionKind != 0x03
                    && connectionKind != -0x03
                    && connectionKind != -1
            ) {
                // This watch gets one more than the highest order of any other listed watch.
                int order = 0;

                for (WatchInfo info : mWatchInfoList) {
                    if (!info.equals(watchInfo) && order <= info.getConnectedOrder()) {
                        order = info.getConnectedOrder() + 1;
                    }
                }

                watchInfo.setConnectedOrder(order);

                // Sort other all connected watch.
                List<WatchInfo> otherConnectedWatchInfoList = new ArrayList<>();
                // Other watches that are CONNECTED right now get the orders just above it, in
                // their previous relative order. Example: this watch A, connected B at 5 and C at
                // 2, and D at 7 not connected: A gets 8, then C gets 9 and B gets 10, each saved
                // if paired.
                for (ConnectWatchClient client : getConnectWatchClientList()) {
                    if (client.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED
                            && !client.getDevice().equals(watchInfo.getDevice())) {
                        otherConnectedWatchInfoList.add(getWatchInfo(client.getDevice()));
                    }
                }
                Collections.sort(otherConnectedWatchInfoList, new Comparator<WatchInfo>() {
                    @Override
                    public int compare(WatchInfo lhs, WatchInfo rhs) {
                        // The subtraction compare sorts in ascending connected order.
                        return lhs.getConnectedOrder() - rhs.getConnectedOrder();
                    }
                });

                for (int i = 0; i < otherConnectedWatchInfoList.size(); ++i) {
                    WatchInfo info = otherConnectedWatchInfoList.get(i);
                    info.setConnectedOrder(order + 1 + i);

                    // Update DB.
                    updateWatchInfo(info);
                }
            }

            // Saved in both branches, so the connected time is stored even for kinds 3, -3 and -1.
            updateWatchInfo(watchInfo);
        }
    }

    /**
     * Check whether the device is connected or connecting.
     *
     * @return result
     */
    private boolean isConnected(BluetoothDevice device) {
        // True for any client state except DISCONNECTED, connecting included; false when the
        // device has no client.
        synchronized (mConnectWatchClientListLock) {
            for (ConnectWatchClient client : mConnectWatchClientList) {
                if (client.getDevice().equals(device)) {
                    return (client.getConnectionState() != ConnectWatchClient.ConnectionState.DISCONNECTED)
                            ? true : false;
                }
            }

            return false;
        }
    }

    /**
     * Check whether auto connect can be used.
     *
     * @return result
     */
    private boolean isEnableUseConnectAuto() {
        // Decides whether auto-connect scanning may be used. It returns true after the background
        // timeout or when the block set is empty; otherwise it prunes unpaired devices from the
        // set, and if that empties it, clears the notification state and timer and returns true.
        Log.d(Log.Tag.BLUETOOTH, "CasioLibBluetoothGattCallback isEnableUseConnectAuto()"
                + " isBackgroundScanTimeout=" + mIsBackgroundScanTimeout
                + ", not connected devices=" + mNotConnectedAfterBootCompletedDevices);

        if (mIsBackgroundScanTimeout) {
            return true;
        }

        if (mNotConnectedAfterBootCompletedDevices.isEmpty()) {
            return true;
        }

        // Remove non pair device.
        for (Iterator<BluetoothDevice> iterator = mNotConnectedAfterBootCompletedDevices.iterator(); iterator.hasNext(); ) {
            // The lookup adds a WatchInfo for any device not in the list.
            if (!getWatchInfo(iterator.next()).isPaired()) {
                iterator.remove();
            }
        }
        // The same clean-up as removeNotConnectedAfterBootCompletedDevice, except that no reload
        // happens here; reloadScanConnector, one of the callers, is already choosing a scanner.
        if (mNotConnectedAfterBootCompletedDevices.isEmpty()) {
            mIsNeedCannotConnectBackgroundNotification = false;

            // Cancel background time-out notification.
            CasioLibUtil.cancelNotifyMessage(this, 6);

            // Cancel background time-out schedule.
            cancel("private/background_scan_timeout");

            return true;
        }

        Log.d(Log.Tag.BLUETOOTH, "GattClientService isEnableUseConnectAuto() return false."
                + " not connected devices=" + mNotConnectedAfterBootCompletedDevices);

        // Example: one paired watch still in the set keeps auto connect off until that watch is
        // removed or the 48-hour timer fires.
        return false;
    }

    /**
     * Check whether 24 hours have passed since the last time update of the watch.
     *
     * @return result
     */
    private static boolean isOver24HourFromLastTimeUpdated(WatchInfo watchInfo) {
        // Uses the corrected clock from TimeCorrectInfo and the watch's latest set-time value.
        // Example: last set 25 hours ago gives true, 23 hours gives false, and exactly 24 hours
        // gives true.
        TimeCorrectInfo correctInfo = TimeCorrectInfo.getInstance();
        long currentMillis = correctInfo.currentTimeMillis();

        long watchLastTimeUpdatedMillis = watchInfo.getTime(
                WatchInfo.TimeDataType.SET_TIME_LATEST);
        return (ALWAYS_CONNECT_MODEL_AUTO_TIME_CONNECT_INTERVAL
                <= (currentMillis - watchLastTimeUpdatedMillis));
    }

    /**
     * Notifies that the Bluetooth state has changed.
     *
     * @param state BluetoothAdapter state
     */
    private void notifyOnBluetoothStateChange(int state) {
        // Listeners get the raw BluetoothAdapter state constant; the foreground text is refreshed
        // afterwards.
        List<IOnConnectionStateChangeListener> events = new ArrayList<IOnConnectionStateChangeListener>(mOnConnectionStateChangeListeners);
        for (IOnConnectionStateChangeListener listener : events) {
            listener.onBluetoothStateChange(state);
        }

        updateStartForeground();
    }

    /**
     * Callback when the state of change of the advertise.
     *
     * @param watchInfo WatchInfo
     */
    private void notifyOnChangedAdvertiseState(WatchInfo watchInfo) {
        List<IOnConnectionStateChangeListener> events = new ArrayList<IOnConnectionStateChangeListener>(mOnConnectionStateChangeListeners);
        for (IOnConnectionStateChangeListener listener : events) {
            listener.onChangedAdvertiseState(watchInfo);
        }
    }

    /**
     * Notify onServiceDestroy of IServiceLifecycleCallbacks.
     */
    private void notifyOnServiceDestroyLifecycleCallbacks() {
        // Iterates the concurrent callback set directly and passes this service to each callback.
        for (IServiceLifecycleCallbacks callbacks : mLifecycleCallbacksSet) {
            callbacks.onServiceDestroy(this);
        }
    }

    /**
     * Disconnect all watch client connection.
     */
    private void disconnectAll() {
        // Each client is disconnected and then closed; listeners are not called per client here,
        // and get only the STATE_OFF notice sent from onBluetoothStateOff.
        synchronized (mConnectWatchClientListLock) {
            for (ConnectWatchClient connectWatchClient : mConnectWatchClientList) {
                connectWatchClient.disconnect();
                connectWatchClient.close();
            }

            // After the list is emptied, later lookups build new clients.
            mConnectWatchClientList.clear();
        }
    }

    /**
     * Cancel cleanup collection log.
     */
    private void cancelCleanupCollectionLog() {
        cancel("private/cleanup_collection_log");
    }

    /**
     * Schedule cleanup collection log.
     */
    private void scheduleCleanupCollectionLog() {
        // Cancelling first keeps a single cleanup schedule even if this runs more than once.
        cancel("private/cleanup_collection_log");
        schedule("private/cleanup_collection_log", new Runnable() {
            @Override
            public void run() {
                WatchConnectionCollectLogSenderService.startActionCleanup(GattClientService.this);
            }
        }, CLEANUP_COLLECTION_LOG_DELAY, CLEANUP_COLLECTION_LOG_PERIOD);
    }

    /**
     * Schedule background time-out timer.
     */
    private void scheduleStopServiceOnBackgroundScanTask() {
        // Arms the block-set timer. The timeout flag is cleared so that auto connect stays off
        // while the set holds devices.
        mIsBackgroundScanTimeout = false;

        boolean isNeedCannotConnectBackgroundNotificationImmediately
                = CasioLibUtil.isNeedCannotConnectBackgroundNotificationImmediately();
        // On platforms that need the notice at once, the flag is set now; elsewhere it is cleared
        // and the notification removed, and the timer sets the flag later.
        if (isNeedCannotConnectBackgroundNotificationImmediately) {
            mIsNeedCannotConnectBackgroundNotification = true;

            isBluetoothAdapterEnabled();

        } else {
            mIsNeedCannotConnectBackgroundNotification = false;

            // Cancel background time-out notification.
            CasioLibUtil.cancelNotifyMessage(this, 6);
        }

        // Only one timer runs at a time, so repeated boot or airplane events do not push the
        // 48-hour deadline later.
        if (!hasTask("private/background_scan_timeout")) {
            schedule("private/background_scan_timeout", new Runnable() {
                @Override
                public void run() {
                    // When the timer fires, isEnableUseConnectAuto first prunes unpaired devices
                    // and may already clear the block; the timeout applies only if paired devices
                    // remain.
                    boolean isEnableUseConnectAuto = isEnableUseConnectAuto();
                    boolean isForeground
                            = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();

                    Log.d(Log.Tag.BLUETOOTH, "CasioLibBluetoothGattCallback scheduleStopServiceOnBackgroundScanTask() run()"
                            + " isEnableUseConnectAuto=" + isEnableUseConnectAuto
                            + ", isForeground=" + isForeground);

                    // Setting the timeout flag makes the next isEnableUseConnectAuto return true,
                    // so the reload below creates AutoScanConnector when the auto-connect
                    // preference is on.
                    if (!isEnableUseConnectAuto) {
                        mIsBackgroundScanTimeout = true;

                        // Captured from the outer method: the flag is set here only when it was
                        // not already set at arming time.
                        if (!isNeedCannotConnectBackgroundNotificationImmediately) {
                            mIsNeedCannotConnectBackgroundNotification = true;

                            isBluetoothAdapterEnabled();
                        }

                        // Reload scan connector for manual scan.
                        reloadScanConnector();
                    }
                }
            }, BACKGROUND_SCAN_TIMEOUT);
        }
    }

    /**
     * Keeps the current reconnect list; used for plain on/off switching such as in connect, on
     * Bluetooth off and in onDestroy.
     */
    private void setEnabledScanConnector(boolean enable) {
        setEnabledScanConnector(enable, mEnableReconnectDeviceList);
    }

    /**
     * Set enabled scan connector.
     */
    private void setEnabledScanConnector(
            boolean enable, List<BluetoothDevice> enableReconnectDeviceList) {
        // Stores the internal switch and list, then applies the effective mode. When enabled, it
        // uses the requested mode, aimed at the single requested device if one is stored and
        // otherwise at the given list; when disabled, it uses STOP, still handing over the list.
        Log.d(Log.Tag.BLUETOOTH, "called private scan api. setEnabledScanConnector()"
                + " requestingMode=" + mRequestingScanConnectorMode
                + ", requestingDevice=" + mRequestingScanConnectorReconnectDevice
                + ", enable=" + enable
                + ", enableReconnectDeviceList=" + enableReconnectDeviceList);

        mEnabledScanConnectorOnInternal = enable;
        mEnableReconnectDeviceList = enableReconnectDeviceList;

        if (mEnabledScanConnectorOnInternal) {
            // The single device overrides the list, but the list stays stored for when that
            // request is cleared.
            if (mRequestingScanConnectorReconnectDevice != null) {
                List<BluetoothDevice> deviceList = new ArrayList<>();
                deviceList.add(mRequestingScanConnectorReconnectDevice);
                mScanConnector.setMode(mRequestingScanConnectorMode, deviceList);

            } else {
                mScanConnector.setMode(mRequestingScanConnectorMode, mEnableReconnectDeviceList);
            }

        } else {
            mScanConnector.setMode(
                    ScanConnectorBase.Mode.STOP, mEnableReconnectDeviceList);
        }
    }

    private void stopService() {
        Log.d(Log.Tag.BLUETOOTH, "stopService() GattClientService");

        Intent serviceIntent = new Intent(GattClientService.this,
                GattClientService.class);
        GattClientService.this.stopService(serviceIntent);
    }

    /**
     * Is limited watch name format to show.
     *
     * @param deviceType DeviceType
     * @param srcName    Device's name
     * @return limited name to show
     */
    private String updateLimitedWatchName(CasioLibUtil.DeviceType deviceType, String srcName) {
        // Builds a unique display name for a model with length-limited names. The first candidate
        // is the full name, not truncated; later candidates are the truncated name plus "_2" up to
        // "_9", each checked against the names of paired watches.
        if (srcName == null) return null;

        // Reset limited name if need limit show watch name.
        int maxLength = CasioLibUtil.getLimitedWatchNameLength(deviceType) - 2;
        String limitedName;
        // maxLength leaves two characters for the suffix. Example: a limit of 10 gives 8, so
        // "ABCDEFGHIJ" is cut to "ABCDEFGH" and the second candidate is "ABCDEFGH_2".
        if (srcName.length() <= maxLength) {
            limitedName = srcName;
        } else {
            limitedName = srcName.substring(0, maxLength);
        }


        synchronized (mWatchInfoListLock) {
            for (int i = 1; i < 10; ++i) {
                String newName;
                if (i == 1) {
                    newName = srcName;
                } else {
                    newName = limitedName + "_" + i;
                }

                // Check duplicate.
                boolean unique = true;
                // Candidate "_9" is accepted without a duplicate check, so the loop returns by
                // then at the latest.
                if (i < 9) {
                    for (WatchInfo otherWatchInfo : mWatchInfoList) {
                        if (otherWatchInfo.isPaired()
                                && newName.equals(otherWatchInfo.getName())) {
                            unique = false;
                            break;
                        }
                    }
                }
                if (unique) {
                    return newName;
                }
            }

            return srcName;
        }
    }

    /**
     * Update the foreground notification.
     */
    private void updateStartForeground() {
        // Chooses the foreground notification text from the adapter, connection and location
        // state, and starts the foreground service with it.
        boolean isNeedStartForegroundService = CasioLibUtil.isNeedStartForegroundService();

        // When the platform does not require a foreground service: with background connection
        // disabled in config, nothing changes; with no paired watch in the database, the service
        // leaves the foreground and its notification is removed.
        if (!isNeedStartForegroundService) {
            if (!CasioLib.getInstance().getConfig().mEnableBackgroundConnection) {
                return;
            }
            if (!hasPairingPairedWatch()) {
                stopForeground(true);
                return;
            }
        }

        int textID = 0;
        // Text priority: Bluetooth off or resetting first, then CONNECTED, then CONNECTING, then
        // waiting or activate-location.
        if (!isBluetoothAdapterEnabled()) {
            textID = R.string.lib_please_activate_bluetooth;

        } else {
            ConnectWatchClient.ConnectionState connectionState = getConnectionState();
            if (connectionState == ConnectWatchClient.ConnectionState.CONNECTED) {
                textID = R.string.lib_connected;
            } else if (connectionState == ConnectWatchClient.ConnectionState.CONNECTING) {
                textID = R.string.lib_connecting;
            } else {
                // The waiting text shows when scanning does not need location, when the settings
                // observer does not exist yet, or when location is on; only a location setting
                // known to be off shows the activate-location text.
                if ((!CasioLibUtil.isNeedLocationSettingsForScan()) ||
                        (mLocationSettings == null || mLocationSettings.isEnabled())) {
                    textID = R.string.lib_waiting_for_connection;

                } else {
                    textID = R.string.lib_please_activate_location;
                }

            }
        }

        String text = getString(textID);

        Log.d(Log.Tag.OTHER, "startForeground: " + getClass().getName());
        // This runs after each state change, so the foreground text follows the latest state.
        CasioLibUtil.startForeground(this, text, false);
    }

    /**
     * Update WatchInfo name.
     *
     * @param watchInfo Target WatchInfo.
     */
    private void updateWatchInfoName(WatchInfo watchInfo) {
        // Only unpaired watches of a known device type are renamed; paired ones keep their names.
        synchronized (mWatchInfoListLock) {
            String srcName = watchInfo.getDeviceName();

            CasioLibUtil.DeviceType deviceType = CasioLibUtil.DeviceType.getDeviceType(srcName);
            if (watchInfo.isPaired() || deviceType == null) {
                return;
            }

            // Update name to unique name.
            if (!deviceType.isLimitedWatchName()) {
                String newName = null;
                // Tries the device name, then "(2)", "(3)" and so on until no paired watch uses
                // it; the loop ends because the list is finite. Example: with paired names "W" and
                // "W(2)", a new "W" becomes "W(3)".
                for (int i = 1; ; ++i) {
                    if (i == 1) {
                        newName = srcName;
                    } else {
                        newName = srcName + "(" + i + ")";
                    }

                    // Check duplicate.
                    boolean unique = true;
                    for (WatchInfo otherWatchInfo : mWatchInfoList) {
                        if (otherWatchInfo.isPaired()
                                && newName.equals(otherWatchInfo.getName())) {
                            unique = false;
                            break;
                        }
                    }
                    if (unique) {
                        break;
                    }
                }

                watchInfo.setName(newName);

            } else {
                // The limited-name path starts from getName, not from getDeviceName as the branch
                // above does.
                watchInfo.setName(updateLimitedWatchName(deviceType, watchInfo.getName()));
            }
        }
    }

    /**
     * Remove the client of the device.
     *
     * @param device Disconnected device's info
     */
    private void removeConnectWatchClient(BluetoothDevice device) {
        // Disconnects, closes and removes the device's client; a device without a client is
        // ignored.
        synchronized (mConnectWatchClientListLock) {

            ConnectWatchClient targetClient = null;
            for (ConnectWatchClient client : mConnectWatchClientList) {
                if (client.getDevice().equals(device)) {
                    targetClient = client;
                    break;
                }
            }

            if (targetClient != null) {
                targetClient.disconnect();
                targetClient.close();

                mConnectWatchClientList.remove(targetClient);
            }
        }
    }

    /**
     * Schedule the update of the scan connector for the next time update of the watch.
     *
     * @return time until the reset
     */
    private long resetUpdateEnabledScanConnectorForCurrentConnectionTask(
            WatchInfo watchInfo, long needResetAutoConnectionMilliSec) {
        // Computes how long until this always-connect watch reaches 24 hours since its last
        // time-set, and keeps the earliest such time across the caller's loop. Example: last set
        // 20 h ago gives 4 h; if the earlier minimum was 6 h, the timer is rescheduled for 4 h
        // plus 10 s and 4 h is returned.
        long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();

        long watchLastTimeUpdatedMillis = watchInfo.getTime(
                WatchInfo.TimeDataType.SET_TIME_LATEST);

        long watchNeedResetAutoConnectionMilliSec
                = ALWAYS_CONNECT_MODEL_AUTO_TIME_CONNECT_INTERVAL
                - (currentTimeMillis - watchLastTimeUpdatedMillis);


        Log.d(Log.Tag.BLUETOOTH, "GattClientService resetUpdateEnabledScanConnectorForCurrentConnectionTask()"
                + " resetTime=" + needResetAutoConnectionMilliSec
                + ", " + watchNeedResetAutoConnectionMilliSec);

        // Only a positive remainder schedules anything.
        if (0 < watchNeedResetAutoConnectionMilliSec) {
            // The caller's -1 means no timer has been set yet in this pass.
            if ((needResetAutoConnectionMilliSec < 0)
                    || (watchNeedResetAutoConnectionMilliSec < needResetAutoConnectionMilliSec)) {
                needResetAutoConnectionMilliSec = watchNeedResetAutoConnectionMilliSec;

                // Cancel-then-schedule keeps a single timer on this key; the extra 10 seconds
                // places the re-run after the 24-hour mark, so isOver24HourFromLastTimeUpdated is
                // true by then.
                cancel("private/reset_update_enabled_scan_connector");
                schedule("private/reset_update_enabled_scan_connector",
                        new Runnable() {
                            @Override
                            public void run() {
                                updateEnabledScanConnectorForCurrentConnection();
                            }
                        }, needResetAutoConnectionMilliSec + TimeUnit.SECONDS.toMillis(10));
            }
        }

        // Returned so that the caller's loop passes it on to the next watch.
        return needResetAutoConnectionMilliSec;
    }

    /**
     * Get the device with the latest connected order.
     *
     * @return Target Device
     */
    private BluetoothDevice getTopConnectedOrderDevice() {
        // Returns the device of the entry with the highest connected order in a freshly rebuilt
        // list, kept unpaired entries included; on a tie the earlier entry wins, and an empty list
        // gives null. The nested lock taken by the rebuild is the same monitor and is reentrant.
        synchronized (mWatchInfoListLock) {
            WatchInfo topConnectedOrderWatchInfo = null;
            for (WatchInfo info : getAndUpdateWatchInfoList()) {
                if (topConnectedOrderWatchInfo == null) {
                    topConnectedOrderWatchInfo = info;
                } else if (topConnectedOrderWatchInfo.getConnectedOrder()
                        < info.getConnectedOrder()) {
                    topConnectedOrderWatchInfo = info;
                }
            }
            BluetoothDevice topConnectedOrderDevice = null;
            if (topConnectedOrderWatchInfo != null) {
                topConnectedOrderDevice = topConnectedOrderWatchInfo.getDevice();
            }

            return topConnectedOrderDevice;
        }
    }

    /**
     * User interface of watch data.
     */
    public abstract static class WatchDataUserInterfaceBase {
        /**
         * Negative reason codes carried in onWatchDataDeleteCompleted's cannotUserReason.
         */
        public static final int CANNOT_UPDATED_REASON_NO_DATA = -3;
        public static final int CANNOT_UPDATED_REASON_UNKNOWN = -1;
        public static final int CANNOT_UPDATED_REASON_USER_CANCELED = -2;

        /**
         * Every hook has an empty body, so a subclass overrides only the events it needs;
         * instances are registered with addWatchDataUserInterface.
         */
        public void onActivityAndGpsLogReceived(BluetoothDevice device, byte[] activityMemData,
                                                byte[] dailyFinishedActLogData, byte[] finishedActLogData,
                                                byte[] gpsFitnessDataexistenceNotification, byte[] gpsFitnessData) {
        }

        public void onLogAndPointMemoryDataReceived(BluetoothDevice device, List<LogDataInfo> data,
                                                    List<PointMemoryDataInfo> pointMemoryMap) {
        }

        public void onLogHeaderDataReceived(BluetoothDevice device, List<LogHeaderDataInfo> dataMap) {
        }

        public void onMissionLogReceived(BluetoothDevice device, byte commandId, Calendar endDateAndTime) {
        }

        public void onRunModeLocationServerStateUpdated(BluetoothDevice device, RunModeLocationServer.State currentState) {
        }

        public void onRunModeLocationServerWriteRunningDistance(BluetoothDevice device, boolean success) {
        }

        public void onSelectLogHeaderAndTransmit(BluetoothDevice device, List<Calendar> logHeadDate) {
        }

        public void onWatchDataDeleteCompleted(BluetoothDevice device, WatchDataManager.WatchDataType dataType,
                                               boolean isSuccess, int cannotUserReason) {
        }

        public void onWatchDataTransmitAskResult(BluetoothDevice device, WatchDataManager.WatchDataType dataType,
                                                 boolean isAllow) {
        }

        public void onWatchDataTransmitAsked(BluetoothDevice device, WatchDataManager.WatchDataType dataType) {
        }

        public void onWatchDataTransmitCancelRequest(BluetoothDevice device, WatchDataManager.WatchDataType dataType) {
        }

        public void onWatchDataTransmitCompleted(BluetoothDevice device, WatchDataManager.WatchDataType dataType,
                                                 boolean isSuccess, boolean isCancel, int count, byte[] data) {
        }

        public void onWatchDataTransmitNoData(BluetoothDevice device, WatchDataManager.WatchDataType dataType) {
        }

        public void onWatchDataTransmitProgressUpdated(BluetoothDevice device, WatchDataManager.WatchDataType dataType,
                                                       int percent, boolean isFinal) {
        }

        public void onWatchDataTransmitStarted(BluetoothDevice device, WatchDataManager.WatchDataType dataType) {
        }

        /**
         * Plain public-field holders passed to the hooks above, with no checks on their values.
         */
        public static class PointMemoryDataInfo {
            public float mAltitude;
            public Calendar mDate;
            public long mIconID;
            public double mLatitude;
            public double mLongitude;
            public long mPressure;
            public long mTemperature;

            @Override
            public String toString() {
                return "LogDataInfo{Date=" + CasioLibUtil.toString(mDate)
                        + ", latitude=" + mLatitude
                        + ", longitude=" + mLongitude
                        + ", altitude=" + mAltitude
                        + ", pressure=" + mPressure
                        + ", temperature=" + mTemperature
                        + ", icon-id=" + mIconID + "}";
            }
        }

        public static class LogDataInfo {
            public float mAltitude;
            public Calendar mDate;
            public double mLatitude;
            public Calendar mLogHeaderDate;
            public double mLongitude;
            public long mPressure;
            public long mTemperature;

            @Override
            public String toString() {
                return "LogDataInfo{HeaderDate=" + CasioLibUtil.toString(mLogHeaderDate)
                        + ", Date=" + CasioLibUtil.toString(mDate)
                        + ", latitude=" + mLatitude
                        + ", longitude=" + mLongitude
                        + ", altitude=" + mAltitude
                        + ", pressure=" + mPressure
                        + ", temperature=" + mTemperature + "}";
            }
        }

        /**
         * toString leaves out mDataSize.
         */
        public static class LogHeaderDataInfo {
            public int mDataCount;
            public int mDataSize;
            public Calendar mDate;

            @Override
            public String toString() {
                return "LogHeaderDataInfo{DataCount=" + mDataCount
                        + ", Date=" + CasioLibUtil.toString(mDate) + "}";
            }
        }
    }

    /**
     * User interface of Air-Data.
     */
    public abstract static class AirDataUserInterfaceBase {
        /**
         * Positive and negative codes, passed as the reason argument of onAirDataCannotUpdated.
         */
        public static final int CANNOT_UPDATED_REASON_LOW_BATTERY = 1;
        public static final int CANNOT_UPDATED_REASON_LOW_BUSY = 4;
        public static final int CANNOT_UPDATED_REASON_LOW_FLASH_IS_NOT_ERASE = 3;
        public static final int CANNOT_UPDATED_REASON_LOW_TEMPERATURE = 2;
        public static final int CANNOT_UPDATED_REASON_UPDATE_ASK_TIMEOUT = -1;
        public static final int CANNOT_UPDATED_REASON_USER_CANCELED = -2;

        /**
         * Empty defaults like the watch-data base; instances are registered with
         * addAirDataUserInterface.
         */
        public void onAirDataCannotUpdated(BluetoothDevice device, AirData.Type type, int reason) {
        }

        public void onAirDataProgressUpdated(BluetoothDevice device, AirData.Type type, int progress, boolean isSuccess) {
        }

        public void onAirDataUpdateAskResult(BluetoothDevice device, AirData.Type type, boolean ok) {
        }

        public void onAirDataUpdateAsked(BluetoothDevice device, AirData.Type type) {
        }

        public void onAirDataUpdateCancelRequest(BluetoothDevice device, AirData.Type type) {
        }

        public void onAirDataUpdateCompleted(BluetoothDevice device, AirData.Type type, boolean isSuccess) {
        }

        public void onAirDataUpdateCompletedAll(BluetoothDevice device) {
        }
    }

    /**
     * Lifecycle callbacks of the service.
     */
    public interface IServiceLifecycleCallbacks {
        /**
         * Called at the end of onDestroy with the service itself, after its resources are
         * released.
         */
        void onServiceDestroy(Service service);
    }
}
