package com.dradania.casiolib.ble.common;

import java.util.Locale;
import java.util.UUID;

/**
 * Constants of the Bluetooth LE link between the phone and the watch.
 */
public final class BleConstants {

    /**
     * Value of a Client Characteristic Configuration descriptor that the phone's GATT server
     * starts with: notifications and indications off.
     */
    public static final byte[] DEFAULT_CCC_VALUE = {0x00, 0x00};

    private BleConstants() {
    }

    /**
     * Alert Level characteristic values of the Bluetooth SIG (0x2A06).
     */
    public enum AlertLevel {
        NO_ALERT((byte) 0x00),
        MILD_ALERT((byte) 0x01),
        HIGH_ALERT((byte) 0x02);

        private final byte mValue;

        AlertLevel(final byte value) {
            mValue = value;
        }

        /**
         * @return the byte written to the Alert Level characteristic
         */
        public byte getValue() {
            return mValue;
        }
    }

    /**
     * Services, characteristics and descriptors that the library uses. Those of the Bluetooth SIG
     * keep their assigned 16-bit numbers on the SIG base UUID. The watch's own ones (CASIO_*,
     * KEY_*, MORE_ALERT*, NAME_OF_APPLICATION) are numbered here on the library's own base UUID
     * {@code xxxxxxxx-6c69-6200-8000-00805f9b34fb}: one number for each, the same on both sides of
     * the link, as no file gives their values.
     */
    public enum GattUuid {
        // Bluetooth SIG.
        GAP_SERVICE(sig(0x1800)),
        DEVICE_NAME(sig(0x2A00)),
        IMMEDIATE_ALERT_SERVICE(sig(0x1802)),
        LINK_LOSS_SERVICE(sig(0x1803)),
        TX_POWER_SERVICE(sig(0x1804)),
        ALERT_LEVEL(sig(0x2A06)),
        TX_POWER_LEVEL(sig(0x2A07)),
        CCC(sig(0x2902)),

        // The watch's services.
        CASIO_WATCH_FEATURES_SERVICE(own(0x0001)),
        CASIO_CURRENT_TIME_SERVICE(own(0x0002)),
        CASIO_ALERT_NOTIFICATION_SERVICE(own(0x0003)),
        CASIO_IMMEDIATE_ALERT_SERVICE(own(0x0004)),
        CASIO_PHONE_ALERT_STATUS_SERVICE(own(0x0005)),
        CASIO_VIRTUAL_SERVER_SERVICE(own(0x0006)),
        MORE_ALERT_NOTIFICATION_SERVICE(own(0x0007)),
        KEY_COMMANDER_SERVICE(own(0x0008)),

        // Characteristics of the watch's services.
        CASIO_ALL_FEATURES(own(0x0101)),
        CASIO_MULTIPLE_ALL_FEATURES(own(0x0102)),
        CASIO_READ_REQUEST_FOR_ALL_FEATURES(own(0x0103)),
        CASIO_DATA_REQUEST_SP(own(0x0104)),
        CASIO_CONVOY(own(0x0105)),
        CASIO_BLE_FEATURES(own(0x0106)),
        CASIO_MODULE_ID(own(0x0107)),
        CASIO_VERSION_INFORMATION(own(0x0108)),
        CASIO_WATCH_CONDITION(own(0x0109)),
        CASIO_DST_WATCH_STATE(own(0x010A)),
        CASIO_NOTIFICATION_MANAGER(own(0x010B)),
        CASIO_SETTING_FOR_ALM(own(0x0110)),
        CASIO_SETTING_FOR_BASIC(own(0x0111)),
        CASIO_SETTING_FOR_BLE(own(0x0112)),
        CASIO_SETTING_FOR_CUSTOM_ALERT(own(0x0113)),
        CASIO_SETTING_FOR_EXERCISE(own(0x0114)),
        CASIO_SETTING_FOR_HEART_RATE_MONITOR(own(0x0115)),
        CASIO_SETTING_FOR_MARKING_NAVI_POINT(own(0x0116)),
        CASIO_SETTING_FOR_MODE_CUSTOMIZE_2(own(0x0117)),
        CASIO_SETTING_FOR_NOTIFICATION_METHOD(own(0x0118)),
        CASIO_SETTING_FOR_PROGRAM_TMR(own(0x0119)),
        CASIO_SETTING_FOR_RUN_MEASUREMENT(own(0x011A)),
        CASIO_SETTING_FOR_RUN_MODE_FACE(own(0x011B)),
        CASIO_SETTING_FOR_SENSOR(own(0x011C)),
        CASIO_SETTING_FOR_STW_TARGET_TIME(own(0x011D)),
        CASIO_SETTING_FOR_TARGET_VALUE(own(0x011E)),
        CASIO_SETTING_FOR_TMR(own(0x011F)),
        CASIO_SETTING_FOR_USER_PROFILE(own(0x0120)),
        MORE_ALERT(own(0x0130)),
        MORE_ALERT_FOR_LONG(own(0x0131)),
        KEY_CONTAINER(own(0x0140)),
        NAME_OF_APPLICATION(own(0x0141)),

        // Added for the remote services of ble.client: SIG characteristics, then the
        // watch's own ones numbered on from 0x0150.
        ALERT_NOTIFICATION_CONTROL_POINT(sig(0x2A44)),
        CURRENT_TIME(sig(0x2A2B)),
        LOCAL_TIME_INFORMATION(sig(0x2A0F)),
        NEW_ALERT(sig(0x2A46)),
        RINGER_CONTROL_POINT(sig(0x2A40)),
        CASIO_ADVERTISE_PARAMETER_MANAGER(own(0x0150)),
        CASIO_APP_INFORMATION(own(0x0151)),
        CASIO_A_NOT_COM_SET_NOT(own(0x0152)),
        CASIO_A_NOT_W_REQ_NOT(own(0x0153)),
        CASIO_CITY_NAME(own(0x0154)),
        CASIO_CONNECTION_CHECK(own(0x0155)),
        CASIO_CONNECTION_PARAMETER_MANAGER(own(0x0156)),
        CASIO_CORRECT_SENSOR(own(0x0157)),
        CASIO_COUNT_DOWN_ALARM_NAME(own(0x0158)),
        CASIO_CURRENT_TIME_MANAGER(own(0x0159)),
        CASIO_DESTINATION_OF_KEY_COMMANDER(own(0x015A)),
        CASIO_DST_FLAG(own(0x015B)),
        CASIO_DST_SETTING(own(0x015C)),
        CASIO_DST_TRANSACTION(own(0x015D)),
        CASIO_KISYU_DATA_INFORMATION(own(0x015E)),
        CASIO_LEAP_SECOND_INFORMATION(own(0x015F)),
        CASIO_LOCATION_AND_RADIO_INFORMATION(own(0x0160)),
        CASIO_LOCATION_INDICATOR(own(0x0161)),
        CASIO_LOCATION_SERVICE_FOR_RUN_MODE(own(0x0162)),
        CASIO_MISSION_LOG(own(0x0163)),
        CASIO_NOTIFICATION(own(0x0164)),
        CASIO_REMINDER_NAME(own(0x0165)),
        CASIO_SERVICE_DISCOVERY_MANAGER(own(0x0166)),
        CASIO_SETTING_FOR_COUNT_DOWN_ALARM(own(0x0167)),
        CASIO_SETTING_FOR_FISH(own(0x0168)),
        CASIO_SETTING_FOR_HAND_SET(own(0x0169)),
        CASIO_SETTING_FOR_MODE_CUSTOMIZE(own(0x016A)),
        CASIO_SETTING_FOR_REMINDER(own(0x016B)),
        CASIO_SETTING_FOR_STW(own(0x016C)),
        CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER(own(0x016D)),
        CASIO_SETTING_FOR_STW_TARGET_LAST_TIME(own(0x016E)),
        CASIO_STW_CONTROL(own(0x016F)),
        CASIO_TIDE_DATA(own(0x0170)),
        CASIO_TIMER_NAME(own(0x0171)),
        CASIO_VIRTUAL_SERVER_FEATURE(own(0x0172)),
        CASIO_WATCH_NAME(own(0x0173));

        private final UUID mUuid;

        GattUuid(final UUID uuid) {
            mUuid = uuid;
        }

        /**
         * @return the UUID that stands for this entry on the link
         */
        public UUID getUuid() {
            return mUuid;
        }

        /**
         * @param uuid UUID of a service, characteristic or descriptor
         * @return the entry of that UUID, or {@code null} for one the library does not use
         */
        public static GattUuid getGattUuidFromUuid(final UUID uuid) {
            for (GattUuid gattUuid : values()) {
                if (gattUuid.mUuid.equals(uuid)) {
                    return gattUuid;
                }
            }
            return null;
        }

        private static UUID sig(final int number) {
            return UUID.fromString(String.format(Locale.US, "%08x-0000-1000-8000-00805f9b34fb", number));
        }

        private static UUID own(final int number) {
            return UUID.fromString(String.format(Locale.US, "%08x-6c69-6200-8000-00805f9b34fb", number));
        }
    }
}
