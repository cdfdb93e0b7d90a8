/*
 * Decodes a lap-memory record from raw bytes and formats it for display and sharing. The buffer
 * holds a 6-byte BCD header (year since 2000, month, day, hour, minute, second) followed by 7-byte
 * lap records. Lap is an inner view that reads mData by index on each call rather than copying, so
 * deleteLap shifts which record a Lap object sees. The constructor can expand an older layout by
 * inserting an hour-upper byte into each lap, dropping laps numbered 0xFF and rewriting hours
 * after a day rollover. Title, total length, unit and photo ID are carried alongside the bytes and
 * travel through Parcel with them.
 */
package com.dradania.casiolib.application;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * ラップタイムメモリのデータを管理するクラス。
 */
public final class LaptimeInfo implements Comparable, Parcelable {

    private static final String DEFAULT_UNIT = "km";

    private static final int LAP_NUMBER_BIT_MASK = 0xFF;
    private static final int LAP_NUMBER_NO_DATA = 0xFF;
    /**
     * getLapSize divides by this record length, so a trailing partial record is never treated as a
     * lap.
     */
    private static final int ONE_LAP_DATA_LENGTH = 7;

    // ラップデータ(Offset is start as first lap).
    private static final int OFFSET_FIRST_LAP = 6;
    private static final int LAP_OFFSET_NUMBER = 0;
    private static final int LAP_OFFSET_HOUR_LOWER = 1;
    private static final int LAP_OFFSET_HOUR_UPPER = 2;
    private static final int LAP_OFFSET_MINUTE = 3;
    private static final int LAP_OFFSET_SECOND = 4;
    /**
     * The last two lap bytes are BCD values that getSplitTime weights by 100 and 1 milliseconds.
     */
    private static final int LAP_OFFSET_T1KCRH = 5;
    private static final int LAP_OFFSET_T1KCRL = 6;

    // 表示部位のオフセット(0x00から).
    private static final int OFFSET_YEAR = 0;
    private static final int OFFSET_MONTH = 1;
    private static final int OFFSET_DAY = 2;
    private static final int OFFSET_HOUR = 3;
    private static final int OFFSET_MINUTE = 4;
    private static final int OFFSET_SECOND = 5;

    private static final int START_YEAR = 2000;

    /** Common LF. */
    private static final String LF = "\n";

    private static final String TIME_FORMAT = "%1$02d:%2$02d:%3$02d.%4$03d";

    /**
     * TIME_ZERO is the all-zero time in TIME_FORMAT, and getTimeString takes its leading
     * characters as the greyed prefix.
     */
    private static final String TIME_ZERO;

    private static final String TIME_ZERO_HTML_PREFIX = "<font color=#333333>";
    private static final String TIME_ZERO_HTML_SUFFIX = "</font>";

    /**
     * Cap applied by getLengthPerHour so a very short lap cannot produce an overlong value.
     */
    private static final int LENGTH_PER_HOUR_MAX_VALUE = 999999;

    //----------------------------------------------------------------------------------------------
    private final CasioLibUtil.DeviceType mDeviceType;
    private byte[] mData;
    private String mTitle = null;
    /**
     * -1 marks an unset total length, and mPhotoId uses -1 for no linked photo.
     */
    private int mLength = -1;
    private String mLengthUnit = null;
    private long mPhotoId = -1;

    static {
        TIME_ZERO = String.format(Locale.US, TIME_FORMAT, 0, 0, 0, 0);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * ラップタイムメモリのデータを生成する。
     *
     * @param deviceType 機種別名
     * @param data 解析するデータ(最後のゼロバイトがカットされる場合があるので、生データを入れる)
     * @param isLocalTime 旧形式からのデータ展開を行う場合は{@literal true}
     */
    public LaptimeInfo(final CasioLibUtil.DeviceType deviceType, final byte[] data,
                       final boolean isLocalTime) {
        mDeviceType = deviceType;
        // The copy pads with zeros to at least the 6 header bytes, so header getters never read
        // past the end; longer input is kept whole.
        mData = Arrays.copyOf(data, Math.max(data.length, OFFSET_FIRST_LAP));
        if (isLocalTime) {
            Log.d(Log.Tag.OTHER, "LaptimeInfo before=" + Arrays.toString(mData));
            updateDataFromOrigin();
            Log.d(Log.Tag.OTHER, "LaptimeInfo after =" + Arrays.toString(mData));
        }
    }

    /**
     * 現在のロケールでString.format("%.1f", 1.0f)してみる.
     *
     * @return 例：テストOK→true
     */
    private static boolean checkCurrentLocaleEnableFloat() {
        final String aFloatText = String.format("%.1f", 1.0f);
        // Accepts either '.' or ',' as the separator for 1.0; any other output sends
        // toDisplayDistance to the US-locale branch.
        return aFloatText != null &&
                (aFloatText.equals("1.0") || aFloatText.equals("1,0"));
    }

    /**
     * ミリ秒（ラップデータに含まれる形式）を時間にフォーマットした文字列に変換する。
     *
     * @param aMillis ミリ秒
     * @return 時間にフォーマットした文字列
     */
    public static Spanned getTimeString(final long aMillis) {
        // Hours are not wrapped at 24, so a 25-hour time formats as "25:00:00.000".
        final int aHour = (int) TimeUnit.MILLISECONDS.toHours(aMillis);
        final int aMinute = (int) TimeUnit.MILLISECONDS.toMinutes(aMillis) % 60;
        final int aSecond = (int) TimeUnit.MILLISECONDS.toSeconds(aMillis) % 60;
        final int aMil = (int) (aMillis % 1000);
        String aTime = String.format(Locale.US, TIME_FORMAT, aHour, aMinute, aSecond, aMil);
        // Example: 65,000 ms gives "00:01:05.000" with 4 zero digits, so "00:0" is grey. A minute
        // of 12 or more greys only "00:". Hours 1 to 9 grey just the first "0", and 10 or more
        // hours are left uncoloured.
        if (aHour < 10) {
            // 先頭の0を着色.
            int aZeroDigits;
            if (aHour != 0) {
                aZeroDigits = 1;
            } else {
                if (aMinute >= 10) {
                    aZeroDigits = 3;
                } else {
                    aZeroDigits = 4;
                }
            }
            aTime = TIME_ZERO_HTML_PREFIX + TIME_ZERO.substring(0, aZeroDigits) + TIME_ZERO_HTML_SUFFIX
                    + aTime.substring(aZeroDigits, aTime.length());
        }
        return Html.fromHtml(aTime);
    }

    /**
     * 距離を1/1000にした小数3桁の表示用文字列に変換する。
     *
     * @param aDisplayDistance 距離
     * @return 表示用の距離文字列
     */
    public static String toDisplayDistance(int aDisplayDistance) {
        String ret;
        if (checkCurrentLocaleEnableFloat()) {
            // 通常のロケールはこちらでOK.
            ret = String.format("%.3f", aDisplayDistance / 1000f);
        } else {
            // 小数点が'.'または','にならないロケールではUSロケールで整形する。
            ret = String.format(Locale.US, "%.3f", aDisplayDistance / 1000f);
        }
        return ret;
    }

    /**
     * Update old data format.<br>
     * 旧形式データの展開.
     */
    private void updateDataFromOrigin() {
        // 旧形式には時の上位桁がないため、各ラップに1バイト挿入する.
        for (int i = OFFSET_FIRST_LAP + 2; i < mData.length; i += ONE_LAP_DATA_LENGTH) {
            byte[] aNewGot = new byte[mData.length + 1];
            System.arraycopy(mData, 0, aNewGot, 0, i);
            System.arraycopy(mData, i, aNewGot, i + 1, mData.length - i);
            mData = aNewGot;
        }

        // Delete dummy lap data
        final LinkedList<Integer> aNeedDeleteIndex = new LinkedList<Integer>();
        // Indexes are collected first and deleted in descending order, because each deletion
        // shifts later laps down one position.
        for (int i = 0; i < getLapSize(); i++) {
            if (getLap(i).getLapNumber() == LAP_NUMBER_NO_DATA) {
                aNeedDeleteIndex.add(i);
            }
        }
        final Iterator<Integer> aDeleteIterator = aNeedDeleteIndex.descendingIterator();
        while (aDeleteIterator.hasNext()) {
            deleteLap(aDeleteIterator.next());
        }

        // Update lap hour data
        long P_DAY_SEC = TimeUnit.HOURS.toMillis(24);
        long aLastTime = 0;
        long aDayCount = 0;
        for (int i = 0; i < getLapSize(); i++) {
            Lap aLap = getLap(i);
            long aSplit = aLap.getSplitTime() + aDayCount;

            // See as 24h
            if (aSplit <= aLastTime) {
                aSplit += P_DAY_SEC;
                aDayCount += P_DAY_SEC;
            }
            if (aDayCount > 0) {
                aLap.setLapHour((int) TimeUnit.MILLISECONDS.toHours(aSplit));
            }
            aLastTime = aSplit;
        }
    }

    /**
     * 日時データの比較を行う。
     * 年月日時分秒の順に比較する。
     *
     * @param another 自身と比較するもう一つのラップタイムメモリデータ
     * @return 自身と同じ日時を記録したデータの場合は0、自身よりも新しい日時を記録したデータであれば正の値、
     *         自身よりも古い日時を記録している場合は負の値、{@link LaptimeInfo}以外の場合は-1
     */
    @Override
    public int compareTo(final Object another) {
        if (!(another instanceof LaptimeInfo)) {
            // Anything that is not a LaptimeInfo compares as -1.
            return -1;
        }

        LaptimeInfo anotherPrivateData = (LaptimeInfo) another;

        // まず年月日について比較
        int aRet;
        // The subtraction is another minus this, so sorting ascending puts newer records first.
        // For example, this in 2014 against another in 2015 returns 1.
        aRet = anotherPrivateData.getYear() - this.getYear();
        if (aRet != 0) {
            return aRet;
        }

        aRet = anotherPrivateData.getMonth() - this.getMonth();
        if (aRet != 0) {
            return aRet;
        }

        aRet = anotherPrivateData.getDay() - this.getDay();
        if (aRet != 0) {
            return aRet;
        }

        // 時分秒について比較
        aRet = anotherPrivateData.getHour() - this.getHour();
        if (aRet != 0) {
            return aRet;
        }

        aRet = anotherPrivateData.getMinute() - this.getMinute();
        if (aRet != 0) {
            return aRet;
        }

        aRet = anotherPrivateData.getSecond() - this.getSecond();
        return aRet;
    }

    /**
     * 指定されたラップナンバーが持つラップを削除する。
     *
     * @param aIndex 削除するラップの番号
     */
    public void deleteLap(int aIndex) {
        if (aIndex < 0 || getLapSize() <= aIndex) {
            throw new IndexOutOfBoundsException("aIndex=" + aIndex + ", max=" + getLapSize());
        }

        // Removing the record shifts all later laps down by one index, so existing Lap objects for
        // those indexes now read the following lap.
        byte[] aNew = new byte[mData.length - ONE_LAP_DATA_LENGTH];
        // 削除位置のオフセット
        int aCopyOffset = OFFSET_FIRST_LAP + aIndex * ONE_LAP_DATA_LENGTH;
        // コピー位置のオフセット
        int aGetOffset = aCopyOffset + ONE_LAP_DATA_LENGTH;
        int aCopySize = mData.length - aGetOffset;
        System.arraycopy(mData, 0, aNew, 0, aCopyOffset);
        System.arraycopy(mData, aGetOffset, aNew, aCopyOffset, aCopySize);
        mData = aNew;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 内部データを取得する。
     *
     * @return 内部データのコピー
     */
    public byte[] getData() {
        // Returns a copy, so changes by the caller do not alter this instance.
        return Arrays.copyOf(mData, mData.length);
    }

    /**
     * ラップタイムメモリに記録された日付データの日を取得する。
     *
     * @return ラップタイムメモリに記録された日付データの「日」
     */
    public int getDay() {
        // Header fields are BCD-encoded and decoded with BleUtil.toIntFromBCD.
        return BleUtil.toIntFromBCD(mData[OFFSET_DAY]);
    }

    /**
     * デバイスの種別を取得する。
     *
     * @return デバイスの種別
     */
    public CasioLibUtil.DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * ラップタイムメモリに記録されたデータの時を取得する。
     *
     * @return ラップタイムメモリに記録されたデータの「時」
     */
    public int getHour() {
        return BleUtil.toIntFromBCD(mData[OFFSET_HOUR]);
    }

    /**
     * 指定されたラップナンバーが持つラップを取得する。
     *
     * @param aIndex 取得するラップのラップナンバー
     * @return 指定されたラップナンバーのラップ
     */
    public Lap getLap(int aIndex) {
        if (aIndex < 0 || getLapSize() <= aIndex) {
            throw new IndexOutOfBoundsException("aIndex=" + aIndex + ", max=" + getLapSize());
        }

        // The returned Lap reads mData lazily and is not a snapshot of the current bytes.
        return new Lap(aIndex);
    }

    /**
     * ラップタイムメモリに未削除で記録された総ラップ数を取得する。
     *
     * @return 総ラップ数
     */
    public int getLapSize() {
        // Example: 27 bytes give (27 - 6) / 7 = 3 laps, and the 6-byte minimum gives 0.
        return (mData.length - OFFSET_FIRST_LAP) / ONE_LAP_DATA_LENGTH;
    }

    /**
     * このメモリでラップを計測した場合の合計距離を取得する。
     *
     * @return このメモリでラップを計測した場合の合計距離
     */
    public int getLength() {
        return mLength;
    }

    /**
     * 保持している距離の単位を取得する。
     *
     * @return このメモリでラップを計測した場合の合計距離の単位
     */
    public String getLengthUnit() {
        return mLengthUnit;
    }

    /**
     * ラップタイムメモリに記録されたデータの分を取得する。
     *
     * @return ラップタイムメモリに記録されたデータの「分」
     */
    public int getMinute() {
        return BleUtil.toIntFromBCD(mData[OFFSET_MINUTE]);
    }

    /**
     * ラップタイムメモリに記録されたデータの月を取得する。
     *
     * @return ラップタイムメモリに記録されたデータの「月」
     */
    public int getMonth() {
        return BleUtil.toIntFromBCD(mData[OFFSET_MONTH]);
    }

    /**
     * このラップタイムメモリのデータに紐づけて指定された写真のIDを取得する。
     *
     * @return 写真のID(登録されていない場合は{@literal -1})
     */
    public long getPhotoId() {
        return mPhotoId;
    }

    /**
     * ラップタイムメモリに記録されたデータの秒を取得する。
     *
     * @return ラップタイムメモリに記録されたデータの「秒」
     */
    public int getSecond() {
        return BleUtil.toIntFromBCD(mData[OFFSET_SECOND]);
    }

    /**
     * 他アプリ連携用の文字列を取得する。
     *
     * @return 他アプリ連携用の文字列
     */
    public String getSharedText() {
        String aLengthUnit = this.getLengthUnit();
        // Falls back to "km" when no unit has been set.
        aLengthUnit = (aLengthUnit != null) ? aLengthUnit : DEFAULT_UNIT;

        final StringBuilder aResult = new StringBuilder();

        // データのタイトル
        aResult.append("Title").append(',').append(this.getTitle()).append(LF);

        // データの日時
        aResult.append("Date").append(',');
        aResult.append(String.format(Locale.US, "%1$d/%2$02d/%3$02d,", this.getYear(), this.getMonth(), this.getDay()));
        aResult.append(String.format(Locale.US, "%1$02d:%2$02d:%3$02d", this.getHour(), this.getMinute(), this.getSecond()));
        aResult.append(LF);

        // データの総ラップ時間
        aResult.append("Total time").append(',').append(this.getTimeString(this.getTotalTime()).toString()).append(LF);

        // 総距離
        int aTmpDistance = this.getLength();
        aResult.append("Distance").append(',')
                .append(CasioLibUtil.toFloatString(toDisplayDistance(aTmpDistance)))
                .append(aLengthUnit).append(LF);

        // With no laps, only the Title, Date, Total time and Distance lines are produced.
        final int aLapNum = this.getLapSize();
        // ラップタイムが一つも存在しないときはヘッダー部分を出力しない。
        if (aLapNum > 0) {

            // ヘッダー部分 (Lap Count, Lap Time, Split Time, Speed (xxx/h))
            aResult.append("Lap No.").append(',').append("Lap time").append(',')
                    .append("Split time").append(',')
                    .append("Average speed(").append(aLengthUnit).append("/h)").append(LF);

            // データ部分
            for (int i = 0; i < aLapNum; i++) {
                LaptimeInfo.Lap aLap = this.getLap(i);

                int aLengthPerHour = aLap.getLengthPerHour();
                // "---" stands in for laps whose getLengthPerHour returns -1 (non-positive lap
                // time).
                String aLengpthPerHour = (aLengthPerHour < 0) ? "---"
                        : CasioLibUtil.toFloatString(toDisplayDistance(aLengthPerHour));
                aResult.append(aLap.getNumberFromIndex()).append(',')
                        .append(this.getTimeString(aLap.getLapTime())
                                .toString()).append(',')
                        .append(this.getTimeString(aLap.getSplitTime()).toString()).append(',')
                        .append(aLengpthPerHour)
                        .append(LF);
            }
        }
        return aResult.toString();
    }

    /**
     * ラップタイムメモリに記録された時刻を文字列として取得する。
     *
     * @return 時刻を表す文字列
     */
    public String getTime() {
        // 日時は年/月/日 時:分:秒の書式で表す。
        // [sample] 2014/12/26 12:23:32
        String aDate = String.format(Locale.US, "%1$d/%2$02d/%3$02d %4$02d:%5$02d:%6$02d",
                this.getYear(), this.getMonth(), this.getDay(),
                this.getHour(), this.getMinute(), this.getSecond());
        return aDate;
    }

    /**
     * 保持しているラップ計測のタイトルを取得する。
     *
     * @return ラップ計測のタイトル
     */
    public String getTitle() {
        String aTitle = mTitle;
        if (aTitle == null) {
            // The default title uses dashes between the date fields, unlike getTime, which uses
            // slashes.
            aTitle = String.format(Locale.US, "%1$d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d",
                    this.getYear(), this.getMonth(), this.getDay(),
                    this.getHour(), this.getMinute(), this.getSecond());
        }
        return aTitle;
    }

    /**
     * このデータの総ラップ時間を取得する。
     *
     * @return 総ラップ時間（ミリ秒）
     */
    public long getTotalTime() {
        // ラップが一つもない時は0
        final int aLapSize = getLapSize();
        // The last lap's split time is the cumulative total, and 0 is used when there are no laps.
        return aLapSize > 0 ? getLap(aLapSize - 1).getSplitTime() : 0;
    }

    /**
     * ラップタイムメモリに記録されたデータの年を取得する。
     *
     * @return ラップタイムメモリに記録されたデータの「年」
     */
    public int getYear() {
        // Example: a stored BCD byte 0x14 decodes to 14, which gives 2014.
        return START_YEAR + BleUtil.toIntFromBCD(mData[OFFSET_YEAR]);
    }

    /**
     * 無効なデータ（2000/00/00 00:00:00）なら{@literal true}。それ以外は{@literal false}
     *
     * @return {@literal true}=無効なデータ、{@literal false}=それ以外
     */
    public boolean isInvalid() {
        // An all-zero header is treated as invalid, because it decodes to 2000 with a month and
        // day of 0.
        return getYear() == START_YEAR && getMonth() == 0 && getDay() == 0 &&
                getHour() == 0 && getMinute() == 0 && getSecond() == 0;
    }

    /**
     * ラップ計測の合計距離を設定する。
     *
     * @param aLength ラップ計測の合計距離
     */
    public void setLength(final int aLength) {
        mLength = aLength;
    }

    /**
     * ラップ計測の単位を設定する。
     *
     * @param aUnit ラップ計測の合計距離の単位
     */
    public void setLengthUnit(final String aUnit) {
        mLengthUnit = aUnit;
    }

    /**
     * 写真のIDを設定する
     *
     * @param aPhotoId 写真のID(登録しない場合は{@literal -1}を設定)
     */
    public void setPhotoId(final long aPhotoId) {
        mPhotoId = aPhotoId;
    }

    /**
     * 設定するラップ計測のタイトルを設定する。
     *
     * @param aTitle 設定するラップ計測のタイトル
     */
    public void setTitle(final String aTitle) {
        this.mTitle = aTitle;
    }

    @Override
    public void writeToParcel(final Parcel aDest, final int aFlags) {
        // The write order here must match the read order in the Parcel constructor. The explicit
        // length lets that constructor size the buffer before readByteArray fills it.
        aDest.writeSerializable(mDeviceType);
        aDest.writeString(mTitle);
        aDest.writeInt(mData.length);
        aDest.writeByteArray(mData);
        aDest.writeInt(mLength);
        aDest.writeString(mLengthUnit);
        aDest.writeLong(mPhotoId);
    }

    /**
     * Create from parcel.
     */
    private LaptimeInfo(final Parcel aSrc) {
        // Data restored from a Parcel is used as is, with no old-format expansion.
        mDeviceType = (CasioLibUtil.DeviceType) aSrc.readSerializable();
        mTitle = aSrc.readString();
        int aLength = aSrc.readInt();
        mData = new byte[aLength];
        aSrc.readByteArray(mData);
        mLength = aSrc.readInt();
        mLengthUnit = aSrc.readString();
        mPhotoId = aSrc.readLong();
    }

    public static final Parcelable.Creator<LaptimeInfo> CREATOR = new Parcelable.Creator<LaptimeInfo>() {
        @Override
        public LaptimeInfo createFromParcel(Parcel source) {
            return new LaptimeInfo(source);
        }

        @Override
        public LaptimeInfo[] newArray(int size) {
            return new LaptimeInfo[size];
        }
    };

    //----------------------------------------------------------------------------------------------
    /**
     * 各ラップに記録された数値を管理するクラス。
     */
    public class Lap {
        private final int mIndex;

        /**
         * ラップを生成する。
         *
         * @param aIndex ラップナンバー
         */
        private Lap(final int aIndex) {
            mIndex = aIndex;
        }

        private int getLapHour() {
            // The hour spans two BCD bytes: for example, a lower byte of 0x24 and an upper byte of
            // 0x01 give 24 + 100 = 124 hours.
            return BleUtil.toIntFromBCD(mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_LOWER])
                    + 100 * BleUtil.toIntFromBCD(mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_UPPER]);
        }

        private int getLapMinute() {
            return BleUtil.toIntFromBCD(mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_MINUTE]);
        }

        private int getLapNumber() {
            // Masking to an unsigned value lets the 0xFF no-data marker compare as 255.
            return mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_NUMBER] & LAP_NUMBER_BIT_MASK;
        }

        private int getLapSecond() {
            return BleUtil.toIntFromBCD(mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_SECOND]);
        }

        private int getLapT1kcrh() {
            return BleUtil.toIntFromBCD(mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_T1KCRH]);
        }

        private int getLapT1kcrl() {
            return BleUtil.toIntFromBCD(mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_T1KCRL]);
        }

        private void setLapHour(int aHour) {
            // 下位2桁と上位桁に分けてBCDで保存する。
            final int aHourLower = aHour % 100;
            final int aHourUpper = aHour / 100;

            mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_LOWER]
                    = BleUtil.toBCDFromInt(aHourLower);
            mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_UPPER]
                    = BleUtil.toBCDFromInt(aHourUpper);
        }

        /**
         * 指定されたオブジェクトが自身と等しいかを判定する。
         * 自身と同じラップを表すオブジェクトの場合にtrueとし、それ以外の場合false。
         *
         * @return 指定されたオブジェクトが自身と等しい場合はtrue、そうでなければfalse
         * @param obj 自身と等しいかを判定するオブジェクト
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LaptimeInfo.Lap)) {
                return false;
            }
            // Equality depends only on the index, so laps at the same index of different
            // LaptimeInfo objects are equal; hashCode matches this rule.
            return mIndex == ((LaptimeInfo.Lap) obj).mIndex;
        }

        /**
         * ラップを計測した時間を取得する。
         *
         * @return ラップ時間
         */
        public long getLapTime() {
            if (mIndex == 0) {
                return this.getSplitTime();
            } else {
                // Lap time is the difference between consecutive splits, and the first lap's time
                // is its own split.
                return this.getSplitTime() - LaptimeInfo.this.getLap(mIndex - 1).getSplitTime();
            }
        }

        /**
         * このラップの時速で表した距離を取得する。
         *
         * @return このラップの時速で表した距離(ラップ時間が0以下の場合は-1)
         */
        public int getLengthPerHour() {
            long lapTime = getLapTime();
            if (lapTime <= 0) {
                return -1;
            }
            // Divides the whole memory's length by this lap's time in hours, then floors and caps
            // the result. Example: length 1000 over 360,000 ms (0.1 h) gives 10000, shown as
            // "10.000".
            int ret = (int) Math.floor(LaptimeInfo.this.getLength()
                    / (lapTime / 1000.0f / 60.0f / 60.0f));
            ret = ret > LENGTH_PER_HOUR_MAX_VALUE ? LENGTH_PER_HOUR_MAX_VALUE : ret;
            return ret;
        }

        /**
         * ラップナンバーを取得する。
         *
         * @return ラップナンバー
         */
        public int getNumberFromIndex() {
            return mIndex + 1;
        }

        /**
         * 開始時刻からのラップ時間を取得する。
         *
         * @return 開始時刻からのラップ時間
         */
        public long getSplitTime() {
            // Example: hour 1, minute 2, second 3 and the last two bytes 4 and 56 give 3,600,000 +
            // 120,000 + 3,000 + 400 + 56 = 3,723,456 ms.
            return (long) getLapT1kcrl()
                    + getLapT1kcrh() * 100
                    + getLapSecond() * 1000
                    + getLapMinute() * 60 * 1000
                    + getLapHour() * 60L * 60L * 1000L;
        }

        /**
         * このクラスのインスタンスの識別用ハッシュコードを取得する。
         * 対応するラップナンバーをそのまま返す。
         *
         * @return ハッシュコード
         */
        @Override
        public int hashCode() {
            return mIndex;
        }

    }
}
