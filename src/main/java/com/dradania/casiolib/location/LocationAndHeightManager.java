/*
 * Gets a device location for a watch address, checks it for age, accuracy and the KalmanLatLong
 * estimate, stores the outcome as a LocationResultInfo row and reports it to the requester and to
 * registered listeners. A request starts in requestGetLocation,
 * requestGetLocationFromCriteriaAndGps or requestGetLocationFromGps. Each step asks
 * LocationManager once, through requestLocationUpdates (criteria) or requestLocationUpdatesOnGPS
 * (GPS provider only). A missing or rejected fix leads on to a retry handed to
 * mService.wakeupDozeMode, or to a GPS-only request. Every step appends a code to a shared
 * StringBuilder and its elapsed time to a shared list, so the stored record carries the whole
 * path, e.g. "1B,3A,4A,9A". saveLocationResultInfoAndCallback does the country lookup on a
 * single-thread executor and then posts record creation, the database insert and the callbacks
 * back to mHandler.
 */
package com.dradania.casiolib.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibApplicationApi;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.CountryJudgmentServer.CountryType;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import com.dradania.casiolib.util.OneTimeRunnable;
import com.dradania.geographiclib.GeographicLib;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 位置・高度情報管理クラス
 */
public class LocationAndHeightManager {

    /**
     * 位置・高度情報要求完了通知Listener
     */
    public interface IRequestFinishListener {
        /**
         * 取得要求完了通知
         * 
         * @param aInfo 取得結果情報 (取得できなかった場合：null)
         */
        void onRequestGetLocationFinish(LocationResultInfo aInfo);
    }

    /**
     * 位置・高度情報 位置コールバック
     */
    public interface ILocationCallbackListener {
        
        /**
         * コールバック
         * @param aLocation 位置情報（nullならば結果なし・タイムアウト・エラーの可能性あり）
         * @param aTimeTookMillis 時間(ミリ秒)
         * @param aIsTimeoutError タイムアウトエラーか
         */
        void onLocationCallback(Location aLocation, long aTimeTookMillis, boolean aIsTimeoutError);
    }

    /**
     * 位置・高度情報 取得結果情報
     */
    public static final class LocationResultInfo {

        // ********************************************
        // 定数
        // ********************************************

        /** 保存コマンド受信 */
        public static final int EVENT_RECEIVE_COMMAND_SAVE = 1;

        /** 保存コマンド受信(計算要求) */
        public static final int EVENT_RECEIVE_COMMAND_CALCULATES = 2;

        /** 補正腕時計からの情報を受信 */
        public static final int EVENT_CORRECT_ALTIMETER = 3;

        /** デバッグ用 */
        public static final int EVENT_DEBUG = 4;

        // ********************************************
        // フィールド
        // ********************************************

        /** デバイスアドレス */
        public String mDeviceAddress;

        /** データ取得日時 */
        public Calendar mCalendar = null;

        /** イベント EVENT_* */
        public int mEvent = -1;

        /** 緯度(WGS84系・Degree／失敗時：Double.NaN) */
        public double mLatitude = Double.NaN;

        /** 経度(WGS84系・Degree／失敗時：Double.NaN) */
        public double mLongitude = Double.NaN;

        /** 高度(m／失敗時：Double.NaN) */
        public double mAltitude = Double.NaN;

        /** ジオイド高 */
        public double mGeoidHeight = Double.NaN;

        /** 精度of水平位置(失敗時：Float.NaN) */
        public float mAccuracy = Float.NaN;

        /** 精度of垂直位置(失敗時：Float.NaN) */
        public float mVerticalAccuracy = Float.NaN;

        /** プロバイダー(失敗時：null) */
        public String mProvider = null;

        /** 位置・高度情報の取得要求時間リスト */
        public List<Long> mRequestTimeList = Collections.emptyList();

        /** 取得シーケンス */
        public String mSequencePath = null;

        /** エラーメッセージ (エラーがあった場合のみ) */
        public String mErrorMessage = null;

        /** 送信結果 */
        public int mWatchResult = -1;

        // ********************************************
        // コンストラクタ・生成メソッド
        // ********************************************

        /** データ生成 */
        public static LocationResultInfo create(String aDeviceAddress, int aEvent, Location aLocation, boolean aCorrectGeoid,
                String aSequencePath, List<Long> aRequestTimeList, String aErrorMessage) {
            // Fills a fresh record from aLocation; any field not set below keeps its NaN, null or
            // -1 default, which is how a missing fix shows up in the database and in the export.
            LocationResultInfo result = new LocationResultInfo();
            result.mDeviceAddress = aDeviceAddress;
            // The timestamp comes from TimeCorrectInfo's corrected current time as a UTC calendar,
            // not from the Location's own fix time.
            result.mCalendar = TimeCorrectInfo.getCommonCalendarUTC(TimeCorrectInfo.getInstance().currentTimeMillis());
            result.mEvent = aEvent;
            if (aLocation != null) {
                result.mLatitude = aLocation.getLatitude();
                result.mLongitude = aLocation.getLongitude();
                // Altitude is taken only when hasAltitude holds, so a fix reporting exactly 0.0 m
                // leaves mAltitude as NaN.
                if (hasAltitude(aLocation)) {
                	result.mAltitude  = aLocation.getAltitude();
                	// With geoid correction, the geoid height at this latitude and longitude is
                	// subtracted from the reported altitude: 120 m with a geoid height of 37 m
                	// stores mAltitude 83 and mGeoidHeight 37.
                	if ( aCorrectGeoid ) {
                		File egmFile = CasioLib.getInstance().getConfig().mEgmFile;
                		// Without a configured geoid file the uncorrected altitude is kept and
                		// mGeoidHeight stays NaN.
                		if (egmFile != null) {
                    		result.mGeoidHeight = GeographicLib.getGeoidHeight(egmFile, result.mLatitude, result.mLongitude);
                    		result.mAltitude -= result.mGeoidHeight;
                		} else {
                            Log.d(Tag.OTHER, "geoid data not found");
                		}
                	}
                }
                // Accuracy and provider are set for every non-null location, whether or not it
                // carried an altitude.
                result.mAccuracy = aLocation.getAccuracy();
                // NaN below Android O, or when the fix reports no vertical accuracy or a zero one;
                // see getVerticalAccuracy.
                result.mVerticalAccuracy = getVerticalAccuracy(aLocation);
                result.mProvider = aLocation.getProvider();
            }
            // The request time list is stored by reference, so it holds the elapsed time of every
            // chained attempt added before this point.
            result.mRequestTimeList = aRequestTimeList;
            result.mSequencePath = aSequencePath;
            // A missing location with no message given is recorded as "No Location". A given
            // message is kept even when a location is present, which is how a filter-rejected fix
            // is saved together with its filter code.
            result.mErrorMessage = (aLocation == null && aErrorMessage == null) ? "No Location" : aErrorMessage;
            return result;
        }

        // ********************************************
        // メソッド
        // ********************************************

        @Override
        public String toString() {
            // Log summary covering address, time, event, coordinates, altitude and watch result
            // only; accuracy, provider, sequence path and error are left out.
            StringBuilder sb = new StringBuilder();
            sb.append("LocationResultInfo {");
            sb.append("address=");
            sb.append(mDeviceAddress);
            sb.append(", calendar=");
            sb.append(CasioLibUtil.toString(mCalendar));
            sb.append(", event=");
            sb.append(mEvent);
            sb.append(", lat=");
            sb.append(mLatitude);
            sb.append(", lon=");
            sb.append(mLongitude);
            sb.append(", alt=");
            sb.append(mAltitude);
            sb.append(", watchResult=");
            sb.append(mWatchResult);
            sb.append("}");
            return sb.toString();
        }
    }

    // ********************************************
    // 定数
    // ********************************************

    /**
     * KalmanFilterによって GPS(Location) を整合させるためにはよく移動速度が必要です。
     * 時々登山者は時速をもたずにじっとしているかもしれないので、ノイズのないGPSで平均速度をデフォルト値で設定してください。
     */
    private static final float DEFAULT_SPEED_METERS_PAR_SECOND = 3F;

    /**
     * 整合GPS場所の正確性のしきい値
     * GPSの水平精度が良いと仮定します。よくない場合、地形追跡線で大きな「ノイズ」のような結果が出てきます。
     * しかし、このしきい値を低くすると登録される点も必然的に少なくなります。
     */
    private static final float KALMAN_FILTER_ALLOW_METERS = 60f;

    /**
     * Name of the tab-separated history file that exportHistory writes into the app's external
     * files directory.
     */
    private static final String OUTPUT_HISTORY_FILE_NAME = "location_height_log.txt";

    // ********************************************
    // フィールド
    // ********************************************

    private final GattClientService mService;

    /**
     * Thread on which timeouts fire and on which every result is created, stored and delivered to
     * listeners.
     */
    private final Handler mHandler;

    /**
     * A single worker thread, so result processing, including the country lookup, runs off
     * mHandler and in submission order.
     */
    private final ExecutorService mExecutor;

    /** LocationManager */
    private final LocationManager mLocationManager;

    /** カルマン・フィルター */
    private KalmanLatLong mKalmanLatLong = null;

    /** 現在の速度 (m/sec) */
    private float mCurrentSpeed = 0;

    /** チェック開始時間(ミリ秒) */
    private long mRunStartTimeInMillis = 0;

    /** 位置情報取得完了通知Listener */
    private final CopyOnWriteArrayList<IRequestFinishListener> mLocationResultListeners = new CopyOnWriteArrayList<IRequestFinishListener>();

    /** 要求中のタイムアウトタスクとLocationListener */
    private final Map<Runnable, LocationListener> mActiveRequests = new ConcurrentHashMap<Runnable, LocationListener>();

    // ********************************************
    // コンストラクタ・生成メソッド
    // ********************************************

    public LocationAndHeightManager(GattClientService aService, Handler aHandler) {
        // The constructor only captures collaborators; no location request starts until one of the
        // request methods is called.
        mService = aService;
        mHandler = aHandler;
        mExecutor = Executors.newSingleThreadExecutor();
        mLocationManager = (LocationManager) mService.getSystemService(Context.LOCATION_SERVICE);
    }

    // ********************************************
    // メソッド
    // ********************************************

    /** (設定時間有効なら)LastKnownLocationを対象として取得要求 */
    private void requestGetLocation(final String aDeviceAddress, final int aEvent, final IRequestFinishListener aListener) {
        // Tries the last known location first and asks LocationManager only when that fix is
        // absent or fails checkLocationFilter; a failed fresh request falls through to
        // requestGetLocationOnDoze. The constants are the codes appended to sequencePath at each
        // branch: no last known fix, then a fresh fix that passes the filter, gives "1B,3A,4A,9A".
        final String sequenceA = "1A";
        final String sequenceB = "1B";
        final String sequenceC = ",2A";
        final String sequenceD = ",2B";
        final String sequenceE = ",3A";
        final String sequenceF = ",3B";
        final String sequenceG = ",4A";
        final String sequenceH = ",4B";
        final String sequenceI = ",9A";

        // Both accumulators are passed by reference to every chained step, so later attempts
        // append to the same path and the same time list.
        final StringBuilder sequencePath = new StringBuilder();
        final List<Long> requestTimes = new ArrayList<Long>();

        // The last-known fix goes through the same filter as fresh ones, including the
        // KalmanLatLong check, so this call also advances that shared filter state.
        Location refLocation = getLastKnownLocation();
        // filterチェック結果を反映した最終位置
        final Location location;

        if (refLocation != null) {
            sequencePath.append(sequenceA); //シーケンス Location取得有
            String errorMessage = checkLocationFilter(refLocation, aEvent);
            Log.d(Tag.OTHER, "LocationAndHeightManager#requestGetLocation() checkLocationFilter on lastKnown errorMessage=" + errorMessage);
            if (errorMessage == null) {
                sequencePath.append(sequenceC); //シーケンス filter通過
                // 有効時間内の場合は前回の値をそのまま返す
                location = refLocation;
            } else {
                sequencePath.append(sequenceD); //シーケンス filter失敗
                // 有効時間外の場合は新しく取得している段階なので上書きする
                location = null;
            }
        } else {
            sequencePath.append(sequenceB); //シーケンス Location取得失敗
            location = null;
        }

        // Fresh request path: the result arrives later, either from the listener on the service
        // handler's looper or from the timeout on mHandler.
        if (location == null) {
            // 新しく取得する
        	requestLocationUpdates(new ILocationCallbackListener() {

        		@Override
        		public void onLocationCallback(Location aLocation, long aTimeTookMillis, boolean aIsTimeoutError) {
        			// The elapsed time of this attempt is recorded whether or not it produced a
        			// fix.
        			requestTimes.add(aTimeTookMillis);
        			// 最終位置をfinalローカル参照にコピー
        			final Location savedLocation;
        			String errorMessage = null;

        			if (aLocation != null) {
        				sequencePath.append(sequenceE); //シーケンス Location取得有
        				errorMessage = checkLocationFilter(aLocation, aEvent);
        				Log.d(Tag.OTHER, "LocationAndHeightManager#requestGetLocation() checkLocationFilter on updated errorMessage=" + errorMessage);
        				if (errorMessage == null) {
        					sequencePath.append(sequenceG); //シーケンス filter通過
        					savedLocation = aLocation;
        				} else {
        					sequencePath.append(sequenceH); //シーケンス filter失敗
        					savedLocation = null;
        				}
        			} else {
        				sequencePath.append(sequenceF); //シーケンス Location取得失敗
        				savedLocation = null;
        			}

        			// A missing or rejected fix is not saved here; the accumulated path and times
        			// go to the Doze retry, which saves whatever it receives.
        			if (savedLocation == null) {
        				requestGetLocationOnDoze(aDeviceAddress, aEvent, aListener, sequencePath, requestTimes);
        			} else {
        				sequencePath.append(sequenceI); //シーケンス データ保存
        				saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, savedLocation, sequencePath.toString(), requestTimes, errorMessage, aListener);
        			}
        		}
        	});

        } else {
        	// The last-known path saves without making any request, so requestTimes stays empty
        	// and exports as "-".
        	sequencePath.append(sequenceI); //シーケンス データ保存
            // 取得した値をそのまま返す
            saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, location, sequencePath.toString(), requestTimes, null, aListener);
        }
    }

    /** 条件指定GPSで要求 */
    private void requestGetLocationFromCriteriaAndGps(final String aDeviceAddress, final int aEvent, final IRequestFinishListener aListener) {
        // Asks by criteria first and accepts only a fix that both passes the filter and carries
        // altitude. A fix that fails either test goes to a GPS-only request, while no fix at all
        // goes to the Doze criteria retry. A criteria fix without altitude followed by a passing
        // GPS fix with altitude yields "1A,2Bh,6A,7A,9A".
        final String sequenceA = "1A";
        final String sequenceB = "1B";
        final String sequenceC = ",2A";
        final String sequenceD = ",2B";
        final String sequenceE = ",2Bh";
        final String sequenceF = ",9A";

        final StringBuilder sequencePath = new StringBuilder();
        final List<Long> requestTimes = new ArrayList<Long>();

        requestLocationUpdates(new ILocationCallbackListener() {

            @Override
            public void onLocationCallback(Location aLocation, long aTimeTookMillis, boolean aIsTimeoutError) {
                requestTimes.add(aTimeTookMillis);
                // A null result covers timeout, a disabled provider and missing permission alike;
                // all of them take the Doze retry.
                if (aLocation == null) {
                    //条件指定GPS取得失敗
                    sequencePath.append(sequenceB); //シーケンス
                    requestGetLocationOnDozeFromCriteriaAndGps(aDeviceAddress, aEvent, aListener, sequencePath, requestTimes);
                } else {
                    sequencePath.append(sequenceA); //シーケンス
                    String errorMessage = checkLocationFilter(aLocation, aEvent);
                    Log.d(Tag.OTHER, "LocationAndHeightManager#requestGetLocationFromCriteriaAndGps() checkLocationFilter on updated errorMessage=" + errorMessage);
                    // Altitude is part of acceptance here, unlike in requestGetLocation, so a fix
                    // that passes the filter but has no height is still retried over GPS.
                    if ((errorMessage == null) && (hasAltitude(aLocation))) {
                        // filter通過
                        sequencePath.append(sequenceC); //シーケンス filter通過
                        sequencePath.append(sequenceF); //シーケンス データ保存
                        saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation, sequencePath.toString(), requestTimes, null, aListener);
                    } else {
                        // ",2B" marks a filter failure on a fix that has altitude; ",2Bh" marks a
                        // missing altitude, whether or not the filter also failed.
                        sequencePath.append((hasAltitude(aLocation)) ? sequenceD : sequenceE ); //シーケンス filter失敗 or 高さ未取得
                        // filter失敗時はGPSで取得
                        requestGetLocationOnGpsFromCriteriaAndGps(aDeviceAddress, aEvent, aListener, sequencePath, requestTimes);
                    }
                }
            }
        });
    }

    /** Doze脱出要求を行う */
    private void requestGetLocationOnDoze(
            final String aDeviceAddress,
            final int aEvent,
            final IRequestFinishListener aListener,
            final StringBuilder aSequencePath,
            final List<Long> aRequestTimes) {
        // Last attempt of the requestGetLocation chain: the criteria request runs inside a task
        // given to mService.wakeupDozeMode, and its result is saved whether it passes the filter,
        // fails it or is missing.
        final String sequenceJ = ",6A";
        final String sequenceK = ",7A";
        final String sequenceL = ",6B";
        final String sequenceM = ",7B";
        final String sequenceN = ",8A";
        final OneTimeRunnable task = new OneTimeRunnable() {
            @Override
            public void runTask() {
                requestLocationUpdates(new ILocationCallbackListener() {
                    @Override
                    public void onLocationCallback(Location aLocation, long aTimeTookMillis, boolean aIsTimeoutError) {
                        String errorMessage = null;
                        aRequestTimes.add(aTimeTookMillis);
                        if (aLocation != null) {
                            aSequencePath.append(sequenceJ); //シーケンス 取得結果有
                            errorMessage = checkLocationFilter(aLocation, aEvent);
                            Log.d(Tag.OTHER, "LocationAndHeightManager#requestGetLocationOnDoze() checkLocationFilter on updated errorMessage=" + errorMessage);
                            aSequencePath.append((errorMessage == null) ? sequenceK : sequenceM); //シーケンス filter通過・失敗
                        } else {
                            aSequencePath.append(sequenceL); //シーケンス 取得結果無
                            if (aIsTimeoutError) {
                                // Only a real timeout gets the timeout code. A null from a
                                // disabled provider or from missing permission is saved with no
                                // message and therefore becomes "No Location".
                                errorMessage = getTimeoutErrorMessage();
                            }
                        }
                        // The path ends with ",9A" only for a fix that passed the filter,
                        // otherwise with ",8A"; a rejected fix is still saved with its coordinates
                        // and its filter code.
                        aSequencePath.append(((aLocation != null) && (errorMessage == null)) ? ",9A" : sequenceN); //シーケンス データ保存(有・無)
                        saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation, aSequencePath.toString(), aRequestTimes, errorMessage, aListener);
                    }
                });
            }
        };
        mService.wakeupDozeMode(task);
    }

    /** Doze脱出要求を行う(条件指定GPS) */
    private void requestGetLocationOnDozeFromCriteriaAndGps(
            final String aDeviceAddress,
            final int aEvent,
            final IRequestFinishListener aListener,
            final StringBuilder aSequencePath,
            final List<Long> aRequestTimes) {
        // Doze retry for the criteria-and-GPS chain. A passing fix with altitude is saved; a
        // rejected or height-less fix goes on to requestGetLocationOnGpsFromCriteriaAndGps; no fix
        // ends the chain with a null save.
        final String sequenceJ = ",4A";
        final String sequenceK = ",4B";
        final String sequenceL = ",5A";
        final String sequenceM = ",5B";
        final String sequenceN = ",5Bh";
        final String sequenceP = ",8A";
        final String sequenceQ = ",9A";
        final OneTimeRunnable task = new OneTimeRunnable() {
            @Override
            public void runTask() {
                requestLocationUpdates(new ILocationCallbackListener() {
                    @Override
                    public void onLocationCallback(Location aLocation, long aTimeTookMillis, boolean aIsTimeoutError) {
                        aRequestTimes.add(aTimeTookMillis);

                        String errorMessage = null;
                        if (aLocation != null) {

                            aSequencePath.append(sequenceJ); //シーケンス
                            errorMessage = checkLocationFilter(aLocation, aEvent);
                            Log.d(Tag.OTHER, "LocationAndHeightManager#requestGetLocationOnDozeFromCriteriaAndGps() checkLocationFilter on updated errorMessage=" + errorMessage);
                            if ((errorMessage == null) && (hasAltitude(aLocation))) {
                                aSequencePath.append(sequenceL); //シーケンス
                                aSequencePath.append(sequenceQ); //シーケンス データ保存有
                                saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation, aSequencePath.toString(), aRequestTimes, null, aListener);
                                // The return keeps the GPS fallback below from also running for an
                                // accepted fix.
                                return;
                            } else {
                                aSequencePath.append((hasAltitude(aLocation)) ?  sequenceM : sequenceN); //シーケンス
                            }
                            //filter失敗または高さ未取得時はGPSで取得
                            requestGetLocationOnGpsFromCriteriaAndGps(aDeviceAddress, aEvent, aListener, aSequencePath, aRequestTimes);
                        } else {
                            aSequencePath.append(sequenceK); //シーケンス 取得結果無
                            aSequencePath.append(sequenceP); //シーケンス データ保存無
                            if (aIsTimeoutError) {
                                errorMessage = getTimeoutErrorMessage();
                            }
                            // Passing null keeps any coordinates out of the record; in this case
                            // the path ends in ",4B,8A".
                            saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, null, aSequencePath.toString(), aRequestTimes, errorMessage, aListener);
                        }
                    }
                });
            }
        };
        mService.wakeupDozeMode(task);
    }

    /** GPS直指定要求を行う(Doze時) */
    private void requestGetLocationOnDozeFromGps(
            final String aDeviceAddress,
            final int aEvent,
            final IRequestFinishListener aListener,
            final StringBuilder aSequencePath,
            final List<Long> aRequestTimes) {
        // Doze retry used by requestGetLocationFromGps when its GPS request returns nothing. It
        // has no further fallback and saves whatever arrives, appending "h" when the fix lacks
        // altitude.
        final String sequenceD = ",4A";
        final String sequenceE = ",5A";
        final String sequenceF = ",5B";
        final String sequenceH = ",7A";
        final String sequenceI = ",4B";
        final String sequenceK = ",6A";
        final OneTimeRunnable task = new OneTimeRunnable() {
            @Override
            public void runTask() {
                requestLocationUpdatesOnGPS(new ILocationCallbackListener() {
                    @Override
                    public void onLocationCallback(Location aLocation, long aTimeTookMillis, boolean aIsTimeoutError) {
                        String errorMessage = null;
                        aRequestTimes.add(aTimeTookMillis);
                        if (aLocation != null) {
                            aSequencePath.append(sequenceD); //シーケンス 取得有
                            // 位置・高度情報検証
                            // getLastKnownLocationとここでフィルタは統一する
                            errorMessage = checkLocationFilter(aLocation, aEvent);
                            Log.d(Tag.OTHER, "LocationAndHeightManager#requestGetLocationOnDozeFromGps() checkLocationFilter on updated errorMessage=" + errorMessage);
                            aSequencePath.append((errorMessage == null) ? sequenceE : sequenceF); //シーケンス filter通過・失敗
                            // A missing altitude is only marked in the path; it does not stop a
                            // passing fix from ending in ",7A" and being saved with its
                            // coordinates.
                            if (!hasAltitude(aLocation)) {
                                aSequencePath.append("h"); //シーケンス 高さ未取得
                            }
                        } else {
                            // Timeoutが先にきている場合
                            aSequencePath.append(sequenceI); //シーケンス 取得無
                            if (aIsTimeoutError) {
                                errorMessage = getTimeoutErrorMessage();//シーケンス TimeOut
                            }
                        }
                        // ",7A" needs a fix with no error; a timeout, another missing fix or a
                        // rejected fix ends with ",6A".
                        aSequencePath.append(((aLocation != null) && (errorMessage == null)) ? sequenceH : sequenceK); // シーケンス データ保存(有・無)
                        // 取得結果情報保存 & コールバック
                        saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation, aSequencePath.toString(), aRequestTimes, errorMessage, aListener);
                    }
                });
            }
        };
        mService.wakeupDozeMode(task);
    }

    /** GPS要求を行う（filterNG時） */
    private void requestGetLocationOnGpsFromCriteriaAndGps(final String aDeviceAddress, final int aEvent, final IRequestFinishListener aListener,
            final StringBuilder aSequencePath, final List<Long> aRequestTimes) {
        // GPS-only last step of the criteria chains, reached after a criteria fix failed the
        // filter or lacked altitude. It saves its result in every case, so altitude is no longer
        // required here and is only marked with "h".
        final String sequenceAE = ",6A";
        final String sequenceAF = ",7A";
        final String sequenceAG = ",7B";
        final String sequenceAI = ",9A";
        final String sequenceAJ = ",6B";
        final String sequenceAK = ",8A";
        requestLocationUpdatesOnGPS(new ILocationCallbackListener() {
            @Override
            public void onLocationCallback(Location aLocation, long aTimeTookMillis, boolean aIsTimeoutError) {
                aRequestTimes.add(aTimeTookMillis);
                String errorMessage = null;
                if (aLocation != null) {
                    aSequencePath.append(sequenceAE); //シーケンス
                    errorMessage = checkLocationFilter(aLocation, aEvent);
                    Log.d(Tag.OTHER, "LocationAndHeightManager#requestGetLocationOnGpsFromCriteriaAndGps() checkLocationFilter on updated errorMessage=" + errorMessage);
                    aSequencePath.append((errorMessage == null) ? sequenceAF : sequenceAG); //シーケンス filter通過・失敗
                    if (!hasAltitude(aLocation)) {
                        aSequencePath.append("h"); //シーケンス 高さ未取得
                    }
                } else {
                    // ",6B" is appended when GPS returns nothing; errorMessage is set only if the
                    // attempt ended by timeout.
                    aSequencePath.append(sequenceAJ); //シーケンス
                    // TimeOut
                    if (aIsTimeoutError) {
                        errorMessage = getTimeoutErrorMessage();
                    }
                }
                // A passing GPS fix adds ",6A,7A,9A" to the path; one rejected by the filter adds
                // ",6A,7B,8A".
                aSequencePath.append(((aLocation != null) && (errorMessage == null)) ? sequenceAI : sequenceAK); //シーケンス
                // 取得結果情報保存 & コールバック
                saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation, aSequencePath.toString(), aRequestTimes, errorMessage, aListener);
            }
        });
    }

    /** LocationManager 位置・高度情報要求を行う */
    private void requestLocationUpdates(final ILocationCallbackListener aCallbackListener) {

    	// 取得開始時間を更新
        mRunStartTimeInMillis = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());

        //Permissionチェック
        if (!checkSelfPermission()) {
            // Without fine or coarse location permission the callback runs at once on the calling
            // thread with no location, zero time and no timeout flag, and nothing is registered.
            // Because mRunStartTimeInMillis is a single field that was already overwritten above,
            // any request still in flight now measures its elapsed time from this call.
            Log.d(Tag.OTHER, "LocationAndHeightManager#requestLocationUpdates() permission is denied.");
            aCallbackListener.onLocationCallback(null, 0, false);
            return;
        }

        // The timeout wrapper is created before the listener so the listener can cancel it by
        // identity. Its real task is filled in afterwards, because that task needs the listener in
        // order to unregister it; SetTaskRunnable resolves this mutual reference.
        final SetTaskRunnable timeoutTask = new SetTaskRunnable();
        final LocationListener locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location aLocation) {
            	Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged() provider=" + aLocation.getProvider());
                Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged() hasAltitude=" + aLocation.hasAltitude() + ", altitude=" + aLocation.getAltitude());
            	if ( Build.VERSION_CODES.O <= Build.VERSION.SDK_INT ) {
                    Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged() hasVerticalAccuracy=" + aLocation.hasVerticalAccuracy());
                    Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged() VerticalAccuracy=" + aLocation.getVerticalAccuracyMeters()  );
            	}

                // Cancelling the timeout, dropping the map entry and unregistering before the
                // callback make the first delivered fix end the request, so no further updates
                // reach the chain.
                mHandler.removeCallbacks(timeoutTask);
                mActiveRequests.remove(timeoutTask);
                mLocationManager.removeUpdates(this);
                aCallbackListener.onLocationCallback(aLocation, getTimeFromLastRunStartTime(), false);
            }

            @Override
            public void onStatusChanged(String aProvider, int aStatus, Bundle aExtras) {
                Log.d(Tag.OTHER, "LocationAndHeightManager#onStatusChanged()");
            }

            @Override
            public void onProviderEnabled(String aProvider) {
                Log.d(Tag.OTHER, "LocationAndHeightManager#onProviderEnabled()");
            }

            @Override
            public void onProviderDisabled(String aProvider) {
                Log.d(Tag.OTHER, "LocationAndHeightManager#onProviderDisabled()");

                // A disabled provider ends the request like a missing fix, with a null location,
                // the measured elapsed time and no timeout flag.
                mHandler.removeCallbacks(timeoutTask);
                mActiveRequests.remove(timeoutTask);
                mLocationManager.removeUpdates(this);
                aCallbackListener.onLocationCallback(null, getTimeFromLastRunStartTime(), false);
            }
        };
        // The timeout length comes from preferences; on expiry the configured value itself, not a
        // measured time, is reported as the attempt's duration.
        final long timeout = CasioLibPrefs.getLocationAndHeightTimeout(mService);
        timeoutTask.setTask(new Runnable() {
            @Override
            public void run() {
                Log.d(Tag.OTHER, "LocationAndHeightManager#requestLocationUpdates() timeout.");

                mActiveRequests.remove(timeoutTask);
                mLocationManager.removeUpdates(locationListener);
                aCallbackListener.onLocationCallback(null, timeout, true);
            }
        });
        
        //パラメータ読み込み
        long minimumTime = CasioLibPrefs.getLocationAndHeightMinimumTime(mService);
        int minimumDistance = CasioLibPrefs.getLocationAndHeightMinimumDistance(mService);
        boolean altitudeRequired = CasioLibPrefs.getLocationAndHeightAltitudeRequired(mService);
        boolean costAllowed = CasioLibPrefs.getLocationAndHeightCostAllowed(mService);
        int horizontalAccuracy = CasioLibPrefs.getLocationAndHeightHorizontalAccuracy(mService);
        int powerRequirement = CasioLibPrefs.getLocationAndHeightPowerRequirement(mService);

        Log.d(Tag.OTHER, "LocationAndHeightManager#requestLocationUpdates() minimumTime=" + minimumTime + ", minimumDistance=" + minimumDistance + ", altitudeRequired=" + altitudeRequired
                + ", costAllowed=" + costAllowed + ", horizontalAccuracy=" + horizontalAccuracy + ", powerRequirement=" + powerRequirement + ", timeout=" + timeout);

		// The criteria lets LocationManager choose the provider. Only altitude, cost, horizontal
		// accuracy and power come from preferences; bearing and speed are not requested.
		Criteria criteria = new Criteria();

		criteria.setAltitudeRequired(altitudeRequired);  //高さ
		
		// 方向精度
		criteria.setBearingAccuracy(Criteria.NO_REQUIREMENT /* 0 */);  
		
		//進行方向
		criteria.setBearingRequired(false);  

		//使用料金
		criteria.setCostAllowed(costAllowed);  

		//水平精度
		criteria.setHorizontalAccuracy(horizontalAccuracy);   

		//消費電力
		criteria.setPowerRequirement(powerRequirement);  
		
		// 速度精度
		criteria.setSpeedAccuracy(Criteria.NO_REQUIREMENT);
		
		//速度
		criteria.setSpeedRequired(false);  

        // Registering in mActiveRequests before arming the timeout and requesting updates lets
        // close() find and cancel this request at any point after this line.
        mActiveRequests.put(timeoutTask, locationListener);
        mHandler.postDelayed(timeoutTask, timeout);

        // Updates are delivered on the service handler's looper, which may differ from mHandler,
        // so the listener and the timeout can run on different threads; this is why
        // mActiveRequests is a concurrent map.
        mLocationManager.requestLocationUpdates(minimumTime, minimumDistance, criteria, locationListener,
                mService.getServiceHandler().getLooper());

    }

    /** LocationManager GPS位置・高度情報要求を行う */
    private void requestLocationUpdatesOnGPS(final ILocationCallbackListener aCallbackListener) {
        // 取得開始時間を更新
        mRunStartTimeInMillis = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());

        //Permissionチェック
        if (!checkSelfPermission()) {
            // Same request life cycle as requestLocationUpdates, but bound by name to the GPS
            // provider with no criteria; a permission denial again answers at once with null, zero
            // and no timeout flag.
            Log.d(Tag.OTHER, "LocationAndHeightManager#requestLocationUpdates() permission is denied.");
            aCallbackListener.onLocationCallback(null, 0, false);
            return;
        }
        // Whether GPS is enabled is only logged; ending the request is left to the listener
        // callbacks or to the timeout.
        final boolean isProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        final SetTaskRunnable timeoutTask = new SetTaskRunnable();
        final LocationListener locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location aLocation) {
                Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged() provider=" + aLocation.getProvider());
                Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged() altitude=" + aLocation.getAltitude());
            	if ( Build.VERSION_CODES.O <= Build.VERSION.SDK_INT ) {
                    Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged() hasVerticalAccuracy=" + aLocation.hasVerticalAccuracy());
                    Log.d(Tag.OTHER, "LocationAndHeightManager#onLocationChanged() VerticalAccuracy=" + aLocation.getVerticalAccuracyMeters()  );
            	}

                mHandler.removeCallbacks(timeoutTask);
                mActiveRequests.remove(timeoutTask);
                mLocationManager.removeUpdates(this);
                aCallbackListener.onLocationCallback(aLocation, getTimeFromLastRunStartTime(), false);
            }

            @Override
            public void onStatusChanged(String aProvider, int aStatus, Bundle aExtras) {
                Log.d(Tag.OTHER, "LocationAndHeightManager#onStatusChanged()");
            }

            @Override
            public void onProviderEnabled(String aProvider) {
                Log.d(Tag.OTHER, "LocationAndHeightManager#onProviderEnabled()");
            }

            @Override
            public void onProviderDisabled(String aProvider) {
                Log.d(Tag.OTHER, "LocationAndHeightManager#onProviderDisabled()");

                mHandler.removeCallbacks(timeoutTask);
                mActiveRequests.remove(timeoutTask);
                mLocationManager.removeUpdates(this);
                aCallbackListener.onLocationCallback(null, getTimeFromLastRunStartTime(), false);
            }
        };
        final long timeout = CasioLibPrefs.getLocationAndHeightTimeout(mService);
        timeoutTask.setTask(new Runnable() {
            @Override
            public void run() {
                Log.d(Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS() timeout.");

                mActiveRequests.remove(timeoutTask);
                mLocationManager.removeUpdates(locationListener);
                aCallbackListener.onLocationCallback(null, timeout, true);
            }
        });

        //パラメータ読み込み
        long minimumTime = CasioLibPrefs.getLocationAndHeightMinimumTime(mService);
        int minimumDistance = CasioLibPrefs.getLocationAndHeightMinimumDistance(mService);

        Log.d(Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS() minimumTime=" + minimumTime + ", minimumDistance=" + minimumDistance + ", providerEnabled="
                + isProviderEnabled + ", timeout=" + timeout);

        // The timeout is armed before registration, so the catch below has to cancel it and drop
        // the map entry if registration throws.
        mActiveRequests.put(timeoutTask, locationListener);
        mHandler.postDelayed(timeoutTask, timeout);
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minimumTime, minimumDistance, locationListener, mService.getServiceHandler().getLooper());
        } catch (SecurityException e) {
            // A SecurityException from registration is answered like a permission denial, with
            // zero time and no timeout flag.
            Log.d(Tag.OTHER, "LocationAndHeightManager#requestLocationUpdatesOnGPS() permission is denied.");
            mHandler.removeCallbacks(timeoutTask);
            mActiveRequests.remove(timeoutTask);
            aCallbackListener.onLocationCallback(null, 0, false);
        }

    }

    private boolean checkSelfPermission() {
        // 位置情報取得権限を有するかチェック.
    	int ret;
    	
        // Fine permission is checked first, then coarse; either one returns true.
        ret = ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_FINE_LOCATION);
    	if ( ret == PackageManager.PERMISSION_GRANTED )  
    		return true;

        ret = ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_COARSE_LOCATION);
    	if ( ret == PackageManager.PERMISSION_GRANTED )  
    		return true;
    	
    	return false;
    }

    private Location getLastKnownLocation() {
    	// The last known fix comes from GpsClient with the OTHER use type and may be null when
    	// none is available.
    	Location ret = GpsClient.getLastKnownLocation(mService, GpsClient.UseType.OTHER);

        Log.d(Tag.OTHER, "LocationAndHeightManager#getLastKnownLocation() ret="+ret);

        return ret;
    }

    private long getTimeFromLastRunStartTime() {
        // Milliseconds on the elapsedRealtime clock since the most recent request start; this is
        // the duration reported for fixes and provider-disabled events.
        return TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos()) - mRunStartTimeInMillis;
    }

    /**
     * 取得結果情報をDBへ保存しコールバックを実行する
     * 
     * @param aDeviceAddress
     */
    private void saveLocationResultInfoAndCallback(final String aDeviceAddress, final int aEvent, final Location aLocation, final String aSequencePath,
            final List<Long> aRequestTimes, final String aErrorMessage, final IRequestFinishListener aListener) {
        // The country lookup and any coordinate conversion run on mExecutor. Record creation, the
        // database insert and both kinds of callback are then posted to mHandler, so every
        // listener call from here happens on mHandler's thread.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A record is created unless the event is SAVE, CALCULATES or DEBUG and there is
                // no location. In that case nothing is stored, registered listeners are not told,
                // and aListener gets null. So EVENT_CORRECT_ALTIMETER with no fix still stores a
                // row with NaN coordinates.
                if (((aEvent != LocationResultInfo.EVENT_RECEIVE_COMMAND_SAVE) && (aEvent != LocationResultInfo.EVENT_RECEIVE_COMMAND_CALCULATES)
                        && (aEvent != LocationResultInfo.EVENT_DEBUG)) || (aLocation != null)) {
                    // サーバから緯度経度から国を取得
                    final CountryType countryType = (aLocation == null) ? null : CountryJudgmentServer.getCountryType(mService, aLocation.getLatitude(), aLocation.getLongitude());
                    // 中国の場合、または国を判断できない場合は中国用の位置情報に変更する
                    final Location aLocationPosition = ((countryType == CountryType.CN) || (countryType == CountryType.UNKNOWN))
                            ? CasioLibApplicationApi.getInstance().convertGPSLatLngToChinaLatLng(aLocation) : aLocation;
                    // For a null location countryType is null, which is neither CN nor UNKNOWN, so
                    // null is passed on unchanged. For CN or UNKNOWN the converted location
                    // replaces aLocation before geoid correction and storage.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 位置・高度情報を生成
                            LocationResultInfo locationResultInfo = LocationResultInfo.create(aDeviceAddress, aEvent, aLocationPosition, true, aSequencePath, aRequestTimes, aErrorMessage);

                            // 補正腕時計からの受信で座標保存しない設定の場合は座標を無視する
                            if ((aEvent == LocationResultInfo.EVENT_CORRECT_ALTIMETER)
                                    && !(CasioLib.getInstance().getConfig().mEnableSaveLatLngOnCorrectAltimeter)) {
                                // Only latitude and longitude are cleared; altitude, accuracy and
                                // provider stay in the stored record.
                                locationResultInfo.mLatitude = Double.NaN;
                                locationResultInfo.mLongitude = Double.NaN;
                            }

                            // ロガーに位置情報を保存
                            CasioLib.getInstance().getDBHelper().insertLocationResultInfo(locationResultInfo);

                            // Registered listeners hear of the result after it is stored and
                            // before the requester's own listener does.
                            notifyLocationResultListeners(locationResultInfo);

                            // 取得要求元へコールバック
                            aListener.onRequestGetLocationFinish(locationResultInfo);
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(Tag.OTHER, "LocationAndHeightManager#getAndSaveLocationResultInfo() cannot save");
                            // 取得要求元へコールバック
                            aListener.onRequestGetLocationFinish(null);
                        }
                    });
                }
            }
        });
    }

    /** 高度を取得できているか */
    private static boolean hasAltitude(Location aLocation) {
    	// Treats a reported altitude of exactly 0.0 as missing, so a fix at true sea level counts
    	// as having no height and sends the criteria chains on to GPS.
    	return ( aLocation.hasAltitude() && aLocation.getAltitude() != 0.0 );
    }

    private static float getVerticalAccuracy(Location aLocation) {
    	// Vertical accuracy is read only from Android O on. Earlier versions and a zero value both
    	// give NaN, which checkLocationFilter treats as passing.
    	if ( Build.VERSION_CODES.O <= Build.VERSION.SDK_INT )
    	{
            // Return if the location does not have vertical accuracy.
            // 0の場合もhasVerticalAccuracyがtrueになることがあるため、
            // 最低でも0ではないかをチェックしておく
    		if (aLocation.hasVerticalAccuracy() && ( aLocation.getVerticalAccuracyMeters() != 0 ) )
    			return aLocation.getVerticalAccuracyMeters();
    	}
    	return Float.NaN;
    }

    /**
     * 位置情報チェック
     * 
     * <pre>
     *   - 取得Locationの経過時間(時間フィルタ)
     *   - 水平精度(補正用計測要求(EVENT_CORRECT_ALTIMETER)以外)
     *   - 垂直精度(保存コマンド受信(EVENT_RECEIVE_COMMAND_SAVE, EVENT_RECEIVE_COMMAND_CALCULATES)以外)
     *   - カルマン・フィルター
     * </pre>
     * 
     * @param aLocation 位置情報
     * @param aEvent 通知要求タイプ EVENT_*
     * @return 不適切の場合はエラーメッセージ文字列  適切な場合は null
     */
    private String checkLocationFilter(final Location aLocation, final int aEvent) {

        // 取得した位置・高度情報のフィルタ設定値
        final long timeFilter = CasioLibPrefs.getLocationAndHeightTimeFilter(mService);
        // Checks run in a fixed order and the first failure returns its code: age "(filter14)",
        // horizontal accuracy "(filter15)", vertical accuracy "(filter16)", then KalmanLatLong
        // "(filter17)". A preference value equal to the type's MIN_VALUE switches the matching
        // threshold off.
        final int horizontalAccuracyFilter = CasioLibPrefs.getLocationAndHeightHorizontalAccuracyFilter(mService);
        final int verticalAccuracyFilter = CasioLibPrefs.getLocationAndHeightVerticalAccuracyFilter(mService);
        final boolean useKalmanFilter = CasioLibPrefs.getLocationAndHeightKalmanFilter(mService);

        // 位置情報の経過時間
        long timeFilterElapsedTimeMillis = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos() - aLocation.getElapsedRealtimeNanos());
        // Age is measured on the elapsedRealtime clock from the fix's own timestamp, so a cached
        // last-known fix grows older with time.
        Log.d(Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() timeFilter=" + (timeFilter / 1000f) + ", locationAge=" + (timeFilterElapsedTimeMillis / 1000f)+", aEvent"+aEvent);
        // A 60000 ms filter rejects a fix that is 75000 ms old, and also one exactly 60000 ms old,
        // because the comparison is inclusive.
        if (timeFilter != Long.MIN_VALUE && timeFilter <= timeFilterElapsedTimeMillis) {
            return "(filter14)";
        }

		// Horizontal accuracy is not checked for EVENT_CORRECT_ALTIMETER.
		if (aEvent != LocationResultInfo.EVENT_CORRECT_ALTIMETER)
		{
			 // 水平精度
			 float accuracy = aLocation.getAccuracy();
			 Log.d(Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() horizontalAccuracyFilter=" + horizontalAccuracyFilter + ", accuracy=" + accuracy);
			 // Rejection is inclusive: with a filter of 50, an accuracy of 50.0 m fails and 49.9 m
			 // passes.
			 if (horizontalAccuracyFilter != Integer.MIN_VALUE && horizontalAccuracyFilter <= accuracy) {
			     return "(filter15)";
			 }
		 }

         //垂直精度チェック(保存コマンド受信時以外)
		if (aEvent != LocationResultInfo.EVENT_RECEIVE_COMMAND_SAVE
			&& aEvent != LocationResultInfo.EVENT_RECEIVE_COMMAND_CALCULATES)
		{
			// 垂直精度が取得できていない場合はNaN
			float verticalAccuracy = getVerticalAccuracy( aLocation); 
			Log.d(Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() verticalAccuracyFilter=" + verticalAccuracyFilter + ", verticalAccuracy=" + verticalAccuracy);
			// Vertical accuracy is not checked for the two save commands or when it is NaN, so on
			// devices below Android O this check never fails.
			if (verticalAccuracyFilter != Integer.MIN_VALUE && !Float.isNaN(verticalAccuracy) && verticalAccuracyFilter <= verticalAccuracy) {
				return "(filter16)";
			}
		}

        // カルマン・フィルター
        boolean passKalmanFilter = checkKalmanFilter(aLocation);
        // checkKalmanFilter runs before the setting is consulted, so every fix that reaches it
        // updates the KalmanLatLong state, and an accepted one also mCurrentSpeed, even when the
        // Kalman setting is off.
        Log.d(Tag.OTHER, "LocationAndHeightManager#checkLocationFilter() kalmanFilter=" + useKalmanFilter + ", passKalmanFilter=" + passKalmanFilter);
        if ((useKalmanFilter) && (!passKalmanFilter)) {
            return "(filter17)";
        }
        return null;
    }

    /**
     * KalmanLatLongは、Process（）が呼び出される瞬間とデータを取り込んだ時間の間の経過時間を知る必要があります。
     * 経過時間は単純にElapsedRealTime（）の違いによって計算されます。
     * 
     * @param aLocation
     *            Location object
     * @return true - GPS座標を採用; false - GPS座標を拒否.
     */
    private boolean checkKalmanFilter(Location aLocation) {
        // KalmanLatLong is created lazily with the default speed and then shared by every request
        // until it is replaced after repeated rejections.
        if (mKalmanLatLong == null) {
            mKalmanLatLong = new KalmanLatLong(DEFAULT_SPEED_METERS_PAR_SECOND);
        }

        // GPSの誤った場所のフィルタリングを行います。
        long currentTimeStamp = TimeUnit.NANOSECONDS.toMillis(aLocation.getElapsedRealtimeNanos());
        // The time given to the filter is the fix's timestamp minus mRunStartTimeInMillis, the
        // start of the most recent update request, so it can be negative for a last-known fix
        // taken before that request.
        long elapsedTime = currentTimeStamp - mRunStartTimeInMillis;
        // The Q value uses the speed of the last accepted fix, or 3 m/s when that speed is 0, as
        // it is before any fix has been accepted.
        float Qvalue = mCurrentSpeed == 0 ? DEFAULT_SPEED_METERS_PAR_SECOND : mCurrentSpeed;

        // The fix is processed before the distance check, so a rejected fix also moves the
        // estimate.
        mKalmanLatLong.Process(aLocation.getLatitude(), aLocation.getLongitude(), aLocation.getAccuracy(), elapsedTime, Qvalue);
        double predictLatitude = mKalmanLatLong.get_lat();
        double predictLongitude = mKalmanLatLong.get_lng();
        Location predictedLocation = new Location("");// Provider名なしで初期化。ここで設定するのは緯度経度のみ。
        // predictedLocationに予測した緯度と経度を設定します
        predictedLocation.setLatitude(predictLatitude);
        predictedLocation.setLongitude(predictLongitude);
        // Distance in metres between the filter's estimate and the reported fix; this alone
        // decides acceptance.
        float predictDistance = predictedLocation.distanceTo(aLocation); // PredictedLocation and Location

        Log.d(Tag.OTHER, "LocationAndHeightManager#checkKalmanFilter() predictedLocation=" + predictedLocation);
        Log.d(Tag.OTHER, "LocationAndHeightManager#checkKalmanFilter() locationTime=" + (currentTimeStamp / 1000f) + ", elapsedTime=" + (elapsedTime / 1000f)
                + ", Qvalue=" + Qvalue + ", delta=" + predictDistance);

        // An estimate 75 m from the fix exceeds the 60 m allowance and is rejected; exactly 60 m
        // is accepted.
        if (predictDistance > KALMAN_FILTER_ALLOW_METERS) {
            // 悪いGPSを検出するKalman Filter、この「悪い」GPSの値をログルートから外す必要があるかもしれない。
            Log.d(Tag.OTHER, "Kalman Filter detects mal GPS, we should probably remove this from track");
            mKalmanLatLong.consecutiveRejectCount += 1;
            // The fourth consecutive rejection replaces the filter with a new instance, so the
            // next fix is judged from a fresh start; the current fix is still rejected.
            if (mKalmanLatLong.consecutiveRejectCount > 3) {
                // 連続して拒否した場合はカルマン・フィルターをリセットする
                mKalmanLatLong = new KalmanLatLong(DEFAULT_SPEED_METERS_PAR_SECOND);
            }
            return false;
        } else {
            // Any accepted fix resets the rejection streak.
            mKalmanLatLong.consecutiveRejectCount = 0;
        }

        // Location quality is good enough, we continue;
        Log.d(Tag.OTHER, "Location quality is good enough.");
        // An accepted fix sets the speed used for the next Q value; a fix without a speed reports
        // 0, which falls back to the default next time.
        mCurrentSpeed = aLocation.getSpeed();
        return true;
    }

    /** タイムアウトエラーメッセージを取得 */
    private static String getTimeoutErrorMessage() {
        // Code stored as the error message when an attempt ended by timeout.
        return "(filter18)";
    }

    // ********************************************
    // 内部クラス
    // ********************************************

    private static final class SetTaskRunnable implements Runnable {

        /**
         * Set through setTask after construction; run() must not be reached before setTask, and
         * both request methods set it before posting the timeout.
         */
        private Runnable mTask;

        public void setTask(Runnable aTask) {
            mTask = aTask;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Delegates, so the same wrapper instance stays the key for removeCallbacks and for
            // mActiveRequests.
            mTask.run();
        }
    }

    // ********************************************
    // メソッド
    // ********************************************

    /** 終了処理 */
    public void close() {
        // Location requests still in progress are removed, then the executor is stopped.
        for (Map.Entry<Runnable, LocationListener> entry : mActiveRequests.entrySet()) {
            // Only requests still tracked are cancelled; completed and timed-out requests have
            // already removed their own entries.
            mHandler.removeCallbacks(entry.getKey());
            mLocationManager.removeUpdates(entry.getValue());
        }
        mActiveRequests.clear();
        // An ExecutorService rejects tasks submitted after shutdown, so close belongs after the
        // last request has finished; tasks already queued still run.
        mExecutor.shutdown();
    }

    /** GPSによる位置・高度情報要求を行う */
    public void requestGetLocationFromGps(final String aDeviceAddress, final int aEvent, final IRequestFinishListener aListener) {

        // Public GPS-only request. A fix is saved at once whether or not it passes the filter,
        // with the filter code as its error, while no fix hands over to
        // requestGetLocationOnDozeFromGps. A fix that fails the filter and has no altitude is
        // saved with the path "1A,2Bh,6A".
        final String sequenceA = "1A";
        final String sequenceB = "1B";
        final String sequenceC = ",2A";
        final String sequenceD = ",2B";
        final String sequenceE = "h";
        final String sequenceF = ",7A"; //取得成功、データ保存
        final String sequenceG = ",6A"; //filter失敗、データ保存

        final StringBuilder sequencePath = new StringBuilder();
        final List<Long> requestTimes = new ArrayList<Long>();
        requestLocationUpdatesOnGPS(new ILocationCallbackListener() {

            @Override
            public void onLocationCallback(Location aLocation, long aTimeTookMillis, boolean aIsTimeoutError) {
                requestTimes.add(aTimeTookMillis);
                // No fix here means timeout, a disabled provider or missing permission; each gets
                // the Doze GPS retry with the same path and time list.
                if (aLocation == null) {
                    sequencePath.append(sequenceB); //取得なし
                    requestGetLocationOnDozeFromGps(aDeviceAddress, aEvent, aListener, sequencePath, requestTimes);
                } else {
                    sequencePath.append(sequenceA); //取得有
                    String errorMessage = checkLocationFilter(aLocation, aEvent);
                    Log.d(Tag.OTHER, "LocationAndHeightManager#requestGetLocationFromGps() checkLocationFilter on updated errorMessage=" + errorMessage);

                    if (errorMessage == null) {
                        // filter通過
                        sequencePath.append(sequenceC); //シーケンス
                        if ( !hasAltitude(aLocation) ) {
                           sequencePath.append(sequenceE); //高さ未取得
                        }
                        sequencePath.append(sequenceF); //データ保存
                    } else {
                        // filter失敗
                        sequencePath.append(sequenceD); //シーケンス
                        if (!hasAltitude(aLocation)) {
                            sequencePath.append(sequenceE); //高さ未取得
                        }
                        sequencePath.append(sequenceG); //失敗
                    }
                    // errorMessage is null for a passing fix, so that record has no error text.
                    saveLocationResultInfoAndCallback(aDeviceAddress, aEvent, aLocation, sequencePath.toString(), requestTimes, errorMessage, aListener);
                }
            }
        });
    }

    /**
     * 取得結果情報リストのエクスポートを行う
     * 
     * <pre>
     * デバイスアドレスを指定して、
     * 該当する取得結果情報の履歴を取得結果情報リストに対して取得する。
     * 取得結果情報リストからエクスポート対象のCSVファイルを作成する
     * </pre>
     * 
     * @param deviceAddress デバイスアドレス
     */
    public void exportHistory(String deviceAddress) {
        // Reads every stored result for the address, reverses the list order and writes one
        // tab-separated row per record, with eleven columns running from time to error message.
        List<LocationResultInfo> locationResultInfoList = CasioLib.getInstance().getDBHelper().getLocationResultInfoList(deviceAddress);

        // 登録したものを逆順で見られるようにソートしなおす
        Collections.reverse(locationResultInfoList);

        // Placeholder written for NaN numbers, a missing provider and a missing error message.
        String errorMessageDefault = "---";
        List<List<String>> csvData = new ArrayList<List<String>>();
        for (LocationResultInfo info : locationResultInfoList) {
            List<String> rowData = new ArrayList<String>();
            rowData.add(CasioLibUtil.toString(info.mCalendar));
            rowData.add(String.valueOf(info.mEvent));
            rowData.add(Double.isNaN(info.mLatitude) ? errorMessageDefault : String.valueOf(info.mLatitude));
            rowData.add(Double.isNaN(info.mLongitude) ? errorMessageDefault : String.valueOf(info.mLongitude));
            rowData.add(Double.isNaN(info.mAltitude) ? errorMessageDefault : String.valueOf(info.mAltitude));
            rowData.add(Float.isNaN(info.mAccuracy) ? errorMessageDefault : String.valueOf(info.mAccuracy));
            rowData.add(Float.isNaN(info.mVerticalAccuracy) ? errorMessageDefault : String.valueOf(info.mVerticalAccuracy));
            rowData.add(info.mProvider == null ? errorMessageDefault : info.mProvider);
            rowData.add(toStringFromRequestTime(info.mRequestTimeList));
            rowData.add(info.mSequencePath);
            rowData.add(info.mErrorMessage != null ? info.mErrorMessage : errorMessageDefault);
            csvData.add(rowData);
        }

        Log.d(Tag.OTHER, "LocationAndHeightManager aContext.getExternalFilesDir(null) " + mService.getExternalFilesDir(null));
        File outputFile = new File(mService.getExternalFilesDir(null), OUTPUT_HISTORY_FILE_NAME);
        // The separator passed is a tab; the success flag is only logged and not returned to the
        // caller.
        boolean result = CasioLibUtil.outputCsvFile(mService, outputFile, csvData, "\t");
        Log.d(Tag.FILE, "LocationAndHeightManager#exportHistory() file=" + outputFile + ", success=" + result);
    }

    /**
     * 取得要求時間を文字列で取得する
     * 
     * @param requestTimeList 取得要求時間リスト
     * @return 文字列
     */
    private static final String toStringFromRequestTime(List<Long> requestTimeList) {
        // Joins the durations as seconds with "+", so [1500, 32000] becomes "1.5s+32.0s"; an empty
        // list becomes "-".
        StringBuilder sb = new StringBuilder();
        for (long requestTime : requestTimeList) {
            if (sb.length() != 0) {
                sb.append("+");
            }
            sb.append(requestTime / 1000F);
            sb.append("s");
        }
        return (sb.length() == 0) ? "-" : sb.toString();
    }

    /**
     * A listener registered here receives every stored result, in addition to the per-request
     * listener.
     */
    public void addLocationResultListener(IRequestFinishListener listener) {
        mLocationResultListeners.add(listener);
    }

    public void removeLocationResultListener(IRequestFinishListener listener) {
        mLocationResultListeners.remove(listener);
    }

    private void notifyLocationResultListeners(LocationResultInfo result) {
        // Iterating a CopyOnWriteArrayList works on a snapshot, so listeners may add or remove
        // themselves during notification.
        for (IRequestFinishListener listener : mLocationResultListeners) {
            listener.onRequestGetLocationFinish(result);
        }
    }
}
