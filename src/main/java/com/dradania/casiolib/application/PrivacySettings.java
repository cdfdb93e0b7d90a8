/*
 * Stores the user's privacy choices in preferences. When the mandatory setting is turned off, it
 * first erases remote and then local data. Deletion runs as asynchronous chains over the paired
 * watch history: one AWS personal-info deletion per eligible watch, then one Firebase watch-ID
 * deletion per watch, then a wipe of the database, preferences and upload files. Each chain walks
 * a shared iterator one element per callback and stops at the first failure, reporting false. The
 * settings are saved only when the whole sequence succeeds. The AWS and Firebase send checks both
 * read the mandatory flag, which defaults to false when it was never stored.
 */
package com.dradania.casiolib.application;

import android.content.Context;

import com.dradania.casiolib.airdata.FileUploader;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.firebase.Firebase;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.IOnResultCallback;
import com.dradania.casiolib.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * プライバシー設定
 */
public class PrivacySettings {

    /**
     * コンストラクタ
     */
    private PrivacySettings() {
        // なにもしない.
    }

    /**
     * AWS サーバ上のユーザー解析に送信したデータの削除リクエストを送信する
     *
     * @param aService     サービス
     * @param aWatchIter   対象の端末リストのイテレータ
     * @param aOnResultCallback 結果通知
     */
    private static void deleteAWSServerData(final GattClientService aService, final Iterator<WatchInfo> aWatchIter, final IOnResultCallback aOnResultCallback) {
        // The method recurses once per iterator element and advances only after the previous
        // request's callback reports success, so requests run strictly one at a time. Once the
        // iterator is exhausted, including when it was empty from the start, the final callback
        // receives true.
        if (aWatchIter.hasNext()) {
            final WatchInfo watchInfo = aWatchIter.next();
            final String moduleId = watchInfo.getModuleId();
            final CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
            // Entries with no module ID or device type, or whose device type does not opt into AWS
            // analytics, are skipped without a request and do not count as a failure.
            if (moduleId != null && deviceType != null && deviceType.isSendAnalyticsForAWS()) {
                aService.getWatchSerialGetter().requestDeletePersonalInfo(moduleId, new IOnResultCallback() {
                    @Override
                    public void onResult(boolean aSuccess) {
                        Log.d(Log.Tag.OTHER, "deleteAWSServerData() device=" + watchInfo.getDevice()
                                + ", result=" + aSuccess);
                        if (aSuccess) {
                            deleteAWSServerData(aService, aWatchIter, aOnResultCallback);
                        } else {
                            // A single failed request ends the chain, and the remaining watches
                            // get no request.
                            aOnResultCallback.onResult(false);
                        }
                    }
                });
            } else {
                Log.d(Log.Tag.OTHER, "deleteAWSServerData() not target device. device=" + watchInfo.getDevice() + ", deviceType=" + deviceType);
                // Skipping recurses synchronously, so a long run of non-target entries deepens the
                // call stack before any request is sent.
                deleteAWSServerData(aService, aWatchIter, aOnResultCallback);
            }
        } else {
            aOnResultCallback.onResult(true);
        }
    }

    /**
     * Firebase サーバ上のデータの削除リクエストを送信する
     *
     * @param aFirebase    Firebase インスタンス
     * @param aWatchIter   対象の端末リストのイテレータ
     * @param aOnResultCallback 結果通知
     */
    private static void deleteFirebaseServerData(final Firebase aFirebase, final Iterator<WatchInfo> aWatchIter, final IOnResultCallback aOnResultCallback) {
        // This is the same one-at-a-time chain as the AWS deletion but with no device filter.
        // Every remaining entry gets a request keyed by its log-collection watch ID.
        if (aWatchIter.hasNext()) {
            final WatchInfo watchInfo = aWatchIter.next();
            aFirebase.requestDeleteWatchidData(watchInfo.getWatchIdForCollectLog(), new IOnResultCallback() {
                @Override
                public void onResult(boolean aSuccess) {
                    Log.d(Log.Tag.OTHER, "deleteFirebaseServerData() device=" + watchInfo.getDevice() + ", result=" + aSuccess);
                    if (aSuccess) {
                        deleteFirebaseServerData(aFirebase, aWatchIter, aOnResultCallback);
                    } else {
                        aOnResultCallback.onResult(false);
                    }
                }
            });
        } else {
            aOnResultCallback.onResult(true);
        }
    }
    /**
     * ライブラリの保持する全てのデータを削除する
     *
     * @param aContext コンテキスト
     */
    private static void deleteLibraryAllData(final Context aContext) {
        // Clears the database, then preferences, then files held for upload. setSettings calls
        // this only after both server deletion passes report success.
        CasioLib.getInstance().deleteDBData();
        CasioLibPrefs.deleteAllData(aContext);
        FileUploader.deleteAllData(aContext);
    }

    /**
     * サーバデータ消去リクエストを送信する.
     *
     * @param aService 通信用サービス.
     * @param aOnResultCallback 結果通知.
     */
    private static void deleteRequestForServerData(final GattClientService aService, final IOnResultCallback aOnResultCallback) {
        final CasioLib casioLib = CasioLib.getInstance();
        // The paired watch history drives both deletion passes, and each pass takes its own fresh
        // iterator from this same list.
        final List<WatchInfo> watchInfoList = casioLib.getDBHelper().getPairedWatchHistoryInfoList();
        Log.d(Log.Tag.OTHER, "deleteRequestForServerData() size=" + watchInfoList.size());
        // A network check is needed only when there is something to delete. With an empty history
        // both passes complete at once with true, even when offline.
        if (!watchInfoList.isEmpty() && !CasioLibUtil.isEnableNetwork(aService)) {
            aOnResultCallback.onResult(false);
            return;
        }
        deleteAWSServerData(aService, watchInfoList.iterator(), new IOnResultCallback() {
            @Override
            public void onResult(boolean aSuccess) {
                if (aSuccess) {
                    final Firebase firebase = casioLib.getFirebase();
                    // Without a Firebase instance the Firebase pass is skipped and the overall
                    // result is still success.
                    if (firebase != null) {
                        deleteFirebaseServerData(firebase, watchInfoList.iterator(), aOnResultCallback);
                    } else {
                        Log.d(Log.Tag.OTHER, "deleteRequestForServerData() firebase is null.");
                        aOnResultCallback.onResult(true);
                    }
                } else {
                    aOnResultCallback.onResult(false);
                }
            }
        });
    }

    /**
     * 設定完了
     *
     * @param aContext コンテキスト
     * @param aSettings 設定内容
     * @param aOnResultCallback コールバック
     * @param aSuccess true:成功
     */
    private static void finishSettings(final Context aContext,final Settings aSettings, final IOnResultCallback aOnResultCallback, boolean aSuccess) {
        // Preferences are written only on success, so after a failure the stored values stay
        // unchanged, but the callback still receives the result. The answered flag is written from
        // mMandatory rather than mIsAnswered, so saving with mMandatory false stores false there.
        Log.d(Log.Tag.OTHER, "PrivacySettings finishSetting() settings=" + aSettings + ", aSuccess=" + aSuccess);
        if (aSuccess) {
            CasioLibPrefs.setPrivacySettingAnswered(aContext, aSettings.mMandatory);
            CasioLibPrefs.setEnablePrivacySettingMandatory(aContext, aSettings.mMandatory);
            CasioLibPrefs.setEnablePrivacySettingOptionGoogleAnalytics(aContext, aSettings.mOptionGoogleAnalytics);
            CasioLibPrefs.setEnablePrivacySettingOptionAdobeAnalytics(aContext, aSettings.mOptionAdobeAnalytics);
        }
        aOnResultCallback.onResult(aSuccess);
    }

    /**
     * プライバシー設定の値を取得する.
     *
     * @param aContext Context オブジェクト
     * @return プライバシー設定の値
     */
    public static Settings getSettings(final Context aContext) {
        // Each flag defaults to false when it has never been stored. mIsAnswered is filled only
        // here, because setSettings never reads it.
        Settings settings  = new Settings();
        settings.mIsAnswered = CasioLibPrefs.isPrivacySettingAnswered(aContext);
        settings.mMandatory = isEnableMandatorySettings(aContext);
        settings.mOptionGoogleAnalytics = isEnableOptionGoogleAnalyticsSettings(aContext);
        settings.mOptionAdobeAnalytics = isEnableOptionAdobeAnalyticsSettings(aContext);
        return settings;
    }

    /**
     * プライバシー設定の必須（AWSへのデータ送信）設定が有効かを取得.
     *
     * @param aContext Context オブジェクト
     * @return true:有効 / false:無効
     */
    private static boolean isEnableMandatorySettings(final Context aContext){
        return CasioLibPrefs.isEnablePrivacySettingMandatory(aContext, false);
    }

    /**
     * プライバシー設定の Adobe 解析オプション設定が有効かを取得.
     *
     * @param aContext Context オブジェクト
     * @return true:有効 / false:無効
     */
    private static boolean isEnableOptionAdobeAnalyticsSettings(final Context aContext){
        return CasioLibPrefs.isEnablePrivacySettingOptionAdobeAnalytics(aContext, false);
    }

    /**
     * プライバシー設定の Google アナリティクス解析オプション設定が有効かを取得.
     *
     * @param aContext Context オブジェクト
     * @return true:有効 / false:無効
     */
    private static boolean isEnableOptionGoogleAnalyticsSettings(final Context aContext) {
        return CasioLibPrefs.isEnablePrivacySettingOptionGoogleAnalytics(aContext, false);
    }

    /**
     * プライバシー設定でAWS サーバへのユーザー解析データ送信が有効かを取得する.
     *
     * @param aContext Context
     * @return true 送信可能
     */
    public static boolean isEnableSendAWSAnalytics(final Context aContext) {
        return isEnableMandatorySettings(aContext);
    }

    /**
     * プライバシー設定で Firebase サーバへのユーザー解析データ送信が有効かを取得する.
     *
     * @param aContext Context
     * @return true 送信可能
     */
    public static boolean isEnableSendFirebase(final Context aContext) {
        return isEnableMandatorySettings(aContext);
    }

    /**
     * プライバシー設定で Google アナリティクスサーバへのユーザー解析データ送信が有効かを取得する.
     *
     * @param aContext Context
     * @return true 送信可能
     */
    public static boolean isEnableSendGoogleAnalytics(final Context aContext) {
        return isEnableOptionGoogleAnalyticsSettings(aContext);
    }

    /**
     * プライバシー設定に値をセットする.
     *
     * @param aService 通信用サービス
     * @param aSettings プライバシー設定の値
     * @param aOnResultCallback コールバック
     */
    public static void setSettings(final GattClientService aService, final Settings aSettings, final IOnResultCallback aOnResultCallback) {
        Log.d(Log.Tag.OTHER, "PrivacySettings setSettings() settings=" + aSettings);
        // Turning the mandatory setting off starts the server and local deletion chain; the new
        // settings are saved only if that chain succeeds.
        if (aSettings.mMandatory == false) {
            deleteRequestForServerData(aService, new IOnResultCallback() {
                @Override
                public void onResult(boolean aSuccess) {
                    if (aSuccess) {
                        // The service is passed where a Context is expected, which compiles only
                        // because GattClientService is a Context subtype.
                        deleteLibraryAllData(aService);
                    }
                    finishSettings(aService, aSettings, aOnResultCallback, aSuccess);
                }
            });
        } else {
            final Firebase firebase = CasioLib.getInstance().getFirebase();
            if (firebase != null) {
                // Firebase analytics collection is switched to follow the Google Analytics option
                // only on this branch; the Adobe option is just stored.
                firebase.setAnalyticsCollectionEnabled(aSettings.mOptionGoogleAnalytics);
            }
            finishSettings(aService, aSettings, aOnResultCallback, true);
        }
    }

    /**
     * プライバシー設定値.
     *
     */
    public static class Settings {
        /**
         * These are plain mutable flags with no validation. toString leaves out mIsAnswered.
         */
        public boolean  mIsAnswered;
        public boolean  mMandatory;
        public boolean  mOptionGoogleAnalytics;
        public boolean  mOptionAdobeAnalytics;

        @Override
        public String toString() {
            return "{Mandatory=" + mMandatory + ", GoogleAnalytics=" + mOptionGoogleAnalytics + ", AdobeAnalytics=" + mOptionAdobeAnalytics + "}";
        }
    }
}
