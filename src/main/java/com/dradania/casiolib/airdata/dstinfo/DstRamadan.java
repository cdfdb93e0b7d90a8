/*
 * Loads, validates and queries a table of Ramadan periods, each a CSV row of eleven integers: a
 * DST rule number, then the start year, month, day, hour and minute, then the same five fields for
 * the end. checkDstRamadanFile validates a file in two ways: every field of every row must be in
 * range, and the sums of each column must equal the totals given in the first row. loadDstRamadan
 * reads the downloaded file when the DST version says to use it, and falls back to the bundled
 * asset when that yields no rows; loadDstRamadanFromFile reads a given file. The resulting
 * instance's checkDstRamadanPeriod passes each period in UTC to DstRules, and isRamadan tests
 * whether an instant falls inside any period of one rule.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * ラマダン期間を扱うクラス。
 */
public final class DstRamadan {
    /**
     * Column positions in each CSV row; each index is the previous one plus 1, so
     * DST_RAMADAN_VALUE_LENGTH comes out as 11, and every parser, checker and array access below
     * relies on this order.
     */
    private static final int INDEX_DST_RULE = 0;
    /**
     * ラマダン期間開始年（西暦）のインデックス。
     */
    private static final int INDEX_START_YEAR = INDEX_DST_RULE + 1;
    /**
     * ラマダン期間開始月のインデックス。
     */
    private static final int INDEX_START_MONTH = INDEX_START_YEAR + 1;
    /**
     * ラマダン期間開始日のインデックス。
     */
    private static final int INDEX_START_DAY = INDEX_START_MONTH + 1;
    /**
     * ラマダン期間開始時のインデックス。
     */
    private static final int INDEX_START_HOUR = INDEX_START_DAY + 1;
    /**
     * ラマダン期間開始分のインデックス。
     */
    private static final int INDEX_START_MINUTE = INDEX_START_HOUR + 1;
    /**
     * ラマダン期間終了年（西暦）のインデックス。
     */
    private static final int INDEX_END_YEAR = INDEX_START_MINUTE + 1;
    /**
     * ラマダン期間終了月のインデックス。
     */
    private static final int INDEX_END_MONTH = INDEX_END_YEAR + 1;
    /**
     * ラマダン期間終了日のインデックス。
     */
    private static final int INDEX_END_DAY = INDEX_END_MONTH + 1;
    /**
     * ラマダン期間終了時のインデックス。
     */
    private static final int INDEX_END_HOUR = INDEX_END_DAY + 1;
    /**
     * ラマダン期間終了分のインデックス。
     */
    private static final int INDEX_END_MINUTE = INDEX_END_HOUR + 1;
    /**
     * ラマダン期間の各値の数。
     */
    private static final int DST_RAMADAN_VALUE_LENGTH = INDEX_END_MINUTE + 1;
    /**
     * 日時のフォーマット。
     */
    private static final CharSequence FORMAT = "yyyy年MM月dd日 E曜日 HH:mm z";
    /**
     * ラマダン期間のリスト。
     */
    private final List<int[]> mData;

    /**
     * コンストラクタ。
     * @param data ラマダン期間のリスト
     */
    public DstRamadan(List<int[]> data) {
        // The list reference is stored as given, so later changes the caller makes to it are seen
        // by checkDstRamadanPeriod and isRamadan.
        mData = data;
    }

    /**
     * ラマダン期間ファイルのチェックをする。
     * @param file ラマダン期間ファイル
     * @return チェック結果（true：正常、false：エラーあり）
     */
    public static boolean checkDstRamadanFile(File file) {
        // A missing file fails at once, before any result is logged.
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "checkDstRamadanFile() file is not found.");
            return false;
        }

        // Stays NO_DATA if the file has no lines at all, because the total comparison below runs
        // only after a first row has been read, so an empty file returns false.
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader reader = null;
        String str = null;
        try {
            reader = FileReader.createFromFile(file);

            // size holds the totals from the first row, with -1 in column 0 meaning no first row
            // has been read yet; count accumulates the column sums of the data rows.
            int[] size = new int[DST_RAMADAN_VALUE_LENGTH];
            int[] count = new int[DST_RAMADAN_VALUE_LENGTH];
            Arrays.fill(size, -1);
            Arrays.fill(count, 0);

            boolean first = true;
            while ((str = reader.readLine()) != null) {
                String[] values = str.split(",");
                // A row with fewer than 11 fields, including the first row, is a format error;
                // fields past the eleventh are ignored.
                if (values.length < DST_RAMADAN_VALUE_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (first) {
                    // １行目は各項目の合計値データなので別扱い
                    for (int i = 0; i < DST_RAMADAN_VALUE_LENGTH; i++) {
                        size[i] = Integer.parseInt(values[i]);
                    }
                    first = false;
                    continue;
                }
                // CSVファイルの各行を読み込む
                int dstRule = Integer.parseInt(values[INDEX_DST_RULE]);
                int startYear = Integer.parseInt(values[INDEX_START_YEAR]);
                int startMonth = Integer.parseInt(values[INDEX_START_MONTH]);
                int startDay = Integer.parseInt(values[INDEX_START_DAY]);
                int startHour = Integer.parseInt(values[INDEX_START_HOUR]);
                int startMinute = Integer.parseInt(values[INDEX_START_MINUTE]);
                int endYear = Integer.parseInt(values[INDEX_END_YEAR]);
                int endMonth = Integer.parseInt(values[INDEX_END_MONTH]);
                int endDay = Integer.parseInt(values[INDEX_END_DAY]);
                int endHour = Integer.parseInt(values[INDEX_END_HOUR]);
                int endMinute = Integer.parseInt(values[INDEX_END_MINUTE]);
                // Sums are added before the range checks, but a failing row breaks out with
                // FORMAT_ERR, so the total comparison never sees those partial sums.
                count[INDEX_DST_RULE] += dstRule;
                count[INDEX_START_YEAR] += startYear;
                count[INDEX_START_MONTH] += startMonth;
                count[INDEX_START_DAY] += startDay;
                count[INDEX_START_HOUR] += startHour;
                count[INDEX_START_MINUTE] += startMinute;
                count[INDEX_END_YEAR] += endYear;
                count[INDEX_END_MONTH] += endMonth;
                count[INDEX_END_DAY] += endDay;
                count[INDEX_END_HOUR] += endHour;
                count[INDEX_END_MINUTE] += endMinute;
                // 値が範囲外のものがあれば、チェックエラーとする
                if (1 > dstRule || 40 < dstRule) {
                    Log.w(Log.Tag.OTHER, "invalid dst-rule:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (2000 > startYear || 2099 < startYear) {
                    Log.w(Log.Tag.OTHER, "invalid end-year:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (1 > startMonth || 12 < startMonth) {
                    Log.w(Log.Tag.OTHER, "invalid end-month:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (1 > startDay || 31 < startDay) {
                    Log.w(Log.Tag.OTHER, "invalid end-day:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (0 > startHour || 23 < startHour) {
                    Log.w(Log.Tag.OTHER, "invalid end-hour:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (0 > startMinute || 59 < startMinute) {
                    Log.w(Log.Tag.OTHER, "invalid end-minute:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (2000 > endYear || 2099 < endYear) {
                    Log.w(Log.Tag.OTHER, "invalid start-year:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (1 > endMonth || 12 < endMonth) {
                    Log.w(Log.Tag.OTHER, "invalid start-month:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (1 > endDay || 31 < endDay) {
                    Log.w(Log.Tag.OTHER, "invalid start-day:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (0 > endHour || 23 < endHour) {
                    Log.w(Log.Tag.OTHER, "invalid start-hour:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (0 > endMinute || 59 < endMinute) {
                    Log.w(Log.Tag.OTHER, "invalid start-minute:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
            }
            // Totals are compared only when a first row was read and no row failed; for example,
            // two data rows with rules 3 and 5 pass only if the first row's column 0 is 8, and
            // every other column must match the same way.
            if ((size[INDEX_DST_RULE] != -1) && (result != AirDataConfig.CheckFileResult.FORMAT_ERR)) {
                // 読み込んだ各値の合計を１行目に記載された値と比較する
                boolean isEqualSize = true;
                for (int i = 0; i < DST_RAMADAN_VALUE_LENGTH; i++) {
                    isEqualSize &= size[i] == count[i];
                }
                result = isEqualSize ? AirDataConfig.CheckFileResult.SUCCESS : AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                if (!isEqualSize) {
                    Log.w(Log.Tag.OTHER, "checkDstRamadanFile size=" +
                            Arrays.toString(size) + ", count=" + Arrays.toString(count));
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric field anywhere, first row included, is a format error; the logged line
            // is the one being parsed when the exception hit.
            Log.w(Log.Tag.OTHER, "Unknown value:" + str, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            // An I/O failure leaves result as it was, which cannot be SUCCESS because SUCCESS is
            // only set after the last read, so the method returns false.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        // Only SUCCESS gives true; NO_DATA, FORMAT_ERR and SIZE_CHECK_ERR all give false.
        boolean ret = result == AirDataConfig.CheckFileResult.SUCCESS;
        Log.d(Log.Tag.OTHER, "checkDstRamadanFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }

    /**
     * ラマダン期間かどうかを確認する
     * @param calendar 日時
     * @param start ラマダン期間開始日時
     * @param end ラマダン期間終了日時
     * @return ラマダン期間の場合はtrue
     */
    private static boolean isRamadan(Calendar calendar, Calendar start, Calendar end) {
        // Both comparisons are strict, so an instant exactly at the start or the end counts as
        // outside the period.
        boolean isAfterStart = calendar.after(start);
        boolean isBeforeEnd = calendar.before(end);
        return isAfterStart && isBeforeEnd;
    }

    /**
     * ファイルを読み込む。
     * @param reader ファイルリーダ
     * @param data 読み込んだデータを格納するリスト
     * @throws IOException 入出力例外
     */
    private static void load(FileReader reader, List<int[]> data) throws IOException {
        // Unlike checkDstRamadanFile, no range or total checks are made here: the first row is
        // skipped unread, a short row or a row with a non-numeric field is logged and dropped on
        // its own, and the other rows are appended in file order; an IOException reaches the
        // caller with the rows already added kept in data.
        String str = null;
        boolean first = true;
        while ((str = reader.readLine()) != null) {
            // 1行目は使用しないため無視する
            if (first) {
                first = false;
                continue;
            }

            // CSVファイルの各行を読み込む
            String[] values = str.split(",");
            if (values.length < DST_RAMADAN_VALUE_LENGTH) {
                // サイズが正しくないデータ行があった場合は読み飛ばす
                Log.w(Log.Tag.OTHER, "Unknown DST Ramadan data:" + str);
                continue;
            }

            try {
                data.add(new int[]{
                        Integer.parseInt(values[INDEX_DST_RULE]),
                        Integer.parseInt(values[INDEX_START_YEAR]),
                        Integer.parseInt(values[INDEX_START_MONTH]),
                        Integer.parseInt(values[INDEX_START_DAY]),
                        Integer.parseInt(values[INDEX_START_HOUR]),
                        Integer.parseInt(values[INDEX_START_MINUTE]),
                        Integer.parseInt(values[INDEX_END_YEAR]),
                        Integer.parseInt(values[INDEX_END_MONTH]),
                        Integer.parseInt(values[INDEX_END_DAY]),
                        Integer.parseInt(values[INDEX_END_HOUR]),
                        Integer.parseInt(values[INDEX_END_MINUTE])
                });
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + str, e);
            }
        }
    }

    /**
     * ラマダン期間ファイルを読み込む。
     */
    public static DstRamadan loadDstRamadan(Context context) {
        List<int[]> dstRamadanList = new ArrayList<>();

        // ダウンロードファイルを優先する
        boolean isUseDlFile = CasioLib.getInstance().getAirData()
                .getDstInfo().getDstVersion().isUseDownloadFile();
        // The downloaded file is read only when the DST version says to use it and the file
        // exists; a read failure is logged and leaves the list as filled so far.
        if (isUseDlFile) {
            File dstRamadanFile = AirDataConfig.DstInfoFiles.DstRule.RAMADAN.getLocalFile(context, false);
            if (dstRamadanFile.exists()) {
                FileReader reader = null;
                try {
                    reader = FileReader.createFromFile(dstRamadanFile);
                    load(reader, dstRamadanList);
                } catch (IOException e) {
                    Log.w(Log.Tag.OTHER, "catch:", e);
                } finally {
                    if (null != reader) {
                        reader.close();
                    }
                }
            }
        }

        // ダウンロードファイルからデータを読み込めなかった場合のみアセットから読み込む
        if (dstRamadanList.isEmpty()) {
            FileReader reader = null;
            try {
                // The asset path is taken from the same RAMADAN entry with the second argument
                // true, then opened through the asset reader rather than as a file.
                File dstRamadanFile = AirDataConfig.DstInfoFiles.DstRule.RAMADAN.getLocalFile(context, true);
                reader = FileReader.createFromAssets(context, dstRamadanFile.getPath());
                load(reader, dstRamadanList);
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return new DstRamadan(dstRamadanList);
    }

    /**
     * 指定ファイルからラマダン期間を読み込む。
     * @param file ラマダン期間ファイル
     * @return ラマダン期間
     */
    public static DstRamadan loadDstRamadanFromFile(File file) {
        // A missing or unreadable file gives an instance with no periods rather than null.
        List<int[]> list = new ArrayList<>();
        if (file.exists()) {
            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(file);
                load(reader, list);
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return new DstRamadan(list);
    }

    /**
     * 各ラマダン期間をDSTルールでチェックする。
     * @param dstRules DSTルール
     * @return true：正常、false：エラー
     */
    public boolean checkDstRamadanPeriod(DstRules dstRules) {
        // Starts true so an empty list passes; seconds and milliseconds are cleared once, because
        // each row below sets only year, month, day, hour and minute on the two reused calendars.
        boolean ret = true;
        Calendar startUtc = TimeCorrectInfo.getCommonCalendarUTC();
        startUtc.set(Calendar.SECOND, 0);
        startUtc.set(Calendar.MILLISECOND, 0);
        Calendar endUtc = TimeCorrectInfo.getCommonCalendarUTC();
        endUtc.set(Calendar.SECOND, 0);
        endUtc.set(Calendar.MILLISECOND, 0);
        for (int[] data : mData) {
            int dstRule = data[INDEX_DST_RULE];
            startUtc.set(Calendar.YEAR, data[INDEX_START_YEAR]);
            // The file holds months 1 to 12 while Calendar counts from 0, so a file month of 3
            // becomes Calendar.MARCH (2); the same shift applies to the end month.
            startUtc.set(Calendar.MONTH, data[INDEX_START_MONTH] - 1);
            startUtc.set(Calendar.DATE, data[INDEX_START_DAY]);
            startUtc.set(Calendar.HOUR_OF_DAY, data[INDEX_START_HOUR]);
            startUtc.set(Calendar.MINUTE, data[INDEX_START_MINUTE]);
            endUtc.set(Calendar.YEAR, data[INDEX_END_YEAR]);
            endUtc.set(Calendar.MONTH, data[INDEX_END_MONTH] - 1);
            endUtc.set(Calendar.DATE, data[INDEX_END_DAY]);
            endUtc.set(Calendar.HOUR_OF_DAY, data[INDEX_END_HOUR]);
            endUtc.set(Calendar.MINUTE, data[INDEX_END_MINUTE]);
            // The first period that DstRules rejects ends the loop, so later rows are not checked
            // and the result is false.
            ret = dstRules.checkDstRamadanPeriod(dstRule, startUtc, endUtc, Arrays.toString(data));
            if (!ret) {
                break;
            }
        }
        Log.d(Log.Tag.OTHER, "checkDstRamadanPeriod() ret=" + ret);
        // The summary log reports FORMAT_ERR for any rejected period.
        Log.d(Log.Tag.OTHER, "[VALD] " + AirDataConfig.DstInfoFiles.DstRule.RAMADAN.getFileName() + ", result=" +
                (ret ? AirDataConfig.CheckFileResult.SUCCESS : AirDataConfig.CheckFileResult.FORMAT_ERR));
        return ret;
    }

    /**
     * ラマダン期間かどうかを確認する。
     * @param dstRule DSTルール
     * @param useDstSummerOffTimeZone 判定に使用するタイムゾーン
     * @param timeInMillis 判定する時刻
     * @param beforeStartTime 開始時刻を前倒しする分数
     * @return ラマダン期間の場合はtrue
     */
    public boolean isRamadan(int dstRule, TimeZone useDstSummerOffTimeZone, long timeInMillis, int beforeStartTime) {
        // The instant to test is placed in the given zone, and the start and end fields from the
        // file are read as wall-clock times in that same zone.
        Calendar specified = TimeCorrectInfo.getCommonCalendar(useDstSummerOffTimeZone, timeInMillis);
        Calendar start = TimeCorrectInfo.getCommonCalendar(useDstSummerOffTimeZone);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = TimeCorrectInfo.getCommonCalendar(useDstSummerOffTimeZone);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        for (int[] data : mData) {
            // Only rows whose rule number equals dstRule are considered; if none match, the result
            // is false.
            if (dstRule != data[INDEX_DST_RULE]) {
                continue;
            }

            start.set(Calendar.YEAR, data[INDEX_START_YEAR]);
            start.set(Calendar.MONTH, data[INDEX_START_MONTH] - 1);
            start.set(Calendar.DATE, data[INDEX_START_DAY]);
            start.set(Calendar.HOUR_OF_DAY, data[INDEX_START_HOUR]);
            start.set(Calendar.MINUTE, data[INDEX_START_MINUTE]);
            end.set(Calendar.YEAR, data[INDEX_END_YEAR]);
            end.set(Calendar.MONTH, data[INDEX_END_MONTH] - 1);
            end.set(Calendar.DATE, data[INDEX_END_DAY]);
            end.set(Calendar.HOUR_OF_DAY, data[INDEX_END_HOUR]);
            end.set(Calendar.MINUTE, data[INDEX_END_MINUTE]);

            // 開始時刻を指定分数だけ前に補正する
            start.setTimeInMillis(start.getTimeInMillis() - TimeUnit.MINUTES.toMillis(beforeStartTime));

            // The first period that contains the instant returns true, so overlapping periods need
            // no special handling.
            if (isRamadan(specified, start, end)) {
                return true;
            }
        }

        return false;
    }
}
