/*
 * Runs the configuration of one connected watch after a BLE link is made, as a chain of GATT
 * reads, writes and data transfers paced by a Handler on its own HandlerThread. runAsync prepares
 * the state and posts the first message. A ConfigurationHandlerBase subclass, chosen by
 * BleConfigurationHandlers from the device and connection type, reacts to each finish message by
 * calling the next request method. Each request method starts one operation and registers a
 * one-shot listener that posts a finish or MSG_FAILED message back to the handler; most also arm a
 * delayed MSG_FAILED as a timeout, which that listener cancels. The handler ends a run by setting
 * the finished or closed flags and calling notifyOnFinishIfNeeded, which reports once to
 * IOnBleConfigurationListener, quits the looper, drops the shared listeners and releases the wake
 * lock.
 */
package com.dradania.casiolib.ble.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.dstinfo.DstSelections;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.application.WatchInfo.TimeDataType;
import com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence.ISequenceCallback;
import com.dradania.casiolib.ble.client.BluetoothGattWrapper.WaitingType;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectType;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionState;
import com.dradania.casiolib.ble.client.ConvoyDataReceiveServer.DataType;
import com.dradania.casiolib.ble.client.ConvoyDataReceiveServer.OnStateChangedListener;
import com.dradania.casiolib.ble.client.ConvoyDataReceiveServer.TimeOutType;
import com.dradania.casiolib.ble.client.GattClientService.ConnectingContinueResult;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener;
import com.dradania.casiolib.ble.client.RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener;
import com.dradania.casiolib.ble.client.RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.client.RemoteGAPService.IRemoteGATServiceListener;
import com.dradania.casiolib.ble.client.WatchDataWriter.IWriteCallback;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.AlertLevel;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.ble.server.GattServerService;
import com.dradania.casiolib.ble.server.WatchFeaturesService;
import com.dradania.casiolib.ble.server.WatchFeaturesService.ISendConvoyDataListener;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.gts.UseCommonTime;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import com.dradania.casiolib.util.WatchSerialGetter;
import com.dradania.casiolib.util.WatchSerialGetter.GetSerialResponse;
import com.dradania.casiolib.util.WatchSerialGetter.OnGetSerialCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds the state of one configuration run: completion flags, failure cause, kinds of connection
 * and the connected message. The nested ConfigurationHandlerBase reads and writes these private
 * fields directly, which Java allows because it is nested in this class, so handler subclasses
 * change them only through its protected helpers.
 */
public class BleConfiguration {
	
	/**
	 * タイムアウト時間
	 */
	private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);
	
	/**
	 * 短いタイムアウト時間
	 */
	private static final long TIMEOUT_TIME_SHORT = TimeUnit.SECONDS.toMillis(10);
	
	/**
	 * Wake Locksのタイムアウト時間
	 */
	private static final long WAKE_LOCK_TIMEOUT = (1 * 60 * 1000L /*1m*/);
	
	/**
	 * 設定のbonding待ち間隔
	 */
	private static final int WAIT_BONDING_INTERVAl = 300;
	
	/**
	 * bonding待ちカウント
	 */
	private static final int WAIT_BOND_COUNT = 30;
	
	/**
	 * 自動でbondingを開始するまでの待ち回数
	 */
	private static final int WAIT_PAIRING_COUNT = 3;
	
	/** 行き先キーコマンダーの制御値 */
	public static final String CWFS_CDKC_CTRL = "CTRL";
	
	/** Immediate Alertに書き込む探索リクエスト値 */
	private static final byte IAS_AL_REQUEST_DISCOVER = (byte) 0xF4;
	
	/** 接続しているデバイスタイプ */
	private final DeviceType mDeviceType;
	
	/** GattClientService */
	private final GattClientService mGattClientService;
	
	/** ConnectWatchClient */
	private final ConnectWatchClient mConnectWatchClient;
	
	/** 接続先のデバイス */
	private final BluetoothDevice mDevice;
	
	/**
	 * Service handles fetched from the client in init(). Any of them may be null when the watch
	 * lacks that service, so every use is null-checked. Each non-null one gets a shared listener
	 * for the whole run, which notifyOnFinishIfNeeded removes again.
	 */
	private RemoteCasioVirtualServerService mCasioVirtualServerService;
	private RemoteCasioCurrentTimeService mCasioCurrentTimeService;
	private RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;
	private RemoteCasioImmediateAlertService mCasioImmediateAlertService;
	
	/** 新しく接続した端末かどうか */
	private final boolean mIsNewConnect;
	
	/** ペアリング時の接続か？ */
	private final boolean mIsPairingConnect;
	
	/** 最初の書き込みで待つかどうか */
	private final boolean mIsWaitOnFirstWrite;
	
	/**
	 * 終了(失敗)したかどうか
	 * 終了する場合は {@link #notifyOnFinishIfNeeded()} を使用すること。
	 */
	private boolean mIsClosed;
	
	/** 全ての設定の書き込みが完了したかどうか */
	private boolean mIsFinishedWriteSetting;
	
	/** 全ての通知設定の書き込みが完了したかどうか */
	private boolean mIsFinishedNotifiedSetting;
	
	/** シリアル番号リクエスト待ち状態かどうか */
	private boolean mIsRequestingGetSerial;
	
	/** Wake lock */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Guards mWakeLock. init() creates and acquires the lock on the thread that calls runAsync,
	 * while notifyOnFinishIfNeeded releases it on the thread that reports the end, such as the
	 * handler thread when it handles MSG_FAILED.
	 */
	private final Object mWakeLockLock = new Object();
	
	/** 接続種別 */
	private final ConnectWatchClient.ConnectType mConnectType;
	/** 終了イベントの通知先 */
	private final IOnBleConfigurationListener mListener;
	
	/** BLE Featuresの接続形態(未設定の場合-1) */
	private int mWfsBlefKindsOfConnection = -1;
	
	/**
	 * Handed to onFinish on success as well as on failure, so a cause such as SUCCESS_FINDME can
	 * describe how a successful run ended. Volatile because the virtual-server listener,
	 * checkPrimaryServices and the handler's setFailureCause all write it. It starts as UNKNWON
	 * and goes back to UNKNWON whenever the watch's notification value changes.
	 */
	private volatile FailureCause mFailureCause = FailureCause.UNKNWON;
	
	/**
	 * Created in runAsync. Listener callbacks, request methods and cancel() post to it without a
	 * null check, so none of them may run before runAsync. After the run ends its looper has quit,
	 * and anything posted to it is dropped.
	 */
	private ConfigurationHandlerBase mHandler;
	
	/**
	 * Set by the handler through setConnectedMessage. onFinish receives it only on the success
	 * path; a failure reports null.
	 */
	private volatile String mConnectedMessage = null;
	
	/**
	 * Shared listener on the virtual-server service, registered for the whole run in init(). It
	 * works alongside the per-call listeners of the requestWriteCvss methods and turns
	 * notification changes and feature-write results into handler messages.
	 */
	private final IRemoteCasioVirtualServerServiceListener mCasioVirtualServerServiceListener = new IRemoteCasioVirtualServerServiceListener(){

		@Override
		public void onChangedCasioANotWReqNot(int aStatus,
				byte aCasioANotWReqNot) {
			// A change of the notification value counts as an answer from the watch. Any pending
			// timeout is cancelled, and a NO_RESPONSE cause set by setNoResponseFailedMessage is
			// undone.
			mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
			
			mFailureCause = FailureCause.UNKNWON;
			
			// Only status 2 together with value 1 completes this notified-setting step. Any other
			// pair only clears the timeout, and the handler keeps waiting for a later change.
			if(aStatus == 2 && aCasioANotWReqNot == 1) {
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT);
			}
		}

		@Override
		public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aEnabled) {
		}

		@Override
		public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aEnabled) {
		}

		@Override
		public void onWriteCasioVirtualServerFeature(int aStatus) {
			// When requestWriteCvssCvsf writes through this same service object, the handler
			// receives two messages for that one write: MSG_FINISH_WRITE_CVSS_CVSF from the
			// per-call listener and MSG_FINISH_WRITE_CWFS_VSF (or MSG_FAILED) from here.
			mHandler.sendEmptyMessage((aStatus == BluetoothGatt.GATT_SUCCESS) ? ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_VSF : ConfigurationHandlerBase.MSG_FAILED);
		}
	};
	
	/**
	 * Shared current-time listener. It turns the result of a current-time write into
	 * MSG_FINISH_NOTIFIED_SETTING or MSG_FAILED. requestWriteCctsCt's own listener only cancels
	 * the timeout, and requestWriteCctsCtNoWaitResponse calls this listener directly to report
	 * success when no answer comes.
	 */
	private final IRemoteCasioCurrentTimeServiceListener mCasioCurrentTimeServiceListener = new IRemoteCasioCurrentTimeServiceListener() {
		@Override
		public void onWriteCurrentTime(int aStatus, boolean aHasError) {
			// GATT_SUCCESS maps to the finish message whatever aHasError says. Any other status
			// fails the run.
			mHandler.sendEmptyMessage((aStatus == BluetoothGatt.GATT_SUCCESS) ? ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING : ConfigurationHandlerBase.MSG_FAILED);
		}

		@Override
		public void onWriteLocalTimeInformation(int aStatus) {
		}
	};
	
	/**
	 * Shared watch-features listener, alive for the whole run. It forwards changes that the watch
	 * pushes on its own rather than answers to requests, so the handler can react to them at any
	 * step.
	 */
	private final RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListenerBase() {

		@Override
		public void onChangedServiceDiscoveryManager(byte aServiceDiscoveryManager) {
			// Value 1 marks the end of the watch's service-discovery step; other values are
			// ignored. For part-time-link devices that stay connected, WatchInfo is saved first,
			// so the record is stored before the handler sees MSG_FINISH_SDM_SETTING.
			if(aServiceDiscoveryManager == 1) {
				if(mDeviceType.isPartTimeLinkAndAlwaysConnect()) {
					// WatchInfoを保存する
					mGattClientService.saveWatchInfo(getWatchInfo());
				}
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_SDM_SETTING);
			}
		}

		@Override
		public void onChangedDestinationOfKeyCommander(String aDestinationOfKeyCommander) {
			// The new destination string travels to the handler in msg.obj.
			Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_CHANGED_CWFS_CDKC, aDestinationOfKeyCommander);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onChangedSettingForBLE(byte[] aSettingForBLE) {
			// Only the event is forwarded and the new byte array is dropped. A handler that needs
			// the value must read Setting for BLE again.
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_CHANGED_CWFS_SBLE);
		}

		@Override
		public void onWriteLocationIndicator(int aStatus) {
			// Sent whatever aStatus is, so a failed location-indicator write does not fail the
			// run.
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_LI);
		}
	};
	
	/**
	 * Shared immediate-alert listener. Only level changes are used, and they are posted as
	 * MSG_CHANGED_IAS_AL without the level itself.
	 */
	private final IRemoteCasioImmediateAlertServiceListener mCasioImmediateAlertServiceListener = new IRemoteCasioImmediateAlertServiceListener() {
		
		@Override
		public void onWriteAlertLevelCcc(int aStatus, boolean aEnabled) {
		}
		
		@Override
		public void onChangedAlertLevel(AlertLevel aAlertLevel) {
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_CHANGED_IAS_AL);
		}
	};
	
	/**
	 * Constructor
	 * @param gss			GattClientService
	 * @param newConnect	新しく接続する端末かどうか
	 * @param connectWatchClient
	 * @param listener		終了イベントの通知先
	 */
	public BleConfiguration(GattClientService gss, boolean newConnect, boolean pairingConnect, boolean isWaitOnFirstWrite,
			ConnectType connectType, ConnectWatchClient connectWatchClient,
			IOnBleConfigurationListener listener) {
		// Only stores the arguments; nothing is registered or started until runAsync. The device
		// and its type are taken from the client once here and never refreshed.
		mGattClientService = gss;
		mIsNewConnect = newConnect;
		mIsPairingConnect = pairingConnect;
		mIsWaitOnFirstWrite = isWaitOnFirstWrite;
		mConnectType = connectType;
		mListener = listener;
		mConnectWatchClient = connectWatchClient;
		mDevice = mConnectWatchClient.getDevice();
		mDeviceType = connectWatchClient.getDeviceType();
	}
	
	/**
	 * Resets the completion flags so that a run starts with nothing finished and not closed. It
	 * then fetches the four services, attaches the shared listeners to the ones that exist, and
	 * takes a wake lock.
	 */
	private boolean init() {
		
		mIsClosed = false;
		mIsFinishedWriteSetting = false;
		mIsFinishedNotifiedSetting = false;
		mIsRequestingGetSerial = false;
		
		// Clears the current-time and local-time data kept in WatchInfo from an earlier connection
		// before new values are written.
		getWatchInfo().clearCtsLtiDataOnConnect();
		
		mCasioVirtualServerService = mConnectWatchClient.getCasioVirtualServerService();
		mCasioCurrentTimeService = mConnectWatchClient.getCasioCurrentTimeService();
		mCasioWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
		mCasioImmediateAlertService = mConnectWatchClient.getCasioImmediateAlertService();
		
		if(mCasioVirtualServerService != null) {
			mCasioVirtualServerService.addListener(mCasioVirtualServerServiceListener);
		}
		if(mCasioCurrentTimeService != null) {
			mCasioCurrentTimeService.addListener(mCasioCurrentTimeServiceListener);
		}
		if(mCasioWatchFeaturesService != null) {
			mCasioWatchFeaturesService.addListener(mWatchFeatureServiceListener);
		}
		if(mCasioImmediateAlertService != null) {
			mCasioImmediateAlertService.addListener(mCasioImmediateAlertServiceListener);
		}
		
		final String LOCK_TAG = BleConfiguration.class.getSimpleName();
		PowerManager powerManager = (PowerManager) mGattClientService.getSystemService(Context.POWER_SERVICE);
		synchronized(mWakeLockLock) {
			// Each call makes a new partial wake lock. The WAKE_LOCK_TIMEOUT of 60 000 ms lets it
			// lapse by itself after one minute, even if the run never reaches
			// notifyOnFinishIfNeeded.
			mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
			mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
		}
		
		// アプリケーション名をクリア
		CasioLibPrefs.setNameOfApplication(mGattClientService, null);
		
		return true;
	}
	
	/**
	 * Looked up from the service by device on every call; nothing is cached in this class.
	 */
	public WatchInfo getWatchInfo() {
		return mGattClientService.getWatchInfo(mDevice);
	}
	
	/**
	 * Deletes the WatchInfo currently stored for this device.
	 */
	public void deleteWatchInfo() {
		mGattClientService.deleteWatchInfo(getWatchInfo());
	}
	
	/**
	 * 処理を途中で中断する
	 */
	public void cancel() {
		Log.w(Log.Tag.BLUETOOTH, "BleConfiguration#cancel()");
		// Ends the run by the same route as a timeout. The handler marks it closed and reports
		// failure with whatever mFailureCause holds at that moment, and it ignores every message
		// after that.
		mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
	}
	
	/**
	 * 実行する
	 */
	public void runAsync() {
		Log.d(Tag.BLUETOOTH, "start config.");
		
		// init() runs on the caller's thread before the handler exists. It resets the flags and
		// registers the shared listeners that the steps rely on.
		boolean result = init();
		// Each run gets a new HandlerThread. notifyOnFinishIfNeeded quits its looper, which ends
		// the thread.
		HandlerThread handlerThread = new HandlerThread("configuration-handler");
		handlerThread.start();
		// The factory picks the handler subclass for this device type and connection type. That
		// subclass supplies the list of required primary services and the order of the steps.
		mHandler = BleConfigurationHandlers.createHandler(mDeviceType, mConnectType, handlerThread.getLooper(), this);
		// The first message makes the handler call checkPrimaryServices on its own thread.
		mHandler.sendEmptyMessage(result ? ConfigurationHandlerBase.MSG_START_CHECK_PRIMARY_SERVICES : ConfigurationHandlerBase.MSG_FAILED);
	}
	
	/**
	 * Primary Serviceの有無をチェックし、結果のメッセージを送信する
	 * どれかが見つからない場合、MSG_FAILED
	 */
	private void checkPrimaryServices() {
		// Every UUID the handler requires must be offered by the connected client. For example, if
		// the list holds three services and the second is missing, the loop stops there, records
		// NOT_FOUND_SERVICE and posts MSG_FAILED. An empty list goes straight to
		// MSG_START_CONFIGURATION.
		BleConstants.GattUuid[] connectCuuids = mHandler.getPrimaryServiceUuids();
		
		int resultMsg = ConfigurationHandlerBase.MSG_START_CONFIGURATION;
		for(BleConstants.GattUuid guuid : connectCuuids) {
			if(mConnectWatchClient.hasService(guuid)) continue;
			
			//---------------
			// エラー
			//---------------
			Log.w(Tag.BLUETOOTH, "config is failed. not found service:" + guuid.getUuid());
			resultMsg = ConfigurationHandlerBase.MSG_FAILED;
			mFailureCause = FailureCause.NOT_FOUND_SERVICE;
			break;
		}
		
		mHandler.sendEmptyMessage(resultMsg);
	}
	
	/**
	 * 接続できなかった原因
	 */
	public enum FailureCause {
		/**
		 * Values reported through onFinish. UNKNWON is the starting value. NOT_FOUND_SERVICE is
		 * set by checkPrimaryServices, NO_RESPONSE by setNoResponseFailedMessage, and any value
		 * can be set through setFailureCause.
		 */
		UNKNWON,
		/** Primary services が見つからない */
		NOT_FOUND_SERVICE,
		/** 時計からの応答がない */
		NO_RESPONSE,
		/** AIが一致しない */
		MISMATCH_AI,
		/** kinds of connection が期待値と異なる */
		MISMATCH_KINDS_OF_CONNECTION,
		/** 無条件にBTリブート要求 */
		FORCE_BT_REBOOT,
		/** 切断時に無条件にBTリブート要求 */
		FORCE_BT_REBOOT_ON_DISCONNECT,
		/** Find Me発動時 */
		SUCCESS_FINDME,
		/** 正常完了＞接続解除 */
		SUCCESS_AND_DISCONNECT
	}
	
	/**
	 * 設定が終了していればリスナーに通知し、後処理を行う
	 * 
	 * @return	全ての設定を正常に完了した場合true
	 */
	public boolean notifyOnFinishIfNeeded() {
		// Can be called at any point: it reports only when the run is closed or every part is
		// done, and otherwise just logs the flags. For example, with write settings and notified
		// settings done but the serial still pending, nothing is reported and it returns false.
		// When the serial callback clears its flag and calls again, success is reported.
		boolean result = true;
		boolean isFinish = true;
		// A closed run takes priority over the finished flags. A run that failed after finishing
		// every setting still reports failure, with a null connected message.
		if(mIsClosed) {
			// 切断された
			result = false;
			mListener.onFinish(false, mFailureCause, mWfsBlefKindsOfConnection, null);
		} else if(mIsFinishedWriteSetting && mIsFinishedNotifiedSetting && !mIsRequestingGetSerial) {
			// 全ての書き込みが完了した
			mListener.onFinish(true, mFailureCause, mWfsBlefKindsOfConnection, mConnectedMessage);
		} else {
			result = false;
			isFinish = false;
		}
		
		if(isFinish) {
			// Handlerのループを終了
			mHandler.getLooper().quit();
			
			// Only the shared listeners from init() are removed here. Per-call listeners remove
			// themselves when their own callback arrives.
			if(mCasioVirtualServerService != null) {
				mCasioVirtualServerService.removeListener(mCasioVirtualServerServiceListener);
			}
			if(mCasioCurrentTimeService != null) {
				mCasioCurrentTimeService.removeListener(mCasioCurrentTimeServiceListener);
			}
			if(mCasioWatchFeaturesService != null) {
				mCasioWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
			}
			if(mCasioImmediateAlertService != null) {
				mCasioImmediateAlertService.removeListener(mCasioImmediateAlertServiceListener);
			}
			
			// Wake lockを開放する
			synchronized(mWakeLockLock) {
				// The lock may already have lapsed through its one-minute timeout, and releasing a
				// lock that is no longer held would throw. That is why isHeld is checked first.
				if(mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}
		}
		
		Log.d(Tag.BLUETOOTH,
		"configuration - isClosed=" + mIsClosed +
		", WriteSetting=" + mIsFinishedWriteSetting +
		", NotifiedSetting=" + mIsFinishedNotifiedSetting +
		", RequestingGetSerial=" + mIsRequestingGetSerial);
		// True only when success was reported. False both for a failure and for a run that has not
		// finished yet.
		return result;
	}
	
	/**
	 * 接続完了通知のリスナー
	 */
	public interface IOnBleConfigurationListener {
		
		/**
		 * 全ての設定が完了した
		 */
		public void onFinish(boolean success, FailureCause cause, int kindsOfConnection, String connectedMessage);
	}
	
	/***********************************************************
	 * 設定をするときに使用するユーティリティーメソッド
	 ***********************************************************/
	
	private class PairingTask implements Runnable {
		
		/**
		 * State of the pairing poll. mFirstBondState is the bond state when the task was built.
		 * mDoPairing becomes true once the state has differed from it, which tells a bond made
		 * during this wait apart from one that already existed. mWaitCount counts runs, spaced
		 * WAIT_BONDING_INTERVAl (300 ms) apart.
		 */
		private int mWaitCount = 0;
		private final int mFinishMsg;
		private final int mFirstBondState;
		private boolean mDoPairing;
		
		/**
		 * コンストラクタ
		 * @param aFinishMsg BONDEDのときに送るメッセージ
		 */
		public PairingTask(int aFinishMsg) {
			mFinishMsg = aFinishMsg;
			mFirstBondState = mDevice.getBondState();
			mDoPairing = false;
		}
		
		/**
		 * Runs on the handler every 300 ms until it finishes, fails, or finds the connection no
		 * longer CONNECTING. Example: built while BOND_NONE, the first run (count 0) calls
		 * createBond, the next runs see BOND_BONDING and wait, and a run that sees BOND_BONDED
		 * sets mDoPairing and posts mFinishMsg. If the state stays BOND_NONE, the task fails when
		 * mWaitCount reaches 30, about 9 s.
		 */
		@SuppressLint("NewApi")
		@Override
		public void run() {
			// Once the connection is no longer CONNECTING there is nothing to wait for, so the
			// task fails at once and does not reschedule itself.
			if(mConnectWatchClient.getConnectionState() != ConnectionState.CONNECTING) {
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				return;
			}
			
			int deviceBondState = mDevice.getBondState();
			if(!mDoPairing && (mFirstBondState != deviceBondState)) {
				mDoPairing = true;
			}
			
			Tag tag = Tag.BLUETOOTH;
			Log.d(tag, "device bond state = " + deviceBondState);
			
			boolean isWaiting = true;
			// The order of the branches matters. createBond is tried only on the first run.
			// BOND_BONDING never fails the wait, because its branch comes before the count check,
			// although mWaitCount still grows. BOND_BONDED counts only if the state changed since
			// construction. Any other state waits until 30 runs and then fails.
			if((deviceBondState == BluetoothDevice.BOND_NONE) && (mWaitCount == 0)) {
				// まだペアリングされていなければBond処理を開始
				if(CasioLibUtil.isEnableCallCreateBondApi()) {
					Log.d(tag, "create bond from API");
					mDevice.createBond();
				}
			} else if(deviceBondState == BluetoothDevice.BOND_BONDED && mDoPairing) {
				// ペアリングが完了すれば、完了メッセージを送って終了
				long sleep = CasioLibUtil.getWaitTimeForRewriteSettingForBLE(mGattClientService);
				// An optional pause from a device-specific setting before reporting the bond.
				// SystemClock.sleep blocks the handler thread, so no other message is handled
				// during it.
				if(sleep > 0) {
					Log.d(tag, "waiting before write WFS/Setting for BLE...");
					SystemClock.sleep(sleep);
				}
				// Removes any pending timeout so it cannot fail the run after the bond has
				// succeeded.
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				mHandler.sendEmptyMessage(mFinishMsg);
				isWaiting = false;
			} else if(deviceBondState == BluetoothDevice.BOND_BONDING) {
				// ペアリング中は特に何もしない
			} else if(mWaitCount < WAIT_BOND_COUNT) {
				// 一定回数は待つ
			} else {
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				isWaiting = false;
			}
			// Counted on every run, including the waiting runs in BOND_BONDING.
			mWaitCount++;
			
			if(!isWaiting) return;
			
			// 次のIterationを実行する
			Log.d(tag, "wait for bonding...");
			// Re-posts this same object, so mWaitCount and mDoPairing carry over from run to run.
			mHandler.postDelayed(this, WAIT_BONDING_INTERVAl);
		}
	}
	
	/**
	 * シリアル番号が未取得であれば非同期で取得する
	 */
	public void requestGetSerialAsync() {
		// Starts a serial fetch only when WatchInfo has no serial yet and the device type says one
		// is needed. A null device type skips the fetch.
		final WatchInfo wi = getWatchInfo();
		final DeviceType dt = wi.getDeviceType();
		if(wi.getSerial() != null || dt == null || !dt.isNeedGetSerial()) return;
		
		Log.d(Tag.BLUETOOTH, "configuration - requestGetSerialAsync() start");
		// While this flag is set, notifyOnFinishIfNeeded will not report success. The run
		// therefore waits for the serial even after all settings have finished.
		mIsRequestingGetSerial = true;
		
		WatchSerialGetter gets = mGattClientService.getWatchSerialGetter();
		gets.request(wi.getDevice(), new OnGetSerialCallback() {
			
			@Override
			public void onFinish(GetSerialResponse response) {
				// The result is moved onto the handler thread before the flag is touched. Because
				// this is a posted Runnable and not a message, handleMessage's closed check does
				// not apply to it; once the looper has quit, the post is simply dropped. The
				// response contents are not used.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(Tag.BLUETOOTH, "configuration - requestGetSerialAsync() finish");
						mIsRequestingGetSerial = false;
						notifyOnFinishIfNeeded();
					}
				});
			}
		});
	}
	
	/**
	 * 接続優先度を要求する
	 */
	public void requestConnectionPriority() {
		Log.d(Tag.BLUETOOTH, "configuration - requestConnectionPriority()");
		// Asks the GATT wrapper for connection priority value 2. No handler message is sent, so
		// the caller moves on by itself.
		mConnectWatchClient.getBluetoothGatt().requestConnectionPriority(2);
	}
	
	/**
	 * アドバタイズパラメータを設定値で補正する
	 * 対象：
	 *  CASIO WatchFeatures Service Advertise Parameter Manager
	 */
	public void updateCwfsAdvertiseParameterManager(byte[] aApm) {
		// Overwrites fields of the Advertise Parameter Manager bytes in place with values from
		// preferences, so the caller's array is the one written later. A field is written only
		// when its preference is enabled and the array reaches its last byte. A null array is
		// ignored.
		if(aApm == null) return;
		
		// The copy is used only for the before/after log.
		byte[] before = Arrays.copyOf(aApm, aApm.length);
		
		GattClientService gcs = mGattClientService;
		
		// Two-byte fields are little-endian. Example: a stored interval of 1600 (0x0640) gives
		// aApm[0] = 0x40 and aApm[1] = 0x06. One-byte fields keep only the low eight bits, so 300
		// would be written as 0x2C.
		if(CasioLibPrefs.isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(gcs)
				&& aApm.length > 1) {
			int value = CasioLibPrefs.getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(gcs);
			aApm[0] = (byte) (value     & 0xFF);
			aApm[1] = (byte) (value>>8 & 0xFF);
		}
		if(CasioLibPrefs.isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(gcs)
				&& aApm.length > 2) {
			int value = CasioLibPrefs.getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(gcs);
			aApm[2] = (byte) (value & 0xFF);
		}
		// Field layout: [0..1] and [2] after sleep reset or key function; [3..4], [5] and [6] for
		// high-interval advertising after link loss; [7..8], [9] and [10] for low-interval
		// advertising after link loss. The remaining fields follow below.
		if(CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(gcs)
				&& aApm.length > 4) {
			int value = CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(gcs);
			aApm[3] = (byte) (value & 0xFF);
			aApm[4] = (byte) (value>>8 & 0xFF);
		}
		if(CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(gcs)
				&& aApm.length > 5) {
			int value = CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(gcs);
			aApm[5] = (byte) (value & 0xFF);
		}
		if(CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(gcs)
				&& aApm.length > 6) {
			int value = CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(gcs);
			aApm[6] = (byte) (value & 0xFF);
		}
		if(CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(gcs)
				&& aApm.length > 8) {
			int value = CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(gcs);
			aApm[7] = (byte) (value & 0xFF);
			aApm[8] = (byte) (value>>8 & 0xFF);
		}
		if(CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(gcs)
				&& aApm.length > 9) {
			int value = CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(gcs);
			aApm[9] = (byte) (value & 0xFF);
		}
		if(CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(gcs)
				&& aApm.length > 10) {
			int value = CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(gcs);
			aApm[10] = (byte) (value & 0xFF);
		}
		// [11..12] and [13] for regular beacon advertising, [14..15] and [16] for advertising
		// right after link loss, and [17..18] for the period until auto advertise stops. A
		// complete value is 19 bytes long.
		if(CasioLibPrefs.isUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(gcs)
				&& aApm.length > 12) {
			int value = CasioLibPrefs.getAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(gcs);
			aApm[11] = (byte) (value & 0xFF);
			aApm[12] = (byte) (value>>8 & 0xFF);
		}
		if(CasioLibPrefs.isUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(gcs)
				&& aApm.length > 13) {
			int value = CasioLibPrefs.getAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(gcs);
			aApm[13] = (byte) (value & 0xFF);
		}
		if(CasioLibPrefs.isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(gcs)
				&& aApm.length > 15) {
			int value = CasioLibPrefs.getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(gcs);
			aApm[14] = (byte) (value & 0xFF);
			aApm[15] = (byte) (value>>8 & 0xFF);
		}
		if(CasioLibPrefs.isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(gcs)
				&& aApm.length > 16) {
			int value = CasioLibPrefs.getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(gcs);
			aApm[16] = (byte) (value & 0xFF);
		}
		if(CasioLibPrefs.isUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(gcs)
				&& aApm.length > 18) {
			int value = CasioLibPrefs.getAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(gcs);
			aApm[17] = (byte) (value & 0xFF);
			aApm[18] = (byte) (value>>8 & 0xFF);
		}
		
		// Both states are logged so that a changed field can be seen in the log.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "updateCwfsAdvertiseParameterManager before value:" + CasioLibUtil.toHaxString(before));
		Log.d(tag, "updateCwfsAdvertiseParameterManager after  value:" + CasioLibUtil.toHaxString(aApm));
	}
	
	/** Supervision Timeoutの既定値 */
	private static final short STO = 1500;
	
	/**
	 * コネクションパラメータを設定値で補正する
	 * 対象：
	 *  CASIO WatchFeatures Service Connection Parameter Manager
	 */
	public void updateCwfsConnectionParameterManager(byte[] aCpm) {
		
		// Changes the array in place like updateCwfsAdvertiseParameterManager. It first forces the
		// supervision timeout to STO whenever the array reaches index 8, even when no preference
		// is set.
		if(aCpm == null) return;
		
		byte[] before = Arrays.copyOf(aCpm, aCpm.length);
		
		// Supervision Timeoutを既定値にする
		if(aCpm.length > 8){
			// STO is 1500 (0x05DC), stored little-endian as aCpm[7] = 0xDC and aCpm[8] = 0x05.
			aCpm[7] = (byte) (STO & 0xFF);
			aCpm[8] = (byte) (STO >> 8 & 0xFF);
		}
		
		GattClientService gcs = mGattClientService;
		
		// Layout: [0] command, [1..2] minimum interval, [3..4] maximum interval, [5..6] latency,
		// [7..8] supervision timeout. Each two-byte field is little-endian, and each override
		// needs the array to reach its last byte.
		if(CasioLibPrefs.isUseConnectionParamCommand(gcs)
				&& aCpm.length > 0) {
			int value = CasioLibPrefs.getConnectionParamCommand(gcs);
			aCpm[0] = (byte) (value & 0xFF);
		}
		if(CasioLibPrefs.isUseConnectionParamMinimumConnectionInterval(gcs)
				&& aCpm.length > 2) {
			int value = CasioLibPrefs.getConnectionParamMinimumConnectionInterval(gcs);
			aCpm[1] = (byte) (value & 0xFF);
			aCpm[2] = (byte) (value>>8 & 0xFF);
		}
		if(CasioLibPrefs.isUseConnectionParamMaxConnectionInterval(gcs)
				&& aCpm.length > 4) {
			int value = CasioLibPrefs.getConnectionParamMaxConnectionInterval(gcs);
			aCpm[3] = (byte) (value & 0xFF);
			aCpm[4] = (byte) (value>>8 & 0xFF);
		}
		if(CasioLibPrefs.isUseConnectionParamConnLatency(gcs)
				&& aCpm.length > 6) {
			int value = CasioLibPrefs.getConnectionParamConnLatency(gcs);
			aCpm[5] = (byte) (value & 0xFF);
			aCpm[6] = (byte) (value>>8 & 0xFF);
		}
		// Runs after the forced default, so an enabled supervision-timeout preference replaces
		// STO.
		if(CasioLibPrefs.isUseConnectionParamSupervisionTimeout(gcs)
				&& aCpm.length > 8) {
			int value = CasioLibPrefs.getConnectionParamSupervisionTimeout(gcs);
			aCpm[7] = (byte) (value & 0xFF);
			aCpm[8] = (byte) (value>>8 & 0xFF);
		}
		
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "updateCwfsConnectionParameterManager before value:" + CasioLibUtil.toHaxString(before));
		Log.d(tag, "updateCwfsConnectionParameterManager after  value:" + CasioLibUtil.toHaxString(aCpm));
	}
	
	/**
	 * 設定(BLE値)をデバイスタイプに合わせて補正する
	 * 対象：
	 *  CASIO WatchFeatures Service Setting for BLE
	 */
	public void updateCwfsSBLE(byte[] aSettingForBLE) {
		
		// Adjusts the Setting for BLE bytes in place to suit the device type; with no device type
		// the array is left as read. The helper calls make the byte-level changes, and the
		// before/after values are logged.
		if(aSettingForBLE == null) return;
		
		byte[] before = Arrays.copyOf(aSettingForBLE, aSettingForBLE.length);
		
		if(mDeviceType != null) {
			// 接続インターバルを読み込み値のまま使わない場合は補正する
			if(!mDeviceType.isUseReadConnectionInterval()) {
				// Applies when the device does not keep the connection interval it read.
				// Short-interval devices get the short interval. Devices that allow
				// high-performance mode keep it when the value already has it. All other devices
				// have high-performance mode turned off.
				if(mDeviceType.isUseShortConnectionInterval()) {
					RemoteCasioWatchFeaturesService.setBLEShortConnectionInterval(aSettingForBLE);
				} else if(mDeviceType.isEnableHighPerformanceMode() && RemoteCasioWatchFeaturesService.isBLEHighPerformanceMode(aSettingForBLE)) {
					// HighPerformanceModeを維持する
				} else {
					RemoteCasioWatchFeaturesService.setBLEHighPerformanceMode(aSettingForBLE, false);
				}
			}
			
			// Part-time-link devices that do not stay connected get the auto-reconnect hour and
			// minute replaced when the value read is invalid for the device.
			if(mDeviceType.isPartTimeLink() && !mDeviceType.isPartTimeLinkAndAlwaysConnect()) {
				RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectHourIfInvalid(aSettingForBLE, mDeviceType);
				RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectMinuteIfInvalid(aSettingForBLE, mDeviceType);
			}
			
			// Runs last, so device-specific values override the adjustments above.
			if(mDeviceType.isUseSpecificateSettingForBLEValue()) {
				RemoteCasioWatchFeaturesService.setBLESpecificateValue(aSettingForBLE, mDeviceType);
			}
		}
		
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "updateCwfsSBLE before value:" + CasioLibUtil.toHaxString(before));
		Log.d(tag, "updateCwfsSBLE after  value:" + CasioLibUtil.toHaxString(aSettingForBLE));
	}
	
	/**
	 * STW接続パラメータを固定値に補正する
	 * 対象：
	 *  CASIO WatchFeatures Service Setting for STW Connection Parameter
	 */
	public void updateCwfsSTWConnectionParameter(byte[] aStwcp) {
		// Replaces the first ten bytes with a fixed table when the array has at least ten bytes.
		// Bytes after index 9 are kept, and shorter arrays are only logged.
		if(aStwcp == null) return;

		byte[] before = Arrays.copyOf(aStwcp, aStwcp.length);

		if(aStwcp.length >= 10) {
			aStwcp[0] = 0x10;
			aStwcp[1] = 0x00;
			aStwcp[2] = 0x20;
			aStwcp[3] = 0x03;
			aStwcp[4] = 0x30;
			aStwcp[5] = 0x03;
			aStwcp[6] = 0x00;
			aStwcp[7] = 0x00;
			aStwcp[8] = 0x58;
			aStwcp[9] = 0x02;
		}

		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "updateCwfsSTWConnectionParameter before value:" + CasioLibUtil.toHaxString(before));
		Log.d(tag, "updateCwfsSTWConnectionParameter after  value:" + CasioLibUtil.toHaxString(aStwcp));
	}
	
	/**
	 * 都市別夏時間情報を書き込むために、CWFS_DFの値を補正する
	 * @return	補正した場合true
	 */
	public boolean checkAndUpdateCwfsDf(byte[] aDf) {
		
		// Needs at least 17 bytes. Null or shorter input is logged, left untouched, and returns
		// false.
		if(aDf == null || aDf.length < 17) {
			Log.d(Tag.BLUETOOTH, "checkAndUpdateCwfsDf invalid value:" + Arrays.toString(aDf));
			return false;
		}
		
		byte[] before = Arrays.copyOf(aDf, aDf.length);
		
		// Rewrites the summer-time flag of every regular city in the DST flag from the city list.
		// When the watch's city code reads "APP", it also sets the flag for the app-chosen extra
		// city.
		List<CityInfo> cityinfoList = CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();
		
		CityInfo extraInfo = null;
		
		// アプリ指定の都市かどうか
		boolean setExtraInfoValue = "APP".equals(RemoteCasioWatchFeaturesService.getDstFlagCityCode(aDf));
		// Extra city stored in WatchInfo. A candidate city matches only if its toString equals
		// this value.
		String wtExtraCity = getWatchInfo().getWTExtraCity();
		for(CityInfo city : cityinfoList) {
			// Extra cities get no flag in this loop; they are only candidates for the app-chosen
			// city. When several match, the last one wins, because each match overwrites
			// extraInfo.
			if(city.isExtra(mDeviceType)) {
				if(setExtraInfoValue && city.toString().equals(wtExtraCity)) {
					extraInfo = city;
				}
				continue;
			}
			
			// サマータイムを都市毎の情報に再設定する
			RemoteCasioWatchFeaturesService.setDstFlagSummerTime(aDf, city.getCityNoOnDstFlag(mDeviceType), city.isSummerTime(mDeviceType));
		}
		
		// If no extra city matched, or its time zone differs from the one stored in the flag, the
		// UTC city's summer-time state is written instead. For example, a matched city at +9 while
		// the flag holds +8 falls back to UTC.
		if(setExtraInfoValue) {
			CityInfo utc = CasioLib.getInstance().getAirData().getDstInfo().getUtcCityInfo();
			if(extraInfo == null || RemoteCasioWatchFeaturesService.getDstFlagTimeZone(aDf) != RemoteCasioWatchFeaturesService.getTimeZone(extraInfo.getTimeZoneString(mDeviceType))) {
				// 対応する都市が無いか、TimeZoneが一致しない場合はUTCを使用する
				extraInfo = utc;
			}
			
			RemoteCasioWatchFeaturesService.setDstFlagSummerTime(aDf, extraInfo.getCityNoOnDstFlag(mDeviceType), extraInfo.isSummerTime(mDeviceType));
		}
		
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "checkAndUpdateCwfsDf before value:" + Arrays.toString(before));
		Log.d(tag, "checkAndUpdateCwfsDf after  value:" + Arrays.toString(aDf));
		
		// Compared with the copy, so true means at least one byte changed and the caller should
		// write the value back.
		return !Arrays.equals(aDf, before);
	}
	
	/**
	 * 基本2都市目情報を書き込むために、CWFS_SBASICの値を補正する
	 * @return	補正した場合true
	 */
	public boolean checkAndUpdateCwfsSBasic(byte[] aBasicSetting) {
		
		// Only null is rejected; there is no length check here.
		if(aBasicSetting == null) {
			Log.d(Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic invalid value:null");
			return false;
		}
		
		byte[] before = Arrays.copyOf(aBasicSetting, aBasicSetting.length);

		final List<CityInfo> cityList = CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();
		
		CityInfo find = null;
		// Uses the first city whose number equals the second-city code. If none matches, nothing
		// is changed and false is returned.
		int basic2ndCityCode = RemoteCasioWatchFeaturesService.getBasic2ndCityCode(aBasicSetting);
		for(CityInfo city : cityList) {
			if(city.getCityNo() == basic2ndCityCode) {
				find = city;
				break;
			}
		}
		
		if(find != null) {
			// Summer time gives an offset of 0x04, otherwise 0x00. The offset is written together
			// with the city's time zone for this device type.
			int dstOffset = find.isSummerTime(mDeviceType) ? 0x04 : 0x00;
			int timeZone = RemoteCasioWatchFeaturesService.getTimeZone(find.getTimeZoneString(mDeviceType));
			RemoteCasioWatchFeaturesService.setBasic2ndCityDstOffset(aBasicSetting, dstOffset);
			RemoteCasioWatchFeaturesService.setBasic2ndCityTimeZone(aBasicSetting, timeZone);
		}
		
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "checkAndUpdateCwfsSBasic before value:" + Arrays.toString(before));
		Log.d(tag, "checkAndUpdateCwfsSBasic after  value:" + Arrays.toString(aBasicSetting));
		
		return !Arrays.equals(aBasicSetting, before);
	}
	
	/**
	 * CASIO Watchアプリのインストール状態を確認する
	 */
	public boolean checkCasioWatchAppInstall() {
		// Delegates to the service.
		return mGattClientService.checkCasioWatchAppInstall();
	}
	
	/*******************************************************
	 * Configuration timing api
	 *******************************************************/
	
	/**
	 * Setting for Mode Customizeを読み込む
	 */
	public void requestReadCwfsSModeCustomize() {
		// Template for the read requests below: log, find the service, register a one-shot
		// listener, start the read, then arm a timeout. A missing service is not an error; the
		// finish message is sent without a value so the handler carries on.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsSModeCustomize()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SMC);
			return;
		}
		// The listener removes itself on its first callback and cancels the pending timeout before
		// reporting. A second callback therefore never reaches it.
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadSettingForModeCustomize(int aStatus, byte[] aSettingForModeCustomize) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "requestReadCwfsSModeCustomize value=" + Arrays.toString(aSettingForModeCustomize));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// The value is copied before it goes to the handler thread, so later changes
					// to the callback's array cannot alter what the handler reads.
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SMC,
							Arrays.copyOf(aSettingForModeCustomize, aSettingForModeCustomize.length));
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsSModeCustomize()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioSettingForModeCustomize();
		
		// If the finish message is already queued, the read answered before this line and no
		// timeout is needed. Otherwise MSG_FAILED is scheduled TIMEOUT_TIME (20 s) ahead, and the
		// listener removes it; removeMessages clears every queued MSG_FAILED, not only this one.
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SMC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * Setting for Mode Customize 2を読み込む
	 */
	public void requestReadCwfsSModeCustomize2() {
		// Same steps as requestReadCwfsSModeCustomize, for Mode Customize 2 with its own finish
		// message.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsSModeCustomize2()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SMC2);
			return;
		}
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadSettingForModeCustomize2(int aStatus, byte[] aSettingForModeCustomize) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "requestReadCwfsSModeCustomize2 value=" + Arrays.toString(aSettingForModeCustomize));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SMC2,
							Arrays.copyOf(aSettingForModeCustomize, aSettingForModeCustomize.length));
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsSModeCustomize2()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioSettingForModeCustomize2();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SMC2)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * ウォッチに現在日時を送信する(完了はmCasioCurrentTimeServiceListenerで受け取る)
	 */
	public void requestWriteCctsCt() {
		// Sends the current time through the BleConfigurationServer. The finish message comes not
		// from this method's listener but from the shared current-time listener registered in
		// init().
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCctsCt()");
		
		RemoteCasioCurrentTimeService service = mConnectWatchClient.getCasioCurrentTimeService();
		// A missing service or a missing server both skip the step as finished.
		if(service == null) {
			Log.d(tag, "not found CASIO Current Time Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
			return;
		}
		BleConfigurationServer server = mConnectWatchClient.getBleConfigurationServer();
		if(server == null) {
			Log.d(tag, "not found BleConfigurationServer.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
			return;
		}
		
		service.addListener(new IRemoteCasioCurrentTimeServiceListener() {
			@Override
			public void onWriteLocalTimeInformation(int aStatus) {
			}
			
			@Override
			public void onWriteCurrentTime(int aStatus, boolean aHasError) {
				// This listener only removes itself and the timeout. A failure is logged here, but
				// the MSG_FAILED itself is posted by the shared listener.
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				if(aStatus != BluetoothGatt.GATT_SUCCESS) {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
				}
			}
		});
		// The server does the write; the service only reports its result.
		server.requestWriteCctsCt();
		
		// The timeout is keyed on MSG_FINISH_NOTIFIED_SETTING, which is the message the shared
		// listener posts.
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * ウォッチに現在日時を送信し、応答が無くても一定時間後に成功として扱う
	 */
	public void requestWriteCctsCtNoWaitResponse() {
		// Variant that does not depend on the watch answering. If no write result arrives within
		// 1000 ms, the step is completed as a success.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCctsCtNoWaitResponse()");
		
		RemoteCasioCurrentTimeService ccts = mConnectWatchClient.getCasioCurrentTimeService();
		if(ccts == null) {
			Log.d(tag, "not found CASIO Current Time Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
			return;
		}
		BleConfigurationServer server = mConnectWatchClient.getBleConfigurationServer();
		if(server == null) {
			Log.d(tag, "not found BleConfigurationServer.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
			return;
		}
		
		// One object serves as both the listener and the delayed Runnable, so each side can cancel
		// the other.
		WriteCctsCtNoWaitResponseCallbackTask task = new WriteCctsCtNoWaitResponseCallbackTask() {
			
			@Override
			public void onWriteLocalTimeInformation(int aStatus) {
			}
			
			@Override
			public void onWriteCurrentTime(int aStatus, boolean aHasError) {
				// A real result came first: stop listening and cancel the 1 s fallback. The shared
				// listener also receives this result and posts the finish message.
				ccts.removeListener(this);
				mHandler.removeCallbacks(this);
			}

			@Override
			public void run() {
				// Fallback after 1 s: stop listening, release the GATT wrapper's wait for a write
				// response so later operations can go ahead, then report through the shared
				// listener.
				ccts.removeListener(this);
				
				// 書き込み待ち状態を解除する
				BluetoothGattWrapper bluetoothGatt = mConnectWatchClient.getBluetoothGatt();
				if(bluetoothGatt != null) {
					bluetoothGatt.openWaitingOfType(WaitingType.WRITE_CHARACTERISTIC);
				}
				
				// Success with aHasError true goes through the shared listener, so the handler
				// sees the same MSG_FINISH_NOTIFIED_SETTING as for a real answer.
				mCasioCurrentTimeServiceListener.onWriteCurrentTime(BluetoothGatt.GATT_SUCCESS, true);
			}
		};
		
		// Registered before the write so that a fast answer is not missed.
		ccts.addListener(task);
		
		server.requestWriteCctsCt();
		
		// No MSG_FAILED timeout is armed here; the 1 s fallback takes its place.
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING)) {
			mHandler.postDelayed(task, 1000);
		}
	}
	
	/**
	 * Combines the listener and Runnable types so that one anonymous object can be registered with
	 * the service and also posted to the handler.
	 */
	private interface WriteCctsCtNoWaitResponseCallbackTask extends IRemoteCasioCurrentTimeServiceListener, Runnable {
		
	}
	
	/**
	 * ウォッチにLocal Time Informationを送信する
	 */
	public void requestWriteCctsLti() {
		// Writes Local Time Information. Unlike the current-time write, completion comes from this
		// method's own listener, with a 20 s timeout.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCctsLti()");
		
		RemoteCasioCurrentTimeService service = mConnectWatchClient.getCasioCurrentTimeService();
		if(service == null) {
			Log.d(tag, "not found CASIO Current Time Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CCTS_LTI);
			return;
		}
		
		service.addListener(new IRemoteCasioCurrentTimeServiceListener() {
			@Override
			public void onWriteCurrentTime(int aStatus, boolean aHasError) {
			}
			
			@Override
			public void onWriteLocalTimeInformation(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CCTS_LTI);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCctsLti()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeLocalTimeInformation();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CCTS_LTI)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * CASIO Virtual Server Featureを書き込む
	 */
	public void requestWriteCvssCvsf() {
		// Writes the Virtual Server Feature. A per-call listener posts MSG_FINISH_WRITE_CVSS_CVSF
		// or MSG_FAILED, with a 20 s timeout.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCvssCvsf()");
		
		RemoteCasioVirtualServerService service = mConnectWatchClient.getCasioVirtualServerService();
		if(service == null) {
			Log.d(tag, "not found CASIO Virtual Server Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_CVSF);
			return;
		}
		
		service.addListener(new IRemoteCasioVirtualServerServiceListener() {
			@Override
			public void onWriteCasioVirtualServerFeature(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_CVSF);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssCvsf()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}

			@Override
			public void onChangedCasioANotWReqNot(int aStatus, byte aCasioANotWReqNot) {
			}

			@Override
			public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aEnabled) {
			}

			@Override
			public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aEnabled) {
			}
		});
		service.writeCasioVirtualServerFeature();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_CVSF)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * CASIO A_NOT_W_REQ_NOTのCCCDを書き込む
	 */
	public void requestWriteCvssANotWReqNotCcc(boolean aEnabled) {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCvssANotWReqNotCcc() enable=" + aEnabled);
		
		RemoteCasioVirtualServerService service = mConnectWatchClient.getCasioVirtualServerService();
		if(service == null) {
			Log.d(tag, "not found CASIO Virtual Server Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC);
			return;
		}
		
		service.addListener(new IRemoteCasioVirtualServerServiceListener() {
			@Override
			public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aEnabled) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				// Disabling never fails the run. A failed write finishes the step when the
				// callback reports notifications off. Example: an error status with aEnabled true
				// gives MSG_FAILED, while the same error with aEnabled false finishes.
				if(aStatus == BluetoothGatt.GATT_SUCCESS || !aEnabled) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotWReqNotCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}

			@Override
			public void onWriteCasioVirtualServerFeature(int aStatus) {
			}

			@Override
			public void onChangedCasioANotWReqNot(int aStatus, byte aCasioANotWReqNot) {
			}

			@Override
			public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aEnabled) {
			}
		});
		service.writeEnabledCasioANotWReqNotNotification(aEnabled);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * CASIO A_NOT_COM_SET_NOTのCCCDを書き込む
	 */
	public void requestWriteCvssANotComSetNotCcc(boolean aEnabled) {
		// Same rule as requestWriteCvssANotWReqNotCcc for the other CCCD: a failed write counts as
		// done when the callback reports notifications disabled.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCvssANotComSetNotCcc() enable=" + aEnabled);
		
		RemoteCasioVirtualServerService service = mConnectWatchClient.getCasioVirtualServerService();
		if(service == null) {
			Log.d(tag, "not found CASIO Virtual Server Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC);
			return;
		}
		
		service.addListener(new IRemoteCasioVirtualServerServiceListener() {
			@Override
			public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aEnabled) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				if(aStatus == BluetoothGatt.GATT_SUCCESS || !aEnabled) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotComSetNotCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}

			@Override
			public void onWriteCasioVirtualServerFeature(int aStatus) {
			}

			@Override
			public void onChangedCasioANotWReqNot(int aStatus, byte aCasioANotWReqNot) {
			}

			@Override
			public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aEnabled) {
			}
		});
		service.writeEnabledCasioANotComSetNotNotification(aEnabled);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * App Informationを読み込む
	 */
	public void requestReadCwfsAi() {
		// Reads App Information; the handler receives whether the app images match.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsAi()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_AI);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadAppInformation(int aStatus, boolean aUseAppImages) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadAppInformation match=" + aUseAppImages);
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// The match flag is boxed into msg.obj as a Boolean.
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_AI, aUseAppImages);
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsAi()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioAppInformation();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_AI)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * App Informationを書き込む
	 */
	public void requestWriteCwfsAi() {
		// Writes App Information with a 20 s timeout; no value is passed on.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsAi()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AI);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteAppInformation(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AI);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAi()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeCasioAppInformation();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AI)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * BLE Featuresを読み込む
	 */
	public void requestReadCwfsBLEF() {
		// Reads BLE Features and passes the feature bytes to the handler in msg.obj.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsBLEF()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_BLEF);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadBLEFeatures(int aStatus, byte[] aBLEFeatures) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadBLEFeatures value=" + Arrays.toString(aBLEFeatures));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_BLEF, aBLEFeatures);
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsBLEF()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioBLEFeatures();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_BLEF)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * デバイス名を読み込む
	 */
	public void requestReadGapsDn() {
		// Reads the device name from the GAP service; the name string is sent in msg.obj.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadGapsDn()");
		
		RemoteGAPService service = mConnectWatchClient.getGAPService();
		if(service == null) {
			Log.d(tag, "not found GAP Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_GAPS_DN);
			return;
		}
		
		service.addListener(new IRemoteGATServiceListener() {
			@Override
			public void onReadDeviceName(int aStatus, String aDeviceName) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadDeviceName value=" + aDeviceName);
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_GAPS_DN, aDeviceName);
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadGapsDn()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readDeviceName();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_GAPS_DN)) {
			// Uses the 10 s short timeout instead of the 20 s one.
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT);
		}
	}
	
	/**
	 * Tx Power Levelを読み込む
	 */
	public void requestReadTpsTpl() {
		// Reads the Tx Power Level. Only the status decides the outcome; the level itself is not
		// forwarded.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadTpsTpl()");
		
		RemoteTxPowerService service = mConnectWatchClient.getTxPowerService();
		if(service == null) {
			Log.d(tag, "not found TxPower Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_TPS_TPL);
			return;
		}
		
		service.addListener(new RemoteTxPowerService.IRemoteTxPowerServiceListener() {
			@Override
			public void onReadTxPowerLevel(int aStatus) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadTxPowerLevel status=" + aStatus);
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_TPS_TPL);
				} else {
					Log.w(tag, "config is failed. in requestReadTpsTpl()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readTxPowerLevel();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_TPS_TPL)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * デバイスのVersion情報を読み込む
	 */
	public void requestReadCwfsVersionInformation() {
		// Reads Version Information with a 20 s timeout.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsVersionInformation()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_VI);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadVersionInformation(int aStatus, byte[] aVersionInformation) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadVersionInformation value=" + Arrays.toString(aVersionInformation));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				// On success, the client's RemoteValueCache is stored in WatchInfo before the
				// handler is told.
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// RemoteValueCacheをWatchInfoに保存する
					getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_VI,
							Arrays.copyOf(aVersionInformation, aVersionInformation.length));
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsVersionInformation()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioVersionInformation();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_VI)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * DSTバージョンをVersion Informationに書き込む
	 */
	public void requestWriteCwfsVersionInformation(int aDstVersion) {
		// Builds a one-byte value that holds only the DST version and writes it through the array
		// overload.
		byte[] value = new byte[1];
		RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.setVersion(value, aDstVersion);
		requestWriteCwfsVersionInformation(value);
	}
	
	/**
	 * Version Informationを書き込む
	 */
	public void requestWriteCwfsVersionInformation(byte[] aValue) {
		// Writes Version Information. On success it also stores the RemoteValueCache in WatchInfo
		// before posting the finish message.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsVersionInformation() value=" + Arrays.toString(aValue));
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_VI);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteVersionInformation(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// RemoteValueCacheをWatchInfoに保存する
					getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_VI);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsVersionInformation()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeCasioVersionInformation(aValue);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_VI)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * デバイスの名前を読み込む
	 */
	public void requestReadCwfsWn() {
		// Reads the watch name; the string is sent in msg.obj.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsWn()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WN);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadWatchName(int aStatus, String aWatchName) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadWatchName value=" + aWatchName);
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WN, aWatchName);
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsWn()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioWatchName();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WN)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * DST Flagを読み込む
	 */
	public void requestReadCwfsDf() {
		// Reads the DST flag. The handler gets a copy, which checkAndUpdateCwfsDf can change in
		// place without touching the callback's array.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsDf()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DF);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadDstFlag(int aStatus, byte[] aDstFlag) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadDstFlag value=" + Arrays.toString(aDstFlag));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DF,
							Arrays.copyOf(aDstFlag, aDstFlag.length));
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsDf()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioDstFlag();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DF)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * DST Flagを書き込む
	 */
	public void requestWriteCwfsDf(byte[] aValue) {
		// Writes the DST flag with a 20 s timeout.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsDf()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DF);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteDstFlag(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DF);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDf()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeCasioDstFlag(aValue);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DF)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * DST Watch Stateを読み込む
	 */
	public void requestReadCwfsDstWatchState() {
		// Reads the DST watch state and passes a copy in msg.obj.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsDstWatchState()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DWS);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadDstWatchState(int aStatus, byte[] aDstWatchState) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadDstWatchState value=" + Arrays.toString(aDstWatchState));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DWS,
							Arrays.copyOf(aDstWatchState, aDstWatchState.length));
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsDstWatchState()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioDstWatchState();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DWS)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * DST Watch Stateの値一式を読み込む
	 */
	public void requestReadCwfsDstWatchStateReader() {
		// Reads the whole set of DST watch state values through a reader object instead of a
		// single characteristic.
		Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsDstWatchStateReader()");
		
		// The reader itself is sent to the handler as msg.obj, and the handler takes the values
		// from it.
		final DstWatchStateValuesCreator.DstWatchStateValuesReader reader = new DstWatchStateValuesCreator.DstWatchStateValuesReader(mConnectWatchClient);
		reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
			@Override
			public void onReadDstWatchStateValues(int aStatus) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadDstWatchStateValues status=" + aStatus);
				
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DWSR, reader);
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsDstWatchStateReader()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		
		// The timeout is armed after the read starts, unless the finish message is already queued.
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DWSR)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * DST Watch Stateの値一式を書き込む
	 */
	public void requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.DstWatchStateValues aValues) {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsDstWatchStateValues()");
		
		// A null set fails the run at once, unlike a missing service elsewhere.
		if(aValues == null) {
			Log.w(tag, "DstWatchStateValues is null.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
			return;
		}
		
		// When the DST state is not automatic, the configuration server is told whether DST is on
		// before the values are written.
		if(!aValues.isDstStateHTAuto()) {
			BleConfigurationServer server = mConnectWatchClient.getBleConfigurationServer();
			if(server != null) {
				server.setCurrentTimeDst(aValues.isDstStateHTDstOn());
			}
		}
		
		aValues.requestWriteWfs(mConnectWatchClient, new DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener() {
			@Override
			public void onWriteDstWatchStateValues(int aStatus) {
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				// On success the RemoteValueCache is saved to WatchInfo before
				// MSG_FINISH_WRITE_CWFS_DWSV is posted.
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// RemoteValueCacheをWatchInfoに保存する
					getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DWSV);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDstWatchStateValues()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DWSV)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * Location Indicatorを読み込む
	 */
	public void requestReadCwfsLi() {
		// Reads the Location Indicator; the value is boxed into msg.obj as an Integer.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsLi()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_LI);
			return;
		}
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadLocationIndicator(int aStatus, int aLocationIndicator) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadDstFlag command=" + aLocationIndicator);
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_LI, aLocationIndicator);
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsLi()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioLocationIndicator();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_LI)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * デバイスのモジュールIDを読み込む
	 */
	public void requestReadCwfsModuleId() {
		// Reads the module ID and passes a copy in msg.obj.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsModuleId()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_MI);
			return;
		}
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadModuleId(int aStatus, byte[] aValue) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadModuleId value=" + Arrays.toString(aValue));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_MI,
							Arrays.copyOf(aValue, aValue.length));
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in onReadModuleId()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioModuleId();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_MI)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * Kisyu Data Informationを読み込む
	 */
	public void requestReadCwfsKisyuDataInformation() {
		// Reads Kisyu Data Information and passes a copy in msg.obj.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsKisyuDataInformation()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_KDI);
			return;
		}
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadKisyuDataInformation(int aStatus, byte[] aValue) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadKisyuDataInformation value=" + Arrays.toString(aValue));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_KDI,
							Arrays.copyOf(aValue, aValue.length));
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsKisyuDataInformation()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioKisyuDataInformation();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_KDI)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * Watch Conditionを読み込む
	 */
	public void requestReadCwfsWatchCondition() {
		// Reads Watch Condition and passes a copy in msg.obj.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsWatchCondition()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WC);
			return;
		}
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadWatchCondition(int aStatus, byte[] aValue) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadWatchCondition value=" + Arrays.toString(aValue));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WC,
							Arrays.copyOf(aValue, aValue.length));
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in onReadWatchCondition()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioWatchCondition();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * STW Controlを読み込む
	 */
	public void requestReadCwfsSTWControl() {
		// Reads STW Control and passes a copy in msg.obj.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsSTWControl()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_STWC);
			return;
		}
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadSTWControl(int aStatus, byte[] aValue) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "requestReadCwfsSTWControl value=" + Arrays.toString(aValue));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_STWC,
							Arrays.copyOf(aValue, aValue.length));
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsSTWControl()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioSTWControl();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_STWC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * Setting for STW Connection Parameterを読み込む
	 */
	public void requestReadCwfsSSTWConnectionParameter() {
		// Reads Setting for STW Connection Parameter. The copy is what
		// updateCwfsSTWConnectionParameter can rewrite in place.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsSSTWConnectionParameter()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SSTWCP);
			return;
		}
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadSettingForSTWConnectionParameter(int aStatus, byte[] aValue) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "requestReadCwfsSSTWConnectionParameter value=" + Arrays.toString(aValue));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SSTWCP,
							Arrays.copyOf(aValue, aValue.length));
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsSSTWConnectionParameter()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioSettingForSTWConnectionParameter();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SSTWCP)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * Setting for STW Connection Parameterを書き込む
	 */
	public void requestWriteCwfsSSTWConnectionParameter(byte[] aValue) {
		// Writes Setting for STW Connection Parameter. On success the RemoteValueCache is saved to
		// WatchInfo.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsSSTWConnectionParameter() value=" + Arrays.toString(aValue));
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SSTWCP);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteSettingForSTWConnectionParameter(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// RemoteValueCacheをWatchInfoに保存する
					getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SSTWCP);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSSTWConnectionParameter()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeCasioSettingForSTWConnectionParameter(aValue);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SSTWCP)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * うるう秒情報を書き込む
	 */
	public void requestWriteCwfsLeapSecondInformation() {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsLeapSecondInformation()");
		
		String errorLog = null;
		RemoteCasioWatchFeaturesService service = null;
		// Skipped as finished when the device type says no leap-second setting is needed. A null
		// device type does not skip the step.
		if(mDeviceType != null && !mDeviceType.isEnableLeapSecondSetting()) {
			errorLog = "setting of leap second is unnecessary on this device.";
		} else {
			service = mConnectWatchClient.getCasioWatchFeaturesService();
			if(service == null) {
				errorLog = "not found CASIO Watch Features Service.";
			}
		}
		
		if(errorLog != null) {
			Log.d(tag, errorLog);
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_LSI);
			return;
		}
		
		// A final copy so that the anonymous listener can refer to the service.
		final RemoteCasioWatchFeaturesService lsiService = service;
		// The current leap second, the next leap second and the next update date all come from the
		// DST info's leap-second data.
		LeapSecond leap = CasioLib.getInstance().getAirData().getDstInfo().getLeapSecond();
		
		lsiService.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteLeapSecondInformation(int aStatus) {
				lsiService.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// RemoteValueCacheをWatchInfoに保存する
					getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_LSI);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsLeapSecondInformation()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		lsiService.writeLeapSecondInformation(
			leap.getCurrentLeapSecond(),
			leap.getNextLeapSecond(),
			leap.getNextUpdateYear(),
			leap.getNextUpdateMonth(),
			leap.getNextUpdateDay());
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_LSI)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * Immediate Alertに探索リクエストを書き込む(応答は待たない)
	 */
	public void requestWriteIasAl() {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteIasAl()");
		
		RemoteImmediateAlertService service = mConnectWatchClient.getImmediateAlertService();
		if(service == null) {
			Log.d(tag, "not found Immediate Alert Service.");
		} else {
			// Writes IAS_AL_REQUEST_DISCOVER without waiting for an answer.
			service.writeAlertLevel(IAS_AL_REQUEST_DISCOVER);
		}
		// The finish message is sent at once, whether the service exists or not and whatever the
		// write's outcome.
		mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_IAS_AL);
	}
	
	/**
	 * Link LossのAlert Levelを書き込む
	 */
	public void requestWriteLlsAlertLevel() {
		// Writes the Link Loss alert level with a 20 s timeout.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteLlsAlertLevel()");
		
		RemoteLinkLossService service = mConnectWatchClient.getLinkLossService();
		if(service == null) {
			Log.d(tag, "not found Link Loss Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_LLS_AL);
			return;
		}
		
		service.addListener(new RemoteLinkLossService.IRemoteLinkLossServiceListener() {
			@Override
			public void onWriteAlertLevel(int aStatus, boolean aHasError) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_LLS_AL);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in onWriteAlertLevel()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		// The level comes from preferences.
		service.writeAlertLevel(CasioLibPrefs.getLinkLossAlertLevel(mGattClientService));
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_LLS_AL)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * デバイスのコネクションパラメータ情報を書き込む
	 */
	public void requestWriteCwfsConnectionParameterManager(byte[] aValue) {
		// Writes the Connection Parameter Manager, usually an array adjusted by
		// updateCwfsConnectionParameterManager. On success the RemoteValueCache is saved to
		// WatchInfo.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsConnectionParameterManager() value=" + Arrays.toString(aValue));
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CPM);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteConnectionParameterManager(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// RemoteValueCacheをWatchInfoに保存する
					getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CPM);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsConnectionParameterManager()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeCasioConnectionParameterManager(aValue);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CPM)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * デバイスの接続パラメータ情報を読み込む
	 */
	public void requestReadCwfsConnectionParameterManager() {
		// Reads the Connection Parameter Manager; a copy is sent so it can be adjusted in place.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsConnectionParameterManager()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CPM);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadConnectionParameterManager(int aStatus, byte[] aValue) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "requestReadCwfsConnectionParameterManager value=" + Arrays.toString(aValue));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CPM,
							Arrays.copyOf(aValue, aValue.length));
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsConnectionParameterManager()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioConnectionParameterManager();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CPM)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * ウォッチ名を書き込む
	 */
	public void requestWriteCwfsWn(String aValue) {
		// Writes the watch name with a 20 s timeout.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsWn() name=" + aValue);
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_WN);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteWatchName(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_WN);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsWn()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeCasioWatchName(aValue);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_WN)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * 行き先キーコマンダーの値を読み込む
	 */
	public void requestReadCwfsCdkc() {
		// Reads the destination of the key commander; the string is sent in msg.obj.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsCdkc()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CDKC);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadDestinationOfKeyCommander(int aStatus, String aDestinationOfKeyCommander, boolean aEnabled) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadDestinationOfKeyCommander value=" + aDestinationOfKeyCommander);
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CDKC,
							aDestinationOfKeyCommander);
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsCdkc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioDestinationOfKeyCommander();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CDKC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * 行き先キーコマンダーの値を書き込む
	 */
	public boolean requestWriteCwfsCdkc(String aValue) {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWtiteCwfsCdkc()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC);
			// Returns false only when the service is missing, after the finish message has already
			// been posted. Every other path returns true.
			return false;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteDestinationOfKeyCommander(int aStatus, boolean aEnabled) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				// A failed write still finishes the step when the callback reports aEnabled false.
				if(aStatus == BluetoothGatt.GATT_SUCCESS || !aEnabled) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		// The value is always written with the second argument false.
		service.writeCasioDestinationOfKeyCommander(aValue, false);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
		
		return true;
	}
	
	/**
	 * 行き先キーコマンダーのCCCDを書き込む
	 */
	public void requestWriteCwfsCdkcCcc(boolean aEnabled) {
		// Writes the key-commander CCCD. A failure counts as done when the callback reports it
		// disabled.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsCdkcCcc() enable=" + aEnabled);
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC_CCC);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteDestinationOfKeyCommanderCcc(int aStatus, boolean aEnabled) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS || !aEnabled) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkcCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeEnabledCasioDestinationOfKeyCommanderIndication(aEnabled);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * CASIO Alert NotificationのControl PointのCCCDを書き込む
	 */
	public void requestWriteCansAncpCcc(boolean aEnabled) {
		// Writes the Alert Notification Control Point CCCD. A failure counts as done when the
		// callback reports it disabled.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCansAncpCcc() enable=" + aEnabled);
		
		RemoteCasioAlertNotificationService service = mConnectWatchClient.getCasioAlertNotificationService();
		if(service == null) {
			Log.d(tag, "not found CASIO Alert Notification Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CANS_ANCP_CCC);
			return;
		}
		
		service.addListener(new RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener() {
			@Override
			public void onWriteAlertNotificationControlPointCcc(int aStatus, boolean aEnabled) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS || !aEnabled) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CANS_ANCP_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCansAncpCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeEnabledAlertNotificationControlPointIndication(aEnabled);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CANS_ANCP_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * CASIO Immediate AlertのAlert LevelのCCCDを書き込む
	 */
	public void requestWriteCiasAlCcc(boolean aEnabled) {
		// Writes the alert-level CCCD of the immediate-alert service. Level-change callbacks are
		// ignored by this per-call listener.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCiasAlCcc() enable=" + aEnabled);
		
		RemoteCasioImmediateAlertService service = mConnectWatchClient.getCasioImmediateAlertService();
		if(service == null) {
			Log.d(tag, "not found CASIO Find Me Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CIAS_AL_CCC);
			return;
		}
		
		service.addListener(new IRemoteCasioImmediateAlertServiceListener() {
			@Override
			public void onChangedAlertLevel(AlertLevel aAlertLevel) {
			}
			
			@Override
			public void onWriteAlertLevelCcc(int aStatus, boolean aEnabled) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS || !aEnabled) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CIAS_AL_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeEnabledAlertLevelNotification(aEnabled);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CIAS_AL_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * CASIO Phone Alert StatusのRinger Control PointのCCCDを書き込む
	 */
	public void requestWriteCpassRcpCcc(boolean aEnabled) {
		// Writes the Ringer Control Point CCCD. A failure counts as done when the callback reports
		// it disabled.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCpassRcpCcc() enable=" + aEnabled);
		
		RemoteCasioPhoneAlertStatusService service = mConnectWatchClient.getCasioPhoneAlertStatusService();
		if(service == null) {
			Log.d(tag, "not found CASIO Phone Alert Status Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CPASS_RCP_CCC);
			return;
		}
		
		service.addListener(new RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener() {
			@Override
			public void onChangedRingerControlPoint(byte aRingerControlPoint) {
			}
			
			@Override
			public void onWriteRingerControlPointCcc(int aStatus, boolean aEnabled) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS || !aEnabled) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CPASS_RCP_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCpassRcpCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeEnabledRingerControlPointNotification(aEnabled);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CPASS_RCP_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * DSTデータをGATTサーバ経由でデバイスに送る
	 */
	public void requestSendDstData(boolean aEnableDstSelectionData) {
		// Sends the DST data through the phone's own GATT server, as convoy data addressed to this
		// device, rather than writing to the watch's service.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestSendDstData() hasDstSelectionData=" + aEnableDstSelectionData);
		
		// A missing server or a missing Watch Features service skips the step as finished.
		GattServerService server = mGattClientService.getGattServerService();
		if(server == null) {
			Log.d(tag, "not found GattServerService.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_SEND_DST_DATA);
			return;
		}
		final WatchFeaturesService service = server.getWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_SEND_DST_DATA);
			return;
		}
		
		List<byte[]> sendTimingList = getDstData(aEnableDstSelectionData);
		// No timeout is armed; the outcome depends on the send listener. The type byte 2 is shared
		// with requestWriteDstData.
		service.sendConvoyData(mDevice, (byte) 2, sendTimingList, new ISendConvoyDataListener() {
			@Override
			public void onSendConvoyData(boolean aSuccess) {
				if(!aSuccess) {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestSendDstData()");
				}
				mHandler.sendEmptyMessage(aSuccess ? ConfigurationHandlerBase.MSG_FINISH_SEND_DST_DATA : ConfigurationHandlerBase.MSG_FAILED);
			}
		});
	}
	
	/**
	 * DSTデータをデバイスに書き込む
	 */
	public void requestWriteDstData(boolean aEnableDstSelectionData) {
		// Same data as requestSendDstData, but written as convoy data through the watch's own
		// service. No timeout is armed.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteDstData() hasDstSelectionData=" + aEnableDstSelectionData);
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_DST_DATA);
			return;
		}
		
		List<byte[]> sendTimingList = getDstData(aEnableDstSelectionData);
		service.writeConvoyData((byte) 2, sendTimingList,
			new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
			@Override
			public void onWriteConvoyData(boolean aSuccess) {
				if(!aSuccess) {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteDstData()");
				}
				mHandler.sendEmptyMessage(aSuccess ? ConfigurationHandlerBase.MSG_FINISH_WRITE_DST_DATA: ConfigurationHandlerBase.MSG_FAILED);
			}
		});
	}
	
	/**
	 * DstDataを取得する
	 * @param hasDstSelectionData	DstSelectionDataを含むかどうか
	 */
	private List<byte[]> getDstData(boolean hasDstSelectionData) {
		List<byte[]> result = new ArrayList<byte[]>();
		
		// DstRuleの追加
		DstRules dstRules = CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
		// Each DST rule becomes its own chunk, with no merging.
		for(int i = 0, n = dstRules.getSize(); i < n; i++) {
			result.add(dstRules.getData(i));
		}
		
		// Selections are packed into chunks of at most 20 bytes. Example: sizes 8, 8, 8 give 16
		// after the second merge; the third would make 24, so the 16-byte chunk is added and the
		// third starts a new chunk, which is added as the last one.
		if(hasDstSelectionData) {
			// DstSelection追加(1回の書き込みサイズを超えないようにまとめる)
			final int MAX_WRITE_VALUE_ONCE = 20;
			byte[] target = new byte[0];
			DstSelections selections = CasioLib.getInstance().getAirData().getDstInfo().getDstSelections();
			for(int i = 0, n = selections.getSize(); i < n; i++) {
				byte[] add = selections.getData(i);
				// A selection larger than 20 bytes on its own still becomes a chunk of its own
				// size, through the else branch.
				if(target.length + add.length <= MAX_WRITE_VALUE_ONCE) {
					// 収まる場合はマージしていく
					byte[]  newTarget = Arrays.copyOf(target, target.length + add.length);
					System.arraycopy(add, 0, newTarget, target.length, add.length);
					target = newTarget;
				} else {
					// 収まらない場合はここまでを追加し、次のデータから始める
					result.add(target);
					target = add;
				}
				
				// The tail chunk is added inside the loop on the last index. With no selections
				// nothing is added, and the result holds only the rules.
				if(i == n - 1 && target.length > 0) {
					// 最後のデータを追加する
					result.add(target);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 基本設定を読み込む
	 */
	public void requestReadCwfsSBasic(final boolean aForceSuccess) {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsSBasic()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadSettingForBasic(int aStatus, byte[] aBasicSetting) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadSettingForBasic value=" + Arrays.toString(aBasicSetting));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC,
							Arrays.copyOf(aBasicSetting, aBasicSetting.length));
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsSBasic()");
					// With aForceSuccess, a read failure still finishes the step, with null in
					// msg.obj instead of a value.
					mHandler.sendEmptyMessage(aForceSuccess ? ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC : ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioSettingForBasic();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * 基本設定を書き込む
	 */
	public void requestWriteCwfsSBasic(byte[] aValue) {
		// Writes Setting for Basic, often after checkAndUpdateCwfsSBasic has adjusted it.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsSBasic()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBASIC);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteSettingForBasic(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBASIC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeCasioSettingForBasic(aValue);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBASIC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * Current Time Managerを読み込み、時刻更新の結果を待つ
	 */
	public void requestWriteCurrentTimeManagerTimeUpdate(final boolean updateSetTimeOnCannotUpdate) {
		// Uses two listeners. The read of the Current Time Manager only reports failure. The
		// step's result comes from TimeAdjustmentServerForAlwaysConnect through onUpdateTime.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCurrentTimeManagerTimeUpdate()");
		
		final RemoteCasioWatchFeaturesService wfs = mConnectWatchClient.getCasioWatchFeaturesService();
		if(wfs == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_CTM_TIME_UPDATE);
			return;
		}
		
		final TimeAdjustmentServerForAlwaysConnect server = mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
		// A missing server fails the run, while a missing Watch Features service skips the step as
		// finished.
		if(server == null) {
			Log.d(tag, "not found TimeAdjustmentServerForAlwaysConnect.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
			return;
		}
		
		wfs.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadCurrentTimeManager(int aStatus, byte aCtm) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadCurrentTimeManager command=" + aCtm);
				
				wfs.removeListener(this);
				
				// Success is silent here. The timeout stays pending until onUpdateTime removes it.
				if(aStatus != BluetoothGatt.GATT_SUCCESS) {
					Log.w(tag, "config is failed. in requestWriteCurrentTimeManagerTimeUpdate()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		server.addOnUpdateTimeListener(new IOnUpdateTimeListener() {
			
			@Override
			public void onModifiedWatchStatus(boolean aRequired, boolean aSamePhoneTimezoneRequired) {
			}
			
			@Override
			public void onUpdateTime(boolean modified, UpdateTimeResult updateTimeResult) {
				// Calls with modified true are ignored, and the listener stays registered to wait
				// for the final result.
				if(modified) return;
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "requestWriteCurrentTimeManagerTimeUpdate() onUpdateTime result=" + updateTimeResult + ", updateSetTimeOnCannotUpdate=" + updateSetTimeOnCannotUpdate);
				
				server.removeOnUpdateTimeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				// 更新できなかった場合も、指定があれば時刻設定日時を更新する
				if(updateSetTimeOnCannotUpdate && updateTimeResult == UpdateTimeResult.CANNOT_UPDATE) {
					// With updateSetTimeOnCannotUpdate set, CANNOT_UPDATE still stamps
					// SET_TIME_LATEST with the corrected current time and saves WatchInfo.
					WatchInfo info = getWatchInfo();
					info.setTime(TimeDataType.SET_TIME_LATEST, TimeCorrectInfo.getInstance().currentTimeMillis());
					mGattClientService.updateWatchInfo(info);
				}
				
				// SUCCESS and CANNOT_UPDATE both finish the step; any other result fails the run.
				if(updateTimeResult == UpdateTimeResult.SUCCESS || updateTimeResult == UpdateTimeResult.CANNOT_UPDATE) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_CTM_TIME_UPDATE);
				} else {
					Log.w(tag, "config is failed. in requestWriteCurrentTimeManagerTimeUpdate()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
			
			@Override
			public void onReadWatchConditionAfterUpdateTime() {
			}
		});
		
		// The read starts only after both listeners are in place.
		wfs.readCasioCurrentTimeManager();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_CTM_TIME_UPDATE)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * 潮汐データのアプリ設定を必要に応じて時計に書き戻す
	 */
	public void requestReturnTideDataAppSetting() {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReturnTideDataAppSetting()");
		
		DeviceType deviceType = mDeviceType;
		// Devices without tide data, or with no device type, skip the step as finished.
		if(deviceType == null || !deviceType.isEnableTideData()) {
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_RETURN_TD_APP_SETTING);
			return;
		}
		
		// Reads the tide settings from the remote value cache in WatchInfo, not from the watch.
		byte[] tideSettingsValue = getWatchInfo().getRemoteValueCache().getTideDataValue((byte) 2);
		Log.d(tag, "requestReturnTideDataAppSetting() tideSettingsValue=" + CasioLibUtil.toHaxString(tideSettingsValue));
		// Returns at once unless the data number in those settings equals 4.
		if(RemoteCasioWatchFeaturesService.getTideDataDataNoOnTideSettings(tideSettingsValue) != 4) {
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_RETURN_TD_APP_SETTING);
			return;
		}
		
		// Blocks the calling thread for 2000 ms before the write.
		SystemClock.sleep(2000L);
		Log.d(tag, "configuration - requestReturnTideDataAppSetting() wait 2000ms is finished.");
		
		final int harborsId = RemoteCasioWatchFeaturesService.getTideDataAppHarborsIdOnTideSettings(tideSettingsValue);
		// The outcome of the write is only logged. The step finishes either way, and no timeout is
		// armed.
		new WatchDataWriter(mGattClientService, mConnectWatchClient, null).writeTideData(harborsId, tideSettingsValue, new IOnFinishListener() {
			@Override
			public void onFinish(boolean success) {
				Log.d(Tag.BLUETOOTH, "requestReturnTideDataAppSetting() onFinish success=" + success + ", harborsId=" + harborsId);
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_RETURN_TD_APP_SETTING);
			}
		});
	}
	
	public void setWfsBlefKindsOfConnection(int connectionKind) {
		boolean isFirstSetKindsOfConnection = false;
		// -1 means not yet set. Only the first call notifies GattClientService; later calls change
		// the value silently. Example: -1 to 3 sends the notice, then 3 to 5 does not.
		if(mWfsBlefKindsOfConnection == -1) {
			isFirstSetKindsOfConnection = true;
		}
		mWfsBlefKindsOfConnection = connectionKind;
		Calendar c = TimeCorrectInfo.getInstance().currentCalendarUTC();
		Log.d(Tag.BLUETOOTH,
			"call notifyOnFixedKindsOfConnection()"
				+ " time=" + CasioLibUtil.toString(c)
				+ ", kindOfConnection=" + mWfsBlefKindsOfConnection
				+ ", isNewConnect=" + mIsNewConnect
				+ ", firstSet=" + isFirstSetKindsOfConnection);
		
		if(isFirstSetKindsOfConnection) {
			mGattClientService.notifyOnFixedKindsOfConnection(mDevice, c, mWfsBlefKindsOfConnection, mIsNewConnect);
		}
	}
	
	/**
	 * AirDataに基づく時計設定を書き込む
	 * @param wfsBlefKindsOfConnection	接続形態
	 * @param callback	終了通知先
	 */
	public void requestWriteWatchSettingOnAirData(int wfsBlefKindsOfConnection, ISequenceCallback callback) {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteWatchSettingOnAirData() kindsOfConnection=" + wfsBlefKindsOfConnection);
		DeviceType deviceType = mDeviceType;
		// The sequence reports to the caller's callback, not to the handler.
		new BleConfigurationAirDataSequence(mGattClientService, mConnectWatchClient, deviceType, wfsBlefKindsOfConnection, callback).writeWatchSetting();
	}
	
	/**
	 * ConfigParameterの値を書き込む
	 */
	public void requestWriteConfigParameter() {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteConfigParameter()");
		
		// The finish message is posted whatever the result, so a failed write does not fail the
		// run.
		ConfigParameterWriter.write(mGattClientService, mConnectWatchClient, new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
			
			@Override
			public void onWriteConvoyData(boolean success) {
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CONFIG_PARAMETER);
			}
		});
	}
	
	/**
	 * RAMデータを書き込む
	 */
	public void requestWriteWatchRamData(WatchRamDataWriter.RamDataType ramDataType) {
		Log.d(Tag.BLUETOOTH, "configuration - requestWriteWatchRamData() ramDataType=" + ramDataType);
		
		// Finishes the step whatever the result of the RAM write.
		new WatchRamDataWriter(mConnectWatchClient, new WatchRamDataWriter.IOnFinishListener() {
			@Override
			public void onFinish(boolean success) {
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_WATCH_RAM_DATA);
			}
		}).writeRamData(ramDataType);
	}
	
	/**
	 * ログ&ポイントメモリを読み込む
	 * @param force	強制実行かどうか
	 */
	public void requestTransLogAndPointMemoryData(final boolean force) {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestTransLogAndPointMemoryData() start. force=" + force);
		
		// Unforced runs are skipped when auto-transmit is off or when a transfer already ran today
		// (UTC).
		if(!force) {
			if(!CasioLibPrefs.isWatchDataLogAutoTransmitEnabled(mGattClientService)) {
				Log.d(tag, "cancel requestTransLogAndPointMemoryData, setting is disable.");
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_LOG_AND_POINT_MEMORY_DATA);
				return;
			}
			
			WatchInfo wi = getWatchInfo();
			if(isToday(wi.getTime(TimeDataType.GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO))) {
				Log.d(tag, "cancel requestTransLogAndPointMemoryData, requested on same day.");
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_LOG_AND_POINT_MEMORY_DATA);
				return;
			}
		}
		
		new WatchDataForLogReceiver(mGattClientService, mConnectWatchClient, new WatchDataForLogReceiver.IOnFinishListener() {
			@Override
			public void onFinish(boolean success) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "configuration - requestWriteConfigParameter() finish. success=" + success);
				
				// The day stamp is written only after a successful unforced transfer. A failure
				// therefore lets a later run on the same day try again, and forced runs leave the
				// stamp alone.
				if(success && !force) {
					WatchInfo info = getWatchInfo();
					info.setTime(TimeDataType.GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO, TimeCorrectInfo.getInstance().currentTimeMillis());
					mGattClientService.updateWatchInfo(info);
				}
				
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_LOG_AND_POINT_MEMORY_DATA);
			}
		}, true).loadLogAndPointMemory();
	}
	
	/**
	 * 高度データを受信する
	 */
	public void requestTransAltitudeData() {
		final Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestTransAltitudeData()");
		
		final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
		if(server == null) {
			Log.d(tag, "not found ConvoyDataReceiveServer.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_ALTITUDE_DATA);
			return;
		}
		
		// No timeout is armed. The transfer uses TimeOutType.ABORT, and the result string comes
		// back in msg.obj.
		server.addListener(new OnStateChangedListener() {
			@Override
			public void onFinishAltitudeDataTrans(String result) {
				server.removeListener(this);
				
				Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_ALTITUDE_DATA, result);
				mHandler.sendMessage(msg);
			}
		});
		server.startDataTransfer(DataType.ALTITUDE, TimeOutType.ABORT);
	}
	
	/**
	 * 高度計の補正を行う
	 */
	public void requestStartCorrectAltimeter() {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestStartCorrectAltimeter()");
		
		LocationAndHeightServer locationAndHeightServer = mConnectWatchClient.getLocationAndHeightServer();
		if(locationAndHeightServer == null) {
			Log.d(tag, "not found Location & Height Server.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_CORRECT_ALTIMETER);
			return;
		}
		
		// A per-device preference, keyed by the device address.
		boolean useAutoCorrectAltimeter = CasioLibPrefs.getLocationAndHeightUseAutoCorrectAltitude(mGattClientService, mDevice.getAddress());
		Log.d(tag, "requestStartCorrectAltimeter useAutoCorrectAltimeter=" + useAutoCorrectAltimeter);
		// With auto-correction on, the LocationAndHeightServer does the work and the step finishes
		// whatever the result, with no timeout.
		if(useAutoCorrectAltimeter) {
			locationAndHeightServer.requestCorrectAltimeter(new LocationAndHeightServer.IOnCorrectAltimeterListener() {
				@Override
				public void onFinishCorrectAltimeter(boolean success) {
					Log.d(Tag.BLUETOOTH, "requestStartCorrectAltimeter success=" + success);
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_CORRECT_ALTIMETER);
				}
			});
			return;
		}
		
		// Without auto-correction, the altimeter correction value is written to the watch. Success
		// also saves the RemoteValueCache to WatchInfo.
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_CORRECT_ALTIMETER);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteCorrectSensor(int aStatus, byte[] aValue) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// RemoteValueCacheをWatchInfoに保存する
					getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_CORRECT_ALTIMETER);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestStartCorrectAltimeter()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeCasioCorrectSensor(RemoteCasioWatchFeaturesService.createCorrectSensorValueForAltimeter((byte) 1, 0));
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_CORRECT_ALTIMETER)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * CEPデータを書き込む
	 */
	public void requestTransCEPData() {
		final Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestTransCEPData() start.");
		
		IWriteCallback callback = new IWriteCallback() {
			@Override
			public void onFinish() {
				Log.d(tag, "configuration - requestTransCEPData() finish.");
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_CEP_DATA);
			}
		};
		// The finish message is posted when the writer calls back, with no success flag and no
		// timeout.
		new WatchDataWriter(mGattClientService, mConnectWatchClient, callback, true).writeWatchData(WatchDataType.CEP);
	}
	
	/**
	 * 運動データを受信する
	 */
	public void requestTransExerciseData(final DataType dataType) {
		// Same flow as requestTransAltitudeData, for the data type the caller gives.
		final Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestTransExerciseData() dataType=" + dataType);
		
		final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
		if(server == null) {
			Log.d(tag, "not found ConvoyDataReceiveServer.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_EXERCISE_DATA);
			return;
		}
		
		server.addListener(new OnStateChangedListener() {
			@Override
			public void onFinishExerciseDataTrans(String result) {
				server.removeListener(this);
				
				Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_EXERCISE_DATA, result);
				mHandler.sendMessage(msg);
			}
		});
		server.startDataTransfer(dataType, TimeOutType.ABORT);
	}
	
	/**
	 * 指定時刻が今日かどうか
	 * @return	trueの場合、今日の日時
	 */
	private static boolean isToday(@UseCommonTime long aTimeOnLastTimes) {
		// Compares day of year and year in UTC. Example: a stored time on day 45 and now on day 45
		// of the same year gives true, while day 45 of last year gives false.
		TimeCorrectInfo instance = TimeCorrectInfo.getInstance();
		Calendar lastGoogleAnalyticsSent = TimeCorrectInfo.getCommonCalendarUTC(aTimeOnLastTimes);
		Calendar now = instance.currentCalendarUTC();
		boolean sameDate = (lastGoogleAnalyticsSent.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR));
		boolean sameYear = (lastGoogleAnalyticsSent.get(Calendar.YEAR) == now.get(Calendar.YEAR));
		return sameDate && sameYear;
	}
	
	/**
	 * 釣りデータを受信する
	 */
	public void requestTransFishData() {
		// Same flow as requestTransAltitudeData, for fish data.
		final Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestTransFishData()");
		
		final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
		if(server == null) {
			Log.d(tag, "not found ConvoyDataReceiveServer.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_FISH_DATA);
			return;
		}
		
		server.addListener(new OnStateChangedListener() {
			@Override
			public void onFinishFishDataTrans(String result) {
				server.removeListener(this);
				
				Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_FISH_DATA, result);
				mHandler.sendMessage(msg);
			}
		});
		server.startDataTransfer(DataType.FISH, TimeOutType.ABORT);
	}
	
	/**
	 * GoogleAnalyticsデータを受信し、保存する
	 * @param timeOutType	タイムアウト時間タイプ
	 * @param force	強制実行かどうか
	 */
	public void requestTransGoogleAnalyticsData(final TimeOutType timeOutType, final boolean force) {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestTransGoogleAnalyticsData() timeout-time=" + timeOutType + ", force=" + force);
		// A missing receive server skips the step as finished.
		final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
		if(server == null) {
			Log.d(tag, "not found ConvoyDataReceiveServer.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA);
			return;
		}
		
		// 強制でなければGoogleAnalyticsを1日1回のみ実行する
		if(!force && isToday(getWatchInfo().getTransGoogleAnalyticsTimeForOnceADay())) {
			tag = Tag.BLUETOOTH;
			Log.d(tag, "cancel requestTransGoogleAnalyticsData, requested on same day.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA);
			return;
		}
		
		final OnStateChangedListener listener = new OnStateChangedListener() {
			@Override
			public void onFinishGoogleAnalyticsDataTrans(WatchGoogleAnalyticsInfo info) {
				server.removeListener(this);
				
				// A null info means no status update and no day stamp, so an unforced transfer can
				// run again the same day. The finish message still goes out, with null as msg.obj.
				if(info != null) {
					WatchInfo wi = getWatchInfo();
					// The status data takes the kinds of connection and whether this is a new
					// connection.
					info.updateWatchStatusData(mGattClientService, wi, mWfsBlefKindsOfConnection, mIsNewConnect);
					
					// 強制でなければ実行日時を記録しておく
					if(!force) {
						wi.setTransGoogleAnalyticsTimeForOnceADay(TimeCorrectInfo.getInstance().currentTimeMillis());
						mGattClientService.updateWatchInfo(wi);
					}
				}
				
				Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA, info);
				mHandler.sendMessage(msg);
			}
		};
		// The listener is added before the device-type check and removed again when there is no
		// type.
		server.addListener(listener);
		DeviceType deviceType = mDeviceType;
		if(deviceType == null) {
			Log.w(Tag.BLUETOOTH, "requestTransGoogleAnalyticsData() DeviceType is null.");
			server.removeListener(listener);
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA);
		} else {
			server.startDataTransfer(deviceType.getGoogleAnalyticsDataType(), timeOutType);
		}
	}
	
	/**
	 * AirDataを更新する
	 * @param wfsBlefKindsOfConnection	接続形態
	 */
	public void requestWriteAirData(int wfsBlefKindsOfConnection) {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteAirData() kindsOfConnection=" + wfsBlefKindsOfConnection);
		
		DeviceType deviceType = mDeviceType;
		// The finish message is posted whatever the success flag.
		ISequenceCallback c = new ISequenceCallback() {
			
			@Override
			public void onFinish(boolean success) {
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_AIR_DATA);
			}
		};
		new BleConfigurationAirDataSequence(mGattClientService, mConnectWatchClient, deviceType, wfsBlefKindsOfConnection, c).updateAirData();
	}
	
	/**
	 * Setting for BLEのCCCDを書き込む
	 */
	public void requestWriteCwfsSBleCcc(boolean aEnabled) {
		// Writes the Setting for BLE CCCD. A failure counts as done when the callback reports it
		// disabled.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsSBleCcc() enable=" + aEnabled);
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE_CCC);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteWfsSettingForBLECcc(int aStatus, boolean aEnabled) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS || !aEnabled) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBleCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeEnabledCasioSettingForBLEIndication(aEnabled);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * Setting for HandSetのCCCDを書き込む
	 */
	public void requestWriteCwfsSHSCcc(boolean aEnabled) {
		// Writes the Setting for HandSet CCCD. A failure counts as done when the callback reports
		// it disabled.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsSHSCcc() enable=" + aEnabled);
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SHS_CCC);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteWfsSettingForHandSetCcc(int aStatus, boolean aEnabled) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS || !aEnabled) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SHS_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSHSCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeEnabledCasioSettingForHandSetIndication(aEnabled);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SHS_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * BLE値を読み込む
	 */
	public void requestReadCwfsSBLE() {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsSBLE()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadSettingForBLE(int aStatus, byte[] aSettingForBLE, boolean aHasError) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadSettingForBLE value=" + Arrays.toString(aSettingForBLE));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				// Three outcomes: success sends a copy; a failure without the error flag finishes
				// with no value; a failure with the error flag fails the run.
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE,
							Arrays.copyOf(aSettingForBLE, aSettingForBLE.length));
					mHandler.sendMessage(msg);
				} else if(!aHasError) {
					// 値なしで完了とする
					service.removeListener(this);
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsSBLE()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioSettingForBLE();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE)) {
			// Uses the 10 s short timeout.
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT);
		}
	}
	
	/**
	 * BLE値を書き込む(必要に応じてペアリングを待つ)
	 */
	public void requestWriteCwfsSBLE(byte[] aValue) {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsSBLE()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE);
			return;
		}
		
		// The listener also acts as the pairing poll. Its result handling and its bonding wait
		// share one object so that each can cancel the other.
		WriteCwfsSBLEListener listener = new WriteCwfsSBLEListener(service, aValue);
		service.addListener(listener);
		service.writeCasioSettingForBLE(aValue);
		
		// No fixed timeout here. The poll starts 300 ms after the write, and the write callback
		// cancels it.
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE)) {
			mHandler.postDelayed(listener, WAIT_BONDING_INTERVAl);
		}
	}
	
	/**
	 * Setting for ALMを読み込む
	 */
	public void requestReadCwfsSALM() {
		// Reads Setting for ALM with a 20 s timeout.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsSALM()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SALM);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadSettingForALM(int aStatus, byte[] aSettingForALM) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "onReadSettingForALM value=" + aSettingForALM);
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SALM, aSettingForALM);
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsSALM()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioSettingForALM();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SALM)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * All FeaturesのCCCDを書き込む
	 */
	public void requestWriteCwfsAfCcc(boolean aEnabled) {
		// Writes the All Features CCCD. Unlike most CCCD writes, a failure fails the run even when
		// disabling.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsAfCcc() enable=" + aEnabled);
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AF_CCC);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteAllFeaturesCcc(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AF_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAfCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeEnabledAllFeaturesNotification(aEnabled);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AF_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * Multiple All FeaturesのCCCDを書き込む
	 */
	public void requestWriteCwfsMafCcc(boolean aEnabled) {
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsMafCcc() enable=" + aEnabled);
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_MAF_CCC);
			return;
		}
		// Skipped as finished when the client has no Multiple All Features server.
		if(mConnectWatchClient.getCasioMultipleAllFeaturesServer() == null) {
			Log.d(tag, "cancel requestWriteCwfsMafCcc() Multiple All Features is not supported.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_MAF_CCC);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteMultipleAllFeaturesCcc(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_MAF_CCC);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsMafCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeEnabledMultipleAllFeaturesNotification(aEnabled);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_MAF_CCC)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * アドバタイズパラメータを書き込む
	 */
	public void requestWriteCwfsAdvertiseParameterManager(byte[] aValue) {
		// Writes the Advertise Parameter Manager, typically after
		// updateCwfsAdvertiseParameterManager. On success the RemoteValueCache is saved to
		// WatchInfo.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestWriteCwfsAdvertiseParameterManager() value=" + Arrays.toString(aValue));
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_APM);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteAdvertiseParameterManager(int aStatus) {
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					// RemoteValueCacheをWatchInfoに保存する
					getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_APM);
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAdvertiseParameterManager()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.writeCasioAdvertiseParameterManager(aValue);
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_APM)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * アドバタイズパラメータを読み込む
	 */
	public void requestReadCwfsAdvertiseParameterManager() {
		// Reads the Advertise Parameter Manager and sends a copy that can be adjusted in place.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsAdvertiseParameterManager()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_APM);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadAdvertiseParameterManager(int aStatus, byte[] aValue) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "requestReadCwfsAdvertiseParameterManager value=" + Arrays.toString(aValue));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_APM,
							Arrays.copyOf(aValue, aValue.length));
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsAdvertiseParameterManager()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioAdvertiseParameterManager();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_APM)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/**
	 * MissionLogを読み込む
	 */
	public void requestReadCwfsMissionLog() {
		// Reads the Mission Log and passes a copy in msg.obj.
		Tag tag = Tag.BLUETOOTH;
		Log.d(tag, "configuration - requestReadCwfsMissionLog()");
		
		RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if(service == null) {
			Log.d(tag, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_ML);
			return;
		}
		
		service.addListener(new RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadMissionLog(int aStatus, byte[] aMissionLog) {
				Tag tag = Tag.BLUETOOTH;
				Log.d(tag, "requestReadCwfsMissionLog value=" + Arrays.toString(aMissionLog));
				
				service.removeListener(this);
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
				
				if(aStatus == BluetoothGatt.GATT_SUCCESS) {
					Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_ML,
							Arrays.copyOf(aMissionLog, aMissionLog.length));
					mHandler.sendMessage(msg);
				} else {
					Log.w(tag, "config is failed. in requestReadCwfsMissionLog()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readCasioMissionLog();
		
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_ML)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}
	
	/*******************************************************
	 * Handler methods
	 *******************************************************/
	
	private class WriteCwfsSBLEListener extends RemoteWatchFeatureServiceListenerBase implements Runnable {
		
		/**
		 * Value to write again after pairing, the service to write it through, and poll state that
		 * works like PairingTask's: the first bond state, a run counter and whether a bond change
		 * was seen.
		 */
		private final byte[] mBLEValue;
		private final RemoteCasioWatchFeaturesService mService;
		private final int mFirstBondState;
		private int mWaitCount = 0;
		private boolean mDoPairing;
		
		/**
		 * Records the bond state at the moment the write starts; the poll compares later states
		 * with it.
		 */
		public WriteCwfsSBLEListener(RemoteCasioWatchFeaturesService aService, byte[] aBLEValue) {
			mService = aService;
			mBLEValue = aBLEValue;
			mFirstBondState = mDevice.getBondState();
			mDoPairing = false;
		}
		
		@Override
		public void onWriteSettingForBLE(int aStatus, boolean aHasError) {
			// An insufficient-authentication result means the watch wants pairing first. The
			// listener and the poll stay active, and the poll writes the value again once a bond
			// exists.
			if(aStatus == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
				// 認証不足の場合はrun()でのペアリング待ちに任せる
				return;
			}
			// Any other result ends the poll and its timeout.
			mService.removeListener(this);
			mHandler.removeCallbacks(this);
			mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
			
			// Success, or a failure without the error flag, counts as written.
			if(aStatus == BluetoothGatt.GATT_SUCCESS || !aHasError) {
				//---------------
				// 正常終了
				//---------------
				// pairingを必要とするかどうかを判定し、必要であれば実行する
				boolean skipBond = mDeviceType != null && mDeviceType.isNoPairing();
				// If the device still has no bond and its type does not skip pairing, PairingTask
				// waits for a bond before the finish message. No-pairing types and bonded devices
				// finish at once.
				if(!skipBond && mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
					// pairingを必要とする場合、Bonding状態の確認をループする
					mHandler.postDelayed(new PairingTask(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE), WAIT_BONDING_INTERVAl);
				} else {
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE);
				}
			} else {
				//---------------
				// 書き込み失敗
				//---------------
				Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBLE()");
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
			}
		}
		
		/**
		 * Timeline: the first run comes 300 ms after the write with a count of 0. createBond is
		 * tried when the count equals WAIT_PAIRING_COUNT (3), about 1.2 s after the write. Thirty
		 * runs without a usable state, about 9 s, fail the run.
		 */
		@Override
		public void run() {
			if(mConnectWatchClient.getConnectionState() != ConnectionState.CONNECTING) {
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				return;
			}
			
			int deviceBondState = mDevice.getBondState();
			if(!mDoPairing && mFirstBondState != deviceBondState) {
				mDoPairing = true;
			}
			
			Tag tag = Tag.BLUETOOTH;
			Log.d(tag, "device bond state = " + deviceBondState + ", doPairing=" + mDoPairing);
			
			boolean isWaiting = true;
			// Unlike PairingTask, bonding is requested on the fourth run and not on the first.
			if((deviceBondState == BluetoothDevice.BOND_NONE) && (mWaitCount == WAIT_PAIRING_COUNT)) {
				// まだペアリングされていなければBond処理を開始
				if(CasioLibUtil.isEnableCallCreateBondApi()) {
					Log.d(tag, "create bond from API");
					mDevice.createBond();
				}
			} else if(deviceBondState == BluetoothDevice.BOND_BONDED && mDoPairing) {
				// ペアリングが完了すれば、設定を再度書き込む
				long sleep = CasioLibUtil.getWaitTimeForRewriteSettingForBLE(mGattClientService);
				if(sleep > 0) {
					Log.d(tag, "waiting before write WFS/Setting for BLE...");
					SystemClock.sleep(sleep);
				}
				// After a new bond the value is written again. The listener stays registered, so
				// the new result reaches onWriteSettingForBLE. Polling stops; if that write again
				// returns insufficient authentication, nothing restarts the poll, and the 10 s
				// timeout ends the run.
				requestWriteCwfsSBLE();
				isWaiting = false;
			} else if(deviceBondState == BluetoothDevice.BOND_BONDING) {
				// ペアリング中は特に何もしない
			} else if(mWaitCount < WAIT_BOND_COUNT) {
				// 一定回数は待つ
			} else {
				// On giving up the listener is removed, so a late write result cannot post after
				// MSG_FAILED.
				mService.removeListener(this);
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				isWaiting = false;
			}
			mWaitCount++;
			
			if(!isWaiting) return;
			
			// 次のIterationを実行する
			Log.d(tag, "wait for bonding...");
			mHandler.postDelayed(this, WAIT_BONDING_INTERVAl);
		}
		
		private void requestWriteCwfsSBLE() {
			// 書き込み待ち状態を解除する
			BluetoothGattWrapper bluetoothGatt = mConnectWatchClient.getBluetoothGatt();
			if(bluetoothGatt != null) {
				// Clears any wait the GATT wrapper holds for a write response before writing
				// again.
				bluetoothGatt.openWaitingOfType(WaitingType.WRITE_CHARACTERISTIC);
			}
			
			mService.writeCasioSettingForBLE(mBLEValue);
			// Uses the 10 s short timeout for the second write.
			if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE)) {
				// タイムアウトを設定する
				mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT);
			}
		}
	}
	
	/**
	 * 接続設定を行うHandlerの基底クラス
	 */
	public static abstract class ConfigurationHandlerBase extends Handler {
		
		/**
		 * Message ids used by this class and the handler subclasses. handleMessage itself consumes
		 * MSG_START_CHECK_PRIMARY_SERVICES and MSG_FAILED; every other id, MSG_START_CONFIGURATION
		 * included, goes to onHandleMessage.
		 */
		protected static final int MSG_CHANGED_CWFS_CDKC = 205;
		protected static final int MSG_CHANGED_CWFS_SBLE = 206;
		protected static final int MSG_CHANGED_IAS_AL = 207;
		protected static final int MSG_FAILED = 999;
		protected static final int MSG_FINISH_CORRECT_ALTIMETER = 52;
		protected static final int MSG_FINISH_CTM_TIME_UPDATE = 203;
		protected static final int MSG_FINISH_NOTIFIED_SETTING = 200;
		protected static final int MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT = 201;
		protected static final int MSG_FINISH_READ_CWFS_AI = 25;
		protected static final int MSG_FINISH_READ_CWFS_APM = 55;
		protected static final int MSG_FINISH_READ_CWFS_BLEF = 18;
		protected static final int MSG_FINISH_READ_CWFS_CDKC = 20;
		protected static final int MSG_FINISH_READ_CWFS_CPM = 53;
		protected static final int MSG_FINISH_READ_CWFS_DF = 30;
		protected static final int MSG_FINISH_READ_CWFS_DWS = 34;
		protected static final int MSG_FINISH_READ_CWFS_DWSR = 35;
		protected static final int MSG_FINISH_READ_CWFS_KDI = 44;
		protected static final int MSG_FINISH_READ_CWFS_LI = 41;
		protected static final int MSG_FINISH_READ_CWFS_MI = 43;
		protected static final int MSG_FINISH_READ_CWFS_ML = 50;
		protected static final int MSG_FINISH_READ_CWFS_SALM = 15;
		protected static final int MSG_FINISH_READ_CWFS_SBASIC = 32;
		protected static final int MSG_FINISH_READ_CWFS_SBLE = 5;
		protected static final int MSG_FINISH_READ_CWFS_SMC = 51;
		protected static final int MSG_FINISH_READ_CWFS_SMC2 = 57;
		protected static final int MSG_FINISH_READ_CWFS_SSTWCP = 48;
		protected static final int MSG_FINISH_READ_CWFS_STWC = 47;
		protected static final int MSG_FINISH_READ_CWFS_VI = 37;
		protected static final int MSG_FINISH_READ_CWFS_WC = 46;
		protected static final int MSG_FINISH_READ_CWFS_WN = 23;
		protected static final int MSG_FINISH_READ_GAPS_DN = 3;
		protected static final int MSG_FINISH_READ_TPS_TPL = 27;
		protected static final int MSG_FINISH_RETURN_TD_APP_SETTING = 204;
		protected static final int MSG_FINISH_SDM_SETTING = 208;
		protected static final int MSG_FINISH_SEND_DST_DATA = 100;
		protected static final int MSG_FINISH_TRANS_ALTITUDE_DATA = 106;
		protected static final int MSG_FINISH_TRANS_CEP_DATA = 104;
		protected static final int MSG_FINISH_TRANS_EXERCISE_DATA = 103;
		protected static final int MSG_FINISH_TRANS_FISH_DATA = 107;
		protected static final int MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA = 102;
		protected static final int MSG_FINISH_TRANS_LOG_AND_POINT_MEMORY_DATA = 105;
		protected static final int MSG_FINISH_WRITE_AIR_DATA = 108;
		protected static final int MSG_FINISH_WRITE_CANS_ANCP_CCC = 9;
		protected static final int MSG_FINISH_WRITE_CCTS_LTI = 17;
		protected static final int MSG_FINISH_WRITE_CIAS_AL_CCC = 8;
		protected static final int MSG_FINISH_WRITE_CONFIG_PARAMETER = 107;
		protected static final int MSG_FINISH_WRITE_CPASS_RCP_CCC = 10;
		protected static final int MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC = 14;
		protected static final int MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC = 13;
		protected static final int MSG_FINISH_WRITE_CVSS_CVSF = 16;
		protected static final int MSG_FINISH_WRITE_CWFS_AF_CCC = 39;
		protected static final int MSG_FINISH_WRITE_CWFS_AI = 26;
		protected static final int MSG_FINISH_WRITE_CWFS_APM = 56;
		protected static final int MSG_FINISH_WRITE_CWFS_CDKC = 21;
		protected static final int MSG_FINISH_WRITE_CWFS_CDKC_CCC = 22;
		protected static final int MSG_FINISH_WRITE_CWFS_CPM = 54;
		protected static final int MSG_FINISH_WRITE_CWFS_DF = 31;
		protected static final int MSG_FINISH_WRITE_CWFS_DWSV = 36;
		protected static final int MSG_FINISH_WRITE_CWFS_LI = 42;
		protected static final int MSG_FINISH_WRITE_CWFS_LSI = 45;
		protected static final int MSG_FINISH_WRITE_CWFS_MAF_CCC = 40;
		protected static final int MSG_FINISH_WRITE_CWFS_SBASIC = 33;
		protected static final int MSG_FINISH_WRITE_CWFS_SBLE = 6;
		protected static final int MSG_FINISH_WRITE_CWFS_SBLE_CCC = 12;
		protected static final int MSG_FINISH_WRITE_CWFS_SHS_CCC = 11;
		protected static final int MSG_FINISH_WRITE_CWFS_SSTWCP = 49;
		protected static final int MSG_FINISH_WRITE_CWFS_VI = 38;
		protected static final int MSG_FINISH_WRITE_CWFS_VSF = 202;
		protected static final int MSG_FINISH_WRITE_CWFS_WN = 24;
		protected static final int MSG_FINISH_WRITE_DST_DATA = 101;
		protected static final int MSG_FINISH_WRITE_IAS_AL = 4;
		protected static final int MSG_FINISH_WRITE_LLS_AL = 7;
		protected static final int MSG_FINISH_WRITE_WATCH_RAM_DATA = 109;
		protected static final int MSG_START_CHECK_PRIMARY_SERVICES = 1;
		protected static final int MSG_START_CONFIGURATION = 2;
		
		/**
		 * The configuration this handler drives; its fields are read and written directly.
		 */
		private final BleConfiguration mConfiguration;
		
		/**
		 * コンストラクタ
		 * @param strategyLooper	実行するLooper
		 * @param configuration	BleConfiguration
		 */
		public ConfigurationHandlerBase(Looper strategyLooper, BleConfiguration configuration) {
			// Binds to the looper from runAsync, so every message is handled on that thread.
			super(strategyLooper);
			mConfiguration = configuration;
			
			// 表示用のVersion InformationとModule IDをクリアしておく
			if(isRegisteredWatchInfo()) {
				// For a paired watch, clears the displayed version information and module ID and
				// saves WatchInfo, so stale values are not shown while new ones are read.
				final WatchInfo wi = configuration.getWatchInfo();
				RemoteValueCache remote = wi.getRemoteValueCacheForDisplay();
				GattUuid guuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
				remote.put(guuid, GattUuid.CASIO_VERSION_INFORMATION, null);
				remote.put(guuid, GattUuid.CASIO_MODULE_ID, null);
				getGattClientService().updateWatchInfo(wi);
			}
		}
		
		/**
		 * 接続時に存在を確認するPrimary ServiceのUUIDを提供する
		 */
		protected abstract GattUuid[] getPrimaryServiceUuids();
		
		/**
		 * Accessors that let subclasses reach the configuration's collaborators.
		 */
		protected ConnectWatchClient getConnectWatchClient() {
			return mConfiguration.mConnectWatchClient;
		}
		
		protected GattClientService getGattClientService() {
			return mConfiguration.mGattClientService;
		}
		
		/**
		 * Asks GattClientService whether connecting should continue for this kinds of connection.
		 */
		protected ConnectingContinueResult getConnectingContinueResultForRestrictMultiConnection(int kindsOfConnection) {
			return mConfiguration.mGattClientService.getConnectingContinueResultForRestrictMultiConnection(mConfiguration.mConnectWatchClient, kindsOfConnection);
		}
		
		protected BleConfiguration getConfiguration() {
			return mConfiguration;
		}
		
		/**
		 * Sets the cause at once, not when the timeout fires. If the watch answers, the
		 * virtual-server listener resets the cause to UNKNWON and cancels the timeout; other
		 * listeners in this class do not reset the cause.
		 */
		protected void setNoResponseFailedMessage(long delayMillis) {
			sendEmptyMessageDelayed(MSG_FAILED, delayMillis);
			setFailureCause(FailureCause.NO_RESPONSE);
		}
		
		/**
		 * The cause is reported by onFinish on both success and failure.
		 */
		protected void setFailureCause(FailureCause failureCause) {
			mConfiguration.mFailureCause = failureCause;
		}
		
		/**
		 * 設定の書き込みと通知設定の書き込みを完了とする
		 */
		protected void finishAllSettings() {
			// These flags only record progress. Nothing is reported until notifyOnFinishIfNeeded
			// is called.
			mConfiguration.mIsFinishedWriteSetting = true;
			mConfiguration.mIsFinishedNotifiedSetting = true;
		}
		
		/**
		 * 通知設定の書き込みを完了とする
		 */
		protected void finishWriteNotifiedSetting() {
			mConfiguration.mIsFinishedNotifiedSetting = true;
		}
		
		/**
		 * 設定の書き込みを完了とする
		 */
		protected void finishWriteSetting() {
			mConfiguration.mIsFinishedWriteSetting = true;
		}
		
		/**
		 * 処理を終了したかどうか？
		 * @return	終了済みの場合, true
		 */
		protected boolean isClosed() {
			// Set by MSG_FAILED; once true, handleMessage drops everything.
			return mConfiguration.mIsClosed;
		}
		
		/**
		 * 設定する対象のデバイスがペアリング済みかどうか？
		 * @return	ペアリング済みの場合, true
		 */
		protected boolean isRegisteredWatchInfo() {
			// Paired state read from WatchInfo and logged.
			final WatchInfo wi = mConfiguration.getWatchInfo();
			boolean result = wi.isPaired();
			Tag tag = Tag.BLUETOOTH;
			Log.d(tag, "isRegisteredWatchInfo() ret=" + result);
			return result;
		}
		
		/**
		 * Logged read of a constructor flag.
		 */
		protected boolean isNewConnect() {
			boolean result = mConfiguration.mIsNewConnect;
			Tag tag = Tag.BLUETOOTH;
			Log.d(tag, "isNewConnect() ret=" + result);
			return result;
		}
		
		/**
		 * Logged read of a constructor flag.
		 */
		protected boolean isPairingConnect() {
			boolean result = mConfiguration.mIsPairingConnect;
			Tag tag = Tag.BLUETOOTH;
			Log.d(tag, "isPairingConnect() ret=" + result);
			return result;
		}
		
		/**
		 * 最初の書き込みで待つかどうか？
		 * @return	待つ場合、true
		 */
		protected boolean isWaitOnFirstWrite() {
			// Logged read of a constructor flag.
			boolean result = mConfiguration.mIsWaitOnFirstWrite;
			Tag tag = Tag.BLUETOOTH;
			Log.d(tag, "isWaitOnFirstWrite() ret=" + result);
			return result;
		}
		
		/**
		 * 通知設定の書き込みが完了しているかどうか
		 * @return	trueの場合、完了している
		 */
		protected boolean isFinishedNotifiedSetting() {
			// Lets a subclass check whether the notified settings are already done before it marks
			// or waits for them.
			return mConfiguration.mIsFinishedNotifiedSetting;
		}
		
		/**
		 * Stored for the success report only.
		 */
		protected void setConnectedMessage(String connectedMessage) {
			mConfiguration.mConnectedMessage = connectedMessage;
		}
		
		/**
		 * The device type captured in the constructor, possibly null.
		 */
		protected CasioLibUtil.DeviceType getDeviceType() {
			return mConfiguration.mDeviceType;
		}
		
		@Override
		public final void handleMessage(Message msg) {
			// Once closed, every later message is dropped, including stray timeouts and late
			// finish messages, so no step runs after a failure.
			if(isClosed()) return;
			
			int what = msg.what;
			switch(what) {
			case MSG_START_CHECK_PRIMARY_SERVICES: {
				// Primary Serviceのチェックを開始する
				getBaseHandler().mConfiguration.checkPrimaryServices();
				break;
			}
			
			case MSG_FAILED: {
				// 失敗
				Log.w(Tag.BLUETOOTH, "config is failed.");
				// closed is set before the report, so notifyOnFinishIfNeeded takes the failure
				// branch even when all settings had finished.
				getBaseHandler().mConfiguration.mIsClosed = true;
				getBaseHandler().mConfiguration.notifyOnFinishIfNeeded();
				break;
			}
			
			default:
				// Subclasses receive only what and obj; obj holds the value copies, strings, boxed
				// flags or reader objects posted by the request methods.
				onHandleMessage(what, msg.obj);
				break;
			}
		}
		
		protected abstract void onHandleMessage(int what, Object obj);
		
		/**
		 * Returns this handler itself.
		 */
		protected ConfigurationHandlerBase getBaseHandler() {
			return this;
		}
	}
	
}
