/*
 * Loads tide-station records from a comma-separated asset file and packs one station into a fixed
 * 1008-byte buffer for a Bluetooth write. The public load(Context) opens the asset and hands it to
 * the private load(FileReader). That method skips the header line, drops rows that are short or
 * fail number parsing, and builds one instance per remaining row, in file order. getWriteData then
 * lays out, in this order: the list number, the name, the coordinates, three bytes of time-zone
 * data from a CityInfo lookup on the coordinates, Z0, the graph pattern, and 60 cosine and 60 sine
 * harmonic constants, all doubles in little-endian form.
 */
package com.dradania.casiolib.portdata;

import android.content.Context;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Port60ComponentTideInfo {
    /** ファイル名 */
    private static final String FILE_NAME = "Texts/port_60_component_tide.txt";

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
    /** 東経アプリ. */
    private final double mLongitudeApp;
    /** 平均水面(Z0). */
    private final double mZ0;
    /** 国. */
    private final String mCountry;
    /** 地方. */
    private final String mArea;
    /** グラフ描画方法. */
    private final String mGraphPattern;
    /** 調和定数(h・cosφ)(cm). */
    private List<Double> mHcA;
    /** 調和定数(h・sinφ)(cm). */
    private List<Double> mHcP;

    /**
     * コンストラクタ
     */
    private Port60ComponentTideInfo(int aListNo, int aId,
                                    String aPortName,
                                    double aLatitude, double aLongitude,
                                    double aZ0,
                                    String aGraphPattern,
                                    List<Double> aHcA,
                                    List<Double> aHcP,
                                    double aLongitudeApp,
                                    String aCountry, String aArea) {
        mListNo = aListNo;
        mId = aId;
        mPortName = aPortName;
        mLatitude = aLatitude;
        mLongitude = aLongitude;
        mZ0 = aZ0;
        mGraphPattern = aGraphPattern;
        // Both harmonic lists are kept by reference, and the getters return them as they are, so a
        // caller that edits a returned list also changes what getWriteData later writes.
        mHcA = aHcA;
        mHcP = aHcP;
        mLongitudeApp = aLongitudeApp;
        mCountry = aCountry;
        mArea = aArea;
    }

    /**
     * リストNoを取得する.
     */
    public int getListNo() {
        return mListNo;
    }

    /**
     * ポート名を取得する.
     */
    public String getPortName() {
        return mPortName;
    }

    /**
     * 地方を取得する.
     */
    public String getArea() {
        return mArea;
    }

    /**
     * 国を取得する.
     */
    public String getCountry() {
        return mCountry;
    }

    /**
     * 緯度を取得する.
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * 経度を取得する.
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * 経度(アプリ用)を取得する.
     */
    public double getLongitudeApp() {
        return mLongitudeApp;
    }

    /**
     * 平均水面(Z0)を取得する.
     */
    public double getZ0() {
        return mZ0;
    }

    /**
     * 検潮所コードを取得する.
     */
    public int getId() {
        return mId;
    }

    /**
     * 調和定数値(h・cosφ)を取得する.
     */
    public List<Double> getValue_HcA() {
        return mHcA;
    }

    /**
     * 調和定数値(h・sinφ)を取得する.
     */
    public List<Double> getValue_HcP() {
        return mHcP;
    }

    /**
     * Bluetooth書き込み用のデータ配列を取得する.
     *
     * @param context [IN]
     *
     * @return Bluetooth書き込み用のデータ
     */
    public byte[] getWriteData(Context context) {
        // Each harmonic block always takes 60 slots: a shorter list is padded with 0.0 and entries
        // past index 59 are never written.
        final int TABLE_SIZE = 60;
        int index = 0;
        DstIdData dstIdData = DstIdData.load(context, CasioLibUtil.DeviceType.GPW_2000);
        // The CityInfo lookup uses only the station's coordinates; it supplies the time zone, DST
        // difference and DST rule bytes written below.
        CityInfo cityInfo = CityInfo.createCityInfoFromTzLib(null, mLatitude, mLongitude, dstIdData);

        // The size is exactly the sum of the fields written: 1 + 18 + 8 + 8 + 3 + 8 + 2 + 60*8 +
        // 60*8 = 1008, so the last write ends at the last byte.
        byte[] writeData = new byte[1008];
        writeData[index++] = (byte)mListNo;
        byte[] name = CasioLibUtil.getBytes(mPortName, 18);
        System.arraycopy(name, 0, writeData, index, name.length);
        // 名前領域は固定長
        index += 18;
        // Each double is stored as its 8 IEEE 754 bytes, least significant byte first.
        byte[] latitude = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(mLatitude).array();
        System.arraycopy(latitude, 0, writeData, index, 8);
        index += 8;
        byte[] longitude = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(mLongitude).array();
        System.arraycopy(longitude, 0, writeData, index, 8);
        index += 8;
        // Each of the three values is integer-divided by 15 and then cut to one byte; for example,
        // a time zone value of 540 is written as 36.
        writeData[index++] = (byte) (cityInfo.getTimeZone(null) / 15);
        writeData[index++] = (byte) (cityInfo.getDstDiff(null) / 15);
        writeData[index++] = (byte) cityInfo.getDstRule(null);
        byte[] z0 = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(mZ0).array();
        System.arraycopy(z0, 0, writeData, index, z0.length);
        index += z0.length;

        int graphPattern = 0;
        if (false == TextUtils.isEmpty(mGraphPattern)) {
            String strFormula = mGraphPattern.replace("A", "1")
                                           .replace("B", "2")
                                           .replace("C", "3")
                                           .replace("D", "4")
                                           .replace("E", "5")
                                           .replace("F", "6")
                                           .replace("G", "7")
                                           .replace("H", "8")
                                           .replace("I", "9");

            graphPattern = Integer.parseInt(strFormula);
        }
        // The pattern is written in two bytes, low byte first, so 12 becomes 0x0C, 0x00; bits
        // above the lowest 16 are dropped.
        writeData[index++] = (byte)(graphPattern & 0xFF);
        writeData[index++] = (byte)((graphPattern >> 8) & 0xFF);

        double value;
        byte[] valueForWrite;
        for (int i = 0; i < TABLE_SIZE; i++) {
            value = 0;
            if (i < mHcA.size()) {
                value = mHcA.get(i);
            }

            valueForWrite = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array();
            System.arraycopy(valueForWrite, 0, writeData, index, 8);
            index += 8;
        }
        // The sine block starts right after the 480-byte cosine block and is padded the same way.
        for (int i = 0; i < TABLE_SIZE; i++) {
            value = 0;
            if (i < mHcP.size()) {
                value = mHcP.get(i);
            }

            valueForWrite = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array();
            System.arraycopy(valueForWrite, 0, writeData, index, 8);
            index += 8;
        }

        return writeData;
    }

    /**
     * グラフ描画方法を取得する.
     *
     * @return グラフ描画方法
     */
    public String getGraphPattern() {
        return mGraphPattern;
    }

    /**
     * ファイルから処理可能な形式でデータを取得する.
     *
     * @param aContext [IN]
     *
     * @return ポートのリスト
     */
    public static List<Port60ComponentTideInfo> load(Context aContext) {
        // When reading fails, the IOException is logged and the caller gets an empty list rather
        // than null. The reader is closed in every case.
        List<Port60ComponentTideInfo> result = null;
        FileReader reader = null;
        try {
            reader = FileReader.createFromAssets(aContext, FILE_NAME);
            result = load(reader);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return (result == null) ? Collections.<Port60ComponentTideInfo>emptyList() : result;
    }

    /**
     * ファイルから処理可能な形式でデータを取得する.
     *
     * @param aReader [IN]
     *
     * @return ポートのリスト
     */
    private static List<Port60ComponentTideInfo> load(FileReader aReader) throws IOException {
        List<Port60ComponentTideInfo> list = new ArrayList<Port60ComponentTideInfo>();

        // Only the first line is treated as a header; every later line is parsed as data.
        boolean skipHeader = true;
        while (true) {
            String line = aReader.readLine();
            if (line == null) {
                break;
            }

            if (skipHeader) {
                skipHeader = false;
                continue;
            }

            // The -1 limit keeps trailing empty fields, so a row whose last columns are blank
            // still counts 132 fields. Such a row is then rejected later, when its empty numeric
            // fields fail to parse.
            String[] params = line.split(",", -1);
            if (params.length < 132) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            // リストNo
            String listNoStr = params[0];

            // 検潮所コード
            String idStr = params[1];

            // 検潮所名
            String portName = params[2];

            // 北緯
            String strLatitude = params[3];

            // 東経
            String strLongitude = params[4];

            // 平均水面(Z0)
            String strZ0 = params[5];

            // グラフ描画方法
            String graphPattern = params[8];

            // 調和定数(h・cosφ)(cm) 1-60まで
            List<String> dataAList = new ArrayList<>();
            // The column layout is: 0 to 5 are the list number, code, name, latitude, longitude
            // and Z0; 8 is the graph pattern; 9 to 68 are the cosine values; 69 to 128 are the
            // sine values; 129 to 131 are the app longitude, country and area. Columns 6 and 7 are
            // never read.
            for (int i = 0; i < 60; i++) {
                dataAList.add(params[i + 9]);
            }

            // 調和定数(h・sinφ)(cm) 1-60まで
            List<String> dataBList = new ArrayList<>();
            for (int i = 0; i < 60; i++) {
                dataBList.add(params[i + 9 + 60]);
            }

            String strLongitudeApp = params[129];
            String country = params[130];
            String area = params[131];

            // If any single number fails to parse, the whole row is skipped, so no station is
            // built with partial harmonic data.
            try {
                int listNo = Integer.parseInt(listNoStr);
                int id = Integer.parseInt(idStr);
                double latitude = Double.parseDouble(strLatitude);
                double longitude = Double.parseDouble(strLongitude);
                double z0 = Double.parseDouble(strZ0);

                // 調和定数(h・cosφ)(cm)
                List<Double> dataA = new ArrayList<>();
                for (String dataStr : dataAList) {
                    dataA.add(Double.parseDouble(dataStr));
                }

                // 調和定数(h・sinφ)(cm)
                List<Double> dataB = new ArrayList<>();
                for (String dataStr : dataBList) {
                    dataB.add(Double.parseDouble(dataStr));
                }

                double longitudeApp = Double.parseDouble(strLongitudeApp);

                list.add(new Port60ComponentTideInfo(listNo, id,
                        portName,
                        latitude, longitude,
                        z0,
                        graphPattern,
                        dataA,
                        dataB,
                        longitudeApp,
                        country, area));
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }

        return list;
    }
}
