package com.dradania.casiolib.phonefinder;

import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.RemoteCasioImmediateAlertService;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.Log;

/**
 * フォンファインダー機能の制御を行うクラス.<br>
 * The watch asks for the phone by writing an alert level to the CASIO Immediate Alert Service: a
 * mild or high level starts the phone's ringing through {@link FindMeHandler}, and no alert stops
 * it.
 */
public class PhoneFinderServer implements ICasioLibServer {

    /** CASIO Immediate Alert Service. */
    private final RemoteCasioImmediateAlertService mImmediateAlertService;

    /** 通知を処理するハンドラ. */
    private final Handler mHandler;

    /** 鳴動制御. */
    private final FindMeHandler mFindMeHandler;

    /** このサーバーが鳴動を開始したかどうか. */
    private boolean mStarted = false;

    private final RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener mListener =
            new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {
                @Override
                public void onChangedAlertLevel(final BleConstants.AlertLevel aAlertLevel) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAlertLevelChanged(aAlertLevel);
                        }
                    });
                }

                @Override
                public void onWriteAlertLevelCcc(int aStatus, boolean aEnabled) {
                }
            };

    private PhoneFinderServer(RemoteCasioImmediateAlertService aService, Handler aHandler) {
        mImmediateAlertService = aService;
        mHandler = aHandler;
        mFindMeHandler = FindMeHandler.getInstance(CasioLib.getInstance().getApplication());
        mImmediateAlertService.addListener(mListener);
    }

    /**
     * @param aClient 接続先の時計
     * @param aHandler 通知を処理するハンドラ
     * @return サーバー. 時計が CASIO Immediate Alert Service を持たない場合は null
     */
    public static PhoneFinderServer create(ConnectWatchClient aClient, Handler aHandler) {
        RemoteCasioImmediateAlertService service = aClient.getCasioImmediateAlertService();
        if (service == null) {
            return null;
        }
        return new PhoneFinderServer(service, aHandler);
    }

    private void onAlertLevelChanged(BleConstants.AlertLevel aAlertLevel) {
        Log.d(Log.Tag.USER, "PhoneFinderServer onChangedAlertLevel() level=" + aAlertLevel);
        if (aAlertLevel == BleConstants.AlertLevel.NO_ALERT) {
            mStarted = false;
            mFindMeHandler.stop();
        } else {
            mStarted = true;
            mFindMeHandler.start();
        }
    }

    @Override
    public void close() {
        mImmediateAlertService.removeListener(mListener);
        // Ringing that this watch started ends with its link.
        if (mStarted) {
            mStarted = false;
            mFindMeHandler.stop();
        }
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aType, int aKindsOfConnection) {
    }
}
