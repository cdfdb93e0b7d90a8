package com.dradania.casiolib.gts;

import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.application.WakefulBroadcastReceiver;
import com.dradania.casiolib.util.Log;

/**
 * Receives airplane mode changes (the "state" extra tells on or off) and hands them to GattClientService as a GTS command.
 */
public class AirplaneModeChangedReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Log.Tag.GTS, "AirplaneModeChangedReceiver#onReceive() action=" + intent.getAction());
        startWakefulService(context, TimeCorrectInfoUpdateRequestReceiver.createGtsCommand(context, intent));
    }
}
