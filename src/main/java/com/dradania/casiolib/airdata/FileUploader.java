/*
 * Brings the app's air data up to date from the air data server on one background thread and
 * reports the result on the main thread. For each kind it downloads the server's version file into
 * a temporary folder in the cache and compares it with the higher of the preset and the earlier
 * download. Only when the server is newer are the setting and data files fetched, and DST rule
 * sets must pass their checks before anything is installed. Downloaded files are copied into place
 * with the version file last. The temporary folder is then removed, and the air data is reloaded
 * when DST rules or leap seconds changed.
 */
package com.dradania.casiolib.airdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dradania.casiolib.airdata.dstinfo.DstRamadan;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Brings the air data of the app up to date from the air data server (S3).
 * <p>
 * For each kind of air data it downloads the version file and compares it with the version the
 * app holds (the newer of the preset in the assets and an earlier download). Only when the server
 * is newer are the other files of that kind downloaded, into a temporary folder first; DST rule
 * and Ramadan files are checked there, and only complete, valid sets replace the files the app
 * reads, version file last. A failed download or check leaves the old data as it was.
 */
public final class FileUploader {

    /**
     * Result of a server check.
     */
    public enum Result {
        /** Newer data was downloaded. */
        SUCCESS_UPDATE,
        /** The server had nothing newer. */
        SUCCESS_NO_UPDATE,
        /** A file could not be downloaded. */
        FAILED_DOWNLOAD,
        /** A downloaded file failed its check. */
        FAILED_INVALID_DATA,
    }

    /**
     * Listener of the end of a server check.
     */
    public interface IOnFileUploadedListener {
        /**
         * Called on the main thread when the check has ended.
         *
         * @param result result
         * @param dstUpdated {@code true} if the DST data was updated
         */
        void onFileUploaded(Result result, boolean dstUpdated);
    }

    /** Longest wait for one download, in seconds. */
    private static final long DOWNLOAD_TIMEOUT_SECONDS = 60;

    /** Name of the temporary folder in the cache folder. */
    private static final String TEMP_FOLDER_NAME = "airdata-download";

    /** Keys of the setting files that name data files. */
    private static final String[] DATA_FILE_KEYS = {"file", "file_area0", "file_area1"};

    /** Runs one check at a time. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Constructor.
     */
    private FileUploader() {
    }

    /**
     * Checks the server for newer air data of the given kinds, in the background.
     *
     * @param context the context
     * @param types kinds of air data
     * @param listener called on the main thread at the end
     */
    public static void uploadAsync(Context context, final EnumSet<AirData.Type> types, final IOnFileUploadedListener listener) {
        // The task keeps the application context, so it holds no reference to the caller's
        // context, which may be an activity, while it runs.
        final Context appContext = context.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        // The executor has a single thread, so a second call waits until the running check has
        // ended, and two checks never write the same files at once.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Each check gets a new Update, so its result starts as SUCCESS_NO_UPDATE with
                // mDstUpdated false, and nothing carries over from an earlier check.
                final Update update = new Update(appContext);
                update.run(types);
                Log.d(Log.Tag.OTHER, "[UPLD] result=" + update.mResult + ", dstUpdated=" + update.mDstUpdated);
                // Posting to the main looper's handler is what makes the listener run on the main
                // thread. The fields are read after run() has returned, so they hold the final
                // result.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFileUploaded(update.mResult, update.mDstUpdated);
                    }
                });
            }
        });
    }

    /**
     * Deletes every downloaded air data file; the app falls back to the presets.
     *
     * @param context the context
     */
    public static void deleteAllData(Context context) {
        // With the download folder gone, AirDataVersion finds no downloaded version file and uses
        // the preset, because its usePreset is true whenever the download is null.
        deleteRecursive(AirDataConfig.getLocalDir(context, false));
        deleteRecursive(new File(context.getCacheDir(), TEMP_FOLDER_NAME));
    }

    /**
     * Deletes depth first, children before their folder, because a folder can only be deleted once
     * it is empty. listFiles gives null for a plain file or a missing path, so the loop is skipped
     * and only the delete below runs.
     */
    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // The exists check keeps a path that was already missing from being logged as a failed
        // delete.
        if (file.exists() && !file.delete()) {
            Log.w(Log.Tag.OTHER, "deleteRecursive() failed. file=" + file);
        }
    }

    /**
     * Downloads one object of the air data server into a file, waiting for the end.
     *
     * @param context the context
     * @param bucket bucket
     * @param key key
     * @param output file to write
     * @return {@code true} on success
     */
    public static boolean download(Context context, String bucket, String key, File output) {
        // Creates the parent folder first so the transfer has a place to write. If it cannot be
        // created, the download fails without contacting the server.
        File parent = output.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Log.w(Log.Tag.OTHER, "download() failed mkdirs. dir=" + parent);
            return false;
        }
        // The latch is counted down on completion, failure, cancellation or error, and the caller
        // waits on it. The one-element array lets the anonymous listener set a result that the
        // enclosing method can read.
        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] success = new boolean[1];
        new ServerUtil.Downloader().download(context, key, bucket, output, new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // States such as waiting or in progress leave the latch alone, so the wait goes on
                // until an end state, an error or the timeout.
                if (state == TransferState.COMPLETED) {
                    success[0] = true;
                    latch.countDown();
                } else if (state == TransferState.FAILED || state == TransferState.CANCELED) {
                    latch.countDown();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                // An error releases the wait without setting success, so the method returns false.
                Log.w(Log.Tag.OTHER, "download() error. key=" + key, ex);
                latch.countDown();
            }
        });
        try {
            // On a timeout success stays false unless COMPLETED had already arrived, so a slow
            // transfer counts as a failed download.
            if (!latch.await(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Log.w(Log.Tag.OTHER, "download() timeout. key=" + key);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the executor thread and returns whatever success was
            // reached by then.
            Thread.currentThread().interrupt();
        }
        Log.d(Log.Tag.OTHER, "[DWLD] " + bucket + "/" + key + ", " + (success[0] ? "Success" : "Failed"));
        return success[0];
    }

    /**
     * One kind of device dependent air data: where its files lie locally and on the server. The
     * data files named by the setting lie beside the setting file, in both places.
     */
    private static final class Category {
        /**
         * mVersionKeys lists the keys of the version file that are compared. More than one key is
         * used only for map data.
         */
        final String mBucket;
        final String mVersionKey;
        final String mSettingKey;
        final File mPresetVersion;
        final File mVersion;
        final File mSetting;
        final String[] mVersionKeys;

        Category(String bucket, String versionKey, String settingKey, File presetVersion, File version, File setting,
                 String... versionKeys) {
            mBucket = bucket;
            mVersionKey = versionKey;
            mSettingKey = settingKey;
            mPresetVersion = presetVersion;
            mVersion = version;
            mSetting = setting;
            mVersionKeys = versionKeys;
        }

        /**
         * Puts the data file name in the setting key's server folder. For example, a setting key
         * "a/b/setting.txt" with "x.bin" gives "a/b/x.bin". With no slash, lastIndexOf gives -1
         * and the result is the file name alone.
         */
        String getDataKey(String fileName) {
            return mSettingKey.substring(0, mSettingKey.lastIndexOf('/') + 1) + fileName;
        }
    }

    /**
     * The state of one server check.
     */
    private static final class Update {
        private final Context mContext;
        private final File mTempDir;
        /**
         * The result stays SUCCESS_NO_UPDATE unless a category installs or fails. fail() keeps the
         * first failure.
         */
        private Result mResult = Result.SUCCESS_NO_UPDATE;
        private boolean mDstUpdated = false;

        Update(Context context) {
            mContext = context;
            mTempDir = new File(context.getCacheDir(), TEMP_FOLDER_NAME);
        }

        /**
         * Goes through the types in the EnumSet's order. A failure stops the remaining types only
         * after the current type has been handled for every device type.
         */
        void run(EnumSet<AirData.Type> types) {
            Set<DeviceType> deviceTypes = getPairedDeviceTypes();
            boolean reload = false;
            for (AirData.Type type : types) {
                if (type == AirData.Type.DST_INFO) {
                    // DST ID files are checked for every paired device type without the per-type
                    // enable test that the other kinds use, and they do not set reload.
                    reload |= updateDstRules();
                    for (DeviceType deviceType : deviceTypes) {
                        updateCategory(createDstIdCategory(deviceType));
                    }
                } else if (type == AirData.Type.LEAP_SECOND) {
                    reload |= updateLeapSecond();
                } else {
                    for (DeviceType deviceType : deviceTypes) {
                        if (AirData.isEnableAirDataForDeviceType(type, deviceType)) {
                            for (Category category : createCategories(type, deviceType)) {
                                updateCategory(category);
                            }
                        }
                    }
                }
                if (isFailed()) {
                    break;
                }
            }
            // The temporary folder is removed on every path out of the loop, whether the check
            // succeeded, failed or found nothing newer.
            deleteRecursive(mTempDir);
            if (reload) {
                // Re-reads the air data so that newly installed DST rules or leap seconds take
                // effect in this run.
                CasioLib.getInstance().getAirData().init(mContext);
            }
        }

        private boolean isFailed() {
            return mResult == Result.FAILED_DOWNLOAD || mResult == Result.FAILED_INVALID_DATA;
        }

        /**
         * The first failure wins. For example, FAILED_DOWNLOAD followed by FAILED_INVALID_DATA
         * leaves FAILED_DOWNLOAD.
         */
        private void fail(Result result) {
            if (!isFailed()) {
                mResult = result;
            }
        }

        /**
         * The LinkedHashSet keeps pairing order and drops repeats, so two paired watches of one
         * device type are checked once. Watches with no device type are skipped.
         */
        private static Set<DeviceType> getPairedDeviceTypes() {
            Set<DeviceType> result = new LinkedHashSet<>();
            for (WatchInfo info : CasioLib.getInstance().getDBHelper().getPairedWatchInfoList()) {
                if (info.getDeviceType() != null) {
                    result.add(info.getDeviceType());
                }
            }
            return result;
        }

        /**
         * Downloads the server's version file and tells whether it is newer than the preset and
         * the earlier download.
         *
         * @return the temporary version file if newer, else null (also on failure)
         */
        private File downloadNewerVersion(String bucket, String key, File presetFile, File downloadFile, String... versionKeys) {
            // The nanoTime suffix gives each category its own temporary version file inside the
            // shared temporary folder.
            File tempVersion = new File(mTempDir, "version-" + System.nanoTime());
            if (!download(mContext, bucket, key, tempVersion)) {
                fail(Result.FAILED_DOWNLOAD);
                return null;
            }
            // A file that is missing or unreadable gives null properties, and
            // AirDataVersion.getInt turns those into -1. An app with neither file therefore has
            // version -1, and any server version of 0 or more is newer.
            Properties server = AirDataVersion.loadProperties(mContext, false, tempVersion);
            Properties preset = AirDataVersion.loadProperties(mContext, true, presetFile);
            Properties local = AirDataVersion.loadProperties(mContext, false, downloadFile);
            // The data counts as newer when any one key is higher on the server. For example,
            // map=5 and tz=3 on the server against map=5 and tz=2 in the app is newer. A server
            // file that cannot be parsed gives -1, which is never newer, so the method returns
            // null without recording a failure.
            boolean newer = false;
            for (String versionKey : versionKeys) {
                int serverVersion = AirDataVersion.getInt(server, versionKey);
                int appVersion = Math.max(AirDataVersion.getInt(preset, versionKey), AirDataVersion.getInt(local, versionKey));
                Log.d(Log.Tag.OTHER, "[VERS] " + key + " " + versionKey + " server=" + serverVersion + ", app=" + appVersion);
                if (serverVersion > appVersion) {
                    newer = true;
                }
            }
            return newer ? tempVersion : null;
        }

        /**
         * Copies the downloaded files into place, the version file last. A failure recorded
         * before stays the result.
         */
        private boolean install(List<File> files, List<File> targets, File tempVersion, File versionTarget) {
            // Copies in list order, with the version file copied last. If a copy fails partway,
            // the old version file stays in place, so the next check still sees the server as
            // newer and downloads again.
            try {
                for (int i = 0; i < files.size(); i++) {
                    copy(files.get(i), targets.get(i));
                }
                copy(tempVersion, versionTarget);
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
                fail(Result.FAILED_DOWNLOAD);
                return false;
            }
            // A successful install does not hide a failure recorded earlier in the same check.
            if (!isFailed()) {
                mResult = Result.SUCCESS_UPDATE;
            }
            return true;
        }

        /**
         * Creates the target folder when it is missing and reports a failure as an IOException,
         * which install turns into FAILED_DOWNLOAD.
         */
        private static void copy(File src, File dst) throws IOException {
            File parent = dst.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("mkdirs failed: " + parent);
            }
            CasioLibUtil.copyFile(src, dst);
        }

        /**
         * Downloads every DST rule file except the version file into its own temporary folder. If
         * any download or check fails, the method returns before installing, so the app keeps its
         * old DST rules.
         */
        private boolean updateDstRules() {
            AirDataConfig.DstInfoFiles.DstRule version = AirDataConfig.DstInfoFiles.DstRule.VERSION;
            File tempVersion = downloadNewerVersion(AirDataConfig.DstInfoFiles.DstRule.getAWSS3Bucket(false),
                    version.getAWSS3DownloadKey(false), version.getLocalFile(mContext, true),
                    version.getLocalFile(mContext, false), AirDataVersion.KEY_VERSION);
            if (tempVersion == null) {
                return false;
            }
            File tempDir = new File(mTempDir, "dstrule");
            List<File> files = new ArrayList<>();
            List<File> targets = new ArrayList<>();
            for (AirDataConfig.DstInfoFiles.DstRule rule : AirDataConfig.DstInfoFiles.DstRule.sortFiles()) {
                if (rule == version) {
                    continue;
                }
                // The temporary copies keep their real file names, so the checks below can find
                // RULE, RULE_2 and RAMADAN by name.
                File file = new File(tempDir, rule.getFileName());
                if (!download(mContext, AirDataConfig.DstInfoFiles.DstRule.getAWSS3Bucket(false), rule.getAWSS3DownloadKey(false), file)) {
                    fail(Result.FAILED_DOWNLOAD);
                    return false;
                }
                files.add(file);
                targets.add(rule.getLocalFile(mContext, false));
            }
            File rule1 = new File(tempDir, AirDataConfig.DstInfoFiles.DstRule.RULE.getFileName());
            File rule2 = new File(tempDir, AirDataConfig.DstInfoFiles.DstRule.RULE_2.getFileName());
            File ramadan = new File(tempDir, AirDataConfig.DstInfoFiles.DstRule.RAMADAN.getFileName());
            // The checks short-circuit: the Ramadan periods are loaded and compared with the first
            // rule file only after all three files have passed their own checks.
            if (!DstRules.checkDstRuleFile(rule1, AirDataConfig.DstInfoFiles.DstRule.RULE)
                    || !DstRules.checkDstRuleFile(rule2, AirDataConfig.DstInfoFiles.DstRule.RULE_2)
                    || !DstRamadan.checkDstRamadanFile(ramadan)
                    || !DstRamadan.loadDstRamadanFromFile(ramadan).checkDstRamadanPeriod(DstRules.loadDstRulesFromFile(rule1))) {
                fail(Result.FAILED_INVALID_DATA);
                return false;
            }
            // mDstUpdated becomes true only when the copies succeeded. This return value is also
            // what sets reload in run().
            mDstUpdated = install(files, targets, tempVersion, version.getLocalFile(mContext, false));
            return mDstUpdated;
        }

        /**
         * Leap seconds use one data file beside the version file. Like the DST rules, success here
         * sets reload in run().
         */
        private boolean updateLeapSecond() {
            AirDataConfig.DstInfoFiles.LeapSecond version = AirDataConfig.DstInfoFiles.LeapSecond.VERSION;
            AirDataConfig.DstInfoFiles.LeapSecond data = AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND;
            String bucket = AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(false);
            File tempVersion = downloadNewerVersion(bucket, version.getAWSS3DownloadKey(false),
                    version.getLocalFile(mContext, true), version.getLocalFile(mContext, false), AirDataVersion.KEY_VERSION);
            if (tempVersion == null) {
                return false;
            }
            // Written at the root of the temporary folder under its real name, then copied to the
            // local leap second file.
            File file = new File(mTempDir, data.getFileName());
            if (!download(mContext, bucket, data.getAWSS3DownloadKey(false), file)) {
                fail(Result.FAILED_DOWNLOAD);
                return false;
            }
            List<File> files = new ArrayList<>();
            List<File> targets = new ArrayList<>();
            files.add(file);
            targets.add(data.getLocalFile(mContext, false));
            return install(files, targets, tempVersion, version.getLocalFile(mContext, false));
        }

        /**
         * Installs the setting file and every data file it names, all taken from the setting
         * downloaded with it. Any failed download returns before anything is installed.
         */
        private void updateCategory(Category category) {
            File tempVersion = downloadNewerVersion(category.mBucket, category.mVersionKey,
                    category.mPresetVersion, category.mVersion, category.mVersionKeys);
            if (tempVersion == null) {
                return;
            }
            // The setting is first saved under a unique temporary name. Its target is the
            // category's local setting file.
            File setting = new File(mTempDir, "setting-" + System.nanoTime());
            if (!download(mContext, category.mBucket, category.mSettingKey, setting)) {
                fail(Result.FAILED_DOWNLOAD);
                return;
            }
            List<File> files = new ArrayList<>();
            List<File> targets = new ArrayList<>();
            files.add(setting);
            targets.add(category.mSetting);
            // If the downloaded setting cannot be read, no data files are named, and only the
            // setting and version files are installed.
            Properties properties = AirDataVersion.loadProperties(mContext, false, setting);
            // A setting may name a data file under up to three keys. Keys that are missing are
            // skipped.
            for (String key : DATA_FILE_KEYS) {
                String fileName = (properties == null) ? null : properties.getProperty(key);
                if (fileName == null) {
                    continue;
                }
                File data = new File(mTempDir, fileName);
                if (!download(mContext, category.mBucket, category.getDataKey(fileName), data)) {
                    fail(Result.FAILED_DOWNLOAD);
                    return;
                }
                files.add(data);
                // The data file goes beside the local setting file, just as it lies beside the
                // setting key on the server.
                targets.add(new File(category.mSetting.getParentFile(), fileName));
            }
            install(files, targets, tempVersion, category.mVersion);
        }

        /**
         * DST ID files of a device type compare only the single version key.
         */
        private Category createDstIdCategory(DeviceType type) {
            AirDataConfig.DstInfoFiles.DstId v = AirDataConfig.DstInfoFiles.DstId.VERSION;
            AirDataConfig.DstInfoFiles.DstId s = AirDataConfig.DstInfoFiles.DstId.SETTING;
            return new Category(AirDataConfig.DstInfoFiles.DstId.getAWSS3Bucket(false), v.getAWSS3DownloadKey(false, type),
                    s.getAWSS3DownloadKey(false, type), v.getLocalFile(mContext, true, type),
                    v.getLocalFile(mContext, false, type), s.getLocalFile(mContext, false, type), AirDataVersion.KEY_VERSION);
        }

        /**
         * Builds the categories for one kind and device type. Kinds without a case give an empty
         * list, so run() checks nothing for them.
         */
        private List<Category> createCategories(AirData.Type airDataType, DeviceType type) {
            List<Category> list = new ArrayList<>();
            switch (airDataType) {
                case BLE_FIRM: {
                    AirDataConfig.BleFirmwareDataFiles.BleFirm v = AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION;
                    AirDataConfig.BleFirmwareDataFiles.BleFirm s = AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING;
                    list.add(new Category(AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(false), v.getAWSS3DownloadKey(false, type),
                            s.getAWSS3DownloadKey(false, type), v.getLocalFile(mContext, true, type),
                            v.getLocalFile(mContext, false, type), s.getLocalFile(mContext, false, type), AirDataVersion.KEY_VERSION));
                    break;
                }
                case CASIO_FIRM: {
                    AirDataConfig.GpsFirmwareDataFiles.CasioFirm v = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION;
                    AirDataConfig.GpsFirmwareDataFiles.CasioFirm s = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING;
                    list.add(new Category(AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(false), v.getAWSS3DownloadKey(false, type),
                            s.getAWSS3DownloadKey(false, type), v.getLocalFile(mContext, true, type),
                            v.getLocalFile(mContext, false, type), s.getLocalFile(mContext, false, type), AirDataVersion.KEY_VERSION));
                    break;
                }
                case SONY_FIRM: {
                    AirDataConfig.GpsFirmwareDataFiles.SonyFirm v = AirDataConfig.GpsFirmwareDataFiles.SonyFirm.VERSION;
                    AirDataConfig.GpsFirmwareDataFiles.SonyFirm s = AirDataConfig.GpsFirmwareDataFiles.SonyFirm.SETTING;
                    list.add(new Category(AirDataConfig.GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(false), v.getAWSS3DownloadKey(false, type),
                            s.getAWSS3DownloadKey(false, type), v.getLocalFile(mContext, true, type),
                            v.getLocalFile(mContext, false, type), s.getLocalFile(mContext, false, type), AirDataVersion.KEY_VERSION));
                    break;
                }
                case MAP: {
                    AirDataConfig.GpsMapDataFiles.Map v = AirDataConfig.GpsMapDataFiles.Map.VERSION;
                    AirDataConfig.GpsMapDataFiles.Map s = AirDataConfig.GpsMapDataFiles.Map.SETTING;
                    // Map data compares both the map version and the time zone and DST table
                    // version, and a rise in either one triggers the update.
                    list.add(new Category(AirDataConfig.GpsMapDataFiles.Map.getAWSS3Bucket(false), v.getAWSS3DownloadKey(false, type),
                            s.getAWSS3DownloadKey(false, type), v.getLocalFile(mContext, true, type),
                            v.getLocalFile(mContext, false, type), s.getLocalFile(mContext, false, type),
                            MapVersion.KEY_MAP_VERSION, MapVersion.KEY_TZ_DST_TBL_VERSION));
                    break;
                }
                case SOTB_WATCH_SOFT: {
                    AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft v = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION;
                    AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft s = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING;
                    list.add(new Category(AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(false), v.getAWSS3DownloadKey(false, type),
                            s.getAWSS3DownloadKey(false, type), v.getLocalFile(mContext, true, type),
                            v.getLocalFile(mContext, false, type), s.getLocalFile(mContext, false, type), AirDataVersion.KEY_VERSION));
                    break;
                }
                case WATCH_SOFT: {
                    // One set of files for each protect version that the app holds.
                    AirDataConfig.WatchSoftFiles.WatchSoft v = AirDataConfig.WatchSoftFiles.WatchSoft.VERSION;
                    AirDataConfig.WatchSoftFiles.WatchSoft s = AirDataConfig.WatchSoftFiles.WatchSoft.SETTING;
                    // Each protect version the app holds for this device type gets its own
                    // category, with its own files on the server and on the device.
                    for (int pv : AirDataConfig.WatchSoftFiles.WatchSoft.getHasDataProtectVersions(mContext, type)) {
                        list.add(new Category(AirDataConfig.WatchSoftFiles.WatchSoft.getAWSS3Bucket(false), v.getAWSS3DownloadKey(false, type, pv),
                                s.getAWSS3DownloadKey(false, type, pv), v.getLocalFile(mContext, true, type, pv),
                                v.getLocalFile(mContext, false, type, pv), s.getLocalFile(mContext, false, type, pv), AirDataVersion.KEY_VERSION));
                    }
                    break;
                }
                // DST_INFO and LEAP_SECOND are handled in run() before this method is reached, so
                // they land here only if called directly.
                default:
                    break;
            }
            return list;
        }
    }
}
