/*
 * Mirrors the phone's status-bar notifications onto a connected watch over GATT. The listener
 * service hands the current OS list to updateNotifications, which requests a connection process
 * token. Once the token is granted, updateWatchNotifications compares that list with the
 * notifications already registered on the watch. It queues delete records and up to ten add
 * records built by NotificationValueBuilder, and NotificationWriter sends them in MTU-sized,
 * bit-inverted chunks on the main looper. Sending depends on the app switch, the start/stop
 * command in the watch's notification manager setting (kept current by the listener callbacks) and
 * that setting's turning value. The token is released either on an early return or from the
 * writer's finish callback; incoming calls take a separate single-record path through
 * sendRingingNotifications.
 */
package com.dradania.casiolib.notification;

import android.app.Notification;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibWatchPrefs;
import com.dradania.casiolib.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Notification Manager の実装クラス. <br>
 * スマートフォンのNotificationを時計へ送信する.
 */
public class NotificationManagerServer implements ICasioLibServer {
	
	//#################################################################
	// パラメータ
	//#################################################################
	/** GATTサーバーサービス */
	private final GattClientService mGattClientService;
	/** Casio接続先スレーブ監視オブジェクト */
	private final ConnectWatchClient mConnectWatchClient;
	/** Casio接続先スレーブ時計機能コントロールサービス */
	private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;
	/**
	 * Notification Managerの機能設定.
	 */
	private byte[] mNotificationManagerValue = null;
	/**
	 * アプリ設定によるNotificationの有効/無効状態.
	 */
	private boolean mEnableAppSetting = true;
	/**
	 * Notification Manager 開始コマンドの状態.
	 */
	private StartCommandStatus mStartCommandStatus = StartCommandStatus.STOP;
	/**
	 * Notification ManagerデータのMTUサイズ.
	 */
	private int mMtuSize = 20;
	/**
	 * Notification Managerの設定を書き込むかのフラグ.
	 */
	private boolean mWriteNotificationManagerOnce = false;
	/**
	 * スマートフォンで作成されたNotificationの一覧.
	 */
	private final List<StatusBarNotification> mCurrentOSNotificationList = new ArrayList<StatusBarNotification>();
	/**
	 * 時計へ登録済みのNotificationの一覧.
	 */
	private final Map<StatusBarNotification, Integer> mCurrentWatchNotificationList = new HashMap<StatusBarNotification, Integer>();
	/**
	 * 時計へのNotification ID生成クラス.
	 */
	private final AtomicInteger mWatchNotificationIdCreator = new AtomicInteger();
	/**
	 * 時計へのNotification更新に使用するGATT クライアント接処理のトークン.
	 */
	private ConnectWatchClient.ConnectionProcessToken mUpdateNotificationConnectionProcessToken = null;
	
	//#################################################################
	// コンストラクタ
	//#################################################################
	
	/**
	 * コンストラクタ.
	 * 
	 * @param gattClientService
	 * @param connectWatchClient
	 */
	public NotificationManagerServer(GattClientService gattClientService, ConnectWatchClient connectWatchClient) {
		mGattClientService = gattClientService;
		mConnectWatchClient = connectWatchClient;
		// The listener is registered only when the watch-feature service exists; without it,
		// notification manager reads, changes and watch condition reads never reach this object,
		// and the MTU stays at its default of 20.
		mCasioWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
		if (mCasioWatchFeaturesService != null) {
			mCasioWatchFeaturesService.addListener(mRemoteWatchFeatureServiceListener);
		}
		// Restores the last-sent time saved for this watch, keyed by the device address, so
		// notifications posted at or before it are not sent again as new after a restart.
		mLastUpdateWatchNotificationsTime = CasioLibWatchPrefs.getInstance(gattClientService,
				connectWatchClient.getDevice().getAddress()).getNotificationManagerLastUpdateWatchTime();
	}
	
	//#################################################################
	// ICasioLibServer 実装
	//#################################################################
	
	/** {@inheritDoc} */
	@Override
	public void close() {
		// Forgets the watch's setting, and the listener is removed so later GATT callbacks no
		// longer update this object.
		mNotificationManagerValue = null;
		
		if (mCasioWatchFeaturesService != null) {
			mCasioWatchFeaturesService.removeListener(mRemoteWatchFeatureServiceListener);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onFinishedConfiguration(ConnectWatchClient.ConnectType connectType, int finConfProcIndex) {
		// Only these configuration step indexes start a refresh; any other index is ignored.
		switch (finConfProcIndex) {
		case 9:
		case 10:
		case 14:
		case 13:
			// 設定が完了すると再読み取りを行う
			if (24 <= Build.VERSION.SDK_INT) {
				// requestRebind exists only from API 24, so older systems skip it; on newer ones
				// it asks the system to rebind the notification listener service.
				NotificationListenerService.requestRebind(new ComponentName(mGattClientService,
						CasioLibNotificationListenerService.class));
			}
			if (mCasioWatchFeaturesService != null) {
				// Clearing the flag before the read makes the next successful
				// onReadNotificationManager write the saved language settings back once more.
				mWriteNotificationManagerOnce = false;
				mCasioWatchFeaturesService.readCasioNotificationManager();
			}
			break;
		}
	}
	
	//#################################################################
	// 時計書き込み共通処理
	//#################################################################
	
	/**
	 * Notification ManagerのNotificationデータ書き込みクラス.<br>
	 * 書き込み待ちの受信Notificationデータも含むデータを時計へ書き込み、<br>
	 * 書き込み完了後に完了通知を行う.
	 * 
	 */
	private static class NotificationWriter extends Handler {
		/**
		 * Notification Manager書き込み開始.
		 */
		private static final int MSG_START = 0x01;
		/**
		 * Notification Managerデーター書き込み処理.
		 */
		private static final int MSG_WRITE_NEXT_DATA = 0x02;
		/**
		 * Notification Managerデーター書き込み失敗時処理.
		 */
		private static final int MSG_FAIL = 0x63;
		/**
		 * Notification Managerの書き込みデータ.
		 */
		private final List<byte[]> mWriteDataList = new ArrayList<byte[]>();
		/**
		 * Notification Managerの書き込みデータ排他制御用オブジェクト.
		 */
		private final Object mWriteDataListLock = new Object();
		/**
		 * Notification Manager 書き込み動作状態.
		 */
		private boolean mIsRunning = false;
		/**
		 * 書き込み中のデータ.
		 */
		private byte[] mCurrentData = null;
		/**
		 * 書き込み中のデータインデックス(書き込み済みデータ終了位置).
		 */
		private int mCurrentDataIndex = 0;
		/**
		 * GATT サービス.
		 */
		private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
		/**
		 * MTUサイズ.
		 */
		private final int mMtuSize;
		/**
		 * 書き込み間隔(msec).
		 */
		private final int mWriteInterval;
		/**
		 * 終了通知用のコールバック.
		 */
		private final IOnFinishListener mFinishListener;
		
		/**
		 * コンストラクタ.
		 * 
		 * @param watchFeaturesService
		 *            GATT サービス.
		 * @param mtuSize
		 *            MTUサイズ.
		 * @param writeInterval
		 *            書き込み間隔(msec).
		 * @param finishListener
		 *            終了通知用のコールバック.
		 */
		public NotificationWriter(final RemoteCasioWatchFeaturesService watchFeaturesService, int mtuSize,
				int writeInterval, IOnFinishListener finishListener) {
			// The writer is bound to the main looper, so handleMessage, getNextData and the chunk
			// state run on the main thread; the pending list is also guarded by
			// mWriteDataListLock, because addWriteData and clear lock it too.
			super(Looper.getMainLooper());
			
			Log.d(Log.Tag.BLUETOOTH, "NotificationWriter() mtuSize=" + mtuSize + ", writeInterval=" + writeInterval);
			mWatchFeaturesService = watchFeaturesService;
			mMtuSize = mtuSize;
			mWriteInterval = writeInterval;
			mFinishListener = finishListener;
		}
		
		/** {@inheritDoc} */
		@Override
		public void handleMessage(Message msg) {
			// The messages form a loop. START sets the running flag and posts WRITE_NEXT_DATA, and
			// each WRITE_NEXT_DATA sends one chunk. The GATT write callback posts the next chunk
			// after mWriteInterval. When the queue is empty, or on FAIL, the listener gets
			// onFinish once and the loop stops.
			switch (msg.what) {
			case MSG_START:
				// A second START during a run is ignored, so calling write() again never starts a
				// parallel chain; records added meanwhile are picked up by the running loop.
				if (!mIsRunning) {
					Log.d(Log.Tag.BLUETOOTH, "NotificationWriter - start");
					mIsRunning = true;
					sendEmptyMessage(MSG_WRITE_NEXT_DATA);
				}
				break;
			case MSG_WRITE_NEXT_DATA:
				byte[] value = getNextData();
				// An empty queue also ends here, so write() with nothing queued reports success at
				// once and the finish callback still runs.
				if (value == null) {
					// ﾃﾞｰﾀの書き込みが終了したら処理を終える
					Log.d(Log.Tag.BLUETOOTH, "NotificationWriter - finish");
					mIsRunning = false;
					mFinishListener.onFinish(true);
				} else {
					// データ書き込み処理へ
					requestWriteNotification(value);
				}
				break;
			case MSG_FAIL:
				Log.w(Log.Tag.BLUETOOTH, "NotificationWriter - failed");
				// The remaining chunks and queued records are discarded; a failed run is not
				// retried, and the caller only learns of it through onFinish(false).
				clear();
				// データの書き込みが失敗したら処理を終える
				mIsRunning = false;
				mFinishListener.onFinish(false);
				break;
			}
		}
		
		/**
		 * Write書き込みデータのクリア.
		 */
		private void clear() {
			synchronized (mWriteDataListLock) {
				mWriteDataList.clear();
				mCurrentData = null;
				mCurrentDataIndex = 0;
			}
		}
		
		/**
		 * 書き込みキューの中から書き込みをするMTU分のデータを返却する.
		 * 
		 * @return 書き込む内容、これ以上書込み待機データが無い場合はnullを返す.
		 */
		private byte[] getNextData() {
			byte[] result;
			// A new record is taken only after the previous one has been fully sent, so records
			// are never interleaved and go out in the order they were added.
			if (mCurrentData == null) {
				synchronized (mWriteDataListLock) {
					if (mWriteDataList.isEmpty()) {
						// これ以上データが無い
						return null;
					}
					// 次のデータの準備
					mCurrentData = mWriteDataList.remove(0);
					// Taking the record out of the list under the lock means a later clear cannot
					// remove it, but clear does reset mCurrentData.
					mCurrentDataIndex = 0;
				}
			}
			
			int diff = mCurrentData.length - mCurrentDataIndex;
			// Example with mMtuSize 20 and a 45-byte record: at index 0, 45 bytes remain and bytes
			// 0-19 are sent; at index 20, 25 remain and bytes 20-39 are sent; at index 40, 5
			// remain, which fit, so bytes 40-44 go out and the record is finished.
			if (diff <= mMtuSize) {
				result = new byte[diff];
				System.arraycopy(mCurrentData, mCurrentDataIndex, result, 0, diff);
				// 同一データの送信はこれで終了
				mCurrentData = null;
				mCurrentDataIndex = 0;
			} else {
				result = new byte[mMtuSize];
				System.arraycopy(mCurrentData, mCurrentDataIndex, result, 0, mMtuSize);
				// 位置の調整
				mCurrentDataIndex += mMtuSize;
			}
			
			// データをXOR
			for (int i = 0; i < result.length; i++) {
				result[i] ^= 0xFF;
			}
			return result;
		}
		
		/**
		 * Notificationデータの書き込み処理.
		 * 
		 * @param value
		 *            書き込みデータ.
		 */
		private void requestWriteNotification(final byte[] value) {
			Log.d(Log.Tag.BLUETOOTH, "NotificationWriter - requestWriteNotification() value-len=" + value.length + ", value="
					+ CasioLibUtil.toHaxString(value));
			Log.d(Log.Tag.BLUETOOTH, "NotificationWriter - requestWriteNotification() c-index=" + mCurrentDataIndex + ", c-data="
					+ CasioLibUtil.toHaxString(mCurrentData));
			
			// A one-shot listener is added before the write and removes itself on the first
			// onWriteNotification, so each chunk's result triggers a single continuation and
			// listeners do not pile up on the service.
			mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
				/** {@inheritDoc} */
				@Override
				public void onWriteNotification(int status) {
					mWatchFeaturesService.removeListener(this);
					
					if (status == BluetoothGatt.GATT_SUCCESS) {
						// 次のデータを少し待って書き込みをする
						sendEmptyMessageDelayed(MSG_WRITE_NEXT_DATA, mWriteInterval);
					} else {
						// 失敗は再試行なしで終了させる
						sendEmptyMessage(MSG_FAIL);
					}
				}
			});
			mWatchFeaturesService.writeCasioNotification(value);
		}
		
		/**
		 * 書き込みデータの追加.
		 * 
		 * @param value
		 *            書き込みデータ.
		 */
		public void addWriteData(byte[] value) {
			// Records are queued whole; they are split into MTU-sized chunks only when getNextData
			// takes them.
			synchronized (mWriteDataListLock) {
				mWriteDataList.add(value);
			}
		}
		
		/**
		 * 書き込み処理の開始.
		 */
		public void write() {
			// Only posts START. The writes happen later on the main looper, so the caller returns
			// before any data is sent.
			sendEmptyMessage(MSG_START);
		}
	}
	
	//#################################################################
	// Notification情報の更新関連処理
	//#################################################################
	
	/**
	 * 時計へ送るNotificationデータのビルダークラス.
	 */
	private static class NotificationValueBuilder {
		/**
		 * 時計へ登録済みのNotificationの更新通知イベント.
		 */
		private static final byte EVENT_ADDED = 0x00;
		/**
		 * 時計へ登録済みのNotificationの削除イベント.
		 */
		private static final byte EVENT_DELETED = 0x02;
		/** カテゴリID その他. */
		private static final byte CATEGORY_OTHER = 0;
		/** カテゴリID 着信. */
		private static final byte CATEGORY_INCOMING_CALL = 1;
		/** カテゴリID 不在着信. */
		private static final byte CATEGORY_MISSED_CALL = 2;
		/** カテゴリID ボイスメール. */
		private static final byte CATEGORY_VOICEMAIL = 3;
		/** カテゴリID SNS. */
		private static final byte CATEGORY_SNS = 4;
		/** カテゴリID スケジュールとアラーム. */
		private static final byte CATEGORY_SCHEDULE_AND_ALARM = 5;
		/** カテゴリID メール. */
		private static final byte CATEGORY_EMAIL = 6;
		/** カテゴリID ニュース. */
		private static final byte CATEGORY_NEWS = 7;
		/** カテゴリID ヘルスとフィットネス. */
		private static final byte CATEGORY_HEATH_AND_FITNESS = 8;
		/** カテゴリID ビジネス. */
		private static final byte CATEGORY_BUSINESS = 9;
		/** カテゴリID 位置. */
		private static final byte CATEGORY_LOCATION = 10;
		/** カテゴリID エンタメ. */
		private static final byte CATEGORY_ENTERTAINMENT = 11;
		/** カテゴリID コンディション. */
		private static final byte CATEGORY_CONDITION = 12;
		/** カテゴリID 広告. */
		private static final byte CATEGORY_ADVERTISEMENT = 13;
		/**
		 * Notificationの日時フォーマット.
		 */
		private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH);
		/**
		 * Notification一意のID値.
		 */
		private final int mNotificationId;
		/**
		 * 時計へ登録済みのNotificationの更新通知種別.
		 */
		private final byte mEvent;
		/**
		 * NotificationのFlag値. Cut in Flag を含む.
		 */
		private byte mEventFlag = 0x00;
		
		/**
		 * NotificationのCategory定数値. categoryString が null ならCATEGORY_OTHERが設定される.
		 */
		private byte mCategory = 0x00;
		
		/**
		 * Notificationの日付. nullの場合は日付領域を0のままとする.
		 */
		private Date mDate = null;
		
		/**
		 * アプリ名.
		 */
		private String mAppName = null;
		
		/**
		 * アプリ名の最大文字列長.
		 */
		private int mAppNameMaxLength = -1;
		
		/**
		 * タイトル.
		 */
		private String mTitle = null;
		
		/**
		 * タイトルの長さ.
		 */
		private int mTitleMaxLength = -1;
		
		/**
		 * サブタイトル.
		 */
		private String mSubtitle = null;
		
		/**
		 * サブタイトルの最大文字列長.
		 */
		private int mSubtitleMaxLength = -1;
		
		/**
		 * 内容.
		 */
		private String mMessage = null;
		
		/**
		 * 内容の最大文字列長.
		 */
		private int mMessageMaxLength = -1;
		
		/**
		 * コンストラクタ.
		 * 
		 * @param notificationId
		 *            Notification一意のID値.
		 * @param event
		 *            時計へ登録済みのNotificationの更新通知種別.
		 */
		private NotificationValueBuilder(final int notificationId, final byte event) {
			mNotificationId = notificationId;
			mEvent = event;
		}
		
		/**
		 * Notificationの追加構築.
		 * 
		 * @param notificationId
		 *            Notification一意のID値.
		 * @return NotificationValueBuilderクラスのインスタンス.
		 */
		public static NotificationValueBuilder createAddedNotification(int notificationId) {
			// Add records start with flag 0, CATEGORY_OTHER, no date and null text fields. Until
			// the setters change them, build() writes these as zero bytes and zero-length fields.
			return new NotificationValueBuilder(notificationId, EVENT_ADDED);
		}
		
		/**
		 * NotificationのIDだけ指定の削除構築.
		 * 
		 * @param notificationId
		 *            Notification一意のID値.
		 * @return NotificationValueBuilderクラスのインスタンス.
		 */
		public static NotificationValueBuilder createDeleteNotification(int notificationId) {
			// The ID must be the one used when the record was added, which the caller takes from
			// mCurrentWatchNotificationList.
			return new NotificationValueBuilder(notificationId, EVENT_DELETED);
		}
		
		/**
		 * 設定された値からNotificationの送信データを作成する.
		 * 
		 * @return Notificationの送信データ.
		 */
		public byte[] build() {
			// The fixed 22-byte header holds the ID in bytes 0-3 (little-endian), the event in
			// byte 4, the flags in byte 5, the category in byte 6 and the date text in bytes 7-21;
			// any byte left unset stays zero.
			byte[] value = new byte[22];
			// Example: ID 0x01020304 gives the bytes 04 03 02 01.
			value[0] = (byte) (mNotificationId & 0xFF);
			value[1] = (byte) ((mNotificationId >> 8) & 0xFF);
			value[2] = (byte) ((mNotificationId >> 16) & 0xFF);
			value[3] = (byte) ((mNotificationId >> 24) & 0xFF);
			value[4] = mEvent;
			value[5] = mEventFlag;
			value[6] = mCategory;
			
			if (mDate != null) {
				byte[] dateString = CasioLibUtil.getBytes(DATE_FORMAT.format(mDate));
				// The date pattern yields 15 characters for a four-digit year, matching the 15
				// bytes from 7 to 21; the min caps the copy at that area whatever length getBytes
				// returns.
				System.arraycopy(dateString, 0, value, 7, Math.min(dateString.length, 15));
			}
			
			byte[] appName = null;
			if (mAppName != null) {
				// A negative maximum means no limit; otherwise the limited getBytes overload is
				// used with the maximum the watch reported.
				if (mAppNameMaxLength < 0) {
					appName = CasioLibUtil.getBytes(mAppName);
				} else {
					appName = CasioLibUtil.getBytes(mAppName, mAppNameMaxLength);
				}
			}
			byte[] currentValue;
			int appNameLength;
			if (appName == null) {
				appNameLength = 0;
			} else {
				appNameLength = appName.length;
			}
			// Each variable field is appended as a 2-byte little-endian length followed by its
			// bytes, and a null field becomes length 0 with no data. Example: an app name of 4
			// bytes and no title, subtitle or message gives 22 + 6 + 2 + 2 + 2 = 34 bytes.
			currentValue = Arrays.copyOf(value, value.length + 2 + appNameLength);
			int offset = value.length;
			currentValue[offset] = (byte) (appNameLength & 0xFF);
			currentValue[offset + 1] = (byte) ((appNameLength >> 8) & 0xFF);
			if (appName != null) {
				System.arraycopy(appName, 0, currentValue, offset + 2, appNameLength);
			}
			
			byte[] title = null;
			if (mTitle != null) {
				if (mTitleMaxLength < 0) {
					title = CasioLibUtil.getBytes(mTitle);
				} else {
					title = CasioLibUtil.getBytes(mTitle, mTitleMaxLength);
				}
			}
			int titleLength;
			if (title == null) {
				titleLength = 0;
			} else {
				titleLength = title.length;
			}
			// The same append step repeats for title, subtitle and message in that order, so the
			// field order after the header is always app name, title, subtitle, message.
			value = currentValue;
			currentValue = Arrays.copyOf(value, value.length + 2 + titleLength);
			offset = value.length;
			currentValue[offset] = (byte) (titleLength & 0xFF);
			currentValue[offset + 1] = (byte) ((titleLength >> 8) & 0xFF);
			if (title != null) {
				System.arraycopy(title, 0, currentValue, offset + 2, titleLength);
			}
			
			byte[] subtitle = null;
			if (mSubtitle != null) {
				if (mSubtitleMaxLength < 0) {
					subtitle = CasioLibUtil.getBytes(mSubtitle);
				} else {
					subtitle = CasioLibUtil.getBytes(mSubtitle, mSubtitleMaxLength);
				}
			}
			int subtitleLength;
			if (subtitle == null) {
				subtitleLength = 0;
			} else {
				subtitleLength = subtitle.length;
			}
			value = currentValue;
			currentValue = Arrays.copyOf(value, value.length + 2 + subtitleLength);
			offset = value.length;
			currentValue[offset] = (byte) (subtitleLength & 0xFF);
			currentValue[offset + 1] = (byte) ((subtitleLength >> 8) & 0xFF);
			if (subtitle != null) {
				System.arraycopy(subtitle, 0, currentValue, offset + 2, subtitleLength);
			}
			
			byte[] message = null;
			if (mMessage != null) {
				if (mMessageMaxLength < 0) {
					message = CasioLibUtil.getBytes(mMessage);
				} else {
					message = CasioLibUtil.getBytes(mMessage, mMessageMaxLength);
				}
			}
			int messageLength;
			if (message == null) {
				messageLength = 0;
			} else {
				messageLength = message.length;
			}
			value = currentValue;
			currentValue = Arrays.copyOf(value, value.length + 2 + messageLength);
			offset = value.length;
			currentValue[offset] = (byte) (messageLength & 0xFF);
			currentValue[offset + 1] = (byte) ((messageLength >> 8) & 0xFF);
			if (message != null) {
				System.arraycopy(message, 0, currentValue, offset + 2, messageLength);
			}
			
			return currentValue;
		}
		
		/**
		 * 表示するアプリケーション名を設定する.
		 * 
		 * @param appName
		 *            表示するアプリケーション名.この値はnull可.
		 * @param maxLength
		 *            加える最大文字列長.無限の場合は負の値を設定する.
		 * @return NotificationValueBuilderクラスのインスタンス.
		 */
		public NotificationValueBuilder setAppName(String appName, int maxLength) {
			mAppName = appName;
			mAppNameMaxLength = maxLength;
			return this;
		}
		
		/**
		 * 表示するカテゴリを設定する.
		 * 
		 * @param category
		 *            カテゴリー(call,msg,promo,alarm, etc)
		 * @return NotificationValueBuilderクラスのインスタンス.
		 */
		public NotificationValueBuilder setCategory(String category) {
			// Only these category strings are mapped; null or any other value becomes
			// CATEGORY_OTHER. msg and email share the email category, and event, alarm and
			// reminder share the schedule and alarm category.
			if ("call".equals(category)) {
				mCategory = CATEGORY_INCOMING_CALL;
			} else if ("msg".equals(category)) {
				mCategory = CATEGORY_EMAIL;
			} else if ("email".equals(category)) {
				mCategory = CATEGORY_EMAIL;
			} else if ("event".equals(category)) {
				mCategory = CATEGORY_SCHEDULE_AND_ALARM;
			} else if ("promo".equals(category)) {
				mCategory = CATEGORY_NEWS;
			} else if ("alarm".equals(category)) {
				mCategory = CATEGORY_SCHEDULE_AND_ALARM;
			} else if ("reminder".equals(category)) {
				mCategory = CATEGORY_SCHEDULE_AND_ALARM;
			} else {
				mCategory = CATEGORY_OTHER;
			}
			return this;
		}
		
		/**
		 * 表示する内容を設定する.
		 * 
		 * @param message
		 *            表示する内容.この値はnull可.
		 * @param maxLength
		 *            加える最大文字列長.無限の場合は負の値を設定する.
		 * @return NotificationValueBuilderクラスのインスタンス.
		 */
		public NotificationValueBuilder setMessage(String message, int maxLength) {
			mMessage = message;
			mMessageMaxLength = maxLength;
			return this;
		}
		
		/**
		 * 表示するサブタイトルを設定する.
		 * 
		 * @param subtitle
		 *            表示するサブタイトル.この値はnull可.
		 * @param maxLength
		 *            加える最大文字列長.無限の場合は負の値を設定する.
		 * @return NotificationValueBuilderクラスのインスタンス.
		 */
		public NotificationValueBuilder setSubTitle(String subtitle, int maxLength) {
			mSubtitle = subtitle;
			mSubtitleMaxLength = maxLength;
			return this;
		}
		
		/**
		 * 表示するタイトルを設定する.
		 * 
		 * @param title
		 *            表示するタイトル.この値はnull可.
		 * @param maxLength
		 *            加える最大文字列長.無限の場合は負の値を設定する.
		 * @return NotificationValueBuilderクラスのインスタンス.
		 */
		public NotificationValueBuilder setTitle(String title, int maxLength) {
			mTitle = title;
			mTitleMaxLength = maxLength;
			return this;
		}
		
		/**
		 * Cut in Flag を設定する.
		 * 
		 * @param isCutIn
		 *            Cut in Flag
		 * @return NotificationValueBuilderクラスのインスタンス.
		 */
		public NotificationValueBuilder setCutInFlag(boolean isCutIn) {
			if (isCutIn) {
				// Cut-in is bit 0 of the flag byte, and the other bits are left as they are.
				mEventFlag |= 0x01;
			} else {
				mEventFlag &= ~0x01;
			}
			return this;
		}
		
		/**
		 * タイムゾーン変換を加えた表示日時を設定する.
		 * 
		 * @param date
		 *            Date形式の変換する前の表示日時.
		 * @param zone
		 *            変換するタイムゾーン.
		 * @return NotificationValueBuilderクラスのインスタンス.
		 */
		public NotificationValueBuilder setDate(long date, TimeZone zone) {
			// Zero or a negative time leaves mDate null, so the date bytes of the header stay
			// zero.
			if (date <= 0) {
				mDate = null;
			} else {
				Calendar calendar = TimeCorrectInfo.getDeviceCalendar(date);
				calendar.setTimeZone(zone);
				// The formatter keeps the zone it was made in, so the wall-clock fields of the
				// target zone are carried over into a calendar of that zone.
				Calendar local = Calendar.getInstance(DATE_FORMAT.getTimeZone());
				// clear() resets every field, including milliseconds, so only the six copied
				// fields decide the resulting Date.
				local.clear();
				local.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
						calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
				mDate = local.getTime();
			}
			return this;
		}
	}
	
	/** Notification動作状態. */
	private enum StartCommandStatus {
		/** Notification開始 */
		START,
		/** Notification停止 */
		STOP,
	}
	
	/**
	 * スマートフォンで作成されたNotificationの一覧を更新し、その時点で時計への更新も行う.
	 * 
	 * @param currentOSNotifications
	 *            スマートフォンで作成済みのNotificationの一覧.
	 */
	public void updateNotifications(final List<StatusBarNotification> currentOSNotifications) {
		// The list is replaced, not merged, so it must hold every active notification; any
		// notification missing from it is deleted from the watch on the next update.
		mCurrentOSNotificationList.clear();
		mCurrentOSNotificationList.addAll(currentOSNotifications);
		
		postUpdateWatchNotifications();
	}
	
	/**
	 * NotificationManagerの動作状態を返す.
	 * 
	 * @return NotificationManager動作状態.
	 */
	public boolean isEnableAppSetting() {
		return mEnableAppSetting;
	}
	
	/**
	 * 接続処理トークンを取得して時計へのNotification更新を行う.
	 */
	private void postUpdateWatchNotifications() {
		// The comparison runs only inside the token task. The granted token is kept so
		// releaseConnectionProcessToken can free it on an early return or when the writer
		// finishes.
		mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.NOTIFICATION_MANAGER_SERVER, new ConnectWatchClient.ConnectionProcessTokenTask() {
			/** {@inheritDoc} */
			@Override
			protected void run(ConnectWatchClient.ConnectionProcessToken token) {
				// One field holds the token for this path and the ringing path, so
				// releaseConnectionProcessToken frees whichever token was stored last.
				mUpdateNotificationConnectionProcessToken = token;
				updateWatchNotifications();
			}
		});
	}
	
	/**
	 * NotificationManagerの動作状態を更新する.
	 * 
	 * @param enable
	 *            NotificationManager動作状態.
	 */
	public void setEnableAppSetting(boolean enable) {
		mEnableAppSetting = enable;
		// Turning the setting off sends nothing to the watch; it only makes later updates stop at
		// isEnableNotification. Turning it on starts an update at once.
		if (enable) {
			// 時計へのNotification更新を行う
			postUpdateWatchNotifications();
		}
	}
	
	/**
	 * Notificationの動作状態を返す.<br>
	 * アプリ設定と時計設定の2つを確認することが必要.
	 * 
	 * @return Notification動作状態.
	 */
	public boolean isEnableNotification() {
		// Three conditions must all hold: the app switch is on, the last command was a start, and
		// the watch's turning setting is either ENABLE or DISABLE_DURING_ACTIVITY.
		if (!mEnableAppSetting) {
			return false;
		}
		
		if (mStartCommandStatus == StartCommandStatus.STOP) {
			return false;
		}
		
		// 時計設定を取得する
		final RemoteCasioWatchFeaturesService.NotificationManagerTurningSetting setting = RemoteCasioWatchFeaturesService.getNotificationManagerTurningSetting(mNotificationManagerValue);
		return setting == RemoteCasioWatchFeaturesService.NotificationManagerTurningSetting.ENABLE
				|| setting == RemoteCasioWatchFeaturesService.NotificationManagerTurningSetting.DISABLE_DURING_ACTIVITY;
	}
	
	/**
	 * Notificationの最終更新時刻.
	 */
	private long mLastUpdateWatchNotificationsTime;
	
	/**
	 * スマートフォンで作成されたNotificationの一覧と時計に登録されたNotificationの一覧を比較し、
	 * 必要なNotificationの削除指示/書き込みを行う.
	 */
	private void updateWatchNotifications() {
		// 無効な場合は、書き込みの必要がない。トークンの解放のみ行う。
		if (!isEnableNotification()) {
			releaseConnectionProcessToken();
			return;
		}
		
		// ホームタイム都市が取得できなければ終了する
		final DSTCityInfo city = CityReaderWriter.getHTCity(mConnectWatchClient);
		if (city == null) {
			releaseConnectionProcessToken();
			return;
		}
		
		// 追加・削除対象の一覧を作る
		final List<StatusBarNotification> addNotificationList = new ArrayList<StatusBarNotification>();
		// The list starts with every notification registered on the watch. Each one matched below
		// is removed, so whatever remains has gone from the OS and gets a delete record.
		final List<StatusBarNotification> deleteNotifications = new ArrayList<StatusBarNotification>(mCurrentWatchNotificationList.keySet());
		
		// A new writer is made for each update. Its finish callback runs on both success and
		// failure and releases the token in either case.
		final NotificationWriter writer = new NotificationWriter(mCasioWatchFeaturesService, mMtuSize, CasioLibPrefs.getNotificationWriteDataInterval(mGattClientService),
				new IOnFinishListener() {
					@Override
					public void onFinish(boolean isSuccess) {
						// The saved time and the pre-alpha record are written only on success;
						// listeners are notified and the token is released either way.
						if (isSuccess) {
							// 前回Notification更新時刻を更新する
							CasioLibWatchPrefs.getInstance(mGattClientService, mConnectWatchClient.getDevice().getAddress())
									.setNotificationManagerLastUpdateWatchTime(mLastUpdateWatchNotificationsTime);
							// 送信後のデータを残す
							NotificationDataForPreAlpha.getInstance().updateNotifyWatchNotifications(addNotificationList, deleteNotifications);
						}
						mGattClientService.notifyOnNotificationChanged();
						releaseConnectionProcessToken();
					}
				});
		// Timestamps are converted to the zone of the home-time city read from the watch, not the
		// phone's own zone.
		final TimeZone timeZone = city.getTimeZone(mConnectWatchClient.getDeviceType());
		
		StatusBarNotification cutInNotification = null;
		long lastUpdateTime = 0;
		for (StatusBarNotification currentNotification : mCurrentOSNotificationList) {
			// Uses the notification's when value if it is positive, otherwise its post time; this
			// is the same value isEqualsNotification compares.
			long okPostTime = getNotificationTime(currentNotification);
			
			// 時計へ登録済みか確認する
			boolean isNewNotification = true;
			// Matching uses package, ID and time rather than a map key lookup, so a notification
			// reposted with a new time counts as a different one.
			for (StatusBarNotification cmpNotification : mCurrentWatchNotificationList.keySet()) {
				if (isEqualsNotification(currentNotification, cmpNotification)) {
					// The matched watch entry is removed only from the delete candidates; it stays
					// in the map with its existing watch ID.
					deleteNotifications.remove(cmpNotification);
					isNewNotification = false;
					break;
				}
			}
			
			// 前回更新時刻以前のNotificationは新規としない
			isNewNotification &= okPostTime > mLastUpdateWatchNotificationsTime;
			
			// 通話、グループサマリー、カテゴリなし・特定カテゴリの常駐Notificationは時計へ送らない (WeChatは除く)
			if (isNewNotification) {
				// Only notifications that are not on the watch and are newer than the last update
				// time reach this filter. Example for the time check: with a last update time of
				// 1000, a notification at 1000 or 900 is not added, while one at 1001 is.
				String category = currentNotification.getNotification().category;
				int flags = currentNotification.getNotification().flags;
				// Skipped here: anything in the call category, group summaries, and ongoing
				// notifications whose category is empty, transport, sys, navigation or
				// PRIORITY_CATEGORY_CALLS, unless they come from com.tencent.mm. Skipped items are
				// not put in the watch map.
				if ((!TextUtils.isEmpty(category) && category.equals("call"))
						|| (flags & Notification.FLAG_GROUP_SUMMARY) != 0
						|| ((flags & Notification.FLAG_ONGOING_EVENT) != 0
								&& (TextUtils.isEmpty(category) || category.equals("transport") || category.equals("sys")
										|| category.equals("navigation") || category.equals("PRIORITY_CATEGORY_CALLS"))
								&& !"com.tencent.mm".equals(currentNotification.getPackageName()))) {
					isNewNotification = false;
				}
			}
			
			// 新しいNotificationを時計へ送信する
			if (isNewNotification) {
				// The cut-in target is the newest added notification, and the <= lets a later item
				// in the list win a tie.
				if (cutInNotification == null) {
					// cutIn表示するのは最新の1つとする
					cutInNotification = currentNotification;
				} else {
					if (getNotificationTime(cutInNotification) <= okPostTime) {
						cutInNotification = currentNotification;
					}
				}
				// 追加リストに加える
				addNotificationList.add(currentNotification);
			}
			
			// The newest time over every OS notification, sent or not, becomes the candidate for
			// the new last update time.
			if (lastUpdateTime < okPostTime) {
				lastUpdateTime = okPostTime;
			}
		}
		// OSから削除されたNotificationは時計からも削除する
		for (StatusBarNotification oldNotification : deleteNotifications) {
			// The key came from this map's key set, so remove returns its watch ID, and the map no
			// longer lists a notification that is being deleted.
			int notificationId = mCurrentWatchNotificationList.remove(oldNotification).intValue();
			final byte[] watchValue = NotificationValueBuilder.createDeleteNotification(notificationId).build();
			writer.addWriteData(watchValue);
			
			Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications() delete Notification: " + oldNotification.toString());
		}
		
		int buffSize = addNotificationList.size();
		int addSize = buffSize;
		
		// 追加件数が上限を超えている場合、先頭側の溢れ分を捨てる
		int flowSize = buffSize - 10;
		if (flowSize > 0) {
			List<StatusBarNotification> delLs = addNotificationList.subList(0, flowSize);
			for (StatusBarNotification flowItem : delLs) {
				Log.d(
						Log.Tag.BLUETOOTH,
						"NotificationManagerServer - updateWatchNotifications() remove for add Notification: " + flowItem.toString()
								+ ", cutIn=" + (flowItem == cutInNotification));
			}
			// Clearing the subList view removes those items from addNotificationList itself, so
			// the success callback records only the sent ones.
			delLs.clear();
			
			addSize = 10;
		}
		for (int cnt = 0; cnt < addSize; cnt++) {
			StatusBarNotification commitNotification = addNotificationList.get(cnt);
			
			// IDs come from a counter that only grows for this object's lifetime. The ID is stored
			// in the map so a later update can name it in a delete record.
			int notificationId = mWatchNotificationIdCreator.getAndIncrement();
			mCurrentWatchNotificationList.put(commitNotification, notificationId);
			final String applicationName = CasioLibUtil.getApplicationName(mGattClientService, commitNotification.getPackageName());
			// タイトルを表示用に変換する
			String title = getNotificationTitle(commitNotification);
			// アプリ名と重複する場合はメッセージをタイトルとする
			String message = getNotificationMessage(commitNotification);
			// When the title equals the app name, the message is used as the title and is also
			// still sent as the message.
			if (title != null && applicationName.equals(title)) {
				title = message;
			}
			
			// The per-field maximums come from the stored watch setting and are passed to the
			// builder, which treats a negative value as no limit.
			final int appNameMaxSize = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue,
					RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.APP_NAME);
			final int titleMaxSize = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue,
					RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.TITLE);
			final int messageMaxSize = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue,
					RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.MASSAGE);
			
			// The in-memory time advances before anything is written, and only when at least one
			// record is added; it reaches the preferences only on a successful finish. Once it
			// advances past every OS notification, items that were capped or filtered out are not
			// new on the next pass.
			mLastUpdateWatchNotificationsTime = Math.max(mLastUpdateWatchNotificationsTime, lastUpdateTime);
			
			// No subtitle is set on this path, so that field is always sent with length 0.
			final byte[] watchValue = NotificationValueBuilder.createAddedNotification(notificationId).setCategory(commitNotification.getNotification().category)
					.setDate(getNotificationTime(commitNotification), timeZone).setAppName(applicationName, appNameMaxSize)
					.setTitle(title == null ? null : title.toString(), titleMaxSize).setMessage(message == null ? null : message.toString(), messageMaxSize)
					.setCutInFlag(commitNotification == cutInNotification).build();
			writer.addWriteData(watchValue);
			
			Log.d(
					Log.Tag.BLUETOOTH,
					"NotificationManagerServer - updateWatchNotifications() add Notification: " + commitNotification.toString() + ", cutIn="
							+ (commitNotification == cutInNotification));
		}
		
		// 書き込みを開始する
		writer.write();
	}
	
	/**
	 * 2つのStatusBarNotificationが同じかどうか判断する.<br>
	 * パッケージ名、ID、通知時刻が一致する場合に同じとみなす.
	 * 
	 * @param source
	 *            比較元のStatusBarNotification.
	 * @param tergetNotification
	 *            比較先のStatusBarNotification.
	 * @return trueは同じ、falseは違う
	 */
	static boolean isEqualsNotification(final StatusBarNotification source, final StatusBarNotification tergetNotification) {
		// Two notifications match only when package name, ID and time all agree; the tag is not
		// compared.
		if (source.getPackageName().equals(tergetNotification.getPackageName())) {
			if (source.getId() == tergetNotification.getId()) {
				long srcTime = getNotificationTime(source);
				long tgtTime = getNotificationTime(tergetNotification);
				return srcTime == tgtTime;
			}
		}
		
		return false;
	}
	
	private static long getNotificationTime(StatusBarNotification n) {
		// Prefers the notification's own when value if it is positive; otherwise it falls back to
		// the time the system posted it.
		return n.getNotification().when > 0 ? n.getNotification().when : n.getPostTime();
	}
	
	/**
	 * Notificationのタイトル文字列を返す.
	 * 
	 * @param notification
	 *            タイトルを取得する対象のNotification.
	 * @return 対象のNotificationから取得したタイトル文字列.
	 */
	static String getNotificationTitle(final StatusBarNotification notification) {
		// Returns null when the title extra is absent; toString drops any styling spans from the
		// text.
		CharSequence title = notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
		
		if (title == null) {
			return null;
		}
		return title.toString();
	}
	
	/**
	 * Notificationのメッセージ本文を文字列を返す.<br>
	 * 長文テキストが無い場合は通常のテキストを返す.
	 * 
	 * @param notification
	 *            メッセージ本文を取得する対象のNotification.
	 * @return 対象のNotificationから取得したメッセージ本文を文字列.
	 */
	private static String getNotificationMessage(final StatusBarNotification notification) {
		CharSequence text = notification.getNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
		// The big text is used when it is present and non-empty; otherwise the plain text is used,
		// which may itself be null.
		if (TextUtils.isEmpty(text)) {
			text = notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
		}
		if (text == null) {
			return null;
		}
		return text.toString();
	}
	
	/** GATT サービスリスナー */
	private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mRemoteWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
		/** {@inheritDoc} */
		@Override
		public void onReadNotificationManager(int status, byte[] value) {
			// A failed read leaves the previous setting and start/stop state unchanged.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Notification機能の設定を保持
				updateNotificationManagerValue(value);
				
				// 初回読み取り時のみ書き込みする
				if (!mWriteNotificationManagerOnce) {
					mWriteNotificationManagerOnce = true;
					requestWriteNotificationManager(value);
				}
			}
		}
		
		/** {@inheritDoc} */
		@Override
		public void onChangedNotificationManager(byte[] value) {
			// Notification機能の設定を保持
			updateNotificationManagerValue(value);
		}
		
		/** {@inheritDoc} */
		@Override
		public void onReadWatchCondition(int status, byte[] value) {
			// Conditionが読み取られたらMTUを取得する
			if (status == BluetoothGatt.GATT_SUCCESS) {
				int mtuSize = RemoteCasioWatchFeaturesService.getWatchConditionMtuSize(value);
				Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - onReadWatchCondition() MTU size=" + mtuSize);
				// The size read from the watch is reduced by 4 and kept at 1 or more. Example: 23
				// gives 19-byte chunks, and 3 or less gives 1. Only writers created after this
				// read use the new size.
				mMtuSize = Math.max(mtuSize - 4, 1);
			}
		}
	};
	
	/**
	 * Notificationの機能設定を保持する.<br>
	 * 保持後は、機能状態に応じて、動作状態も更新する.
	 * 
	 * @param value
	 *            書き込みしたい設定値.
	 */
	private void updateNotificationManagerValue(byte[] value) {
		// A copy is stored so later changes to the caller's array do not alter the setting used
		// for the size limits and the turning check.
		mNotificationManagerValue = (value == null ? null : Arrays.copyOf(value, value.length));
		
		// コマンドに応じて動作状態を更新する。開始時は時計へUpdateを送信する
		switch (RemoteCasioWatchFeaturesService.getNotificationManagerCommand(value)) {
		case 0:
		case 1:
		case 2:
			mStartCommandStatus = StartCommandStatus.START;
			postUpdateWatchNotifications();
			break;
		case 16:
		case 17:
		case 18:
		case 32:
			mStartCommandStatus = StartCommandStatus.STOP;
			break;
		}
	}
	
	/**
	 * 保存済みの言語設定を反映したNotification Managerの設定を時計へ書き込む.
	 * 
	 * @param currentValue
	 *            書き込み基本となる情報.
	 */
	private void requestWriteNotificationManager(final byte[] currentValue) {
		Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - requestWriteNotificationManager() watchValue=" + CasioLibUtil.toHaxString(currentValue));
		// A null read value is only logged, and nothing is written.
		if (currentValue == null) {
			return;
		}
		
		// 読み取った値を基に書き込み値を作成する
		final byte[] writeValue = Arrays.copyOf(currentValue, currentValue.length);
		
		// 保存済みの言語設定を書き込み値へ反映する
		final CasioLibWatchPrefs watchPrefs = CasioLibWatchPrefs.getInstance(mGattClientService, mConnectWatchClient.getDevice().getAddress());
		byte[] localValue = watchPrefs.getNotificationManagerValue();
		// With no saved setting yet, the value read from the watch is saved first and then read
		// back, so the language fields below come from it.
		if (localValue == null) {
			watchPrefs.setNotificationManagerValue(writeValue);
			localValue = watchPrefs.getNotificationManagerValue();
		}
		RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting1(writeValue,
				RemoteCasioWatchFeaturesService.getNotificationManagerLanguageSetting1(localValue));
		RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting2List(writeValue,
				RemoteCasioWatchFeaturesService.getNotificationManagerLanguageSetting2List(localValue));
		// An unchanged value is not written. The command byte is set only after this check, so it
		// does not affect the comparison.
		if (Arrays.equals(writeValue, currentValue)) {
			// 値に変更が無い場合は書き込みを行わない
			Log.d(Log.Tag.BLUETOOTH,
					"NotificationManagerServer - requestWriteNotificationManager() write value is same as read value, skip write request.");
			return;
		}
		RemoteCasioWatchFeaturesService.setNotificationManagerCommand(writeValue, (byte) 49);
		
		Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - requestWriteNotificationManager() writeValue=" + CasioLibUtil.toHaxString(writeValue));
		mCasioWatchFeaturesService.writeCasioNotificationManager(writeValue);
	}
	
	/**
	 * 着信のNotificationを時計へ送る.
	 */
	public void sendRingingNotifications(final String aNumber, final String aDisplayName, final long aPostTime) {
		// Shares the token type and the mUpdateNotificationConnectionProcessToken field with
		// postUpdateWatchNotifications.
		mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.NOTIFICATION_MANAGER_SERVER, new ConnectWatchClient.ConnectionProcessTokenTask() {
			/** {@inheritDoc} */
			@Override
			protected void run(ConnectWatchClient.ConnectionProcessToken token) {
				mUpdateNotificationConnectionProcessToken = token;
				updateWatchNotifications(aNumber, aDisplayName, aPostTime);
			}
		});
	}
	
	/**
	 * 着信のNotificationを時計へ書き込む.<br>
	 * 表示名が空の場合は番号をタイトルとする.
	 */
	private void updateWatchNotifications(final String number, final String displayName, final long postTime) {
		// 無効な場合は、書き込みの必要がない。トークンの解放のみ行う。
		if (!isEnableNotification()) {
			releaseConnectionProcessToken();
			return;
		}
		
		// ホームタイム都市が取得できなければ終了する
		final DSTCityInfo city = CityReaderWriter.getHTCity(mConnectWatchClient);
		if (city == null) {
			releaseConnectionProcessToken();
			return;
		}
		
		// The finish callback ignores the result. No time or record is saved for a call
		// notification; listeners are notified and the token is released.
		final NotificationWriter writer = new NotificationWriter(mCasioWatchFeaturesService, mMtuSize, CasioLibPrefs.getNotificationWriteDataInterval(mGattClientService),
				new IOnFinishListener() {
					@Override
					public void onFinish(boolean isSuccess) {
						mGattClientService.notifyOnNotificationChanged();
						releaseConnectionProcessToken();
					}
				});
		final TimeZone timeZone = city.getTimeZone(mConnectWatchClient.getDeviceType());
		
		{
			// The call record gets a new ID but is not put into mCurrentWatchNotificationList, so
			// no later update sends a delete record for it.
			int notificationId = mWatchNotificationIdCreator.getAndIncrement();
			
			final int appNameMaxSize = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue,
					RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.APP_NAME);
			// Example: an empty display name uses the number as the title; if both are null, the
			// title field is sent with length 0.
			String title = !TextUtils.isEmpty(displayName) ? displayName : number;
			final int titleMaxSize = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue,
					RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.TITLE);
			String message = null;
			final int messageMaxSize = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue,
					RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.MASSAGE);
			
			// The record always has the call category, no app name or message, and the cut-in flag
			// set.
			final byte[] watchValue = NotificationValueBuilder.createAddedNotification(notificationId).setCategory("call")
					.setDate(postTime, timeZone).setAppName(null, appNameMaxSize).setTitle(title == null ? null : title.toString(), titleMaxSize)
					.setMessage(message == null ? null : message.toString(), messageMaxSize).setCutInFlag(true).build();
			writer.addWriteData(watchValue);
		}
		
		// 書き込みを開始する
		writer.write();
	}
	
	/**
	 * 保持中の接続処理トークンを解放する.
	 */
	private void releaseConnectionProcessToken() {
		// The field is cleared after release, so a repeated call finds null and does nothing.
		if (mUpdateNotificationConnectionProcessToken != null) {
			mUpdateNotificationConnectionProcessToken.releaseToken();
			mUpdateNotificationConnectionProcessToken = null;
		}
	}
}
