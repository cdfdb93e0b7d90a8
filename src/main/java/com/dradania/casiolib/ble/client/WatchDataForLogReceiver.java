/*
 * Downloads stored log records and point-memory records from one connected watch over GATT and
 * hands them to GattClientService, as a chain of message-driven phases on a private handler
 * thread. loadLogAndPointMemory waits for a connection-process token, then runs four phases in
 * order. The ready phase enables notifications, starts a transaction, asks the user and negotiates
 * connection parameters. The header phase reads an 8192-byte header block and reports the stored
 * logs. After the user picks logs, the receive phase fetches each picked log and then the point
 * memory, saves each raw block and reports parsed records. The close phase ends the transaction
 * and turns notifications off. Each phase installs its own Handler in mCurrentHandler, and
 * WatchFeatureServiceListener turns every watch callback into a message for whichever handler is
 * current. Each write first queues the completion message it expects and arms a 10-second timeout;
 * finish then tears everything down once.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase.LogDataInfo;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase.LogHeaderDataInfo;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase.PointMemoryDataInfo;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyData;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.crc.CalcCrcApi;

/**
 * Holds the whole download state for one device; every phase reads and updates the shared fields
 * below, so an instance is meant for a single loadLogAndPointMemory run.
 */
public class WatchDataForLogReceiver {
	private static final int MAX_LOG_NUM = 20;
	/**
	 * Message codes for the phase handlers: 1 to 15 are completions of our own writes, 50 to 58
	 * are notifications sent by the watch, 90 to 92 are user-side events, and 98/99 are the normal
	 * and abnormal interrupts; some call sites use the bare numbers 1, 2, 3, 4, 91, 92 and 99 for
	 * these same codes.
	 */
	private static final int MSG_CHANGED_CONVOY_AIR_DATA = 57;
	private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 55;
	private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER = 56;
	private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 58;
	private static final int MSG_CHANGED_CONVOY_START_STATE = 54;
	private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 53;
	private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 51;
	private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 52;
	private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 50;
	private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 4;
	private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 3;
	private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 13;
	private static final int MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER = 14;
	private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 15;
	private static final int MSG_FINISH_WRITE_CONVOY_START_STATE = 12;
	private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 6;
	private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 2;
	private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 1;
	private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 11;
	private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 9;
	private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 10;
	private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 7;
	private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 8;
	private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 5;
	private static final int MSG_INTERRUPT_ABNORMAL = 99;
	private static final int MSG_INTERRUPT_NORMAL = 98;
	private static final int MSG_USER_REQUEST_TIMEOUT = 90;
	private static final int MSG_USER_TRANS_NOT_START = 92;
	private static final int MSG_USER_TRANS_START = 91;
	private static final String NAME_DATA_LOG_DATA = "data";
	private static final String NAME_DATA_LOG_HEADER = "header";
	private static final String NAME_DATA_POINT_MEMORY = "point";
	private static final String NAME_STATE_CANCEL = "cancel";
	private static final String NAME_STATE_FAIL = "fail";
	private static final String NAME_STATE_SUCCESS = "success";
	/**
	 * These two values match the address (LOG_GROUP_HEADER_ADDRESS) and the literal length that
	 * startReceiveLogHeaderData passes for the header read.
	 */
	private static final int READ_HEADER_ADDRESS = 4096;
	private static final int READ_HEADER_ALL_DATA_SIZE = 8192;
	/**
	 * Time pattern for the start time taken in loadLogAndPointMemory; it becomes part of every
	 * saved file name through getFileNamePrefix.
	 */
	private static final String START_TIME_FORMAT = "yyyyMMddHHmm";
	private static final WatchDataType WATCH_DATA_TYPE = WatchDataType.LOG_AND_POINT_MEMORY;
	/**
	 * Wait for the watch to answer with a start state after the start-state write, and for its
	 * confirmation after the last data byte; on expiry the phase closes through a normal
	 * interrupt.
	 */
	private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
	/**
	 * Armed after each write; if no completion arrives in time, the abnormal interrupt it carries
	 * (tagged with this object) closes the current phase.
	 */
	private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);
	/**
	 * How long the user has to accept or refuse the transfer before the ready phase reports
	 * failure and closes normally.
	 */
	private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30);
	/**
	 * When true, the ready phase skips asking the user, and the close phase writes back the
	 * connection parameter the watch reported instead of the fixed finish parameter.
	 */
	private final boolean mOnConfiguration;
	private final IOnFinishListener mCallback;
	private final GattClientService mGattClientService;
	private final ConnectWatchClient mConnectWatchClient;
	private final BluetoothDevice mDevice;
	private final DeviceType mDeviceType;
	private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
	/**
	 * Receives user-side events from GattClientService; each handler ignores events for any other
	 * device, and the two transmit handlers also ignore other data types.
	 */
	private final WatchDataUserInterfaceBase mWatchDataUserInterface = new WatchDataUserInterfaceBase() {
		@Override
		public void onSelectLogHeaderAndTransmit(BluetoothDevice device, List<Calendar> list) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onSelectLogHeaderAndTransmit() device=" + device + ", date-list=" + list);
			if (WatchDataForLogReceiver.this.mDevice.equals(device)) {
				// The parser exists only after a successful header read and is cleared by finish,
				// so a late or early selection ends the run as a failure.
				if (WatchDataForLogReceiver.this.mHeaderParser == null) {
					Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onSelectLogHeaderAndTransmit() header parser is null.");
					WatchDataForLogReceiver.this.finish(false);
					return;
				}
				// Starts the receive phase for the chosen logs; see startReceiveLogData(List) for
				// how dates are matched to log numbers.
				WatchDataForLogReceiver.this.startReceiveLogData(list);
			}
		}

		@Override
		public void onWatchDataTransmitAskResult(BluetoothDevice device, WatchDataType watchDataType, boolean isTransmit) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitAskResult() device=" + device + ", type=" + watchDataType + ", transmit=" + isTransmit);
			if (watchDataType != WatchDataForLogReceiver.WATCH_DATA_TYPE) {
				return;
			}
			if (WatchDataForLogReceiver.this.mDevice.equals(device)) {
				// The volatile field is read once so that the null check and the send use the same
				// handler even if a phase swaps it meanwhile.
				Handler handler = WatchDataForLogReceiver.this.mCurrentHandler;
				if (handler != null) {
					// The ready phase acts on these only while its user-request timeout is still
					// pending, so an answer after the timeout or outside that phase does nothing.
					handler.sendEmptyMessage(isTransmit ? 91 : 92);
				}
			}
		}

		@Override
		public void onWatchDataTransmitCancelRequest(BluetoothDevice device, WatchDataType watchDataType) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitCancelRequest() device=" + device + ", type=" + watchDataType);
			if (watchDataType != WatchDataForLogReceiver.WATCH_DATA_TYPE) {
				return;
			}
			if (WatchDataForLogReceiver.this.mDevice.equals(device)) {
				// Only sets the flag; the receive handler checks it on the next air-data packet
				// and turns it into a normal interrupt, and the close phase and file names read it
				// to report a cancel.
				WatchDataForLogReceiver.this.mUserCanceled = true;
			}
		}
	};
	/**
	 * Looper of the thread started in loadLogAndPointMemory; every phase handler runs on it, and
	 * finish quits it, which drops all pending messages and timeouts.
	 */
	private volatile Looper mHandlerThreadLooper;
	private WatchFeatureServiceListener mWatchFeatureServiceListener;
	/**
	 * Replaced at the start of each phase. Messages already queued on an earlier handler stay with
	 * it, and its mClose flag makes it ignore them.
	 */
	private volatile Handler mCurrentHandler = null;
	/**
	 * Built from the header block on a successful header read; the receive phase takes log
	 * addresses, lengths and enable bits from it.
	 */
	private LogAndPointMemoryHeaderParser mHeaderParser = null;
	/**
	 * Current parameter the watch reported at the end of the ready phase; startReceiveData needs
	 * it for the MTU size and the sector size, so it must be set before any receive.
	 */
	private ConvoyData mCurrentParameterData = null;
	private String mWatchName = null;
	private String mStartTimeStr = null;
	/**
	 * Planned byte count for the whole run; first the sum of every enabled block, then replaced by
	 * the sum for the user's selection plus the point memory.
	 */
	private long mTotalDataLength = 0;
	/**
	 * Sum of the planned lengths of the blocks already fetched; progress adds the bytes of the
	 * block in flight to it.
	 */
	private long mTransDataLength = 0;
	/**
	 * Last percentage sent, reused when a cancel has to be reported with the progress it reached.
	 */
	private int mLastNotifyProgress = 0;
	private volatile boolean mUserCanceled = false;
	/**
	 * Makes notifyWatchDataTransmitCompleted report only once per instance; later calls, such as
	 * the one in finish, are dropped.
	 */
	private volatile boolean mNotifyCompleteEvent = false;
	/**
	 * Analytics record for the current sequence; each phase starts and finishes one air-data write
	 * on it and sets its result.
	 */
	private volatile WatchDataSequenceResultInfo mResultInfo = null;
	/**
	 * Held from the token task until finish releases it.
	 */
	private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

	/**
	 * SUCCESS closes after a full download; the two interrupt kinds choose the fail-reason value
	 * written and which completion is reported.
	 */
	private enum CloseType {
		SUCCESS,
		INTERRUPT_NORMAL,
		INTERRUPT_ABNORMAL,
	}

	/**
	 * Rebuilds one transfer from air-data packets. Packets are joined in mReceivingData until a
	 * 256-byte payload plus its 2-byte CRC is complete. The checked payload is appended to the
	 * current sector buffer, and each finished sector is copied into mAllReceiveData. Without
	 * sectors, the sector size equals the total size, so the one sector ends itself when full.
	 */
	private class ReceiveData {
		private static final int ONE_DATA_SIZE = 256;
		private final byte[] mAllReceiveData;
		private int mAllReceiveDataIndex;
		private final int mSectorSize;
		private byte[] mSectorData = null;
		private boolean mUseSector;
		private int mSectorDataIndex = 0;
		private byte[] mReceivingData = null;

		public ReceiveData(int aDataSize) {
			this(aDataSize, aDataSize, false);
		}

		public ReceiveData(int aDataSize, int aSectorSize) {
			this(aDataSize, aSectorSize, true);
		}

		/**
		 * The all-data buffer is sized to the requested length up front, so isReceivedAllData
		 * means exactly that many bytes landed in finished sectors.
		 */
		private ReceiveData(int aDataSize, int aSectorSize, boolean aUseSector) {
			this.mAllReceiveData = new byte[aDataSize];
			this.mAllReceiveDataIndex = 0;
			this.mSectorSize = aSectorSize;
			this.mUseSector = aUseSector;
		}

		/**
		 * Expects mReceivingData to hold a CRC-checked payload. A chunk that would overrun the
		 * sector is cut to the space left: with a 1000-byte sector at index 768, a 256-byte chunk
		 * is cut to 232 bytes.
		 */
		private void registerReceivingData(int aDataLength) {
			if (this.mSectorData == null) {
				this.mSectorData = new byte[this.mSectorSize];
				this.mSectorDataIndex = 0;
			}
			if (this.mSectorDataIndex + aDataLength > this.mSectorData.length) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData over data length. sectorIndex=" + this.mSectorDataIndex + ", dataLength=" + aDataLength);
				aDataLength = this.mSectorData.length - this.mSectorDataIndex;
			}
			System.arraycopy(this.mReceivingData, 0, this.mSectorData, this.mSectorDataIndex, aDataLength);
			this.mSectorDataIndex += aDataLength;
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData inserted new sector data. index=" + this.mSectorDataIndex);
			// Progress counts earlier blocks plus finished sectors plus the open sector, so it
			// grows with each accepted chunk and not only at sector ends.
			WatchDataForLogReceiver.this.notifyWatchDataTransmitProgress(WatchDataForLogReceiver.this.mTransDataLength + this.mAllReceiveDataIndex + this.mSectorDataIndex, WatchDataForLogReceiver.this.mTotalDataLength);
			// In sector mode the watch's sector-end notification closes the sector instead, so a
			// full sector waits for it here.
			if (!this.mUseSector && this.mSectorData.length <= this.mSectorDataIndex) {
				onSectorEnd();
			}
		}

		/**
		 * Returns only the filled prefix: a transfer stopped after two 256-byte chunks of a single
		 * 8192-byte sector gives an empty array, since that sector never ended, while in sector
		 * mode every finished sector is included.
		 */
		public byte[] getAllData() {
			return Arrays.copyOf(this.mAllReceiveData, this.mAllReceiveDataIndex);
		}

		public boolean isReceivedAllData() {
			return this.mAllReceiveData.length <= this.mAllReceiveDataIndex;
		}

		public boolean isSectorEnd() {
			return this.mSectorData == null;
		}

		/**
		 * Returns false only on a CRC mismatch; true means the chunk was accepted or that more
		 * packets are still needed to reach 256 bytes.
		 */
		public boolean onReceive(byte[] aData) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData onReceive() data length: " + aData.length);
			if (this.mReceivingData == null) {
				this.mReceivingData = Arrays.copyOf(aData, aData.length);
			} else {
				int orgLen = this.mReceivingData.length;
				this.mReceivingData = Arrays.copyOf(this.mReceivingData, aData.length + orgLen);
				System.arraycopy(aData, 0, this.mReceivingData, orgLen, aData.length);
			}
			// The last two bytes carry the CRC of the payload.
			int dataLength = this.mReceivingData.length - 2;
			// Below 256 payload bytes nothing is checked and the bytes wait for the next packet;
			// for example, packets of 100, 100 and 58 bytes give 258 bytes, which is 256 payload
			// bytes plus the CRC.
			if (dataLength >= 256) {
				if (dataLength > 256) {
					Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData invalid data length: " + dataLength);
				}
				// Payload bytes arrive inverted.
				for (int i = 0; i < dataLength; i++) {
					// The bits are flipped in place, so the CRC is computed over the restored
					// payload; the two trailing CRC bytes are not flipped.
					this.mReceivingData[i] = (byte) (this.mReceivingData[i] ^ (-1));
				}
				int crc = CalcCrcApi.crc(dataLength, this.mReceivingData);
				// The CRC is stored low byte first: a CRC of 0x1234 must be followed by the bytes
				// 0x34 and 0x12.
				if (((byte) (crc & 255)) == this.mReceivingData[dataLength] && ((byte) ((crc >>> 8) & 255)) == this.mReceivingData[dataLength + 1]) {
					registerReceivingData(dataLength);
					// On a mismatch the buffer is kept, and the handler then ignores packets until
					// the watch restarts, when onRestartSector or a new ReceiveData drops it.
					this.mReceivingData = null;
				} else {
					Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData mismatch CRC. crc=" + crc + ", receive=" + CasioLibUtil.toHaxString(this.mReceivingData));
					return false;
				}
			}
			return true;
		}

		/**
		 * Drops only the open sector and any partial chunk; sectors already copied into the
		 * all-data buffer are kept, so the watch resends just this sector.
		 */
		public void onRestartSector() {
			this.mSectorData = null;
			this.mSectorDataIndex = 0;
			this.mReceivingData = null;
		}

		/**
		 * Accepts a sector that is full, or a short final sector that completes the total. With
		 * 4096-byte sectors and a 10000-byte total, the third sector holds 1808 bytes: 8192 + 1808
		 * reaches 10000, so 1808 bytes are copied. Returns false when no sector is open or a
		 * sector ends short in mid-transfer.
		 */
		public boolean onSectorEnd() {
			if (this.mSectorData == null) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData onSectorEnd() sector data is null.");
				return false;
			} else if (this.mSectorData.length <= this.mSectorDataIndex || this.mAllReceiveData.length <= this.mAllReceiveDataIndex + this.mSectorDataIndex) {
				int copyLen = Math.min(this.mSectorData.length, this.mAllReceiveData.length - this.mAllReceiveDataIndex);
				System.arraycopy(this.mSectorData, 0, this.mAllReceiveData, this.mAllReceiveDataIndex, copyLen);
				this.mAllReceiveDataIndex += copyLen;
				this.mSectorData = null;
				this.mSectorDataIndex = 0;
				return true;
			} else {
				Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData invalid sector size. sectorData.Len=" + this.mSectorData.length + ", sectorDataIndex=" + this.mSectorDataIndex + ", allData.Len=" + this.mAllReceiveData.length + ", allDataIndex=" + this.mAllReceiveDataIndex);
				return false;
			}
		}
	}

	/**
	 * Turns watch-feature callbacks into handler messages. Write completions do not say which
	 * write they answer, so each request method first queues the message it expects: a FIFO list
	 * for the two data writes, and one slot for notification-setting writes, which are only ever
	 * issued one at a time.
	 */
	private class WatchFeatureServiceListener extends RemoteWatchFeatureServiceListenerBase {
		private volatile int mOneTimeWriteCccCallbackMsg;
		private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList;
		private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList;
		private final Object mCallbackMsgLock;

		private WatchFeatureServiceListener() {
			// The slot starts at the abnormal code, which the two notification-setting callbacks
			// treat as "nothing expected".
			this.mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
			this.mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
			this.mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();
			this.mCallbackMsgLock = new Object();
		}

		private void callHandler(int aState, int aMsg) {
			callHandler(aState, aMsg, null);
		}

		/**
		 * aState 0 is success; any other state turns into the abnormal interrupt. Either way the
		 * pending write timeouts are removed first: those are the abnormal messages whose obj is
		 * this receiver, while plain abnormal messages have no obj and stay queued.
		 */
		private void callHandler(int aState, int aMsg, Object aParam) {
			if (MSG_INTERRUPT_ABNORMAL == aMsg) {
				Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - callHandler interrupt abnormal.");
			}
			Handler currentHandler = WatchDataForLogReceiver.this.mCurrentHandler;
			if (currentHandler != null) {
				currentHandler.removeMessages(MSG_INTERRUPT_ABNORMAL, WatchDataForLogReceiver.this);
				if (aState == 0) {
					if (aParam == null) {
						currentHandler.sendEmptyMessage(aMsg);
						return;
					} else {
						currentHandler.sendMessage(currentHandler.obtainMessage(aMsg, aParam));
						return;
					}
				}
				Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver is failed. what=" + aMsg);
				currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
			}
		}

		/**
		 * Read-and-reset, so a second notification-setting callback finds the abnormal code and is
		 * ignored.
		 */
		public int getOneTimeWriteCccCallbackMsg() {
			synchronized (this.mCallbackMsgLock) {
				int result = this.mOneTimeWriteCccCallbackMsg;
				this.mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
				return result;
			}
		}

		/**
		 * An empty queue yields 99, so a completion nobody asked for reaches the handler as an
		 * abnormal interrupt.
		 */
		public int getOneTimeWriteConvoyCallbackMsg() {
			synchronized (this.mCallbackMsgLock) {
				return this.mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty() ? 99 : this.mOneTimeWriteConvoyCallbackMsgMsgList.remove(0).intValue();
			}
		}

		public int getOneTimeWriteDataRequestSPCallbackMsg() {
			synchronized (this.mCallbackMsgLock) {
				return this.mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty() ? 99 : this.mOneTimeWriteDataRequestSPCallbackMsgList.remove(0).intValue();
			}
		}

		@Override
		public void onChangedConvoy(byte[] aNewValue) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onChangedConvoy value=" + CasioLibUtil.toHaxString(aNewValue));
			ConvoyData convoyData = new ConvoyData(aNewValue);
			int msg = MSG_INTERRUPT_ABNORMAL;
			switch (convoyData.getKindOfData()) {
				case 0:
					msg = MSG_CHANGED_CONVOY_START_STATE;
					break;
				case 2:
					msg = MSG_CHANGED_CONVOY_CURRENT_PARAMETER;
					break;
				case 3:
					msg = MSG_CHANGED_CONVOY_FAIL_REASON;
					break;
				case 4:
					msg = MSG_CHANGED_CONVOY_CONNECTION_PARAMETER;
					break;
				case 5:
					msg = MSG_CHANGED_CONVOY_AIR_DATA;
					break;
			}
			callHandler(0, msg, convoyData);
		}

		@Override
		public void onChangedDataRequestSP(byte aCommands, byte aCategories, int aAddress, int aLength) {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onChangedDataRequestSP commands=" + ((int) aCommands) + ", categories=" + ((int) aCategories));
			int msg = MSG_INTERRUPT_ABNORMAL;
			if (aCategories == 14 || aCategories == 15 || aCategories == 16) {
				if (aCommands == 0) {
					msg = MSG_CHANGED_DRSP_START_TRANSACTION;
				} else if (aCommands == 9) {
					msg = MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA;
				} else if (aCommands == 6) {
					msg = MSG_CHANGED_DRSP_RESTART_SECTOR;
				} else if (aCommands == 7) {
					msg = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END;
				}
			}
			callHandler(0, msg);
		}

		@Override
		public void onWriteConvoy(int aState) {
			int msg = getOneTimeWriteConvoyCallbackMsg();
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteConvoy state=" + aState + ", msg=" + msg);
			callHandler(aState, msg);
		}

		@Override
		public void onWriteConvoyCcc(int aState) {
			int msg = getOneTimeWriteCccCallbackMsg();
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteConvoyCcc state=" + aState + ", msg=" + msg);
			// Drops notification-setting results that no request is waiting for, instead of
			// interrupting the phase.
			if (msg == MSG_INTERRUPT_ABNORMAL) {
				return;
			}
			callHandler(aState, msg);
		}

		@Override
		public void onWriteDataRequestSP(int aState) {
			int msg = getOneTimeWriteDataRequestSPCallbackMsg();
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteDataRequestSP state=" + aState + ", msg=" + msg);
			// An abort result is treated as success whatever the state, so the abort path always
			// goes on to its next step.
			if (msg == MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION) {
				aState = 0;
			}
			callHandler(aState, msg);
		}

		@Override
		public void onWriteDataRequestSPCcc(int aState) {
			int msg = getOneTimeWriteCccCallbackMsg();
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteDataRequestSPCcc state=" + aState + ", msg=" + msg);
			if (msg == MSG_INTERRUPT_ABNORMAL) {
				return;
			}
			callHandler(aState, msg);
		}

		/**
		 * Must be called before the matching write starts, so the queued code is already there
		 * when the callback arrives.
		 */
		public void setOneTimeWriteCccCallbackMsg(int aMsg) {
			synchronized (this.mCallbackMsgLock) {
				this.mOneTimeWriteCccCallbackMsg = aMsg;
			}
		}

		public void setOneTimeWriteConvoyCallbackMsg(int aMsg) {
			synchronized (this.mCallbackMsgLock) {
				this.mOneTimeWriteConvoyCallbackMsgMsgList.add(Integer.valueOf(aMsg));
			}
		}

		public void setOneTimeWriteDataRequestSPCallbackMsg(int aMsg) {
			synchronized (this.mCallbackMsgLock) {
				this.mOneTimeWriteDataRequestSPCallbackMsgList.add(Integer.valueOf(aMsg));
			}
		}
	}

	public interface IOnFinishReceiveDataListener {
		void onFinish(boolean aSuccess, byte[] aData);
	}

	/**
	 * Reads the header block that startReceiveLogHeaderData fetches from address 4096. Bytes 0 to
	 * 3 are a little-endian bit mask of the logs, and log n has a 64-byte record at offset n*64.
	 * The point-memory group sits at offset 4096, which is address 8192 since the block starts at
	 * 4096, and its count is at 4160. Log areas are 118784 bytes from 53248, and 53248 + 20*118784
	 * = 2428928, the point-memory address.
	 */
	private static class LogAndPointMemoryHeaderParser {
		private static final int FIRST_LOG_DATA_ADDRESS = 53248;
		private static final int FIRST_POINT_MEMORY_DATA_ADDRESS = 2428928;
		private static final int LOG_GROUP_HEADER_ADDRESS = 4096;
		private static final int ONE_LOG_DATA_SIZE = 118784;
		private static final int ONE_LOG_HEADER_SIZE = 64;
		private static final int ONE_POINT_MEMORY_DATA_SIZE = 35;
		private static final int ONE_POINT_MEMORY_HEADER_SIZE = 64;
		private static final int POINT_MEMORY_GROUP_HEADER_ADDRESS = 8192;
		private final byte[] mData;

		public LogAndPointMemoryHeaderParser(byte[] aData) {
			this.mData = aData;
		}

		/**
		 * Sums count times size for every enabled log 1 to 20, plus the point memory when present;
		 * with one enabled log of 100 records of 32 bytes and 10 points the total is 3200 + 350 =
		 * 3550.
		 */
		public long getAllEnabledDataTotalLength() {
			long total = 0;
			for (int i = 1; i <= 20; i++) {
				if (isEnableLog(i)) {
					total += getLogTotalLength(i);
				}
			}
			if (isEnablePointMemory()) {
				return total + getPointMemoryTotalLength();
			}
			return total;
		}

		/**
		 * Log 3, for example, starts at 53248 + 2*118784 = 290816.
		 */
		public int getLogAddress(int aLogNum) {
			return ((aLogNum - 1) * ONE_LOG_DATA_SIZE) + 53248;
		}

		/**
		 * Record layout: count at +0 and record size at +4, both 2-byte little-endian, year at +6
		 * as 2 bytes, then month, day, hour, minute and second at +8 to +12. The month is stored
		 * 1-based and made 0-based for Calendar, and the time is built in UTC. Returns null if the
		 * block is too short.
		 */
		public LogHeaderDataInfo getLogHeaderDataInfo(int aLogNum) {
			int headerOffset = (aLogNum * 64) + 0;
			if (this.mData.length < headerOffset + 12) {
				return null;
			}
			int dataCount = (this.mData[headerOffset] & 255) | ((this.mData[headerOffset + 1] & 255) << 8);
			int dataSize = (this.mData[headerOffset + 4] & 255) | ((this.mData[headerOffset + 5] & 255) << 8);
			int year = (this.mData[headerOffset + 6] & 255) | ((this.mData[headerOffset + 7] & 255) << 8);
			int month = this.mData[headerOffset + 8] & 255;
			int day = this.mData[headerOffset + 9] & 255;
			int hour = this.mData[headerOffset + 10] & 255;
			int minute = this.mData[headerOffset + 11] & 255;
			int second = this.mData[headerOffset + 12] & 255;
			Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(0L);
			calendar.set(year, month - 1, day, hour, minute, second);
			LogHeaderDataInfo info = new LogHeaderDataInfo();
			info.mDataCount = dataCount;
			info.mDataSize = dataSize;
			info.mDate = calendar;
			return info;
		}

		/**
		 * Returns the first log whose stored time equals the calendar's year, month, day of month,
		 * hour of day, minute and second, read in that calendar's own zone; milliseconds are
		 * ignored, the enable bit is not checked, and -1 means no match.
		 */
		public int getLogNumEquealsOpenCalendar(Calendar aCalendar) {
			for (int i = 1; i <= 20; i++) {
				int headerOffset = (i * 64) + 0;
				if (this.mData.length < headerOffset + 12) {
					return -1;
				}
				int year = (this.mData[headerOffset + 6] & 255) | ((this.mData[headerOffset + 7] & 255) << 8);
				int month = this.mData[headerOffset + 8] & 255;
				int day = this.mData[headerOffset + 9] & 255;
				int hour = this.mData[headerOffset + 10] & 255;
				int minute = this.mData[headerOffset + 11] & 255;
				int second = this.mData[headerOffset + 12] & 255;
				if (aCalendar.get(1) == year && aCalendar.get(2) + 1 == month && aCalendar.get(5) == day && aCalendar.get(11) == hour && aCalendar.get(12) == minute && aCalendar.get(13) == second) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Planned byte length is count times record size, for example 100 records of 32 bytes give
		 * 3200; a block too short for the record gives 0.
		 */
		public int getLogTotalLength(int aLogNum) {
			int headerOffset = (aLogNum * 64) + 0;
			if (this.mData.length < headerOffset + 5) {
				return 0;
			}
			int dataCount = (this.mData[headerOffset] & 255) | ((this.mData[headerOffset + 1] & 255) << 8);
			return dataCount * ((this.mData[headerOffset + 4] & 255) | ((this.mData[headerOffset + 5] & 255) << 8));
		}

		public int getPointMemoryAddress() {
			return FIRST_POINT_MEMORY_DATA_ADDRESS;
		}

		/**
		 * The count is one byte, so at most 255 points, or 255 * 35 = 8925 bytes.
		 */
		public int getPointMemoryDataCount() {
			if (4160 < this.mData.length) {
				return this.mData[4160] & 255;
			}
			return 0;
		}

		public int getPointMemoryTotalLength() {
			return getPointMemoryDataCount() * 35;
		}

		/**
		 * A clear bit means the log exists: a mask of 0xFFFFFFFA has bits 0 and 2 clear, so logs 1
		 * and 3 are enabled and the rest are not.
		 */
		public boolean isEnableLog(int aLogNum) {
			if (this.mData.length < 4) {
				return false;
			}
			int status = 0;
			for (int i = 0; i < 4; i++) {
				status |= (this.mData[i] & 255) << (i * 8);
			}
			// A cleared bit marks the log as present.
			int logBit = 1 << (aLogNum - 1);
			return (logBit & status) == 0;
		}

		/**
		 * Needs both a clear bit 0 at the group header and a nonzero count, so an empty point
		 * memory is skipped even if its bit is clear.
		 */
		public boolean isEnablePointMemory() {
			if (this.mData.length <= LOG_GROUP_HEADER_ADDRESS) {
				return false;
			}
			return (this.mData[LOG_GROUP_HEADER_ADDRESS] & 1) == 0 && getPointMemoryTotalLength() > 0;
		}
	}

	public interface IOnFinishListener {
		/**
		 * Called when the sequence has finished.
		 */
		void onFinish(boolean aSuccess);
	}

	/**
	 * Public entry for a normal run; the package-private constructor also sets the configuration
	 * flag.
	 */
	public WatchDataForLogReceiver(GattClientService aGattClientService, ConnectWatchClient aConnectWatchClient, IOnFinishListener aCallback) {
		this(aGattClientService, aConnectWatchClient, aCallback, false);
	}

	/**
	 * The features service comes from the connect client and may be absent; loadLogAndPointMemory
	 * checks it before anything is registered.
	 */
	WatchDataForLogReceiver(GattClientService aGattClientService, ConnectWatchClient aConnectWatchClient, IOnFinishListener aCallback, boolean aOnConfiguration) {
		this.mWatchFeatureServiceListener = new WatchFeatureServiceListener();
		this.mGattClientService = aGattClientService;
		this.mConnectWatchClient = aConnectWatchClient;
		this.mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
		this.mDevice = aConnectWatchClient.getDevice();
		this.mDeviceType = aConnectWatchClient.getDeviceType();
		this.mCallback = aCallback;
		this.mOnConfiguration = aOnConfiguration;
	}

	/**
	 * Ends the run in a fixed order: report completion (a no-op if already reported), clear the
	 * parser so later selections fail, quit the looper so queued messages and timeouts are
	 * dropped, unregister both listeners, release the token, then call back. It needs the looper,
	 * so it is only reached after the token task has run.
	 */
	private void finish(boolean aSuccess) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - finish() success=" + aSuccess);
		notifyWatchDataTransmitCompleted(aSuccess, false, -1, null);
		this.mHeaderParser = null;
		this.mHandlerThreadLooper.quit();
		this.mGattClientService.removeWatchDataUserInterface(this.mWatchDataUserInterface);
		this.mWatchFeaturesService.removeListener(this.mWatchFeatureServiceListener);
		ConnectionProcessToken token = this.mConnectionProcessToken;
		if (token != null) {
			token.releaseToken();
			this.mConnectionProcessToken = null;
		}
		this.mCallback.onFinish(aSuccess);
	}

	/**
	 * Prefix shared by all files of one run: the watch name, an underscore, and the start time in
	 * the START_TIME_FORMAT pattern.
	 */
	private String getFileNamePrefix() {
		return this.mWatchName + "_" + this.mStartTimeStr;
	}

	/**
	 * Gives names such as "_header_success", "_data3_fail" or "_point_cancel"; cancel is used only
	 * when the block failed after the user asked to cancel.
	 */
	private String getFileNameSuffix(String aName, boolean aSuccess) {
		return "_" + aName + "_" + (aSuccess ? NAME_STATE_SUCCESS : this.mUserCanceled ? NAME_STATE_CANCEL : NAME_STATE_FAIL);
	}

	private String getFileNameSuffixForLogData(int aLogNum, boolean aSuccess) {
		return getFileNameSuffix(NAME_DATA_LOG_DATA + String.valueOf(aLogNum), aSuccess);
	}

	private WatchInfo getWatchInfo() {
		return this.mGattClientService.getWatchInfo(this.mDevice);
	}

	/**
	 * Splits a log block into records of mDataSize bytes, each needing at least 32. Layout: year
	 * at +1 and +2, month to second at +3 to +7, latitude and longitude as little-endian doubles
	 * at +8 and +16, altitude float at +24, pressure at +28, temperature at +30. With size 32,
	 * count 3 and 80 bytes, records 0 and 1 are read and record 2, needing 96 bytes, stops the
	 * loop.
	 */
	private void notifyLogDataReceived(LogHeaderDataInfo aHeader, byte[] aLogData) {
		if (aHeader == null) {
			Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived() header data is null.");
			return;
		} else if (aLogData == null) {
			Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived() data is null.");
			return;
		} else {
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived() count=" + aHeader.mDataCount + ", size=" + aHeader.mDataSize);
			List<LogDataInfo> logDataList = new ArrayList<>();
			for (int i = 0; i < aHeader.mDataCount; i++) {
				int offset = aHeader.mDataSize * i;
				if (aLogData.length < offset + 32) {
					Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived() invalid data length. length=" + aLogData.length + ", HeaderCount=" + aHeader.mDataCount + ", size=" + aHeader.mDataSize + ", count=" + i);
					break;
				}
				LogDataInfo logDataInfo = new LogDataInfo();
				logDataInfo.mLogHeaderDate = aHeader.mDate;
				int year = (aLogData[offset + 1] & 255) | ((aLogData[offset + 2] & 255) << 8);
				int month = aLogData[offset + 3] & 255;
				int day = aLogData[offset + 4] & 255;
				int hour = aLogData[offset + 5] & 255;
				int min = aLogData[offset + 6] & 255;
				int sec = aLogData[offset + 7] & 255;
				Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(0L);
				calendar.set(year, month - 1, day, hour, min, sec);
				logDataInfo.mDate = calendar;
				logDataInfo.mLatitude = ByteBuffer.wrap(aLogData, offset + 8, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
				logDataInfo.mLongitude = ByteBuffer.wrap(aLogData, offset + 16, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
				// Fields filled with 0xFF..0x7F carry no value.
				if (aLogData[offset + 24] != -1 || aLogData[offset + 25] != -1 || aLogData[offset + 26] != -1 || aLogData[offset + 27] != Byte.MAX_VALUE) {
					logDataInfo.mAltitude = ByteBuffer.wrap(aLogData, offset + 24, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
				}
				if (aLogData[offset + 28] != -1 || aLogData[offset + 29] != Byte.MAX_VALUE) {
					// Masking gives the pressure as an unsigned value from 0 to 65535, while the
					// temperature below keeps its sign.
					logDataInfo.mPressure = ByteBuffer.wrap(aLogData, offset + 28, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 65535;
				}
				if (aLogData[offset + 30] != -1 || aLogData[offset + 31] != Byte.MAX_VALUE) {
					logDataInfo.mTemperature = ByteBuffer.wrap(aLogData, offset + 30, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
				}
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived() logDataInfo=" + logDataInfo);
				logDataList.add(logDataInfo);
			}
			// Reports the log records with an empty point list; the point memory is reported on
			// its own by notifyPointMemoryDataReceived.
			this.mGattClientService.notifyLogAndPointMemoryDataReceived(this.mDevice, logDataList, new ArrayList<>());
		}
	}

	/**
	 * Lists the enabled logs from 1 to 20 in order; the user's answer comes back through
	 * onSelectLogHeaderAndTransmit as the dates of the chosen entries.
	 */
	private void notifyLogHeaderDataReceived() {
		LogAndPointMemoryHeaderParser header = this.mHeaderParser;
		List<WatchDataUserInterfaceBase.LogHeaderDataInfo> headerList = new ArrayList<>();
		for (int i = 1; i <= 20; i++) {
			if (header.isEnableLog(i)) {
				LogHeaderDataInfo headerDataInfo = header.getLogHeaderDataInfo(i);
				if (headerDataInfo != null) {
					headerList.add(headerDataInfo);
				}
			}
		}
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogHeaderDataReceived() headerList=" + headerList);
		this.mGattClientService.notifyLogHeaderDataReceived(this.mDevice, headerList);
	}

	/**
	 * Splits the point block into 35-byte records: year at +1 and +2, month to second at +3 to +7,
	 * latitude and longitude at +9 and +17, altitude at +25, pressure at +29, temperature at +31,
	 * icon at +33. The length check needs offset + 34 bytes, enough to read up to the icon byte.
	 */
	private void notifyPointMemoryDataReceived(int aHeaderCount, byte[] aPointMemoryData) {
		if (aPointMemoryData == null) {
			Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived() data is null.");
			return;
		}
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived() count=" + aHeaderCount);
		List<WatchDataUserInterfaceBase.PointMemoryDataInfo> pointMemoryDataList = new ArrayList<>();
		for (int i = 0; i < aHeaderCount; i++) {
			int offset = i * 35;
			if (aPointMemoryData.length < offset + 34) {
				Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived() invalid data length. length=" + aPointMemoryData.length + ", HeaderCount=" + aHeaderCount + ", count=" + i);
				break;
			}
			PointMemoryDataInfo pointMemoryDataInfo = new PointMemoryDataInfo();
			int year = (aPointMemoryData[offset + 1] & 255) | ((aPointMemoryData[offset + 2] & 255) << 8);
			int month = aPointMemoryData[offset + 3] & 255;
			int day = aPointMemoryData[offset + 4] & 255;
			int hour = aPointMemoryData[offset + 5] & 255;
			int min = aPointMemoryData[offset + 6] & 255;
			int sec = aPointMemoryData[offset + 7] & 255;
			Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(0L);
			calendar.set(year, month - 1, day, hour, min, sec);
			pointMemoryDataInfo.mDate = calendar;
			pointMemoryDataInfo.mLatitude = ByteBuffer.wrap(aPointMemoryData, offset + 9, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
			pointMemoryDataInfo.mLongitude = ByteBuffer.wrap(aPointMemoryData, offset + 17, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
			if (aPointMemoryData[offset + 25] != -1 || aPointMemoryData[offset + 26] != -1 || aPointMemoryData[offset + 27] != -1 || aPointMemoryData[offset + 28] != Byte.MAX_VALUE) {
				pointMemoryDataInfo.mAltitude = ByteBuffer.wrap(aPointMemoryData, offset + 25, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
			}
			if (aPointMemoryData[offset + 29] != -1 || aPointMemoryData[offset + 30] != Byte.MAX_VALUE) {
				pointMemoryDataInfo.mPressure = ByteBuffer.wrap(aPointMemoryData, offset + 29, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 65535;
			}
			if (aPointMemoryData[offset + 31] != -1 || aPointMemoryData[offset + 32] != Byte.MAX_VALUE) {
				pointMemoryDataInfo.mTemperature = ByteBuffer.wrap(aPointMemoryData, offset + 31, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
			}
			pointMemoryDataInfo.mIconID = aPointMemoryData[offset + 33] & 255;
			Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived() logDataInfo=" + pointMemoryDataInfo);
			pointMemoryDataList.add(pointMemoryDataInfo);
		}
		this.mGattClientService.notifyLogAndPointMemoryDataReceived(this.mDevice, new ArrayList<>(), pointMemoryDataList);
	}

	/**
	 * Stores the percentage so a later cancel can be reported at the point the transfer reached.
	 */
	private void notifyWatchDataTransmitProgress(int aProgress, boolean aCanceled) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyAirDataProgress() progress=" + aProgress + ", canceled=" + aCanceled);
		this.mLastNotifyProgress = aProgress;
		this.mGattClientService.notifyWatchDataTransmitProgressUpdated(this.mDevice, WATCH_DATA_TYPE, aProgress, aCanceled);
	}

	/**
	 * Skips the update when nothing is planned, avoiding a division by zero; 1500 of 6000 bytes
	 * gives (100*1500)/6000 = 25, and the result is clamped to 0..100.
	 */
	private void notifyWatchDataTransmitProgress(long totalReceivedDataLength, long totalDataLength) {
		if (totalDataLength <= 0) {
			return;
		}
		int progress = Math.min(Math.max(0, (int) ((100 * totalReceivedDataLength) / totalDataLength)), 100);
		notifyWatchDataTransmitProgress(progress, false);
	}

	/**
	 * Kinds 0, 2, 3 and 4 map to their completion messages; any other kind raises the abnormal
	 * interrupt at once. The expected message is queued before the write, and the timeout is armed
	 * only if that completion is not already waiting on the handler.
	 */
	private void requestWriteConvoy(ConvoyData aData) {
		int writeMsg;
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteConvoy() data=" + CasioLibUtil.toHaxString(aData.getData()));
		Handler handler = this.mCurrentHandler;
		switch (aData.getKindOfData()) {
			case 0:
				writeMsg = MSG_FINISH_WRITE_CONVOY_START_STATE;
				break;
			case 2:
				writeMsg = MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER;
				break;
			case 3:
				writeMsg = MSG_FINISH_WRITE_CONVOY_FAIL_REASON;
				break;
			case 4:
				writeMsg = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER;
				break;
			default:
				Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + ((int) aData.getKindOfData()));
				handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
				return;
		}
		this.mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(writeMsg);
		this.mWatchFeaturesService.writeCasioConvoy(aData.getData());
		if (!handler.hasMessages(writeMsg)) {
			handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, this), BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * Uses the single expected-message slot, so a new notification-setting request must not start
	 * before the previous one has answered.
	 */
	private void requestWriteConvoyCcc(boolean aEnable) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteConvoyCcc() enable=" + aEnable);
		Handler handler = this.mCurrentHandler;
		int writeMsg = aEnable ? 3 : 4;
		this.mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(writeMsg);
		this.mWatchFeaturesService.writeEnabledCasioConvoyNotification(aEnable);
		if (!handler.hasMessages(writeMsg)) {
			handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, this), BLE_RESULT_TIMEOUT_TIME);
		}
	}

	private void requestWriteDataRequestSP(byte aCommands, byte aCategories) {
		requestWriteDataRequestSP(aCommands, aCategories, 0, 0);
	}

	/**
	 * Commands 0, 3, 4, 6, 7, 8 and 9 map to start, abort, end, restart sector, sector end, sector
	 * fail and all-data confirmation; any other command raises the abnormal interrupt without
	 * writing.
	 */
	private void requestWriteDataRequestSP(byte aCommands, byte aCategories, int aAddress, int aLength) {
		int writeMsg;
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteWFSDataRequestSP() commands=" + ((int) aCommands));
		Handler handler = this.mCurrentHandler;
		if (aCommands == 0) {
			writeMsg = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
		} else if (aCommands == 3) {
			writeMsg = MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION;
		} else if (aCommands == 4) {
			writeMsg = MSG_FINISH_WRITE_DRSP_END_TRANSACTION;
		} else if (aCommands == 6) {
			writeMsg = MSG_FINISH_WRITE_DRSP_RESTART_SECTOR;
		} else if (aCommands == 7) {
			writeMsg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END;
		} else if (aCommands == 8) {
			writeMsg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL;
		} else if (aCommands == 9) {
			writeMsg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA;
		} else {
			Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + ((int) aCommands));
			handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
			return;
		}
		this.mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(writeMsg);
		this.mWatchFeaturesService.writeCasioDataRequestSP(aCommands, aCategories, aAddress, aLength);
		if (!handler.hasMessages(writeMsg)) {
			handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, this), BLE_RESULT_TIMEOUT_TIME);
		}
	}

	private void requestWriteDataRequestSPCcc(boolean aEnable) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteDataRequestSPCcc() enable=" + aEnable);
		Handler handler = this.mCurrentHandler;
		int msg = aEnable ? 1 : 2;
		this.mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
		this.mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(aEnable);
		if (!handler.hasMessages(msg)) {
			handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, this), BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * Closes the transaction and turns notifications off. Steps: optional fail-reason write, then
	 * a "not change" connection parameter and the watch's reply, then a connection parameter write
	 * and a second reply. Next comes abort, or end for category 16 and then 14, then the
	 * notification settings for convoy and for data request are disabled, and aCallback runs. On
	 * success aCallback gets true only for a SUCCESS close.
	 */
	private void startCloseSequence(final IOnFinishListener aCallback, final CloseType aCloseType, final boolean aWriteFailReason) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence(). type=" + aCloseType + ", writeFailReason=" + aWriteFailReason);
		this.mCurrentHandler = new Handler(this.mHandlerThreadLooper) {
			private boolean mClose = false;
			private boolean mWriteConvoyConnectionParameterNotChange;
			private boolean mWriteDrspEndTransactionGpsLogData;

			@Override
			public void handleMessage(Message msg) {
				// After the last step or an interrupt, every message still arriving for this phase
				// is dropped.
				if (this.mClose) {
					return;
				}
				Object param = msg.obj;
				switch (msg.what) {
					case MSG_FINISH_WRITE_DRSP_CCC_DISABLE:
						this.mClose = true;
						// Only one completion is ever reported: an abnormal close reports failure
						// with the dialog flag set, and a user cancel with data outstanding
						// reports the last progress as canceled with reason -2.
						if (aCloseType == CloseType.INTERRUPT_ABNORMAL) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() abnormal");
							notifyWatchDataTransmitCompleted(false, true, -1, null);
						} else if (WatchDataForLogReceiver.this.mTransDataLength < WatchDataForLogReceiver.this.mTotalDataLength && WatchDataForLogReceiver.this.mUserCanceled) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() user cancel");
							notifyWatchDataTransmitProgress(WatchDataForLogReceiver.this.mLastNotifyProgress, true);
							notifyWatchDataTransmitCompleted(false, false, -2, null);
						}
						aCallback.onFinish(aCloseType == CloseType.SUCCESS);
						return;
					case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
						WatchDataForLogReceiver.this.requestWriteDataRequestSPCcc(false);
						return;
					case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
						WatchDataForLogReceiver.this.requestWriteConvoyCcc(false);
						return;
					case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
						// After an end of category 16, the end for category 14 is sent next and
						// its own completion comes back through this same case.
						if (this.mWriteDrspEndTransactionGpsLogData) {
							this.mWriteDrspEndTransactionGpsLogData = false;
							WatchDataForLogReceiver.this.requestWriteDataRequestSP((byte) 4, (byte) 14);
						} else {
							// Success is reported only if some block was fetched; a run with
							// nothing to fetch was already reported as having no data.
							if (WatchDataForLogReceiver.this.mTransDataLength > 0 && aCloseType == CloseType.SUCCESS) {
								Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() completed");
								notifyWatchDataTransmitCompleted(true, true, 0, null);
							}
							WatchDataForLogReceiver.this.requestWriteConvoyCcc(false);
						}
						return;
					case MSG_FINISH_WRITE_CONVOY_FAIL_REASON:
						if (aWriteFailReason) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence() wait 3 seconds for stop transmit data...");
							// The sleep blocks the handler thread, so no message of this phase
							// runs during those 3 seconds.
							SystemClock.sleep(3000L);
						}
						this.mWriteConvoyConnectionParameterNotChange = true;
						WatchDataForLogReceiver.this.requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
						return;
					case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
						// The first reply to the "not change" write goes to the else branch; the
						// second reply, after the real parameter write, chooses how to end the
						// transaction.
						if (!this.mWriteConvoyConnectionParameterNotChange) {
							if (aCloseType != CloseType.SUCCESS) {
								WatchDataForLogReceiver.this.requestWriteDataRequestSP((byte) 3, (byte) 14);
							} else if (0 < WatchDataForLogReceiver.this.mTotalDataLength) {
								this.mWriteDrspEndTransactionGpsLogData = true;
								WatchDataForLogReceiver.this.requestWriteDataRequestSP((byte) 4, (byte) 16);
							} else {
								this.mWriteDrspEndTransactionGpsLogData = false;
								WatchDataForLogReceiver.this.requestWriteDataRequestSP((byte) 4, (byte) 14);
							}
						} else {
							ConvoyData connData = param instanceof ConvoyData ? (ConvoyData) param : null;
							if (connData == null || connData.getKindOfData() != 4) {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence() invalid connection parameter data.");
								sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
								return;
							}
							this.mWriteConvoyConnectionParameterNotChange = false;
							if (WatchDataForLogReceiver.this.mOnConfiguration) {
								WatchDataForLogReceiver.this.requestWriteConvoy(connData);
							} else {
								// Outside configuration, the fixed finish parameter is written
								// instead of the value the watch reported.
								WatchDataForLogReceiver.this.requestWriteConvoy(ConvoyData.createFromConnectionParameterForFinishTransData(90, 100, 6000));
							}
						}
						return;
					// An interrupt during closing gives up at once: no further writes are made and
					// the callback gets false.
					case WatchDataForLogReceiver.MSG_INTERRUPT_ABNORMAL:
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence() interrupt abnormal.");
						break;
					case WatchDataForLogReceiver.MSG_INTERRUPT_NORMAL:
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence() interrupt normal.");
						break;
					default:
						return;
				}
				this.mClose = true;
				aCallback.onFinish(false);
			}
		};
		// A fail reason is written only when an interrupt close asks for it; otherwise the handler
		// jumps straight to the step that follows the fail-reason write.
		if (aCloseType != CloseType.SUCCESS && aWriteFailReason) {
			requestWriteConvoy(ConvoyData.createFromFailReason(aCloseType == CloseType.INTERRUPT_NORMAL));
		} else {
			this.mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
		}
	}

	/**
	 * Reports the start, runs the ready phase, then reads the header on success; either way the
	 * analytics write for category 14 is finished first.
	 */
	private void startLoadLogAndPointMemory() {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startLoadLogAndPointMemory()");
		this.mGattClientService.notifyWatchDataTransmitStarted(this.mDevice, WATCH_DATA_TYPE);
		startReadyToTransDataSequence(new IOnFinishListener() {
			@Override
			public void onFinish(boolean aSuccess) {
				WatchDataForLogReceiver.this.mResultInfo.finishWriteAirData();
				if (aSuccess) {
					WatchDataForLogReceiver.this.startReceiveLogHeaderData();
				} else {
					WatchDataForLogReceiver.this.finish(false);
				}
			}
		});
	}

	/**
	 * Order: data-request notifications on, convoy notifications on, start transaction in category
	 * 14, then write the start state and give the watch 5 seconds to answer. After the watch's
	 * start notification, the user is asked unless in configuration. Then come two
	 * connection-parameter rounds and two current-parameter rounds; the second current parameter
	 * is stored and the callback gets true.
	 */
	private void startReadyToTransDataSequence(final IOnFinishListener aCallback) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence().");
		// A fresh analytics record is made for every run and registered with the analytics server
		// before any write.
		this.mResultInfo = new WatchDataSequenceResultInfo(this.mGattClientService, this.mDeviceType);
		this.mResultInfo.startWriteAirData((byte) 14);
		this.mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(this.mDevice, this.mResultInfo);
		this.mCurrentHandler = new Handler(this.mHandlerThreadLooper) {
			private boolean mClose = false;
			private boolean mWriteConvoyConnectionParameterNotChange;
			private boolean mWriteConvoyCurrentParameterAll0;

			@Override
			public void handleMessage(Message msg) {
				if (this.mClose) {
					return;
				}
				Object param = msg.obj;
				int msgWhat = msg.what;
				switch (msgWhat) {
					case MSG_FINISH_WRITE_DRSP_CCC_ENABLE:
						WatchDataForLogReceiver.this.requestWriteConvoyCcc(true);
						return;
					case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
						WatchDataForLogReceiver.this.requestWriteDataRequestSP((byte) 0, (byte) 14);
						return;
					case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
						WatchDataForLogReceiver.this.requestWriteConvoy(ConvoyData.createFromStartState());
						// This normal interrupt fires unless the start-state reply below removes
						// it within the 5 seconds.
						sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WatchDataForLogReceiver.WAIT_WATCH_TIMEOUT_TIME);
						return;
					case MSG_CHANGED_DRSP_START_TRANSACTION:
						if (!WatchDataForLogReceiver.this.mOnConfiguration) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyAirDataUpdateAsked()");
							WatchDataForLogReceiver.this.mGattClientService.notifyWatchDataTransmitAsked(WatchDataForLogReceiver.this.mDevice, WatchDataForLogReceiver.WATCH_DATA_TYPE);
							sendEmptyMessageDelayed(MSG_USER_REQUEST_TIMEOUT, WatchDataForLogReceiver.USER_REQUEST_TIMEOUT_TIME);
							return;
						}
						this.mWriteConvoyConnectionParameterNotChange = true;
						WatchDataForLogReceiver.this.requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
						return;
					case MSG_CHANGED_CONVOY_START_STATE:
						removeMessages(MSG_INTERRUPT_NORMAL);
						ConvoyData readyToTransDataData = param instanceof ConvoyData ? (ConvoyData) param : null;
						if (readyToTransDataData == null || readyToTransDataData.getKindOfData() != 0) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() invalid start state data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}
						WatchDataForLogReceiver.this.mResultInfo.setStartStateReason(readyToTransDataData.getStartReason());
						// A start state of 0 means go on; the watch then sends the
						// start-transaction notification.
						if (readyToTransDataData.getStartState() == 0) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() start state ok. wait for start transaction.");
							return;
						}
						byte startReason = readyToTransDataData.getStartReason();
						// For reasons 1 and 2 the time is recorded before reporting, so the dialog
						// flag is true for the first such refusal of a day only; other refusal
						// reasons close without a report here.
						if (startReason == 1 || startReason == 2) {
							WatchInfo watchInfo = WatchDataForLogReceiver.this.getWatchInfo();
							// The warning is shown at most once a day.
							boolean isToday = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP));
							if (!isToday) {
								watchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
								WatchDataForLogReceiver.this.updateWatchInfo(watchInfo);
							}
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyAirDataCannotUpdated() isToday=" + isToday);
							WatchDataForLogReceiver.this.notifyWatchDataTransmitCompleted(false, !isToday, startReason, null);
						}
						sendEmptyMessage(MSG_INTERRUPT_NORMAL);
						return;
					case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER:
						// The first reply follows the "not change" write and leads to the Android
						// parameter write; the second reply leads to the current-parameter write.
						if (!this.mWriteConvoyConnectionParameterNotChange) {
							this.mWriteConvoyCurrentParameterAll0 = true;
							WatchDataForLogReceiver.this.requestWriteConvoy(ConvoyData.createFromCurrentParameter());
						} else {
							this.mWriteConvoyConnectionParameterNotChange = false;
							WatchDataForLogReceiver.this.requestWriteConvoy(ConvoyData.createFromConnectionParameterForAndroid(6000));
						}
						return;
					case MSG_CHANGED_CONVOY_CURRENT_PARAMETER:
						ConvoyData currentData = param instanceof ConvoyData ? (ConvoyData) param : null;
						// A current parameter is rejected if its MTU is not positive or its sector
						// size is negative, since receiving needs both.
						if (currentData == null || currentData.getKindOfData() != 2 || currentData.getCurrentParameterMtuSize() <= 0 || currentData.getCurrentParameterDataSizeOf1Sector() < 0) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() invalid current parameter data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}
						WatchDataForLogReceiver.this.mResultInfo.setMtuSize(currentData.getCurrentParameterMtuSize());
						// The first current parameter is written back unchanged, and only the
						// reply to that write is stored and ends the phase.
						if (this.mWriteConvoyCurrentParameterAll0) {
							this.mWriteConvoyCurrentParameterAll0 = false;
							WatchDataForLogReceiver.this.requestWriteConvoy(currentData);
							return;
						}
						WatchDataForLogReceiver.this.mCurrentParameterData = currentData;
						WatchDataForLogReceiver.this.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
						aCallback.onFinish(true);
						return;
					case MSG_CHANGED_CONVOY_FAIL_REASON:
						ConvoyData failReasonData = param instanceof ConvoyData ? (ConvoyData) param : null;
						if (failReasonData == null || failReasonData.getKindOfData() != 3) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}
						// A fail reason with no issue is a normal close and any other is abnormal;
						// no fail reason is written back, since the watch sent one.
						if (failReasonData.isFailReasonNoIssue()) {
							WatchDataForLogReceiver.this.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
						}
						this.mClose = true;
						WatchDataForLogReceiver.this.startCloseSequence(aCallback, failReasonData.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
						return;
					case MSG_USER_REQUEST_TIMEOUT:
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() user_request_timeout");
						WatchDataForLogReceiver.this.notifyWatchDataTransmitCompleted(false, false, -1, null);
						sendEmptyMessage(MSG_INTERRUPT_NORMAL);
						return;
					case MSG_USER_TRANS_START:
						// Answers arrive from another thread; acting only while the timeout is
						// pending ignores answers given after it fired and answers given twice.
						if (!hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
							return;
						}
						removeMessages(MSG_USER_REQUEST_TIMEOUT);
						this.mWriteConvoyConnectionParameterNotChange = true;
						WatchDataForLogReceiver.this.requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
						return;
					case MSG_USER_TRANS_NOT_START:
						if (!hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
							return;
						}
						WatchDataForLogReceiver.this.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);
						removeMessages(MSG_USER_REQUEST_TIMEOUT);
						sendEmptyMessage(MSG_INTERRUPT_NORMAL);
						return;
					case WatchDataForLogReceiver.MSG_INTERRUPT_ABNORMAL:
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() interrupt abnormal.");
						this.mClose = true;
						WatchDataForLogReceiver.this.startCloseSequence(aCallback, CloseType.INTERRUPT_ABNORMAL, true);
						return;
					case WatchDataForLogReceiver.MSG_INTERRUPT_NORMAL:
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() interrupt normal.");
						this.mClose = true;
						WatchDataForLogReceiver.this.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
						WatchDataForLogReceiver.this.startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL, true);
						return;
					default:
						return;
				}
			}
		};
		// The first write; every later step is driven by the completion and notification messages
		// above.
		requestWriteDataRequestSPCcc(true);
	}

	/**
	 * Fetches aLength bytes from aAddress in one transaction of the given category and hands the
	 * data to aCallback. Flow: start write, then the watch's start notification creates the
	 * buffer, then air-data packets, with sector ends confirmed or failed one by one. The watch's
	 * all-data notification is checked and confirmed, and a non-sector transfer then also ends the
	 * transaction. Any failure closes through startCloseSequence with whatever data arrived.
	 */
	private void startReceiveData(final IOnFinishReceiveDataListener aCallback, final byte aCategories, final int aAddress, final int aLength, final boolean aUseSector) {
		// Normally set by the ready phase; the guard still gives the analytics calls a record to
		// use.
		if (this.mResultInfo == null) {
			this.mResultInfo = new WatchDataSequenceResultInfo(this.mGattClientService, this.mDeviceType);
		}
		this.mResultInfo.startWriteAirData(aCategories);
		// Needs mCurrentParameterData, which only a successful ready phase sets.
		this.mResultInfo.setMtuSize(this.mCurrentParameterData.getCurrentParameterMtuSize());
		this.mCurrentHandler = new Handler(this.mHandlerThreadLooper) {
			// Set after a CRC mismatch, so packets are dropped until the watch restarts the sector
			// or the transaction.
			private boolean mCancelReceiveDataForWaitRestart = false;
			private boolean mClose = false;
			private ReceiveData mReceiveData = null;
			private int mMismatchCrcCount = 0;
			private int mMismatchSectorSizeCount = 0;
			private int mMismatchDataSizeCount = 0;

			@Override
			public void handleMessage(Message msg) {
				if (this.mClose) {
					return;
				}
				Object param = msg.obj;
				switch (msg.what) {
					// After an abort the transfer starts over from the same address and length;
					// the new start notification builds a new buffer.
					case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION:
						this.mReceiveData = null;
						WatchDataForLogReceiver.this.requestWriteDataRequestSP((byte) 0, aCategories, aAddress, aLength);
						return;
					case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
						this.mClose = true;
						if (this.mReceiveData != null) {
							WatchDataForLogReceiver.this.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
						}
						ReceiveData receiveData = this.mReceiveData;
						// Success here depends only on a buffer existing; the size was checked
						// before the all-data confirmation was sent.
						aCallback.onFinish(receiveData != null, receiveData != null ? receiveData.getAllData() : null);
						return;
					case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL:
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() mismatch sector size count: " + this.mMismatchSectorSizeCount);
						int i = this.mMismatchSectorSizeCount + 1;
						this.mMismatchSectorSizeCount = i;
						// The first sector failure asks the watch to resend the sector; the second
						// one ends the phase abnormally.
						if (i >= 2) {
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						} else {
							WatchDataForLogReceiver.this.requestWriteDataRequestSP((byte) 6, aCategories, 0, 0);
							return;
						}
					case MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA:
						// A non-sector transfer still ends its transaction here, and finishes on
						// that end's completion.
						if (!aUseSector) {
							WatchDataForLogReceiver.this.requestWriteDataRequestSP((byte) 4, aCategories, 0, 0);
							return;
						}
						this.mClose = true;
						if (this.mReceiveData != null) {
							WatchDataForLogReceiver.this.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
						}
						ReceiveData finishedData = this.mReceiveData;
						aCallback.onFinish(finishedData != null, finishedData != null ? finishedData.getAllData() : null);
						return;
					case MSG_CHANGED_DRSP_START_TRANSACTION:
						this.mCancelReceiveDataForWaitRestart = false;
						// The header read uses one sector as big as the whole read; log and point
						// reads use the sector size from the current parameter.
						this.mReceiveData = aUseSector ? new ReceiveData(aLength, (int) WatchDataForLogReceiver.this.mCurrentParameterData.getCurrentParameterDataSizeOf1Sector()) : new ReceiveData(aLength);
						return;
					case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END:
						removeMessages(MSG_INTERRUPT_NORMAL);
						if (this.mReceiveData == null) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not start transaction on sector end.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						} else if (this.mReceiveData.onSectorEnd()) {
							this.mMismatchCrcCount = 0;
							this.mMismatchSectorSizeCount = 0;
							WatchDataForLogReceiver.this.requestWriteDataRequestSP((byte) 7, aCategories, 0, 0);
							return;
						} else {
							WatchDataForLogReceiver.this.requestWriteDataRequestSP((byte) 8, aCategories, 0, 0);
							return;
						}
					case MSG_CHANGED_DRSP_RESTART_SECTOR:
						if (this.mReceiveData == null) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not start transaction on restart sector.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}
						WatchDataForLogReceiver.this.mResultInfo.incrementRestartSectorCount();
						this.mCancelReceiveDataForWaitRestart = false;
						// Keeps the finished sectors and only drops the open one, then accepts
						// packets again.
						this.mReceiveData.onRestartSector();
						return;
					case MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA:
						removeMessages(MSG_INTERRUPT_NORMAL);
						if (this.mReceiveData == null) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not receive data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}
						// Closes a short trailing sector that was still open.
						if (!this.mReceiveData.isSectorEnd()) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() end sector on confirmation all data.");
							this.mReceiveData.onSectorEnd();
						}
						if (!this.mReceiveData.isReceivedAllData()) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() mismatch data size count: " + this.mMismatchDataSizeCount);
							// In sector mode a short total is fatal; without sectors the transfer
							// is aborted and restarted once, and a second short total is fatal.
							if (aUseSector) {
								sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
								return;
							}
							if (++this.mMismatchDataSizeCount >= 2) {
								sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
								return;
							} else {
								WatchDataForLogReceiver.this.requestWriteDataRequestSP((byte) 3, aCategories, 0, 0);
								return;
							}
						}
						WatchDataForLogReceiver.this.requestWriteDataRequestSP((byte) 9, aCategories, 0, 0);
						return;
					case MSG_CHANGED_CONVOY_AIR_DATA:
						ConvoyData airConvoyData = param instanceof ConvoyData ? (ConvoyData) param : null;
						if (airConvoyData == null || airConvoyData.getKindOfData() != 5) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() invalid air data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						} else if (this.mReceiveData == null) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not start transaction on receive air data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						} else if (WatchDataForLogReceiver.this.mUserCanceled) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() canceled from user.");
							sendEmptyMessage(MSG_INTERRUPT_NORMAL);
							return;
						} else if (this.mCancelReceiveDataForWaitRestart) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() cancel receive data for wait restart.");
							return;
						} else if (!this.mReceiveData.onReceive(airConvoyData.getAirData())) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() mismatch crc count: " + this.mMismatchCrcCount);
							this.mCancelReceiveDataForWaitRestart = true;
							// Two CRC failures end the phase; after the first, sector mode
							// restarts the sector and non-sector mode aborts so the whole read
							// restarts.
							if (++this.mMismatchCrcCount >= 2) {
								sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
								return;
							} else if (aUseSector) {
								WatchDataForLogReceiver.this.requestWriteDataRequestSP((byte) 6, aCategories, 0, 0);
								return;
							} else {
								WatchDataForLogReceiver.this.requestWriteDataRequestSP((byte) 3, aCategories, 0, 0);
								return;
							}
						} else {
							if (this.mReceiveData.isReceivedAllData()) {
								Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() all data received. wait for confirmation all data.");
								// Once every byte is in, the watch has 5 seconds to send its
								// all-data confirmation, whose handling removes this interrupt.
								sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WatchDataForLogReceiver.WAIT_WATCH_TIMEOUT_TIME);
							}
							return;
						}
					case MSG_CHANGED_CONVOY_FAIL_REASON:
						ConvoyData failReasonData = param instanceof ConvoyData ? (ConvoyData) param : null;
						if (failReasonData == null || failReasonData.getKindOfData() != 3) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
							return;
						}
						this.mClose = true;
						if (failReasonData.isFailReasonNoIssue()) {
							WatchDataForLogReceiver.this.mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
						}
						// The fail reason closes the transaction; the callback then gets false
						// with whatever finished sectors exist.
						WatchDataForLogReceiver.this.startCloseSequence(new IOnFinishListener() {
							@Override
							public void onFinish(boolean aSuccess) {
								ReceiveData receiveData = mReceiveData;
								aCallback.onFinish(false, receiveData == null ? null : receiveData.getAllData());
							}
						}, failReasonData.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
						return;
					case WatchDataForLogReceiver.MSG_INTERRUPT_ABNORMAL:
						Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() interrupt abnormal.");
						this.mClose = true;
						WatchDataForLogReceiver.this.startCloseSequence(new IOnFinishListener() {
							@Override
							public void onFinish(boolean aSuccess) {
								ReceiveData receiveData = mReceiveData;
								aCallback.onFinish(false, receiveData == null ? null : receiveData.getAllData());
							}
						}, CloseType.INTERRUPT_ABNORMAL, true);
						return;
					case WatchDataForLogReceiver.MSG_INTERRUPT_NORMAL:
						Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() interrupt normal.");
						this.mClose = true;
						WatchDataForLogReceiver.this.startCloseSequence(new IOnFinishListener() {
							@Override
							public void onFinish(boolean aSuccess) {
								// The result is USER_STOP when the user asked to cancel, otherwise
								// ABORT, for example after a timeout.
								WatchDataForLogReceiver.this.mResultInfo.setSequenceResult(WatchDataForLogReceiver.this.mUserCanceled ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
								ReceiveData receiveData = mReceiveData;
								aCallback.onFinish(false, receiveData == null ? null : receiveData.getAllData());
							}
						}, CloseType.INTERRUPT_NORMAL, true);
						return;
					default:
						return;
				}
			}
		};
		requestWriteDataRequestSP((byte) 0, aCategories, aAddress, aLength);
	}

	/**
	 * Fetches the logs from the iterator one after another, then the point memory, then closes
	 * with SUCCESS. Disabled entries skip straight to the next task. Each finished block calls
	 * this method again with the same iterator, so the chain moves one step per block.
	 */
	private void startReceiveLogData(final Iterator<Integer> aTargetLogNumIterator) {
		final int logNum;
		if (aTargetLogNumIterator.hasNext()) {
			logNum = aTargetLogNumIterator.next().intValue();
		} else {
			// Past the last log number: continue with the point memory.
			logNum = 21;
		}
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveLogData() logNum=" + logNum);
		final boolean isLogData = logNum <= 20;
		final LogAndPointMemoryHeaderParser headerData = this.mHeaderParser;
		// The point memory uses its own fixed address and its record count times 35 as length.
		int address = isLogData ? headerData.getLogAddress(logNum) : headerData.getPointMemoryAddress();
		final int totalDataLength = isLogData ? headerData.getLogTotalLength(logNum) : headerData.getPointMemoryTotalLength();
		final Runnable nextTask = new Runnable() {
			@Override
			public void run() {
				if (isLogData) {
					WatchDataForLogReceiver.this.startReceiveLogData(aTargetLogNumIterator);
					return;
				}
				WatchDataForLogReceiver.this.startCloseSequence(new IOnFinishListener() {
					@Override
					public void onFinish(boolean aSuccess) {
						WatchDataForLogReceiver.this.finish(aSuccess);
					}
				}, CloseType.SUCCESS, false);
			}
		};
		boolean isEnable = isLogData ? headerData.isEnableLog(logNum) : headerData.isEnablePointMemory();
		if (!isEnable) {
			nextTask.run();
		} else {
			startReceiveData(new IOnFinishReceiveDataListener() {
				@Override
				public void onFinish(boolean aSuccess, byte[] aData) {
					// The raw block is saved before its result is checked, so failed and canceled
					// blocks are kept too, named with their state.
					WatchDataManager.saveNewBinaryData(WatchDataForLogReceiver.this.mGattClientService, aData, WatchDataForLogReceiver.this.mDeviceType, WatchDataForLogReceiver.WATCH_DATA_TYPE, WatchDataForLogReceiver.this.getFileNamePrefix(), isLogData ? WatchDataForLogReceiver.this.getFileNameSuffixForLogData(logNum, aSuccess) : WatchDataForLogReceiver.this.getFileNameSuffix(WatchDataForLogReceiver.NAME_DATA_POINT_MEMORY, aSuccess));
					WatchDataForLogReceiver.this.mResultInfo.finishWriteAirData();
					if (aSuccess) {
						if (isLogData) {
							WatchDataForLogReceiver.this.notifyLogDataReceived(headerData.getLogHeaderDataInfo(logNum), aData);
						} else {
							WatchDataForLogReceiver.this.notifyPointMemoryDataReceived(headerData.getPointMemoryDataCount(), aData);
						}
						// Progress advances by the planned length, so the next block's progress
						// starts from where the planned total says this one ended.
						WatchDataForLogReceiver.this.mTransDataLength += totalDataLength;
						nextTask.run();
						return;
					}
					// A failed block ends the whole run; its transaction was already closed inside
					// startReceiveData.
					WatchDataForLogReceiver.this.finish(false);
				}
			}, (byte) 16, address, totalDataLength, true);
		}
	}

	/**
	 * Turns the chosen dates into log numbers, dropping dates with no match or a disabled log. The
	 * point memory is always added when present, whatever was chosen. The total replaces the
	 * header's figure, so progress is measured against the selection only.
	 */
	private void startReceiveLogData(List<Calendar> aHeaderList) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveLogData() headerList=" + aHeaderList);
		LogAndPointMemoryHeaderParser header = this.mHeaderParser;
		List<Integer> targetLogNumList = new ArrayList<>();
		long totalDataLength = 0;
		for (Calendar cal : aHeaderList) {
			int logNum = header.getLogNumEquealsOpenCalendar(cal);
			if (1 <= logNum && header.isEnableLog(logNum)) {
				totalDataLength += header.getLogTotalLength(logNum);
				targetLogNumList.add(Integer.valueOf(logNum));
			}
		}
		if (header.isEnablePointMemory()) {
			totalDataLength += header.getPointMemoryTotalLength();
		}
		// With nothing to fetch, the watch is told no data, empty lists are reported and the
		// transaction is closed as a success.
		this.mTotalDataLength = totalDataLength;
		if (totalDataLength > 0) {
			notifyWatchDataTransmitProgress(this.mTransDataLength, totalDataLength);
			startReceiveLogData(targetLogNumList.iterator());
			return;
		}
		this.mGattClientService.notifyWatchDataTransmitNoData(this.mDevice, WATCH_DATA_TYPE);
		this.mGattClientService.notifyLogAndPointMemoryDataReceived(this.mDevice, new ArrayList<>(), new ArrayList<>());
		startCloseSequence(new IOnFinishListener() {
			@Override
			public void onFinish(boolean aSuccess) {
				WatchDataForLogReceiver.this.finish(aSuccess);
			}
		}, CloseType.SUCCESS, false);
	}

	/**
	 * Reads the 8192-byte header block from address 4096 in category 15 without sectors. On
	 * success it builds the parser, resets the totals and progress, and sends the header list,
	 * then waits for onSelectLogHeaderAndTransmit. No handler or timeout is armed for the user's
	 * choice.
	 */
	private void startReceiveLogHeaderData() {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveLogHeaderData()");
		startReceiveData(new IOnFinishReceiveDataListener() {
			@Override
			public void onFinish(boolean aSuccess, byte[] aData) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveLogHeaderData() finished success=" + aSuccess);
				WatchDataManager.saveNewBinaryData(WatchDataForLogReceiver.this.mGattClientService, aData, WatchDataForLogReceiver.this.mDeviceType, WatchDataForLogReceiver.WATCH_DATA_TYPE, WatchDataForLogReceiver.this.getFileNamePrefix(), WatchDataForLogReceiver.this.getFileNameSuffix("header", aSuccess));
				WatchDataForLogReceiver.this.mResultInfo.finishWriteAirData();
				if (aSuccess) {
					WatchDataForLogReceiver.this.mHeaderParser = new LogAndPointMemoryHeaderParser(aData);
					WatchDataForLogReceiver.this.mTotalDataLength = WatchDataForLogReceiver.this.mHeaderParser.getAllEnabledDataTotalLength();
					WatchDataForLogReceiver.this.mTransDataLength = 0L;
					WatchDataForLogReceiver.this.mLastNotifyProgress = 0;
					WatchDataForLogReceiver.this.notifyLogHeaderDataReceived();
					return;
				}
				WatchDataForLogReceiver.this.finish(false);
			}
		}, (byte) 15, LogAndPointMemoryHeaderParser.LOG_GROUP_HEADER_ADDRESS, 8192, false);
	}

	private void updateWatchInfo(WatchInfo aInfo) {
		this.mGattClientService.updateWatchInfo(aInfo);
	}

	/**
	 * Fails at once through the callback if the features service is missing; otherwise the real
	 * start waits until the connect client grants the connection-process token.
	 */
	public void loadLogAndPointMemory() {
		if (this.mWatchFeaturesService == null) {
			Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - loadLogAndPointMemory() not found CASIO Watch Features Service.");
			this.mCallback.onFinish(false);
			return;
		}
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - loadLogAndPointMemory() post");
		this.mConnectWatchClient.requestConnectionProcessToken(ConnectionProcessTokenType.WATCH_DATA_FOR_LOG_RECEIVER, new ConnectWatchClient.ConnectionProcessTokenTask() {
			@Override
			protected void run(ConnectionProcessToken aToken) {
				Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - loadLogAndPointMemory() run");
				WatchDataForLogReceiver.this.mConnectionProcessToken = aToken;
				// The thread is started and its looper taken before any phase handler is made,
				// since every handler is built on mHandlerThreadLooper.
				HandlerThread thread = new HandlerThread("watchdata-receiver-handler");
				thread.start();
				WatchDataForLogReceiver.this.mHandlerThreadLooper = thread.getLooper();
				// Listeners are registered before the first write, so the first completion
				// callback is not missed.
				WatchDataForLogReceiver.this.mGattClientService.addWatchDataUserInterface(WatchDataForLogReceiver.this.mWatchDataUserInterface);
				WatchDataForLogReceiver.this.mWatchFeaturesService.addListener(WatchDataForLogReceiver.this.mWatchFeatureServiceListener);
				WatchDataForLogReceiver.this.mWatchName = WatchDataForLogReceiver.this.getWatchInfo().getName();
				WatchDataForLogReceiver.this.mStartTimeStr = DateFormat.format(WatchDataForLogReceiver.START_TIME_FORMAT, TimeCorrectInfo.getCommonCalendar()).toString();
				WatchDataForLogReceiver.this.startLoadLogAndPointMemory();
			}
		});
	}

	/**
	 * Only the first call per instance reaches GattClientService; the flag is never reset.
	 */
	public void notifyWatchDataTransmitCompleted(boolean aSuccess, boolean aShowAlertDialog, int aTriggerReason, byte[] aTriggerData) {
		if (this.mNotifyCompleteEvent) {
			return;
		}
		this.mNotifyCompleteEvent = true;
		Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() success=" + aSuccess + ", showPopup=" + aShowAlertDialog + ", reason=" + aTriggerReason);
		this.mGattClientService.notifyWatchDataTransmitCompleted(this.mDevice, WATCH_DATA_TYPE, aSuccess, aShowAlertDialog, aTriggerReason, aTriggerData);
	}
}
