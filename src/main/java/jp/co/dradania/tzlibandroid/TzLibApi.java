/*
 * Wraps a native library that works out time zone and daylight-saving data for a latitude and
 * longitude at a given date and time. The single shared instance loads the JNI library and starts
 * it once. getTzInfo then flattens a Calendar into five ints (year, 1-based month, day, hour,
 * minute) and passes them with the coordinates to the native call. TzInfo unpacks the returned int
 * array into typed fields and turns the two DST timestamps into UTC Calendars.
 */
package jp.co.dradania.tzlibandroid;

import java.util.Calendar;
import java.util.TimeZone;

public class TzLibApi {

    /**
     * 夏時間関連情報を表すクラス
     */
    public class TzInfo {
        /**
         * タイムゾーン補正時間(分)
         * （現在地UTCからのオフセット値）
         * ※dst補正時間未き含む値
         */
        public Integer timezoneCorrectMin;
        /**
         * 夏時間関連情報ID
         * （必要な場合のみ）
         */
        public Integer dstId;
        /**
         * 取得日時が夏時間か否か(true:夏時間)
         */
        public Boolean isDstNow;
        /**
         * 夏時間開始日時(UTC)
         * （必要な場合のみ）
         */
        public Calendar dstStart;
        /**
         * 夏時間終了日時(UTC)
         * （必要な場合のみ）
         */
        public Calendar dstEnd;
        /**
         * 夏時間補正値(分)
         * （必要な場合のみ）
         */
        public Integer dstCorrectMin;
        /**
         * 無線機用TimeZone ID
         * （必要な場合のみ）
         */
        public Integer radioId;
        /**
         * 処理結果
         */
        public Boolean isSuccess;

        /**
         * The array needs at least 16 elements, read by position: 0 offset, 1 DST id, 2 DST-now
         * flag, 3–7 start year/month/day/hour/minute, 8–12 the same for the end, 13 DST
         * correction, 14 radio id, 15 success flag. Any nonzero flag becomes true. A shorter array
         * throws ArrayIndexOutOfBoundsException.
         */
        public TzInfo(int[] tzInfoArray) {
            this.timezoneCorrectMin = tzInfoArray[0];
            this.dstId = tzInfoArray[1];
            this.isDstNow = !(tzInfoArray[2] == 0);

            // UTCのCalendarクラスを取得
            this.dstStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The native month is 1-based and Calendar months are 0-based, so 1 is subtracted; for
            // example 3 becomes Calendar.MARCH (2).
            this.dstStart.set(tzInfoArray[3], tzInfoArray[4] - 1, tzInfoArray[5], tzInfoArray[6], tzInfoArray[7]);
            this.dstStart.set(Calendar.MILLISECOND, 0);

            this.dstEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            this.dstEnd.set(tzInfoArray[8], tzInfoArray[9] - 1, tzInfoArray[10], tzInfoArray[11], tzInfoArray[12]);
            this.dstEnd.set(Calendar.MILLISECOND, 0);

            this.dstCorrectMin = tzInfoArray[13];
            this.radioId = tzInfoArray[14];
            this.isSuccess = !(tzInfoArray[15] == 0);
        }
    }

    /**
     * Built eagerly when the class initialises, so the library load and nInit run once, before
     * getInstance can return.
     */
    private static TzLibApi ourInstance = new TzLibApi();

    public static TzLibApi getInstance() {
        return ourInstance;
    }

    /**
     * loadLibrary must come before nInit, because the native methods are only bound once the
     * library is loaded.
     */
    private TzLibApi() {
        System.loadLibrary("tz_lib_api_jni");
        // TimeZone Libライブラリ側の起動処理
        nInit();
    }

    private static native void nInit();
    private native int[] nGetTzInfo(int[] iDateInfo, double iLatitude, double iLongitude);

    /**
     * 指定位置・日時のタイムゾーン情報を取得する
     *
     * @param iLatitude 緯度
     * @param iLongitude 経度
     * @param iCalendar 日時情報(Java.util.Calendarクラス)
     * @return TzInfoクラス
     */
    public TzInfo getTzInfo(Double iLatitude, Double iLongitude, Calendar iCalendar) {

        // The Double coordinates are unboxed for the native call, so a null latitude or longitude
        // throws NullPointerException, and a null calendar fails at its first get.
        int[] dateInfoArray;
        int[] tzInfoArray;

        // 日付情報の作成
        dateInfoArray = new int[5];
        dateInfoArray[0] = iCalendar.get(Calendar.YEAR);
        // Turns Calendar's 0-based month into the 1-based month the native side expects; for
        // example JANUARY (0) is sent as 1. All five fields are read in the calendar's own time
        // zone.
        dateInfoArray[1] = iCalendar.get(Calendar.MONTH) + 1;
        dateInfoArray[2] = iCalendar.get(Calendar.DATE);
        dateInfoArray[3] = iCalendar.get(Calendar.HOUR_OF_DAY);
        dateInfoArray[4] = iCalendar.get(Calendar.MINUTE);

        // 各種時間情報の取得
        tzInfoArray = nGetTzInfo(dateInfoArray, iLatitude, iLongitude);

        return new TzInfo(tzInfoArray);
    }
}
