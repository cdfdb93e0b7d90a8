/*
 * Holds background auto-connect GATT connections to paired watches and switches them by Mode, with
 * all state guarded by mLock. setMode closes every pending handle, starts or stops scanning, and,
 * when background connection is enabled, posts the reconnect task after 1000 ms for RECONNECT and
 * SCAN_AND_RECONNECT. The task opens an autoConnect GATT connection to each paired, disconnected
 * watch, taken from the service's full list or from the given device list, and keeps the handles
 * in mBluetoothGattList. getNewConnection hands a handle to the caller and drops it from the list,
 * while cancelReconnect disconnects and closes it. Two optional steps, each gated by a
 * CasioLibUtil check, add a dummy-address connection and schedule a reload before each watch's
 * auto-connect time.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.eventlogger.CasioEventLog;
import com.dradania.eventlogger.CasioEventLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AutoScanConnector extends ScanConnectorBase {
	private static final String DUMMY_DEVICE_ADDRESS = "FF:FF:FF:FF:FF:FF";

	/**
	 * Pending handles owned by this object until getNewConnection hands one over or
	 * closeAllBluetoothGatt/cancelReconnect closes it; all access is inside blocks synchronized on
	 * mLock.
	 */
	private final List<BluetoothGatt> mBluetoothGattList;

	private final BluetoothGattCallback mGattCallback;
	private final Object mLock;
	private Mode mMode;

	/**
	 * Null means reconnect to every watch from getAndUpdateWatchInfoList; otherwise only the
	 * devices in this list are tried.
	 */
	private List<BluetoothDevice> mEnableReconnectDeviceList;
	private final Runnable mReconnectTask = new Runnable() {
		@Override
		public void run() {
			synchronized (mLock) {
				Mode mode = getMode();
				// Only RECONNECT and SCAN_AND_RECONNECT open connections; the mode is checked
				// again because it may have changed since the task was posted.
				if (mode == Mode.STOP || mode == Mode.SCAN) {
					return;
				}
				if (!isBluetoothAdapterEnabled()) {
					return;
				}
				// Closes the previous run's handles first, so repeated runs do not pile up several
				// connections to one device; this also cancels a scheduled reset.
				closeAllBluetoothGatt();

				final List<WatchInfo> watchInfoList;
				if (mEnableReconnectDeviceList == null) {
					watchInfoList = mGattClientService.getAndUpdateWatchInfoList();
				} else {
					// listのwatchApplicationに対して再接続
					Log.d(Log.Tag.BLUETOOTH, "AutoScanConnector - reconnect enable device list. "
							+ "enableReconnectDeviceList=" + String.valueOf(mEnableReconnectDeviceList));
					watchInfoList = new ArrayList<>();
					for (BluetoothDevice device : mEnableReconnectDeviceList) {
						watchInfoList.add(mGattClientService.getWatchInfo(device));
					}
				}

				// 乗り越え対応。
				if (CasioLibUtil.isNeedConnectToDummyOnConnectAuto()) {
					// The dummy connection is made only when at least one watch is listed.
					if (!watchInfoList.isEmpty()) {
						requestConnectToDummy();
					}
				}

				for (WatchInfo watchInfo : watchInfoList) {
					// Skips unpaired watches and any whose client is already connecting or
					// connected.
					if (watchInfo.isPaired()
							&& mGattClientService.getConnectWatchClient(watchInfo.getDevice()).getConnectionState() == ConnectWatchClient.ConnectionState.DISCONNECTED) {
						Log.d(Log.Tag.BLUETOOTH, "connectGatt() auto. device="
								+ watchInfo.getDevice());
						final CasioEventLog logEvent = new CasioEventLog("AutoScanConnector", "BluetoothDevice", CasioEventLog.LogLevel.DEBUG);
						logEvent.putInfo("Tag", Log.Tag.BLUETOOTH.toString());
						logEvent.putInfo("Msg", "connectGatt() auto.");
			            logEvent.putInfo("device", String.valueOf(watchInfo.getDevice()));
			    		new CasioEventLogger(mGattClientService).addLogEvent(logEvent);

						// autoConnect is true, so the system keeps waiting for the device; a null
						// handle is not stored.
						final BluetoothGatt bluetoothGatt = watchInfo.getDevice().connectGatt(mGattClientService, true, mGattCallback);
						if (bluetoothGatt != null) {
							mBluetoothGattList.add(bluetoothGatt);
						}
					}
				}

				// 自動接続時間対策。
				if (CasioLibUtil.isNeedResetConnectAutoForAutoConnectTime()) {
					if (!watchInfoList.isEmpty()) {
						resetConnectAutoForAutoConnectTimeTask(watchInfoList);
					}
				}
			}
		}

		// Returns with a warning at each null step; the callback only logs, and the handle joins
		// the list so closeAllBluetoothGatt closes it with the others.
		private void requestConnectToDummy() {
			Log.d(Log.Tag.BLUETOOTH, "requestConnectToDummy() [in]");
			final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				Log.w(Log.Tag.BLUETOOTH, "requestConnectToDummy() adapter is null.");
				return;
			}
			final BluetoothDevice device = adapter.getRemoteDevice(DUMMY_DEVICE_ADDRESS);
			if (device == null) {
				Log.w(Log.Tag.BLUETOOTH, "requestConnectToDummy() device is null.");
				return;
			}

			final BluetoothGatt bluetoothGatt = device.connectGatt(mGattClientService, true, new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
					Log.d(Log.Tag.BLUETOOTH, "requestConnectToDummy - onConnectionStateChange() "
							+ "device=" + gatt.getDevice() + ", status=" + status + ", newState=" + newState);
				}
			});
			if (bluetoothGatt == null) {
				Log.w(Log.Tag.BLUETOOTH, "requestConnectToDummy() bluetoothGatt is null.");
				return;
			}
			mBluetoothGattList.add(bluetoothGatt);
			Log.d(Log.Tag.BLUETOOTH, "requestConnectToDummy() [out]");
		}
	};

	public AutoScanConnector(GattClientService gattClientService, IScanCallback scanCallback, Handler callScanHandler,
			BluetoothGattCallback gattCallback) {
		super(gattClientService, scanCallback, callScanHandler);
		mBluetoothGattList = new ArrayList<>();
		mLock = new Object();
		mMode = Mode.STOP;
		mEnableReconnectDeviceList = null;
		mGattCallback = gattCallback;
	}

	/**
	 * An empty list returns at once, so the scheduled reset is cancelled only when at least one
	 * handle was open.
	 */
	private void closeAllBluetoothGatt() {
		if (mBluetoothGattList.isEmpty()) {
			return;
		}
		final boolean isBluetoothEnable = isBluetoothAdapterEnabled();
		for (BluetoothGatt bluetoothGatt : mBluetoothGattList) {
			// disconnect is called only while the adapter is on, but close always runs before the
			// list is cleared.
			if (isBluetoothEnable) {
				bluetoothGatt.disconnect();
			}
			bluetoothGatt.close();
		}
		mBluetoothGattList.clear();

		// 自動接続時間対策。
		mGattClientService.cancel("private/reset_connect_auto_for_auto_connect_time");
	}

	/**
	 * Returns the first handle whose device equals the argument, or null.
	 */
	private BluetoothGatt getBluetoothGatt(BluetoothDevice device) {
		for (BluetoothGatt bluetoothGatt : mBluetoothGattList) {
			if (bluetoothGatt.getDevice().equals(device)) {
				return bluetoothGatt;
			}
		}
		return null;
	}

	/**
	 * Finds the earliest moment, 10 minutes before any paired watch's auto-connect time, and
	 * schedules reloadScanConnector for 1 second after it.
	 */
	private void resetConnectAutoForAutoConnectTimeTask(List<WatchInfo> watchInfoList) {
		final Calendar current = TimeCorrectInfo.getInstance().currentCalendarUTC();
		final Calendar autoConnectBefore10MinTime = TimeCorrectInfo.getCommonCalendarUTC();
		Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() "
				+ "current=" + CasioLibUtil.toString(current));

		long resetTime = -1;
		for (WatchInfo watchInfo : watchInfoList) {
			if (!watchInfo.isPaired()) {
				continue;
			}

			final CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
			// DSTCityInfo.isSummerTime(long gmtTimeMillis)でUTC(GMT)が必要なためCalendar#getTimeInMillsにてUTC(GMT)のミリ秒を利用する
			final DSTCityInfo cityInfo = CityReaderWriter.getHTCity(watchInfo);
			// Used as minutes below, since it is subtracted from an auto-connect time in minutes
			// of the day; the DST difference is added when summer time applies now.
			int diff = cityInfo.getCityInfo().getTimeZone(deviceType);
			if (cityInfo.isSummerTime(current.getTimeInMillis(), deviceType)) {
				diff += cityInfo.getCityInfo().getDstDiff(deviceType);
			}

			for (int autoConnectTime : RemoteCasioWatchFeaturesService.getAllAutoConnectTime(deviceType, watchInfo.getAutoConnectTime())) {
				//自動接続時間の10分前まで
				final long autoConnectMinute = (autoConnectTime - diff - 10) % TimeUnit.DAYS.toMinutes(1);
				final int minute = (int)autoConnectMinute;
				// Calendar#setはUTC前提なのでそのまま利用
				autoConnectBefore10MinTime.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DATE),
						minute / 60, minute % 60, 0);
				// Moves the time forward one day at a time until it is not before current; with
				// now at 03:00 UTC, 00:50 becomes 00:50 the next day.
				while (autoConnectBefore10MinTime.before(current)) {
					autoConnectBefore10MinTime.add(Calendar.DATE, 1);
				}
				Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() device=" + watchInfo.getDevice()
						+ ", autoConnectBefore10MinTime=" + CasioLibUtil.toString(autoConnectBefore10MinTime));
				// Keeps the smallest time over all watches and all their auto-connect times.
				if (resetTime < 0 || autoConnectBefore10MinTime.getTimeInMillis() < resetTime) {
					Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() update resetTime.");
					resetTime = autoConnectBefore10MinTime.getTimeInMillis();
				}
			}
		}
		// resetTime stays -1 when no watch is paired or none has an auto-connect time, and then
		// nothing is scheduled.
		if (0 <= resetTime) {
			mGattClientService.schedule("private/reset_connect_auto_for_auto_connect_time",
					new Runnable() {
						@Override
						public void run() {
							Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask - run()");
							mGattClientService.reloadScanConnector();
						}
					},
					resetTime - TimeCorrectInfo.getDeviceCurrentTimeMillis() + TimeUnit.SECONDS.toMillis(1));
		}
	}

	@Override
	public void cancelReconnect(BluetoothDevice device) {
		synchronized (mLock) {
			BluetoothGatt bluetoothGatt = getBluetoothGatt(device);
			if (bluetoothGatt != null) {
				bluetoothGatt.disconnect();
				bluetoothGatt.close();
				mBluetoothGattList.remove(bluetoothGatt);
			}
		}
	}

	@Override
	public Mode getMode() {
		synchronized (mLock) {
			return mMode;
		}
	}

	@Override
	public BluetoothGatt getNewConnection(BluetoothDevice device) {
		synchronized (mLock) {
			BluetoothGatt bluetoothGatt = getBluetoothGatt(device);	// 所有権を移す
			if (bluetoothGatt != null) {
				mBluetoothGattList.remove(bluetoothGatt);
			}
			return bluetoothGatt;
		}
	}

	@Override
	public List<BluetoothDevice> getReconnectDeviceList() {
		synchronized (mLock) {
			return mEnableReconnectDeviceList;
		}
	}

	@Override
	public void setMode(Mode mode,
			List<BluetoothDevice> enableReconnectDeviceList) {
		synchronized (mLock) {
			mMode = mode;
			mEnableReconnectDeviceList = enableReconnectDeviceList;

			closeAllBluetoothGatt();

			if (mode == Mode.STOP || mode == Mode.RECONNECT) {
				stopScan();
			} else if (mode == Mode.SCAN || mode == Mode.SCAN_AND_RECONNECT) {
				startScan();
			}

			if (CasioLib.getInstance().getConfig().mEnableBackgroundConnection) {
				mCallScanHandler.removeCallbacks(mReconnectTask);
				if (mode == Mode.RECONNECT || mode == Mode.SCAN_AND_RECONNECT) {
					mCallScanHandler.postDelayed(mReconnectTask, 1000);
				}
			}
		}
	}
}
