/*
 * Tracks whether the device's location setting is on and tells registered listeners when it turns
 * on or off. The constructor registers a broadcast receiver (providers-changed before KitKat,
 * mode-changed from KitKat on), and close() has to be called to unregister it. Each broadcast
 * re-reads isEnabled(), and listeners hear only a change from the last state reported.
 */
package com.dradania.casiolib.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationSettings {

    public interface IOnStateChangeListener {

        /**
         * 設定変更された際の通知。
         *
         * @param isEnabled true:メニューON / false:OFF。
         */
        public void onSettingsStateChange(boolean isEnabled);
    }

    /**
     * 通知済みの状態。
     */
    private enum LastNotifyState {
        NONE,
        ENABLED,
        DISABLED
    }

    /**
     * mLastNotifyState starts at NONE, so the first broadcast always notifies; after that,
     * broadcasts that leave the on/off state unchanged are dropped.
     */
    private final BroadcastReceiver mModeChangedReceiver = new BroadcastReceiver() {

        private LastNotifyState mLastNotifyState = LastNotifyState.NONE;

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isEnabled = isEnabled();
            if (mLastNotifyState == LastNotifyState.ENABLED && isEnabled) {
                // 既に ON 通知済み。
                return;
            } else if (mLastNotifyState == LastNotifyState.DISABLED && !isEnabled) {
                // 既に OFF 通知済み。
                return;
            }
            mLastNotifyState = !isEnabled ? LastNotifyState.DISABLED : LastNotifyState.ENABLED;
            for (IOnStateChangeListener listener : mListeners) {
                listener.onSettingsStateChange(isEnabled);
            }
        }
    };

    private final Context mContext;
    private final List<IOnStateChangeListener> mListeners;

    public LocationSettings(Context context) {
        mContext = context;
        // Copy-on-write lets listeners be added or removed while onReceive iterates.
        mListeners = new CopyOnWriteArrayList<IOnStateChangeListener>();

        mContext.registerReceiver(mModeChangedReceiver,
            isUseLocationProvidersAllowed() ?
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION) :
                new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
    }

    /**
     *
     * {@link Build.VERSION_CODES#KITKAT} 未満かどうか。
     *
     * @return true:未満。false:以上。
     */
    private boolean isUseLocationProvidersAllowed() {
        // {@link LocationManager.MODE_CHANGED_ACTION} の定数値は KITKAT(API19) 以上で使用できる値です。
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    public void addListener(IOnStateChangeListener listener) {
        mListeners.add(listener);
    }

    public void close() {
        mContext.unregisterReceiver(mModeChangedReceiver);
    }

    /**
     * 位置情報の設定が有効かどうか。
     *
     * @return true:有効 / false:無効。
     */
    public boolean isEnabled() {
        // Before KitKat the setting counts as on only if the allowed-providers list contains the
        // GPS provider, so network-only location reads as off. From KitKat any of the three
        // non-off modes counts, and a missing setting reads as off.
        if (isUseLocationProvidersAllowed()) {
            // 以前のバージョン
            String locationProviders = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) {
                return false;
            }
            // GPS プロバイダを利用しているか。
            return locationProviders.contains(LocationManager.GPS_PROVIDER);
        } else {
            try {
                int mode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY ||
                    mode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING ||
                    mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
            } catch (Settings.SettingNotFoundException e) {
            }
        }
        return false;
    }

    public void removeListener(IOnStateChangeListener listener) {
        mListeners.remove(listener);
    }
}
