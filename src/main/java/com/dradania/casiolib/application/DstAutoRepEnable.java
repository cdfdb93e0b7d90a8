/*
 * Holds the table of time zones that support automatic daylight-saving updates, each mapped to an
 * integer radio ID. load reads the configured CSV asset, skips its title line and keys each row by
 * its time-zone value times 60, rounded. When no path is configured, the instance enables every
 * zone and has no table, so getRadioId gives 0. isEnableAutoSetting and getRadioId must be called
 * with keys in the same times-60 form.
 */
package com.dradania.casiolib.application;

import android.content.Context;
import android.util.SparseArray;

import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.IOException;

/**
 * 自動サマータイム更新対応タイムゾーン・地域情報を管理するクラス。
 * このクラスは設定のmDstAutoRepEnableFilePathで指定したCSVファイルを解析し、
 * 対応しているタイムゾーンに対し、対応する{@literal RadioId}を管理している。
 * CSVファイルは先頭行にタイトルを持ち、各行はそれぞれ<em>タイムゾーン,RadioId</em>の順で対応関係をもっている。
 * @see CasioLib#getConfig()
 */
public final class DstAutoRepEnable {

    /**
     * A row needs at least two comma-separated columns; any columns after the second are ignored.
     */
    private static final int MIN_LENGTH = 2;
    private static final int INDEX_TIME_ZONE = 0;
    private static final int INDEX_RADIO_ID = 1;

    /** 全地域対応 */
    private final boolean mAllEnabled;
    /** タイムゾーン対RadioIdの対応表(key:CSVのタイムゾーン値×60) */
    private final SparseArray<DstAutoRepInfo> mEnableTimeZoneData;

    /**
     * コンストラクタ。
     *
     * @param allEnabled 全地域対応
     * @param data 対応表
     */
    private DstAutoRepEnable(final boolean allEnabled, final SparseArray<DstAutoRepInfo> data) {
        mAllEnabled = allEnabled;
        mEnableTimeZoneData = data;
    }

    /**
     * 対応表データを読み込む。
     *
     * @param context {@link Context}
     * @return {@link DstAutoRepEnable}
     */
    public static DstAutoRepEnable load(final Context context) {
        final String path = CasioLib.getInstance().getConfig().mDstAutoRepEnableFilePath;
        if (path == null) {
            // With no configured path, every time zone counts as enabled and getRadioId returns 0
            // for all of them.
            return new DstAutoRepEnable(true, null);
        }

        // ret stays null if the asset cannot be opened or reading throws IOException, so callers
        // of load must handle null.
        DstAutoRepEnable ret = null;
        FileReader reader = null;
        try {
            reader = FileReader.createFromAssets(context, path);
            if (reader != null) {
                ret = load(reader);
            }
        } catch (final IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                // Closing in finally releases the reader whether parsing succeeds or throws.
                reader.close();
            }
        }

        return ret;
    }

    /**
     * ファイルを読み込む。
     *
     * @param reader {@link FileReader}
     * @return {@link DstAutoRepEnable}
     * @throws IOException 入出力例外
     */
    private static DstAutoRepEnable load(final FileReader reader) throws IOException {
        String line;
        boolean isTitle = true;
        final SparseArray<DstAutoRepInfo> tmp = new SparseArray<>();

        while ((line = reader.readLine()) != null) {
            // The first line of the file is a title row and is always skipped.
            if (isTitle) {
                isTitle = false;
                continue;
            }

            // 1行ずつ分離
            final String[] keyValue = line.split(",");

            // キー、値を取得(キー:タイムゾーン, 値:RadioId)
            String strTimeZone = null;
            String strRadioId = null;

            if (keyValue.length >= MIN_LENGTH) {
                strTimeZone = keyValue[INDEX_TIME_ZONE];
                strRadioId = keyValue[INDEX_RADIO_ID];
            } else {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            try {
                // Example: a row "5.5,3" gives key round(5.5 * 60) = 330 with radio ID 3, and
                // "-3.5" gives -210. A repeated key replaces the earlier row, and a non-numeric
                // field logs the row and skips it.
                final int key = Math.round(Float.parseFloat(strTimeZone) * 60.0f);
                final DstAutoRepInfo value = new DstAutoRepInfo();
                value.mRadioId = Integer.parseInt(strRadioId);
                tmp.put(key, value);
            } catch (final NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }
        // Even an empty table produces a non-all-enabled instance, so every lookup on it then
        // reports not enabled.
        return new DstAutoRepEnable(false, tmp);
    }

    /**
     * タイムゾーンに対応するRadioIdを取得する。
     * @param timeZone タイムゾーン
     * @return RadioId(対応がない場合は0)
     */
    public int getRadioId(final int timeZone) {
        int radioId = 0;
        // The table is null for the all-enabled instance, so the null check avoids a lookup on it.
        final DstAutoRepInfo info = mEnableTimeZoneData == null ? null : mEnableTimeZoneData.get(timeZone);
        if (info != null) {
            radioId = info.mRadioId;
        }
        return radioId;
    }

    /**
     * タイムゾーンがサマータイム自動更新対応地域か判定する。
     *
     * @param timeZone タイムゾーン
     * @return サマータイム自動更新対応の場合は{@literal true}, それ以外は{@literal false}
     */
    public boolean isEnableAutoSetting(final int timeZone) {
        boolean enable = false;
        if (mAllEnabled) {
            enable = true;
        } else {
            // The table is non-null here because only the CSV loader creates instances with
            // mAllEnabled false.
            if (mEnableTimeZoneData.get(timeZone) != null) {
                enable = true;
            }
        }
        return enable;
    }

    /**
     * 対応表クラス。
     */
    private static class DstAutoRepInfo {
        /** RadioId */
        public int mRadioId;
    }
}
