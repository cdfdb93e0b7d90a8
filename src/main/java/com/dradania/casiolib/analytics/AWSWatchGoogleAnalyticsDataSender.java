package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.dradania.casiolib.airdata.AWSS3Util;
import com.dradania.casiolib.application.PrivacySettings;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 時計の解析データを AWS (S3) へ送信するクラス.<br>
 * Uploads each watch analytics data the watch hands over to the bucket {@link #BUCKET_NAME}, as
 * one object named after the watch's address, the receive time and the kind of connection, while
 * the user's privacy setting allows sending to AWS.
 */
public class AWSWatchGoogleAnalyticsDataSender {

    /** Bucket that holds the watches' analytics data. */
    private static final String BUCKET_NAME = "watch-analytics";

    private final GattClientService mGattClientService;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public AWSWatchGoogleAnalyticsDataSender(GattClientService aService) {
        mGattClientService = aService;
    }

    /**
     * @param aInfo 時計の解析データ
     * @param aDevice 送信元の時計
     */
    public void send(final WatchGoogleAnalyticsInfo aInfo, final BluetoothDevice aDevice) {
        if (!PrivacySettings.isEnableSendAWSAnalytics(mGattClientService) || aInfo.getData() == null) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                upload(aInfo, aDevice);
            }
        });
    }

    private void upload(WatchGoogleAnalyticsInfo aInfo, BluetoothDevice aDevice) {
        final String key = aDevice.getAddress().replace(":", "") + "_" + aInfo.getReceivedTime() + "_"
                + aInfo.getKindsOfConnection() + ".bin";
        final File file = new File(mGattClientService.getCacheDir(), key);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(aInfo.getData());
        } catch (IOException e) {
            Log.w(Log.Tag.FILE, "AWSWatchGoogleAnalyticsDataSender failed to write " + key, e);
            return;
        }
        // The local copy goes once the transfer has ended, whatever its result.
        AWSS3Util.getTransferUtility(mGattClientService).upload(BUCKET_NAME, key, file, new ObjectMetadata(), null, new TransferListener() {
            @Override
            public void onStateChanged(int aId, TransferState aState) {
                Log.d(Log.Tag.FILE, "AWSWatchGoogleAnalyticsDataSender " + key + " state=" + aState);
                if (aState == TransferState.COMPLETED || aState == TransferState.FAILED || aState == TransferState.CANCELED) {
                    file.delete();
                }
            }

            @Override
            public void onProgressChanged(int aId, long aBytesCurrent, long aBytesTotal) {
            }

            @Override
            public void onError(int aId, Exception aException) {
                Log.w(Log.Tag.FILE, "AWSWatchGoogleAnalyticsDataSender failed to upload " + key, aException);
                file.delete();
            }
        });
    }

    public void close() {
        mExecutor.shutdown();
    }
}
