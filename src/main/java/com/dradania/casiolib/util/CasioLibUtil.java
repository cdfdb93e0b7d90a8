/*
 * Shared static helpers for a phone app that talks to watches over Bluetooth LE. They cover
 * converting text to what a watch can show, UTF-8 and hex byte handling, file, zip and checksum
 * work, notification channels and foreground services, contact-name lookup, and many switches
 * keyed on the phone's brand, model and API level. The nested DeviceType enum maps an advertised
 * device name to a watch type and answers feature questions mostly by comparing a numeric model
 * index, so types that share an index behave alike unless a method tests one constant with ==.
 * Contact names flow from getContactData through getDisplayStringFromName, which runs
 * convertToDisplayString and the byte-limited getBytes before the substitute-character checks
 * accept or drop a result. Lookup tables are copied into SparseIntArray maps once in a static
 * block, and the class keeps no other mutable state.
 */
package com.dradania.casiolib.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConvoyDataReceiveServer;
import com.dradania.casiolib.gts.TimeCorrectInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * CasioLibUtil クラス.
 */
public final class CasioLibUtil {

    /**
     * Notification IDs share one space within the app: posting again with an ID replaces the
     * earlier notification that has it, and cancelNotifyMessage removes by the same number, so the
     * values below must stay distinct from each other.
     */
    public static final int AIR_DATA_NOTIFICATION_ID = 5;
    public static final int APP_NOTIFICATION_ID = 100;
    public static final int APP_NOTIFICATION_WITH_RINGTONE_ID = 101;
    public static final int BATTERY_CHARGE_NOTIFICATION_ID = 4;
    public static final int CANNOT_CONNECT_BACKGROUND_NOTIFICATION_ID = 6;
    public static final int CLOUD_DST_UPDATED_NOTIFICATION_ID = 2;
    public static final int WATCH_DST_UPDATED_NOTIFICATION_ID = 3;
    /**
     * Used by startForeground for a visible foreground notification; the invisible mode uses the
     * separate 997 below, so cancelling that one right after posting never removes this one.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 999;
    public static final int OTHER_NOTIFICATION_ID = 998;
    private static final int INVISIBLE_FOREGROUND_NOTIFICATION_ID = 997;
    public static final int MAX_NOTIFICATION_COUNT = 10;

    /**
     * 表示できない文字の代替文字.
     */
    public static final char SUBSTITUTE_CHAR = '\u001a';

    /**
     * Passed to both SecretKeySpec and Cipher.getInstance; as a bare algorithm name it leaves
     * cipher mode and padding to the provider's default, so data has to be decrypted under the
     * same default it was encrypted with.
     */
    private static final String ENCRYPTION_ALGORITHM = "AES";
    /**
     * Kilometres in one international mile; toMileFromKilometer divides by it, so 16.09344 km
     * gives 10 miles.
     */
    private static final float KILOMETER_AT_ONE_MILE = 1.609344F;
    /**
     * Watch-name limit in characters for a null type or types below model index 9;
     * getLimitedWatchNameLength uses 19 for the others.
     */
    private static final int LIMITED_WATCH_NAME_LENGTH = 20;
    private static final String MODEL_NAME_KYV35 = "KYV35";
    private static final String MODEL_NAME_SHV32 = "SHV32";

    /**
     * API levels written as plain numbers, equal to the platform's Build.VERSION_CODES values for
     * the same releases; the checks further down compare against Build.VERSION_CODES directly.
     */
    private static final int VERSION_CODE_KITKAT = 19;
    private static final int VERSION_CODE_LOLLIPOP = 21;
    private static final int VERSION_CODE_LOLLIPOP_5_1 = 22;
    private static final int VERSION_CODE_MARSHMALLOW = 23;
    private static final int VERSION_CODE_NOUGAT = 24;
    private static final int VERSION_CODE_OREO = 26;
    private static final int VERSION_CODE_PIE = 28;

    /**
     * オーバーレイ待ち時間（ミリセカンド）.
     */
    private static final long OVERLAY_WAIT_TIME = 15000;

    /**
     * オーバーレイ待ち時間 Short（ミリセカンド）.
     */
    private static final long OVERLAY_WAIT_TIME_SHORT = 10000;

    /**
     * BLE 設定の再書き込み前の待ち時間（ミリセカンド）.
     */
    private static final long REWRITE_SETTING_FOR_BLE_WAIT_TIME = 12000;

    /**
     * BLE 設定の再書き込み前の待ち時間 短縮版（ミリセカンド）.
     */
    private static final long REWRITE_SETTING_FOR_BLE_WAIT_TIME_SHORT = 5000;

    /**
     * 接続時にペアリングをする Android 端末の機種.
     */
    private static final String[] PAIRING_ON_CONNECT_MODELS =
    {
            "SH-02H",
            "503SH",
            "502SH",
            "SHV33",
            "SHV34",
            "SHV35",
            "Nexus 5X",
    };

    /**
     * 接続時にペアリング API を呼ぶ Android 端末の機種.
     */
    private static final String[] CALL_PAIRING_ON_CONNECT_MODELS =
    {
            "KYY24",
            "SH-04F",
            "SH-06F",
            "304SH",
            "SHL25",
            "SH-02H",
            "503SH",
            "502SH",
            "SHV33",
            "SHV34",
            "SHV35",
            "Nexus 5X",
    };

    /**
     * ペアリング待ち時間を短縮版にする Android 端末の機種.
     */
    private static final String[] SHORT_WAIT_FOR_PAIRING_MODELS =
    {
    };

    /**
     * フォンファインダーの音量を大きくする Android 端末の機種.
     */
    private static final String[] LARGE_PHONE_FINDER_VOLUME_MODELS =
            {
                    "SH-04F",
                    "SH-06F",
                    "304SH",
                    "SHL25",
            };

    /**
     * BLE 設定の再書き込み前に待たない Android 端末の機種.
     */
    private static final String[] NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS =
            {
                    "SH-03G",
                    "SH-04G",
                    "403SH",
                    "404SH",
                    "SH-02H",
                    "503SH",
                    "502SH",
                    "SHV32",
                    "SHV33",
                    "SHV34",
                    "SHV35",
            };

    /**
     * 再接続 API を呼ぶ Android 端末の Brand.
     */
    private static final String[] CALL_RECONNECT_API_BRANDS =
            {
            };

    /**
     * 接続時にBLEの接続優先度を上げるリクエストを送る Android 端末の機種.
     */
    private static final String[] CALL_CONNECTION_PRIORITY_ON_CONNECT_MODELS =
            {
            };

    /**
     * SAMSUNG 判断用 Android アプリID・アプリ名.
     */
    private static final Map<String, String> SAMSUNG_APPS;
    /**
     * Fills the package-to-label map read by the brand check in isSamsung; the labels only reach
     * debug logs, and HashMap iteration order decides which installed package is tried and logged
     * first.
     */
    static
    {
        SAMSUNG_APPS = new HashMap<String, String>();
        SAMSUNG_APPS.put("com.vlingo.midas",            "S Voice");
        SAMSUNG_APPS.put("com.sec.android.app.shealth", "S Health");
        SAMSUNG_APPS.put("com.sec.android.app.samsungapps",  "GALAXY Apps");
    }

    /**
     * G-SHOCK の時計ボタン機能の初期値.
     */
    private static final WatchInfo.ButtonFunction[] DEFAULT_GSHOCK_WATCH_BUTTON_FUNCTIONS;

    /**
     * CASIO の時計ボタン機能の初期値.
     */
    private static final WatchInfo.ButtonFunction[] DEFAULT_CASIO_WATCH_BUTTON_FUNCTIONS;

    /**
     * 時計で表示できるコードポイントの範囲 {開始, 終了}.
     */
    private static final int[][] DISPLAY_CODE_POINT_RANGE_GSHOCK =
            {
                    {26, 26}, {32, 126}, {161, 255}, {338, 339}, {352, 353}, {376, 376}, {381, 382}, {8364, 8364},
                    {12353, 12429}, {12431, 12431}, {12434, 12435}, {12449, 12525}, {12527, 12527}, {12530, 12532},
                    {12540, 12540}, {65377, 65439},
            };
    /**
     * Start-to-end map built from the table above in the static block; SparseIntArray keeps keys
     * sorted and convertToDisplayString walks it with keyAt and valueAt, so a start value listed
     * twice would keep only the later end.
     */
    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_MAP = new SparseIntArray();

    /**
     * 時計で表示できる文字に置き換えるコードポイント {変換前, 変換後}.
     */
    private static final int[][] SPECIAL_CODE_POINT_GSHOCK =
            {
                    {12288, 32}, {12289, 44}, {12290, 46}, {12296, 60}, {12297, 62}, {12298, 171}, {12299, 187},
                    {12300, 65378}, {12301, 65379}, {12316, 126}, {12441, 65438}, {12442, 65439}, {12443, 65438},
                    {12444, 65439}, {12539, 65381}, {65281, 33}, {65282, 34}, {65283, 35}, {65284, 36}, {65285, 37},
                    {65286, 38}, {65287, 39}, {65288, 40}, {65289, 41}, {65290, 42}, {65291, 43}, {65292, 44},
                    {65293, 45}, {65294, 46}, {65295, 47}, {65296, 48}, {65297, 49}, {65298, 50}, {65299, 51},
                    {65300, 52}, {65301, 53}, {65302, 54}, {65303, 55}, {65304, 56}, {65305, 57}, {65306, 58},
                    {65307, 59}, {65308, 60}, {65309, 61}, {65310, 62}, {65311, 63}, {65312, 64}, {65313, 65},
                    {65314, 66}, {65315, 67}, {65316, 68}, {65317, 69}, {65318, 70}, {65319, 71}, {65320, 72},
                    {65321, 73}, {65322, 74}, {65323, 75}, {65324, 76}, {65325, 77}, {65326, 78}, {65327, 79},
                    {65328, 80}, {65329, 81}, {65330, 82}, {65331, 83}, {65332, 84}, {65333, 85}, {65334, 86},
                    {65335, 87}, {65336, 88}, {65337, 89}, {65338, 90}, {65339, 91}, {65340, 92}, {65341, 93},
                    {65342, 94}, {65343, 95}, {65344, 96}, {65345, 97}, {65346, 98}, {65347, 99}, {65348, 100},
                    {65349, 101}, {65350, 102}, {65351, 103}, {65352, 104}, {65353, 105}, {65354, 106}, {65355, 107},
                    {65356, 108}, {65357, 109}, {65358, 110}, {65359, 111}, {65360, 112}, {65361, 113}, {65362, 114},
                    {65363, 115}, {65364, 116}, {65365, 117}, {65366, 118}, {65367, 119}, {65368, 120}, {65369, 121},
                    {65370, 122}, {65371, 123}, {65372, 124}, {65373, 125}, {65374, 126}, {65504, 162}, {65505, 163},
                    {65506, 172}, {65507, 175}, {65508, 166}, {65509, 165},
            };
    /**
     * Replacement map consulted before any range test; SparseIntArray.get returns 0 for a missing
     * key, so a replacement target of 0 could not be told apart from no entry.
     */
    private static final SparseIntArray SPECIAL_CODE_POINT_MAP = new SparseIntArray();

    /**
     * GBA-400 で表示できるコードポイントの範囲 {開始, 終了}.
     */
    private static final int[][] DISPLAY_CODE_POINT_RANGE_GMIX =
            {
                    {26, 26}, {32, 126}, {165, 166}, {171, 173}, {175, 177}, {180, 180}, {183, 184}, {187, 187},
                    {12288, 12290}, {12296, 12301}, {12316, 12316}, {12353, 12429}, {12431, 12431}, {12434, 12435},
                    {12441, 12444}, {12449, 12525}, {12527, 12527}, {12530, 12532}, {12539, 12540}, {65281, 65374},
                    {65377, 65439}, {65506, 65509},
            };
    /**
     * Range map that convertToDisplayString swaps in only for the index-3 type; the replacement
     * map above still applies to that type first.
     */
    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_GMIX_MAP = new SparseIntArray();

    /**
     * Static initializers run in source order, so this block has to stay below every table and map
     * it reads. It builds the two default button orders, which hold the same five functions in
     * different positions, and copies each {start,end} or {from,to} row into its SparseIntArray.
     */
    static
    {
        WatchInfo.ButtonFunction next = WatchInfo.ButtonFunction.NEXT;
        WatchInfo.ButtonFunction playPause = WatchInfo.ButtonFunction.PLAY_PAUSE;
        WatchInfo.ButtonFunction back = WatchInfo.ButtonFunction.BACK;
        WatchInfo.ButtonFunction volumePlus = WatchInfo.ButtonFunction.VOLUME_PLUS;
        WatchInfo.ButtonFunction volumeMinus = WatchInfo.ButtonFunction.VOLUME_MINUS;
        // Both arrays are handed out as-is by getDefaultWatchButtonFunctions, so every caller sees
        // these same instances and must not change their elements.
        DEFAULT_GSHOCK_WATCH_BUTTON_FUNCTIONS = new WatchInfo.ButtonFunction[] {next, playPause, back, volumePlus, volumeMinus};
        DEFAULT_CASIO_WATCH_BUTTON_FUNCTIONS = new WatchInfo.ButtonFunction[] {back, volumePlus, next, volumeMinus, playPause};

        for (int[] range : DISPLAY_CODE_POINT_RANGE_GSHOCK)
        {
            DISPLAY_CODE_POINT_RANGE_MAP.put(range[0], range[1]);
        }
        for (int[] special : SPECIAL_CODE_POINT_GSHOCK)
        {
            SPECIAL_CODE_POINT_MAP.put(special[0], special[1]);
        }
        for (int[] range : DISPLAY_CODE_POINT_RANGE_GMIX)
        {
            DISPLAY_CODE_POINT_RANGE_GMIX_MAP.put(range[0], range[1]);
        }
    }

    /**
     * コンストラクタ.
     */
    private CasioLibUtil()
    {
    }

    /**
     * 通知アイコンを取り消します.
     *
     * @param context コンテキスト
     * @param id      取り消しする通知ID
     */
    @SuppressLint("NewApi")
    public static void cancelNotifyMessage(final Context context, final int id)
    {
        // The manager is taken from the application context whatever kind of context the caller
        // passed.
        Context applicationContext = context.getApplicationContext();

        // Below API 26 the platform manager cancels directly; from 26 the compat wrapper cancels
        // the same ID. Either path removes only this app's notification with that ID and does
        // nothing if none is showing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager)applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        }
        else
        {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(applicationContext);
            notificationManagerCompat.cancel(id);
        }
    }

    /**
     * 文字列を時計で表示できる文字列に変換します.
     * 表示できない文字は SUBSTITUTE_CHAR に置き換えます.
     *
     * @param str 文字列
     * @param deviceType デバイスタイプ
     * @return 変換後の文字列
     */
    public static String convertToDisplayString(String str, DeviceType deviceType)
    {
        // Null gives an empty string rather than null, so callers can concatenate or measure the
        // result directly.
        if (str == null)
        {
            return new String();
        }
        // The replacement table is shared by every type; only the allowed-range table depends on
        // deviceType.
        SparseIntArray specialMap = SPECIAL_CODE_POINT_MAP;
        SparseIntArray rangeMap = DISPLAY_CODE_POINT_RANGE_MAP;
        if (deviceType == DeviceType.GMIX_GBA_400)
        {
            rangeMap = DISPLAY_CODE_POINT_RANGE_GMIX_MAP;
        }

        // The output array is sized in code points, not chars, since each input code point,
        // including a surrogate pair, becomes exactly one output code point.
        int length = str.length();
        int codePointCount = str.codePointCount(0, length);
        int[] codePoints = new int[codePointCount];
        int count = 0;
        // Steps by whole code points so codePointAt reads a surrogate pair as one value instead of
        // two halves.
        for (int i = 0; i < length; i = str.offsetByCodePoints(i, 1))
        {
            int codePoint = str.codePointAt(i);
            // Replacement wins before any range test. Example: 12288 maps to 32 even for the
            // index-3 type, whose own range table also contains 12288.
            int special = specialMap.get(codePoint);
            if (special != 0)
            {
                codePoint = special;
            }
            else
            {
                // Linear scan over the ranges, inclusive at both ends, so {32,126} accepts both 32
                // and 126. Example with the default table: 300 lies between {161,255} and
                // {338,339}, so it becomes SUBSTITUTE_CHAR, code point 26, which the first range
                // itself allows.
                boolean inRange = false;
                int size = rangeMap.size();
                for (int j = 0; j < size; j++)
                {
                    if (rangeMap.keyAt(j) <= codePoint && codePoint <= rangeMap.valueAt(j))
                    {
                        inRange = true;
                        break;
                    }
                }
                if (!inRange)
                {
                    codePoint = SUBSTITUTE_CHAR;
                }
            }
            codePoints[count++] = codePoint;
        }
        // Builds the string from the code point array; a supplementary code point replaced by 26
        // makes the char length one shorter than the input.
        return new String(codePoints, 0, codePointCount);
    }

    /**
     * 字数制限の文字数を取得します.
     *
     * @param deviceType デバイスタイプ
     * @return 文字数
     */
    public static int getLimitedWatchNameLength(DeviceType deviceType)
    {
        int length;
        // A null deviceType takes the 20-character limit; types with model index 9 or higher,
        // those for which isUseAllFeatures is true, get 19.
        if ((deviceType != null) && deviceType.isUseAllFeatures())
        {
            length = 19;
        }
        else
        {
            length = LIMITED_WATCH_NAME_LENGTH;
        }
        return length;
    }

    /**
     * 時計名の入力フィルターを取得します.
     * ASCII の表示可能文字のみ許可し、文字数を制限します.
     *
     * @param deviceType デバイスタイプ
     * @return 入力フィルター
     */
    public static InputFilter[] getWatchNameInputFilters(DeviceType deviceType)
    {
        // The framework runs filters in array order: the printable-ASCII check first, then the
        // length cap taken from getLimitedWatchNameLength.
        return new InputFilter[]
        {
                new InputFilter()
                {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
                    {
                        // Returning an empty string tells the framework to insert nothing for this
                        // edit.
                        if (source == null || dest == null)
                        {
                            return "";
                        }
                        String str = source.toString();
                        // Every char of source is checked; one char outside 32 to 126 rejects the
                        // whole insertion, so pasting text that contains a single accented letter
                        // inserts nothing at all.
                        for (int i = 0; i < str.length(); i++)
                        {
                            char c = str.charAt(i);
                            if (c < ' ' || '~' < c)
                            {
                                return "";
                            }
                        }
                        // Returning source accepts it unchanged and leaves trimming to the length
                        // filter that follows.
                        return source;
                    }
                },
                new InputFilter.LengthFilter(getLimitedWatchNameLength(deviceType))
        };
    }

    /**
     * System よりフォーカスを表示しているアプリを取得し、自アプリかどうかを取得します.
     *
     * @param context
     *            コンテキスト
     * @return フォーカスを表示しているアプリの場合 true
     */
    public static boolean isTopMyApplication(Context context)
    {
        // A null component, from an empty task list or an empty topActivity field, is reported as
        // not on top.
        ComponentName topActivityComponent = getTopActivity(context);
        if (topActivityComponent == null) {
            return false;
        }

        // Compares package names only, so any activity of this app on top counts.
        String myPackageName = context.getPackageName();
        String topPackageName = topActivityComponent.getPackageName();
        return myPackageName.equals(topPackageName);
    }

    /**
     * ActivityManager よりフォーカスを表示しているアクティビティーが指定したクラスかどうかを取得します.
     *
     * @param context
     *            コンテキスト
     * @param activityClass
     *            クラス
     * @return フォーカスを表示しているアクティビティーの場合 true
     */
    public static boolean isTopActivity(Context context, Class<? extends Activity> activityClass)
    {
        ComponentName topActivityComponent = getTopActivity(context);
        if (topActivityComponent == null) {
            return false;
        }

        // ComponentName equality needs both package and class name to match the top activity.
        ComponentName comparedActivityComponent = new ComponentName(context, activityClass);
        return topActivityComponent.equals(comparedActivityComponent);
    }

    /**
     * フォーカスを表示しているアプリの ComponentName を取得します.
     *
     * @param context
     *            コンテキスト
     * @return フォーカスを表示しているアプリの ComponentName
     */
    private static ComponentName getTopActivity(Context context)
    {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task; entry 0 is the front task and its topActivity field is what
        // both callers compare.
        List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(1);
        if (appProcesses.size() == 0) {
            return null;
        }
        ActivityManager.RunningTaskInfo topAppProcess = appProcesses.get(0);
        return topAppProcess.topActivity;
    }

    /**
     * Bluetooth アダプタを取得します.
     *
     * @param context
     *            コンテキスト
     * @return Bluetooth アダプタ
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context)
    {
        // Reads the adapter through the system BluetoothManager service rather than
        // BluetoothAdapter.getDefaultAdapter.
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * 文字列をバイト配列に変換します. UTF-8 で変換します.
     *
     * @param str
     *            文字列
     * @return バイト配列
     */
    public static byte[] getBytes(String str)
    {
        // Null becomes an empty array so the byte-limited overload and other callers can read
        // length without a null check.
        if (str == null)
        {
            return new byte[0];
        }
        try
        {
            // UTF-8 is a charset every Java platform must support, so the catch below exists to
            // satisfy the checked exception.
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            Log.e(Log.Tag.OTHER, "catch exception.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 文字列をバイト配列に変換します. UTF-8 で変換します.
     * 最大バイト数を超えないよう文字単位で切り詰めます.
     *
     * @param str
     *            文字列
     * @param max_bytes
     *            最大バイト数
     * @return バイト配列
     */
    public static byte[] getBytes(String str, int max_bytes)
    {
        // Fast path: a string that already fits is returned whole, including null, which arrives
        // here as an empty array.
        byte[] bytes = getBytes(str);
        if (bytes.length <= max_bytes)
        {
            return bytes;
        }

        int size = 0;
        // Adds whole code points while they fit, so the cut never splits a UTF-8 sequence.
        // Example: max_bytes 4 for a string of a 1-byte, a 3-byte and a 1-byte code point (5
        // bytes) keeps 1 + 3 = 4 bytes and drops the last one.
        for (int i = 0; i < str.length(); i = str.offsetByCodePoints(i, 1))
        {
            // Each code point is encoded on its own to learn its UTF-8 length of 1 to 4 bytes.
            int one_size = getBytes(str.substring(i, str.offsetByCodePoints(i, 1))).length;
            if (size + one_size <= max_bytes)
            {
                size += one_size;
            }
            else
            {
                // Stops at the first code point that does not fit, even if a later shorter one
                // would, so the result stays a prefix of the input.
                break;
            }
        }

        byte[] ret_bytes = new byte[size];
        // The kept bytes are a prefix of the full encoding, so copying from bytes gives the same
        // result as encoding the kept code points again.
        System.arraycopy(bytes, 0, ret_bytes, 0, size);
        return ret_bytes;
    }

    /**
     * バイト配列の指定位置以降を取得します.
     *
     * @param offset 開始位置
     * @param array バイト配列
     * @return 指定位置以降のバイト配列
     */
    public static byte[] getSubByteArray(int offset, byte[] array)
    {
        // An offset equal to the length is allowed and yields an empty array; a larger one throws.
        // Example: offset 2 on a 5-byte array returns its last 3 bytes.
        if (offset > array.length)
        {
            throw new IllegalArgumentException("offset=" + offset + ", array.length=" + array.length);
        }
        int length = array.length - offset;
        byte[] sub = new byte[length];
        System.arraycopy(array, offset, sub, 0, length);
        return sub;
    }

    /**
     * バイト配列を文字列に変換します. UTF-8 で変換します.
     *
     * @param bytes
     *            バイト配列
     * @return 文字列
     */
    public static String toString(byte[] bytes)
    {
        try
        {
            // Decodes as UTF-8; malformed sequences become the Unicode replacement character
            // instead of throwing.
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            Log.e(Log.Tag.OTHER, "catch exception.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * カレンダーを文字列に変換します.
     *
     * @param calendar
     *            カレンダー
     * @return 文字列
     */
    public static String toString(Calendar calendar)
    {
        // A new formatter per call, since SimpleDateFormat keeps internal state and is not
        // thread-safe; Locale.US keeps the digits ASCII. Taking the calendar's own zone makes the
        // printed yyyy/MM/dd HH:mm:ss match the calendar's fields.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        simpleDateFormat.setTimeZone(calendar.getTimeZone());
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * バイト配列を Hax の文字列に変換します.
     *
     * @param bytes
     *            バイト配列
     * @return Hax の文字列
     */
    public static String toHaxString(byte[] bytes)
    {
        if (bytes == null)
        {
            // Returns the text "null" so log lines that embed the result stay readable.
            return "null";
        }

        StringBuilder sb = new StringBuilder();

        // Prefixes the fixed tag and separates bytes with single spaces. Example: {0x01,
        // (byte)0xAB} gives "[Hax]01 AB"; %02X prints a negative byte as its unsigned two-digit
        // form.
        sb.append("[Hax]");
        boolean firstTime = true;
        for (byte b : bytes)
        {
            if (firstTime)
            {
                sb.append(String.format("%02X", b));
                firstTime = false;
            }
            else
            {
                sb.append(String.format(" %02X", b));
            }
        }
        return sb.toString();
    }

    /**
     * バイト配列を区切り文字のない Hax の文字列に変換します.
     *
     * @param bytes
     *            バイト配列
     * @return Hax の文字列
     */
    public static String toHaxStringNoSpace(byte[] bytes)
    {
        if (bytes == null)
        {
            // Null becomes an empty string here, unlike the spaced variant above.
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            // Example: {0x01, (byte)0xAB} gives "01AB", which toByteArrayFromHaxStringNoSpace
            // turns back into the same two bytes.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * バイトを Hax の文字列に変換します.
     *
     * @param b
     *            バイト
     * @return Hax の文字列
     */
    public static String toHaxString(byte b)
    {
        return String.format("%02X", b);
    }

    /**
     * Hax の文字列からバイト配列に変換します.
     *
     * @param str
     *            Hax の文字列
     * @return バイト配列
     */
    public static byte[] toByteArrayFromHaxStringNoSpace(String str)
    {
        // Null in gives null out, unlike the byte-to-text helpers above.
        if (str == null)
        {
            return null;
        }
        // The length is halved with integer division, so an odd trailing character is dropped:
        // "ABC" gives the single byte 0xAB.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // Each two-character pair is parsed in base 16; 0x80 to 0xFF become negative bytes
            // after the cast, and a pair that is not hex throws NumberFormatException to the
            // caller.
            bytes[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 文字列を float に変換します. 小数点のカンマはドットとして扱います.
     *
     * @param str 文字列
     * @return float
     */
    public static float toFloatFrom(String str)
    {
        // Commas become dots first, so "1,5" parses as 1.5; a null string passes through
        // toFloatString unchanged and Float.parseFloat then throws NullPointerException.
        str = toFloatString(str);
        return Float.parseFloat(str);
    }

    /**
     * float の文字列のカンマをドットに置き換えます.
     *
     * @param str 文字列
     * @return float の文字列
     */
    public static String toFloatString(String str)
    {
        if (str == null)
        {
            return null;
        }
        return str.replace(',', '.');
    }

    /**
     * 小文字に変換します.
     *
     * @param str 文字列
     * @return 小文字の文字列
     */
    public static String toLowerCase(String str)
    {
        // Locale.ENGLISH avoids language-specific case rules, such as the Turkish dotted and
        // dotless i, so the result does not depend on the device language.
        return str == null ? null : str.toLowerCase(Locale.ENGLISH);
    }

    /**
     * 大文字に変換します.
     *
     * @param str 文字列
     * @return 大文字の文字列
     */
    public static String toUpperCase(String str)
    {
        return str == null ? null : str.toUpperCase(Locale.ENGLISH);
    }

    /**
     * キロメートルをマイルに変換します.
     *
     * @param kilometer キロメートル
     * @return マイル
     */
    public static float toMileFromKilometer(float kilometer)
    {
        // Example: 5 km gives about 3.107 miles.
        return kilometer / KILOMETER_AT_ONE_MILE;
    }

    /**
     * "+9:30" 形式のタイムゾーン文字列を分に変換します.
     *
     * @param time_zone タイムゾーン文字列
     * @return 分
     */
    public static int getTimeZone(String time_zone)
    {
        // Strips one leading plus sign, then splits hours from minutes at the colon. Example:
        // "+9:30" gives parts ["9", "30"].
        String[] parts = (time_zone.startsWith("+") ? time_zone.substring(1) : time_zone).split(":");
        int minutes = 0;
        if (parts.length > 0)
        {
            try
            {
                int hour = Integer.parseInt(parts[0]);
                // The minute part takes the hour's sign so both parts add up. Example: "-3:30"
                // gives hour -3 and minutes -30, total -210, while "+9:30" gives 570.
                if (parts.length > 1)
                {
                    minutes = Integer.parseInt(parts[1]);
                    if (hour < 0)
                    {
                        minutes *= -1;
                    }
                }
                // A string without a colon is whole hours: "+5" gives 300.
                minutes += hour * 60;
            }
            catch (NumberFormatException e)
            {
                // An unparseable part is logged and 0 is returned: if the hour fails nothing has
                // been added yet, and if only the minute fails the throw comes before the hour is
                // added.
                Log.w(Log.Tag.OTHER, "catch:", e);
            }
        }
        return minutes;
    }

    /**
     * 分を "+9:30" 形式のタイムゾーン文字列に変換します.
     *
     * @param minutes 分
     * @return タイムゾーン文字列
     */
    public static String getTimeZone(int minutes)
    {
        // Integer division truncates toward zero and the minute uses the absolute value, so -210
        // gives hour -3 and minute 30.
        int hour = minutes / 60;
        int minute = Math.abs(minutes) % 60;
        // Whole hours omit the minute part: 540 gives "+9", 570 gives "+9:30", -210 gives "-3:30";
        // %+d always prints a sign, so 0 gives "+0".
        if (minute == 0)
        {
            return String.format(Locale.ENGLISH, "%+d", hour);
        }
        return String.format(Locale.ENGLISH, "%+d:%02d", hour, minute);
    }

    /**
     * 文字列が URI かどうかを判断します.
     *
     * @param uri 文字列
     * @return URI の場合 true
     */
    public static boolean isUri(String uri)
    {
        // Only checks for a colon after the first character: "tel:123" is true, ":x" and "abc" are
        // false, and no other URI syntax is checked.
        int index = uri.indexOf(':');
        return index > 0;
    }

    /**
     * ファイルをコピーします.
     *
     * @param src コピー元
     * @param dst コピー先
     * @throws IOException 入出力エラー
     */
    public static void copyFile(@NonNull File src, @NonNull File dst) throws IOException
    {
        // Creates missing parent folders; the boolean result is not checked, so a failure shows up
        // as the FileNotFoundException when dst is opened.
        dst.getParentFile().mkdirs();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try
        {
            inputStream = new FileInputStream(src);
            // Only the output side is buffered; the stream copy below already reads in 8 KB
            // blocks.
            outputStream = new BufferedOutputStream(new FileOutputStream(dst));
            copyFile(inputStream, outputStream);
        }
        finally
        {
            // Input is closed first, then output; closing the buffered output also flushes its
            // last bytes to dst.
            if (inputStream != null)
            {
                inputStream.close();
            }
            if (outputStream != null)
            {
                outputStream.close();
            }
        }
    }

    /**
     * ストリームの内容をコピーします.
     *
     * @param inputStream コピー元
     * @param outputStream コピー先
     * @throws IOException 入出力エラー
     */
    public static void copyFile(@NonNull InputStream inputStream, @NonNull OutputStream outputStream) throws IOException
    {
        // Copies in 8192-byte chunks until read returns -1; neither stream is flushed or closed
        // here, so the caller owns both.
        byte[] buffer = new byte[8192];
        while (true)
        {
            int read = inputStream.read(buffer);
            if (read == -1)
            {
                return;
            }
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * ファイルを削除します. ディレクトリの場合は中身も削除します.
     *
     * @param file ファイル
     */
    public static void deleteFile(File file)
    {
        Log.d(Log.Tag.FILE, "deleteFile() file=" + file);

        // A missing path is a no-op, so calling twice on the same path is harmless.
        if (!file.exists())
        {
            return;
        }

        if (file.isFile())
        {
            // Failures are only logged, never thrown, so callers cannot tell from the call itself
            // whether the file is gone.
            if (!file.delete())
            {
                Log.w(Log.Tag.FILE, "failed delete file. file=" + file);
            }
        }
        else if (file.isDirectory())
        {
            // Children go first because File.delete fails on a non-empty directory; the recursion
            // walks depth-first through every level.
            File[] children = file.listFiles();
            for (File child : children)
            {
                deleteFile(child);
            }
            if (!file.delete())
            {
                Log.w(Log.Tag.FILE, "failed delete file. file=" + file);
            }
        }
    }

    /**
     * 指定されたフォルダにある ZIPファイル を解凍します.
     * ZIPファイルの名前がフォルダ（ディレクトリ）名となり作られます.
     *
     * @param from_zip_file ZIPファイル
     * @return 解凍後のフォルダ(ディレクトリ)ファイル
     */
    public static File unzipFile(File from_zip_file)
    {
        // The output folder is named after the zip minus its last extension, for example
        // "data.v2.zip" gives "data.v2"; a name with no dot after its first character yields null
        // and the method gives up.
        String folder_name = getNameWithoutExtension(from_zip_file.getName());
        if (folder_name == null)
        {
            Log.w(Log.Tag.FILE, "can not create folder name. file=" + from_zip_file);
            return null;
        }

        // Created beside the zip. An existing directory is reused, so files from an earlier run
        // stay unless overwritten, while an existing plain file of that name blocks the unzip.
        File to_folder = new File(from_zip_file.getParentFile(), folder_name);
        if ((to_folder.exists() && !to_folder.isDirectory())
         || (!to_folder.exists() && !to_folder.mkdir()))
        {
            Log.w(Log.Tag.FILE, "can not create folder. file=" + from_zip_file);
            return null;
        }

        ZipInputStream zipInputStream = null;
        try
        {
            zipInputStream = new ZipInputStream(new FileInputStream(from_zip_file));
            while (true)
            {
                ZipEntry entry = zipInputStream.getNextEntry();
                if (entry == null)
                {
                    break;
                }
                // Only the last path segment of the entry name is kept, so every entry lands flat
                // in to_folder and entries sharing a file name overwrite each other in archive
                // order.
                File to_file = new File(entry.getName());

                // FileOutputStream truncates an existing file of the same name before writing.
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                        new FileOutputStream(new File(to_folder, to_file.getName())));
                try
                {
                    int count;
                    byte data[] = new byte[1024];
                    // ZipInputStream returns -1 at the end of the current entry, not the archive,
                    // so this loop copies exactly one entry.
                    while ((count = zipInputStream.read(data)) != -1)
                    {
                        bufferedOutputStream.write(data, 0, count);
                    }
                    zipInputStream.closeEntry();
                }
                finally
                {
                    // Each entry's output is closed even when copying throws, before the outer
                    // catch sees the error.
                    bufferedOutputStream.close();
                }
            }
            // Returned only after every entry has been written.
            return to_folder;
        }
        catch (Exception e)
        {
            // Any failure is logged and turns into the null returned below; files already
            // extracted stay in place.
            Log.w(Log.Tag.FILE, "catch:", e);
        }
        finally
        {
            if (zipInputStream != null)
            {
                try
                {
                    zipInputStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return null;
    }

    /**
     * ファイルの MD5 チェックサムを取得します.
     *
     * @param file ファイル
     * @return チェックサム (32桁の16進文字列). 取得できない場合 null
     */
    public static String getMD5CheckSum(File file)
    {
        MessageDigest messageDigest;
        InputStream inputStream;
        try
        {
            // Both the digest and the stream are set up before reading; either failing returns
            // null at once.
            messageDigest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(file);
        }
        catch (NoSuchAlgorithmException | FileNotFoundException e)
        {
            Log.w(Log.Tag.OTHER, "catch: file=" + file, e);
            return null;
        }

        byte[] buffer = new byte[1024];
        try
        {
            int read;
            // FileInputStream.read returns -1 at end of file, which ends the loop.
            while ((read = inputStream.read(buffer)) > 0)
            {
                messageDigest.update(buffer, 0, read);
            }
            byte[] digest = messageDigest.digest();
            // BigInteger drops leading zero digits, so the hex is left-padded with spaces to 32
            // and the spaces turned into zeros. Example: a digest starting with byte 0x0F yields
            // 31 hex digits, padded back to 32 with one leading 0. Digits come out lower-case.
            return String.format("%32s", new BigInteger(1, digest).toString(16)).replace(' ', '0');
        }
        catch (IOException e)
        {
            Log.w(Log.Tag.OTHER, "catch: file=" + file, e);
        }
        finally
        {
            try
            {
                // Closed on both success and failure; an error while closing is ignored.
                inputStream.close();
            }
            catch (IOException e)
            {
            }
        }
        // Reached only when reading the file failed.
        return null;
    }

    /**
     * MD5 チェックサムが同じかどうかを返します. 空白と大文字小文字は無視します.
     *
     * @param checkSum1 チェックサム
     * @param checkSum2 チェックサム
     * @return 同じ場合 true
     */
    public static boolean isEqualsMD5CheckSum(String checkSum1, String checkSum2)
    {
        if (checkSum1 == null || checkSum2 == null)
        {
            return false;
        }
        // Removes spaces and lower-cases both values, so "AB CD" matches "abcd"; null on either
        // side is never equal, even to another null.
        String trimmed1 = checkSum1.replace(" ", "");
        String trimmed2 = checkSum2.replace(" ", "");
        return toLowerCase(trimmed1).equals(toLowerCase(trimmed2));
    }

    /**
     * アプリのバージョン名を取得します.
     *
     * @param context コンテキスト
     * @return バージョン名
     */
    public static String getApplicationVersionName(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        String versionName;
        try
        {
            String packageName = context.getPackageName();
            // Looks up this app's own package; a failed lookup returns null, and so does a package
            // whose manifest sets no version name.
            versionName = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe)
        {
            versionName = null;
        }
        return versionName;
    }

    /**
     * 指定したパッケージのアプリのバージョンコードを取得します.
     *
     * @param context コンテキスト
     * @param packageName パッケージ名
     * @return バージョンコード. 見つからない場合 -1
     */
    public static int getApplicationVersionCode(Context context, String packageName)
    {
        PackageManager packageManager = context.getPackageManager();
        try
        {
            // Returns -1 when the package manager does not find the package.
            return packageManager.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException nnfe)
        {
            return -1;
        }
    }

    /**
     * 指定したパッケージのアプリ名を取得します.
     *
     * @param context コンテキスト
     * @param packageName パッケージ名
     * @return アプリ名. 見つからない場合 null
     */
    public static String getApplicationName(Context context, String packageName)
    {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        try
        {
            // Resolves the ApplicationInfo first and then its label; a missing package gives null.
            return (String)packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
        } catch (PackageManager.NameNotFoundException nnfe)
        {
            return null;
        }
    }

    /**
     * assets のテキストファイルを読み込みます.
     *
     * @param context コンテキスト
     * @param fileName ファイル名
     * @return テキスト
     */
    public static String getAssetsText(Context context, String fileName)
    {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try
        {
            // Opened from the app's assets and read line by line with the platform default
            // charset.
            InputStream inputStream = context.getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Every line gets a trailing newline, so the result ends with one even if the file
                // does not, and CRLF line ends come back as plain LF.
                sb.append(line + "\n");
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        // After an I/O error the text read so far is returned; a missing asset gives an empty
        // string.
        return sb.toString();
    }

    /**
     * ネットワークに接続しているかどうかを取得します.
     *
     * @param context コンテキスト
     * @return 接続している場合 true
     */
    public static boolean isEnableNetwork(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service is treated as offline.
        if (connectivityManager == null)
        {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * データを暗号化します.
     *
     * @param context コンテキスト
     * @param data データ
     * @return 暗号化したデータ
     * @throws GeneralSecurityException 暗号化に失敗した場合
     */
    public static byte[] encrypt(Context context, byte[] data) throws GeneralSecurityException
    {
        // Encrypts with a key built from the device's ANDROID_ID, so the result decrypts only
        // where Settings returns the same ANDROID_ID.
        return runCryptographic(context, data, Cipher.ENCRYPT_MODE);
    }

    /**
     * データを復号します.
     *
     * @param context コンテキスト
     * @param data データ
     * @return 復号したデータ
     * @throws GeneralSecurityException 復号に失敗した場合
     */
    public static byte[] decrypt(Context context, byte[] data) throws GeneralSecurityException
    {
        // Reverses encrypt; a different ANDROID_ID or altered input can make doFinal throw a
        // GeneralSecurityException subtype.
        return runCryptographic(context, data, Cipher.DECRYPT_MODE);
    }

    /**
     * ANDROID_ID を鍵として暗号化・復号を実行します.
     * 鍵として使えない長さの場合は 0 埋めした末尾16文字を鍵にします.
     */
    private static byte[] runCryptographic(Context context, byte[] data, int mode) throws GeneralSecurityException
    {
        // The ANDROID_ID string's bytes become the AES key, so the key only works when that byte
        // count is 16, 24 or 32.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try
        {
            // First attempt uses the ID exactly as stored.
            return runCryptographic(context, data, mode, androidId);
        }
        catch (InvalidKeyException e)
        {
            // A null ID, or one of 16 characters that still fails, rethrows the original error
            // without a second attempt.
            if (androidId == null || androidId.length() == 16)
            {
                throw e;
            }
            // Prepends 16 zeros and keeps the last 16 characters: a 15-character ID gets one
            // leading 0, and a 20-character ID loses its first 4 characters.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++)
            {
                sb.append("0");
            }
            String padded = sb.append(androidId).toString();
            return runCryptographic(context, data, mode, padded.substring(padded.length() - 16));
        }
    }

    private static byte[] runCryptographic(Context context, byte[] data, int mode, String key) throws GeneralSecurityException
    {
        // String.getBytes uses the platform default charset; for an ID made of ASCII characters
        // that gives one byte per character.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), ENCRYPTION_ALGORITHM);
        // A new Cipher per call, since a Cipher keeps state between init and doFinal and is not
        // shared across threads.
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(mode, secretKeySpec);
        return cipher.doFinal(data);
    }

    /**
     * メッセージ通知の ChannelID.
     */
    public static final String MESSAGE_NOTIFICATION_CHANNEL_ID = "message";

    /**
     * FOREGROUND の ChannelID.
     */
    public static final String FOREGROUND_NOTIFICATION_CHANNEL_ID = "foreground";

    /**
     * Oreo 以降で NotificationChannel を作ります.
     *
     * @param context コンテキスト
     */
    @SuppressLint("NewApi")
    public static void createNotificationChannels(Context context)
    {
        // Channels exist only from API 26; older versions take sound and priority from each
        // notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Without a manager there is nothing to register, so the method returns quietly.
        if (notificationManager == null) {
            return;
        }

        //お知らせ通知用チャンネル
        String channelName = context.getString(R.string.lib_notification_channel_notification);
        // High importance with public lock-screen visibility, vibration, lights and a badge, for
        // messages posted by notifyMessage.
        NotificationChannel notificationChannel = new NotificationChannel(MESSAGE_NOTIFICATION_CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.enableVibration(true);
        notificationChannel.enableLights(true);
        notificationChannel.setShowBadge(true);
        notificationManager.createNotificationChannel(notificationChannel);

        //バックグラウンド継続用チャンネル
        String tmpchannelName = context.getString(R.string.lib_notification_channel_run_background);
        // Low importance, private, silent and without a badge, for the service notification posted
        // by startForeground.
        NotificationChannel tmpnotificationChannel = new NotificationChannel(FOREGROUND_NOTIFICATION_CHANNEL_ID,
                tmpchannelName,
                NotificationManager.IMPORTANCE_LOW);
        tmpnotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        tmpnotificationChannel.enableVibration(false);
        tmpnotificationChannel.enableLights(false);
        tmpnotificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(tmpnotificationChannel);
    }

    /**
     * メッセージを通知します.
     * 通知をタッチした際はアプリを立ち上げます.
     *
     * @param context        コンテキスト
     * @param message        メッセージ
     * @param notificationId 通知ID
     */
    @SuppressLint("NewApi")
    public static void notifyMessage(final Context context, final String message, final int notificationId)
    {
        // Delegates with substituting false, so the notification is dismissed when tapped.
        notifyMessage(context, message, notificationId, false);
    }

    /**
     * メッセージを通知します.
     * 通知をタッチした際はアプリを立ち上げます.
     *
     * @param context    コンテキスト
     * @param message    メッセージ
     * @param notificationId 通知ID
     * @param substituting 通知を常駐させる場合 true (Oreo 以降)
     */
    @SuppressLint("NewApi")
    public static void notifyMessage(final Context context, final String message, final int notificationId, final boolean substituting)
    {
        Context applicationContext = context.getApplicationContext();
        // Tapping opens the top activity class from the library singleton's config, so that config
        // has to be set before any notification is posted.
        Intent intent = new Intent(applicationContext, CasioLib.getInstance().getConfig().mTopClass);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from here shares one
        // PendingIntent, updated in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int iconResource = CasioLib.getInstance().getConfig().mNotificationSmallIconResId;

        // The title is always the app label; only the text varies.
        String application_name = applicationContext.getPackageManager().getApplicationLabel(applicationContext.getApplicationInfo()).toString();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            //O未満の場合
            Notification.Builder    builder = new Notification.Builder(applicationContext);
            builder
                    .setSmallIcon(iconResource)
                    .setContentTitle(application_name)
                    .setContentText(message)
                    .setTicker(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            // The default sound is requested only for APP_NOTIFICATION_WITH_RINGTONE_ID; other IDs
            // post without it.
            if (notificationId == APP_NOTIFICATION_WITH_RINGTONE_ID)
            {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            //メッセージ全文を見れるようにする
            Notification notification = new Notification.BigTextStyle(builder).bigText(message).build();
            NotificationManager notificationManager = (NotificationManager)applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
        }
        else
        {
            //O以上の場合
            NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, MESSAGE_NOTIFICATION_CHANNEL_ID);
            builder.setSmallIcon(iconResource);
            builder.setContentTitle(application_name);
            builder.setContentText(message);
            builder.setTicker(message);
            NotificationCompat.BigTextStyle
                    bigTextStyle = new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(application_name)
                    .bigText(message);
            builder.setStyle(bigTextStyle);
            builder.setContentIntent(pendingIntent);
            // substituting true makes the notification ongoing and not dismissed on tap; false
            // gives the reverse.
            builder.setOngoing(substituting);
            builder.setAutoCancel(!substituting);
            if (notificationId == APP_NOTIFICATION_WITH_RINGTONE_ID) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            NotificationManagerCompat m_NManagerCompat = NotificationManagerCompat.from(applicationContext);
            m_NManagerCompat.notify(notificationId, builder.build());
        }
    }

    /**
     * サービスをフォアグラウンドで開始します.
     *
     * @param service サービス
     * @param message 通知に表示するメッセージ
     * @param invisible 通知をすぐに取り消す場合 true
     */
    public static void startForeground(Service service, String message, boolean invisible)
    {
        Context applicationContext = service.getApplicationContext();
        // Two IDs keep a visible and an invisible foreground notification from replacing one
        // another.
        int notificationId = invisible ? INVISIBLE_FOREGROUND_NOTIFICATION_ID : FOREGROUND_NOTIFICATION_ID;
        Intent intent = new Intent(applicationContext, CasioLib.getInstance().getConfig().mTopClass);
        PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int iconResource = CasioLib.getInstance().getConfig().mNotificationSmallIconResId;

        String application_name = applicationContext.getPackageManager().getApplicationLabel(applicationContext.getApplicationInfo()).toString();

        Notification notification;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            Notification.Builder builder = new Notification.Builder(applicationContext);
            builder
                    .setSmallIcon(iconResource)
                    .setContentTitle(application_name)
                    .setContentText(message)
                    .setContentIntent(pendingIntent);
            notification = builder.build();
        }
        else
        {
            NotificationManager notificationManager = (NotificationManager)applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creates the channels on demand when the foreground channel is missing, since a
            // foreground notification on API 26 and later has to name an existing channel.
            if (notificationManager != null && notificationManager.getNotificationChannel(FOREGROUND_NOTIFICATION_CHANNEL_ID) == null)
            {
                createNotificationChannels(applicationContext);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, FOREGROUND_NOTIFICATION_CHANNEL_ID);
            builder
                    .setSmallIcon(iconResource)
                    .setContentTitle(application_name)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setTicker(null);
            notification = builder.build();
        }
        // Promotes the service; a service started with startForegroundService has to reach this
        // call within the platform's time limit.
        service.startForeground(notificationId, notification);

        // In invisible mode the notification just posted is cancelled by its ID right after
        // startForeground returns.
        if (invisible)
        {
            NotificationManager notificationManager = (NotificationManager)applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                notificationManager.cancel(notificationId);
            }
        }
    }

    /**
     * サービスをフォアグラウンドで開始します.
     *
     * @param service サービス
     * @param invisible 通知をすぐに取り消す場合 true
     */
    public static void startForeground(Service service, boolean invisible)
    {
        // Same as above with an empty message text.
        startForeground(service, "", invisible);
    }

    /**
     * サービスを開始します. 必要な場合はフォアグラウンドサービスとして開始します.
     *
     * @param context コンテキスト
     * @param intent インテント
     */
    @SuppressLint("NewApi")
    public static void startService(Context context, Intent intent)
    {
        // From API 26 the service is started as a foreground service, so it must call
        // startForeground soon after, for example through startForeground above.
        if (isNeedStartForegroundService())
        {
            context.startForegroundService(intent);
        }
        else
        {
            context.startService(intent);
        }
    }

    /**
     * CSV ファイルを出力します.
     *
     * @param context コンテキスト
     * @param file 出力ファイル
     * @param rows 行ごとの値
     * @param separator 区切り文字
     * @return 成功した場合 true
     */
    public static boolean outputCsvFile(Context context, File file, List<List<String>> rows, String separator)
    {
        BufferedWriter writer = null;
        try
        {
            // Overwrites the file (append false) and writes UTF-8 regardless of the platform
            // charset.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8"));
            for (List<String> row : rows)
            {
                StringBuilder sb = new StringBuilder();
                // Values are joined as given with the separator and nothing is quoted or escaped,
                // so a value holding the separator or a line break will not read back as the same
                // cell.
                for (String value : row)
                {
                    if (sb.length() > 0)
                    {
                        sb.append(separator);
                    }
                    sb.append(value);
                }
                writer.write(sb.toString());
                // newLine writes the platform line separator after every row, including the last.
                writer.newLine();
            }
            writer.flush();
            file.setLastModified(TimeCorrectInfo.getDeviceCurrentTimeMillis());
        }
        catch (Exception e)
        {
            Log.w(Log.Tag.OTHER, "catch:", e);
            // Any write error returns false; the finally block still closes the writer, and a
            // partly written file stays on disk.
            return false;
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        // Runs only after a successful write so the file shows up in the media index; scanning
        // happens asynchronously and no completion callback is given.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] {file.getAbsolutePath()},
                new String[] {"text/plain"}, null);
        return true;
    }

    /**
     * ファイルの拡張子を除いた名前を取得します.
     *
     * @param fileName ファイルの名前
     * @return 拡張子を除いた名前
     */
    public static String getNameWithoutExtension(String fileName)
    {
        // Cuts at the last dot: "a.b.zip" gives "a.b"; a name with no dot, or with its only dot at
        // index 0 such as ".zip", gives null.
        int index = fileName.lastIndexOf('.');
        if (index > 0)
        {
            return fileName.substring(0, index);
        }
        return null;
    }

    /**
     * 連絡先の名前を取得します.
     *
     * @param context コンテキスト
     * @param contactId 連絡先ID
     * @return 連絡先の名前. 見つからない場合 null
     */
    private static ContactData getContactData(Context context, long contactId)
    {
        ContentResolver contentResolver = context.getContentResolver();
        // Raw Data-table column names: for a structured-name row, data3 holds the family name,
        // data2 the given name, data9 the phonetic family name and data7 the phonetic given name,
        // matching the reads below.
        String[] projection = {"data3", "data2", "data9", "data7"};
        // Selects the structured-name row of one contact by mimetype and contact id.
        String[] selectionArgs = {"vnd.android.cursor.item/name", String.valueOf(contactId)};
        Cursor cursor = null;
        ContactData contactData = null;
        try
        {
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection,
                    "mimetype=? AND contact_id=?", selectionArgs, null);
            // Only the first row is read if the contact has several name rows; a null cursor
            // throws here and is absorbed by the catch below, giving null.
            if (cursor.moveToFirst())
            {
                int familyNameIndex = cursor.getColumnIndexOrThrow("data3");
                int givenNameIndex = cursor.getColumnIndexOrThrow("data2");
                int phoneticFamilyNameIndex = cursor.getColumnIndexOrThrow("data9");
                int phoneticGivenNameIndex = cursor.getColumnIndexOrThrow("data7");
                // Any of the four fields can be null when the contact lacks that part of the name.
                contactData = new ContactData();
                contactData.mFamilyName = cursor.getString(familyNameIndex);
                contactData.mGivenName = cursor.getString(givenNameIndex);
                contactData.mPhoneticFamilyName = cursor.getString(phoneticFamilyNameIndex);
                contactData.mPhoneticGivenName = cursor.getString(phoneticGivenNameIndex);
                Log.d(Log.Tag.MAIL, "contact-id=" + contactId + ", familyName=" + contactData.mFamilyName
                        + ", givenName=" + contactData.mGivenName + ", phoneticFammilyName="
                        + contactData.mPhoneticFamilyName + ", phoneticGivenName=" + contactData.mPhoneticGivenName);
            }
        }
        catch (Exception e)
        {
            // Any provider error, including a SecurityException when contacts access is not
            // granted, is logged and null is returned.
            Log.w(Log.Tag.MAIL, "catch exception:", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        // Null when no row matched or the query failed.
        return contactData;
    }

    /**
     * メールアドレスから連絡先IDを取得します.
     *
     * @param context コンテキスト
     * @param address メールアドレス
     * @return 連絡先ID. 見つからない場合 -1
     */
    public static long getContactIdFromAddress(Context context, String address)
    {
        long contactId = -1L;
        // A null or empty address returns -1 without querying.
        if (TextUtils.isEmpty(address))
        {
            Log.d(Log.Tag.OTHER, "getContactIdFromAddress() address is empty. return -1");
            return contactId;
        }

        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {"contact_id"};
        String[] selectionArgs = {"vnd.android.cursor.item/email_v2", address};
        Cursor cursor = null;
        try
        {
            // Matches the stored email address in data1 with SQL equality; when several rows
            // match, the contact id of the first row is returned.
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection,
                    "mimetype=? AND data1=?", selectionArgs, null);
            if (cursor.moveToFirst())
            {
                contactId = cursor.getLong(cursor.getColumnIndexOrThrow("contact_id"));
            }
        }
        catch (Exception e)
        {
            // An error leaves contactId at -1.
            Log.w(Log.Tag.OTHER, "catch exception:", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        Log.d(Log.Tag.OTHER, "getContactIdFromAddress() address=" + address + ", contact-id=" + contactId);
        return contactId;
    }

    /**
     * 電話番号から連絡先IDを取得します. 電話番号のハイフンは無視します.
     *
     * @param context コンテキスト
     * @param number 電話番号
     * @return 連絡先ID. 見つからない場合 -1
     */
    public static long getContactIdFromPhoneNumber(Context context, String number)
    {
        long contactId = -1L;
        if (TextUtils.isEmpty(number))
        {
            Log.d(Log.Tag.OTHER, "getContactIdFromPhoneNumber() number is empty. return -1");
            return contactId;
        }

        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {"contact_id"};
        String[] selectionArgs = {"vnd.android.cursor.item/phone_v2", number};
        Cursor cursor = null;
        try
        {
            // Hyphens are removed only from the stored number, not from the argument, so callers
            // pass the number without hyphens: a stored "12-34" matches "1234" but not "12-34".
            // Spaces and brackets are not removed on either side.
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection,
                    "mimetype=? AND replace(data1,'-','')=?", selectionArgs, null);
            if (cursor.moveToFirst())
            {
                contactId = cursor.getLong(cursor.getColumnIndexOrThrow("contact_id"));
            }
        }
        catch (Exception e)
        {
            Log.w(Log.Tag.OTHER, "catch exception:", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        Log.d(Log.Tag.OTHER, "getContactIdFromPhoneNumber() number=" + number + ", contact-id=" + contactId);
        return contactId;
    }

    /**
     * 連絡先IDから時計に表示する名前を取得します.
     * 日本ロケールの場合はふりがなを優先します.
     *
     * @param context コンテキスト
     * @param contactId 連絡先ID
     * @param max_bytes 最大バイト数
     * @param deviceType デバイスタイプ
     * @return 表示する名前
     */
    public static String getDisplayStringFromContactId(Context context, long contactId, int max_bytes, DeviceType deviceType)
    {
        ContactData contactData = getContactData(context, contactId);
        if (contactData == null)
        {
            return null;
        }
        String ret = null;
        // Only an exact ja_JP configuration locale counts; plain "ja" does not, unlike
        // isJapaneseOnLocale, which uses the default locale instead.
        boolean isJapanLocale = Locale.JAPAN.equals(context.getResources().getConfiguration().locale);
        if (isJapanLocale)
        {
            // Phonetic names are tried first in that locale, and the Japanese flag also makes
            // family and given names join without a comma.
            ret = getDisplayStringFromName(contactData.mPhoneticFamilyName, contactData.mPhoneticGivenName,
                    isJapanLocale, max_bytes, deviceType);
            Log.d(Log.Tag.OTHER, "getDisplayStringFromContactId() isJapanLocale ret=" + ret);
        }
        // Falls back to the written name when the phonetic name is missing, blank or converts to
        // substitute characters only.
        if (ret == null)
        {
            ret = getDisplayStringFromName(contactData.mFamilyName, contactData.mGivenName, isJapanLocale, max_bytes,
                    deviceType);
        }
        Log.d(Log.Tag.OTHER, "getDisplayStringFromContactId() App local="
                + context.getResources().getConfiguration().locale + ", ret=" + ret);
        // Null when neither name gives a usable display string.
        return ret;
    }

    /**
     * 連絡先IDから時計に表示する名前を取得します.
     * 最大バイト数の範囲に代替文字を含む名前は使いません.
     *
     * @param context コンテキスト
     * @param contactId 連絡先ID
     * @param max_bytes 最大バイト数
     * @param deviceType デバイスタイプ
     * @return 表示する名前
     */
    public static String getDisplayStringFromContactIdUnSubstitute(Context context, long contactId, int max_bytes, DeviceType deviceType)
    {
        ContactData contactData = getContactData(context, contactId);
        if (contactData == null)
        {
            return null;
        }
        String ret = null;
        boolean isJapanLocale = Locale.JAPAN.equals(context.getResources().getConfiguration().locale);
        String phoneticName = null;
        if (isJapanLocale)
        {
            phoneticName = getDisplayStringFromName(contactData.mPhoneticFamilyName, contactData.mPhoneticGivenName,
                    isJapanLocale, max_bytes, deviceType);
            // A phonetic result with SUBSTITUTE_CHAR among its first max_bytes code points is
            // dropped in favour of the written name.
            if (getIndexOfSubstituteChar(phoneticName, max_bytes) >= 0)
            {
                phoneticName = null;
            }
            Log.d(Log.Tag.OTHER, "getDisplayStringFromContactIdUnSubstitute() isJapanLocale ret=" + phoneticName);
        }
        if (phoneticName == null)
        {
            String name = getDisplayStringFromName(contactData.mFamilyName, contactData.mGivenName, isJapanLocale,
                    max_bytes, deviceType);
            // The written name must pass the same test; otherwise ret stays null, so this variant
            // returns null rather than a name with substitute characters near its start.
            if (getIndexOfSubstituteChar(name, max_bytes) < 0)
            {
                ret = name;
            }
        }
        else
        {
            ret = phoneticName;
        }
        Log.d(Log.Tag.OTHER, "getDisplayStringFromContactIdUnSubstitute() App local="
                + context.getResources().getConfiguration().locale + ", ret=" + ret);
        return ret;
    }

    /**
     * 姓と名から時計に表示する名前を作ります.
     * 日本ロケール以外で両方ある場合は "姓,名" にします.
     */
    private static String getDisplayStringFromName(String familyName, String givenName, boolean isJapanLocale, int max_bytes, DeviceType deviceType)
    {
        // A part that is blank after trimming counts as absent; both absent gives null.
        boolean hasFamilyName = familyName != null && familyName.trim().length() > 0;
        boolean hasGivenName = givenName != null && givenName.trim().length() > 0;
        if (!hasFamilyName && !hasGivenName)
        {
            return null;
        }

        // Each part is converted separately so its all-substitute state can be judged on its own.
        String familyDisplay = hasFamilyName ? convertToDisplayString(familyName, deviceType) : null;
        String givenDisplay = hasGivenName ? convertToDisplayString(givenName, deviceType) : null;
        boolean familyAllSubstitute = familyDisplay != null && isAllSubstituteChar(familyDisplay);
        boolean givenAllSubstitute = givenDisplay != null && isAllSubstituteChar(givenDisplay);

        String ret = null;
        // Continues only if at least one present part has a character other than SUBSTITUTE_CHAR.
        if ((familyDisplay != null && !familyAllSubstitute) || (givenDisplay != null && !givenAllSubstitute))
        {
            String name = familyDisplay;
            // With only the given name present it is used alone.
            if (familyDisplay == null)
            {
                name = givenDisplay;
            }
            else if (givenDisplay != null)
            {
                // The comma form needs a non-Japanese locale and both parts displayable; in the
                // Japanese locale, or when either part is all substitute, the parts are simply
                // concatenated.
                if (!isJapanLocale && !familyAllSubstitute && !givenAllSubstitute)
                {
                    // The comma form is used only if family name plus comma is shorter than
                    // max_bytes, leaving room for at least one byte of the given name. Example:
                    // max_bytes 6 with family "Smith" fails (6 is not below 6), falls through and
                    // shows the family name alone.
                    if (getBytes(familyDisplay + ",").length < max_bytes)
                    {
                        // Rejects the pair when the first max_bytes minus 1 bytes of family plus
                        // given, without the comma, hold only substitute characters.
                        if (isAllSubstituteChar(toString(getBytes(familyDisplay + givenDisplay, max_bytes - 1))))
                        {
                            return null;
                        }
                        // Example: max_bytes 8 with "Smith" and "John" cuts "Smith,John" (10
                        // bytes) to "Smith,Jo".
                        return toString(getBytes(familyDisplay + "," + givenDisplay, max_bytes));
                    }
                }
                else
                {
                    name = familyDisplay + givenDisplay;
                }
            }
            // Cuts to max_bytes on a code point boundary and decodes back; a result made only of
            // substitute characters leaves ret null.
            String limited = toString(getBytes(name, max_bytes));
            if (!isAllSubstituteChar(limited))
            {
                ret = limited;
            }
        }
        return ret;
    }

    /**
     * 先頭から max_count 文字の中で最初の代替文字の位置を取得します.
     *
     * @param str 文字列
     * @param max_count 調べる文字数
     * @return 代替文字の位置. ない場合 -1
     */
    public static int getIndexOfSubstituteChar(String str, int max_count)
    {
        if (str == null)
        {
            return -1;
        }
        int index = -1;
        int length = str.length();
        int count = 0;
        for (int i = 0; i < length && count < max_count; i = str.offsetByCodePoints(i, 1), count++)
        {
            if (str.codePointAt(i) == SUBSTITUTE_CHAR)
            {
                index = count;
                break;
            }
        }
        return index;
    }

    /**
     * 全ての文字が代替文字かどうかを返します.
     *
     * @param str 文字列
     * @return 全て代替文字の場合 true. null の場合 false
     */
    public static boolean isAllSubstituteChar(String str)
    {
        if (str == null)
        {
            return false;
        }
        int length = str.length();
        // Returns false at the first other code point, so a string made only of SUBSTITUTE_CHAR
        // gives true.
        for (int i = 0; i < length; i = str.offsetByCodePoints(i, 1))
        {
            if (str.codePointAt(i) != SUBSTITUTE_CHAR)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 各デバイスのモデルを定義します.
     */
    public static enum DeviceType
    {
        //model_index, ContainName, MiddlewareServiceSize

        GSHOCK_TYPE_A_2KEY(1, new String[] {"GB-5600A"}),
        GSHOCK_TYPE_A_3KEY(1, new String[] {"GB-6900A"}),
        GSHOCK_TYPE_B_2KEY(2, new String[] {"GB-5600B"}),
        GSHOCK_TYPE_B_3KEY(2, new String[] {"GB-6900B","GB-X6900B"}),
        /**
         * A third argument sets the service size; the two-argument constructor stores -1. Only
         * this constant and the index-5 one below pass a size.
         */
        GMIX_GBA_400(3, new String[] {"GBA-400"}, 10),
        CASIO_STB_1000(4, new String[] {"STB-1000"}),
        CASIO_EQB_500(5, new String[] {"EQB-500"}, 9),
        CASIO_EQB_510(6, new String[] {"EQB-510"}),
        CASIO_ECB_500(6, new String[] {"ECB-500"}),
        SHEEN_SHB_100(7, new String[] {"SHB-100"}),
        SHEEN_SHB_200(8, new String[] {"SHB-200"}),
        CASIO_EQB_600(7, new String[] {"EQB-600"}),
        CASIO_EQB_700(8, new String[] {"EQB-700"}),
        CASIO_EQB_501(9, new String[] {"EQB-501"}),
        GST_B100(9, new String[] {"GST-B100"}),
        /**
         * Several names per constant: getDeviceType matches if any one of them occurs in the
         * device name.
         */
        GPW_2000(10, new String[] {"GPW-2000", "GPW-G2000"}),
        MRG_G2000(10, new String[] {"MRG-G2000"}),
        OCW_G2000(10, new String[] {"OCW-G2000"}),
        MODID_TEST_5501(11, new String[] {"MODID TEST 5501"}),
        MRG_B1000(12, new String[] {"MRG-B1000"}),
        LIW_B1000(12, new String[] {"LIW-B1000"}),
        OCW_S4000(12, new String[] {"OCW-S4000"}),
        MTG_B1000(12, new String[] {"MTG-B1000"}),
        OCW_T3000(12, new String[] {"OCW-T3000"}),
        OCW_T4000(12, new String[] {"OCW-T4000"}),
        GBA_800(13, new String[] {"GBA-800"}),
        BSA_B100(13, new String[] {"BSA-B100"}),
        GBD_800(13, new String[] {"GBD-800"}),
        GMA_B800(13, new String[] {"GMA-B800"}),
        GMD_B800(13, new String[] {"GMD-B800"}),
        GPR_B1000(14, new String[] {"GPR-B1000"}),
        GMW_B5000(15, new String[] {"GMW-B5000"}),
        GW_B5600(15, new String[] {"GW-B5600"}),
        GR_B100(16, new String[] {"GR-B100"}),
        ECB_800(16, new String[] {"ECB-800"}),
        ECB_900(16, new String[] {"ECB-900"}),
        GST_B200(16, new String[] {"GST-B200"}),
        GST_B300(16, new String[] {"GST-B300"}),
        GMC_B100(17, new String[] {"GMC-B100"}),
        GG_B100(17, new String[] {"GG-B100"}),
        PRT_B50(17, new String[] {"PRT-B50"}),
        GR_B200(17, new String[] {"GR-B200"}),
        GWR_B1000(18, new String[] {"GWR-B1000"}),
        OCW_T200(18, new String[] {"OCW-T200"}),
        OCW_S5000(19, new String[] {"OCW-S5000"}),
        OCW_B1200(19, new String[] {"OCW-B1200"}),
        EQB_1000(20, new String[] {"EQB-1000"}),
        EQB_1100(20, new String[] {"EQB-1100"}),
        EQB_1200(20, new String[] {"EQB-1200"}),
        OCW_B1300(21, new String[] {"OCW-B1300"}),
        OCW_B1400(21, new String[] {"OCW-B1400"}),
        GBD_H1000(22, new String[] {"GBD-H1000"}),
        GBD_100(22, new String[] {"GBD-100"}),
        GBX_100(22, new String[] {"GBX-100"}),
        ECB_10(23, new String[] {"ECB-10"}),
        ECB_20(23, new String[] {"ECB-20"}),
        GWF_A1000(24, new String[] {"GWF-A1000"}),
        OCW_P2000(25, new String[] {"OCW-P2000"}),
        MRG_B2000(25, new String[] {"MRG-B2000"}),
        MTG_B2000(25, new String[] {"MTG-B2000"}),
        PRT_B70(26, new String[] {"PRT-B70"}),
        GST_B400(27, new String[]{"GST-B400"}),
        ECB_S100(27, new String[]{"ECB-S100"}),
        MSG_B100(27, new String[] {"MSG-B100"}),
        GBA_900(28, new String[] {"GBA-900"});

        /**
         * Substrings searched for in the advertised device name; element 0 also decides which
         * default button order the type gets.
         */
        private final String[] mContainNames;
        /**
         * Ordering key for isAfter and isBefore and grouping key for isEqualsModel; declaration
         * order is not sorted by it (7, 8, 7, 8 appear in turn), and only this number is compared.
         */
        private final int mModelIndex;
        /**
         * Returned by getServiceSize; -1 for every constant that does not pass a size.
         */
        private final int mServiceSize;

        DeviceType(final int model_index, final String[] contain_names)
        {
            // Defaults the service size to -1.
            this(model_index, contain_names, -1);
        }

        DeviceType(final int model_index, final String[] contain_names, final int service_size)
        {
            mModelIndex   = model_index;
            mContainNames = contain_names;
            mServiceSize  = service_size;
        }

        /**
         * デバイス名からデバイスタイプを取得します.
         *
         * @param device_name デバイス名
         * @return デバイスタイプ
         */
        public static DeviceType getDeviceType(final String device_name)
        {
            // A null name gives a null type.
            if (device_name == null) {
                return null;
            }

            DeviceType[] deviceTypes = values();
            // Scans constants in declaration order and returns the first whose names include a
            // substring of device_name, compared case-sensitively, so moving constants can change
            // which type a name resolves to; no match gives null.
            for (DeviceType deviceType : deviceTypes)
            {
                for (String containName : deviceType.mContainNames)
                {
                    if (device_name.contains(containName))
                    {
                        return deviceType;
                    }
                }
            }
            return null;
        }

        /**
         * dst_device_type と現在の自分のモデル番号が同じ場合 true を返します.
         *
         * @param dst_device_type 比較するデバイスタイプ
         * @return 同じ場合 true
         */
        private boolean isEqualsModel(DeviceType dst_device_type)
        {
            // Same model index: against any index-12 type, all six index-12 types return true.
            return dst_device_type.mModelIndex == this.mModelIndex;
        }

        /**
         * dst_device_type より後の場合 true を返します.
         * dst_device_type が自分と同じ場合も true を返します.
         *
         * @param dst_device_type 比較するデバイスタイプ
         * @return dst_device_type より後の場合 true
         */
        private boolean isAfter(DeviceType dst_device_type)
        {
            // Inclusive: true when this index is at least the other's, so index 12 against index 5
            // is true and index 5 against index 5 is also true.
            return dst_device_type.mModelIndex <= this.mModelIndex;
        }

        /**
         * dst_device_type より前の場合 true を返します.
         * dst_device_type が自分と同じ場合も true を返します.
         *
         * @param dst_device_type 比較するデバイスタイプ
         * @return dst_device_type より前の場合 true
         */
        private boolean isBefore(DeviceType dst_device_type)
        {
            // Inclusive in the other direction: true when this index is at most the other's.
            return this.mModelIndex <= dst_device_type.mModelIndex;
        }

        /**
         * G-SHOCK のモデルの場合 true を返します.
         * @return G-SHOCK のモデルの場合 true
         */
        private boolean isGshock()
        {
            // Looks only at the first name's first letter, so any type whose first listed name
            // starts with 'G' gets the first default button order.
            return mContainNames[0].startsWith("G");
        }

        /**
         * 名前からデバイスタイプを取得します.
         *
         * @param model_index デバイスタイプ名
         * @return デバイスタイプ
         */
        public static DeviceType getDeviceTypeFromString(String model_index)
        {
            // Compares with toString, which for this enum is the constant name, so the match is
            // exact and case-sensitive; null matches nothing and gives null.
            DeviceType[] deviceTypes = values();
            for (DeviceType deviceType : deviceTypes)
            {
                if (deviceType.toString().equals(model_index))
                {
                    return deviceType;
                }
            }
            return null;
        }

        /**
         * 延長接続サーバーを使える場合 true を返します.
         * @return 延長接続サーバーを使える場合 true
         */
        public boolean enableExtendConnectingServer()
        {
            // Index 5 or above, minus the always-connect indexes 22 to 25 from
            // isPartTimeLinkAndAlwaysConnect.
            return isAfter(CASIO_EQB_500) && !isPartTimeLinkAndAlwaysConnect();
        }

        /**
         * 都市リストの履歴数を取得します.
         * @return 履歴数
         */
        public int getCityListHistorySize()
        {
            // 6 history entries from index 5 up, 5 below.
            return isAfter(CASIO_EQB_500) ? 6 : 5;
        }

        /**
         * 時計ボタン機能の初期値を取得します.
         * @return 時計ボタン機能の初期値
         */
        public WatchInfo.ButtonFunction[] getDefaultWatchButtonFunctions()
        {
            // Returns the shared static array, not a copy, so callers must not change its
            // elements.
            return isGshock() ? CasioLibUtil.DEFAULT_GSHOCK_WATCH_BUTTON_FUNCTIONS
                    : CasioLibUtil.DEFAULT_CASIO_WATCH_BUTTON_FUNCTIONS;
        }

        /**
         * Google Analytics データの種類を取得します.
         * @return Google Analytics データの種類
         */
        public ConvoyDataReceiveServer.DataType getGoogleAnalyticsDataType()
        {
            // Order matters: the two range tests catch indexes up to 9 (version 1) and up to 11
            // (version 2) before any equality test. After that indexes 13, 17 and 26 give version
            // 4, 15 and 16 version 5, 20 version 6, 23 version 7, 25 version 8 and 27 version 9.
            if (isBefore(CASIO_EQB_501))
            {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_1;
            }
            if (isBefore(MODID_TEST_5501))
            {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_2;
            }
            if (isEqualsModel(GBA_800) || isEqualsModel(GMC_B100) || isEqualsModel(PRT_B70))
            {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_4;
            }
            if (isEqualsModel(GMW_B5000) || isEqualsModel(GR_B100))
            {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_5;
            }
            if (isEqualsModel(EQB_1000))
            {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_6;
            }
            if (isEqualsModel(ECB_10))
            {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_7;
            }
            if (isEqualsModel(OCW_P2000))
            {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_8;
            }
            if (isEqualsModel(GST_B400))
            {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_9;
            }
            // Indexes not named above, today 12, 14, 18, 19, 21, 22, 24 and 28, land on version 3,
            // as would any new index added without its own case.
            return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_3;
        }

        /**
         * AirData サーバー用の Sony ファームのファイル名を取得します.
         * @return ファイル名
         */
        public String getSonyFirmFileNameForAirDataServer()
        {
            // "00" is the default and also the answer for unsupported types, which only get a
            // warning log.
            String sonyFirmFileName = "00";

            // The whole index-10 group shares one value, while the index-14 type and one of the
            // three index-22 types are matched by identity, so the other two index-22 types fall
            // to the default.
            if (isEqualsModel(GPW_2000))
            {
                sonyFirmFileName = "01";
            }
            else if (this == GPR_B1000)
            {
                sonyFirmFileName = "02";
            }
            else if (this == GBD_H1000)
            {
                sonyFirmFileName = "03";
            }
            else
            {
                Log.w(Log.Tag.OTHER, "getMapFileNameForAirDataServer() invalid model. this=" + this);
            }

            return sonyFirmFileName;
        }

        /**
         * AirData サーバー用の CASIO ファームのファイル名を取得します.
         * @return ファイル名
         */
        public String getCasioFirmFileNameForAirDataServer()
        {
            String casioFirmFileName = "00";

            // Same three cases and fallback as the previous method, each with its own value.
            if (isEqualsModel(GPW_2000))
            {
                casioFirmFileName = "01";
            }
            else if (this == GPR_B1000)
            {
                casioFirmFileName = "02";
            }
            else if (this == GBD_H1000)
            {
                casioFirmFileName = "03";
            }
            else
            {
                Log.w(Log.Tag.OTHER, "getMapFileNameForAirDataServer() invalid model. this=" + this);
            }

            return casioFirmFileName;
        }

        /**
         * AirData サーバー用の地図のファイル名を取得します.
         * @return ファイル名
         */
        public String getMapFileNameForAirDataServer()
        {
            String mapFileName = "00";

            // The same three cases share one value here; any other type keeps "00" and logs.
            if (isEqualsModel(GPW_2000) || this == GPR_B1000 || this == GBD_H1000)
            {
                mapFileName = "2X";
            }
            else
            {
                Log.w(Log.Tag.OTHER, "getMapFileNameForAirDataServer() invalid model. this=" + this);
            }

            return mapFileName;
        }

        /**
         * AirData サーバー用の地図のモデル番号を取得します.
         *
         * @return モデル番号
         */
        public String getMapModelNumForAirDataServer()
        {
            String mapModelNum = "0000";

            // Separate values for the index-10 group, the index-14 type and one index-22 type;
            // others keep "0000" and log.
            if (isEqualsModel(GPW_2000))
            {
                mapModelNum = "5501";
            }
            else if (this == GPR_B1000)
            {
                mapModelNum = "3452";
            }
            else if (this == GBD_H1000)
            {
                mapModelNum = "3475";
            }
            else
            {
                Log.w(Log.Tag.OTHER, "getMapModelNumForAirDataServer() invalid model. this=" + this);
            }

            return mapModelNum;
        }

        /**
         * デバイスタイプから GPS LSI名 を取得します.
         * @return GPS LSI名
         */
        public String getGpsLsiNameForAirDataServer()
        {
            String gpsLsiName = "0000a";

            // Same three cases as the map file name above.
            if (isEqualsModel(GPW_2000) || this == GPR_B1000 || this == GBD_H1000)
            {
                gpsLsiName = "5603f";
            }
            else
            {
                Log.w(Log.Tag.OTHER, "getGpsLsiNameForAirDataServer() invalid model. this=" + this);
            }

            return gpsLsiName;
        }

        /**
         * AirData サーバー用の DST ID のモデル番号を取得します.
         *
         * @return モデル番号
         */
        public String getDstIdModelNumForAirDataServer()
        {
            String dstModelNum = "0000";

            // A range test rather than a list: every type of index 10 or above gets the same
            // value, and types below keep "0000" and log.
            if (isAfter(GPW_2000))
            {
                dstModelNum = "5501";
            }
            else
            {
                Log.w(Log.Tag.OTHER, "getDstIdModelNumForAirDataServer() invalid model. this=" + this);
            }

            return dstModelNum;
        }

        /**
         * AirData サーバー用の Watch ソフトのモデル番号を取得します.
         *
         * @return モデル番号
         */
        public String getWatchSoftModelNumForAirDataServer()
        {
            String watchSoftModelNum = "0000";

            // First match wins, and identity tests placed before group tests carve single types
            // out of a group. In index 13 two types are excluded by identity from the group case
            // and get their own value below. In index 15 one type is caught by identity before the
            // group case. In index 16 four types are matched by identity in two cases, so the
            // group test catches only the fifth. In index 25 one type precedes the group.
            if (isEqualsModel(GPW_2000))
            {
                watchSoftModelNum = "5501";
            }
            else if (isEqualsModel(MRG_B1000))
            {
                watchSoftModelNum = "5526";
            }
            else if (isEqualsModel(GBA_800) && (this != GBD_800) && (this != GMD_B800))
            {
                watchSoftModelNum = "5554";
            }
            else if ((this == GBD_800) || (this == GMD_B800))
            {
                watchSoftModelNum = "3464";
            }
            else if (this == GPR_B1000)
            {
                watchSoftModelNum = "3452";
            }
            else if (this == GW_B5600)
            {
                watchSoftModelNum = "3461";
            }
            else if (isEqualsModel(GMW_B5000))
            {
                watchSoftModelNum = "3459";
            }
            else if (this == ECB_800)
            {
                watchSoftModelNum = "5537";
            }
            else if ((this == ECB_900) || (this == GST_B200) || (this == GST_B300))
            {
                watchSoftModelNum = "5582";
            }
            else if (isEqualsModel(GR_B100))
            {
                watchSoftModelNum = "5536";
            }
            else if (isEqualsModel(GMC_B100))
            {
                watchSoftModelNum = "5594";
            }
            else if (isEqualsModel(GWR_B1000))
            {
                watchSoftModelNum = "5588";
            }
            else if (isEqualsModel(OCW_S5000))
            {
                watchSoftModelNum = "5603";
            }
            else if (isEqualsModel(EQB_1000))
            {
                watchSoftModelNum = "5604";
            }
            else if (isEqualsModel(OCW_B1300))
            {
                watchSoftModelNum = "5597";
            }
            else if (isEqualsModel(ECB_10))
            {
                watchSoftModelNum = "5618";
            }
            else if (isEqualsModel(GWF_A1000))
            {
                watchSoftModelNum = "5623";
            }
            else if (this == MTG_B2000)
            {
                watchSoftModelNum = "5636";
            }
            else if (isEqualsModel(OCW_P2000))
            {
                watchSoftModelNum = "5624";
            }
            else if (isEqualsModel(PRT_B70))
            {
                watchSoftModelNum = "5602";
            }
            else if (isEqualsModel(GST_B400))
            {
                watchSoftModelNum = "5657";
            }
            else
            {
                Log.w(Log.Tag.OTHER, "getWatchSoftModelNumForAirDataServer() invalid model. this=" + this);
            }

            return watchSoftModelNum;
        }

        /**
         * AirData サーバー用の SOTB Watch ソフトのモデル番号を取得します.
         *
         * @return モデル番号
         */
        public String getSotbWatchSoftModelNumForAirDataServer()
        {
            String watchSoftModelNum = "0000";

            {
                // Each of the three index-22 types gets its own value by identity; every other
                // type keeps "0000" and logs.
                if (this == GBD_H1000)
                {
                    watchSoftModelNum = "3475";
                }
                else if (this == GBD_100)
                {
                    watchSoftModelNum = "3481";
                }
                else if (this == GBX_100)
                {
                    watchSoftModelNum = "3482";
                }
                else
                {
                    Log.w(Log.Tag.OTHER, "getSotbWatchSoftModelNumForAirDataServer() invalid model. this=" + this);
                }
            }
            return watchSoftModelNum;
        }

        /**
         * AirData サーバー用の BLE ファームのファイル名IDを取得します.
         * @return ファイル名ID
         */
        public String getBleFirmFileNameIdForAirDataServer()
        {
            String bleLsiName = "00";

            // Indexes 19 and 20 give "01"; 22, 23, 24, 25, 27 and 28 give "03"; together they are
            // the set isUseBleFirmAirData accepts, and any other type keeps "00" and logs.
            if (isEqualsModel(OCW_S5000) || isEqualsModel(EQB_1000))
            {
                bleLsiName = "01";
            }
            else if (isEqualsModel(GBD_H1000) || isEqualsModel(ECB_10) || isEqualsModel(GWF_A1000) || isEqualsModel(OCW_P2000) || isEqualsModel(GST_B400) || isEqualsModel(GBA_900))
            {
                bleLsiName = "03";
            }
            else
            {
                Log.w(Log.Tag.OTHER, "getBleFirmFileNameIdForAirDataServer() invalid model. this=" + this);
            }

            return bleLsiName;
        }

        /**
         * AirData サーバー用の BLE ファームのフォルダ名IDを取得します.
         * @return フォルダ名ID
         */
        public String getBleFirmFolderNameIdForAirDataServer()
        {
            String bleLsiName = "00-00";

            // Same index sets as the file name ID, except that index 22 gets its own longer folder
            // name.
            if (isEqualsModel(OCW_S5000) || isEqualsModel(EQB_1000))
            {
                bleLsiName = "14585-01";
            }
            else if (isEqualsModel(GBD_H1000))
            {
                bleLsiName = "14531-03-3475";
            }
            else if (isEqualsModel(ECB_10) || isEqualsModel(GWF_A1000) || isEqualsModel(OCW_P2000) || isEqualsModel(GST_B400) || isEqualsModel(GBA_900))
            {
                bleLsiName = "14531-03";
            }
            else
            {
                Log.w(Log.Tag.OTHER, "getBleFirmFolderNameIdForAirDataServer() invalid model. this=" + this);
            }
            return bleLsiName;
        }

        /**
         * 位置・電波情報を使うモデルの場合 true を返します.
         * @return 位置・電波情報を使うモデルの場合 true を返します.
         */
        public boolean isUseLocationAndRadioInformation()
        {
            // Indexes 10, 11, 12, 14, 15, 17, 18, 19, 21, 22, 24, 25 and 26; indexes 11 and 14
            // each hold one type, so == and isEqualsModel give the same answer for them.
            return isEqualsModel(GPW_2000) || (this == MODID_TEST_5501) || isEqualsModel(MRG_B1000)
                    || (this == GPR_B1000) || isEqualsModel(GMW_B5000)
                    || isEqualsModel(GMC_B100) || isEqualsModel(GWR_B1000) || isEqualsModel(OCW_S5000) || isEqualsModel(OCW_B1300) || isEqualsModel(GBD_H1000) || isEqualsModel(GWF_A1000) || isEqualsModel(OCW_P2000) || isEqualsModel(PRT_B70);
        }

        /**
         * 都市名の読み書きをするモデルの場合 true を返します.
         * @return 都市名の読み書きをするモデルの場合 true を返します
         */
        public boolean isUseReadAndWriteCityName()
        {
            // Indexes 14, 15, 16, 17, 22, 23, 26, 27 and 28.
            return (this == GPR_B1000) || isEqualsModel(GMW_B5000)
                    || isEqualsModel(GR_B100) || isEqualsModel(GMC_B100) || isEqualsModel(GBD_H1000) || isEqualsModel(ECB_10) || isEqualsModel(PRT_B70) || isEqualsModel(GST_B400) || isEqualsModel(GBA_900);
        }

        /**
         * ROM 更新時に都市名の読み書きをするモデルの場合 true を返します.
         * @return ROM 更新時に都市名の読み書きをするモデルの場合 true を返します
         */
        public boolean isUseReadAndWriteCityNameOnUpdateROM()
        {
            // Every index of isUseReadAndWriteCityName except 17.
            return isUseReadAndWriteCityName() && (!isEqualsModel(GMC_B100));
        }

        /**
         * ROM 更新時に位置・電波情報の読み書きをするモデルの場合 true を返します.
         * @return ROM 更新時に位置・電波情報の読み書きをするモデルの場合 true を返します
         */
        public boolean isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()
        {
            // Indexes 15, 18, 19, 21, 24 and 25.
            return (isEqualsModel(GMW_B5000))
                    || isEqualsModel(GWR_B1000) || isEqualsModel(OCW_S5000) || isEqualsModel(OCW_B1300) || isEqualsModel(GWF_A1000) || isEqualsModel(OCW_P2000);
        }

        /**
         * デバイスタイプが カレントタイムの差分を取得する 場合 true を返します.
         * @return カレントタイムの差分を取得する場合 true を返します
         */
        public boolean isNeedCurrentTimeDiff()
        {
            return this == GPR_B1000;
        }

        /**
         * シリアルを取得するモデルの場合 true を返します.
         * @return シリアルを取得するモデルの場合 true を返します
         */
        public boolean isNeedGetSerial()
        {
            // An identity list, not index groups: four of the six index-12 types, two of the three
            // index-10 types, one of the two index-18 types, the one index-19 type it names and
            // two of the three index-25 types.
            return ((this == MRG_G2000) || (this == OCW_G2000) || (this == MRG_B1000) || (this == OCW_S4000) || (this == OCW_T3000) || (this == OCW_T4000)
                    || (this == OCW_T200) || (this == OCW_S5000) || (this == OCW_P2000) || (this == MRG_B2000));
        }

        /**
         * AWS 向けに解析データを送るモデルの場合 true を返します.
         * @return AWS 向けに解析データを送るモデルの場合 true を返します
         */
        public boolean isSendAnalyticsForAWS()
        {
            // The identity list of isNeedGetSerial plus one more index-12 type, covering five of
            // the six types in that index.
            return ((this == MRG_G2000) || (this == OCW_G2000) || (this == MRG_B1000) || (this == OCW_S4000) || (this == OCW_T3000) || (this == OCW_T4000) || (this == MTG_B1000)
                    || (this == OCW_T200) || (this == OCW_S5000)|| (this == OCW_P2000) || (this == MRG_B2000));
        }

        /**
         * センサー設定の読み書きをするモデルの場合 true を返します.
         * @return センサー設定の読み書きをするモデルの場合 true を返します
         */
        public boolean isUseReadAndWriteSettingForSensor()
        {
            // Indexes 14, 17, 22 and 26.
            return (this == GPR_B1000)
                    || isEqualsModel(GMC_B100) || isEqualsModel(GBD_H1000) || isEqualsModel(PRT_B70);
        }

        /**
         * ユーザープロファイル設定の読み書きをするモデルの場合 true を返します.
         * @return ユーザープロファイル設定の読み書きをするモデルの場合 true を返します
         */
        public boolean isUseReadAndWriteSettingForUserProfile()
        {
            return isEqualsModel(GBD_H1000);
        }

        /**
         * 全ての機能を使うモデルの場合 true を返します.
         * @return 全ての機能を使うモデルの場合 true を返します
         */
        public boolean isUseAllFeatures()
        {
            // Index 9 and above; getLimitedWatchNameLength uses this to choose 19 characters
            // instead of 20.
            return isAfter(CASIO_EQB_501);
        }

        /**
         * ROM 更新時に基本設定の読み書きをするモデルの場合 true を返します.
         * @return ROM 更新時に基本設定の読み書きをするモデルの場合 true を返します
         */
        public boolean isUseReadAndWriteSettingForBasicOnUpdateROM()
        {
            // With the present constants this names every index from 13 through 28, one test per
            // index (index 14 by identity, its only type); a new index above 28 is not included
            // unless added here.
            return isEqualsModel(GBA_800) || (this == GPR_B1000)
                    || isEqualsModel(GMW_B5000)
                    || isEqualsModel(GR_B100) || isEqualsModel(GMC_B100) || isEqualsModel(GWR_B1000) || isEqualsModel(OCW_S5000) || isEqualsModel(EQB_1000) || isEqualsModel(OCW_B1300) || isEqualsModel(GBD_H1000) || isEqualsModel(ECB_10) || isEqualsModel(GWF_A1000) || isEqualsModel(OCW_P2000) || isEqualsModel(PRT_B70) || isEqualsModel(GST_B400) || isEqualsModel(GBA_900);
        }

        /**
         * デバイスタイプが 時計の Auto Dst リプライに対応しているモデルの場合 true を返します.
         * @return デバイスタイプが 時計の Auto Dst リプライに対応している場合 true を返します
         */
        public boolean isUseDstWatchStateAutoDstRep()
        {
            // Indexes 12, 18, 19, 21, 24 and 25.
            return isEqualsModel(MRG_B1000) || isEqualsModel(GWR_B1000) || isEqualsModel(OCW_S5000) || isEqualsModel(OCW_B1300) || isEqualsModel(GWF_A1000)|| isEqualsModel(OCW_P2000);
        }

        /**
         * DST 状態を書き込む前に位置・電波情報を読むモデルの場合 true を返します.
         * @return DST 状態を書き込む前に位置・電波情報を読むモデルの場合 true を返します
         */
        public boolean isReadLocationAndRadioInformationBeforeWriteDstWatchState()
        {
            // Indexes 18, 19, 21, 24 and 25, and only while isUseLocationAndRadioInformation also
            // holds.
            return isUseLocationAndRadioInformation() && (
                    isEqualsModel(GWR_B1000) || isEqualsModel(OCW_S5000) || isEqualsModel(OCW_B1300) || isEqualsModel(GWF_A1000)|| isEqualsModel(OCW_P2000));
        }

        /**
         * デバイスタイプが 時計の 潮汐データを使う場合 true を返します.
         * @return デバイスタイプが 時計の 潮汐データを使う場合 true を返します
         */
        public boolean isUseReadAndWriteTideData()
        {
            // Only one of the three index-22 types, matched by identity.
            return this == GBX_100;
        }

        /**
         * デバイスタイプが 時計の 潮汐データを使う場合 true を返します.
         * @return デバイスタイプが 時計の 潮汐データを使う場合 true を返します
         */
        public boolean isEnableTideData()
        {
            return this == GBX_100;
        }

        /**
         * デバイスタイプが 複数アラーム機能搭載モデルの場合 true を返します.
         * @return デバイスタイプが 複数アラーム機能搭載モデルの場合 true を返します.
         */
        public boolean isUseOver2AlmSetting()
        {
            // One of the two index-6 types by identity, plus indexes 13, 14, 15, 17, 22, 23, 26,
            // 27 and 28.
            return (this == CASIO_ECB_500) || isEqualsModel(GBA_800) || (this == GPR_B1000) || isEqualsModel(GMW_B5000)
                    || isEqualsModel(GMC_B100) || isEqualsModel(GBD_H1000) || isEqualsModel(ECB_10) || isEqualsModel(PRT_B70) || isEqualsModel(GST_B400) || isEqualsModel(GBA_900);
        }

        /**
         * デバイスタイプが アラーム機能搭載モデルの場合 true を返します.
         * @return デバイスタイプが アラーム機能搭載モデルの場合 true を返します.
         */
        public boolean isEnableAlmSetting()
        {
            // Mixes identity and group tests: the index-5 and index-14 types, both index-6 and
            // both index-9 types, two of three index-10 types, one of two index-18 types, two of
            // three index-25 types, and the whole groups 12, 13, 15, 17, 20, 22, 23, 24, 26, 27
            // and 28.
            return (this == CASIO_EQB_500) || (this == CASIO_EQB_510) || (this == CASIO_ECB_500) || (this == CASIO_EQB_501)
                    || (this == GST_B100) || (this == GPW_2000) || (this == MRG_G2000) || isEqualsModel(MRG_B1000) || isEqualsModel(GBA_800) || (this == GPR_B1000) || isEqualsModel(GMW_B5000)
                    || isEqualsModel(GMC_B100) || (this == GWR_B1000) || isEqualsModel(EQB_1000) || isEqualsModel(GBD_H1000) || isEqualsModel(ECB_10) || isEqualsModel(GWF_A1000) || (this == MRG_B2000) || (this == MTG_B2000) || isEqualsModel(PRT_B70) || isEqualsModel(GST_B400) || isEqualsModel(GBA_900);
        }

        /**
         * デバイスタイプが ストップウォッチ目標時間設定搭載モデルの場合 true を返します.
         * @return デバイスタイプが ストップウォッチ目標時間設定搭載モデルの場合 true を返します.
         */
        public boolean isEnableStwTargetTimeSetting()
        {
            // Index 13 only.
            return isEqualsModel(GBA_800);
        }

        /**
         * デバイスタイプが タイマー機能搭載モデルの場合 true を返します.
         * @return デバイスタイプが タイマー機能搭載モデルの場合 true を返します.
         */
        public boolean isEnableTmrSetting()
        {
            // One of the two index-6 types, one of the two index-9 types, two of three index-10
            // types, the index-14 type, one of two index-18 types and two of three index-25 types,
            // plus the whole groups 12, 15, 16, 17, 23, 24, 26 and 27.
            return (this == CASIO_ECB_500) || (this == GST_B100)|| (this == GPW_2000) || (this == MRG_G2000) || isEqualsModel(MRG_B1000) || (this == GPR_B1000) || isEqualsModel(GMW_B5000)
                    || isEqualsModel(GR_B100) || isEqualsModel(GMC_B100) || (this == GWR_B1000) || isEqualsModel(ECB_10) || isEqualsModel(GWF_A1000) || (this == MRG_B2000) || (this == MTG_B2000) || isEqualsModel(PRT_B70) || isEqualsModel(GST_B400);
        }

        /**
         * デバイスタイプが タイマー名設定搭載モデルの場合 true を返します.
         * @return デバイスタイプが タイマー名設定搭載モデルの場合 true を返します.
         */
        public boolean isEnableTimerNameSetting()
        {
            return isEqualsModel(GBD_H1000);
        }

        /**
         * デバイスタイプが リマインダー機能搭載モデルの場合 true を返します.
         * @return デバイスタイプが リマインダー機能搭載モデルの場合 true を返します.
         */
        public boolean isEnableReminderSetting()
        {
            // All of index 15, plus index 27 except one of its three types.
            return isEqualsModel(GMW_B5000) || (isEqualsModel(GST_B400) && (this != DeviceType.ECB_S100));
        }

        /**
         * デバイスタイプが エクササイズ機能搭載モデルの場合 true を返します.
         * @return デバイスタイプが エクササイズ機能搭載モデルの場合 true を返します.
         */
        public boolean isEnableExerciseSetting()
        {
            // Indexes 13 and 26.
            return isEqualsModel(GBA_800) || isEqualsModel(PRT_B70);
        }

        /**
         * デバイスタイプが プログラムタイマー機能搭載モデルの場合 true を返します.
         * @return デバイスタイプが プログラムタイマー機能搭載モデルの場合 true を返します.
         */
        public boolean isEnableProgramTmrSetting()
        {
            // Indexes 13 and 22.
            return isEqualsModel(GBA_800) || isEqualsModel(GBD_H1000);
        }

        /**
         * デバイスタイプが 運動測定設定搭載モデルの場合 true を返します.
         * @return デバイスタイプが 運動測定設定搭載モデルの場合 true を返します.
         */
        public boolean isEnableRunMeasurementSetting()
        {
            return isEqualsModel(GBD_H1000);
        }

        /**
         * デバイスタイプが ランモード画面設定搭載モデルの場合 true を返します.
         * @return デバイスタイプが ランモード画面設定搭載モデルの場合 true を返します.
         */
        public boolean isEnableRunModeFaceSetting()
        {
            return isEqualsModel(GBD_H1000);
        }

        /**
         * デバイスタイプが 心拍測定設定搭載モデルの場合 true を返します.
         * @return デバイスタイプが 心拍測定設定搭載モデルの場合 true を返します.
         */
        public boolean isEnableHeartRateMonitorSetting()
        {
            // Identity, so only one of the three index-22 types, unlike the index-22 group checks
            // around it.
            return this == GBD_H1000;
        }

        /**
         * デバイスタイプが 目標設定搭載モデルの場合 true を返します.
         * @return デバイスタイプが 目標設定搭載モデルの場合 true を返します.
         */
        public boolean isEnableTargetValueSetting()
        {
            return isEqualsModel(GBD_H1000);
        }

        /**
         * デバイスタイプが 通知方法設定搭載モデルの場合 true を返します.
         * @return デバイスタイプが 通知方法設定搭載モデルの場合 true を返します.
         */
        public boolean isEnableNotificationMethodSetting()
        {
            return isEqualsModel(GBD_H1000);
        }

        /**
         * デバイスタイプが ユーザープロファイル設定搭載モデルの場合 true を返します.
         * @return デバイスタイプが ユーザープロファイル設定搭載モデルの場合 true を返します.
         */
        public boolean isEnableUserProfileSetting()
        {
            return isEqualsModel(GBD_H1000);
        }

        /**
         * デバイスタイプが 任意アラート設定搭載モデルの場合 true を返します.
         * @return デバイスタイプが 任意アラート設定搭載モデルの場合 true を返します.
         */
        public boolean isEnableCustomAlertSetting()
        {
            return isEqualsModel(GBD_H1000);
        }

        /**
         * デバイスタイプが ハイパフォーマンスモードのモデルの場合 true を返します.
         * @return デバイスタイプが ハイパフォーマンスモードのモデルの場合 true を返します.
         */
        public boolean isEnableHighPerformanceMode()
        {
            return this == GMIX_GBA_400;
        }

        /**
         * デバイスタイプが マーキングナビポイント設定搭載モデルの場合 true を返します.
         * @return デバイスタイプが マーキングナビポイント設定搭載モデルの場合 true を返します.
         */
        public boolean isEnableMarkingNaviPointSetting()
        {
            return this == GBD_H1000;
        }

        /**
         * デバイスタイプが モードカスタマイズ2設定搭載モデルの場合 true を返します.
         * @return デバイスタイプが モードカスタマイズ2設定搭載モデルの場合 true を返します.
         */
        public boolean isEnableModeCustomize2Setting()
        {
            return isEqualsModel(PRT_B70);
        }

        /**
         * デバイスタイプが うるう秒搭載モデルの場合 true を返します.
         * @return デバイスタイプが うるう秒搭載モデルの場合 true を返します.
         */
        public boolean isEnableLeapSecondSetting()
        {
            // The index-10 group, the index-14 type and one index-22 type; hasFeaturesGps below
            // uses the same test.
            return isEqualsModel(GPW_2000) || (this == GPR_B1000) || (this == GBD_H1000);
        }

        /**
         * GPS機能搭載モデルの場合 true を返します.
         * @return デバイスタイプが GPS の場合 true を返します
         */
        public boolean hasFeaturesGps()
        {
            return isEqualsModel(GPW_2000) || (this == GPR_B1000) || (this == GBD_H1000);
        }

        /**
         * ミドルウェアサービスサイズを取得します.
         *
         * @return ミドルウェアサービスサイズ
         */
        public int getServiceSize()
        {
            // -1 unless the constant passed a size; only two constants do.
            return mServiceSize;
        }

        /**
         * アプリ操作機能搭載モデルの場合 true を返します.
         * @return アプリ操作機能搭載モデルの場合 true を返します
         */
        public boolean isEnableAppControl()
        {
            // Four types by identity: both index-2 types, the index-3 type and the index-4 type.
            return (this == GSHOCK_TYPE_B_2KEY) || (this == GSHOCK_TYPE_B_3KEY) || (this == GMIX_GBA_400)
                    || (this == CASIO_STB_1000);
        }

        /**
         * AirData の全ファイルを使うモデルの場合 true を返します.
         * @return AirData の全ファイルを使うモデルの場合 true を返します
         */
        public boolean isUseAirDataAllFile()
        {
            // Index 10 and above.
            return isAfter(GPW_2000);
        }

        /**
         * BLE ファームの AirData を使うモデルの場合 true を返します.
         * @return BLE ファームの AirData を使うモデルの場合 true を返します.
         */
        public boolean isUseBleFirmAirData()
        {
            // Indexes 19, 20, 22, 23, 24, 25, 27 and 28, the same set that gets a non-default BLE
            // firmware file name ID.
            return isEqualsModel(OCW_S5000) || isEqualsModel(EQB_1000) || isEqualsModel(GBD_H1000) || isEqualsModel(ECB_10) || isEqualsModel(GWF_A1000) || isEqualsModel(OCW_P2000) || isEqualsModel(GST_B400) || isEqualsModel(GBA_900);
        }

        /**
         * 高精度の位置・電波情報を使うモデルの場合 true を返します.
         * @return 高精度の位置・電波情報を使うモデルの場合 true を返します.
         */
        public boolean isUseLocationAndRadioInformationOnHighAccuracy()
        {
            // Indexes 14, 17 and 26.
            return (this == GPR_B1000)
                    || isEqualsModel(GMC_B100) || isEqualsModel(PRT_B70);
        }

        /**
         * デバイスのデバイスタイプが通知マネージャー対応時計の場合 true を返します.
         * @return 通知マネージャー対応時計の場合 true
         */
        public boolean isEnableNotificationManager()
        {
            return isEqualsModel(GBD_H1000);
        }

        /**
         * 通知マネージャーサーバーを使うモデルの場合 true を返します.
         * @return 通知マネージャーサーバーを使うモデルの場合 true
         */
        public boolean isUseNotificationManagerServer()
        {
            return isEqualsModel(GBD_H1000);
        }

        /**
         * SOTB Watch ソフトを使うモデルの場合 true を返します.
         * @return SOTB Watch ソフトを使うモデルの場合 true を返します.
         */
        public boolean isUseSotbWatchSoft()
        {
            return isEqualsModel(GBD_H1000);
        }

        /**
         * CEP データを使うモデルの場合 true を返します.
         * @return CEP データを使うモデルの場合 true を返します.
         */
        public boolean isUseCEPData()
        {
            // The index-14 type and the whole index-22 group.
            return (this == GPR_B1000)|| isEqualsModel(GBD_H1000);
        }

        /**
         * Google Analytics の電池データが有効な値かどうかを返します.
         * @param batteryData 電池データ
         * @return 有効な値の場合 true を返します.
         */
        public boolean isEnabledBatteryDataOnGoogleAnalytics(byte batteryData)
        {
            // Indexes 12, 18, 19, 21 and 24 read the byte as unsigned and accept 74 to 174
            // inclusive: 0x64 is 100 and passes, 0xC8 is 200 and fails.
            if (isEqualsModel(MRG_B1000) || isEqualsModel(GWR_B1000) || isEqualsModel(OCW_S5000) || isEqualsModel(OCW_B1300) || isEqualsModel(GWF_A1000))
            {
                int uBattery = ((int) batteryData) & 0xff;
                return (74 <= uBattery) && (uBattery <= 174);
            }
            // Indexes 25 and 27 read it signed and accept -5 to 45: 0xFD is -3 and passes here,
            // while the unsigned rule above would read it as 253 and reject it. Every other type
            // accepts any value.
            if (isEqualsModel(OCW_P2000) || isEqualsModel(GST_B400))
            {
                return (-5 <= batteryData) && (batteryData <= 45);
            }
            else
            {
                return true;
            }
        }

        /**
         * Google Analytics データを使うモデルの場合 true を返します.
         * @return Google Analytics データを使うモデルの場合 true を返します.
         */
        public boolean isUseGoogleAnalyticsData()
        {
            // Index 7 and above.
            return isAfter(SHEEN_SHB_100);
        }

        /**
         * ランダムアドレスへの特別対応が必要なモデルの場合 true を返します.
         * @return ランダムアドレスへの特別対応が必要なモデルの場合 true を返します
         */
        public boolean isSpecialSupportForRandomAddress()
        {
            // Only the index-5 type; isRandomAddress answers the matching question for the phone.
            return this == CASIO_EQB_500;
        }

        /**
         * スピードサーバーを動かすモデルの場合 true を返します.
         * @return スピードサーバーを動かすモデルの場合 true を返します.
         */
        public boolean isWorkSpeedServer()
        {
            // Both index-2 types.
            return this == GSHOCK_TYPE_B_2KEY
                    || this == GSHOCK_TYPE_B_3KEY;
        }

        /**
         * 従来の自動再接続時間の初期値を使うモデルの場合 true を返します.
         * @return 従来の自動再接続時間の初期値を使うモデルの場合 true を返します
         */
        public boolean isLegacyDefaultAutoReconnectTime()
        {
            // Index 8 and below.
            return isBefore(CASIO_EQB_700);
        }

        /**
         * BLE 設定値の MTU 要求ビットを無効にするモデルの場合 true を返します.
         * @return BLE 設定値の MTU 要求ビットを無効にするモデルの場合 true を返します
         */
        public boolean isUseDisableMtuReqBitForBLEValue()
        {
            // Same threshold as the previous method, index 8 and below.
            return isBefore(CASIO_EQB_700);
        }

        /**
         * 短い接続間隔を使うモデルの場合 true を返します.
         * @return 短い接続間隔を使うモデルの場合 true を返します.
         */
        public boolean isUseShortConnectionInterval()
        {
            // Both index-6 types.
            return (this == CASIO_EQB_510)
                    || (this == CASIO_ECB_500);
        }

        /**
         * 接続期間の値をカウントアップするモデルの場合 true を返します.
         * @return 接続期間の値をカウントアップするモデルの場合 true を返します.
         */
        public boolean isCountUpConnectingPeriodValue()
        {
            // The index-5 type and both index-6 types.
            return (this == CASIO_EQB_500)
                    || (this == CASIO_EQB_510)
                    || (this == CASIO_ECB_500);
        }

        /**
         * 日付変更時に針を動かすモデルの場合 true を返します.
         * @return 日付変更時に針を動かすモデルの場合 true を返します.
         */
        public boolean isMoveHandOnChangeDay()
        {
            // The index-5 type and one of the two index-6 types.
            return (this == CASIO_EQB_500)
                    || (this == CASIO_EQB_510);
        }

        /**
         * 延長接続中にストップウォッチを使うモデルの場合 true を返します.
         * @return 延長接続中にストップウォッチを使うモデルの場合 true を返します.
         */
        public boolean isUseSTWOnExtendConnecting()
        {
            // Same three types as isCountUpConnectingPeriodValue.
            return (this == CASIO_EQB_500)
                    || (this == CASIO_EQB_510)
                    || (this == CASIO_ECB_500);
        }

        /**
         * 香港・マカオの位置・電波情報の電波IDを変換するモデルの場合 true を返します.
         * @return 変換するモデルの場合 true を返します.
         */
        public boolean isNeedConvertLocationAndRadioInformationRadioIdForHongKongMacau()
        {
            // Indexes 10, 12 and 15.
            return  isEqualsModel(GPW_2000) || isEqualsModel(MRG_B1000) || isEqualsModel(GMW_B5000);
        }

        /**
         * 接続間隔を読むモデルの場合 true.
         * @return 接続間隔を読むモデルの場合 true
         */
        public boolean isUseReadConnectionInterval()
        {
            // Index 7 and above, the same threshold used by several methods below.
            return isAfter(SHEEN_SHB_100);
        }

        /**
         * 書き込み before か after かを分けるモデルの場合 true.
         * @return 書き込み before か after かを分けるモデルの場合 true
         */
        public boolean isWriteCurrentTimeOnChangedCasioANotWReqNot()
        {
            // Index 4 and below.
            return isBefore(CASIO_STB_1000);
        }

        /**
         * 時計名の文字数を制限するモデルの場合 true.
         * @return 時計名の文字数を制限するモデルの場合 true
         */
        public boolean isLimitedWatchName()
        {
            // Index 7 and above; the limit itself comes from getLimitedWatchNameLength.
            return isAfter(SHEEN_SHB_100);
        }

        /**
         * ペアリングしないモデルの場合 true.
         * @return ペアリングしないモデルの場合 true
         */
        public boolean isNoPairing()
        {
            // Index 7 and above; isPairingOnConnect returns false at once for these types.
            return isAfter(SHEEN_SHB_100);
        }

        /**
         * AirData の DST ID のバージョンをチェックしないモデルの場合 true.
         * @return チェックしないモデルの場合 true
         */
        public boolean isNoCheckAirDataVersionDstId()
        {
            // Index 13 only, as is the temperature check below.
            return isEqualsModel(GBA_800);
        }

        /**
         * AirData シーケンスで温度をチェックしないモデルの場合 true.
         * @return チェックしないモデルの場合 true
         */
        public boolean isNoCheckTemperatureOnAirDataSequence()
        {
            return isEqualsModel(GBA_800);
        }

        /**
         * パートタイムリンクのモデルの場合 true.
         * @return パートタイムリンクのモデルの場合 true
         */
        public boolean isPartTimeLink()
        {
            // Index 3, or index 5 and above, which leaves out indexes 1, 2 and 4.
            return (this == GMIX_GBA_400) || isAfter(CASIO_EQB_500);
        }

        /**
         * パートタイムリンクで常時接続するモデルかどうか.
         * @return パートタイムリンクで常時接続するモデルの場合 true
         */
        public boolean isPartTimeLinkAndAlwaysConnect()
        {
            // Indexes 22 to 25; enableExtendConnectingServer excludes exactly these.
            return isEqualsModel(GBD_H1000)|| isEqualsModel(ECB_10)|| isEqualsModel(GWF_A1000)|| isEqualsModel(OCW_P2000);
        }

        /**
         * 接続時に接続優先度のリクエストを送るモデルの場合 true.
         * @return 接続時に接続優先度のリクエストを送るモデルの場合 true
         */
        public boolean isRequestConnectionPriorityOnConnect()
        {
            // Six types by identity: both index-2 types, the index-3 type, the index-5 type and
            // both index-6 types; isCallConnectionPriorityOnConnect adds phone-side conditions on
            // top.
            return this == GSHOCK_TYPE_B_2KEY || this == GSHOCK_TYPE_B_3KEY || this == GMIX_GBA_400
                    || this == CASIO_EQB_500 || this == CASIO_EQB_510 || this == CASIO_ECB_500;
        }

        /**
         * DST 設定で都市名を使うモデルの場合 true.
         * @return DST 設定で都市名を使うモデルの場合 true
         */
        public boolean isUseCityNameOnDstSettings()
        {
            // Only one of the two index-6 types.
            return this == CASIO_ECB_500;
        }

        /**
         * 固有の BLE 設定値を使うモデルの場合 true.
         * @return 固有の BLE 設定値を使うモデルの場合 true
         */
        public boolean isUseSpecificateSettingForBLEValue()
        {
            // Index 7 and above.
            return isAfter(SHEEN_SHB_100);
        }

        /**
         * スケジュールタイマーサーバーを使うモデルの場合 true.
         * @return スケジュールタイマーサーバーを使うモデルの場合 true
         */
        public boolean isUseScheduleTimerServer()
        {
            // Index 23.
            return isEqualsModel(ECB_10);
        }

        /**
         * TX Power を短く読むモデルの場合 true.
         * @return TX Power を短く読むモデルの場合 true
         */
        public boolean isUseShortReadTxPower()
        {
            // The four types of indexes 7 and 8.
            return (this == SHEEN_SHB_100)
                    || (this == SHEEN_SHB_200)
                    || (this == CASIO_EQB_600)
                    || (this == CASIO_EQB_700);
        }

        /**
         * WT5 都市を使うモデルの場合 true.
         * @return WT5 都市を使うモデルの場合 true
         */
        public boolean isUseWT5City()
        {
            // Index 15.
            return isEqualsModel(GMW_B5000);
        }

        /**
         * 時計からメールチェックをトリガーするモデルの場合 true.
         * @return 時計からメールチェックをトリガーするモデルの場合 true
         */
        public boolean isTriggerEmailCheckFromWatch()
        {
            // The index-5 type and one of the two index-9 types.
            return (this == CASIO_EQB_500)
                    || (this == CASIO_EQB_501);
        }

        /**
         * AirData の開始理由を常に通知するモデルの場合 true を返します.
         * @return AirData の開始理由を常に通知するモデルの場合 true を返します.
         */
        public boolean isAlwaysNotifyAirDataStartReason()
        {
            // Index 22.
            return isEqualsModel(GBD_H1000);
        }

        /**
         * 時刻補正の回数を取得します.
         * @return 時刻補正の回数
         */
        public int getTimeAdjustmentCount()
        {
            // 4 adjustments from index 7 up, 1 below.
            return isAfter(SHEEN_SHB_100) ? 4 : 1;
        }

        /**
         * 接続時にダイブデータの受信を開始するモデルの場合 true.
         * @return 上記の場合 true を返します
         */
        public boolean isStartDiveDataReceiveOnConnected()
        {
            // Indexes 24 and 25.
            return (isEqualsModel(GWF_A1000)|| isEqualsModel(OCW_P2000));
        }

        /**
         * 接続時に QW3475 のログ受信を開始するモデルの場合 true.
         * @return 上記の場合 true を返します
         */
        public boolean isStartQW3475LogReceiveOnConnected()
        {
            // The whole index-22 group.
            return isEqualsModel(GBD_H1000);
        }

        /**
         * 接続時に QW3475 の CEP データ書き込みを開始するモデルの場合 true.
         * @return 上記の場合 true を返します
         */
        public boolean isStartQW3475WriteCEPDataOnConnected()
        {
            // Only one index-22 type by identity, though the log receive above covers the whole
            // group.
            return this == GBD_H1000;
        }

        /**
         * 接続時に QW5618 のログ受信を開始するモデルの場合 true.
         * @return 上記の場合 true を返します
         */
        public boolean isStartQW5618LogReceiveOnConnected()
        {
            // Index 23.
            return isEqualsModel(ECB_10);
        }
    }

    /**
     * ペアリング時に DST を更新するかどうかを返します. 常に false.
     * @return false
     */
    public static boolean isEnableUpdateDstOnPairing(Context context)
    {
        return false;
    }

    /**
     * ロケールが日本語かどうかを取得します.
     *
     * @return 日本語の場合 true
     */
    public static boolean isJapaneseOnLocale()
    {
        Locale locale = Locale.getDefault();
        // Uses the JVM default locale, not the resource configuration read by
        // getDisplayStringFromContactId, and accepts exactly ja_JP or plain ja; ja with any other
        // region or variant returns false.
        return Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale);
    }

    /**
     * Upper bound on the tasks that isRunningActivity fetches.
     */
    private static final int CHECK_RUNNING_SERVICES_MAX_SIZE = 300;

    /**
     * 指定したパッケージの Activity が動いているかチェックします.
     *
     * @param context コンテキスト
     * @param pack パッケージ名
     * @return 動いている場合true
     */
    public static boolean isRunningActivity(Context context, String pack)
    {
        boolean isRun = false;
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(CHECK_RUNNING_SERVICES_MAX_SIZE);
        // The first task whose base activity belongs to pack decides the answer through its
        // running-activity count; later tasks of the same package are not looked at.
        for (ActivityManager.RunningTaskInfo info : list)
        {
            ComponentName cName = info.baseActivity;
            if (cName != null)
            {
                if (pack.equals(cName.getPackageName()))
                {
                    isRun = (info.numRunning > 0);
                    break;
                }
            }
        }
        return isRun;
    }

    /**
     * GTS 時刻で本日かどうかを返します. 時刻は関係なし.
     * @return 本日の場合 true
     */
    public static boolean isTodayOnGtsTime(long time)
    {
        // Both calendars come from TimeCorrectInfo, so the given time is placed in that calendar's
        // zone and compared with that source's current time rather than a fresh system calendar.
        Calendar calendarCheckDate = TimeCorrectInfo.getInstance().currentCalendar();
        calendarCheckDate.setTimeInMillis(time);
        Calendar calendarNow = TimeCorrectInfo.getInstance().currentCalendar();
        // Same day means same year and same day of year, so the time of day does not matter, and
        // 23:59 and 00:01 of the next day count as different days.
        return (calendarCheckDate.get(Calendar.DAY_OF_YEAR) == calendarNow.get(Calendar.DAY_OF_YEAR))
                && (calendarCheckDate.get(Calendar.YEAR) == calendarNow.get(Calendar.YEAR));
    }

    /**
     * SAMSUNG 端末かどうかを返します.
     * KDDI / SBM ブランドの場合は SAMSUNG のアプリがインストールされているかで判断します.
     *
     * @param context コンテキスト
     * @return SAMSUNG 端末の場合 true
     */
    public static boolean isSamsung(Context context)
    {
        // Called by most phone checks below; each call repeats the brand tests and package
        // lookups.
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        Log.d(Log.Tag.OTHER, "isSamsung() brand=" + brand + ", manufacturer=" + manufacturer);

        // An exact, case-sensitive brand match answers at once.
        if ("samsung".equals(brand))
        {
            return true;
        }
        // For the two other brand literals the phone counts as a match when any package in the
        // static package map is installed; getApplicationInfo throws NameNotFoundException for
        // each absent one.
        if ("KDDI".equals(brand) || "SBM".equals(brand))
        {
            PackageManager packageManager = context.getPackageManager();
            for (Map.Entry<String, String> entry : SAMSUNG_APPS.entrySet())
            {
                try
                {
                    packageManager.getApplicationInfo(entry.getKey(), PackageManager.GET_META_DATA);
                    Log.d(Log.Tag.OTHER, "  installed " + entry.getValue());
                    return true;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.d(Log.Tag.OTHER, "  not installed " + entry.getValue());
                }
            }
        }
        // Otherwise the manufacturer string decides, compared without case; a null manufacturer
        // gives false.
        return "samsung".equalsIgnoreCase(manufacturer);
    }

    /**
     * ランダムアドレスの Android 端末の場合 true を返します.
     * @param context コンテキスト
     * @return ランダムアドレスの Android 端末の場合 true
     */
    public static boolean isRandomAddress(Context context)
    {
        boolean isSamsung = isSamsung(context);
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isRandomAddress() isSamsung=" + isSamsung + ", sdk_int=" + api_level);
        // Brand match on API level 21 or 22 only: LOLLIPOP inclusive, M exclusive.
        return  isSamsung && (Build.VERSION_CODES.LOLLIPOP <= api_level) && (api_level < Build.VERSION_CODES.M);
    }

    /**
     * 弱い RSSI レベルを使っている Android 端末の場合 true を返します.
     * @param context コンテキスト
     * @return 弱い RSSI レベルを使っている Android 端末の場合 true
     */
    public static boolean isUseLowRssiLevels(Context context)
    {
        boolean isSamsung = isSamsung(context);
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isUseLowRssiLevels() isSamsung=" + isSamsung + ", sdk_int=" + api_level);

        // Same condition as isRandomAddress.
        return  isSamsung && (Build.VERSION_CODES.LOLLIPOP <= api_level) && (api_level < Build.VERSION_CODES.M);
    }

    /**
     * 切断時に Refresh を呼ぶ Android 端末かどうかを返します.
     * @param context コンテキスト
     * @return 切断時に Refresh を呼ぶ Android 端末の場合 true
     */
    public static boolean isCallRefreshOnDisconnect(Context context)
    {
        boolean isSamsung = isSamsung(context);
        String model = Build.MODEL;
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isCallRefreshOnDisconnect() isSamsung=" + isSamsung + ", model=" + model + ", sdk_int=" + api_level);
        // Either the brand condition of isRandomAddress, or one model named inline on API level 22
        // or later.
        return (isSamsung && (Build.VERSION_CODES.LOLLIPOP <= api_level) && (api_level < Build.VERSION_CODES.M))
                || ("KYV35".equals(model) && (Build.VERSION_CODES.LOLLIPOP_MR1 <= api_level));
    }

    /**
     * Android 端末の機種が接続時にペアリングをする機種かどうかを返します.
     * @param context コンテキスト
     * @param deviceType デバイスタイプ
     * @return Android 端末の機種が接続時にペアリングをする機種の場合 true を返します
     */
    public static boolean isPairingOnConnect(Context context, DeviceType deviceType)
    {
        boolean isSamsung = isSamsung(context);
        int api_level = Build.VERSION.SDK_INT;
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isPairingOnConnect() deviceType=" + deviceType + ", isSamsung=" + isSamsung + ", sdk_int=" + api_level + ", model=" + model);

        // An unknown watch type pairs; types of index 7 or more never pair, whatever the phone.
        if (deviceType == null)
        {
            return true;
        }
        else if (deviceType.isNoPairing())
        {
            return false;
        }

        // Listed phone models, compared exactly, pair regardless of API level.
        for(String pairing_model : PAIRING_ON_CONNECT_MODELS)
        {
            if (model.equals(pairing_model))
            {
                return true;
            }
        }

        // Two inline models pair only on API 23 or later, and no later rule applies to them.
        if ("KYV35".equals(model) || "SHV32".equals(model))
        {
            return (Build.VERSION_CODES.M <= api_level);
        }

        // For the index-5 type, pairing is skipped on brand-matched phones at API 23 or later and
        // on other phones at API 21 or later; any other combination falls through to true, for
        // example a brand-matched phone on API 22.
        if (deviceType == DeviceType.CASIO_EQB_500)
        {
            if (isSamsung && (Build.VERSION_CODES.M <= api_level))
            {
                return false;
            }
            else if ((!isSamsung) && (Build.VERSION_CODES.LOLLIPOP <= api_level))
            {
                return false;
            }
        }
        else if (isSamsung && (Build.VERSION_CODES.N <= api_level) && (deviceType == DeviceType.GMIX_GBA_400))
        {
            // Brand-matched phones on API 24 or later still pair with the index-3 type.
            return true;
        }
        else if (Build.VERSION_CODES.LOLLIPOP <= api_level)
        {
            // Every other watch type skips pairing from API 21. Example: a phone of another brand
            // on API 26 with the index-3 type reaches this line and gets false.
            return false;
        }

        // Below API 21 pairing is the default.
        return true;
    }

    /**
     * Bluetooth 状態変化時に最初の書き込みを待つかどうかを返します.
     * @return 待つ場合 true を返します
     */
    public static boolean isWaitFirstWriteOnBluetoothChanged()
    {
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isWaitFirstWriteOnBluetoothChanged() sdk_int=" + api_level);

        // API 21 and later.
        if (Build.VERSION_CODES.LOLLIPOP <= api_level)
        {
            return true;
        } else {
            return  false;
        }
    }

    /**
     * キーコマンダーの最初の宛先を書き込んだ後に待つかどうかを返します.
     * @return 待つ場合 true を返します
     */
    public static boolean isWaitAfterWritingFirstDestinationOfKeyCommander(Context context)
    {
        boolean isSamsung = isSamsung(context);
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isWaitAfterWritingFirstDestinationOfKeyCommander() isSamsung=" + isSamsung + ", sdk_int=" + api_level);

        // Brand match on API 24 or later.
        return isSamsung && (Build.VERSION_CODES.N <= api_level);
    }

    /**
     * 接続時に接続優先度のリクエストを送るかどうかを返します.
     * @param context コンテキスト
     * @param deviceType デバイスタイプ(null の場合常に false)
     * @param create_bond ボンド状態
     * @param is_after_bluetooth_down Bluetooth 再起動後の接続の場合 true
     * @return 接続優先度のリクエストを送る場合 true を返します
     */
    public static boolean isCallConnectionPriorityOnConnect(Context context, DeviceType deviceType, int create_bond, boolean is_after_bluetooth_down)
    {
        int api_level = Build.VERSION.SDK_INT;
        boolean isSamsung = isSamsung(context);
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isCallConnectionPriorityOnConnect() deviceType=" + deviceType
                + ", bondState=" + create_bond + ", connectAfterBtReboot=" + is_after_bluetooth_down
                + ", sdk_int=" + api_level + ", isSamsung=" + isSamsung + ", model=" + model);

        // Never below API 21.
        if (api_level < Build.VERSION_CODES.LOLLIPOP)
        {
            return false;
        }

        // Only the six watch types flagged by isRequestConnectionPriorityOnConnect go further; a
        // null type gives false.
        if ((deviceType != null) && deviceType.isRequestConnectionPriorityOnConnect())
        {
            if (isSamsung)
            {
                // Brand-matched phones request priority only when not bonded and below API 24;
                // bonded or newer ones fall through to false.
                if (   (create_bond == BluetoothDevice.BOND_NONE)
                    && (api_level < Build.VERSION_CODES.N))
                {
                    return true;
                }
            }
            else if (   (create_bond == BluetoothDevice.BOND_NONE)
                     || !is_after_bluetooth_down)
            {
                // Other phones must be unbonded, or connecting without a prior Bluetooth restart,
                // and then their Build.MODEL must exactly equal an entry in the priority model
                // list.
                for(String call_connection_priority_model : CALL_CONNECTION_PRIORITY_ON_CONNECT_MODELS)
                {
                    if (call_connection_priority_model.equals(model))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Android 端末の機種が接続時にペアリング API を呼ぶ機種かどうかを返します.
     * @param context コンテキスト
     * @return Android 端末の機種が接続時にペアリング API を呼ぶ機種の場合 true を返します
     */
    public static boolean isCallPairingOnConnect(Context context)
    {

        int api_level= Build.VERSION.SDK_INT;
        boolean isSamsung= isSamsung(context);
        String  model = Build.MODEL;
        Log.d(Log.Tag.USER, "isCallPairingOnConnect() sdk_int=" + api_level + ", isSamsung=" + isSamsung + ", model=" + model);

        // Listed models call the pairing API from API 19 on; a null model skips the list.
        if  ((api_level >= Build.VERSION_CODES.KITKAT && model != null))
        {
            for(String pairing_model : CALL_PAIRING_ON_CONNECT_MODELS)
            {
                if (model.equals(pairing_model))
                {
                    Log.d(Log.Tag.USER, "This android device model is call pairing api on connect. model=" + model);
                    return true;
                }
            }
        }

        // Two inline models call it only on API 23 or later, and the brand test below is not
        // reached for them.
        if("KYV35".equals(model)|| "SHV32".equals(model)){
            return (Build.VERSION_CODES.M<=api_level);
        }

        // Any other phone needs the brand match and API 24 or later.
        return isSamsung&&(Build.VERSION_CODES.N<=api_level);

    }

    /**
     * createBond API を呼べる Android 端末かどうかを返します.
     *
     * @return API レベル 19 以上の場合 true
     */
    public static boolean isEnableCallCreateBondApi()
    {
        int api_level = Build.VERSION.SDK_INT;
        // API 19 or later.
        boolean ret = (Build.VERSION_CODES.KITKAT <= api_level);

        return ret;
    }

    /**
     * removeBond API を呼べる Android 端末かどうかを返します.
     * @param context コンテキスト
     * @return removeBond API を呼べる場合 true を返します
     */
    public static boolean isEnableCallRemoveBondApi(Context context)
    {
        boolean isSamsung = isSamsung(context);
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isEnableCallRemoveBondApi() isSamsung=" + isSamsung + ", sdk_int=" + api_level);

        // Brand-matched phones need API 23; others need API 21.
        if (isSamsung)
        {
            return (Build.VERSION_CODES.M <= api_level);
        }
        return (Build.VERSION_CODES.LOLLIPOP <= api_level);
    }

    /**
     * 開発用アプリかどうかを取得します.
     * @param context コンテキスト
     * @return 開発用アプリの場合 true
     */
    public static boolean isPreAlphaApplication(Context context)
    {
        return "com.dradania.casiolib.SampleApp".equals(context.getPackageName());
    }

    /**
     * ペアリングのウェイト時間を取得します.
     *
     * @param context コンテキスト
     * @return 時間（ミリセカンド）
     */
    public static long getWaitTimeForPairing(Context context)
    {
        long rt = 0L;
        // The wait is 0 unless the overlay wait applies; then 10000 ms for listed short-wait
        // models and 15000 ms otherwise. Example: a brand-matched phone on API 23 gets 0, one on
        // API 24 gets 15000 unless listed.
        if (isNeedOverlayPairing(context))
        {
            rt = isShortWaitForPairing() ? OVERLAY_WAIT_TIME_SHORT : OVERLAY_WAIT_TIME;
        }
        return rt;
    }

    /**
     * ペアリング待ち時間を短縮版にする Android 端末の機種かどうかを返します.
     * @return 短縮版にする機種の場合 true
     */
    private static boolean isShortWaitForPairing()
    {
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isShortWaitForPairing() model=" + model);

        if (model != null)
        {
            // Exact match of Build.MODEL against the short-wait list; a null model gives false.
            for(String short_wait_for_pairing_model : SHORT_WAIT_FOR_PAIRING_MODELS)
            {
                if (model.equals(short_wait_for_pairing_model))
                {
                    Log.d(Log.Tag.USER, "This android device model is need long wait for pairing. model=" + model);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * ペアリング時にオーバーレイ待ちが必要かどうかを返します.
     * @return オーバーレイ待ちが必要な場合 true を返します
     */
    private static boolean isNeedOverlayPairing(Context context)
    {
        boolean isSamsung= isSamsung(context);
        int api_level= Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedOverlayPairing() isSamsung=" + isSamsung + ", sdk_int=" + api_level);

        // True for every phone outside the brand match, and for brand-matched phones on API 24 or
        // later.
        return (!isSamsung) || (api_level>= Build.VERSION_CODES.N);
    }

    /**
     * BLE 設定の再書き込み前の待ち時間を取得します.
     * @param context コンテキスト
     * @return 待ち時間（ミリセカンド）
     */
    public static long getWaitTimeForRewriteSettingForBLE(Context context)
    {
        boolean isSamsung = isSamsung(context);
        String model = Build.MODEL;
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "getWaitTimeForRewriteSettingForBLE() isSamsung=" + isSamsung + ", model=" + model + ", sdk_int=" + api_level);

        long wait_time_for_rewrite_setting_for_ble = 0;
        if (isSamsung)
        {
            // Brand-matched phones return at once, 3000 ms from API 24 and 0 below, without
            // looking at any model list.
            return (api_level >= Build.VERSION_CODES.N) ? 3000L : 0;
        }

        // One inline model on API 22 or later gets the 5000 ms short wait before the no-wait list
        // is consulted.
        if ("KYV35".equals(model) && (api_level >= Build.VERSION_CODES.LOLLIPOP_MR1))
        {
            wait_time_for_rewrite_setting_for_ble = REWRITE_SETTING_FOR_BLE_WAIT_TIME_SHORT;
        }
        else
        {
            // Models in the no-wait list return 0; every other phone waits 12000 ms.
            for (String no_wait_time_model : NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS)
            {
                if (model.equals(no_wait_time_model))
                {
                    return 0;
                }
            }
            wait_time_for_rewrite_setting_for_ble = REWRITE_SETTING_FOR_BLE_WAIT_TIME;
        }
        return wait_time_for_rewrite_setting_for_ble;
    }

    /**
     * フォンファインダーの音量を大きくする android 端末かどうかを取得します.
     * @return android 端末が LARGE_PHONE_FINDER_VOLUME_MODELS の場合 true
     */
    public static boolean isLargePhoneFinderVolume()
    {
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isLargePhoneFinderVolume() model=" + model);

        if (model != null)
        {
            // Exact, case-sensitive match against the listed models.
            for(String large_phone_finder_volume_model : LARGE_PHONE_FINDER_VOLUME_MODELS)
            {
                if (model.equals(large_phone_finder_volume_model))
                {
                    Log.d(Log.Tag.USER, "This android device model is large phone finder volume. model=" + model);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 再接続 API を呼ぶ android 端末かどうかを取得します.
     * @return  再接続 API を呼ぶ android 端末の場合 true を返します
     */
    public static boolean isNeedCallReconnectApi()
    {
        String brand = Build.BRAND;
        Log.d(Log.Tag.USER, "isNeedCallReconnectApi() brand=" + brand);

        if (brand != null)
        {
            // Compares Build.BRAND, not the model, exactly against the brand list.
            for(String call_reconnect_api_brand : CALL_RECONNECT_API_BRANDS)
            {
                if (brand.equals(call_reconnect_api_brand))
                {
                    Log.d(Log.Tag.USER, "This android device brand is call reconnect api. brand=" + brand);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * バックグラウンドで接続できない通知をすぐに出すかどうか.
     *
     * @return すぐに出す場合 true
     */
    public static boolean isNeedCannotConnectBackgroundNotificationImmediately()
    {
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedCannotConnectBackgroundNotificationImmediately() sdk_int=" + api_level);

        // API 28 and later.
        return Build.VERSION_CODES.P <= api_level;
    }

    /**
     * 機内モード変更後の自動接続を無効にするかどうか.
     *
     * @return 無効にする場合 true
     */
    public static boolean isNeedInvalidForConnectAutoAfterAirPlaneModeChanged()
    {
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedInvalidForConnectAutoAfterAirPlaneModeChanged() sdk_int=" + api_level);

        // API 26 and later.
        return api_level >= Build.VERSION_CODES.O;
    }

    /**
     * 起動完了後の自動接続を無効にするかどうか.
     *
     * @return 無効にする場合 true
     */
    public static boolean isNeedInvalidForConnectAutoAfterBootCompleted()
    {
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedInvalidForConnectAutoAfterBootCompleted() sdk_int=" + api_level);

        // API 24 and later.
        return api_level >= Build.VERSION_CODES.N;
    }

    /**
     * 自動接続時間の自動接続をリセットするかどうか.
     *
     * @return リセットする場合 true
     */
    public static boolean isNeedResetConnectAutoForAutoConnectTime()
    {
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedResetConnectAutoForAutoConnectTime() sdk_int=" + api_level);

        // API 26 and later.
        return api_level >= Build.VERSION_CODES.O;
    }

    /**
     * スキャンに位置情報の設定が必要かどうか.
     *
     * @return 必要な場合 true
     */
    public static boolean isNeedLocationSettingsForScan()
    {
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedLocationSettingsForScan() sdk_int=" + api_level);

        // API 23 and later.
        return Build.VERSION_CODES.M <= api_level;
    }

    /**
     * フォアグラウンドサービスとして開始する必要があるかどうか.
     *
     * @return 必要な場合 true
     */
    public static boolean isNeedStartForegroundService()
    {
        // API 26 and later; startService uses this to choose startForegroundService.
        return Build.VERSION_CODES.O <= Build.VERSION.SDK_INT;
    }

    /**
     * 切断時に BLE 設定を使うかどうか.
     *
     * @return 使う場合 true
     */
    public static boolean isUseSettingForBleForDisconnect()
    {
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isUseSettingForBleForDisconnect() sdk_int=" + api_level);

        // API 24 and later.
        return Build.VERSION_CODES.N <= api_level;
    }

    /**
     * AirData 用の最大 MTU サイズを取得します.
     *
     * @return 最大 MTU サイズ
     */
    public static int getMaxMtuSizeForAirData()
    {
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "getMaxMtuSizeForAirData() sdk_int=" + api_level);
        int max_mtu_size;
        // 110 from API 23 and 23 below, the same floor that the overload below applies.
        if (api_level>= Build.VERSION_CODES.M)
        {
            max_mtu_size = 110;
        }
        else
        {
            max_mtu_size = 23;
        }

        return max_mtu_size;
    }

    /**
     * AirData 用の最大 MTU サイズを取得します. API レベル 23 未満の場合は 23 を返します.
     *
     * @param max_mtu_size 最大 MTU サイズ
     * @return 最大 MTU サイズ
     */
    public static int getMaxMtuSizeForAirData(int max_mtu_size)
    {
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "getMaxMtuSizeForAirData() sdk_int=" + api_level);

        // Below API 23 the caller's value is ignored and 23 returned; from 23 on it passes through
        // unchanged, with no upper cap.
        if (api_level < Build.VERSION_CODES.M)
        {
            return 23;
        }
        else
        {
            return max_mtu_size;
        }
    }

    /**
     * 自動接続時にダミーへ接続するかどうか.
     *
     * @return 上記の場合 true
     */
    public static boolean isNeedConnectToDummyOnConnectAuto()
    {
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedConnectToDummyOnConnectAuto() sdk_int=" + api_level);

        // API 28 and later.
        return api_level >= Build.VERSION_CODES.P;
    }

    /**
     * アプリ切り替え操作を使えるかどうか.
     *
     * @param context コンテキスト
     * @return 使える場合 true
     */
    public static boolean isEnableSwitchAppControl(Context context){
        boolean isSamsung = isSamsung(context);
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isEnableSwitchAppControl() isSamsung=" + isSamsung + ", sdk_int=" + api_level);

        // Allowed on every phone outside the brand match, and on brand-matched phones only below
        // API 19.
        return !isSamsung || (api_level < Build.VERSION_CODES.KITKAT);

    }

    /**
     * Qualcomm の BT5.0 向けの補正が必要かどうか.
     * @return 補正が必要な場合 true を返します
     */
    public static boolean isNeedCorrectQualcommBT5_0()
    {
        int api_level = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedCorrectQualcommBT5_0() sdk_int=" + api_level);

        // Decided by API level 24 or above alone; no chip or Bluetooth version is checked here.
        return api_level >= Build.VERSION_CODES.N;
    }

    /**
     * 連絡先の名前.
     */
    private static class ContactData
    {
        /**
         * Filled from the first structured-name row by getContactData; any of the four fields may
         * be null.
         */
        private String mFamilyName;
        private String mGivenName;
        private String mPhoneticFamilyName;
        private String mPhoneticGivenName;
    }
}
