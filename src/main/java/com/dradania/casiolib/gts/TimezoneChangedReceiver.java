package com.dradania.casiolib.gts;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.dradania.casiolib.application.WakefulBroadcastReceiver;
import com.dradania.casiolib.util.Log;

/**
 * Receives time zone changes, from the system and GTSClock's replay of a change made while a
 * watch was connected, and hands them to GattClientService as a GTS command. The zone extras
 * travel with it, and "isAutoTimeZone" tells whether the system sets the zone itself.
 */
public class TimezoneChangedReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Log.Tag.GTS, "TimezoneChangedReceiver#onReceive() action=" + intent.getAction());
        Intent followIntent = TimeCorrectInfoUpdateRequestReceiver.createGtsCommand(context, intent);
        // A setting that cannot be read counts as automatic, as GTSClock reads a missing extra.
        followIntent.putExtra("isAutoTimeZone",
                Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1) != 0);
        startWakefulService(context, followIntent);
    }
}
