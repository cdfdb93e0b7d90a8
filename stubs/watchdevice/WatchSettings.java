// Part of the watch stand-in (WatchDevice): the watch's own settings (DST, cities, alarms, timers...) that the phone reads before new watch software and writes back after it.
package watchdevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The settings that a model holds, each the value of an all-features class (made-up contents).
 * Those of a numbered class (DST setting, location and radio information, city name, timer
 * name) are held one entry a number, the number being the entry's first byte: a read request
 * {class, number} answers that entry, a read without a number answers the entries in turn, and
 * a write keeps the entry under its number. The others are plain values that the watch holds
 * as it holds its other values.
 */
final class WatchSettings {

    private static final byte DST_SETTING = 0x3D;
    private static final byte LOCATION_AND_RADIO = 0x3F;
    private static final byte CITY_NAME = 0x56;
    private static final byte TIMER_NAME = 0x35;
    private static final List<Byte> NUMBERED = List.of(DST_SETTING, LOCATION_AND_RADIO, CITY_NAME, TIMER_NAME);

    /**
     * Each model's settings: class byte, then value. Plain classes: ALM 0x20, Basic 0x21, TMR
     * 0x22, Program TMR 0x24, Sensor 0x26, Notification Manager 0x2E, Run Mode Face 0x2F, Custom
     * Alert 0x30, Run Measurement 0x31, Notification Method 0x33, Target Value 0x34, User Profile
     * 0x36.
     */
    private static final Map<String, byte[][]> SETTINGS = Map.of(
            "EQB-500", new byte[][] {{0x21, 3, 0, -20, 4}},
            "ECB-500", new byte[][] {{0x20, 14, 15, 16}},
            "MRG-B2000", new byte[][] {
                    {DST_SETTING, 0, 1, 2, 3}, {DST_SETTING, 1, 4, 5, 6},
                    {LOCATION_AND_RADIO, 0, 7, 8}, {LOCATION_AND_RADIO, 1, 9, 10},
                    {0x21, 11, 12, 13}, {0x20, 14, 15, 16}, {0x22, 17, 18}},
            "GBD-100", new byte[][] {
                    {DST_SETTING, 0, 1, 2, 3}, {DST_SETTING, 1, 4, 5, 6},
                    {CITY_NAME, 0, 'T', 'Y', 'O'}, {CITY_NAME, 1, 'N', 'Y', 'C'},
                    {TIMER_NAME, 1, 'R', 'U', 'N'}, {TIMER_NAME, 2, 'B', 'I', 'K', 'E'}, {TIMER_NAME, 3, 'S', 'W', 'I', 'M'},
                    {TIMER_NAME, 4, 'G', 'Y', 'M'}, {TIMER_NAME, 5, 'Y', 'O', 'G', 'A'},
                    {0x21, 11, 12, 13}, {0x26, 19, 20}, {0x20, 14, 15, 16}, {0x24, 21, 22}, {0x2F, 23}, {0x30, 24, 25},
                    {0x31, 26}, {0x33, 27, 28}, {0x2E, 0, 1, 0, 0, 0, 0, 2, 0, 5, 0, 10, 0}, {0x34, 29, 30}, {0x36, 31, 32}});

    private final Map<Byte, TreeMap<Byte, byte[]>> mNumbered = new HashMap<>();
    private final Map<Byte, Integer> mTurns = new HashMap<>();

    /**
     * The settings of a model: its plain ones go to the values that the watch holds by class.
     */
    WatchSettings(String aModel, Map<Byte, byte[]> aValues) {
        for (byte[] setting : SETTINGS.getOrDefault(aModel, new byte[0][])) {
            byte[] value = Arrays.copyOfRange(setting, 1, setting.length);
            if (NUMBERED.contains(setting[0])) {
                mNumbered.computeIfAbsent(setting[0], key -> new TreeMap<>()).put(value[0], value);
            } else {
                aValues.put(setting[0], value);
            }
        }
    }

    /**
     * @return whether the watch holds the class in numbered entries
     */
    boolean isNumbered(byte aClass) {
        return mNumbered.containsKey(aClass);
    }

    /**
     * @param aRequest a read request: class, then the number if any
     * @return the entry asked for (empty if none), or the next in turn
     */
    synchronized byte[] read(byte[] aRequest) {
        TreeMap<Byte, byte[]> entries = mNumbered.get(aRequest[0]);
        if (aRequest.length > 1) {
            return entries.getOrDefault(aRequest[1], new byte[0]).clone();
        }
        int turn = mTurns.merge(aRequest[0], 1, Integer::sum) - 1;
        return new ArrayList<>(entries.values()).get(turn % entries.size()).clone();
    }

    /**
     * Keeps a written entry of a numbered class under its number.
     *
     * @param aValue class, then the value
     */
    synchronized void write(byte[] aValue) {
        if (isNumbered(aValue[0]) && aValue.length > 1) {
            mNumbered.get(aValue[0]).put(aValue[1], Arrays.copyOfRange(aValue, 1, aValue.length));
        }
    }
}
