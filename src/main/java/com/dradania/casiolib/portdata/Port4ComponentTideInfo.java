package com.dradania.casiolib.portdata;

import android.content.Context;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * One tide station of the four-component tide table (M2, S2, K1, O1), read from a row of the
 * asset CSV: {@code list no, id, port name, latitude, longitude, Z0, four amplitudes (cm), four
 * phases (degrees)} after a header row. Besides the fields it builds the 110-byte record written
 * to the watch.
 */
public final class Port4ComponentTideInfo {
    /** ファイル名 */
    private static final String FILE_NAME = "Texts/port_4_component_tide.txt";

    /** 分潮の数. */
    private static final int COMPONENT_SIZE = 4;

    /** リストNo. */
    private final int mListNo;
    /** 検潮所コード. */
    private final int mId;
    /** 検潮所名. */
    private final String mPortName;
    /** 北緯. */
    private final double mLatitude;
    /** 東経. */
    private final double mLongitude;
    /** 平均水面(Z0). */
    private final double mZ0;
    /** 振幅(cm). */
    private final double[] mAmplitude;
    /** 遅角(度). */
    private final double[] mPhase;

    private Port4ComponentTideInfo(int aListNo, int aId, String aPortName, double aLatitude, double aLongitude,
                                   double aZ0, double[] aAmplitude, double[] aPhase) {
        mListNo = aListNo;
        mId = aId;
        mPortName = aPortName;
        mLatitude = aLatitude;
        mLongitude = aLongitude;
        mZ0 = aZ0;
        mAmplitude = aAmplitude;
        mPhase = aPhase;
    }

    /**
     * 検潮所コードを取得する.
     */
    public int getId() {
        return mId;
    }

    /**
     * Bluetooth書き込み用のデータ配列を取得する.
     * Layout: list no (1), name (18), latitude, longitude (8 each), time zone, DST difference (in
     * units of 15 minutes) and DST rule (1 each), Z0 (8), then the four amplitudes and the four
     * phases (8 each); doubles little-endian.
     *
     * @param context [IN]
     *
     * @return Bluetooth書き込み用のデータ
     */
    public byte[] getWriteData(Context context) {
        DstIdData dstIdData = DstIdData.load(context, CasioLibUtil.DeviceType.GPW_2000);
        CityInfo cityInfo = CityInfo.createCityInfoFromTzLib(null, mLatitude, mLongitude, dstIdData);

        ByteBuffer buffer = ByteBuffer.allocate(46 + COMPONENT_SIZE * 2 * 8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) mListNo);
        // 名前領域は固定長
        buffer.put(CasioLibUtil.getBytes(mPortName, 18));
        buffer.position(1 + 18);
        buffer.putDouble(mLatitude);
        buffer.putDouble(mLongitude);
        buffer.put((byte) (cityInfo.getTimeZone(null) / 15));
        buffer.put((byte) (cityInfo.getDstDiff(null) / 15));
        buffer.put((byte) cityInfo.getDstRule(null));
        buffer.putDouble(mZ0);
        for (double amplitude : mAmplitude) {
            buffer.putDouble(amplitude);
        }
        for (double phase : mPhase) {
            buffer.putDouble(phase);
        }
        return buffer.array();
    }

    /**
     * ファイルから処理可能な形式でデータを取得する.
     *
     * @param aContext [IN]
     *
     * @return ポートのリスト(読めない行は除く)
     */
    public static List<Port4ComponentTideInfo> load(Context aContext) {
        List<Port4ComponentTideInfo> list = new ArrayList<>();
        FileReader reader = null;
        try {
            reader = FileReader.createFromAssets(aContext, FILE_NAME);
            String line;
            boolean skipHeader = true;
            while ((line = reader.readLine()) != null) {
                if (skipHeader) {
                    skipHeader = false;
                    continue;
                }
                String[] params = line.split(",", -1);
                if (params.length < 6 + COMPONENT_SIZE * 2) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    continue;
                }
                try {
                    double[] amplitude = new double[COMPONENT_SIZE];
                    double[] phase = new double[COMPONENT_SIZE];
                    for (int i = 0; i < COMPONENT_SIZE; i++) {
                        amplitude[i] = Double.parseDouble(params[6 + i]);
                        phase[i] = Double.parseDouble(params[6 + COMPONENT_SIZE + i]);
                    }
                    list.add(new Port4ComponentTideInfo(Integer.parseInt(params[0]), Integer.parseInt(params[1]),
                            params[2], Double.parseDouble(params[3]), Double.parseDouble(params[4]),
                            Double.parseDouble(params[5]), amplitude, phase));
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                }
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return list;
    }
}
