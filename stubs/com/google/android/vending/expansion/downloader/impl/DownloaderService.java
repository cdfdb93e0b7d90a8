// Stand-in for the Play APK-expansion downloader library's DownloaderService
// (com.google.android.vending.expansion.downloader.impl), which no registry serves: an Android service that,
// when started, asks the licence server with the subclass's public key and salt for the expansion files to
// download. The licence server can't be had, so its stand-in always refuses: nothing is downloaded and the
// service stops itself.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {
    /**
     * @return the app's Base64 licensing public key
     */
    public abstract String getPublicKey();

    /**
     * @return the salt that obfuscates the stored licence answer
     */
    public abstract byte[] getSALT();

    /**
     * @return the class name of the receiver that an alarm starts to resume a download
     */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isLicensed(getPublicKey(), getSALT())) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * The licence server's answer: this stand-in has no server, so it always refuses.
     */
    private static boolean isLicensed(String publicKey, byte[] salt) {
        return false;
    }
}
