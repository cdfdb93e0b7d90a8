/*
 * Receives one data transfer at a time from the connected watch over the Watch Features service
 * and reports the result to registered listeners. startDataTransfer obtains a connection-process
 * token and asks for a live check. If the watch answers, the state becomes TRANS, notifications
 * are enabled, start command 0 is written and a 5 s transfer timeout is armed. The inner listener
 * collects chunks into a buffer sized by the start command; end command 4 hands the bytes to
 * finishDataTrans, and abort command 3 fails the transfer. Completion decodes or stores the data
 * by DataType and returns to WAIT, which disables notifications and releases the token. Results
 * from the remote service are posted to mServiceHandler before they touch the shared state fields.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.LaptimeInfo;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Convoyデータを受信するサーバー<br>
 */
public class ConvoyDataReceiveServer implements ICasioLibServer {

	/**
	 * 最大リクエストタイムアウト時間 (ms)<br>
	 */
	static final private int REQUEST_TIMEOUT = 20 * 1000;

	/**
	 * 最大転送タイムアウト時間 (ms)<br>
	 */
	static final private int TRANS_TIMEOUT = 5 * 1000;

	/**
	 * リスナー<br>
	 */
	private final List<OnStateChangedListener> mListeners = new CopyOnWriteArrayList<>();

	/**
	 * GATTクライアントサービス<br>
	 */
	final GattClientService mGattClientService;

	/**
	 * 接続済みになっているとき、接続先の端末情報を保持しているクラス。<br>
	 */
	final ConnectWatchClient mConnectWatchClient;

	/**
	 * サービスのハンドラ<br>
	 */
	private final Handler mServiceHandler;

	/**
	 * 状態<br>
	 */
	private volatile State mState = State.WAIT;

	/**
	 * データタイプ<br>
	 */
	volatile DataType mDataType = null;

	/**
	 * タイムアウト<br>
	 */
	volatile Runnable mTimeoutTask = null;

	/**
	 * 最終受信データ<br>
	 */
	byte[] mLastReadData = null;

	/**
	 * 機種判定<br>
	 */
	private final CasioLibUtil.DeviceType mDeviceType;

	/**
	 * データ転送シーケンスの結果情報<br>
	 */
	private WatchDataSequenceResultInfo mResultInfo = null;

	/**
	 * 同期処理を許可を行うトークン<br>
	 */
	ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

	/**
	 * WatchFeaturesのリモートサービス<br>
	 */
	private RemoteCasioWatchFeaturesService mWatchFeaturesService = null;

	/**
	 * WatchFeaturesのリモートサービスのリスナー<br>
	 */
	private final RemoteWatchFeatureServiceListener mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListener();

	/**
	 * コンストラクタ<br>
	 * 
	 * @param aService GATTクライアントサービス
	 * @param aClient 接続済みになっているとき、接続先の端末情報を保持しているクラス
	 * @param aDeviceType 機種判定
	 * @param aHandler サービスのハンドラ
	 */
	public ConvoyDataReceiveServer(GattClientService aService, ConnectWatchClient aClient, CasioLibUtil.DeviceType aDeviceType, Handler aHandler) {
		mGattClientService = aService;
		mConnectWatchClient = aClient;
		mServiceHandler = aHandler;
		mDeviceType = aDeviceType;

		// The listener is registered only when the client already has a Watch Features service;
		// when it is null, every later request method fails the transfer through
		// failAndChangeState.
		mWatchFeaturesService = aClient.getCasioWatchFeaturesService();

		if (mWatchFeaturesService != null)
			mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
	}

	/**
	 * タイムアウトタスクをキャンセルする.<br>
	 */
	private void cancelTimeoutTask() {
		// Scheduled tasks are keyed by this name plus the device, so only this device's transfer
		// timeout is cancelled; resetTimeoutTask schedules under the same key.
		mGattClientService.cancel(ScheduledTaskService.getType("private/convoy_data_receive",
				mConnectWatchClient.getDevice()));
	}

	/**
	 * 状態を変更する.<br>
	 * 
	 * @param aState 変更する状態
	 * @param aCallback 操作完了時のコールバック
	 */
	final void changeState(final State aState, final Runnable aCallback) {
		// CLOSED is final. A request for the current state is ignored along with its callback,
		// except WAIT while the cleanup of the previous WAIT is still pending.
		if (mState == State.CLOSED || (mState == aState && (aState != State.WAIT || mConnectionProcessToken == null)))
			return;

		// prevState separates the two WAIT cases below: WAIT after WAIT only runs the cleanup,
		// while WAIT after TRANS first disables notifications.
		final State prevState = mState;
		// The state changes before the notification write completes, so a repeated WAIT request
		// during that write runs the cleanup without writing again.
		mState = aState;

		// For a WAIT target this resets the transfer fields and releases the token before
		// aCallback runs, so callbacks such as the save in finishDataTrans see mDataType already
		// null and must capture what they need beforehand.
		final Runnable finishRunnable = new Runnable() {
			@Override
			public void run() {
				// End of the trans completion notification timing.
				if (aState == State.WAIT) {
					mDataType = null;
					mLastReadData = null;

					mTimeoutTask = null;
					notifyOnStateChanged();

					if (mConnectionProcessToken != null) {
						mConnectionProcessToken.releaseToken();
						mConnectionProcessToken = null;
					}
				}

				if (aCallback != null)
					aCallback.run();
			}
		};

		// Start the trans completion notification timing.
		if (aState == State.TRANS) {
			// Listeners hear TRANS before notifications are enabled, and aCallback, which writes
			// start command 0, runs only once the CCCD writes succeed.
			notifyOnStateChanged();
			requestWriteEnabledCCCD(true, finishRunnable);
		} else if (aState == State.WAIT && prevState == State.WAIT) {
			// A repeated WAIT reaches this branch only while a token is still held, for example
			// when the disable write fails or times out and calls failAndChangeState; that cleanup
			// then runs in place of the one still pending.
			finishRunnable.run();
		} else if (aState == State.WAIT) {
			// The timeout is cancelled at once, while the field cleanup waits for the disable
			// write to complete.
			requestWriteEnabledCCCD(false, finishRunnable);
			cancelTimeoutTask();
		} else {
			// Only CLOSED reaches this branch; a transfer that was running is reported as failed
			// before the state notification.
			if (prevState == State.TRANS)
				notifyOnFinishForFailed(mDataType);
			notifyOnStateChanged();
			finishRunnable.run();
		}
	}

	/**
	 * 状態変更に伴う、失敗通知を行う.<br>
	 */
	private void failAndChangeState() {
		// The type is captured now because the WAIT cleanup clears mDataType before this callback
		// runs.
		final DataType dataType = mDataType;
		changeState(State.WAIT, new Runnable() {
			@Override
			public void run() {
				notifyOnFinishForFailed(dataType);
			}
		});
	}

	/**
	 * データの転送が完了したときに呼び出される.<br>
	 * 
	 * @param aData 転送されたデータ、データが存在しない場合はnull
	 */
	private void finishDataTrans(byte[] aData) {
		// Read at completion, before the notification-disable write; this is the timestamp given
		// to the Google Analytics info objects.
		final long current = TimeCorrectInfo.getInstance().currentTimeMillis();

		// Each part of a reported type has its own result info, and each one is closed here as
		// SUCCESS.
		if (mResultInfo != null) {
			mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);

			// 結果情報の完了処理
			mResultInfo.finishWriteAirData();
			mResultInfo = null;
		}

		final byte[] completedData;
		// Parts are concatenated; for example, a 10-byte FISH part followed by a 6-byte FISH_SAVE
		// part leaves mLastReadData at 16 bytes, with the FISH bytes first.
		if (mLastReadData == null)
			mLastReadData = aData;
		else if (aData != null) {
			byte[] newData = Arrays.copyOf(mLastReadData, mLastReadData.length + aData.length);
			System.arraycopy(aData, 0, newData, mLastReadData.length, aData.length);
			mLastReadData = newData;
		}

		if (mDataType != null) {
			// While another part follows, the state stays TRANS and nothing is reported; the next
			// part is requested with start command 0 and a fresh timeout.
			DataType nextDataType = mDataType.getNextReceiveDataType();
			if (nextDataType != null) {
				startNextDataTransfer(nextDataType);
				return;
			}
		}

		completedData = mLastReadData;

		// LAPTIME needs the stopwatch length setting before it can be decoded, so it continues
		// asynchronously in requestReadWFSSettingForSTW.
		if (mDataType == DataType.LAPTIME) {
			requestReadWFSSettingForSTW();
		} else if (mDataType == DataType.SPLIT_SINGLE || mDataType == DataType.SPLIT
				|| mDataType == DataType.LAP_SINGLE || mDataType == DataType.LAP
				|| mDataType == DataType.EXERCISE || mDataType == DataType.EXERCISE_QW5594 || mDataType == DataType.EXERCISE_QW3475 || mDataType == DataType.EXERCISE_QW5602
				|| mDataType == DataType.ALTITUDE
				|| mDataType == DataType.DIVE
				|| mDataType == DataType.FISH || mDataType == DataType.FISH_SAVE) {

			// Mapped before changeState because mDataType is already null when the callback runs;
			// FISH_SAVE maps to FISH.
			final WatchDataManager.WatchDataType notifyDataType = getNotifyDataType(mDataType);
			changeState(State.WAIT, new Runnable() {
				@Override
				public void run() {
					// The bytes are saved as a text file and in the database before any listener
					// is told, and the saved name is what the per-type callback receives.
					String watchDataName = WatchDataManager.saveNewTextData(mGattClientService, completedData,
							mDeviceType, notifyDataType);
					CasioLib.getInstance().getDBHelper()
							.insertReceivedWatchDataInfo(mConnectWatchClient.getDevice().getAddress(), notifyDataType, completedData);

					mGattClientService.notifyWatchDataTransmitCompleted(mConnectWatchClient.getDevice(),
							notifyDataType, true, false, 0, completedData);

					// データ種別ごとに受信完了を通知する
					if (notifyDataType == WatchDataManager.WatchDataType.SPLIT
							|| notifyDataType == WatchDataType.SPLIT_SINGLE
							|| notifyDataType == WatchDataType.LAP_SINGLE
							|| notifyDataType == WatchDataType.LAP) {
						notifyOnFinishSplit(watchDataName);
					} else if (notifyDataType == WatchDataManager.WatchDataType.EXERCISE
							|| notifyDataType == WatchDataType.EXERCISE_QW5594
							|| notifyDataType == WatchDataType.EXERCISE_QW3475
							|| notifyDataType == WatchDataType.EXERCISE_QW5602) {
						notifyOnFinishExercise(watchDataName);
					} else if (notifyDataType == WatchDataManager.WatchDataType.ALTITUDE) {
						notifyOnFinishAltitude(watchDataName);
					} else if (notifyDataType == WatchDataManager.WatchDataType.DIVE) {
						notifyOnFinishDive(watchDataName);
					} else if (notifyDataType == WatchDataType.FISH || mDataType == DataType.FISH_SAVE) {
						notifyOnFinishFish(watchDataName);
					}
				}
			});
		} else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_1) {
			changeState(State.WAIT, new Runnable() {
				@Override
				public void run() {
					notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer1(current, completedData));
				}
			});
		} else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_2) {
			changeState(State.WAIT, new Runnable() {
				@Override
				public void run() {
					notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer2(current, completedData));
				}
			});
		} else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_3) {
			changeState(State.WAIT, new Runnable() {
				@Override
				public void run() {
					notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer3(current, completedData));
				}
			});
		} else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_4) {
			changeState(State.WAIT, new Runnable() {
				@Override
				public void run() {
					notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer4(current, completedData));
				}
			});
		} else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_5) {
			changeState(State.WAIT, new Runnable() {
				@Override
				public void run() {
					notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer5(current, completedData));
				}
			});
		} else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_6) {
			changeState(State.WAIT, new Runnable() {
				@Override
				public void run() {
					notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer6(current, completedData));
				}
			});
		} else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_7) {
			changeState(State.WAIT, new Runnable() {
				@Override
				public void run() {
					notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer7(current, completedData));
				}
			});
		} else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_8) {
			changeState(State.WAIT, new Runnable() {
				@Override
				public void run() {
					notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer8(current, completedData));
				}
			});
		} else if (mDataType == DataType.GOOGLE_ANALYTICS_VER_9) {
			changeState(State.WAIT, new Runnable() {
				@Override
				public void run() {
					notifyOnFinishForGoogleAnalytics(new WatchGoogleAnalyticsInfo.WatchGoogleAnalyticsInfoVer9(current, completedData));
				}
			});
		} else {
			// Every DataType constant is handled above, so this branch is reached only when
			// mDataType is null.
			failAndChangeState();
		}
	}

	/**
	 * Maps a DataType to the type used for storage and for the GATT service's transmit started and
	 * completed notifications; LAPTIME and the Google Analytics types return null, and callers
	 * skip those notifications for them.
	 */
	static WatchDataType getNotifyDataType(DataType aType) {
		switch (aType) {
		case SPLIT_SINGLE:
			return WatchDataType.SPLIT_SINGLE;
		case SPLIT:
			return WatchDataType.SPLIT;
		case LAP_SINGLE:
			return WatchDataType.LAP_SINGLE;
		case LAP:
			return WatchDataType.LAP;
		case EXERCISE:
			return WatchDataType.EXERCISE;
		case EXERCISE_QW5594:
			return WatchDataType.EXERCISE_QW5594;
		case EXERCISE_QW3475:
			return WatchDataType.EXERCISE_QW3475;
		case EXERCISE_QW5602:
			return WatchDataType.EXERCISE_QW5602;
		case ALTITUDE:
			return WatchDataType.ALTITUDE;
		case DIVE:
			return WatchDataType.DIVE;
		case FISH:
		case FISH_SAVE:
			return WatchDataType.FISH;
		default:
			return null;
		}
	}

	/**
	 * 状態変更に伴う、アルティチュードデータ受信通知を行う.<br>
	 *
	 * @param aWatchDataName 詳細データ名
	 */
	private void notifyOnFinishAltitude(final String aWatchDataName) {
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				// Iterates over a snapshot on mServiceHandler's thread, so listeners added or
				// removed inside a callback do not change this round.
				for (OnStateChangedListener l : new ArrayList<OnStateChangedListener>(mListeners))
					l.onFinishAltitudeDataTrans(aWatchDataName);
			}
		});
	}

	/**
	 * 状態変更に伴う、ダイブデータ受信通知を行う.<br>
	 *
	 * @param aWatchDataName 詳細データ名
	 */
	private void notifyOnFinishDive(final String aWatchDataName) {
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				for (OnStateChangedListener l : new ArrayList<OnStateChangedListener>(mListeners))
					l.onFinishDiveDataTrans(aWatchDataName);
			}
		});
	}

	/**
	 * 状態変更に伴う、エクササイズデータ受信通知を行う.<br>
	 *
	 * @param aWatchDataName 詳細データ名
	 */
	private void notifyOnFinishExercise(final String aWatchDataName) {
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				for (OnStateChangedListener l : new ArrayList<OnStateChangedListener>(mListeners))
					l.onFinishExerciseDataTrans(aWatchDataName);
			}
		});
	}

	/**
	 * 状態変更に伴う、フィッシュデータ受信通知を行う.<br>
	 *
	 * @param aWatchDataName 詳細データ名
	 */
	private void notifyOnFinishFish(final String aWatchDataName) {
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				for (OnStateChangedListener l : new ArrayList<OnStateChangedListener>(mListeners))
					l.onFinishFishDataTrans(aWatchDataName);
			}
		});
	}

	/**
	 * 状態変更に伴う、失敗通知を行う.<br>
	 * 
	 * @param aDataType 対象のデータタイプ
	 */
	final void notifyOnFinishForFailed(final DataType aDataType) {
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				// Closes whatever result info is still open with the result it already holds, for
				// example ABORT set by command 3.
				if (mResultInfo != null) {
					// 結果情報の完了処理
					mResultInfo.finishWriteAirData();

					mResultInfo = null;
				}

				// The GATT service hears of a failed completion (-1, no data) only for types that
				// map to a WatchDataType.
				WatchDataType notifyDataType = getNotifyDataType(aDataType);
				if (notifyDataType != null)
					mGattClientService.notifyWatchDataTransmitCompleted(mConnectWatchClient.getDevice(), notifyDataType, false, false, -1, null);

				// Each listener gets the failure as a null result on the callback that matches the
				// data type; a failed LAPTIME also reports false for the database flag.
				for (OnStateChangedListener l : new ArrayList<OnStateChangedListener>(mListeners)) {
					if (aDataType == DataType.LAPTIME) {
						l.onFinishLaptimeDataTrans(null, false);
					} else if (aDataType == DataType.SPLIT_SINGLE || aDataType == DataType.SPLIT
							|| aDataType == DataType.LAP_SINGLE || aDataType == DataType.LAP) {
						l.onFinishSplitDataTrans(null);
					} else if (aDataType == DataType.EXERCISE || aDataType == DataType.EXERCISE_QW5594 || aDataType == DataType.EXERCISE_QW3475 || aDataType == DataType.EXERCISE_QW5602) {
						l.onFinishExerciseDataTrans(null);
					} else if (aDataType == DataType.ALTITUDE) {
						l.onFinishAltitudeDataTrans(null);
					} else if (aDataType == DataType.DIVE) {
						l.onFinishDiveDataTrans(null);
					} else if (aDataType == DataType.FISH || aDataType == DataType.FISH_SAVE) {
						l.onFinishFishDataTrans(null);
					} else if (aDataType == DataType.GOOGLE_ANALYTICS_VER_1) {
						l.onFinishGoogleAnalyticsDataTrans(null);
					} else if (aDataType == DataType.GOOGLE_ANALYTICS_VER_2) {
						l.onFinishGoogleAnalyticsDataTrans(null);
					} else if (aDataType == DataType.GOOGLE_ANALYTICS_VER_3) {
						l.onFinishGoogleAnalyticsDataTrans(null);
					} else if (aDataType == DataType.GOOGLE_ANALYTICS_VER_4) {
						l.onFinishGoogleAnalyticsDataTrans(null);
					} else if (aDataType == DataType.GOOGLE_ANALYTICS_VER_5) {
						l.onFinishGoogleAnalyticsDataTrans(null);
					} else if (aDataType == DataType.GOOGLE_ANALYTICS_VER_6) {
						l.onFinishGoogleAnalyticsDataTrans(null);
					} else if (aDataType == DataType.GOOGLE_ANALYTICS_VER_7) {
						l.onFinishGoogleAnalyticsDataTrans(null);
					} else if (aDataType == DataType.GOOGLE_ANALYTICS_VER_8) {
						l.onFinishGoogleAnalyticsDataTrans(null);
					} else if (aDataType == DataType.GOOGLE_ANALYTICS_VER_9) {
						l.onFinishGoogleAnalyticsDataTrans(null);
					}
				}
			}
		});
	}

	/**
	 * 状態変更に伴う、Google Analytics受信通知を行う.<br>
	 *
	 * @param aData Google Analyticsデータ
	 */
	private void notifyOnFinishForGoogleAnalytics(final WatchGoogleAnalyticsInfo aData) {
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				for (OnStateChangedListener l : new ArrayList<OnStateChangedListener>(mListeners))
					l.onFinishGoogleAnalyticsDataTrans(aData);
			}
		});
	}

	/**
	 * ラップタイムの受信通知を行う.<br>
	 * 
	 * @param aData ラップタイムデータ
	 * @param aSaveDB データベースに保存されたかのフラグ
	 */
	private void notifyOnFinishForLaptime(final LaptimeInfo aData, final boolean aSaveDB) {
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				for (OnStateChangedListener l : new ArrayList<OnStateChangedListener>(mListeners))
					l.onFinishLaptimeDataTrans(aData, aSaveDB);
			}
		});
	}

	/**
	 * 状態変更に伴う、スプリットデータ受信通知を行う.<br>
	 *
	 * @param aWatchDataName 詳細データ名
	 */
	private void notifyOnFinishSplit(final String aWatchDataName) {
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				for (OnStateChangedListener l : new ArrayList<OnStateChangedListener>(mListeners))
					l.onFinishSplitDataTrans(aWatchDataName);
			}
		});
	}

	/**
	 * 状態変更に伴う、状態変更通知を行う.<br>
	 */
	private void notifyOnStateChanged() {
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				// mState is read when the post runs, not when it was queued, so two quick changes
				// can both deliver the later state.
				final State state = mState;
				for (OnStateChangedListener l : new ArrayList<OnStateChangedListener>(mListeners))
					l.onStateChanged(state);
			}
		});
	}

	/**
	 * STW設定取得結果時の処理.<br>
	 *
	 * @param aSettings 長さの設定値
	 */
	private void onReadWFSSettingForSTW(int aSettings) {
		// Does nothing once mDataType is no longer LAPTIME, for example after a WAIT cleanup has
		// cleared it.
		if (mDataType == DataType.LAPTIME) {
			if (mLastReadData != null) {
				// The whole concatenated transfer is decoded; missing or invalid data falls
				// through to failAndChangeState.
				final LaptimeInfo data = new LaptimeInfo(mDeviceType, mLastReadData, true);
				if (!data.isInvalid()) {
					data.setLength(aSettings);
					data.setLengthUnit(CasioLibPrefs.getStopwatchUnit(mGattClientService));
					changeState(State.WAIT, new Runnable() {
						@Override
						public void run() {
							// ラップタイム情報をDBに登録する
							boolean saveDB = CasioLib.getInstance().getDBHelper().insertLaptimeInfo(data);
							notifyOnFinishForLaptime(data, saveDB);
						}
					});
					return;
				}
			}

			failAndChangeState();
		}
	}

	/**
	 * ライブチェックを要求し、結果に応じて転送を開始する.<br>
	 * 
	 * @param aToken 同期処理を許可を行うトークン
	 * @param aDataType データのタイプ
	 * @param aTimeOutType タイムアウト時の動作タイプ
	 */
	private void requestLiveCheck(final ConnectWatchClient.ConnectionProcessToken aToken,
			final DataType aDataType, final TimeOutType aTimeOutType) {
		// The listener removes itself on the first live-check result, and it is registered before
		// the request is sent so that the result cannot arrive unheard.
		mGattClientService.addOnExtraBleEventListener(new IOnExtraBleEventListener() {
			@Override
			public void onSetLiveCheckResult(boolean alive) {
				Log.d(Log.Tag.OTHER, "ConvoyDataReceiveServer onSetLiveCheckResult() alive=" + alive);
				mGattClientService.removeOnExtraBleEventListener(this);
				if (alive) {
					// Transfer fields are set only after the watch answers alive; mLastReadData is
					// cleared so parts of an earlier transfer are not concatenated onto this one.
					mDataType = aDataType;
					mLastReadData = null;
					// The token is held from here until the WAIT cleanup in changeState releases
					// it.
					mConnectionProcessToken = aToken;

					WatchDataType notifyDataType = getNotifyDataType(aDataType);
					if (notifyDataType != null)
						mGattClientService.notifyWatchDataTransmitStarted(mConnectWatchClient.getDevice(), notifyDataType);

					changeState(State.TRANS, new Runnable() {
						@Override
						public void run() {
							// 転送タイムアウトを設定して転送開始を要求する
							mTimeoutTask = new TransTimeoutRunnable(ConvoyDataReceiveServer.this, aTimeOutType);
							// The timeout runnable must exist before resetTimeoutTask, which
							// schedules only a non-null mTimeoutTask.
							requestWriteWFSDataRequestSP((byte) 0);
							resetTimeoutTask();
						}
					});
				} else {
					// A watch that is not alive gets the token released at once and a failure
					// report, with no state change.
					aToken.releaseToken();
					notifyOnFinishForFailed(aDataType);
				}
			}

			@Override
			public void onLiveCheckRequest() {
				// 何もしない
			}

			@Override
			public void onGtsUpdated(boolean aIsForward) {
				// 何もしない
			}

			@Override
			public void onFixedKindsOfConnection(BluetoothDevice aDevice, Calendar aNextConnected, int aConnectionType, boolean aIsConnectable) {
				// 何もしない
			}

			@Override
			public void onUpdateTimeConnectionLogHistory(BluetoothDevice aDevice, List<Calendar> aConnectedList, int aConnectionType, boolean aIsConnectable) {
				// 何もしない
			}

			@Override
			public void onAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType aTimeZoneChangedType, CityInfo aCityInfo) {
				// 何もしない
			}

			@Override
			public void onScheduleTimerScheduleUpdated(BluetoothDevice aDevice, boolean aIsForward) {
				// 何もしない
			}

			@Override
			public void onNotificationChanged() {
				// do nothing
			}

		});
		mGattClientService.notifyOnLiveCheckRequest();
	}

	/**
	 * STW設定取得実行処理.<br>
	 */
	private void requestReadWFSSettingForSTW() {

		Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer start requestReadWFSSettingForSTW");

		// The local copy keeps listener removal working even if close() later clears the field.
		final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer not found Watch Features Service.");
			failAndChangeState();
			return;
		}

		// The one-element array lets the timeout handler, created first, remove the listener that
		// is assigned afterwards.
		final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[] listener =
				new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[1];

		// new Handler() binds to the calling thread's Looper; message 1 is the request timeout.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// タイムアウトした場合
				case 1: {
					service.removeListener(listener[0]);
					failAndChangeState();
					break;
				}
				}
			}
		};

		// The 20 s timeout is armed before the read is sent, so a read that never answers still
		// fails the transfer.
		handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

		service.addListener(listener[0] = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadSettingForSTW(final int aStatus, final int aValue) {
				service.removeListener(this);
				// A result that arrives after the timeout finds no pending message and is dropped,
				// since the timeout has already failed the transfer.
				if (handler.hasMessages(1)) {
					handler.removeMessages(1);
					mServiceHandler.post(new Runnable() {
						@Override
						public void run() {
							// Status 0 means success; any other status fails the transfer.
							if (aStatus == 0)
								onReadWFSSettingForSTW(aValue);
							else
								failAndChangeState();
						}
					});
				}
			}
		});

		// STW設定の読み出しを要求する
		service.readCasioSettingForSTW();
	}

	/**
	 * 通知の有効/無効を切り替える.<br>
	 * 
	 * @param aEnable 切り替え方
	 * @param aCallback 完了時のコールバック
	 */
	private void requestWriteEnabledCCCD(final boolean aEnable, final Runnable aCallback) {
		Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer start requestWriteEnabledCCCD enable=" + aEnable);

		final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer not found Watch Features Service.");
			failAndChangeState();
			return;
		}

		// With no data type, the method returns without writing anything and without running
		// aCallback.
		final DataType dataType = mDataType;
		if (dataType == null) {
			Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiver requestWriteEnabledCCCD() dataType is null. enable="
					+ aEnable);
			return;
		}

		final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[] listener =
				new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[1];

		// Unlike the other two request methods, this timeout handler runs on mServiceHandler's
		// Looper.
		final Handler handler = new Handler(mServiceHandler.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// タイムアウトした場合
				case 1: {
					service.removeListener(listener[0]);
					failAndChangeState();
					break;
				}
				}
			}
		};

		handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

		service.addListener(listener[0] = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteConvoyCcc(final int aStatus) {
				service.removeListener(this);
				if (handler.hasMessages(1)) {
					handler.removeMessages(1);
					mServiceHandler.post(new Runnable() {
						@Override
						public void run() {
							if (aStatus == 0) {
								if (aCallback != null)
									aCallback.run();
							} else {
								failAndChangeState();
							}
						}
					});
				}
			}

			@Override
			public void onWriteDataRequestSPCcc(final int aStatus) {
				mServiceHandler.post(new Runnable() {
					@Override
					public void run() {
						if (aStatus == 0) {
							service.writeEnabledCasioConvoyNotification(aEnable);
						} else {
							failAndChangeState();
						}
					}
				});
			}
		});

		// Types whose length and commands come from the watch (data size 0 or less) first enable
		// Request-SP notification, or indication for LAPTIME, and then the convoy notification;
		// fixed-size types enable only the convoy notification.
		if (dataType.isUseRemoteDrsp()) {
			if (dataType.isUseRemoteDrspNotification())
				service.writeEnabledCasioDataRequestSPNotification(aEnable);
			else
				service.writeEnabledCasioDataRequestSPIndication(aEnable);
		} else
			service.writeEnabledCasioConvoyNotification(aEnable);
	}

	/**
	 * 対象のコマンドを送信する.<br>
	 * 
	 * @param aCommands コマンド
	 */
	final void requestWriteWFSDataRequestSP(final byte aCommands) {
		Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer start requestWriteWFSDataRequestSP commands=" + aCommands);

		final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer not found Watch Features Service.");
			failAndChangeState();
			return;
		}

		final DataType dataType = mDataType;
		if (dataType == null) {
			Log.w(Log.Tag.BLUETOOTH,
					"ConvoyDataReceiver requestWriteWFSDataRequestSP() dataType is null. commands="
					+ aCommands);
			return;
		}

		final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[] listener =
				new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase[1];

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// タイムアウトした場合
				case 1: {
					service.removeListener(listener[0]);
					failAndChangeState();
					break;
				}
				}
			}
		};

		handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

		// Fixed-size types send their size; the others send 0 and learn the length from the
		// watch's Request-SP.
		final int length = dataType.getDataSize();

		service.addListener(listener[0] = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteDataRequestSP(final int aStatus) {
				service.removeListener(this);
				if (handler.hasMessages(1)) {
					handler.removeMessages(1);
					mServiceHandler.post(new Runnable() {
						@Override
						public void run() {
							if (aStatus == 0) {
								// mDataType is read again at completion because a WAIT cleanup may
								// have cleared it. Commands that receiveRemoteDrspIndCommand
								// leaves to the watch are not processed here; others are processed
								// locally with the sent length. For example, command 0 for
								// GOOGLE_ANALYTICS_VER_1 allocates a 102-byte buffer here.
								if (mDataType != null && !mDataType.receiveRemoteDrspIndCommand(aCommands)) {
									mWatchFeatureServiceListener.processDataRequestCommand(aCommands, length);
								}
							} else {
								failAndChangeState();
							}
						}
					});
				}
			}

		});

		service.writeCasioDataRequestSP(aCommands, dataType.getDataRequestSPCategory(), length);
	}

	/**
	 * タイムアウトタスクをリセットする.<br>
	 */
	final void resetTimeoutTask() {
		// Cancelling first replaces any pending timeout, so each call restarts the full
		// TRANS_TIMEOUT; after the WAIT cleanup mTimeoutTask is null and nothing is rescheduled.
		cancelTimeoutTask();

		final Runnable timeoutTask = mTimeoutTask;
		if (timeoutTask != null) {
			mGattClientService.schedule(ScheduledTaskService.getType("private/convoy_data_receive",
					mConnectWatchClient.getDevice()), timeoutTask, TRANS_TIMEOUT);
		}
	}

	/**
	 * 次のデータの転送を行う.<br>
	 * 
	 * @param aNextDataType 次のデータタイプ
	 */
	private void startNextDataTransfer(DataType aNextDataType) {
		Log.d(Log.Tag.BLUETOOTH,
				"ConvoyDataReceiveServer startNextDataTransfer() prev=" + mDataType + ", next=" + aNextDataType);
		// Only mDataType changes; mLastReadData, the token and the timeout runnable carry over to
		// the next part.
		mDataType = aNextDataType;
		requestWriteWFSDataRequestSP((byte) 0);
		resetTimeoutTask();
	}

	/**
	 * リスナーを追加する.<br>
	 * 
	 * @param aListener リスナー
	 */
	public void addListener(OnStateChangedListener aListener) {
		mListeners.add(aListener);
	}

	@Override
	public void close() {
		// Once the listener is detached, convoy and Request-SP callbacks no longer reach this
		// server.
		if (mWatchFeaturesService != null) {
			mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
			mWatchFeaturesService = null;
		}

		// CLOSED is terminal: changeState ignores every later request, so a closed server cannot
		// start another transfer.
		changeState(State.CLOSED, null);
	}

	/**
	 * 状態を取得する.<br>
	 * 
	 * @return 状態
	 */
	public State getState() {
		return mState;
	}

	@Override
	public void onFinishedConfiguration(ConnectWatchClient.ConnectType aType, int aState) {
		// 何もしない
	}

	/**
	 * リスナーを削除する.<br>
	 * 
	 * @param aListener リスナー
	 */
	public void removeListener(OnStateChangedListener aListener) {
		mListeners.remove(aListener);
	}

	/**
	 * データを受取り、転送を開始する.<br>
	 * 
	 * @param aDataType データのタイプ
	 * @param aTimeOutType タイムアウト時の動作タイプ
	 */
	public void startDataTransfer(final DataType aDataType, final TimeOutType aTimeOutType) {
		Log.d(Log.Tag.BLUETOOTH,
				"ConvoyDataReceiveServer startDataTransfer type=" + aDataType + ", timeout=" + aTimeOutType
				+ ", state=" + mState);
		if (aDataType == null)
			return;

		// The data type name goes with the token request; the rest of the sequence runs in the
		// token task with the granted token.
		mConnectWatchClient
				.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.CONVOY_DATA_RECEIVE_SERVER,
						aDataType.name(), new ConnectWatchClient.ConnectionProcessTokenTask() {
					@Override
					protected void run(final ConnectWatchClient.ConnectionProcessToken aToken) {
						// A transfer already in progress makes this new request release its token
						// and report failure.
						if (mState != State.WAIT) {
							aToken.releaseToken();
							notifyOnFinishForFailed(aDataType);
							return;
						}

						requestLiveCheck(aToken, aDataType, aTimeOutType);
					}
				});
	}

	/**
	 * データ識別子<br>
	 */
	public enum DataType {
		/**
		 * ラップタイムデータ
		 */
		LAPTIME((byte) 0, false) {
			@Override
			public boolean receiveRemoteDrspIndCommand(byte aCommand) {
				// LAPTIME treats every written command as one the watch reports back, so none of
				// its commands is processed after a write.
				return true;
			}

			@Override
			public boolean isUseRemoteDrspNotification() {
				return false;
			}
		},

		/**
		 * スプリットデータ
		 */
		SPLIT_SINGLE((byte) 0, true),

		/**
		 * スプリットデータ
		 */
		SPLIT((byte) 0, true) {
			@Override
			public boolean isExtendTimeout() {
				// Extended-timeout types restart the 5 s timeout on every received chunk; other
				// types keep the timeout armed at the start of the part, so the whole part must
				// arrive within it.
				return true;
			}
		},

		/**
		 * ラップデータ
		 */
		LAP_SINGLE((byte) 0, true),

		/**
		 * ラップデータ
		 */
		LAP((byte) 0, true) {
			@Override
			public boolean isExtendTimeout() {
				return true;
			}
		},

		/**
		 * ワークアウトデータ
		 */
		EXERCISE((byte) 17, true),

		/**
		 * ワークアウトデータ(QW-5594)
		 */
		EXERCISE_QW5594((byte) 17, true),

		/**
		 * ワークアウトデータ(QW-3475)
		 */
		EXERCISE_QW3475((byte) 17, true, true) {
			// QW3475 data carries its length in the first two received bytes and has every byte
			// inverted; see addData.
			@Override
			public boolean isExtendTimeout() {
				return true;
			}
		},

		/**
		 * 高度データ
		 */
		ALTITUDE((byte) 25, true),

		/**
		 * ダイブデータ
		 */
		DIVE((byte) 34, true),

		/**
		 * フィッシュデータ
		 */
		FISH((byte) 37, true) {
			@Override
			public DataType getNextReceiveDataType() {
				// FISH is followed by a FISH_SAVE transfer in the same TRANS session, and the two
				// parts are reported as one.
				return FISH_SAVE;
			}
		},

		/**
		 * フィッシュデータに続けて受信するデータ
		 */
		FISH_SAVE((byte) 38, true),

		/**
		 * ワークアウトデータ(QW-5602)
		 */
		EXERCISE_QW5602((byte) 17, true),

		/**
		 * Google Analyticsデータ
		 */
		GOOGLE_ANALYTICS_VER_1((byte) 5, false,
				102),

		/**
		 * Google Analyticsデータ
		 */
		GOOGLE_ANALYTICS_VER_2((byte) 5, false,
				242, 241),

		/**
		 * Google Analyticsデータ
		 */
		GOOGLE_ANALYTICS_VER_3((byte) 5, false,
				272),

		/**
		 * Google Analyticsデータ
		 */
		GOOGLE_ANALYTICS_VER_4((byte) 5, false,
				28),

		/**
		 * Google Analyticsデータ
		 */
		GOOGLE_ANALYTICS_VER_5((byte) 5, false,
				171),

		/**
		 * Google Analyticsデータ
		 */
		GOOGLE_ANALYTICS_VER_6((byte) 5, false,
				241),

		/**
		 * Google Analyticsデータ
		 */
		GOOGLE_ANALYTICS_VER_7((byte) 5, false,
				34),

		/**
		 * Google Analyticsデータ
		 */
		GOOGLE_ANALYTICS_VER_8((byte) 5, false,
				452),

		/**
		 * Google Analyticsデータ
		 */
		GOOGLE_ANALYTICS_VER_9((byte) 5, false,
				172),
		/**
		 * The third argument is a fixed size, which makes a type process its commands locally; the
		 * fourth, used by GOOGLE_ANALYTICS_VER_2, lets a transfer also end at 241 bytes in a
		 * 242-byte buffer.
		 */
		;

		/**
		 * データ識別子<br>
		 */
		private final byte mDrspCategory;

		/**
		 * 送信対象有無<br>
		 */
		private final boolean mSendFirebase;

		/**
		 * データサイズ
		 */
		private final int mDataSize;

		/**
		 * 許可データサイズ
		 */
		private final int mAllowDataSize;

		/**
		 * 既存処理にてデータサイズを指定して転送を行う対象かのフラグ。<br>
		 * 上位2Byteがデータサイズ。(Little Endian) - QW-3475
		 */
		private final boolean mUseDataSizeOnReceiveData;

		/**
		 * コンストラクタ<br>
		 * 
		 * @param aDrspCategory データ識別子
		 * @param aSendFirebase 送信対象有無
		 */
		private DataType(byte aDrspCategory, boolean aSendFirebase) {
			// The defaults are size 0 (the length comes from the watch) and allowed size -1, which
			// no byte count can equal, so only the full buffer length completes a transfer.
			this(aDrspCategory, aSendFirebase, 0);
		}

		/**
		 * コンストラクタ<br>
		 * 
		 * @param aDrspCategory データ識別子
		 * @param aSendFirebase 送信対象有無
		 * @param aDataSize データサイズ
		 */
		private DataType(byte aDrspCategory, boolean aSendFirebase, int aDataSize) {
			this(aDrspCategory, aSendFirebase, aDataSize, -1);
		}

		/**
		 * コンストラクタ<br>
		 * 
		 * @param aDrspCategory データ識別子
		 * @param aSendFirebase 送信対象有無
		 * @param aDataSize データサイズ
		 * @param aAllowDataSize 許可データサイズ
		 */
		private DataType(byte aDrspCategory, boolean aSendFirebase, int aDataSize, int aAllowDataSize) {
			this(aDrspCategory, aSendFirebase, aDataSize, aAllowDataSize, false);
		}

		/**
		 * コンストラクタ<br>
		 * 
		 * @param aDrspCategory データ識別子
		 * @param aSendFirebase 送信対象有無
		 * @param aDataSize データサイズ
		 * @param aAllowDataSize 許可データサイズ
		 * @param aUseDataSizeOnReceiveData 既存処理にてデータサイズを指定して転送を行う対象かのフラグ
		 */
		private DataType(byte aDrspCategory, boolean aSendFirebase, int aDataSize, int aAllowDataSize,
				boolean aUseDataSizeOnReceiveData) {
			mDrspCategory = aDrspCategory;
			mSendFirebase = aSendFirebase;
			mDataSize = aDataSize;
			mAllowDataSize = aAllowDataSize;
			mUseDataSizeOnReceiveData = aUseDataSizeOnReceiveData;
		}

		/**
		 * コンストラクタ<br>
		 *
		 * @param aDrspCategory データ識別子
		 * @param aSendFirebase 送信対象有無
		 * @param aUseDataSizeOnReceiveData 既存処理にてデータサイズを指定して転送を行う対象かのフラグ
		 */
		private DataType(byte aDrspCategory, boolean aSendFirebase, boolean aUseDataSizeOnReceiveData) {
			// Keeps the default size and allowed size and only sets the length-prefix flag.
			this(aDrspCategory, aSendFirebase, 0, -1, aUseDataSizeOnReceiveData);
		}

		/**
		 * 許可されたデータサイズを返す.<br>
		 * 
		 * @return 許可されたデータサイズ
		 */
		public int getAllowDataSize() {
			return mAllowDataSize;
		}

		/**
		 * データ識別子を取得する.<br>
		 * 
		 * @return データ識別子
		 */
		public byte getDataRequestSPCategory() {
			return mDrspCategory;
		}

		/**
		 * データサイズを返す (0以下の場合はリモートのRequest-SPでデータ長を受け取る)<br>
		 * 
		 * @return データサイズ
		 */
		public int getDataSize() {
			return mDataSize;
		}

		/**
		 * 次に受け取るデータタイプを取得する.<br>
		 * 
		 * @return 次に受け取るデータタイプ
		 */
		public DataType getNextReceiveDataType() {
			return null;
		}

		/**
		 * データ転送時のタイムアウト時間を延長するかを返す.<br>
		 * 
		 * @return タイムアウト時間を延長する場合はtrue
		 */
		public boolean isExtendTimeout() {
			return false;
		}

		/**
		 * 送信対象の有無を返す.<br>
		 * 
		 * @return 送信対象の場合はtrue
		 */
		public boolean isSendFirebase() {
			return mSendFirebase;
		}

		/**
		 * 既存処理にてデータサイズを指定して転送を行う対象かのフラグを返す.<br>
		 * @return 既存処理にてデータサイズを指定して転送を行う対象の場合はtrue
		 */
		public boolean isUseDataSizeOnReceiveData() {
			return mUseDataSizeOnReceiveData;
		}

		/**
		 * リモートで対象のRequest-SPの受信が行えるかを返す<br>
		 * 
		 * @return リモートで対象のコマンドの受信が行えるならtrue
		 */
		public boolean isUseRemoteDrsp() {
			// A zero or negative size means the watch supplies the length and commands over
			// Request-SP.
			return mDataSize <= 0;
		}

		/**
		 * リモートのRequest-SPを通知(Notification)で受け取るかを返す (Indicationで受け取る場合はfalse)<br>
		 * 
		 * @return 通知でRequest-SPを受け取るならtrue
		 */
		public boolean isUseRemoteDrspNotification() {
			return true;
		}

		/**
		 * リモートのRequest-SPで対象コマンドを受け取るかを返す.<br>
		 * 
		 * @param aCommand コマンド
		 * @return trueの場合、コマンド書き込み完了時にはコマンド処理を行わない
		 */
		public boolean receiveRemoteDrspIndCommand(byte aCommand) {
			// By default only start command 0 of a Request-SP type is left to the watch; end
			// command 4 and abort command 3 written by this side are processed locally.
			return isUseRemoteDrsp() && aCommand == 0;
		}
	}

	/**
	 * 状態<br>
	 */
	public enum State {
		/**
		 * 待機<br>
		 */
		WAIT,

		/**
		 * データ転送中<br>
		 */
		TRANS,

		/**
		 * 通信終了<br>
		 */
		CLOSED,
	}

	/**
	 * タイムアウト時の動作タイプ<br>
	 */
	public enum TimeOutType {
		/**
		 * 何もしない<br>
		 */
		NONE,

		/**
		 * 転送中断（Abort無線コマンド送信）<br>
		 */
		ABORT,

		/**
		 * 転送終了（End無線コマンド送信）<br>
		 */
		END,
	}

	/**
	 * 状態変更のリスナー<br>
	 */
	public abstract static class OnStateChangedListener {

		/**
		 * アルティチュード受信時の通知.<br>
		 *
		 * @param aWatchDataName 詳細データ名
		 */
		public void onFinishAltitudeDataTrans(String aWatchDataName) {
		}

		/**
		 * ダイブ受信時の通知.<br>
		 *
		 * @param aWatchDataName 詳細データ名
		 */
		public void onFinishDiveDataTrans(String aWatchDataName) {
		}
		
		/**
		 * エクササイズ受信時の通知.<br>
		 *
		 * @param aWatchDataName 詳細データ名
		 */
		public void onFinishExerciseDataTrans(String aWatchDataName) {
		}

		/**
		 * フィッシュ受信時の通知.<br>
		 *
		 * @param aWatchDataName 詳細データ名
		 */
		public void onFinishFishDataTrans(String aWatchDataName) {
		}
		
		/**
		 * Google Analytics受信時の通知.<br>
		 *
		 * @param aData Google Analyticsデータ
		 */
		public void onFinishGoogleAnalyticsDataTrans(WatchGoogleAnalyticsInfo aData) {
		}

		/**
		 * ラップタイム受信時の通知.<br>
		 * 
		 * @param aData ラップタイムデータ
		 * @param aSaveDB データベースに保存されたかのフラグ
		 */
		public void onFinishLaptimeDataTrans(LaptimeInfo aData, boolean aSaveDB) {
		}

		/**
		 * スプリット受信時の通知.<br>
		 *
		 * @param aWatchDataName 詳細データ名
		 */
		public void onFinishSplitDataTrans(String aWatchDataName) {
		}

		/**
		 * 状態変更時の通知.<br>
		 * 
		 * @param aState 新しい状態
		 */
		public void onStateChanged(State aState) {
		}
	}

	/**
	 * WatchFeaturesのリモートサービスのリスナー<br>
	 */
	private final class RemoteWatchFeatureServiceListener extends
			RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
		/**
		 * データの一時保存先<br>
		 */
		private byte[] mData = null;

		/**
		 * データの保存先インデックス<br>
		 */
		private int mDataIndex = 0;

		/**
		 * 転送キャンセル中か<br>
		 */
		private boolean mIsCanceled = false;

		/**
		 * データを追加する<br>
		 * 
		 * @param aData データ
		 */
		private void addData(final byte[] aData) {
			// データの送信開始時点で送信サイズを決定するパターン
			if (mDataType != null && mDataType.isUseDataSizeOnReceiveData()) {
				// Each byte is inverted in place in the caller's array, so 0xEF becomes 0x10, and
				// the buffer and mLastReadData hold the inverted values.
				int length = aData.length;
				// 受信データを反転する
				for (int i = 0; i < length; i++)
					aData[i] = (byte) ~aData[i]; // ^0xFF

				// An empty buffer is the marker set by start command 0. The first chunk's two
				// leading bytes give the length, so 0x10 0x00 means 16 bytes and an 18-byte buffer
				// that keeps the prefix. A chunk shorter than 2 bytes leaves the buffer empty, and
				// later chunks then overflow.
				if (mData != null && mData.length == 0) {
					// データの格納先が未用意の場合は、データ長から格納先を用意する
					if (aData.length < 2) {
						// 不正なデータ長の受信
						Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer Invalid receive data on UseDataSizeOnReceiveData!!! data=" + CasioLibUtil.toHaxString(aData));
					} else {
						int dataLength = (aData[0] & 0xFF) | ((aData[1] & 0xFF) << 8); // Little Endianを想定
						mData = new byte[dataLength + 2]; // 先頭2Byteのデータ長を含めたサイズ
					}
				}
			}

			// Chunks that arrive before any start command are logged and not counted.
			if (mData == null) {
				Log.w(Log.Tag.BLUETOOTH, "Not Start Transaction!!!");
			} else {
				// A chunk that would overflow is dropped but mDataIndex still advances, so the
				// index then exceeds the buffer length, isFinished stays false and command 4 fails
				// the size check.
				if (mDataIndex + aData.length > mData.length) {
					Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer Out of Data!!! " + "Expect data size "
							+ mData.length + ", but it's " + (mDataIndex + aData.length) + ".");
				} else {
					System.arraycopy(aData, 0, mData, mDataIndex, aData.length);
				}

				mDataIndex += aData.length;
			}
		}

		/**
		 * キャンセルかをチェックする<br>
		 * 
		 * @param aValue 対象の値
		 * @return キャンセルの場合はtrue
		 */
		private boolean isCanceled(final byte[] aValue) {
			// The cancel marker is exactly the two bytes 03 00; any other value counts as data.
			return aValue != null && aValue.length == 2 && aValue[0] == 0x03 && aValue[1] == 0x00;
		}

		/**
		 * 追加処理が完了しているかチェックする<br>
		 * 
		 * @return 完了の場合の場合はtrue
		 */
		private boolean isFinished() {
			final DataType dataType = mDataType;
			// Finished when the index reaches the buffer length, or the allowed size for types
			// that set one; GOOGLE_ANALYTICS_VER_2 finishes at 241 or 242 bytes.
			return dataType != null && mData != null && (mData.length == mDataIndex || dataType.getAllowDataSize() == mDataIndex);
		}

		/**
		 * ログを出力する<br>
		 * 
		 * @param data データ
		 */
		private void log(final byte[] data) {
			// Formats each byte as two lowercase hex digits separated by spaces, e.g. "DATA [0a
			// ff]".
			StringBuilder sb = new StringBuilder();
			sb.append("DATA [");

			boolean isFirst = true;
			for (byte temp : data) {
				int value = temp & 0xFF;
				if (!isFirst)
					sb.append(" ");
				if (value < 0x10)
					sb.append(0);
				sb.append(Integer.toHexString(value));
				isFirst = false;
			}
			sb.append("]");
			Log.d(Log.Tag.OTHER, sb.toString());
		}

		@Override
		public void onChangedConvoy(final byte[] aValue) {
			mServiceHandler.post(new Runnable() {
				@Override
				public void run() {
					// Chunks that arrive outside TRANS are ignored.
					if (mState != State.TRANS)
						return;

					if (isCanceled(aValue)) {
						Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer receive canceled. value="
								+ CasioLibUtil.toHaxString(aValue));

						// A cancel from the watch sends at most one abort command per part and
						// none once all data has arrived; the timeout is cancelled in every cancel
						// case.
						if (!isFinished() && !mIsCanceled) {
							mIsCanceled = true;
							requestWriteWFSDataRequestSP((byte) 3);
						}

						cancelTimeoutTask();
					} else if (!mIsCanceled) {
						Log.d(Log.Tag.BLUETOOTH,
								"ConvoyDataReceiveServer add data. size=" + (aValue == null ? 0 : aValue.length));

						addData(aValue);

						final DataType dataType = mDataType;
						if (dataType != null) {
							if (isFinished()) {
								cancelTimeoutTask();

								// Fixed-size types always write end command 4 themselves;
								// Request-SP types do so only when the device type uses all
								// features, and otherwise command 4 is expected through
								// onChangedDataRequestSP.
								if (!dataType.isUseRemoteDrsp() || mDeviceType.isUseAllFeatures()) {
									requestWriteWFSDataRequestSP((byte) 4);
								}
							} else if (dataType.isExtendTimeout()) {
								resetTimeoutTask();
							}
						}
					}
				}
			});
		}

		@Override
		public void onChangedDataRequestSP(final byte aCommands, final byte aCategories, final int aLength, final int aUnit) {

			mServiceHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer onChangedDataRequestSP() commands="
							+ aCommands + ", categories=" + aCategories
							+ ", length=" + aLength + ", unit=" + aUnit);

					final DataType dataType = mDataType;
					// Commands from the watch are accepted only during TRANS and only for
					// Request-SP types.
					if (mState != State.TRANS || dataType == null || !dataType.isUseRemoteDrsp())
						return;

					processDataRequestCommand(aCommands, aLength);
				}
			});
		}

		/**
		 * コマンドからの外部サービス通知時の処理を行う.<br>
		 * 
		 * @param aCommand コマンド
		 * @param aLength 指定されたデータ長（開始コマンドが対象）
		 */
		public void processDataRequestCommand(byte aCommand, int aLength) {
			final DataType dataType = mDataType;
			if (dataType != null) {
				// The start command resets the per-part counters and returns early, so the reset
				// at the end, which serves commands 3 and 4, does not clear the new buffer.
				if (aCommand == 0) {
					mDataIndex = 0;
					mIsCanceled = false;

					// 受信データの先頭2Byteを受信するまでデータ長が不明のため、空の格納先で待つ
					if (dataType.isUseDataSizeOnReceiveData()) {
						mData = new byte[0];
					} else {
						// Takes the larger of the announced length and the allowed size, e.g.
						// max(242, 241) = 242; a zero-length buffer ends the part at once with
						// command 4, which completes it as empty data when processed.
						mData = new byte[Math.max(aLength, dataType.getAllowDataSize())];

						if (mData.length == 0) {
							Log.d(Log.Tag.BLUETOOTH,
									"ConvoyDataReceiveServer end data transfer, because data length is 0.");
							requestWriteWFSDataRequestSP((byte) 4);
						}
					}

					// 送信対象
					if (dataType.isSendFirebase()) {
						// A new result info is created for each part of a reported type and
						// registered with the analytics server for this device; finishDataTrans or
						// notifyOnFinishForFailed closes it.
						mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
						mResultInfo.startWriteAirData(dataType.getDataRequestSPCategory());

						mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mConnectWatchClient.getDevice(), mResultInfo);
					}
					return;
				} else if (aCommand == 4) {
					if (mData == null) {
						Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer No Data!!!");
						failAndChangeState();
					} else if (mData.length != mDataIndex && dataType.getAllowDataSize() != mDataIndex) {
						Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer Data size dose not match!!! "
								+ "Expect data size "
								+ mData.length + ", but it's " + mDataIndex + ".");
						failAndChangeState();
					} else {
						Log.d(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer finish data transfer. size="
								+ mData.length);

						log(mData);
						// finishDataTrans may start the next part; the buffer is still cleared
						// below, because the next part's start command is handled in a later post
						// to mServiceHandler.
						finishDataTrans(mData);
					}
				} else if (aCommand == 3) {
					Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer Abort transaction!!!");

					if (mResultInfo != null) {
						// Marked ABORT here; failAndChangeState then reports the failure, and
						// notifyOnFinishForFailed closes the result info.
						mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
					}

					failAndChangeState();
				} else {
					// Any other command changes nothing.
					return;
				}

				// After an end or abort, the part's buffer, index and cancel flag are discarded.
				mData = null;
				mDataIndex = 0;
				mIsCanceled = false;
			}
		}
	}
}
