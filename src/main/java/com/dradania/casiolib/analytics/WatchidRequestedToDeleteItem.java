/*
 * Holds a watch ID deletion request for Firebase mapping: v01 is the watch ID and v02 is the
 * request time as UTC text. The no-argument constructor serves the Firebase mapper, and the other
 * constructor formats the time.
 */
package com.dradania.casiolib.analytics;

import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.google.firebase.database.IgnoreExtraProperties;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Watch IDの削除要求登録のためのアイテムクラス。 <br>
 * WatchidRequestedToDeleteItem
 */
@IgnoreExtraProperties
public class WatchidRequestedToDeleteItem {

    /**
     * Same millisecond pattern as the connection log collect time.
     */
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

    // Firebase のキー名としてフィールド名が使われる
    public String v01;
    public String v02;

    /**
     * Firebase のデータマッピング用。<br>
     * コンストラクタ
     */
    public WatchidRequestedToDeleteItem() { }

    /**
     * アイテムの生成<br>
     * @param watchId 削除要求対象の Watch ID
     * @param requestedTimeMills 削除要求時刻
     */
    public WatchidRequestedToDeleteItem(final String watchId, final long requestedTimeMills) {
        this.v01 = watchId;
        // Uses a new formatter on each construction with an English locale and the common UTC
        // zone, so the text does not depend on device settings.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        this.v02 = dateFormat.format(TimeCorrectInfo.getCommonDate(requestedTimeMills));
    }

    /**
     * アイテムのデバッグ用文字列表現<br>
     * @return アイテムの文字列表現
     */
    @Override
    public String toString() {
        return "WatchidRequestedToDeleteItem{v01=" + v01
                + ", v02=" + v02
                + "}";
    }
}
