package com.dradania.casiolib.ble.common;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;

import java.util.Calendar;
import java.util.List;

/**
 * Told of the events of a watch link beside its connection state.
 */
public interface IOnExtraBleEventListener {

    /**
     * How the phone's time zone changed.
     */
    enum ChangeTimeZoneType {
        /** Changed to a known city. */
        CHANGE,
        /** Changed to a zone that no city matches. */
        CHANGE_UNKNOWN
    }

    void onAppTimeZoneChanged(ChangeTimeZoneType type, CityInfo cityInfo);

    void onFixedKindsOfConnection(BluetoothDevice device, Calendar connectTime, int kindsOfConnection, boolean isMoving);

    void onGtsUpdated(boolean success);

    void onLiveCheckRequest();

    void onNotificationChanged();

    void onScheduleTimerScheduleUpdated(BluetoothDevice device, boolean success);

    void onSetLiveCheckResult(boolean alive);

    void onUpdateTimeConnectionLogHistory(BluetoothDevice device, List<Calendar> connectedList, int kindsOfConnection, boolean weakOnly);
}
