package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.DstAutoRepEnable;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * DST Watch State(ウォッチのホームタイム・ワールドタイムの都市とサマータイム状態)の値を解析し、
 * 設定に応じた書き込み値を生成するクラス.
 * <p>
 * No file of the project gives the layout of the characteristic; this class fixes it. The watch
 * holds its cities in entries of two: the first byte of an entry is its number, which is the
 * number of its first city (0: home time and world time 1, 2: world time 2 and 3, 4: world time 4
 * and 5; the value cache keeps the entries by that byte). Models without five world time cities
 * use entry 0 only. After the number byte, each of the two cities takes a slot:
 * <ul>
 * <li>state: bit0 DST on, bit1 auto DST (the app sets bit0 from the city's rule), bit2 the DST
 * state that the watch itself answers for an auto city (models with the Auto DST reply)</li>
 * <li>city number, 2 bytes little endian ({@value #UNKNOWN_CITY_NO}: a city that is not in the
 * city file)</li>
 * <li>time zone, signed, in 15-minute units</li>
 * <li>DST difference, in 15-minute units (4 is one hour, as the DST offset of Setting for Basic)</li>
 * <li>DST rule number</li>
 * </ul>
 * Models that use city names on DST settings (module 5427) hold, in place of the number, zone,
 * difference and rule, the city's display name in 8 bytes (UTF-8, padded with 0).
 */
public final class DstWatchStateValuesCreator {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private DstWatchStateValuesCreator() {
    }

    /**
     * DstWatchStateValuesReaderの読み込み結果を受け取るリスナー.
     */
    public interface IOnReadDstWatchStateValuesListener {

        /**
         * 読み込みが終わった.
         * @param aStatus GATTステータス(0:成功)
         */
        void onReadDstWatchStateValues(int aStatus);
    }

    /**
     * DstWatchStateValuesの書き込み結果を受け取るリスナー.
     */
    public interface IOnWriteDstWatchStateValuesListener {

        /**
         * 書き込みが終わった.
         * @param aStatus GATTステータス(0:成功)
         */
        void onWriteDstWatchStateValues(int aStatus);
    }

    /**
     * The number that TimeCorrectInfoUpdater and LocationUtils take for a city made from time zone
     * data instead of the city file.
     */
    private static final int UNKNOWN_CITY_NO = 65533;

    /** DST difference (minutes) of a city made from a time zone that gives none. */
    private static final int DEFAULT_DST_DIFF = 60;

    /** Bits of the state byte of a city. */
    private static final int STATE_DST_ON = 0x01;
    private static final int STATE_AUTO = 0x02;
    private static final int STATE_AUTO_DST_REP_ON = 0x04;

    /** Size of a city's slot: state, city number (2), time zone, DST difference, DST rule. */
    private static final int SLOT_SIZE = 6;

    /** Size of a city's slot on module 5427: state and the display name. */
    private static final int SLOT_SIZE_5427 = 9;
    private static final int CITY_NAME_SIZE_5427 = SLOT_SIZE_5427 - 1;

    /** Minutes of one unit of the time zone and the DST difference. */
    private static final int ZONE_UNIT_MINUTES = 15;

    /** The entry numbers of a model with five world time cities. */
    private static final int[] WT5CITY_ENTRY_NUMBERS = {0, 2, 4};

    /** The city numbers of the home time and the first world time city. */
    private static final int HT = 0;
    private static final int WT = 1;
    private static final int WT5CITY_LAST = 5;

    /**
     * ウォッチに書き込むDST Watch State値一式.
     */
    public static class DstWatchStateValues {

        /** The entries to write, in the order of their numbers. */
        private final List<byte[]> mValues;
        private final boolean mDstStateHTAuto;
        private final boolean mDstStateHTDstOn;

        private DstWatchStateValues(final List<byte[]> aValues, final boolean aDstStateHTAuto, final boolean aDstStateHTDstOn) {
            mValues = aValues;
            mDstStateHTAuto = aDstStateHTAuto;
            mDstStateHTDstOn = aDstStateHTDstOn;
        }

        /**
         * @return ホームタイムのサマータイムが自動の場合true
         */
        public boolean isDstStateHTAuto() {
            return mDstStateHTAuto;
        }

        /**
         * @return ホームタイムがサマータイムの場合true
         */
        public boolean isDstStateHTDstOn() {
            return mDstStateHTDstOn;
        }

        /**
         * 値一式をウォッチに書き込む.<br/>
         * Models that read Location And Radio Information before a DST Watch State write read that of
         * the home time first. The entries then go out one by one; the first failure, or the success
         * of the last, reaches aListener.
         * @param aConnectWatchClient 対象デバイスとの接続
         * @param aListener 完了時に通知
         */
        public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
            final RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
                aListener.onWriteDstWatchStateValues(BluetoothGatt.GATT_FAILURE);
                return;
            }
            final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
            final boolean readLocation = (deviceType != null) && deviceType.isReadLocationAndRadioInformationBeforeWriteDstWatchState();

            final WriteTask task = new WriteTask(service, aListener, readLocation);
            service.addListener(task);
            if (readLocation) {
                service.readLocationAndRadioInformation((byte) HT);
            } else {
                task.next(BluetoothGatt.GATT_SUCCESS);
            }
        }

        /**
         * One write of the values: it listens on the service until the last answer.
         */
        private final class WriteTask extends RemoteWatchFeatureServiceListenerBase {
            private final RemoteCasioWatchFeaturesService mService;
            private final IOnWriteDstWatchStateValuesListener mListener;
            private boolean mWaitingLocation;
            private int mIndex = 0;

            WriteTask(final RemoteCasioWatchFeaturesService aService, final IOnWriteDstWatchStateValuesListener aListener, final boolean aWaitingLocation) {
                mService = aService;
                mListener = aListener;
                mWaitingLocation = aWaitingLocation;
            }

            @Override
            public void onReadLocationAndRadioInformation(final int aStatus, final byte[] aValue) {
                if (mWaitingLocation) {
                    mWaitingLocation = false;
                    next(aStatus);
                }
            }

            @Override
            public void onWriteDstWatchState(final int aStatus) {
                if (!mWaitingLocation) {
                    next(aStatus);
                }
            }

            void next(final int aStatus) {
                if ((aStatus == BluetoothGatt.GATT_SUCCESS) && (mIndex < mValues.size())) {
                    mService.writeCasioDstWatchState(mValues.get(mIndex++));
                    return;
                }
                mService.removeListener(this);
                mListener.onWriteDstWatchStateValues(aStatus);
            }
        }
    }

    /**
     * ウォッチのDST Watch State値一式を読み込むクラス.<br/>
     * The watch answers each read with its next entry, so a model with five world time cities is
     * read three times, and any other once.
     */
    public static class DstWatchStateValuesReader {

        private final ConnectWatchClient mConnectWatchClient;
        /** The entries read, by their numbers. */
        private final Map<Integer, byte[]> mValues = new TreeMap<>();

        public DstWatchStateValuesReader(final ConnectWatchClient aConnectWatchClient) {
            mConnectWatchClient = aConnectWatchClient;
        }

        /**
         * 値一式を読み込む.
         * @param aListener 完了時に通知
         */
        public void requestReadWfs(final IOnReadDstWatchStateValuesListener aListener) {
            final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
                aListener.onReadDstWatchStateValues(BluetoothGatt.GATT_FAILURE);
                return;
            }
            final CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();
            final int readCount = ((deviceType != null) && deviceType.isUseWT5City()) ? WT5CITY_ENTRY_NUMBERS.length : 1;
            mValues.clear();

            service.addListener(new RemoteWatchFeatureServiceListenerBase() {
                private int mReadCount = 0;

                @Override
                public void onReadDstWatchState(final int aStatus, final byte[] aValue) {
                    if ((aStatus != BluetoothGatt.GATT_SUCCESS) || (aValue == null) || (aValue.length == 0)) {
                        service.removeListener(this);
                        aListener.onReadDstWatchStateValues((aStatus != BluetoothGatt.GATT_SUCCESS) ? aStatus : BluetoothGatt.GATT_FAILURE);
                        return;
                    }
                    mValues.put(aValue[0] & 0xFF, Arrays.copyOf(aValue, aValue.length));
                    if (++mReadCount < readCount) {
                        service.readCasioDstWatchState();
                        return;
                    }
                    service.removeListener(this);
                    aListener.onReadDstWatchStateValues(BluetoothGatt.GATT_SUCCESS);
                }
            });
            service.readCasioDstWatchState();
        }
    }

    /**
     * The entries of a DST Watch State being read or changed.
     */
    private static final class WatchState {
        private final TreeMap<Integer, byte[]> mEntries = new TreeMap<>();
        private final int mSlotSize;
        private final CasioLibUtil.DeviceType mDeviceType;

        WatchState(final int aSlotSize, final CasioLibUtil.DeviceType aDeviceType) {
            mSlotSize = aSlotSize;
            mDeviceType = aDeviceType;
        }

        /**
         * Keeps a copy of an entry. No entry, or one too short for two slots, is refused.
         */
        boolean put(final byte[] aEntry) {
            if (aEntry == null) {
                return false;
            }
            if (aEntry.length < 1 + 2 * mSlotSize) {
                Log.w(Log.Tag.BLUETOOTH, "invalid DST Watch State:" + CasioLibUtil.toHaxString(aEntry));
                return false;
            }
            mEntries.put(aEntry[0] & 0xFF, Arrays.copyOf(aEntry, aEntry.length));
            return true;
        }

        boolean has(final int aCity) {
            return mEntries.containsKey(aCity & ~1);
        }

        /**
         * The entry of a city; a missing one is made empty.
         */
        private byte[] entry(final int aCity) {
            byte[] entry = mEntries.get(aCity & ~1);
            if (entry == null) {
                entry = new byte[1 + 2 * mSlotSize];
                entry[0] = (byte) (aCity & ~1);
                mEntries.put(aCity & ~1, entry);
            }
            return entry;
        }

        private int offset(final int aCity) {
            return 1 + (aCity & 1) * mSlotSize;
        }

        int getState(final int aCity) {
            return entry(aCity)[offset(aCity)] & 0xFF;
        }

        void setState(final int aCity, final int aState) {
            entry(aCity)[offset(aCity)] = (byte) aState;
        }

        /**
         * @return the city of the slot, or null when the city file has no city of that name (5427)
         */
        CityInfo getCity(final int aCity) {
            final byte[] entry = entry(aCity);
            final int offset = offset(aCity) + 1;
            if (mSlotSize == SLOT_SIZE_5427) {
                int length = 0;
                while ((length < CITY_NAME_SIZE_5427) && (entry[offset + length] != 0)) {
                    length++;
                }
                final String name = CasioLibUtil.toString(Arrays.copyOfRange(entry, offset, offset + length));
                for (CityInfo city : getDstInfo().getCityInfoList()) {
                    // Names longer than the field are compared as they were cut to write them.
                    if (name.equals(CasioLibUtil.toString(CasioLibUtil.getBytes(city.getDisplayCity(), CITY_NAME_SIZE_5427)))) {
                        return city;
                    }
                }
                return null;
            }
            final int cityNo = (entry[offset] & 0xFF) | ((entry[offset + 1] & 0xFF) << 8);
            final CityInfo city = findCity(cityNo);
            if (city != null) {
                return city;
            }
            return CityInfo.createDummyCityInfoFrom(cityNo, entry[offset + 2] * ZONE_UNIT_MINUTES,
                    (entry[offset + 3] & 0xFF) * ZONE_UNIT_MINUTES, entry[offset + 4] & 0xFF);
        }

        void setCity(final int aCity, final CityInfo aCityInfo) {
            final byte[] entry = entry(aCity);
            final int offset = offset(aCity) + 1;
            if (mSlotSize == SLOT_SIZE_5427) {
                final byte[] name = CasioLibUtil.getBytes(aCityInfo.getDisplayCity(), CITY_NAME_SIZE_5427);
                Arrays.fill(entry, offset, offset + CITY_NAME_SIZE_5427, (byte) 0);
                System.arraycopy(name, 0, entry, offset, name.length);
                return;
            }
            final int cityNo = aCityInfo.getCityNo();
            entry[offset] = (byte) cityNo;
            entry[offset + 1] = (byte) (cityNo >> 8);
            entry[offset + 2] = (byte) (aCityInfo.getTimeZone(mDeviceType) / ZONE_UNIT_MINUTES);
            entry[offset + 3] = (byte) (aCityInfo.getDstDiff(mDeviceType) / ZONE_UNIT_MINUTES);
            entry[offset + 4] = (byte) aCityInfo.getDstRule(mDeviceType);
        }

        /**
         * Exchanges the cities and states of two slots.
         */
        void swap(final int aCity1, final int aCity2) {
            final byte[] entry1 = entry(aCity1);
            final byte[] entry2 = entry(aCity2);
            final byte[] slot1 = Arrays.copyOfRange(entry1, offset(aCity1), offset(aCity1) + mSlotSize);
            System.arraycopy(entry2, offset(aCity2), entry1, offset(aCity1), mSlotSize);
            System.arraycopy(slot1, 0, entry2, offset(aCity2), mSlotSize);
        }

        /**
         * Sets the DST on bit of an auto city from its rule; other cities stay as they are.
         */
        void updateAutoDst(final int aCity) {
            final int state = getState(aCity);
            if ((state & STATE_AUTO) == 0) {
                return;
            }
            final CityInfo city = getCity(aCity);
            if (city != null) {
                setState(aCity, isSummerTime(city, mDeviceType) ? (state | STATE_DST_ON) : (state & ~STATE_DST_ON));
            }
        }

        /**
         * Sets the DST setting of a city. An auto setting takes the DST state from the city's rule;
         * where auto is not enabled, the city keeps that state as a manual setting.
         */
        void setDst(final int aCity, final boolean aOn, final boolean aAuto, final Context aContext) {
            final CityInfo city = getCity(aCity);
            boolean on = aOn;
            boolean auto = aAuto;
            if (aAuto && (city != null)) {
                on = isSummerTime(city, mDeviceType);
                auto = isEnableAutoSetting(aContext, mDeviceType, city);
            }
            final int state = getState(aCity) & ~(STATE_DST_ON | STATE_AUTO);
            setState(aCity, state | (on ? STATE_DST_ON : 0) | (auto ? STATE_AUTO : 0));
        }

        DstWatchStateValues toValues() {
            final boolean htAuto = (getState(HT) & STATE_AUTO) != 0;
            final boolean htDstOn = (getState(HT) & STATE_DST_ON) != 0;
            return new DstWatchStateValues(new ArrayList<>(mEntries.values()), htAuto, htDstOn);
        }
    }

    private static DstInfo getDstInfo() {
        return CasioLib.getInstance().getAirData().getDstInfo();
    }

    /**
     * @return the city of the city file with the number, or null
     */
    private static CityInfo findCity(final int aCityNo) {
        for (CityInfo city : getDstInfo().getCityInfoList()) {
            if (city.getCityNo() == aCityNo) {
                return city;
            }
        }
        return null;
    }

    /**
     * Whether the city is in summer time now, by the same rules as an auto {@link DSTCityInfo}.
     */
    private static boolean isSummerTime(final CityInfo aCityInfo, final CasioLibUtil.DeviceType aDeviceType) {
        return new DSTCityInfo(aCityInfo).isSummerTime(aDeviceType);
    }

    /**
     * Models with the Auto DST reply keep an auto setting only in the time zones of
     * {@link DstAutoRepEnable}; others, and a table that cannot be read, take it anywhere.
     */
    private static boolean isEnableAutoSetting(final Context aContext, final CasioLibUtil.DeviceType aDeviceType, final CityInfo aCityInfo) {
        if ((aContext == null) || (aDeviceType == null) || !aDeviceType.isUseDstWatchStateAutoDstRep()) {
            return true;
        }
        final DstAutoRepEnable enable = DstAutoRepEnable.load(aContext);
        return (enable == null) || enable.isEnableAutoSetting(aCityInfo.getTimeZone(aDeviceType));
    }

    /**
     * A world time city number of a model with five: 1 to 5, any other number is 1.
     */
    private static int toWT5City(final int aWTCityNum) {
        return ((aWTCityNum >= WT) && (aWTCityNum <= WT5CITY_LAST)) ? aWTCityNum : WT;
    }

    private static CasioLibUtil.DeviceType getDeviceType(final ConnectWatchClient aConnectWatchClient) {
        return (aConnectWatchClient != null) ? aConnectWatchClient.getDeviceType() : null;
    }

    /**
     * The read entry, and with aUseCache the model's other entries from the value cache.
     * @return null when the read value is not an entry
     */
    private static WatchState load(final ConnectWatchClient aConnectWatchClient, final byte[] aValue, final boolean aUseCache) {
        final WatchState state = new WatchState(SLOT_SIZE, getDeviceType(aConnectWatchClient));
        if (!state.put(aValue)) {
            return null;
        }
        if (aUseCache) {
            final RemoteValueCache cache = aConnectWatchClient.getRemoteValueCache();
            for (int number : WT5CITY_ENTRY_NUMBERS) {
                final byte[] cached = cache.getDstWatchStateValue((byte) number);
                if (!state.has(number) && (cached != null)) {
                    state.put(cached);
                }
            }
        }
        return state;
    }

    /**
     * The entries that the reader read.
     * @return null when it read none
     */
    private static WatchState load(final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReader aReader) {
        final WatchState state = new WatchState(SLOT_SIZE, getDeviceType(aConnectWatchClient));
        if (aReader == null) {
            return null;
        }
        for (byte[] value : aReader.mValues.values()) {
            if (!state.put(value)) {
                return null;
            }
        }
        return state.has(HT) ? state : null;
    }

    private static WatchState load5427(final byte[] aValue) {
        final WatchState state = new WatchState(SLOT_SIZE_5427, null);
        return state.put(aValue) ? state : null;
    }

    /**
     * On connection the home time takes the phone's city, and every auto city its current DST
     * state.
     */
    private static DstWatchStateValues createOnConnect(final GattClientService aService, final WatchState aState) {
        if ((aState == null) || !aState.has(HT)) {
            return null;
        }
        aState.setCity(HT, getHTCityInfo(aService));
        for (int city = HT; city <= WT5CITY_LAST; city++) {
            if (aState.has(city)) {
                aState.updateAutoDst(city);
            }
        }
        return aState.toValues();
    }

    /**
     * Every auto world time city takes its current DST state.
     */
    private static DstWatchStateValues createReadWT(final WatchState aState) {
        if (aState == null) {
            return null;
        }
        for (int city = WT; city <= WT5CITY_LAST; city++) {
            if (aState.has(city)) {
                aState.updateAutoDst(city);
            }
        }
        return aState.toValues();
    }

    /**
     * The home time and the world time city exchange places.
     */
    private static DstWatchStateValues createReplaceHTWT(final WatchState aState, final int aWTCity) {
        if ((aState == null) || !aState.has(HT) || !aState.has(aWTCity)) {
            return null;
        }
        aState.swap(HT, aWTCity);
        aState.updateAutoDst(HT);
        aState.updateAutoDst(aWTCity);
        return aState.toValues();
    }

    private static DstWatchStateValues createSetDst(final WatchState aState, final int aCity, final CityInfo aCityInfo,
                                                    final boolean aOn, final boolean aAuto, final Context aContext) {
        if (aState == null) {
            return null;
        }
        if (aCityInfo != null) {
            aState.setCity(aCity, aCityInfo);
        }
        aState.setDst(aCity, aOn, aAuto, aContext);
        return aState.toValues();
    }

    /**
     * 接続時に書き込む値を生成する.ホームタイムを端末の都市にし、自動の都市のサマータイム状態を更新する.
     * @param aService GATTクライアントサービス
     * @param aConnectWatchClient 対象デバイスとの接続
     * @param aValue 読み込んだDST Watch State
     * @return 書き込む値.解析できない場合はnull
     */
    public static DstWatchStateValues getDstWatchStateValues(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final byte[] aValue) {
        return createOnConnect(aService, load(aConnectWatchClient, aValue, false));
    }

    /**
     * {@link #getDstWatchStateValues}のモジュール5427用.
     */
    public static DstWatchStateValues getDstWatchStateValuesOn5427(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final byte[] aValue) {
        return createOnConnect(aService, load5427(aValue));
    }

    /**
     * {@link #getDstWatchStateValues}のReader用.
     */
    public static DstWatchStateValues getDstWatchStateValuesOnMultiple(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReader aReader) {
        return createOnConnect(aService, load(aConnectWatchClient, aReader));
    }

    /**
     * {@link #getDstWatchStateValues}の5都市対応機種用.読み込んでいない組は値キャッシュから取る.
     */
    public static DstWatchStateValues getDstWatchStateValuesOnWT5City(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final byte[] aValue) {
        return createOnConnect(aService, load(aConnectWatchClient, aValue, true));
    }

    /**
     * ワールドタイム読み込み時に書き戻す値を生成する.自動のワールドタイム都市のサマータイム状態を更新する.
     */
    public static DstWatchStateValues getDstWatchStateValuesReadWT(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final byte[] aValue) {
        return createReadWT(load(aConnectWatchClient, aValue, false));
    }

    /**
     * {@link #getDstWatchStateValuesReadWT}のReader用.
     */
    public static DstWatchStateValues getDstWatchStateValuesReadWTOnMultiple(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReader aReader) {
        return createReadWT(load(aConnectWatchClient, aReader));
    }

    /**
     * ホームタイムとワールドタイムの都市を入れ替えた値を生成する.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWT(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final byte[] aValue) {
        return createReplaceHTWT(load(aConnectWatchClient, aValue, false), WT);
    }

    /**
     * {@link #getDstWatchStateValuesReplaceHTWT}のモジュール5427用.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOn5427(final byte[] aValue) {
        return createReplaceHTWT(load5427(aValue), WT);
    }

    /**
     * {@link #getDstWatchStateValuesReplaceHTWT}のReader用.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnMultiple(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReader aReader) {
        return createReplaceHTWT(load(aConnectWatchClient, aReader), WT);
    }

    /**
     * {@link #getDstWatchStateValuesReplaceHTWT}の5都市対応機種用.
     * @param aWTCityNum 入れ替えるワールドタイム都市(1～5.範囲外は1)
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnWT5City(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final byte[] aValue, final int aWTCityNum) {
        return createReplaceHTWT(load(aConnectWatchClient, aValue, true), toWT5City(aWTCityNum));
    }

    /**
     * ホームタイムのサマータイム設定を変更した値を生成する.
     * @param aOn サマータイムOn(自動でない場合)
     * @param aAuto 自動
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDst(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final byte[] aValue, final boolean aOn, final boolean aAuto) {
        return createSetDst(load(aConnectWatchClient, aValue, false), HT, null, aOn, aAuto, aService);
    }

    /**
     * {@link #getDstWatchStateValuesSetHTDst}のモジュール5427用.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOn5427(final byte[] aValue, final boolean aOn, final boolean aAuto) {
        return createSetDst(load5427(aValue), HT, null, aOn, aAuto, null);
    }

    /**
     * {@link #getDstWatchStateValuesSetHTDst}のReader用.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnMultiple(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReader aReader, final boolean aOn, final boolean aAuto) {
        return createSetDst(load(aConnectWatchClient, aReader), HT, null, aOn, aAuto, aService);
    }

    /**
     * {@link #getDstWatchStateValuesSetHTDst}の5都市対応機種用.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnWT5City(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final byte[] aValue, final boolean aOn, final boolean aAuto) {
        return createSetDst(load(aConnectWatchClient, aValue, true), HT, null, aOn, aAuto, aService);
    }

    /**
     * ワールドタイムの都市とサマータイム設定を変更した値を生成する.
     * @param aCityInfo 都市(nullは変更しない)
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWT(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final byte[] aValue, final CityInfo aCityInfo, final boolean aOn, final boolean aAuto) {
        return createSetDst(load(aConnectWatchClient, aValue, false), WT, aCityInfo, aOn, aAuto, aService);
    }

    /**
     * {@link #getDstWatchStateValuesSetWT}のモジュール5427用.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOn5427(final byte[] aValue, final CityInfo aCityInfo, final boolean aOn, final boolean aAuto) {
        return createSetDst(load5427(aValue), WT, aCityInfo, aOn, aAuto, null);
    }

    /**
     * {@link #getDstWatchStateValuesSetWT}のReader用.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnMultiple(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReader aReader, final CityInfo aCityInfo, final boolean aOn, final boolean aAuto) {
        return createSetDst(load(aConnectWatchClient, aReader), WT, aCityInfo, aOn, aAuto, aService);
    }

    /**
     * 5都市対応機種用.5都市全ての都市とサマータイム設定を変更した値を生成する.都市がnullの組は変更しない.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnWT5City(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final byte[] aValue,
                                                                          final CityInfo aCityInfo1, final boolean aOn1, final boolean aAuto1,
                                                                          final CityInfo aCityInfo2, final boolean aOn2, final boolean aAuto2,
                                                                          final CityInfo aCityInfo3, final boolean aOn3, final boolean aAuto3,
                                                                          final CityInfo aCityInfo4, final boolean aOn4, final boolean aAuto4,
                                                                          final CityInfo aCityInfo5, final boolean aOn5, final boolean aAuto5) {
        final WatchState state = load(aConnectWatchClient, aValue, true);
        if (state == null) {
            return null;
        }
        final CityInfo[] cities = {aCityInfo1, aCityInfo2, aCityInfo3, aCityInfo4, aCityInfo5};
        final boolean[] ons = {aOn1, aOn2, aOn3, aOn4, aOn5};
        final boolean[] autos = {aAuto1, aAuto2, aAuto3, aAuto4, aAuto5};
        for (int i = 0; i < cities.length; i++) {
            if (cities[i] != null) {
                state.setCity(WT + i, cities[i]);
                state.setDst(WT + i, ons[i], autos[i], aService);
            }
        }
        return state.toValues();
    }

    /**
     * タイムゾーンに対応するホームタイム都市を取得する.<br/>
     * The city of the city file with the zone's id; otherwise a city made from the zone, numbered
     * {@value #UNKNOWN_CITY_NO}, with the DST rule that matches the zone.
     * @param aTimeZone タイムゾーン
     * @return 都市
     */
    public static CityInfo getHTCityInfo(final TimeZone aTimeZone) {
        final DstInfo dstInfo = getDstInfo();
        for (CityInfo city : dstInfo.getCityInfoList()) {
            if (aTimeZone.getID().equals(city.getTimeZoneId())) {
                return city;
            }
        }
        final DstRules dstRules = dstInfo.getDstRules();
        final int dstRule = (dstRules == null) ? 0 : dstRules.getDstRuleFromTimeZone(aTimeZone);
        final int dstDiff = (int) TimeUnit.MILLISECONDS.toMinutes(aTimeZone.getDSTSavings());
        return CityInfo.createDummyCityInfoFrom(UNKNOWN_CITY_NO, (int) TimeUnit.MILLISECONDS.toMinutes(aTimeZone.getRawOffset()),
                (dstDiff == 0) ? DEFAULT_DST_DIFF : dstDiff, dstRule);
    }

    /**
     * 端末の現在のホームタイム都市(OSのタイムゾーンまたは位置から決めたもの)を取得する.
     * @param aService GATTクライアントサービス
     * @return 都市
     */
    public static CityInfo getHTCityInfo(final GattClientService aService) {
        return TimeCorrectInfo.getInstance().getGtsCityInfo().getCityInfo();
    }

    /**
     * 値キャッシュのDST Watch Stateから都市とサマータイム設定を取得する.
     * On models with the Auto DST reply, an auto city is in summer time as the watch answers.
     * @return 都市情報.取得できない場合はnull
     */
    private static DSTCityInfo getDSTCityInfo(final RemoteValueCache aDstWatchStateSource, final int aCity, final int aSlotSize, final boolean aUseAutoDstRep) {
        if (aDstWatchStateSource == null) {
            return null;
        }
        final WatchState state = new WatchState(aSlotSize, null);
        if (!state.put(aDstWatchStateSource.getDstWatchStateValue((byte) (aCity & ~1)))) {
            return null;
        }
        final CityInfo city = state.getCity(aCity);
        if (city == null) {
            return null;
        }
        final int flags = state.getState(aCity);
        final boolean auto = (flags & STATE_AUTO) != 0;
        final int dstOnBit = (auto && aUseAutoDstRep) ? STATE_AUTO_DST_REP_ON : STATE_DST_ON;
        return new DSTCityInfo(city, auto, (flags & dstOnBit) != 0);
    }

    /**
     * モジュール5427のホームタイム都市とサマータイム設定を値キャッシュから取得する.
     * @param aDstWatchStateSource 値キャッシュ
     * @param aUseAutoDstRep 時計のAuto Dstリプライに対応している場合true
     * @return 都市情報.取得できない場合はnull
     */
    public static DSTCityInfo getHTDSTCityInfoOn5427(final RemoteValueCache aDstWatchStateSource, final boolean aUseAutoDstRep) {
        return getDSTCityInfo(aDstWatchStateSource, HT, SLOT_SIZE_5427, aUseAutoDstRep);
    }

    /**
     * ホームタイム都市とサマータイム設定を値キャッシュから取得する.
     * @param aDstWatchStateSource 値キャッシュ
     * @param aUseAutoDstRep 時計のAuto Dstリプライに対応している場合true
     * @return 都市情報.取得できない場合はnull
     */
    public static DSTCityInfo getHTDSTCityInfoOn5429(final RemoteValueCache aDstWatchStateSource, final boolean aUseAutoDstRep) {
        return getDSTCityInfo(aDstWatchStateSource, HT, SLOT_SIZE, aUseAutoDstRep);
    }

    /**
     * モジュール5427のワールドタイム都市とサマータイム設定を値キャッシュから取得する.
     * @param aDstWatchStateSource 値キャッシュ
     * @param aUseAutoDstRep 時計のAuto Dstリプライに対応している場合true
     * @return 都市情報.取得できない場合はnull
     */
    public static DSTCityInfo getWTDSTCityInfoOn5427(final RemoteValueCache aDstWatchStateSource, final boolean aUseAutoDstRep) {
        return getDSTCityInfo(aDstWatchStateSource, WT, SLOT_SIZE_5427, aUseAutoDstRep);
    }

    /**
     * ワールドタイム都市とサマータイム設定を値キャッシュから取得する.
     * @param aDstWatchStateSource 値キャッシュ
     * @param aUseAutoDstRep 時計のAuto Dstリプライに対応している場合true
     * @return 都市情報.取得できない場合はnull
     */
    public static DSTCityInfo getWTDSTCityInfoOn5429(final RemoteValueCache aDstWatchStateSource, final boolean aUseAutoDstRep) {
        return getDSTCityInfo(aDstWatchStateSource, WT, SLOT_SIZE, aUseAutoDstRep);
    }

    /**
     * 5都市対応機種のワールドタイム都市とサマータイム設定を値キャッシュから取得する.
     * @param aWTCityNum ワールドタイム都市(1～5.範囲外は1)
     * @param aDstWatchStateSource 値キャッシュ
     * @param aUseAutoDstRep 時計のAuto Dstリプライに対応している場合true
     * @return 都市情報.取得できない場合はnull
     */
    public static DSTCityInfo getWTDSTCityInfo5City(final int aWTCityNum, final RemoteValueCache aDstWatchStateSource, final boolean aUseAutoDstRep) {
        return getDSTCityInfo(aDstWatchStateSource, toWT5City(aWTCityNum), SLOT_SIZE, aUseAutoDstRep);
    }

    /**
     * 都市のサマータイムルールが有効か判定する.<br/>
     * A city of the city file has its rule from the DST data, rule 0 meaning no summer time; a city
     * made from a time zone has not.
     * @param aCityNo 都市番号
     * @return 有効な場合true
     */
    public static boolean isEnableDstRule(final int aCityNo) {
        return findCity(aCityNo) != null;
    }
}
