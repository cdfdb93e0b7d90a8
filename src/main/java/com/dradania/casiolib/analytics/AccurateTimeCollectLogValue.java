package com.dradania.casiolib.analytics;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * 時刻情報収集ログの送信用データ。 <br>
 * The raw value that one upload writes under accurate_time/logs/raw/date/key: the items in the
 * order they were added, under the key "logs".
 */
@IgnoreExtraProperties
public class AccurateTimeCollectLogValue {

    // Firebase のキー名としてフィールド名が使われる
    public List<AccurateTimeCollectLogItem> logs = new ArrayList<>();

    /**
     * ログを追加する<br>
     * @param item 追加するアイテム
     */
    public void AddLog(final AccurateTimeCollectLogItem item) {
        logs.add(item);
    }
}
