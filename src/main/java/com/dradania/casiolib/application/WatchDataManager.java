/*
 * Saves data received from a watch as files under the app's external files directory, records each
 * file in the library database, and reads hex text files back into bytes. Binary saves name files
 * from a caller-given prefix and postfix. Text saves use the data type's prefix plus the current
 * time. Both add a sequence suffix until the name is absent from the database's recorded name
 * list. Text output is comma-separated 0x hex in lines of at most 20 bytes, a format
 * loadFromFilePath can decode. Both save paths return null when no output directory name is
 * configured, the directory cannot be made or the write fails; each successful write is reported
 * to the media scanner.
 */
package com.dradania.casiolib.application;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.text.format.DateFormat;

import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

/**
 * 端末、サーバから取得したデータを管理する機能を提供.
 *
 */
public class WatchDataManager {
    /**
     * データ種別
     *
     */
    public enum WatchDataType {
        /**
         * The numeric value is the lookup key for getInstanceFromValue. saveNewTextData builds
         * file names from the prefix, and some types share one: LAP_SINGLE shares SPLIT_SINGLE's
         * prefix and LAP shares SPLIT's.
         */
        SPLIT(0, "split_"),
        EXERCISE(1, "exercise_"),
        LOG_AND_POINT_MEMORY(2, null),
        COURSE(3, null),
        CEP(4, null),
        SPLIT_SINGLE(5, "split_single_"),
        EXERCISE_QW5594(6, "exercise_qw5594_"),
        ALTITUDE(7, "altitude_"),
        LAP_SINGLE(8, "split_single_"),
        ACTIVITY_AND_GPS_LOG_QW3475(9, null),
        ACTIVITY_AND_GPS_LOG_QW3481(10, null),
        EXERCISE_QW3475(11, "exercise_qw3475_"),
        LAP(12, "split_"),
        DIVE(13, "dive_"),
        FISH(14, "atmos_"),
        EXERCISE_QW5602(15, "exercise_qw5602_"),
        LAP_QW5641(16, "lap_qw5641_"),
        LIFE_LOG(17, "life_log_"),
        QR_CODE(18, null);

        private final int mValue;
        private final String mNamePrefix;   // 種別ごとのファイル名Prefix

        WatchDataType(final int aValue, final String aNamePrefix) {
            mValue = aValue;
            mNamePrefix = aNamePrefix;
        }

        /**
         * This is a linear search over all constants, and an unknown value falls back to SPLIT
         * instead of failing; for example, 42 yields SPLIT.
         */
        public static WatchDataType getInstanceFromValue(int aValue) {
            for (WatchDataType type : values()) {
                if (type.getValue() == aValue) {
                    return type;
                }
            }
            return SPLIT;
        }

        String getNamePrefix() {
            return mNamePrefix;
        }

        public int getValue() {
            return mValue;
        }
    }
    // Constants -------------------------------------------------------------------------------------------------------
    private static final String NAME_DATE_FORMAT = "yyyyMMdd_HHmm";
    private static final String CSV_SEPARATOR = ",";

    // Static methods --------------------------------------------------------------------------------------------------
    /**
     * コンストラクタ
     */
    private WatchDataManager(){
        // なにもしない.
    }

    /**
     * 指定ファイルから byte配列扱いのデータをロード.
     *
     * @param aFilePath 読み込み対象のファイルPath
     * @return ロードしたデータ
     */
    public static byte[] loadFromFilePath(final String aFilePath) {
        // Returns null only when an IOException is thrown while opening or reading. An empty file,
        // or one where no line parses, gives an empty array instead.
        byte[] result = null;
        byte[] values = new byte[0];
        File file = new File(aFilePath);
        FileReader fr = null;
        try {
            fr = FileReader.createFromFile(file);

            String value = null;
            while((value = fr.readLine()) != null) {
                String[] arr = value.split(CSV_SEPARATOR);
                try {
                    if (arr != null && 0 < arr.length) {
                        byte[] arrBytes = new byte[arr.length];
                        for (int i = 0; i < arrBytes.length; i++) {
                            // Integer.decode accepts both the 0x form written by outputTextData
                            // and plain decimal. byteValue keeps the low 8 bits, so "0xFF" becomes
                            // -1 and "0x100" becomes 0.
                            Integer data = Integer.decode(arr[i]);
                            arrBytes[i] = data.byteValue();
                        }
                        int orgLen = values.length;
                        // The accumulated array grows by each line's byte count. A line is
                        // appended only if every one of its tokens parsed, because an exception
                        // skips this step.
                        values = Arrays.copyOf(values, orgLen + arrBytes.length);
                        System.arraycopy(arrBytes, 0, values, orgLen, arrBytes.length);
                    }
                } catch (NumberFormatException e) {
                    // An empty line splits into one empty token, which Integer.decode rejects, so
                    // the line is logged here and skipped.
                    Log.w(Log.Tag.OTHER, "Unknown value:" + value, e);
                }

            }
            result = values;
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (fr != null) {
                fr.close();
            }
        }
        return result;
    }

    /**
     * 指定buffer の内容を指定ファイルに追加出力する（バイナリデータとして）.
     *
     * @param aContext Context オブジェクト
     * @param aOutFile 出力先ファイルのPath
     * @param aBuffer 書き込み対象buffer
     * @return true: 出力成功 / false: 失敗
     */
    private static boolean outputBinaryData(final Context aContext, final File aOutFile, final byte[] aBuffer) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            // The file is opened in append mode, so if it already exists the bytes are added after
            // its current contents.
            fos = new FileOutputStream(aOutFile, true);
            fos.write(aBuffer);
            fos.flush();
            result = true;
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        if (result) {
            // The media scanner is told about the file only after a successful write, using a
            // generic binary MIME type. The null listener means the scan's completion is not
            // observed.
            MediaScannerConnection.scanFile(aContext.getApplicationContext(), new String[]{aOutFile.getAbsolutePath()}, new String[]{"application/octet-stream"}, null);
        }

        return result;
    }

    /**
     * BufferedWriter を利用して指定buffer の内容を指定ファイルに追加出力する（テキストデータとして）.
     *
     * @param aContext Context オブジェクト
     * @param aOutFile 出力先ファイルのPath
     * @param aBuffer 書き込み対象buffer
     * @return true: 出力成功 / false: 失敗
     */
    private static boolean outputTextData(final Context aContext, final File aOutFile, final byte[] aBuffer) {
        boolean result = false;
        BufferedWriter bw = null;
        try {
            FileOutputStream fos = new FileOutputStream(aOutFile, true);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osw);
            StringBuilder buf = new StringBuilder();
            // Each byte is written as two uppercase hex digits with a 0x prefix. Formatter prints
            // negative byte values as unsigned, so -1 is written as 0xFF.
            for (int i = 0; i < aBuffer.length; i++) {
                // 新規行切り替え（行末）
                if (i != 0 && (i % 20) == 0) {
                    bw.write(buf.toString());
                    bw.newLine();

                    buf.setLength(0);
                }
                // 行に内容をセットする
                buf.append(buf.length() == 0 ? String.format("0x%02X", aBuffer[i]) : String.format(",0x%02X", aBuffer[i]));
            }
            // Writes the last partial line. An empty buffer writes nothing here, leaving the file
            // created but empty.
            if (0 < buf.length()) {
                bw.write(buf.toString());
                bw.newLine();
            }
            bw.flush();
            result = true;
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        if (result) {
            // Text files are reported with the text/plain type, and only when the write succeeded.
            MediaScannerConnection.scanFile(aContext.getApplicationContext(), new String[]{aOutFile.getAbsolutePath()}, new String[]{"text/plain"}, null);
        }

        return result;
    }

    /**
     * 本端末のディレクトリに保存する（ファイルに出力）.
     *
     * @param aContext Context オブジェクト
     * @param aBuffer データ
     * @param aDeviceType 受信してきた端末種別
     * @param aDataType データ種別
     * @param aNamePrefix ファイル名に付与する Prefix
     * @param aNamePostfix ファイル名に付与する Postfix
     * @return 保存したファイル名
     */
    public static String saveNewBinaryData(final Context aContext, byte[] aBuffer, final CasioLibUtil.DeviceType aDeviceType,
                                           final WatchDataType aDataType,  final String aNamePrefix, final String aNamePostfix) {
        // A null buffer is saved as an empty file rather than rejected.
        if (aBuffer == null) {
            aBuffer = new byte[0];
        }
        final CasioLib libInst = CasioLib.getInstance();
        final CasioLibDBHelper libDBHelper = libInst.getDBHelper();
        final CasioLibConfig config = libInst.getConfig();

        // 保存アプリ側のDirectories がセットされていなければ保存しない.
        if (config.mWatchDataOutputDirName == null) {
            return null;
        }

        // Names are checked against the database's recorded names, read once before the loop, not
        // against files on disk.
        final List<String> nameList = libDBHelper.getWatchDataNameList();

        int seq = 0;
        while (true) {
            // The first candidate uses the bare prefix, and later ones insert _seq before the
            // postfix. With prefix "a" and postfix "_x" the candidates are a_x.bin, then
            // a_1_x.bin, then a_2_x.bin.
            final String name = (seq == 0 ? (aNamePrefix) : (aNamePrefix + "_" + String.valueOf(seq))) + aNamePostfix + ".bin";
            if (!nameList.contains(name)) {
                Log.d(Log.Tag.OTHER, "WatchDataManager saveNewBinaryData() name=" + name);
                final WatchDataInfo aWatchDataInfo = new WatchDataInfo(name);
                // Only this binary path stores the bytes on the info object; saveNewTextData
                // leaves its data null.
                aWatchDataInfo.setData(aBuffer);

                Log.d(Log.Tag.OTHER, "WatchDataManager aContext.getExternalFilesDir(null) " + aContext.getExternalFilesDir(null));

                // mkdirs also makes the "casiolib" base directory when it is not there yet.
                final File baseDir = new File(aContext.getExternalFilesDir(null), "casiolib");
                final File outDir = new File(baseDir, config.mWatchDataOutputDirName);
                if (outDir.exists() || outDir.mkdirs()) {
                    final File file = new File(outDir, name);
                    if (outputBinaryData(aContext,file, aBuffer)) {
                        aWatchDataInfo.setFilePath(file.getAbsolutePath());
                        aWatchDataInfo.setDeviceType(aDeviceType);
                        aWatchDataInfo.setDataType(aDataType);
                        // The record, with its path, device type and data type, is saved only
                        // after the file write succeeds.
                        libDBHelper.insertOrUpdateWatchDataInfo(aWatchDataInfo);
                        return name;
                    }
                    Log.w(Log.Tag.OTHER, "failed output data. file=" + file);
                } else {
                    Log.w(Log.Tag.OTHER, "failed make directory. directory=" + outDir);
                }
                // Once a free name is found, any later failure returns null; no other name is
                // tried.
                return null;
            }
            seq++;
        }
    }
    /**
     * 本端末のディレクトリに保存する（ファイルに出力）.
     *
     * @param context Context オブジェクト
     * @param data 保存データ
     * @param deviceType データ保存対象の端末情報
     * @param dataType データ種別
     * @return 保存したファイル名
     */
    public static String saveNewTextData(final Context context, byte[] data, final CasioLibUtil.DeviceType deviceType,
                                           final WatchDataType dataType) {
        if (data == null) {
            data = new byte[0];
        }
        final CasioLib libInst = CasioLib.getInstance();
        final CasioLibDBHelper libDBHelper = libInst.getDBHelper();
        final CasioLibConfig config = libInst.getConfig();

        // 保存アプリ側のDirectories がセットされていなければ保存しない.
        if (config.mWatchDataOutputDirName == null) {
            return null;
        }

        final List<String> nameList = libDBHelper.getWatchDataNameList();

        // Numbering starts at 1 and the first name has no suffix, so the second candidate ends in
        // _2. The binary path's second candidate ends in _1 instead. For example,
        // <prefix><yyyyMMdd_HHmm>.txt is followed by <prefix><yyyyMMdd_HHmm>_2.txt.
        int seq = 1;
        while (true) {
            // The timestamp is recomputed on every loop pass, so if the minute changes during the
            // search the base name changes with it.
            final String namePrefix = dataType.getNamePrefix() + DateFormat.format(NAME_DATE_FORMAT, TimeCorrectInfo.getCommonCalendar()).toString();
            final String name = (seq == 1  ? namePrefix : namePrefix + "_" + String.valueOf(seq)) + ".txt";
            if (!nameList.contains(name)) {
                Log.d(Log.Tag.OTHER, "WatchDataManager saveNewTextData() name=" + name);
                final WatchDataInfo aWatchDataInfo = new WatchDataInfo(name);

                Log.d(Log.Tag.OTHER, "WatchDataManager aContext.getExternalFilesDir(null) " + context.getExternalFilesDir(null));

                final File baseDir = new File(context.getExternalFilesDir(null), "casiolib");
                final File outDir = new File(baseDir, config.mWatchDataOutputDirName);
                if (outDir.exists() || outDir.mkdirs()) {
                    final File file = new File(outDir, name);
                    // The data is written as hex text lines rather than raw bytes, and the
                    // database record is saved only when that write succeeds.
                    if (outputTextData(context,file, data)) {
                        aWatchDataInfo.setFilePath(file.getAbsolutePath());
                        aWatchDataInfo.setDeviceType(deviceType);
                        aWatchDataInfo.setDataType(dataType);
                        libDBHelper.insertOrUpdateWatchDataInfo(aWatchDataInfo);
                        return name;
                    }
                    Log.w(Log.Tag.OTHER, "failed output data. file=" + file);
                } else {
                    Log.w(Log.Tag.OTHER, "failed make directory. directory=" + outDir);
                }
                return null;
            }
            seq++;
        }
    }


    /**
     * 時計から受信したデータなどを保持するためのクラス.
     *
     */
    public static class WatchDataInfo {
        /**
         * mName is the bare file name without a directory, which the save methods compare against
         * the database name list. The other fields are set after construction.
         */
        private final String mName;                             // name = ファイル名
        private CasioLibUtil.DeviceType mDeviceType;
        private WatchDataType mDataType;
        private String mFilePath;
        private byte[] mData;

        public WatchDataInfo(final String aName) {
            mName = aName;
        }

        public byte[] getData() {
            // Returns a copy, so callers cannot change the stored array. setData keeps the
            // caller's array as given, so the caller's later changes to that array do show
            // through.
            return mData == null ? null : Arrays.copyOf(mData, mData.length);
        }

        public WatchDataType getDataType() {
            return mDataType;
        }

        public CasioLibUtil.DeviceType getDeviceType() {
            return mDeviceType;
        }

        public String getFilePath() {
            return mFilePath;
        }

        public String getName() {
            return mName;
        }

        public void setData(final byte[] aData) {
            this.mData = aData;
        }

        public void setDataType(final WatchDataType aDataType) {
            this.mDataType = aDataType;
        }

        public void setDeviceType(final CasioLibUtil.DeviceType aDeviceType) {
            this.mDeviceType = aDeviceType;
        }

        public void setFilePath(final String aFilePath) {
            this.mFilePath = aFilePath;
        }
    }
}
