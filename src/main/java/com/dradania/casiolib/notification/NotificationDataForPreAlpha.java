package com.dradania.casiolib.notification;

import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * 時計へ送信済みの Notification を保持するクラス.<br>
 * Keeps, for the whole app, the notifications that the watch holds after the last successful
 * update: the added ones join, the deleted ones leave.
 */
public final class NotificationDataForPreAlpha {

    private static final NotificationDataForPreAlpha sInstance = new NotificationDataForPreAlpha();

    private final List<StatusBarNotification> mWatchNotifications = new ArrayList<>();

    private NotificationDataForPreAlpha() {
    }

    public static NotificationDataForPreAlpha getInstance() {
        return sInstance;
    }

    /**
     * @param aAdded 時計へ追加した Notification
     * @param aDeleted 時計から削除した Notification
     */
    public synchronized void updateNotifyWatchNotifications(List<StatusBarNotification> aAdded, List<StatusBarNotification> aDeleted) {
        mWatchNotifications.removeAll(aDeleted);
        mWatchNotifications.addAll(aAdded);
    }
}
