/*
 * Forwards connectivity broadcasts to GattClientService as a wakeful "GTS_COMMAND" intent. The
 * intent carries the original action plus two flags read from the first mobile-type network:
 * whether it is available and connected, and whether it is roaming. A broadcast that names a
 * network type other than mobile is completed at once without starting the service. A broadcast
 * without a type extra is forwarded.
 */
package com.dradania.casiolib.gts;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dradania.casiolib.application.WakefulBroadcastReceiver;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.Log;

public class ConnectivityChangedReceiver extends WakefulBroadcastReceiver {
	
	/**
	 * Inspects only the first TYPE_MOBILE entry from getAllNetworkInfo, and is true only when that
	 * entry is both available and connected; it returns false when no mobile entry is reported.
	 */
	public static boolean isMobileNetworkAreaInside(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = null;
	    for (NetworkInfo info : cm.getAllNetworkInfo()) {
	    	if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
	    		ni = info;
	    		break;
	    	}
	    }

	    if (ni == null) {
	    	return false;
	    }

	   return ni.isAvailable() && ni.isConnected();
	}

	/**
	 * Uses the same first-mobile-entry lookup as isMobileNetworkAreaInside and returns false when
	 * the device reports no mobile network.
	 */
	public static boolean isMobileNetworkRoaming(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = null;
	    for (NetworkInfo info : cm.getAllNetworkInfo()) {
	    	if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
	    		ni = info;
	    		break;
	    	}
	    }
	    
	    if (ni == null) {
	    	return false;
	    }
	    
	    return ni.isRoaming();
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d(Log.Tag.GTS, "ConnectivityChangedReceiver#onReceive() action=" + intent.getAction());

    	// A broadcast without the network-type extra skips this filter and is always forwarded to
    	// the service.
    	if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_TYPE)) {
	    	int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_DUMMY);
	    	if (networkType != ConnectivityManager.TYPE_MOBILE) {
	    		// Only mobile network changes are forwarded to the service.
	    		completeWakefulIntent(intent);
	    		return;
	    	}
    	}
    	
    	// setClass makes the intent explicit to GattClientService; because the command string
    	// replaces the intent action, the broadcast's own action is passed on in the "action"
    	// extra.
    	Intent followIntent = new Intent("com.dradania.casiolib.intent.action.GTS_COMMAND");
    	followIntent.setClass(context, GattClientService.class);
		followIntent.putExtra("action", intent.getAction());
		
		boolean isInside = ConnectivityChangedReceiver.isMobileNetworkAreaInside(context);
		boolean isRoaming = ConnectivityChangedReceiver.isMobileNetworkRoaming(context);
		followIntent.putExtra("isInside", isInside);
		followIntent.putExtra("isRoaming", isRoaming);
		
        // completeWakefulIntent is called only on the filtered path above; here the broadcast ends
        // by starting the service through the wakeful start.
        startWakefulService(context, followIntent);
    }
}
