package com.dradania.casiolib.gts;

import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.application.WakefulBroadcastReceiver;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.Log;

/**
 * Receives GTSClock's requests to update the time correction (its interval alarm and its own
 * broadcasts) and hands each to GattClientService, which passes it to GTSClock#onCommand. The
 * "reason" extra travels with it.
 */
public class TimeCorrectInfoUpdateRequestReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Log.Tag.GTS, "TimeCorrectInfoUpdateRequestReceiver#onReceive() action=" + intent.getAction());
        startWakefulService(context, createGtsCommand(context, intent));
    }

    /**
     * The GTS command for GattClientService: the received action as the "action" extra, with
     * every extra of the broadcast.
     */
    static Intent createGtsCommand(Context context, Intent intent) {
        Intent followIntent = new Intent(GattClientService.ACTION_GTS_COMMAND);
        followIntent.setClass(context, GattClientService.class);
        followIntent.putExtras(intent);
        followIntent.putExtra(GattClientService.EXTRA_ACTION, intent.getAction());
        return followIntent;
    }
}
