/*
 * Reads the remote Tx Power Level characteristic and, through the nested TxPowerReader, repeats
 * that read at a fixed interval a bounded number of times. Each read result or posting failure
 * reaches listeners as onReadTxPowerLevel(status), with only the status and not the value read.
 * TxPowerReader registers as such a listener and, on every callback, schedules the next read on
 * the GATT client service's handler. Once its count reaches the maximum, it runs a timeout task
 * and stops.
 */
package com.dradania.casiolib.ble.client;

import android.os.Handler;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteTxPowerService extends RemoteGattServiceBase {

    public interface IRemoteTxPowerServiceListener {
        void onReadTxPowerLevel(int status);
    }

    private final List<IRemoteTxPowerServiceListener> mListeners = new CopyOnWriteArrayList<IRemoteTxPowerServiceListener>();

    public RemoteTxPowerService(final BluetoothGattWrapper gatt, final DeviceType deviceType) {
        super(gatt, deviceType, GattUuid.TX_POWER_SERVICE);
    }

    private void notifyOnReadReadTxPowerLevel(final int status) {
        final List<IRemoteTxPowerServiceListener> list = new ArrayList<IRemoteTxPowerServiceListener>(mListeners);
        for (final IRemoteTxPowerServiceListener listener : list) {
            listener.onReadTxPowerLevel(status);
        }
    }

    public void addListener(final IRemoteTxPowerServiceListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected boolean onCharacteristicRead(final GattUuid serviceUuid, final GattUuid characteristicUuid, final int status, final byte[] rcvValue) {

        boolean read = false;
        if (serviceUuid == GattUuid.TX_POWER_SERVICE) {
            if (characteristicUuid == GattUuid.TX_POWER_LEVEL) {
                read = true;
                this.notifyOnReadReadTxPowerLevel(status);
            }
        }

        return read;
    }

    /**
     * When the characteristic is missing, listeners get status 6 right away. That also drives
     * TxPowerReader onward, so failed posts count toward its maximum just like completed reads.
     */
    public void readTxPowerLevel() {
        final boolean isRequested = this.readCharacteristic(GattUuid.TX_POWER_LEVEL);
        Log.d(Log.Tag.BLUETOOTH, "readTxPowerLevel() success=" + isRequested);
        if (!isRequested) {
            this.notifyOnReadReadTxPowerLevel(6);
        }
    }

    public void removeListener(final IRemoteTxPowerServiceListener listener) {
        mListeners.remove(listener);
    }

    public static class TxPowerReader implements RemoteTxPowerService.IRemoteTxPowerServiceListener {

        private final RemoteTxPowerService mService;
        private volatile Runnable mTimeoutTask = null;
        private final Handler mHandler;
        private final long mInterval;
        private volatile boolean mReading = false;
        private final int mMaxCount;
        private final AtomicInteger mCount = new AtomicInteger(0);

        /**
         * With a null client, mService stays null, and start/stop then only change the flags
         * without reading.
         */
        public TxPowerReader(final GattClientService gattClientService, final ConnectWatchClient client, final long interval, final int maxCount) {
            mService = (client != null) ? client.getTxPowerService() : null;
            mHandler = gattClientService.getServiceHandler();
            mInterval = interval;
            mMaxCount = maxCount;
        }

        /**
         * Trace with maxCount 3: start issues read 1; its callback raises the count to 1 and
         * schedules read 2; the next raises it to 2 and schedules read 3; the third raises it to
         * 3, runs the timeout task and stops. So maxCount reads are made, and a maxCount of 1 or
         * less ends on the first callback.
         */
        private void postReadRequest() {

            if (mMaxCount <= mCount.incrementAndGet()) {
                // The timeout task runs at most once here and is then cleared; stopReadTxPower
                // itself does not run it.
                if (mTimeoutTask != null) {
                    Log.w(Log.Tag.OTHER, "TxPowerReader postReadRequest() timeout.");
                    mTimeoutTask.run();
                    mTimeoutTask = null;
                }

                this.stopReadTxPower();
                return;
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the delayed task fires, so a stop between scheduling and firing
                    // suppresses the pending read.
                    if (mReading) {
                        Log.d(Log.Tag.OTHER, "TxPowerReader postReadRequest()");
                        mService.readTxPowerLevel();
                    }
                }
            }, mInterval);
        }

        @Override
        public void onReadTxPowerLevel(final int status) {
            this.postReadRequest();
        }

        /**
         * Resets the count and the flag before registering and issuing the first read, so a reader
         * can be started again after it stops.
         */
        public void startReadTxPower(final Runnable timeoutTask) {
            mTimeoutTask = timeoutTask;
            mCount.set(0);
            mReading = true;
            if (mService != null) {
                mService.addListener(this);
                Log.d(Log.Tag.OTHER, "TxPowerReader postReadRequest()");
                mService.readTxPowerLevel();
            }
        }

        public void stopReadTxPower() {
            mReading = false;
            if (mService != null) {
                mService.removeListener(this);
            }
        }
    }
}
