/*
 * Collects the phone's calendar event instances that begin within the next day and writes them as
 * convoy data through the watch's CASIO watch features service. The work runs inside a connection
 * process token of the watch client. The task builds the records and writes them. When the write
 * completes, or when the service is missing, it releases the token and reports the result to the
 * client service's listeners. close and onFinishedConfiguration do nothing.
 */
package com.dradania.casiolib.calendar;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Instances;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * スケジュールタイマー機能の制御を行うクラス.<br>
 * Sends the phone's calendar events of the next {@link #SCHEDULE_RANGE} ms, at most
 * {@link #MAX_SCHEDULE_COUNT}, to the watch's schedule timer as convoy data: one record per event,
 * its start as year - 2000, month, day, hour and minute, then its title as the watch shows it,
 * at most {@link #TITLE_MAX_BYTES} bytes.
 */
public class ScheduleTimerServer implements ICasioLibServer {

    /** 送信対象とする予定の範囲. */
    private static final long SCHEDULE_RANGE = TimeUnit.DAYS.toMillis(1);
    /** 送信する予定の最大件数. */
    private static final int MAX_SCHEDULE_COUNT = 10;
    /** タイトルの最大バイト数. */
    private static final int TITLE_MAX_BYTES = 18;

    /**
     * Column 0 is the start in milliseconds and column 1 the title; getScheduleData reads them by
     * these positions.
     */
    private static final String[] INSTANCE_PROJECTION = new String[] {Instances.BEGIN, Instances.TITLE};

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;

    public ScheduleTimerServer(GattClientService aService, ConnectWatchClient aClient) {
        mGattClientService = aService;
        mConnectWatchClient = aClient;
    }

    /**
     * スケジュールタイマー情報を時計へ送信する. The result goes to the service's
     * onScheduleTimerScheduleUpdated listeners.
     *
     * @param aCategory スケジュールを書き込むコンボイデータの種別
     */
    public void requestSendScheduleTimerData(final byte aCategory) {
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.SCHEDULE_TIMER_SERVER,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(final ConnectWatchClient.ConnectionProcessToken aToken) {
                        // Without the features service, the token is still released and a failure
                        // is reported, so the token is freed even when nothing can be written.
                        RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
                        if (service == null) {
                            finish(aToken, false);
                            return;
                        }
                        // getScheduleData queries the calendar here, on the thread running the
                        // token task, before the write starts.
                        service.writeConvoyData(aCategory, getScheduleData(),
                                new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
                                    @Override
                                    public void onWriteConvoyData(boolean aSuccess) {
                                        finish(aToken, aSuccess);
                                    }
                                });
                    }
                });
    }

    private void finish(ConnectWatchClient.ConnectionProcessToken aToken, boolean aSuccess) {
        Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer finish() success=" + aSuccess);
        // The token is released before the listeners hear the result.
        aToken.releaseToken();
        mGattClientService.notifyOnScheduleTimerScheduleUpdated(mConnectWatchClient.getDevice(), aSuccess);
    }

    /**
     * @return one record per calendar event, earliest first
     */
    private List<byte[]> getScheduleData() {
        List<byte[]> result = new ArrayList<>();
        long now = TimeCorrectInfo.getInstance().getDeviceCurrentTimeMillis();
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes a start and an end time as path ids, here now and now plus one
        // day. The selection below also drops instances that began before now but still overlap
        // the range.
        ContentUris.appendId(builder, now);
        ContentUris.appendId(builder, now + SCHEDULE_RANGE);
        try (Cursor cursor = mGattClientService.getContentResolver().query(builder.build(), INSTANCE_PROJECTION,
                Instances.BEGIN + " >= ?", new String[] {String.valueOf(now)}, Instances.BEGIN + " ASC")) {
            // A null cursor gives an empty list, and the size check caps the result at 10 records.
            while (cursor != null && cursor.moveToNext() && result.size() < MAX_SCHEDULE_COUNT) {
                Calendar begin = TimeCorrectInfo.getDeviceCalendar(cursor.getLong(0));
                String title = cursor.getString(1);
                // A null title gives a 5-byte record. Otherwise the title is converted for the
                // watch's device type and cut to at most 18 bytes, so a record is 5 to 23 bytes
                // long.
                byte[] titleBytes = (title == null) ? new byte[0] : CasioLibUtil.getBytes(
                        CasioLibUtil.convertToDisplayString(title, mConnectWatchClient.getDeviceType()), TITLE_MAX_BYTES);
                byte[] record = new byte[5 + titleBytes.length];
                // The year goes out as a single byte, the year minus 2000.
                record[0] = (byte) (begin.get(Calendar.YEAR) - 2000);
                // Calendar.MONTH counts from 0, so a March start (2) is sent as 3. A start at
                // 14:05 gives hour byte 14 and minute byte 5.
                record[1] = (byte) (begin.get(Calendar.MONTH) + 1);
                record[2] = (byte) begin.get(Calendar.DAY_OF_MONTH);
                record[3] = (byte) begin.get(Calendar.HOUR_OF_DAY);
                record[4] = (byte) begin.get(Calendar.MINUTE);
                System.arraycopy(titleBytes, 0, record, 5, titleBytes.length);
                result.add(record);
            }
        }
        return result;
    }

    @Override
    public void close() {
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aType, int aKindsOfConnection) {
    }
}
