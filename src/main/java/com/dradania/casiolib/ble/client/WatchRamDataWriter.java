package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * write watch ram data.
 */
public class WatchRamDataWriter {
	/** write convoy ccc enable finish. */
	private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 1;
	/** write convoy ccc disable finish. */
	private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 2;
	/** write data request start transaction finish. */
	private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 3;
	/** write data request end transaction finish. */
	private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 4;
	/** write convoy write finish. */
	private static final int MSG_FINISH_WRITE_CONVOY_WRITE = 5;
	/** normal interrupt notify. */
	private static final int MSG_INTERRUPT_NORMAL = 98;
	/** abnormal interrupt notify. */
	private static final int MSG_INTERRUPT_ABNORMAL = 99;
	/** convoy changed notify. */
	private static final int MSG_CHANGED_CONVOY_WRITE = 50;
	/** RamVer notify. */
	private static final int MSG_CHANGED_CONVOY_RAMVER_NOTIFICATION = 51;
	/**
	 * Waiting time for the RamVer notification after the start transaction is requested.
	 */
	private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS
			.toMillis(5);
	/**
	 * Waiting time for each write result before an abnormal interrupt.
	 */
	private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS
			.toMillis(10);
	private final ConnectWatchClient mConnectWatchClient;
	/** Watch ram callback. */
	private final IOnFinishListener mCallback;
	/**
	 * Read from BLE callback threads in callHandler and replaced on each write.
	 */
	private volatile Handler mCurrentHandler = null;
	/**
	 * Set on the calling thread and read on the handler thread in finish.
	 */
	private volatile Looper mHandlerThreadLooper;
	private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
	private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

	public WatchRamDataWriter(final ConnectWatchClient connectWatchClient,
			final IOnFinishListener callback) {
		mConnectWatchClient = connectWatchClient;
		mWatchFeaturesService = connectWatchClient
				.getCasioWatchFeaturesService();
		mCallback = callback;
	}

	/** 
	 * RAM data to write.
	 */
	public enum RamDataType {
		/** MTU setting. */
		MTU_SIZE(0xE714, 2, 0x0017) {
			@Override
			public boolean isTargetVersion(final int version) {
				// Any other RAM version skips the write for this type.
				return (version == 0x0001) || (version == 0x0002);
			}
		};
		private final int mAddress;
		private final long mData;
		private final int mLength;

		RamDataType(final int address, final int length, final long data) {
			mAddress = address;
			mLength = length;
			mData = data;
		}

		/**
		 * get address.
		 * 
		 * @return address
		 */
		public int getAddress() {
			return mAddress;
		}

		public long getData() {
			return mData;
		}

		public int getLength() {
			return mLength;
		}

		public abstract boolean isTargetVersion(final int version);
	}

	/**
	 * Callback. called at end of processing.
	 */
	public interface IOnFinishListener {
		public void onFinish(final boolean isSuccess);
	}

	private class WatchFeatureServiceListener extends
			RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
		/** write convoy ccc. */
		private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
		/** write DataRequestSP. */
		private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
		/** write convoy. */
		private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();

		private final Object mCallbackMsgLock = new Object();

		/**
		 * Pass the process result to handler (no data).
		 * 
		 * @param result
		 *            process result 
		 * @param what
		 *            handler message
		 */
		private void callHandler(final int result, final int what) {
			callHandler(result, what, null);
		}

		/**
		 * Pass the process result to handler.
		 * 
		 * @param result
		 *            process result 
		 * @param what
		 *            handler message
		 * @param obj
		 *            data
		 */
		private void callHandler(final int result, final int what,
				final Object obj) {
			if (what == MSG_INTERRUPT_ABNORMAL) {
				Log.w(Log.Tag.BLUETOOTH,
						"WatchRamDataWriter - callHandler interrupt abnormal.");
			}
			Handler handler = mCurrentHandler;
			if (handler != null) {
				// Any result from the watch cancels the pending 10-second timeout. So a result
				// with no case in handleMessage, such as the start-transaction finish, still stops
				// the timeout.
				handler.removeMessages(MSG_INTERRUPT_ABNORMAL);
				if (result == 0) {
					if (obj == null) {
						handler.sendEmptyMessage(what);
					} else {
						// The received data travels in Message.obj and is type-checked in
						// handleMessage.
						handler.sendMessage(handler.obtainMessage(what, obj));
					}
				} else {
					Log.w(Log.Tag.BLUETOOTH,
							"WatchRamDataWriter is failed. what=" + what);
					// A failed result becomes an abnormal interrupt, which still ends the
					// transaction and disables ccc.
					handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
				}
			}
		}

		/**
		 * Get callbackMsg of writing convoy ccc in page.
		 * @return callback
		 */
		public int getOneTimeWriteCccCallbackMsg() {
			synchronized (mCallbackMsgLock) {
				int callback = mOneTimeWriteCccCallbackMsg;
				// Reset on read, so one request gets at most one matched result.
				mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
				return callback;
			}
		}

		/**
		 * Get callbackMsg of writing convoy in this page.
		 *
		 * @return callbackMsg。 MSG_INTERRUPT_ABNORMAL if there is no callbackMsg.
		 */
		public int getOneTimeWriteConvoyCallbackMsg() {
			synchronized (mCallbackMsgLock) {
				// Results are matched to requests in FIFO order. A result with no queued request
				// maps to the abnormal interrupt.
				int callback = mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()
						? MSG_INTERRUPT_ABNORMAL
						: mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
				return callback;
			}
		}

		/**
		 * Get callbackMsg of writing DataRequestSP in this page.
		 * @return callbackMsg。 MSG_INTERRUPT_ABNORMAL if there is no callbackMsg.
		 */
		public int getOneTimeWriteDataRequestSPCallbackMsg() {
			synchronized (mCallbackMsgLock) {
				int callback = mOneTimeWriteDataRequestSPCallbackMsgList
						.isEmpty() ? MSG_INTERRUPT_ABNORMAL
						: mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
				return callback;
			}
		}

		@Override
		public void onChangedConvoy(final byte[] value) {
			Log.d(Log.Tag.BLUETOOTH,
					"WatchRamDataWriter - onChangedConvoy " + "value="
							+ CasioLibUtil.toHaxString(value));
			// An unknown command is still forwarded with its data, as an abnormal interrupt.
			RemoteCasioWatchFeaturesService.ConvoyRamData ramData = new RemoteCasioWatchFeaturesService.ConvoyRamData(
					value);
			int msgWhat = MSG_INTERRUPT_ABNORMAL;
			// Command 0 is checked against the written data and command 2 carries the RamVer. Any
			// other command becomes an abnormal interrupt.
			switch (ramData.getCommand()) {
			case 0:
				msgWhat = MSG_CHANGED_CONVOY_WRITE;
				break;
			case 2:
				msgWhat = MSG_CHANGED_CONVOY_RAMVER_NOTIFICATION;
				break;
			}
			callHandler(0, msgWhat, ramData);
		}

		@Override
		public void onWriteConvoy(final int result) {
			int callbackMsg = getOneTimeWriteConvoyCallbackMsg();
			Log.d(
					Log.Tag.BLUETOOTH,
					"WatchRamDataWriter - onWriteConvoy state=" + result
							+ ", msg=" + callbackMsg);
			callHandler(result, callbackMsg);
		}

		@Override
		public void onWriteConvoyCcc(final int result) {
			int callbackMsg = getOneTimeWriteCccCallbackMsg();
			Log.d(
					Log.Tag.BLUETOOTH,
					"WatchRamDataWriter - onWriteConvoyCcc state=" + result
							+ ", msg=" + callbackMsg);
			// The ccc slot holds one pending request and is reset on read. A ccc result with no
			// pending request is ignored rather than treated as a failure.
			if (callbackMsg != MSG_INTERRUPT_ABNORMAL) {
				callHandler(result, callbackMsg);
			}
		}

		@Override
		public void onWriteDataRequestSP(final int result) {
			int callbackMsg = getOneTimeWriteDataRequestSPCallbackMsg();
			Log.d(
					Log.Tag.BLUETOOTH,
					"WatchRamDataWriter - onWriteDataRequestSP state="
							+ result + ", msg=" + callbackMsg);
			callHandler(result, callbackMsg);
		}

		/**
		 * Save callbackMsg of writing convoy ccc in this page.
		 *
		 * @param msg callbackMsg
		 */
		public void setOneTimeWriteCccCallbackMsg(final int msg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteCccCallbackMsg = msg;
			}
		}

		/**
		 * Save callbackMsg of writing convoy in this page.
		 * @param msg callbackMsg
		 */
		public void setOneTimeWriteConvoyCallbackMsg(final int msg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
			}
		}

		/**
		 * Save callbackMsg of writing DataRequestSP in this page.
		 * @param msg callbackMsg
		 */
		public void setOneTimeWriteDataRequestSPCallbackMsg(final int msg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
			}
		}
	}

	/**
	 * Process completed
	 *
	 * @param isSuccess
	 *            write success/failed
	 */
	private void finish(final boolean isSuccess) {
		Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - finish() success="
				+ isSuccess);
		// This runs on the handler thread from handleMessage, so the current message still
		// completes after the looper quits. Results arriving after the listener is removed are no
		// longer delivered.
		mHandlerThreadLooper.quit();
		mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
		mCallback.onFinish(isSuccess);
	}

	/**
	 * Write convoy data.
	 *
	 * @param data
	 *            convoy ram data
	 */
	private void requestWriteConvoy(
			final RemoteCasioWatchFeaturesService.ConvoyRamData data) {
		Log.d(Log.Tag.BLUETOOTH,
				"WatchRamDataWriter - requestWriteConvoy() data="
						+ CasioLibUtil.toHaxString(data.getData()));
		Handler handler = mCurrentHandler;
		int commands = data.getCommand();
		if (commands == 0) {
			mWatchFeatureServiceListener
					.setOneTimeWriteConvoyCallbackMsg(MSG_FINISH_WRITE_CONVOY_WRITE);
			mWatchFeaturesService.writeCasioConvoy(data.getData());
			// A callback thread may already have queued the result. A timeout posted after that
			// would never be cancelled, because callHandler only removes timeouts posted before
			// the result arrives.
			if (!handler.hasMessages(MSG_FINISH_WRITE_CONVOY_WRITE)) {
				handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
						BLE_RESULT_TIMEOUT_TIME);
			}
		} else {
			Log.w(Log.Tag.BLUETOOTH,
					"unknown command. command="
							+ data.getCommand());
			// Only command 0 can be written here; anything else ends the transaction through the
			// abnormal interrupt.
			handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
		}
	}

	/**
	 * Write convoy ccc.
	 * @param enabled Enabled ccc
	 */
	private void requestWriteConvoyCcc(final boolean enabled) {
		Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - "
				+ "requestWriteConvoyCcc() enable=" + enabled);
		Handler handler = mCurrentHandler;
		int msgWhat = enabled ? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE
				: MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
		mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msgWhat);
		mWatchFeaturesService.writeEnabledCasioConvoyNotification(enabled);
		if (!handler.hasMessages(msgWhat)) {
			handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
					BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * Write WFS DataRequestSP.
	 * @param commands commands
	 * @param startAddressIndex startAddressIndex
	 */
	private void requestWriteDataRequestSP(final byte commands,
			final byte startAddressIndex) {
		requestWriteDataRequestSP(commands, startAddressIndex, 0, 0);
	}

	/**
	 * Write WFS DataRequestSP.
	 * @param commands commands (0: start transaction, 4: end transaction)
	 * @param startAddressIndex startAddressIndex
	 * @param rfu1 set zero
	 * @param rfu2 set zero
	 */
	private void requestWriteDataRequestSP(final byte commands,
			final byte startAddressIndex, final int rfu1, final int rfu2) {
		Log.d(Log.Tag.BLUETOOTH,
				"WatchRamDataWriter - requestWriteWFSDataRequestSP() "
						+ "commands=" + commands);
		Handler handler = mCurrentHandler;
		int msgWhat = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
		switch (commands) {
		case 0:
			msgWhat = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
			break;
		case 4:
			msgWhat = MSG_FINISH_WRITE_DRSP_END_TRANSACTION;
			break;
		// Only 0 (start) and 4 (end) are accepted. The abnormal interrupt sent here issues command
		// 4, so it cannot loop back into this branch.
		default:
			Log.w(Log.Tag.BLUETOOTH,
					"unknown commands. commands=" + commands);
			handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
			return;
		}
		mWatchFeatureServiceListener
				.setOneTimeWriteDataRequestSPCallbackMsg(msgWhat);
		mWatchFeaturesService.writeCasioDataRequestSP(commands,
				startAddressIndex, rfu1, rfu2);
		if (!handler.hasMessages(msgWhat)) {
			handler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL,
					BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * Write RAM data
	 *
	 * @param ramData
	 *            write ramdata
	 * @param callback
	 *            callback called after processing is completed
	 */
	private void writeRamData(final RamDataType ramData,
			final IOnFinishListener callback) {
		Log.d(Log.Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() type="
				+ ramData);
		mCurrentHandler = new Handler(mHandlerThreadLooper) {
			private boolean mClose = false;

			private int mConvoyWriteCount = 0;

			private boolean mFailed = false;

			@Override
			public void handleMessage(final Message msg) {
				// Once the disable result is handled, later messages such as a late timeout are
				// dropped, so the finish callback runs only once.
				if (mClose) {
					return;
				}
				Object obj = msg.obj;
				switch (msg.what) {
				case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
					requestWriteDataRequestSP((byte) 0, (byte) 3);
					// The watch gets 5 seconds to send its RamVer notification. If none arrives,
					// the normal interrupt ends the transaction without writing.
					sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL,
							WAIT_WATCH_TIMEOUT_TIME);
					break;
				case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
					mClose = true;
					// Every path that ends the transaction reaches this case, including both
					// interrupts, so onFinish reports whether an abnormal interrupt occurred.
					callback.onFinish(!mFailed);
					break;
				case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
					requestWriteConvoyCcc(false);
					break;
				case MSG_FINISH_WRITE_CONVOY_WRITE:
					// The payload is written twice: once after the RamVer notification and once
					// more when the first write completes. The second completion makes the count
					// 2, so nothing further is sent.
					if (++mConvoyWriteCount < 2) {
						requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyRamData
								.createFromWrite(ramData.getAddress(),
										ramData.getLength(), ramData.getData()));
					}
					break;
				case MSG_CHANGED_CONVOY_WRITE:
					RemoteCasioWatchFeaturesService.ConvoyRamData changedConvoyRamData = null;
					if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyRamData) {
						changedConvoyRamData = (RemoteCasioWatchFeaturesService.ConvoyRamData) obj;
					}
					if (changedConvoyRamData == null
							|| changedConvoyRamData.getCommand() != 0) {
						Log.w(Log.Tag.BLUETOOTH,
								"WatchRamDataWriter - writeRamData() invalid write data.");
						sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
					} else {
						// The written address, length and data must all equal the values reported
						// back. On a mismatch this branch disconnects and reports a failed
						// onFinish without ending the transaction.
						if (changedConvoyRamData.getWriteAddress() != ramData
								.getAddress()
								|| changedConvoyRamData.getWriteLength() != ramData
										.getLength()
								|| changedConvoyRamData.getWriteData() != ramData
										.getData()) {
							Log.w(
									Log.Tag.BLUETOOTH,
									"WatchRamDataWriter - writeRamData() mismatch write data. "
											+ "write=["
											+ ramData.getAddress()
											+ ", "
											+ ramData.getLength()
											+ ", "
											+ ramData.getData()
											+ "] receive=["
											+ changedConvoyRamData
													.getWriteAddress()
											+ ", "
											+ changedConvoyRamData
													.getWriteLength() + ", "
											+ changedConvoyRamData
													.getWriteData() + "]");
							// The sequence finishes with failure on this path.
							mConnectWatchClient.disconnectCompatible();
							mClose = true;
							callback.onFinish(false);
						} else {
							Log.d(Log.Tag.BLUETOOTH,
									"WatchRamDataWriter - writeRamData() completed write.");
							requestWriteDataRequestSP((byte) 4, (byte) 3);
						}
					}
					break;
				case MSG_CHANGED_CONVOY_RAMVER_NOTIFICATION:
					// The notification has arrived, so the 5-second fallback is dropped.
					removeMessages(MSG_INTERRUPT_NORMAL);
					changedConvoyRamData = null;
					if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyRamData) {
						changedConvoyRamData = (RemoteCasioWatchFeaturesService.ConvoyRamData) obj;
					}
					if (changedConvoyRamData == null
							|| changedConvoyRamData.getCommand() != 2) {
						Log.w(Log.Tag.BLUETOOTH,
								"WatchRamDataWriter - writeRamData() invalid ramver notification data.");
						sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
						break;
					}
					int ramVer = changedConvoyRamData.getRamVer();
					// Only target versions are written; for MTU_SIZE that is RamVer 1 or 2. Any
					// other version ends the transaction without writing.
					if (!ramData.isTargetVersion(ramVer)) {
						Log.d(Log.Tag.BLUETOOTH,
								"WatchRamDataWriter - writeRamData() no target. ramver="
										+ ramVer);
						sendEmptyMessage(MSG_INTERRUPT_NORMAL);
					} else {
						requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyRamData
								.createFromWrite(ramData.getAddress(),
										ramData.getLength(), ramData.getData()));
					}
					break;
				case MSG_INTERRUPT_NORMAL:
					Log.d(Log.Tag.BLUETOOTH,
							"WatchRamDataWriter - writeRamData() "
									+ "interrupt normal.");
					requestWriteDataRequestSP((byte) 4, (byte) 3);
					break;
				// Both interrupts end the transaction the same way. A second abnormal interrupt
				// finishes with failure at once.
				case MSG_INTERRUPT_ABNORMAL:
					Log.w(Log.Tag.BLUETOOTH,
							"WatchRamDataWriter - writeRamData() "
									+ "interrupt abnormal.");
					if (mFailed) {
						mClose = true;
						callback.onFinish(false);
						break;
					}
					mFailed = true;
					requestWriteDataRequestSP((byte) 4, (byte) 3);
					break;
				}
			}
		};
		// Order: enable ccc, start transaction, wait for RamVer, write twice, verify the reported
		// write, end transaction, disable ccc.
		requestWriteConvoyCcc(true);
	}

	/**
	 * Write RamData.
	 * @param ramData
	 *            write ramdata
	 */
	public void writeRamData(final RamDataType ramData) {
		// With no features service there is no thread or listener to clean up, so failure is
		// reported directly.
		if (mWatchFeaturesService == null) {
			Log.w(Log.Tag.BLUETOOTH,
					"WatchRamDataWriter - writeRamData() "
							+ "not found CASIO Watch Features Service.");
			mCallback.onFinish(false);
			return;
		} else {
			// Each call starts a new thread and overwrites the looper and handler fields that
			// finish and the request methods use.
			HandlerThread handlerThread = new HandlerThread(
					"watch-ramdata-writer-handler");
			handlerThread.start();
			mHandlerThreadLooper = handlerThread.getLooper();
			mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
		}
		writeRamData(ramData, new IOnFinishListener() {
			@Override
			public void onFinish(final boolean isSuccess) {
				WatchRamDataWriter.this.finish(isSuccess);
			}
		});
	}
}
