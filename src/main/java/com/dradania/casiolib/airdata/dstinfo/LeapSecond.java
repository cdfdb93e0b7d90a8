package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataVersion;

import java.util.Properties;

/**
 * うるう秒情報です。
 * <p>
 * The version file ({@link AirDataConfig.DstInfoFiles.LeapSecond#VERSION}, {@code version=N})
 * chooses the newer of the preset in the assets and the download; the leap second file beside it
 * ({@link AirDataConfig.DstInfoFiles.LeapSecond#LEAPSECOND}) holds {@code current} and
 * {@code next} (TAI - UTC in seconds now and after the next update) and the date of that update
 * ({@code year}, {@code month}, {@code day}).
 */
public final class LeapSecond extends AirDataVersion {
    private final Properties mLeapSecond;

    private LeapSecond(Context context) {
        super(context, AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getLocalFile(context, true),
                AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getLocalFile(context, false), KEY_VERSION);
        mLeapSecond = loadProperties(context, isUsePreset(),
                AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getLocalFile(context, isUsePreset()));
    }

    /**
     * うるう秒情報を読み込みます。
     *
     * @param context コンテキスト
     * @return うるう秒情報(ファイルがない場合、各値は-1)
     */
    static LeapSecond load(Context context) {
        return new LeapSecond(context);
    }

    public int getCurrentLeapSecond() {
        return getInt(mLeapSecond, "current");
    }

    public int getNextLeapSecond() {
        return getInt(mLeapSecond, "next");
    }

    public int getNextUpdateYear() {
        return getInt(mLeapSecond, "year");
    }

    public int getNextUpdateMonth() {
        return getInt(mLeapSecond, "month");
    }

    public int getNextUpdateDay() {
        return getInt(mLeapSecond, "day");
    }
}
