package com.dradania.casiolib.gts;

import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.application.WakefulBroadcastReceiver;
import com.dradania.casiolib.util.Log;

/**
 * Receives changes of the device's clock and hands them to GattClientService as a GTS command.
 */
public class TimeChangedReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Log.Tag.GTS, "TimeChangedReceiver#onReceive() action=" + intent.getAction());
        startWakefulService(context, TimeCorrectInfoUpdateRequestReceiver.createGtsCommand(context, intent));
    }
}
