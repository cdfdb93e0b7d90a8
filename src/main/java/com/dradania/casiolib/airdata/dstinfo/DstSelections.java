package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * DST Selectionデータです。
 * <p>
 * The selection file ({@link AirDataConfig.DstInfoFiles.DstRule#SELECTION}) holds one entry per
 * line, each a comma-separated list of byte values that is written to the watch as it is.
 */
public final class DstSelections {
    private final List<byte[]> mData;

    private DstSelections(List<byte[]> data) {
        mData = data;
    }

    /**
     * DST Selectionデータを読み込みます。
     *
     * @param context コンテキスト
     * @param useDownloadFile ダウンロードしたファイルを使う場合true、アセットを使う場合false
     * @return DST Selectionデータ(読めない場合は空)
     */
    static DstSelections load(Context context, boolean useDownloadFile) {
        List<byte[]> data = new ArrayList<>();
        FileReader reader = null;
        try {
            if (useDownloadFile) {
                reader = FileReader.createFromFile(AirDataConfig.DstInfoFiles.DstRule.SELECTION.getLocalFile(context, false));
            } else {
                reader = FileReader.createFromAssets(context, AirDataConfig.DstInfoFiles.DstRule.SELECTION.getLocalFile(context, true).getPath());
            }
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                try {
                    data.add(AirData.getBinaryFromValue(line));
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown DST Selection data:" + line, e);
                }
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return new DstSelections(data);
    }

    /**
     * @return エントリ数
     */
    public int getSize() {
        return mData.size();
    }

    /**
     * @param index index
     * @return 指定したエントリのbyte配列
     */
    public byte[] getData(int index) {
        return mData.get(index);
    }
}
