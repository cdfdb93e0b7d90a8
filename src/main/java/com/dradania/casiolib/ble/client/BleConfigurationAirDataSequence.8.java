package com.dradania.casiolib.ble.client;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyData;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Writes one air data item to the watch as a message-driven sequence on a handler thread. Watch
 * replies, timeouts and user answers are all serialized as handler messages.
 */
public class BleConfigurationAirDataSequence {

    /** Write State */
    private enum WriteState {

        /** Writing. */
        WRITING,

        /** Completed. */
        COMPLETED,

        /** Cancel normal. */
        CANCEL_NORMAL,

        /** Cancel abnormal. */
        CANCEL_ABNORMAL,
    }

    /**
     * Describes one write: the data type, total length, acceptor values, the payload, and the
     * version information sent after the user agrees.
     */
    private static class WriteDataInfo {
        public WriteAirDataType mDataType;
        public long mTotalDataLength;
        public int mAcceptor1;
        public int mAcceptor2;

        public byte[] mData;
        public byte[] mVersionInformation;
    }

    private static final long WAIT_WATCH_TIMEOUT_TIME;
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END;
    private static final long USER_REQUEST_TIMEOUT_TIME;

    private final GattClientService mGattClientService;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final WatchInfo mWatchInfo;

    private final WatchDataSequenceResultInfo mResultInfo;

    private volatile Handler mCurrentHandler = null;
    private volatile Looper mHandlerThreadLooper;

    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    /** callback on finished. */
    private interface IOnWriteCallback {
        void onWrite(WriteState state);
    }

    /**
     * The callback receives the final write state exactly once, either from the finish message (4)
     * or from the third abnormal interrupt.
     */
    private void writeData(final WriteDataInfo aWriteDataInfo, final IOnWriteCallback aCallback) {
        final int writeConvoyDataInterval = CasioLibPrefs.getAirDataWriteConvoyDataInterval(mGattClientService);
        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - writeData(). dataType=" + aWriteDataInfo.mDataType + ", writeConvoyDataInterval=" + writeConvoyDataInterval );

        // Both watch software types report category 12 as their start category. All other types
        // use their own data request categories.
        mResultInfo.startWriteAirData(
                (aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT || aWriteDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT) ?
                (byte) 12 : aWriteDataInfo.mDataType.getDrspCategories() );
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(aWriteDataInfo.mDataType.getDrspCategories());

        // The handler is installed before notifications are enabled, so replies triggered by that
        // request find mCurrentHandler already set.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private final WriteData mWriteData = new WriteData(aWriteDataInfo.mData);
            private boolean mCancelRequest = false;
            private boolean mClose = false;
            private WriteState mWriteState = WriteState.WRITING;

            private boolean mWaitWriteConvoyForRestartTransaction = false;

            private int mInterruptAbnormalCount = 0;

            @Override
            public void handleMessage(final Message msg) {
                // Once finished, every later message is dropped, including timeouts and replies
                // still queued. The delayed runnables below check the same flag, because
                // removeMessages does not cancel them.
                if (mClose) {
                    return;
                }

                final Object object = msg.obj;
                final int request = msg.what;
                switch (request) {
                    case 3: {
                        requestWriteConvoyCcc(true);
                        break;
                    }

                    case 5: {
                        requestWriteDataRequestSP((byte) 0, aWriteDataInfo.mDataType.getDrspCategories());
                        // This arms the watchdog. If the watch does not answer within
                        // WAIT_WATCH_TIMEOUT_TIME, 998 aborts normally.
                        sendEmptyMessageDelayed(998, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    }

                    case 6: {
                        requestWriteDataRequestSPCcc(false);
                        break;
                    }

                    case 8: {
                        requestWriteConvoyCcc(false);
                        break;
                    }

                    case 10: //restart sector
                    {
                        // Clearing the wait flag lets write completions (18) send chunks again.
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        final byte[] data = mWriteData.getWriteDataInMtu();
                        if (data != null) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() restart sector data for no notification.");
                            requestWriteConvoy(ConvoyData.createFromAirData(data));

                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() restart sector data is null.");
                            sendEmptyMessage(999);
                        }
                        break;
                    }

                    case 11: //next sector
                    {
                        // Any reply that moves the sequence forward removes the pending 998
                        // watchdog first. Otherwise a timeout started for an earlier step would
                        // abort a transfer that is still progressing.
                        removeMessages(998);

                        // A user cancel (115) only sets a flag. The abort happens here, at the
                        // next sector boundary, so a sector is never cut off partway through.
                        if (mCancelRequest) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() Canceled from user request.");
                            sendEmptyMessage(998);
                            break;
                        }

                        if (mWriteData.hasSectorData()) {
                            mWriteData.onRestartTransaction();
                            final byte[] data = mWriteData.getWriteDataInMtu();
                            if (data != null) {
                                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() next sector data for no notification.");
                                requestWriteConvoy(ConvoyData.createFromAirData(data));

                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() next sector data is null.");
                                sendEmptyMessage(999);
                            }
                        } else {
                            // No sector data remains, so the watch is expected to send its next
                            // notification within the timeout.
                            sendEmptyMessageDelayed(998, WAIT_WATCH_TIMEOUT_TIME);
                        }
                        break;
                    }

                    case 100: //onStartTransaction
                    {
                        mWriteData.onStartTransaction();
                        final byte[] data = mWriteData.getWriteDataInMtu();
                        if (data != null) {
                            requestWriteConvoy(ConvoyData.createFromAirData(data));

                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onStartTransaction data is null.");
                            sendEmptyMessage(999);
                        }
                        break;
                    }

                    case 101: //onRestartTransaction
                    {
                        mWaitWriteConvoyForRestartTransaction = false;
                        mWriteData.onRestartTransaction();
                        final byte[] data = mWriteData.getWriteDataInMtu();
                        if (data != null) {
                            requestWriteConvoy(ConvoyData.createFromAirData(data));

                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRestartTransaction data is null.");
                            sendEmptyMessage(999);
                        }
                        break;
                    }

                    case 102: //onRequestForAirInfo
                    {
                        // Watch software types finish by reading the watch setting rather than
                        // closing directly. Only a failure is handled here: the listener's
                        // categories and mCurrentHandler are pointed back at this handler before
                        // aborting, so the abort messages reach this sequence.
                        if (aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT || aWriteDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT) {
                            final Handler handler = this;
                            readWatchSetting(new IOnWriteCallback() {
                                @Override
                                public void onWrite(WriteState state) {
                                    if (state != WriteState.COMPLETED) {
                                        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(aWriteDataInfo.mDataType.getDrspCategories());
                                        mCurrentHandler = handler;

                                        // abort.
                                        Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() readWatchSetting is failed.");
                                        sendEmptyMessage(999);
                                    }
                                }
                            });

                        } else {
                            // Completion is recorded before disabling convoy notifications. The
                            // finish step (4) relies on this state to report success.
                            mWriteState = WriteState.COMPLETED;
                            requestWriteConvoyCcc(false);
                        }
                        break;
                    }

                    case 103: //onRequestForSameData
                    {
                        // A resend request is honoured only if the write data allows it. Otherwise
                        // the sequence aborts as abnormal.
                        if (mWriteData.onRequestForSameData()) {
                            final byte[] data = mWriteData.getWriteDataInMtu();
                            if (data != null) {
                                requestWriteConvoy(ConvoyData.createFromAirData(data));

                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRequestForSameData data is null.");
                                sendEmptyMessage(999);
                            }

                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRequestForSameData is not allow.");
                            sendEmptyMessage(999);
                        }
                        break;
                    }

                    case 104: //onRestartSector
                    {
                        // Every restart-sector request is counted in the result, including one
                        // that is refused below.
                        mResultInfo.incrementRestartSectorCount();

                        // If the restart is refused, the sequence treats it as an abnormal
                        // interrupt.
                        if (mWriteData.onRestartSector()) {
                            // While this flag is set, write completions (18) send nothing. The
                            // restart request goes out after 1 second, and the flag is cleared
                            // only when the watch answers with a restart transaction (10 or 101).
                            mWaitWriteConvoyForRestartTransaction = true;
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mClose) {
                                        return;
                                    }
                                    requestWriteDataRequestSP((byte) 6, aWriteDataInfo.mDataType.mDrspCategories);
                                }
                            }, 1000L);

                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onRestartSector is not allow.");
                            sendEmptyMessage(999);
                        }
                        break;
                    }

                    case 105: //onSectorEnd
                    {
                        removeMessages(998);

                        boolean isSectorEnd = mWriteData.onSectorEnd();
                        // Request 7 acknowledges a completed sector and request 8 acknowledges an
                        // incomplete one. Progress is reported only for a completed sector.
                        requestWriteDataRequestSP( (byte) (isSectorEnd ? 7 : 8),
                                aWriteDataInfo.mDataType.mDrspCategories );

                        if(isSectorEnd){
                            // Sector End.
                            notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
                        }
                        break;
                    }

                    case 106: //onConfirmationAllData
                    {
                        removeMessages(998);

                        // A failed all-data confirmation aborts as abnormal instead of sending
                        // request 9.
                        if (mWriteData.onConfirmationAllData()) {
                            requestWriteDataRequestSP((byte) 9, aWriteDataInfo.mDataType.mDrspCategories);

                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() onConfirmationAllData is failed.");
                            sendEmptyMessage(999);
                        }
                        break;
                    }

                    case 107: //checkStartState
                    {
                        removeMessages(998);

                        final ConvoyData convoyData;
                        if (object instanceof ConvoyData) {
                            convoyData = (ConvoyData) object;
                        } else {
                            convoyData = null;
                        }

                        // A missing or wrong-kind start-state reply aborts as abnormal. It returns
                        // rather than breaks, which has the same effect here.
                        if( convoyData == null || convoyData.getKindOfData() != 0) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() invalid start state data.");
                            sendEmptyMessage(999);
                            return;
                        }

                        //Result
                        mResultInfo.setStartStateReason(convoyData.getStartReason());

                        // A start state of 0 means the watch accepts the transfer. Any other value
                        // carries a reason, and the sequence aborts normally.
                        final boolean isStart = (convoyData.getStartState() == 0);

                        if( !isStart ){
                            final byte startReason = convoyData.getStartReason();
                            // Some devices report every refusal reason. Otherwise only reasons 1
                            // and 2 are reported, at most once per day, judged by the stored time
                            // on GTS time. The stored time is updated only when a notification is
                            // actually sent.
                            if(mDeviceType.isAlwaysNotifyAirDataStartReason()) {
                                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataCannotUpdated() reason=" + startReason);
                                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), startReason);

                            } else if (startReason == 1 || startReason == 2) {
                                // Notify at most once a day.
                                final boolean isToday = CasioLibUtil.isTodayOnGtsTime(mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP));
                                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataCannotUpdated() reason=" + startReason + ", isToday=" + isToday);

                                if (!isToday) {
                                    mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
                                    mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), startReason);
                                }
                            }

                            // abort.
                            sendEmptyMessage(998);

                        }else{

                            // DST info skips asking the user and starts sending version
                            // information at once. Other types ask the user and wait up to
                            // USER_REQUEST_TIMEOUT_TIME for an answer (113/114).
                            if( aWriteDataInfo.mDataType == WriteAirDataType.DST_INFO) {
                                //Result
                                notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), 0, false);

                                requestWriteVersionInformation(aWriteDataInfo.mVersionInformation);
                                sendEmptyMessageDelayed(998, WAIT_WATCH_TIMEOUT_TIME);

                            }else {
                                Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataUpdateAsked()");
                                mGattClientService.notifyAirDataUpdateAsked(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType());

                                //Start Timer
                                sendEmptyMessageDelayed( 112, USER_REQUEST_TIMEOUT_TIME );
                            }
                        }
                        break;
                    }

                    case 108: //setCurrentParameter
                    case 109: //setCurrentParameter2
                    {
                        removeMessages(998);

                        final ConvoyData convoyData;
                        if (object instanceof ConvoyData) {
                            convoyData = (ConvoyData) object;
                        } else {
                            convoyData = null;
                        }

                        // Both the plain (2) and extended (6) current-parameter kinds arrive here.
                        // The kind, not the message code, decides which setter is used below.
                        if(convoyData == null || (convoyData.getKindOfData() != 2 && convoyData.getKindOfData() != 6) ) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(999);
                            return;
                        }

                        final int mtuSize = convoyData.getCurrentParameterMtuSize();
                        final long dataSizeOf1Sector = convoyData.getCurrentParameterDataSizeOf1Sector();
                        final long offsetSector = convoyData.getCurrentParameterOffsetSector();
                        final byte areaNumber = convoyData.getCurrentParameterAreaNumber();
                        // A zero or negative MTU would make chunking impossible. A sector size of
                        // 0 is accepted.
                        if (mtuSize <= 0 || dataSizeOf1Sector < 0) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() invalid current parameter data.");
                            sendEmptyMessage(999);
                            return;
                        }

                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() current parameter data. mtuSize=" + mtuSize + ", dataSizeOf1Sector=" + dataSizeOf1Sector + ", offsetSector=" + offsetSector + ", areaNumber=" + areaNumber);

                        // For these two types, the data to write depends on the area number the
                        // watch reports, so the data given at creation is replaced before the
                        // current parameters are applied.
                        if(aWriteDataInfo.mDataType == WriteAirDataType.SONY_FIRM) {
                            // On Sony Firmware
                            final byte[] data = loadSonyFirmData(areaNumber);
                            if (data == null) {
                                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() load sony firm data failed.");
                                sendEmptyMessage(999);
                                return;
                            }
                            mWriteData.setData(data);
                        }else if(aWriteDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT){
                            // On SOTB Watch Soft.
                            final byte[] data = loadSotbWatchSoftData(areaNumber);
                            if (data == null) {
                                Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() load sotb watch soft data failed.");
                                sendEmptyMessage(999);
                                return;
                            }
                            mWriteData.setData(data);
                        }

                        mResultInfo.setMtuSize(mtuSize);

                        if( convoyData.getKindOfData() == 2){
                            //setCurrentParameter
                            mWriteData.setCurrentParameter(mtuSize, dataSizeOf1Sector, offsetSector);

                        } else {
                            //setCurrentParameter2
                            mWriteData.setCurrentParameter2(mtuSize, dataSizeOf1Sector, offsetSector, convoyData.getCurrentParameter2DataSizeForCrcCalc());
                        }

                        // Bytes still to send after the sectors the watch already holds. For
                        // example, a total of 10000 with 4096 bytes per sector and offset 2 leaves
                        // 10000 - 8192 = 1808. A zero or negative result means nothing remains to
                        // resume, which counts as an abnormal interrupt.
                        final long writeDataSize = aWriteDataInfo.mTotalDataLength - (dataSizeOf1Sector * offsetSector);
                        if(writeDataSize <= 0){
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() writeDataSize <= 0. size=" + writeDataSize);
                            sendEmptyMessage(999);
                            return;
                        }

                        final ConvoyData writeConvoyData = ConvoyData.createFromAirDataInformation(aWriteDataInfo.mTotalDataLength, writeDataSize, aWriteDataInfo.mAcceptor1, aWriteDataInfo.mAcceptor2, aWriteDataInfo.mDataType.getTimeoutMinute());
                        requestWriteConvoy(writeConvoyData);
                        break;
                    }

                    case 110: {
                        final ConvoyData convoyData;
                        if (object instanceof ConvoyData) {
                            convoyData = (ConvoyData) object;
                        } else {
                            convoyData = null;
                        }

                        // A kind-3 fail reason with no issue is recorded as ABORT. The finish step
                        // leaves the result unchanged for CANCEL_ABNORMAL, so this value remains.
                        if (convoyData != null && convoyData.getKindOfData() == 3 && convoyData.isFailReasonNoIssue()) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }

                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        // Request 3 is sent for a failure reported by the watch. The state becomes
                        // CANCEL_ABNORMAL, so completion is reported as failed.
                        requestWriteDataRequestSP((byte) 3, aWriteDataInfo.mDataType.mDrspCategories);
                        break;
                    }

                    case 16:
                        // Request 3 is sent here without changing the write state.
                        requestWriteDataRequestSP((byte) 3, aWriteDataInfo.mDataType.mDrspCategories);
                        break;

                    case 111://service connection
                    {
                        // This sends the Android connection parameter with value 6000 once the
                        // service is connected.
                        final ConvoyData connectionConvoyData = ConvoyData.createFromConnectionParameterForAndroid(6000);
                        requestWriteConvoy(connectionConvoyData);
                        break;
                    }

                    case 12:
                    case 13:
                    {
                        removeMessages(998);
                        break;
                    }

                    case 999: //interrupt abnormal
                    {
                        mInterruptAbnormalCount++;
                        Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);

                        // Abnormal interrupts are counted across the whole sequence. On the third
                        // one the sequence closes right away and reports CANCEL_ABNORMAL without
                        // sending another fail reason, so a watch that keeps failing cannot loop
                        // this forever.
                        if (mInterruptAbnormalCount >= 3) {
                            mClose = true;
                            mResultInfo.finishWriteAirData();
                            aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                            return;

                        } else if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH, "AirDataSequence - on interrupted abnormal more than once. waiting...");
                            SystemClock.sleep(3000);
                        }

                        mWriteState = WriteState.CANCEL_ABNORMAL;
                        requestWriteConvoy(ConvoyData.createFromFailReason(false));
                        break;
                    }

                    case 998: //interrupt normal
                    {
                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() interrupt normal.");
                        mWriteState = WriteState.CANCEL_NORMAL;
                        // A normal interrupt tells the watch the stop has no fault. Completion
                        // then goes through the finish message (4).
                        requestWriteConvoy(ConvoyData.createFromFailReason(true));
                        break;
                    }

                    case 18: {
                        // A restart sector is pending, so sending the next chunk now would mix old
                        // and restarted data.
                        if(mWaitWriteConvoyForRestartTransaction){
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() wait write convoy for restart transaction.");
                            break;
                        }

                        // A null chunk means the current transaction is exhausted. The next
                        // transaction in the sector is tried, and if that is also empty, the watch
                        // must confirm sector end within the longer timeout.
                        final byte[] data = mWriteData.getWriteDataInMtu();
                        if (data != null) {
                            // Each chunk is written after the configured interval rather than
                            // immediately after the previous write completes. The captured chunk
                            // is sent even if state changes meanwhile, unless the sequence has
                            // closed.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mClose) {
                                        return;
                                    }
                                    requestWriteConvoy(ConvoyData.createFromAirData(data));
                                }
                            }, writeConvoyDataInterval);
                        }else{
                            mWriteData.onRestartTransaction();
                            final byte[] restartData = mWriteData.getWriteDataInMtu();
                            if (restartData != null) {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mClose) {
                                            return;
                                        }
                                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - handleMessage() restart transaction for no notification.");
                                        requestWriteConvoy(ConvoyData.createFromAirData(restartData));
                                    }
                                }, writeConvoyDataInterval);
                            }else {
                                sendEmptyMessageDelayed(998, WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
                            }
                        }
                        break;
                    }

                    case 4: //finished
                    {
                        // Closing first makes any message still queued after this one a no-op, so
                        // the callback runs at most once per handler.
                        mClose = true;

                        if(mWriteState == WriteState.COMPLETED) {
                            notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), 100, false);

                        }else{
                            notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
                        }

                        if(mWriteState == WriteState.COMPLETED) {
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataUpdateCompleted() success");
                            mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), true);

                        } else if(mWriteState == WriteState.CANCEL_ABNORMAL){
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataUpdateCompleted() failed");
                            mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), false);

                        }else if(mWriteState == WriteState.CANCEL_NORMAL && mCancelRequest){
                            Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataCannotUpdated() user_canceled");
                        }

                        //Result
                        if(mWriteState == WriteState.COMPLETED){
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);

                        }else if(mWriteState == WriteState.CANCEL_NORMAL){
                            mResultInfo.setSequenceResult(mCancelRequest ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                        }

                        mResultInfo.finishWriteAirData();
                        aCallback.onWrite(mWriteState);
                        break;
                    }

                    case 112: //user request timeout
                    {
                        Log.d(Log.Tag.BLUETOOTH, "AirDataSequence - notifyAirDataCannotUpdated() user_request_timeout");
                        // A reason of -1 marks a timeout on the user request, distinct from
                        // watch-reported reasons.
                        mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), aWriteDataInfo.mDataType.getGlobalType(), -1);
                        sendEmptyMessage(998);
                        break;
                    }

                    case 113: //user answer yes.
                    {
                        // An answer counts only while the user-request timer is pending. Late
                        // answers after a timeout, or repeated answers, are ignored.
                        if (!hasMessages(112)) {
                            break;
                        }

                        removeMessages(112);

                        final AirData.Type pairType;
                        if(object instanceof AirData.Type) {
                            pairType = (AirData.Type) object;
                        }else {
                            pairType = null;
                        }

                        // Answers for a different air data type, or with no type at all, are
                        // ignored and leave the timer running.
                        if(aWriteDataInfo.mDataType.getGlobalType() != pairType) {
                            break;
                        }

                        notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(), 0, false);

                        requestWriteVersionInformation(aWriteDataInfo.mVersionInformation);
                        sendEmptyMessageDelayed(998, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    }

                    case 114: //user answer no.
                    {
                        if (!hasMessages(112)) {
                            break;
                        }

                        removeMessages(112);

                        final AirData.Type pairType;
                        if(object instanceof AirData.Type) {
                            pairType = (AirData.Type) object;
                        }else {
                            pairType = null;
                        }

                        if(aWriteDataInfo.mDataType.getGlobalType() != pairType) {
                            break;
                        }

                        //Result
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);

                        // abort normally.
                        sendEmptyMessage(998);
                        break;
                    }


                    case 115: //user cancel.
                    {
                        final AirData.Type pairType;
                        if (object instanceof AirData.Type) {
                            pairType = (AirData.Type) object;
                        } else {
                            pairType = null;
                        }

                        if(aWriteDataInfo.mDataType.getGlobalType() != pairType) {
                            break;
                        }

                        // Only the flag is set here. The next sector boundary (11) performs the
                        // cancel, and the finish step uses the flag to choose USER_STOP.
                        mCancelRequest = true;
                        break;
                    }

                    default:
                        break;
                }
            }
        };

        // The sequence starts by enabling notifications on the data request characteristic. Every
        // later step arrives as a message to the handler above.
        requestWriteDataRequestSPCcc(true);
    }
}
