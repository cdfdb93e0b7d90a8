/*
 * Serves a GATT service that a connected watch writes button presses to, and turns each press into
 * media-key broadcasts or a music-stream volume step on the phone. requestRegisterService builds
 * the service with a write-only key container characteristic and a readable application-name
 * characteristic with a CCC descriptor. It also registers the music receiver that button handling
 * uses and that close unregisters, so registration must come first. A key container write decodes
 * a category and a button, looks up the button's function for every connected watch, and runs it.
 */
package com.dradania.casiolib.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo.Button;
import com.dradania.casiolib.application.WatchInfo.ButtonFunction;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.receiver.MusicReceiver;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

/**
 * The service class to execute the button operation of the music player.
 */
public class KeyCommanderService extends GattServiceBase {
    /** The mask value of a category(param[0]) in Key Profiles of Key Container. */
    public static final int KEY_PROFILES_CATEGORIES_MASK = 0x03;

    private final Handler mServiceHandler;
    private final GattClientService mGattClientService;
    /**
     * Resolved once, using the client service as the Context; compared with the stored app-control
     * name to decide whether GBA-400 watches get button actions.
     */
    private final String mMusicNameOfApplication;

    /** The instance of {@link MusicReceiver}. */
    private MusicReceiver mMusicReceiver = null;

    /**
     * Byte 0 of a key container write holds the profile category; byte 1 holds the button.
     */
    private static final int OFFSET_KEY_PROFILES = 0;
    private static final int OFFSET_KEY_ENUMERATION = 1;

    /**
     * Keeps the low four bits of byte 1 as the button value, e.g. 0x23 & 0x0f = 3.
     */
    private static final int KEY_BUTTON_MASK = 0x0f;

    /**
     * Static, so it is shared by every instance; reset to the default by requestRegisterService
     * and replaced by descriptor writes.
     */
    private static byte[] sNameOfApplicationCccDescVal = {0, 0};

    /** The enumeration of volume action. */
    private enum VolumeEvent {
        /** Increase the volume. */
        PLUS,   //
        /** Lower the volume. */
        MINUS;  //
    }

    /**
     * Constructor.
     * 
     * @param aGattServer {@link BluetoothGattServer}
     * @param aServerService {@link GattServerService}
     * @param aServiceHandler the handler for this service.
     */
    public KeyCommanderService(final BluetoothGattServer aGattServer, final GattServerService aServerService,
            final Handler aServiceHandler) {
        super(aGattServer);
        mGattClientService = aServerService.getGattClientService();
        mServiceHandler = aServiceHandler;
        mMusicNameOfApplication = mGattClientService.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId);
    }

    /* (non-Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#close()
     */
    @Override
    protected void close() {
        unregisterMusicReceiver();
    }

    /* (non-Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#onCharacteristicReadRequest(com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid, android.bluetooth.BluetoothDevice, int)
     */
    @Override
    public boolean onCharacteristicReadRequest(final GattUuid aServiceUuid, final GattUuid aCharaUuid,
            final BluetoothDevice aDevice, final int aRequestId) {
        byte[] ret = null;

        // Only the application-name characteristic of this service is answered here; returning
        // false reports the request as not handled by this service.
        if (aServiceUuid == GattUuid.KEY_COMMANDER_SERVICE) {
            if (aCharaUuid == GattUuid.NAME_OF_APPLICATION) {
                // Rebuilt from preferences on every read, so a read sees the current name rather
                // than the value set at registration.
                ret = createNameOfApplicationValue();

                mGattClientService.onReadNameOfApplication();
            }
        }

        if (ret == null) {
            return false;
        }

        // Offset 0 sends the whole value in one response.
        sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, 0, ret);
        return true;
    }

    /* (non-Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#onCharacteristicWriteRequest(com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid, android.bluetooth.BluetoothDevice, int, boolean, int, byte[])
     */
    @Override
    public boolean onCharacteristicWriteRequest(final GattUuid aServiceUuid, final GattUuid aCharaUuid,
            final BluetoothDevice aDevice, final int aRequestId, final boolean aPrepareWrite, final int aOffset,
            final byte[] aValue) {
        if (aServiceUuid == GattUuid.KEY_COMMANDER_SERVICE) {
            if (aCharaUuid == GattUuid.KEY_CONTAINER) {
                // Both the log and the decoding below index bytes 0 and 1, so a write must carry
                // at least two bytes.
                Log.d(Tag.BLUETOOTH, "receive onCharacteristicWriteRequest - value[0] =" + aValue[0] + ", value[1] =" + aValue[1]);

                // Only category 0 is a button press, e.g. 0x05 & 0x03 = 1 is ignored, while 0x04 &
                // 0x03 = 0 is handled.
                final int categories = aValue[OFFSET_KEY_PROFILES] & KEY_PROFILES_CATEGORIES_MASK;

                if (categories == 0) {
                    // A value that maps to no button yields null and the write does nothing.
                    final Button button = Button.getButtonFromKeyCommanderServiceButtonValue(aValue[OFFSET_KEY_ENUMERATION] & KEY_BUTTON_MASK);
                    if (button != null) {
                        for (ConnectWatchClient clientData : mGattClientService.getConnectWatchClientList()) {
                            final String nameOfApplication = CasioLibPrefs.getAppControlName(mGattClientService);
                            // Watches of any other type always act; a GBA-400 acts only when the
                            // app-control name equals this app's music name.
                            if ((clientData.getDeviceType() != DeviceType.GMIX_GBA_400)
                                    || (mMusicNameOfApplication.equals(nameOfApplication))) {
                                // Each watch's own mapping is applied to the same button, so with
                                // two watches connected one press can run two functions.
                                execButtonFunction(mGattClientService.getWatchInfo(clientData.getDevice())
                                        .getButtonFunction(button));
                            }
                        }
                    }
                }

                // The characteristic is write-without-response, so a response is sent only for
                // prepared writes, echoing the value at its offset.
                if (aPrepareWrite) {
                    sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, aOffset, aValue);
                }

                // Reports the request as handled even when the category was non-zero or no button
                // matched.
                return true;
            }
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#onDescriptorReadRequest(com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid, android.bluetooth.BluetoothDevice, int)
     */
    @Override
    public boolean onDescriptorReadRequest(final GattUuid aServiceUuid, final GattUuid aCharaUuid,
            final GattUuid aDescUuid, final BluetoothDevice aDevice, final int aRequestId) {
        // Only the CCC descriptor under the application-name characteristic is served, from the
        // shared static value.
        byte[] ret =
                ((aServiceUuid == GattUuid.KEY_COMMANDER_SERVICE) && (aCharaUuid == GattUuid.NAME_OF_APPLICATION)
                        && (aDescUuid == GattUuid.CCC) ? sNameOfApplicationCccDescVal : null);

        if (ret == null) {
            return false;
        }

        sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, 0, ret);
        return true;
    }

    /* (non-Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#onDescriptorWriteRequest(com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid, android.bluetooth.BluetoothDevice, int, boolean, int, byte[])
     */
    @Override
    public boolean onDescriptorWriteRequest(final GattUuid aServiceUuid, final GattUuid aCharaUuid,
            final GattUuid aDescUuid, final BluetoothDevice aDevice, final int aRequestId,
            final boolean aPrepareWrite, final int aOffset, final byte[] aValue) {
        if ((aServiceUuid == GattUuid.KEY_COMMANDER_SERVICE) && (aCharaUuid == GattUuid.NAME_OF_APPLICATION)
                && (aDescUuid == GattUuid.CCC)) {
            // Replaces the shared CCC value that later descriptor reads return.
            sNameOfApplicationCccDescVal = CasioLibUtil.getSubByteArray(aOffset, aValue);

            if (aPrepareWrite) {
                sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, aOffset, aValue);
            }

            return true;
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#requestRegisterService()
     */
    @Override
    public void requestRegisterService() {
        final BluetoothGattService service =
                new BluetoothGattService(GattUuid.KEY_COMMANDER_SERVICE.getUuid(),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);

        final BluetoothGattCharacteristic containerChara =
                new BluetoothGattCharacteristic(GattUuid.KEY_CONTAINER.getUuid(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Starts empty; incoming values are handled in onCharacteristicWriteRequest rather than
        // stored here.
        containerChara.setValue(new byte[0]);

        final BluetoothGattCharacteristic nameOfApplicationChara =
                new BluetoothGattCharacteristic(GattUuid.NAME_OF_APPLICATION.getUuid(),
                        BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ);
        // Sets an initial value at registration; reads themselves are answered by
        // onCharacteristicReadRequest with a fresh value.
        nameOfApplicationChara.setValue(createNameOfApplicationValue());

        final BluetoothGattDescriptor cccDesc =
                new BluetoothGattDescriptor(GattUuid.CCC.getUuid(), BluetoothGattDescriptor.PERMISSION_READ
                        | BluetoothGattDescriptor.PERMISSION_WRITE);
        // Resets the shared CCC value to the default on each registration, dropping any earlier
        // subscription state.
        cccDesc.setValue(sNameOfApplicationCccDescVal = BleConstants.DEFAULT_CCC_VALUE);

        nameOfApplicationChara.addDescriptor(cccDesc);

        service.addCharacteristic(containerChara);
        service.addCharacteristic(nameOfApplicationChara);
        addService(service);

        // The receiver is registered on every call; close is its matching unregistration.
        registerMusicReceiver();
    }

    /**
     * Change the volume of music player.<br>
     * Raise or reduce the volume in accordance with {@link VolumeEvent}.
     * 
     * @param aVolumeEvent the volume event.
     */
    private void changeVolume(final VolumeEvent aVolumeEvent) {
        final AudioManager audioManager =
                (AudioManager) mGattClientService.getSystemService(Context.AUDIO_SERVICE);

        // Moves one step from the current level, e.g. 7 with MINUS gives 6.
        final int index =
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        + (aVolumeEvent == VolumeEvent.PLUS ? 1 : -1);

        final int volume;

        // Clamps to the valid range: at 0, MINUS gives -1 which becomes 0; at the maximum, PLUS
        // gives max+1 which becomes max.
        if (index < 0) {
            volume = 0;
        } else {
            final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (index > maxVolume) {
                volume = maxVolume;
            } else {
                volume = index;
            }
        }

        // Flags 0 change the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Creates the NameOfApplication value.
     *
     * @return The NameOfApplication value.
     */
    private byte[] createNameOfApplicationValue() {
        final String value = CasioLibPrefs.getNameOfApplication(mGattClientService);

        Log.d(Tag.BLUETOOTH, "createNameOfApplicationValue() value=" + value);
        // The preference string is converted to the byte value served to the watch.
        return CasioLibUtil.getBytes(value);
    }

    /**
     * Executes button function.
     * 
     * @param aButtonFunction button function.
     */
    private void execButtonFunction(final ButtonFunction aButtonFunction) {
        Log.d(Tag.OTHER, "execButtonFunction =" + aButtonFunction);

        final int keyCode;
        // Media keys are sent as a down event followed by an up event so receivers see a complete
        // press, then return without re-notifying the track.
        switch (aButtonFunction) {
        case PLAY_PAUSE:
            keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            sendMusicIntent(KeyEvent.ACTION_DOWN, keyCode);
            sendMusicIntent(KeyEvent.ACTION_UP, keyCode);
            return;
        case NEXT:
            keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
            sendMusicIntent(KeyEvent.ACTION_DOWN, keyCode);
            sendMusicIntent(KeyEvent.ACTION_UP, keyCode);
            return;
        case BACK:
            keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            sendMusicIntent(KeyEvent.ACTION_DOWN, keyCode);
            sendMusicIntent(KeyEvent.ACTION_UP, keyCode);
            return;
        case VOLUME_PLUS:
            VolumeEvent event = VolumeEvent.PLUS;
            changeVolume(event);

            // After a volume step the last received track information is sent again.
            mMusicReceiver.notifyLastReceivedTrack();

            break;
        case VOLUME_MINUS:
            event = VolumeEvent.MINUS;
            changeVolume(event);

            mMusicReceiver.notifyLastReceivedTrack();

            break;
        // The options display function has no action on the phone.
        case OPTIONS_DISPLAY:
            // NOP
            break;
        default:
            // Every function not listed above just re-notifies the last received track.
            mMusicReceiver.notifyLastReceivedTrack();
            break;
        }

    }

    /**
     * Registers the Music Receiver.
     */
    private void registerMusicReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        // Play-state and metadata change broadcasts from the music player feed the receiver.
        intentFilter.addAction("com.android.music.playstatechanged");
        intentFilter.addAction("com.android.music.metachanged");

        mMusicReceiver = new MusicReceiver(mGattClientService);
        mGattClientService.registerReceiver(mMusicReceiver, intentFilter);
    }

    private void sendMusicIntent(final int aAction, final int aKeyCode) {
        // Carries whichever action is passed, down or up, despite the variable name.
        final KeyEvent downEvent = new KeyEvent(aAction, aKeyCode);
        final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
        // Sent as an ordered broadcast with no required permission, so media-button receivers
        // handle it in priority order.
        mGattClientService.sendOrderedBroadcast(intent, null);
    }

    /**
     * Unregisters the Music Receiver.
     */
    private void unregisterMusicReceiver() {
        // Android throws IllegalArgumentException for a receiver that is not registered, so this
        // needs registerMusicReceiver to have run first.
        mGattClientService.unregisterReceiver(mMusicReceiver);
    }
}
