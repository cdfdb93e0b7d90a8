package com.dradania.casiolib.analytics;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * 時計接続情報収集ログの送信用データ。 <br>
 * The raw value that one upload writes under watch_connection/logs/raw/date/key: the items in the
 * order they were added, under the key "logs".
 */
@IgnoreExtraProperties
public class WatchConnectionCollectLogValue {

    // Firebase のキー名としてフィールド名が使われる
    public List<WatchConnectionCollectLogItem> logs = new ArrayList<>();

    /**
     * ログを追加する<br>
     * @param item 追加するアイテム
     */
    public void AddLog(final WatchConnectionCollectLogItem item) {
        logs.add(item);
    }
}
