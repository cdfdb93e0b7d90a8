package com.dradania.casiolib.ble.client;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * 時計通信処理に使用するHandler群をまとめて管理するクラス
 *
 */
public class BleConfigurationHandlers {

	/**
	 * HandlerのTaskを定義したインターフェース
	 *
	 */
	private interface IHandlerTask {

		/**
		 * Executed on message receive.
		 *
		 * @param msgId Message ID.
		 * @param object Object passed as additional information.
		 */
		void onHandleMessage(int msgId, Object object);
	}

	/**
	 * Model used:
	 * QW5623,5624
	 *
	 */
	private static final class QW5623_5624Handler extends UseAllFeaturesModelHandlerBase {

		/**
		 * Google Analytics Information.
		 */
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		/**
		 * コンストラクター.
		 * @param looper The object to run the operation
		 * @param configuration Bleコンフィグレーションのオブジェクト
		 */
		public QW5623_5624Handler(final Looper looper, final BleConfiguration configuration) {
			super(looper, configuration);
		}

		/**
		 * 作成対象のHandlerTaskを返します。
		 * @return 作成したIHandlerTaskインスタンス
		 */
		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask() {
			// A new task is built on each call, so the watch-condition flag starts as true for
			// every connection that takes this task.
			return new SecondHalfConnectHandlerTask();
		}

		/**
		 * 接続処理後半のHandlerTask
		 *
		 */
		private class SecondHalfConnectHandlerTask implements IHandlerTask {

			// 時計状態のRead後にGoogle Analyticsデータ転送を行うかの可否を保持
			private boolean mReadWatchConditionAtFirst = true;

			/**
			 * 処理を実行します。
			 * @param msg Message ID.
			 * @param object Object passed as additional information.
			 */
			@Override
			public void onHandleMessage(final int msg, final Object object) {

				final BleConfiguration configuration = getConfiguration();

				switch (msg) {
				case 5: {
					/* CWFS SBLE watch status */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					// A missing or non-byte[] payload ends the sequence through message 999
					// instead of writing anything.
					if (array == null) {
						sendEmptyMessage(999);
					} else {
						configuration.updateCwfsSBLE(array);
						configuration.requestWriteCwfsSBLE(array);
					}
				}
					break;
				case 6: {
					/* CWFS Advertise Parameter Manager / Module ID */
					if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
						// Connection kinds 9 and 10 read the advertise parameter manager at this
						// step; all other kinds go straight to the module ID read.
						configuration.requestReadCwfsAdvertiseParameterManager();
						break;
					}
					configuration.requestReadCwfsModuleId();
				}
					break;
				case 54:
					/* CWFS Module ID */
					configuration.requestReadCwfsModuleId();
					break;
				case 55: {

					/* CWFS Advertise Parameter Manager */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					if (array == null) {
						sendEmptyMessage(999);
					} else {
						configuration.updateCwfsAdvertiseParameterManager(array);
						configuration.requestWriteCwfsAdvertiseParameterManager(array);
					}
				}
					break;
				case 56:
					/* CWFS Connection Parameter Manager */
					configuration.requestReadCwfsConnectionParameterManager();
					break;
				case 53: {

					/* CWFS Connection Parameter Manager */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					if (array == null) {
						sendEmptyMessage(999);
					} else {
						configuration.updateCwfsConnectionParameterManager(array);
						configuration.requestWriteCwfsConnectionParameterManager(array);
					}
				}
					break;
				case 43: {
					/* CWFS Module ID */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					if (array != null) {
						// The module ID is kept as a hex string with no spaces, and that string is
						// what gets compared with the stored ID.
						final String moduleId = CasioLibUtil.toHaxStringNoSpace(array);
						final WatchInfo watchInfo = configuration.getWatchInfo();
						final GattClientService gattClientService = getGattClientService();
						// An empty ID, or one equal to the stored ID, leaves WatchInfo as it is. A
						// changed ID clears the serial so the stale value is not kept.
						if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
							// モジュールIDが変わった場合はシリアルを取り直す
							watchInfo.setModuleId(moduleId);
							watchInfo.setSerial(null);
							gattClientService.updateWatchInfo(watchInfo);
						}
						// The serial is requested whenever a module ID payload arrives, even when
						// the ID has not changed.
						configuration.requestGetSerialAsync();
					}
					// Re-arms the flag so that the watch-condition read that follows starts the
					// Google Analytics transfer.
					mReadWatchConditionAtFirst = true;
					configuration.requestReadCwfsWatchCondition();
				}
					break;
				case 108: {
					/* 時刻更新 / CWFS DST_Watch_State */
					if (mKindsOfConnection == 13 || mKindsOfConnection == 14) {
						// Kinds 13 and 14 write the current time here and skip the DST state read.
						configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
						break;
					}
					final RemoteCasioMultipleAllFeaturesServer casioMultipleAllFeaturesServer =
							getConnectWatchClient().getCasioMultipleAllFeaturesServer();
					// The reader-based DST read is used only when the multiple server exists and
					// reports multiple as enabled.
					if (casioMultipleAllFeaturesServer != null && casioMultipleAllFeaturesServer.isEnableMultiple()) {
						// 新Multipleの場合
						configuration.requestReadCwfsDstWatchStateReader();
						break;
					}
					// 旧Multipleの場合
					configuration.requestReadCwfsDstWatchState();
				}
					break;
				case 35: {
					/* CWFS DST_Watch_State (Multiple) */
					if (object instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
						final DstWatchStateValuesCreator.DstWatchStateValuesReader dstRwatchStateValuesReader
								= (DstWatchStateValuesCreator.DstWatchStateValuesReader) object;
						final DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues =
								DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(
										getGattClientService(), getConnectWatchClient(), dstRwatchStateValuesReader);
						configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
					} else {
						sendEmptyMessage(999);
					}
				}
					break;
				case 34: {
					/* CWFS DST_Watch_State */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					// Unlike the other reads, a missing payload is not sent to 999 here; a null
					// array is passed on to the creator.
					final DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues =
							DstWatchStateValuesCreator.getDstWatchStateValues(
									getGattClientService(), getConnectWatchClient(), array);
					configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
				}
					break;
				case 46:
					/* 時計状態 */
					if (mReadWatchConditionAtFirst) {
						final ConvoyDataReceiveServer.TimeOutType timeOutType;
						// The reset flag takes priority over the connection kind, so a forced
						// reset uses END even for kinds 9 and 10.
						if (mIsNeedResetGoogleAnalyticsData) {
							// 強制転送リセット
							timeOutType = ConvoyDataReceiveServer.TimeOutType.END;
						} else if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
							// ABORT転送
							timeOutType = ConvoyDataReceiveServer.TimeOutType.ABORT;
						} else if (mKindsOfConnection == 13 || mKindsOfConnection == 14) {
							// Kinds 13 and 14 use ABORT with false as the second argument, where
							// the other transferring kinds pass true.
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
							return;
						} else {
							// Any other kind skips the transfer and moves straight on to the air
							// data step.
							sendEmptyMessage(102);
							return;
						}

						configuration.requestTransGoogleAnalyticsData(timeOutType, true);
					}
					break;
				// AWS analytics go out only when message 102 stored an info object, the device
				// type allows AWS, a data size is set and the system locale is not simplified.
				case 36:
					/* CCTS_CT */
					if (mWatchGoogleAnalyticsInfo != null && getDeviceType().isSendAnalyticsForAWS()
							&& mWatchGoogleAnalyticsInfo.isEnableDataSize()
							&& !LocationUtils.isSimplifiedOnSystemLocale()) {
						/*
						 * AWSへのデータ送信が可能で,データ個数が設定されていた場合、
						 * データを送信する。
						 * 簡略表示の場合はAnalyticsを送らない。
						 */
						getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
								mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
					}
					// Kinds 3 and 4 write CCTS_CT without waiting for a response.
					if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
						configuration.requestWriteCctsCtNoWaitResponse();
						break;
					}
					configuration.requestWriteCctsCt();
					break;
				case 102:
					/* Air Data */
					if (object instanceof WatchGoogleAnalyticsInfo) {
						// A payload of another type keeps any info object stored earlier.
						mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) object;
					}
					configuration.requestWriteAirData(mKindsOfConnection);
					break;
				case 203:
					// Message 203 finishes the same way as a success.
					sendEmptyMessage(200);
					break;
				case 200:
					/* 成功 */
					if (mIsNeedDisconnectOnWriteCurrentTime) {
						// When a disconnect follows the time write, the success is recorded as
						// SUCCESS_AND_DISCONNECT and all settings are finished here.
						configuration.setWfsBlefKindsOfConnection(-3);
						setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
					} else {
						// 次の時計状態Read時はデータ転送を行わない
						mReadWatchConditionAtFirst = false;
						// The flag was cleared first, so the repeated watch-condition read for
						// kinds 9, 10 and 12 does not start a second transfer. Other kinds stop
						// here without finishing.
						switch (mKindsOfConnection) {
							case 9:
							case 10:
							case 12:
								configuration.requestReadCwfsWatchCondition();
								break;
							default:
								break;
						}
					}
					break;
				case 208:
					/* エラー */
					if (mIsNeedDisconnectOnWriteCurrentTime) {
						configuration.setWfsBlefKindsOfConnection(-3);
						setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
					} else {
						// Kinds 3 and 4 record an error as SUCCESS_AND_DISCONNECT.
						if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						} else {
							// Blocks this handler's thread for one second before the settings are
							// finished.
							SystemClock.sleep(1000L);
						}
					}
					// The error path always updates watch data, finishes all settings and
					// notifies, whatever the branch above.
					updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
					finishAllSettings();
					configuration.notifyOnFinishIfNeeded();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Used models: QW5618
	 *
	 */
	private static final class QW5618Handler extends UseAllFeaturesModelHandlerBase {

		/**
		 * Constructor.
		 *
		 * @param looper The object to run the operation
		 * @param configuration Bleコンフィグレーションのオブジェクト
		 */
		public QW5618Handler(final Looper looper, final BleConfiguration configuration) {
			super(looper, configuration);
		}

		/**
		 * 作成対象のHandlerTaskを返します。
		 * @return 作成したIHandlerTaskインスタンス
		 */
		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask() {
			// A new task is built on each call, so the watch-condition flag starts as true for
			// every connection that takes this task.
			return new SecondHalfConnectHandlerTask();
		}

		/**
		 * 接続処理後半のHandlerTask
		 *
		 */
		private class SecondHalfConnectHandlerTask implements IHandlerTask {

			// 時計状態のRead後にGoogle Analyticsデータ転送を行うかの可否を保持
			private boolean mReadWatchConditionAtFirst = true;

			@Override
			public void onHandleMessage(final int msg, final Object object) {

				final BleConfiguration configuration = getConfiguration();

				switch (msg) {
				case 5: {
					/* CWFS SBLE watch status */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					if (array == null) {
						sendEmptyMessage(999);
					} else {
						configuration.updateCwfsSBLE(array);
						configuration.requestWriteCwfsSBLE(array);
					}
				}
					break;
				case 6: {
					/* CWFS Advertise Parameter Manager / Module ID */
					if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
						configuration.requestReadCwfsAdvertiseParameterManager();
						break;
					}
					configuration.requestReadCwfsModuleId();
				}
					break;
				case 54:
					/* CWFS Module ID */
					configuration.requestReadCwfsModuleId();
					break;
				case 55: {

					/* CWFS Advertise Parameter Manager */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					if (array == null) {
						sendEmptyMessage(999);
					} else {
						configuration.updateCwfsAdvertiseParameterManager(array);
						configuration.requestWriteCwfsAdvertiseParameterManager(array);
					}
				}
					break;
				case 56:
					/* CWFS Connection Parameter Manager */
					configuration.requestReadCwfsConnectionParameterManager();
					break;
				case 53: {

					/* CWFS Connection Parameter Manager */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					if (array == null) {
						sendEmptyMessage(999);
					} else {
						configuration.updateCwfsConnectionParameterManager(array);
						configuration.requestWriteCwfsConnectionParameterManager(array);
					}
				}
					break;
				case 43: {
					/* CWFS Module ID */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					if (array != null) {
						final String moduleId = CasioLibUtil.toHaxStringNoSpace(array);
						final WatchInfo watchInfo = configuration.getWatchInfo();
						final GattClientService gattClientService = getGattClientService();
						// An empty ID, or one equal to the stored ID, leaves WatchInfo as it is. A
						// changed ID clears the serial.
						if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
							// モジュールIDが変わった場合はシリアルを取り直す
							watchInfo.setModuleId(moduleId);
							watchInfo.setSerial(null);
							gattClientService.updateWatchInfo(watchInfo);
						}
						configuration.requestGetSerialAsync();
					}
					// Re-arms the flag so that the watch-condition read that follows starts the
					// Google Analytics transfer.
					mReadWatchConditionAtFirst = true;
					configuration.requestReadCwfsWatchCondition();
				}
					break;
				case 108: {
					/* 時刻更新 / CWFS DST_Watch_State */
					if (mKindsOfConnection == 13 || mKindsOfConnection == 14) {
						configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
						break;
					}
					final RemoteCasioMultipleAllFeaturesServer casioMultipleAllFeaturesServer =
							getConnectWatchClient().getCasioMultipleAllFeaturesServer();
					if (casioMultipleAllFeaturesServer != null && casioMultipleAllFeaturesServer.isEnableMultiple()) {
						// 新Multipleの場合
						configuration.requestReadCwfsDstWatchStateReader();
						break;
					}
					// 旧Multipleの場合
					configuration.requestReadCwfsDstWatchState();
				}
					break;
				case 35: {
					/* CWFS DST_Watch_State (Multiple) */
					if (object instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
						final DstWatchStateValuesCreator.DstWatchStateValuesReader dstRwatchStateValuesReader
								= (DstWatchStateValuesCreator.DstWatchStateValuesReader) object;
						final DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues =
								DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(
										getGattClientService(), getConnectWatchClient(), dstRwatchStateValuesReader);
						configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
						break;
					}	else {
						sendEmptyMessage(999);
					}
				}
					break;
				case 34: {
					/* CWFS DST_Watch_State */
					byte[] array = null;
					if (object instanceof byte[]) {
						array = (byte[]) object;
					}

					// A missing payload is not sent to 999 here; a null array is passed on to the
					// creator.
					final DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues =
							DstWatchStateValuesCreator.getDstWatchStateValues(
									getGattClientService(), getConnectWatchClient(), array);
					configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
				}
					break;
				case 46:
					/* 時計状態 */
					if (mReadWatchConditionAtFirst) {
						final ConvoyDataReceiveServer.TimeOutType timeOutType;
						// The reset flag takes priority over the connection kind. Kinds 13 and 14
						// transfer with false, and other kinds skip to the air data step.
						if (mIsNeedResetGoogleAnalyticsData) {
							// 強制転送リセット
							timeOutType = ConvoyDataReceiveServer.TimeOutType.END;
						} else if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
							// ABORT転送
							timeOutType = ConvoyDataReceiveServer.TimeOutType.ABORT;
						} else if (mKindsOfConnection == 13 || mKindsOfConnection == 14) {
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
							break;
						} else {
							sendEmptyMessage(102);
							break;
						}
						configuration.requestTransGoogleAnalyticsData(timeOutType, true);
					}
					break;
				case 102:
					/* Air Data */
					configuration.requestWriteAirData(mKindsOfConnection);
					break;
				case 36:
					/* CCTS_CT */
					if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
						configuration.requestWriteCctsCtNoWaitResponse();
						break;
					}
					configuration.requestWriteCctsCt();
					break;
				case 203:
					sendEmptyMessage(200);
					break;
				case 200:
					/* 成功 */
					if (mIsNeedDisconnectOnWriteCurrentTime) {
						configuration.setWfsBlefKindsOfConnection(-3);
						setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
					} else {
						// 次の時計状態Read時はデータ転送を行わない
						mReadWatchConditionAtFirst = false;
						// The flag was cleared first, so the repeated read for kinds 9, 10 and 12
						// does not transfer again.
						switch (mKindsOfConnection) {
							case 9:
							case 10:
							case 12:
								configuration.requestReadCwfsWatchCondition();
								break;
							default:
								break;
						}
					}
					break;
				case 208:
					/* エラー */
					if (mIsNeedDisconnectOnWriteCurrentTime) {
						configuration.setWfsBlefKindsOfConnection(-3);
						setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
					} else {
						if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						} else {
							// Blocks this handler's thread for one second before the settings are
							// finished.
							SystemClock.sleep(1000L);
						}
					}
					updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
					finishAllSettings();
					configuration.notifyOnFinishIfNeeded();
					break;
				default:
					break;
				}
			}
		}
	}

}
