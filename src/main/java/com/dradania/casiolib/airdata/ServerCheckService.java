package com.dradania.casiolib.airdata;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Decides when to contact the air data server, runs the upload and schedules the next run with
 * AlarmManager. The access time pref packs day of month, hour, minute and second into seconds; 0
 * or less means no monthly time has been chosen yet.
 */
public class ServerCheckService extends Service {

    /**
     * IntentAction Check Server Access Time 
     */
    private static final String ACTION_CHECK_ACCESS_TIME = "com.dradania.casiolib.airdata.intent.action.ACTION_CHECK_ACCESS_TIME";
    /**
     * IntentAction Access Server
     */
    private static final String ACTION_ACCESS = "com.dradania.casiolib.airdata.intent.action.ACTION_ACCESS";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (CasioLibUtil.isNeedStartForegroundService()) {
            Log.d(Log.Tag.OTHER, "startForeground: " + getClass().getName());
            CasioLibUtil.startForeground(this, true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no action to run, and START_NOT_STICKY keeps the system from
        // restarting for it.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        Log.d(Log.Tag.OTHER, "ServerCheckService action=" + action);
        if (ACTION_CHECK_ACCESS_TIME.equals(action)) {
            checkAccessTime(startId);
        } else if (ACTION_ACCESS.equals(action)) {
            accessServer(startId);
        }
        // If the process dies before stopSelf(startId), the same action is delivered again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Checking execution time of process
     * 
     * @param startId ID of the start request for the service
     */
    private void checkAccessTime(final int startId) {
        int accessWeekTime = CasioLibPrefs.getAirDataServerAccessTime(this);
        long lastAccessTime = CasioLibPrefs.getAirDataServerLastAccessTime(this);
        long currnetTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        Log.d(Log.Tag.OTHER, "ServerCheckService checkAccessTime() schedule access =" + accessWeekTime);
        Log.d(Log.Tag.OTHER, "ServerCheckService checkAccessTime() last access time=" + AirDataConfig.toTimeString(lastAccessTime));
        Log.d(Log.Tag.OTHER, "ServerCheckService checkAccessTime() current time    =" + AirDataConfig.toTimeString(currnetTime));

        boolean isNeedAccess = true;

        // With no monthly time and no last access, the server has never been reached, so access
        // now.
        if (accessWeekTime > 0 || lastAccessTime > 0) {
            // No monthly time yet but an earlier access exists (the first access failed): retry
            // one day after it.
            if (accessWeekTime <= 0) {
                // Within a day after the last access, only schedule the next access.
                long time = lastAccessTime + TimeUnit.DAYS.toMillis(1);
                // The second condition sends a clock set back before the last access straight to
                // an immediate access.
                if (time >= currnetTime && currnetTime >= lastAccessTime) {
                    setAccessSchedule(time);
                    isNeedAccess = false;
                }
            } else {
                int failedCount = CasioLibPrefs.getAirDataServerAccessFailedCount(this);

                long time;
                if (currnetTime < lastAccessTime) {
                    // The device clock went back; use the current time as the last access time.
                    if (failedCount > 0) {
                        // Also reset the retry count.
                        CasioLibPrefs.setAirDataServerAccessFailedCount(this, 0);
                        lastAccessTime = currnetTime;
                        failedCount = 0;
                    } else {
                        lastAccessTime = currnetTime;
                    }
                }
                // Without failures, wait for the next monthly time after the last access; after a
                // failure, retry one day after it.
                if (failedCount <= 0) {
                    time = getAccessTimeCalendar(lastAccessTime).getTimeInMillis();
                } else {
                    time = lastAccessTime + TimeUnit.DAYS.toMillis(1);
                }
                // A scheduled time already passed (for example an alarm lost at reboot) means
                // access now.
                if (time >= currnetTime) {
                    setAccessSchedule(time);
                    isNeedAccess = false;
                }
            }
        }
        if (isNeedAccess) {
            accessServer(startId);
        } else {
            stopSelf(startId);
        }
    }

    /**
     * Set the alarm time for the next
     * operation.
     * 
     * @param time next run time of millisecond
     */
    private void setAccessSchedule(long time) {
        PendingIntent pending = getAccessPendingIntent();
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancelling first keeps a single pending alarm; RTC does not wake the device, so the
        // access runs at the next wake-up after the time.
        manager.cancel(pending);
        manager.set(AlarmManager.RTC, time, pending);
        Log.d(Log.Tag.OTHER, "ServerCheckService setAccessSchedule() time=" + AirDataConfig.toTimeString(time));
        Log.d(Log.Tag.OTHER, "[SCHD] " + AirDataConfig.toTimeString(time, AirDataConfig.TIMEZONE_UTC));
        CasioLibPrefs.setAirDataServerNextAccessTime(this, time);
    }

    /**
     * Generating a PendingIntent service
     * 
     * @return PendingIntent
     */
    private PendingIntent getAccessPendingIntent() {
        Intent intentService = new Intent(this, ServerCheckService.class);
        intentService.setAction(ACTION_ACCESS);
        return PendingIntent.getService(this, 0, intentService, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Returns the next execution date and time.
     * 
     * @return next run time
     */
    private Calendar getAccessTimeCalendar() {
        return getAccessTimeCalendar(TimeCorrectInfo.getDeviceCurrentTimeMillis());
    }

    /**
     * Returns the next execution date and time.
     * @param lastAccessTime base time in milliseconds
     * 
     * @return next run time
     */
    private Calendar getAccessTimeCalendar(long lastAccessTime) {
        int accessWeekTime = CasioLibPrefs.getAirDataServerAccessTime(this);
        // Example: 1,000,000 seconds gives second 40, minute 46, hour 13, day 11. The variable
        // named month is the day of month, clamped to 1..28 so it exists in every month.
        int second = accessWeekTime % 60;
        accessWeekTime /= 60;
        int minute = accessWeekTime % 60;
        accessWeekTime /= 60;
        int hour = accessWeekTime % 24;
        accessWeekTime /= 24;
        int month = accessWeekTime;
        if (month < 1) {
            month = 1;
        } else if (28 < month) {
            month = 28;
        }
        // The day and time are applied in UTC, in the month of the base time.
        Calendar next = TimeCorrectInfo.getCommonCalendar(AirDataConfig.TIMEZONE_UTC, lastAccessTime);
        int year = next.get(Calendar.YEAR);
        int monthOfYear = next.get(Calendar.MONTH);
        next.set(year, monthOfYear, month, hour, minute, second);
        // Moving one month ahead is enough, because the target day is at most 28 and always lies
        // after the base time's day in that month.
        if (next.getTimeInMillis() < lastAccessTime) {
            // If it's before the base time, run next month.
            monthOfYear = next.get(Calendar.MONTH);
            if (monthOfYear == Calendar.DECEMBER) {
                next.set(Calendar.YEAR, next.get(Calendar.YEAR) + 1);
                monthOfYear = Calendar.JANUARY;
            } else {
                monthOfYear++;
            }
            next.set(Calendar.MONTH, monthOfYear);
        }
        return next;
    }

    /**
     * Checking pairing of watches
     * 
     * @return {@code true} if you have the watch which has been paired
     */
    private static boolean hasPairingPairedWatch() {
        return !CasioLib.getInstance().getDBHelper().getPairedWatchInfoList().isEmpty();
    }

    /**
     * Notifies that the time zone data was updated, if a watch has been paired
     */
    private void sendDstDataUpdatedNotification() {
        boolean hasPairedWatch = hasPairingPairedWatch();
        Log.d(Log.Tag.OTHER, "sendDstDataUpdatedNotification() hasPairingPairedWatch=" + hasPairedWatch);
        if (hasPairedWatch) {
            CasioLibUtil.notifyMessage(this,
                    getString(R.string.lib_the_time_zone_data_was),
                    2);
        }
    }

    /**
     * Accessing the server
     * 
     * @param startId ID of the start request for the service
     */
    private void accessServer(final int startId) {
        FileUploader.uploadAsync(this, EnumSet.allOf(AirData.Type.class), new FileUploader.IOnFileUploadedListener() {

            @Override
            public void onFileUploaded(FileUploader.Result result, boolean dstUpdated) {
                // Stored on failure as well, so checkAccessTime measures the one-day retry from
                // this attempt.
                CasioLibPrefs.setAirDataServerLastAccessTime(ServerCheckService.this, TimeCorrectInfo.getDeviceCurrentTimeMillis());
                // Read before setServerAccessTime(), so the first success still counts as first
                // access here.
                boolean isFirstAccess = CasioLibPrefs.getAirDataServerAccessTime(ServerCheckService.this) <= 0;
                // On failure, the retry will be the next day.
                if (result == FileUploader.Result.SUCCESS_NO_UPDATE || result == FileUploader.Result.SUCCESS_UPDATE) {
                    if (isFirstAccess) {
                        setServerAccessTime();
                    }
                    if (result == FileUploader.Result.SUCCESS_UPDATE && dstUpdated) {
                        sendDstDataUpdatedNotification();
                    }
                    restoreNextAccessSchedule();
                } else {
                    sedNextAccessScheduleOnFailed(isFirstAccess);
                }
                stopSelf(startId);
            }
        });
    }

    /**
     * Resetting the failed count and scheduling the next regular access
     */
    private void restoreNextAccessSchedule() {
        CasioLibPrefs.setAirDataServerAccessFailedCount(this, 0);
        setAccessSchedule(getAccessTimeCalendar().getTimeInMillis());
    }

    /**
     * Set next run time/ failure date
     * 
     * @param isFirstAccess {@code true} if we have never run
     */
    private void sedNextAccessScheduleOnFailed(boolean isFirstAccess) {
        int failedCount = CasioLibPrefs.getAirDataServerAccessFailedCount(this);
        ++failedCount;
        // Before the first success, failures retry daily without limit; otherwise the third
        // failure in a row resets the count and returns to the monthly time.
        if (isFirstAccess || (failedCount < 3)) {
            // Retry the next day on the first access or below three failures.
            Log.d(Log.Tag.OTHER, "ServerCheckService retory next day.");
            CasioLibPrefs.setAirDataServerAccessFailedCount(this, failedCount);
            setAccessSchedule(TimeCorrectInfo.getDeviceCurrentTimeMillis() + TimeUnit.DAYS.toMillis(1));
        } else {
            // The third failure: back to the regular schedule
            restoreNextAccessSchedule();
        }
    }

    /**
     * Setting a random monthly access time (day, hour, minute and second) in seconds
     * 
     */
    private void setServerAccessTime() {
        Random rand = new Random();
        // Day 1..28, hour 0..23, minute and second 0..59, from 86,400 up to 2,505,599, so the
        // value is always positive and fits an int.
        CasioLibPrefs.setAirDataServerAccessTime(this,
                  ((rand.nextInt(28) + 1) * 24 + rand.nextInt(24)) * 60 * 60 + rand.nextInt(60) * 60 + rand.nextInt(60));
    }

    /**
     * Start the operation
     * 
     * @param context The Context
     */
    public static void startCheckAccess(Context context) {
        // Accesses the server at once, skipping the time check.
        Intent serviceIntent = new Intent(context, ServerCheckService.class);
        serviceIntent.setAction(ACTION_ACCESS);
        CasioLibUtil.startService(context, serviceIntent);
    }

    /**
     * Start the judgment of the elapsed time
     * 
     * @param context The Context
     */
    public static void checkAccessTime(Context context) {
        // Accesses the server only if checkAccessTime() finds the scheduled time has come;
        // otherwise it re-arms the alarm.
        Intent serviceIntent = new Intent(context, ServerCheckService.class);
        serviceIntent.setAction(ACTION_CHECK_ACCESS_TIME);
        CasioLibUtil.startService(context, serviceIntent);
    }
}
