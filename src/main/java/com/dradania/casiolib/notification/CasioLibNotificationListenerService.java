/*
 * Pushes the phone's notifications to the watches. The listener binds to GattClientService with
 * flag 0, so it never starts it. mGattClientService is the state its callbacks share: the
 * connection sets it, and a disconnect or unbind clears it. Until the bind completes, each update
 * returns at once, so the first full push happens in onServiceConnected and later ones follow each
 * posted or removed notification.
 */
package com.dradania.casiolib.notification;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * スマートフォンの Notification を受け取り、接続中の時計の NotificationManagerServer へ渡すサービス.<br>
 * While the system has this listener connected, it stays bound to the running GattClientService and
 * hands the full list of active notifications to every watch's NotificationManagerServer each time
 * a notification is posted or removed.
 */
public class CasioLibNotificationListenerService extends NotificationListenerService {

    /**
     * Non-null only while bound; updateNotifications does nothing while it is null.
     */
    private GattClientService mGattClientService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mGattClientService = ((GattClientService.LocalBinder) service).getService();
            // Notifications posted before the bind completed were skipped, so the current list is
            // pushed once here.
            updateNotifications();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mGattClientService = null;
        }
    };

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Flag 0: the listener follows GattClientService but never starts it.
        bindService(new Intent(this, GattClientService.class), mConnection, 0);
    }

    @Override
    public void onListenerDisconnected() {
        unbindService(mConnection);
        // Cleared by hand because onServiceDisconnected is not called for an unbind the client
        // makes itself.
        mGattClientService = null;
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        updateNotifications();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        updateNotifications();
    }

    private void updateNotifications() {
        // Read once so the null check and the loop use the same reference.
        GattClientService service = mGattClientService;
        if (service == null) {
            return;
        }
        StatusBarNotification[] active = getActiveNotifications();
        // A null result is sent as an empty list, so each watch still gets an update, with no
        // notifications.
        List<StatusBarNotification> notifications = (active == null)
                ? Collections.<StatusBarNotification>emptyList() : Arrays.asList(active);
        Log.d(Log.Tag.OTHER, "CasioLibNotificationListenerService updateNotifications() size=" + notifications.size());
        // Every watch gets the full active list, not just the changed notification; a watch with
        // no NotificationManagerServer is skipped.
        for (ConnectWatchClient client : service.getConnectWatchClientList()) {
            NotificationManagerServer server = client.getNotificationManagerServer();
            if (server != null) {
                server.updateNotifications(notifications);
            }
        }
    }
}
