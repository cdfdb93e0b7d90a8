/*
 * Transfers a parameter file from the app assets to the watch over the Casio convoy
 * characteristic, as a small state machine driven by GATT callbacks. write() builds a writer,
 * which loads the version line and the data rows and registers a listener, and then run() enables
 * convoy notifications. Each successful callback and each convoy notification moves the listener's
 * State from INIT through WRITE_DATA and WRITE_VERSION to CLOSE. The start request and each data
 * or version write schedule a timeout task under one per-device key, and every incoming
 * notification cancels it. finish() is guarded by an AtomicBoolean, so the caller's listener hears
 * the outcome once and the service listener is removed.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * パラメータファイルの転送開始コマンドを発行するためのクラス。
 */
public class ConfigParameterWriter {
    /**
     * Attempts per chunk or version before giving up. The failure counter is pre-incremented, so
     * with 3 a mismatched echo is resent twice and the third mismatch closes with failure.
     */
    private static final int RETRY_COUNT = 3;
    /**
     * Milliseconds to wait for the next convoy notification; when the wait runs out, the timeout
     * task closes the transfer as failed.
     */
    private static final int TIMEOUT = 5000;

    /**
     * IWriteConvoyDataListener
     */
    private final RemoteCasioWatchFeaturesService.IWriteConvoyDataListener mListener;
    /**
     * ファイルバージョン
     */
    private final byte[] mVersion;
    /**
     * ファイルデータ
     */
    private final List<byte[]> mData;
    /**
     * ファイルデータの長さ
     */
    private final int mDataLength;
    /**
     * GattClientService
     */
    private final GattClientService mGattClientService;
    /**
     * デバイス
     */
    private final BluetoothDevice mDevice;
    /**
     * RemoteCasioWatchFeaturesService
     */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    /**
     * RemoteWatchFeatureServiceListener
     */
    private final RemoteWatchFeatureServiceListener mWatchFeaturesServiceListener =
            new RemoteWatchFeatureServiceListener();
    /**
     * 処理を終了したかを示すAtomicBoolean
     */
    private final AtomicBoolean mFinish = new AtomicBoolean(false);

    /**
     * ConfigParameterWriter
     * @param gattClientService GattClientService
     * @param watch ConnectWatchClient
     * @param listener IWriteConvoyDataListener
     */
    private ConfigParameterWriter(
            GattClientService gattClientService,
            ConnectWatchClient watch,
            RemoteCasioWatchFeaturesService.IWriteConvoyDataListener listener) {
        mListener = listener;

        CasioLibConfig config = CasioLib.getInstance().getConfig();
        // Both loaders return null for a null path or an I/O error; run() treats either null as
        // failure.
        mVersion = loadVersion(gattClientService, config.mConfigParameterVersionFilePath);
        mData = loadData(gattClientService, config.mConfigParameterDataFilePath);
        // Total byte count of all data rows, sent as the length in the start request. For example,
        // rows of 3 and 5 bytes give 8. It stays 0 when the data is null.
        int dataLength = 0;
        if (mData != null) {
            for (byte[] datum : mData) {
                dataLength += datum.length;
            }
        }
        mDataLength = dataLength;
        mGattClientService = gattClientService;

        mDevice = watch.getDevice();

        mWatchFeaturesService = watch.getCasioWatchFeaturesService();
        if (mWatchFeaturesService != null) {
            // The listener is registered here, before run() starts the exchange, so the first
            // callbacks reach it; finish() removes it.
            mWatchFeaturesService.addListener(mWatchFeaturesServiceListener);
        }
    }

    /**
     * 終了処理
     * @param success 成功可否
     */
    private void finish(boolean success) {
        // getAndSet lets only the first call through. The timeout, error and completion paths can
        // all reach this method, but the caller is notified once.
        if (!mFinish.getAndSet(true)) {
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter finish() success=" + success);

            if (mWatchFeaturesService != null) {
                mWatchFeaturesService.removeListener(mWatchFeaturesServiceListener);
            }

            mListener.onWriteConvoyData(success);
        }
    }

    /**
     * ファイルデータの読込
     * @param context Context
     * @param filePath ファイルパス
     * @return ファイルデータ
     */
    private static List<byte[]> loadData(Context context, String filePath) {
        if (filePath == null) {
            return null;
        }

        List<byte[]> dataList = new ArrayList<byte[]>();
        FileReader fileReader = null;

        try {
            fileReader = FileReader.createFromAssets(context, filePath);
            for (String line; (line = fileReader.readLine()) != null; ) {
                // Trailing commas are removed before splitting, so "0x01,0x02," yields two values.
                while (line.endsWith(",")) {
                    line = line.substring(0, line.length() - 1);
                }
                String[] value = line.split(",");
                try {
                    byte[] dataValue = new byte[value.length];
                    for (int i = 0; i < value.length; i++) {
                        // Integer.decode accepts decimal, 0x-prefixed hex and leading-zero octal.
                        // The cast keeps the low 8 bits, so 255 and -1 give the same byte.
                        dataValue[i] = (byte) Integer.decode(value[i]).intValue();
                    }
                    dataList.add(dataValue);
                } catch (NumberFormatException e) {
                    // A line with any unparsable value, including a blank line, is logged and
                    // dropped whole. Later rows then get addresses as if it were absent.
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                }
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            // An I/O failure discards the rows already parsed and returns null, which makes run()
            // fail.
            return null;
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
        }

        return dataList;
    }

    /**
     * ファイルバージョンの読込
     * @param context Context
     * @param filePath ファイルパス
     * @return バージョン
     */
    private static byte[] loadVersion(Context context, String filePath) {
        if (filePath == null) {
            return null;
        }

        byte[] dataVersion = null;
        FileReader fileReader = null;

        try {
            fileReader = FileReader.createFromAssets(context, filePath);
            // Only the first line is used. An empty file leaves the version null, which makes
            // run() fail.
            String line = fileReader.readLine();

            if (line != null) {
                String[] value = line.split(",");
                dataVersion = new byte[value.length];
                for (int i = 0; i < value.length; i++) {
                    // Each value is parsed as a decimal signed byte in the range -128..127. Unlike
                    // loadData, a NumberFormatException is not caught here.
                    dataVersion[i] = Byte.parseByte(value[i], 10);
                }
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return null;
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
        }

        return dataVersion;
    }

    /**
     * 実行
     */
    private void run() {
        // Any missing piece ends the transfer at once with failure, so the caller still gets
        // exactly one callback.
        if (mVersion == null || mData == null || mWatchFeaturesService == null) {
            finish(false);
            return;
        }

        // The state must be set before notifications are enabled, because the CCC write callback
        // switches on it and ignores a null state.
        mWatchFeaturesServiceListener.setState(State.INIT);
        // The resulting onWriteConvoyCcc in the INIT state sends the start request.
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(true);
    }

    /**
     * Entry point. Each call builds a fresh writer, so no transfer state is shared between calls.
     */
    public static void write(
            GattClientService gattClientService,
            ConnectWatchClient watch,
            RemoteCasioWatchFeaturesService.IWriteConvoyDataListener listener) {
        new ConfigParameterWriter(gattClientService, watch, listener).run();
    }

    /**
     * 通信状態を表す列挙子
     */
    private enum State {
        /**
         * INIT compares the version the watch reports, WRITE_DATA sends rows in order,
         * WRITE_VERSION sends the version last, and CLOSE follows the end request.
         */
        INIT,
        WRITE_DATA,
        WRITE_VERSION,
        CLOSE,
    }

    /**
     * RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBaseの実装クラス。
     */
    private class RemoteWatchFeatureServiceListener
            extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        /**
         * Stays null until run() sets it; callbacks that arrive before then are ignored.
         */
        private State mState = null;
        private boolean mSuccess = false;
        /**
         * Row whose echo is awaited. mFailedCount counts consecutive mismatches for the current
         * item and is reset on each accepted row.
         */
        private int mDataIndex = 0;
        private int mFailedCount = 0;

        /**
         * A timeout closes with failure. This still sends the end request, and finish is reached
         * through the notification-disable callback.
         */
        private final Runnable mTimeoutTask = new Runnable() {
            @Override
            public void run() {
                close(false);
            }
        };

        @Override
        public void onChangedConvoy(byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter onChangedConvoy()"
                    + " state=" + mState
                    + ", value=" + Arrays.toString(value));

            // Each notification cancels the pending timeout first; every branch that sends again
            // schedules a new one.
            mGattClientService.cancel(ScheduledTaskService.getType("private/config_parameter_writer", mDevice));

            if (mState == null) {
                return;
            }

            switch (mState) {
                case INIT:
                    // The first notification is compared with the version framed as 0x01 followed
                    // by the version bytes. A mismatch starts the data transfer from row 0.
                    if (!Arrays.equals(value, getVersionValue())) {
                        mState = State.WRITE_DATA;
                        mDataIndex = 0;
                        mFailedCount = 0;
                        writeConvoy();
                    } else {
                        // 既に同じバージョンのため書き込まずに終了する
                        mSuccess = true;
                        // close(false) sends the 0x03 end value, but finish reports mSuccess, so
                        // the caller sees success.
                        close(false);
                    }
                    break;

                case WRITE_DATA:
                    // The watch echoes each framed row. A match advances the index, and once the
                    // index passes the last row, writeConvoy switches to sending the version.
                    if (Arrays.equals(value, getDataValue(mDataIndex))) {
                        ++mDataIndex;
                        mFailedCount = 0;
                        writeConvoy();
                    } else if (++mFailedCount < RETRY_COUNT) {
                        writeConvoy();
                    } else {
                        close(false);
                    }
                    break;

                case WRITE_VERSION:
                    // An echoed version completes the transfer, and close(true) sends the 0x04 end
                    // value. A resend through writeConvoy sends the version again, because the
                    // index is past the end.
                    if (Arrays.equals(value, getVersionValue())) {
                        // 書き込み完了
                        mSuccess = true;
                        close(true);
                    } else if (++mFailedCount < RETRY_COUNT) {
                        writeConvoy();
                    } else {
                        close(false);
                    }
                    break;
            }
        }

        @Override
        public void onWriteConvoyCcc(int status) {
            // In INIT the timeout is armed before the start request (0x00, 0x04, total length). In
            // CLOSE the disable write has succeeded, so finish reports the stored result. Other
            // states do nothing here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mState == null) {
                    return;
                }
                switch (mState) {
                    case INIT:
                        setTimeoutTask();
                        mWatchFeaturesService.writeCasioDataRequestSP(
                                (byte) 0x00,
                                (byte) 0x04,
                                mDataLength);
                        break;

                    case CLOSE:
                        finish(mSuccess);
                        break;
                }
            } else {
                // A failed CCC write finishes with failure at once, without an end request.
                mState = State.CLOSE;
                finish(false);
            }
        }

        @Override
        public void onWriteDataRequestSP(int status) {
            // A failed start or end request cancels the timeout and finishes with failure
            // directly.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mGattClientService.cancel(ScheduledTaskService.getType("private/config_parameter_writer", mDevice));
                mState = State.CLOSE;
                finish(false);
                return;
            }

            // After the end request succeeds, notifications are disabled, and that CCC callback
            // calls finish. In INIT, success waits for the watch's notification.
            if (mState == State.CLOSE) {
                mWatchFeaturesService.writeEnabledCasioConvoyNotification(false);
            }
        }

        @Override
        public void onWriteConvoy(int status) {
            // A successful convoy write does nothing here; progress waits for the echo
            // notification.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mGattClientService.cancel(ScheduledTaskService.getType("private/config_parameter_writer", mDevice));
                mState = State.CLOSE;
                finish(false);
            }
        }

        /**
         * タイムアウトタスクを設定する。
         */
        private void setTimeoutTask() {
            // The key is the same one cancelled in onChangedConvoy and in the error callbacks.
            mGattClientService.schedule(
                    ScheduledTaskService.getType("private/config_parameter_writer", mDevice),
                    mTimeoutTask,
                    TIMEOUT);
        }

        /**
         * 通信終了
         * @param success 通信の成功可否
         */
        private void close(boolean success) {
            // 0x04 on success, 0x03 otherwise, with length 0. Setting CLOSE routes the following
            // callbacks down the shutdown path.
            int value = success ? 0x04 : 0x03;
            mState = State.CLOSE;
            mWatchFeaturesService.writeCasioDataRequestSP(
                    (byte) value,
                    (byte) 0x04,
                    0x00000000);
        }

        /**
         * Convoyへの送信処理
         */
        private void writeConvoy() {
            // The timeout is armed before sending, so a write that never echoes still ends the
            // transfer.
            setTimeoutTask();
            byte[] value = getDataValue(mDataIndex);
            Log.d(Log.Tag.BLUETOOTH, "ConfigParameter writeConvoy()"
                    + " data=" + Arrays.toString(value));
            // Null means every row is done, or the data list is empty. In either case the version
            // is sent next, in WRITE_VERSION.
            if (value == null) {
                mState = State.WRITE_VERSION;
                mWatchFeaturesService.writeCasioConvoy(getVersionValue());
            } else {
                mWatchFeaturesService.writeCasioConvoy(value);
            }
        }

        /**
         * バージョン情報を取得する。
         * @return "0x01" + バージョン
         */
        private byte[] getVersionValue() {
            // For example, version {2, 5} yields {1, 2, 5}.
            byte[] ret = new byte[mVersion.length + 1];
            System.arraycopy(mVersion, 0, ret, 1, mVersion.length);
            ret[0] = 1;
            return ret;
        }

        /**
         * データ値を取得する。
         * @param index インデックス
         * @return データ値
         */
        private byte[] getDataValue(int index) {
            // Out-of-range indexes return null, which writeConvoy uses as the end-of-data marker.
            if (index < 0 || mData.size() <= index) {
                return null;
            }

            // The address is the sum of the lengths of the earlier rows. With rows of 16, 16 and 8
            // bytes, index 2 gets address 32.
            int addr = 0;
            for (int i = 0; i < index; i++) {
                addr += mData.get(i).length;
            }

            byte[] value = mData.get(index);
            byte[] ret = new byte[value.length + 4];
            System.arraycopy(value, 0, ret, 4, value.length);

            // 0x00 + アドレス(2byte) + 長さ(1byte)
            ret[0] = 0x00;
            // The address is little-endian: 300 (0x012C) gives 0x2C then 0x01. Addresses above
            // 0xFFFF and rows longer than 255 bytes lose their high bits.
            ret[1] = (byte) (addr & 0x000000ff);
            ret[2] = (byte) ((addr >>> 8) & 0x000000ff);
            ret[3] = (byte) (value.length & 0x000000ff);
            return ret;
        }

        /**
         * Called by run() to enter INIT.
         */
        public void setState(State state) {
            mState = state;
        }
    }
}
