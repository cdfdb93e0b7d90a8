/*
 * Listens for phone state broadcasts on a given handler and reports calls to the watch. A ringing
 * call with a number becomes a notification when the watch's notification server has notifications
 * enabled, and an incoming-call alert otherwise. Ringing that returns to idle becomes a
 * missed-call alert. Ringer control point changes from the watch are posted onto the same handler.
 * A mute-once value mutes the ring stream until the phone goes idle or the server closes.
 * Instances come from create, which returns null when the watch lacks the alert notification
 * service, and close undoes the receiver and listener registration.
 */
package com.dradania.casiolib.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.casiolib.ble.client.RemoteCasioPhoneAlertStatusService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.notification.NotificationManagerServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * 着信機能の制御を行うクラス.<br>
 * Tells the watch of an incoming call, with the caller's contact name or number, and of a call
 * that rang out unanswered; the watch's ringer control point mutes the ringing phone once.
 */
public class IncomingCallServer implements ICasioLibServer {

    /** Alert Notification のカテゴリ: 着信. */
    private static final byte ALERT_CATEGORY_INCOMING_CALL = 3;
    /** Alert Notification のカテゴリ: 不在着信. */
    private static final byte ALERT_CATEGORY_MISSED_CALL = 4;
    /** 時計へ書き込む文字列の最大バイト数. */
    private static final int WRITING_DATA_MAX_BYTES = 18;
    /** Ringer Control Point: 一度だけ消音. */
    private static final byte RINGER_CONTROL_MUTE_ONCE = 2;

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioAlertNotificationService mAlertNotificationService;
    private final Handler mHandler;
    /**
     * Starts as idle, so the first idle broadcast reports no missed call.
     */
    private String mLastState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * Caller text of the current ringing call, kept until idle so it can be reused for the
     * missed-call alert.
     */
    private String mRingingText = null;
    /**
     * Whether this class muted the ring stream. setRingerMuted touches the stream only when this
     * value changes.
     */
    private boolean mMuted = false;

    private final BroadcastReceiver mPhoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The incoming number extra may be absent, and onPhoneStateChanged then leaves the
            // caller text as it was.
            onPhoneStateChanged(intent.getStringExtra(TelephonyManager.EXTRA_STATE),
                    intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        }
    };

    private final RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener mRingerListener =
            new RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener() {
                @Override
                public void onChangedRingerControlPoint(final byte aRingerControlPoint) {
                    // Posted to the handler that also receives the phone state broadcasts, so
                    // mMuted and the call fields are changed on that one handler's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (aRingerControlPoint == RINGER_CONTROL_MUTE_ONCE) {
                                setRingerMuted(true);
                            }
                        }
                    });
                }

                @Override
                public void onWriteRingerControlPointCcc(int aStatus, boolean aEnabled) {
                }
            };

    private IncomingCallServer(GattClientService aService, ConnectWatchClient aClient,
            RemoteCasioAlertNotificationService aAlertNotificationService, Handler aHandler) {
        mGattClientService = aService;
        mConnectWatchClient = aClient;
        mAlertNotificationService = aAlertNotificationService;
        mHandler = aHandler;
        // Registered with aHandler as scheduler, so onReceive runs on that handler's thread.
        aService.registerReceiver(mPhoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
                null, aHandler);
        // The ringer listener is added only if the watch has the phone alert status service.
        // Without it, calls are still reported but the watch cannot mute them.
        RemoteCasioPhoneAlertStatusService phoneAlertStatusService = aClient.getCasioPhoneAlertStatusService();
        if (phoneAlertStatusService != null) {
            phoneAlertStatusService.addListener(mRingerListener);
        }
    }

    /**
     * @param aService GATT Client サービス
     * @param aClient 接続先の時計
     * @param aHandler 着信状態を処理するハンドラ
     * @return サーバー. 時計が CASIO Alert Notification Service を持たない場合は null
     */
    public static IncomingCallServer create(GattClientService aService, ConnectWatchClient aClient, Handler aHandler) {
        RemoteCasioAlertNotificationService service = aClient.getCasioAlertNotificationService();
        if (service == null) {
            return null;
        }
        return new IncomingCallServer(aService, aClient, service, aHandler);
    }

    private void onPhoneStateChanged(String aState, String aNumber) {
        Log.d(Log.Tag.USER, "IncomingCallServer onPhoneStateChanged() state=" + aState + ", last=" + mLastState);
        // A ringing broadcast without a number changes nothing but mLastState.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(aState) && !TextUtils.isEmpty(aNumber)) {
            mRingingText = getCallerText(aNumber);
            NotificationManagerServer notificationServer = mConnectWatchClient.getNotificationManagerServer();
            // A watch that shows notifications gets the call as one; others as an alert.
            if (notificationServer != null && notificationServer.isEnableNotification()) {
                notificationServer.sendRingingNotifications(aNumber, mRingingText,
                        TimeCorrectInfo.getInstance().getDeviceCurrentTimeMillis());
            } else {
                mAlertNotificationService.writeNewAlert(ALERT_CATEGORY_INCOMING_CALL, (byte) 1, mRingingText);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(aState)) {
            // Ringing that ends without being answered is a missed call.
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(mLastState) && mRingingText != null) {
                mAlertNotificationService.writeNewAlert(ALERT_CATEGORY_MISSED_CALL, (byte) 1, mRingingText);
            }
            mRingingText = null;
            // Each idle restores the ring stream if this class muted it.
            setRingerMuted(false);
        }
        // A broadcast without a state leaves mLastState as it was.
        if (aState != null) {
            mLastState = aState;
        }
    }

    /**
     * @return the caller's contact name as the watch shows it, or the number
     */
    private String getCallerText(String aNumber) {
        String name = null;
        // Hyphens are stripped before the lookup, and -1 means no contact matched.
        long contactId = CasioLibUtil.getContactIdFromPhoneNumber(mGattClientService, aNumber.replace("-", ""));
        if (contactId != -1L) {
            name = CasioLibUtil.getDisplayStringFromContactId(mGattClientService, contactId, WRITING_DATA_MAX_BYTES,
                    mConnectWatchClient.getDeviceType());
        }
        // An unmatched number or an empty contact name falls back to the number as received,
        // hyphens included.
        return TextUtils.isEmpty(name) ? aNumber : name;
    }

    private void setRingerMuted(boolean aMuted) {
        if (mMuted == aMuted) {
            return;
        }
        mMuted = aMuted;
        AudioManager audioManager = (AudioManager) mGattClientService.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 changes the ring stream without showing any volume UI.
        audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
                aMuted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    @Override
    public void close() {
        mGattClientService.unregisterReceiver(mPhoneStateReceiver);
        RemoteCasioPhoneAlertStatusService phoneAlertStatusService = mConnectWatchClient.getCasioPhoneAlertStatusService();
        if (phoneAlertStatusService != null) {
            phoneAlertStatusService.removeListener(mRingerListener);
        }
        // Unmuting last restores the ring stream when the server closes during a muted call.
        setRingerMuted(false);
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aType, int aKindsOfConnection) {
    }
}
