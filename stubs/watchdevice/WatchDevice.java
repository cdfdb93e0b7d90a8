// Stands in for the watch, a device that can't be had here: a plain one, of a model given by its name, whose GATT services a phone's client (ConnectWatchClient) reaches over Robolectric's Bluetooth shadows.
package watchdevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.VersionInformation;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * The watch's side of one link. It offers the services of its model with their characteristics
 * (each can be read, written and notified), answers a read with the value it holds, keeps each
 * value the phone writes (a later read answers it) and acknowledges the write, and sends
 * notifications.
 * <p>
 * A model that has the all-features characteristics takes every read and write through them: a
 * write of the All Features characteristic is a class byte and the value of that class, which the
 * watch keeps; a write of the read request characteristic is a class byte (and an option), which
 * the watch answers with an All Features notification of the class byte and the value it holds
 * (for a numbered setting, the entry asked for: {@link WatchSettings}). A model without them
 * has the characteristics themselves, each holding the value of its all-features class.
 * <p>
 * The shadowed GATT of the phone hands each read and write to the characteristics offered here
 * and calls {@link #link}'s callback, which passes the answers on to the phone's callback. The
 * answers to reads, the acknowledgements of writes and the watch's own answers go out in order on
 * its own thread: a read's or a write's once the phone's call has returned, the others after the
 * acknowledgement of the write that they answer.
 */
public final class WatchDevice {

    /** All-features classes of the values that the watch holds. */
    static final byte CURRENT_TIME = 9;
    static final byte NOTIFICATION_MANAGER = 0x2E;
    static final byte DST_FLAG = 0x3C;
    static final byte DST_WATCH_STATE = 0x3E;
    static final byte VERSION_INFORMATION = 0x40;
    static final byte BLE_FEATURES = 0x41;
    static final byte MODULE_ID = 0x44;
    static final byte WATCH_CONDITION = 0x46;
    static final byte CONVOY = 0x48;
    static final byte DATA_REQUEST_SP = 0x49;
    static final byte WATCH_NAME = 0x4F;
    static final byte CURRENT_TIME_MANAGER = 0x50;
    static final byte SETTING_FOR_BLE = 0x55;

    /** The Generic Attribute service. */
    private static final UUID GENERIC_ATTRIBUTE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    /** Each service that a model may have: the service, then its characteristics. */
    private static final GattUuid[] ALL_FEATURES_SERVICE = {GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_ALL_FEATURES,
            GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES, GattUuid.CASIO_CONVOY, GattUuid.CASIO_DATA_REQUEST_SP,
            GattUuid.CASIO_SERVICE_DISCOVERY_MANAGER, GattUuid.CASIO_CURRENT_TIME_MANAGER};
    private static final GattUuid[] ALERT_NOTIFICATION = {GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE, GattUuid.NEW_ALERT,
            GattUuid.ALERT_NOTIFICATION_CONTROL_POINT};
    private static final GattUuid[] CURRENT_TIME_SERVICE = {GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.CURRENT_TIME,
            GattUuid.LOCAL_TIME_INFORMATION};
    private static final GattUuid[] CASIO_IMMEDIATE_ALERT = {GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE, GattUuid.ALERT_LEVEL};
    private static final GattUuid[] PHONE_ALERT_STATUS = {GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE, GattUuid.RINGER_CONTROL_POINT};
    private static final GattUuid[] VIRTUAL_SERVER = {GattUuid.CASIO_VIRTUAL_SERVER_SERVICE, GattUuid.CASIO_VIRTUAL_SERVER_FEATURE,
            GattUuid.CASIO_A_NOT_COM_SET_NOT, GattUuid.CASIO_A_NOT_W_REQ_NOT};
    private static final GattUuid[] IMMEDIATE_ALERT = {GattUuid.IMMEDIATE_ALERT_SERVICE, GattUuid.ALERT_LEVEL};
    private static final GattUuid[] LINK_LOSS = {GattUuid.LINK_LOSS_SERVICE, GattUuid.ALERT_LEVEL};
    private static final GattUuid[] MORE_ALERT_NOTIFICATION = {GattUuid.MORE_ALERT_NOTIFICATION_SERVICE, GattUuid.MORE_ALERT,
            GattUuid.MORE_ALERT_FOR_LONG};
    /** The services of a model with the all-features characteristics. */
    private static final GattUuid[][] ALL_FEATURES = {ALL_FEATURES_SERVICE};

    /**
     * The all-features classes of the characteristics that a model without the all-features
     * characteristics reads and writes directly: each holds the value of its class.
     */
    private static final Map<GattUuid, Byte> CLASSES = Map.ofEntries(Map.entry(GattUuid.CURRENT_TIME, CURRENT_TIME),
            Map.entry(GattUuid.CASIO_SETTING_FOR_ALM, (byte) 0x20), Map.entry(GattUuid.CASIO_SETTING_FOR_BASIC, (byte) 0x21),
            Map.entry(GattUuid.CASIO_DST_FLAG, DST_FLAG), Map.entry(GattUuid.CASIO_DST_WATCH_STATE, DST_WATCH_STATE),
            Map.entry(GattUuid.CASIO_VERSION_INFORMATION, VERSION_INFORMATION), Map.entry(GattUuid.CASIO_BLE_FEATURES, BLE_FEATURES),
            Map.entry(GattUuid.CASIO_CONVOY, CONVOY), Map.entry(GattUuid.CASIO_DATA_REQUEST_SP, DATA_REQUEST_SP),
            Map.entry(GattUuid.CASIO_WATCH_NAME, WATCH_NAME), Map.entry(GattUuid.CASIO_APP_INFORMATION, (byte) 0x51),
            Map.entry(GattUuid.CASIO_SETTING_FOR_BLE, SETTING_FOR_BLE));

    /**
     * The models the stand-in can be: name, its services beside GAP, Generic Attribute and Tx
     * Power, its BLE features and its module ID.
     */
    private static final Object[][] MODELS = {
            {"GB-6900A", new GattUuid[][] {ALERT_NOTIFICATION, CURRENT_TIME_SERVICE, CASIO_IMMEDIATE_ALERT, PHONE_ALERT_STATUS,
                    VIRTUAL_SERVER, IMMEDIATE_ALERT, LINK_LOSS}, null, null},
            {"GB-6900B", new GattUuid[][] {ALERT_NOTIFICATION, CURRENT_TIME_SERVICE, CASIO_IMMEDIATE_ALERT, PHONE_ALERT_STATUS,
                    VIRTUAL_SERVER, IMMEDIATE_ALERT, LINK_LOSS, MORE_ALERT_NOTIFICATION, {GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    GattUuid.CASIO_SETTING_FOR_BLE, GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, GattUuid.CASIO_DST_FLAG}}, null, null},
            {"STB-1000", new GattUuid[][] {ALERT_NOTIFICATION, CURRENT_TIME_SERVICE, CASIO_IMMEDIATE_ALERT, PHONE_ALERT_STATUS,
                    VIRTUAL_SERVER, IMMEDIATE_ALERT, LINK_LOSS, MORE_ALERT_NOTIFICATION, {GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    GattUuid.CASIO_SETTING_FOR_BLE, GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER, GattUuid.CASIO_DST_FLAG}}, null, null},
            {"EQB-500", new GattUuid[][] {CURRENT_TIME_SERVICE, CASIO_IMMEDIATE_ALERT, VIRTUAL_SERVER, IMMEDIATE_ALERT, LINK_LOSS,
                    {GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_SETTING_FOR_BLE, GattUuid.CASIO_BLE_FEATURES,
                    GattUuid.CASIO_SETTING_FOR_BASIC}}, new byte[] {1, 0, 0, 0, 0}, null},
            {"EQB-510", new GattUuid[][] {CURRENT_TIME_SERVICE, CASIO_IMMEDIATE_ALERT, VIRTUAL_SERVER, IMMEDIATE_ALERT, LINK_LOSS,
                    {GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_SETTING_FOR_BLE, GattUuid.CASIO_DST_WATCH_STATE,
                    GattUuid.CASIO_VERSION_INFORMATION}}, null, null},
            {"ECB-500", new GattUuid[][] {CURRENT_TIME_SERVICE, CASIO_IMMEDIATE_ALERT, VIRTUAL_SERVER, IMMEDIATE_ALERT, LINK_LOSS,
                    {GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_SETTING_FOR_BLE, GattUuid.CASIO_SETTING_FOR_ALM,
                    GattUuid.CASIO_DST_WATCH_STATE, GattUuid.CASIO_VERSION_INFORMATION}}, null, "5427"},
            {"SHB-100", new GattUuid[][] {CURRENT_TIME_SERVICE, CASIO_IMMEDIATE_ALERT, {GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    GattUuid.CASIO_WATCH_NAME, GattUuid.CASIO_BLE_FEATURES, GattUuid.CASIO_APP_INFORMATION,
                    GattUuid.CASIO_SETTING_FOR_BLE, GattUuid.CASIO_DST_WATCH_STATE, GattUuid.CASIO_VERSION_INFORMATION,
                    GattUuid.CASIO_CONVOY, GattUuid.CASIO_DATA_REQUEST_SP}}, new byte[] {1, 0, 0, 0, 0}, null},
            {"MRG-B1000", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "5526"},
            {"GBD-H1000", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "3475"},
            {"MRG-B2000", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "5623"},
            {"ECB-10", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "5618"},
            {"GBD-100", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "3481"},
            {"EQB-501", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "5519"},
            {"GPW-2000", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "5501"},
            {"MODID TEST 5501", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "5501"},
            {"GBA-800", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "5554"},
            {"GPR-B1000", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "3452"},
            {"GMW-B5000", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "3459"},
            {"GMC-B100", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "5594"},
            {"GWR-B1000", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "5588"},
            {"OCW-S5000", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "5603"},
            {"EQB-1000", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "5604"},
            {"PRT-B70", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "5602"},
            {"GST-B400", ALL_FEATURES, new byte[] {1, 0, 0, 0, 0}, "5657"},
    };

    /** The time (ms) that the watch takes to restart. */
    private static final long RESTART_TIME = 1000;
    /** The time (ms) that the answer to a read or write takes over the air: one connection interval. */
    private static final long ANSWER_TIME = 30;

    private final String mModel;
    private final Map<GattUuid, BluetoothGattService> mServices = new LinkedHashMap<>();
    private final Map<GattUuid, List<byte[]>> mWritten = new LinkedHashMap<>();
    private final Map<Byte, byte[]> mValues = new LinkedHashMap<>();
    private final Map<Byte, byte[]> mRecords = new LinkedHashMap<>();
    private final WatchSettings mSettings;
    private final ExecutorService mAnswers = Executors.newSingleThreadExecutor();
    private final LogSender mLogSender = new LogSender(this);
    private final QW3475LogSender mQW3475LogSender = new QW3475LogSender(this);
    private final AirDataReceiver mAirData = new AirDataReceiver(this);
    private final ServerClient mServerClient = new ServerClient(this);
    /** The transfers over Data Request SP and Convoy; the first that takes a write answers it. */
    private final List<Transfer> mTransfers = List.of(new RecordSender(this), mQW3475LogSender, mLogSender,
            new DataTaker(this), new MemoryTaker(this), new ConvoyTaker(this), mAirData);
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mPhone;
    private volatile boolean mRestarted;
    private volatile boolean mFindingPhone;

    /**
     * A watch of the given model ("GBD-H1000"), with the services of that model and valid values.
     */
    public WatchDevice(String aModel) {
        mModel = aModel;
        Object[] model = Arrays.stream(MODELS).filter(entry -> entry[0].equals(aModel)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no such model: " + aModel));
        mSettings = new WatchSettings(aModel, mValues);
        offer(GattUuid.GAP_SERVICE, GattUuid.DEVICE_NAME);
        offer(GattUuid.TX_POWER_SERVICE, GattUuid.TX_POWER_LEVEL);
        find(GattUuid.DEVICE_NAME).setValue(getName().getBytes(StandardCharsets.UTF_8));
        find(GattUuid.TX_POWER_LEVEL).setValue(new byte[] {0});
        for (GattUuid[] service : (GattUuid[][]) model[1]) {
            offer(service[0], Arrays.copyOfRange(service, 1, service.length));
        }
        mValues.put(WATCH_NAME, aModel.getBytes(StandardCharsets.UTF_8));
        if (model[2] != null) {
            mValues.put(BLE_FEATURES, (byte[]) model[2]);
        }
        if (model[3] != null) {
            mValues.put(MODULE_ID, ((String) model[3]).getBytes(StandardCharsets.US_ASCII));
        }
        mValues.put(VERSION_INFORMATION, new byte[] {1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0});
        // Battery, temperature, no flash area, needs ephemeris data, MTU 23, log data status.
        mValues.put(WATCH_CONDITION, new byte[] {0x20, 0x20, 0, 8, 23, 0, 0});
        // Notifications: start, on, no languages, at most 2 bytes of app name, 5 of title, 10 of message.
        mValues.put(NOTIFICATION_MANAGER, new byte[] {0, 1, 0, 0, 0, 0, 2, 0, 5, 0, 10, 0});
        // The watch asks for its time to be set (command 0).
        mValues.put(CURRENT_TIME_MANAGER, new byte[] {0});
        mValues.put(SETTING_FOR_BLE, new byte[16]);
        // Entry 0: London home time (city 2, zone 0, DST difference 4, rule 1, auto DST),
        // New York (city 3) world time 1; on module 5427 each city by its name.
        mValues.put(DST_WATCH_STATE, "5427".equals(model[3])
                ? new byte[] {0, 2, 'L', 'O', 'N', 'D', 'O', 'N', 0, 0, 0, 'N', 'E', 'W', ' ', 'Y', 'O', 'R', 'K'}
                : new byte[] {0, 2, 2, 0, 0, 4, 1, 0, 3, 0, -20, 4, 2});
        // The DST flag: the city code of the home time, its zone, then one summer time bit a city.
        mValues.put(DST_FLAG, new byte[] {'L', 'O', 'N', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // Each of the model's own characteristics holds the value of its class.
        new LinkedHashMap<>(mValues).forEach(this::putValue);
    }

    /**
     * @return the name that the watch advertises ("CASIO " and its model)
     */
    public String getName() {
        return "CASIO " + mModel;
    }

    /**
     * @return what the watch advertises: its flags, then, while it looks for the phone, the
     *         Immediate Alert service, then its name
     */
    public byte[] getScanRecord() {
        byte[] name = getName().getBytes(StandardCharsets.US_ASCII);
        byte[] findMe = mFindingPhone ? new byte[] {3, 3, 2, 0x18} : new byte[0];
        byte[] record = new byte[3 + findMe.length + 2 + name.length];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        System.arraycopy(findMe, 0, record, 3, findMe.length);
        record[3 + findMe.length] = (byte) (1 + name.length);
        record[4 + findMe.length] = 9;
        System.arraycopy(name, 0, record, 5 + findMe.length, name.length);
        return record;
    }

    /**
     * The watch's user asks it to find the phone: it advertises so, and once the phone listens to
     * its alert level, asks the phone to ring.
     */
    public void findPhone() {
        mFindingPhone = true;
    }

    private void offer(GattUuid aService, GattUuid... aCharacteristics) {
        BluetoothGattService service = new BluetoothGattService(aService.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (GattUuid uuid : aCharacteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid.getUuid(),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(new byte[0]);
            characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuid.CCC.getUuid(),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        mServices.put(aService, service);
    }

    /**
     * @return the services offered, for the phone's service discovery: the Generic Attribute
     *         service that every GATT server has, then the model's
     */
    public List<BluetoothGattService> getServices() {
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(new BluetoothGattService(GENERIC_ATTRIBUTE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        services.addAll(mServices.values());
        return services;
    }

    /**
     * Joins the watch to the phone's GATT.
     *
     * @param aGatt  the phone's GATT to this watch
     * @param aPhone the phone's callback
     * @return the callback that the shadowed GATT is to call in the phone's place
     */
    public BluetoothGattCallback link(BluetoothGatt aGatt, BluetoothGattCallback aPhone) {
        mGatt = aGatt;
        mPhone = aPhone;
        // What the phone listens to ends with the link on which it said so.
        mServices.values().forEach(service -> service.getCharacteristics().forEach(characteristic ->
                characteristic.getDescriptor(GattUuid.CCC.getUuid()).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)));
        if (mRestarted) {
            // Back from its restart, the watch takes the phone's connection by itself, the
            // newest once it is up (the phone may connect again in a row), and only that one.
            mAnswers.execute(() -> {
                pause(RESTART_TIME);
                if (mGatt == aGatt && mRestarted) {
                    mRestarted = false;
                    acceptConnection();
                }
            });
        }
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                mPhone.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                mPhone.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                answer(() -> mPhone.onCharacteristicRead(gatt, characteristic, value, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                GattUuid uuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
                byte[] value = characteristic.getValue().clone();
                synchronized (mWritten) {
                    mWritten.computeIfAbsent(uuid, key -> new ArrayList<>()).add(value);
                }
                if (CLASSES.containsKey(uuid)) {
                    // The watch holds the value of its own characteristic as it takes the write.
                    putValue(CLASSES.get(uuid), value);
                }
                answer(() -> mPhone.onCharacteristicWrite(gatt, characteristic, status));
                mAnswers.execute(() -> onWritten(uuid, value));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                answer(() -> mPhone.onDescriptorWrite(gatt, descriptor, status));
                UUID uuid = descriptor.getCharacteristic().getUuid();
                if ((uuid.equals(GattUuid.CASIO_A_NOT_W_REQ_NOT.getUuid()) || uuid.equals(GattUuid.CASIO_A_NOT_COM_SET_NOT.getUuid()))
                        && isNotifying(GattUuid.CASIO_A_NOT_W_REQ_NOT) && isNotifying(GattUuid.CASIO_A_NOT_COM_SET_NOT)) {
                    // The phone now listens to both kinds of the watch's requests: the watch asks
                    // for a write of the current time (service 2, request 1); one that holds its
                    // Version Information asks first for the Virtual Server Feature (service 7).
                    mAnswers.execute(() -> sendNotification(GattUuid.CASIO_A_NOT_W_REQ_NOT,
                            offers(GattUuid.CASIO_VERSION_INFORMATION) ? new byte[] {7, 1} : new byte[] {2, 1}));
                }
                if (mFindingPhone && uuid.equals(GattUuid.ALERT_LEVEL.getUuid()) && isNotifying(GattUuid.ALERT_LEVEL)) {
                    // The phone listens to the alert level: the watch asks it to ring (high alert).
                    mAnswers.execute(() -> sendNotification(GattUuid.ALERT_LEVEL, new byte[] {2}));
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                answer(() -> mPhone.onReadRemoteRssi(gatt, rssi, status));
            }
        };
    }

    /**
     * Hands the answer to a read or the acknowledgement of a write of the phone to the phone as a
     * watch does: over the air, on the watch's own thread, once the phone's call has returned, in
     * order with the other answers.
     */
    private void answer(Runnable aAnswer) {
        mAnswers.execute(() -> {
            pause(ANSWER_TIME);
            aAnswer.run();
        });
    }

    /**
     * Waits as the watch does for something to happen over the air, on the thread that calls it.
     */
    static void pause(long aMillis) {
        try {
            Thread.sleep(aMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * What the watch does with a value that the phone wrote, on the watch's own thread.
     */
    private void onWritten(GattUuid aCharacteristic, byte[] aValue) {
        Byte held = CLASSES.get(aCharacteristic);
        if (held != null) {
            offerTransfers(held, aValue);
            GattUuid keyCommander = GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER;
            if (aCharacteristic == GattUuid.CURRENT_TIME && isNotifying(keyCommander)) {
                // The time is set: the watch tells the phone the destination of its key commander.
                sendNotification(keyCommander, find(keyCommander).getValue());
            }
            if (aCharacteristic == GattUuid.CASIO_VERSION_INFORMATION && isNotifying(GattUuid.CASIO_A_NOT_W_REQ_NOT)) {
                // The phone has checked the watch's versions: the watch asks for the time.
                sendNotification(GattUuid.CASIO_A_NOT_W_REQ_NOT, new byte[] {2, 1});
            }
        } else if (aCharacteristic == GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES) {
            byte[] value = mSettings.isNumbered(aValue[0]) ? mSettings.read(aValue) : getValue(aValue[0]);
            byte[] answer = new byte[1 + value.length];
            answer[0] = aValue[0];
            System.arraycopy(value, 0, answer, 1, value.length);
            sendNotification(GattUuid.CASIO_ALL_FEATURES, answer);
        } else if (aCharacteristic == GattUuid.CASIO_ALL_FEATURES) {
            putValue(aValue[0], Arrays.copyOfRange(aValue, 1, aValue.length));
            mSettings.write(aValue);
            offerTransfers(aValue[0], Arrays.copyOfRange(aValue, 1, aValue.length));
            if (aValue[0] == VERSION_INFORMATION) {
                mAirData.onVersionInformation();
            }
            if (aValue[0] == CURRENT_TIME) {
                // The time is set: the watch tells the phone that its service discovery may end.
                sendNotification(GattUuid.CASIO_SERVICE_DISCOVERY_MANAGER, new byte[] {1});
            }
            if (aValue[0] == CURRENT_TIME_MANAGER && aValue[1] == 3) {
                // The phone is ready to set the time that the watch asked for: the watch lets it (command 2).
                sendNotification(GattUuid.CASIO_CURRENT_TIME_MANAGER, new byte[] {2});
            }
        }
    }

    /**
     * Offers a Data Request SP or Convoy write to the transfers, the first that takes it answers.
     */
    private void offerTransfers(byte aClass, byte[] aData) {
        for (Transfer transfer : mTransfers) {
            if ((aClass == DATA_REQUEST_SP && transfer.onDataRequest(aData)) || (aClass == CONVOY && transfer.onConvoy(aData))) {
                break;
            }
        }
    }

    /**
     * @return whether the watch has the characteristic and the phone enabled its notifications
     *         or indications
     */
    private boolean isNotifying(GattUuid aCharacteristic) {
        for (BluetoothGattService service : mServices.values()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(aCharacteristic.getUuid());
            byte[] ccc = characteristic == null ? null : characteristic.getDescriptor(GattUuid.CCC.getUuid()).getValue();
            if (Arrays.equals(ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || Arrays.equals(ccc, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the watch offers the characteristic itself
     */
    private boolean offers(GattUuid aCharacteristic) {
        return mServices.values().stream().anyMatch(service -> service.getCharacteristic(aCharacteristic.getUuid()) != null);
    }

    /**
     * Gives the watch the data of a category that it sends when the phone asks for it (altitude
     * records, category 0x19, for example).
     */
    public void putRecords(byte aCategory, byte[] aData) {
        synchronized (mRecords) {
            mRecords.put(aCategory, aData.clone());
        }
    }

    /**
     * Sets the kind of connection that the watch starts from now on (BLE Features byte 0 of a
     * model that has them), as its user does by the connection they start: 1 by default; 9, 10,
     * 13 and 14 are those after which the phone exchanges data with the watch.
     */
    public void setKindOfConnection(int aKind) {
        byte[] features = getValue(BLE_FEATURES);
        features[0] = (byte) aKind;
        putValue(BLE_FEATURES, features);
    }

    /**
     * Gives the watch a log that it keeps in its log memory: its start time and its records, all
     * of one length.
     */
    public void putLog(Calendar aStart, byte[]... aRecords) {
        mLogSender.putLog(aStart, aRecords);
    }

    /**
     * Gives the watch an activity log that it keeps in its activity and GPS log memory (a
     * GBD-H1000's): its start time, its records, its laps and its GPS records (none: no GPS).
     */
    public void putActivityLog(Calendar aStart, byte[][] aRecords, byte[][] aLaps, byte[][] aGpsRecords) {
        mQW3475LogSender.putLog(aStart, aRecords, aLaps, aGpsRecords);
    }

    /**
     * Makes every block of the log memory that the watch sends from now on carry a wrong CRC, as
     * over a faulty link.
     */
    public void corruptBlocks() {
        mLogSender.corruptBlocks();
        mQW3475LogSender.corruptBlocks();
    }

    /**
     * @return the data of a category that the watch holds (empty if none), the phone's writes among them
     */
    public byte[] getRecords(byte aCategory) {
        synchronized (mRecords) {
            return mRecords.getOrDefault(aCategory, new byte[0]).clone();
        }
    }

    /**
     * @return the value that the watch holds for an all-features class (empty if none)
     */
    public byte[] getValue(byte aClass) {
        synchronized (mValues) {
            return mValues.getOrDefault(aClass, new byte[0]).clone();
        }
    }

    /**
     * @return the air data of a Data Request SP category that the watch took in full (null if none)
     */
    public byte[] getAirData(byte aCategory) {
        return mAirData.getReceived(aCategory);
    }

    /**
     * Takes a value that the phone's GATT server indicated or notified to the watch, a client of
     * that server on the same link, as the radio hands it on; the watch takes it on its own thread.
     *
     * @param aServer writes a value to a characteristic of the phone's server, as the radio delivers it
     */
    public void onServerSent(BluetoothGattCharacteristic aCharacteristic, byte[] aValue,
            BiConsumer<BluetoothGattCharacteristic, byte[]> aServer) {
        byte[] value = aValue.clone();
        mAnswers.execute(() -> mServerClient.onSent(aCharacteristic, value, aServer));
    }

    /**
     * Sets the value that the watch holds for an all-features class, and as the value of its own
     * characteristic where it has one. A one-byte Version Information is the DST version alone:
     * the watch keeps its other versions.
     */
    void putValue(byte aClass, byte[] aValue) {
        synchronized (mValues) {
            byte[] value = aValue.clone();
            if (aClass == VERSION_INFORMATION && aValue.length == 1) {
                value = mValues.get(VERSION_INFORMATION).clone();
                VersionInformation.DST_VERSION.setVersion(value, aValue[0] & 0xFF);
            }
            mValues.put(aClass, value);
            for (Map.Entry<GattUuid, Byte> held : CLASSES.entrySet()) {
                if (held.getValue() == aClass && offers(held.getKey())) {
                    find(held.getKey()).setValue(value.clone());
                }
            }
        }
    }

    /**
     * Restarts the watch: it drops the link, and takes the phone's next connections by itself.
     */
    void restart() {
        mRestarted = true;
        mPhone.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Tells the phone that the link is up, as the watch does once it accepts the connection.
     */
    public void acceptConnection() {
        mPhone.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Sends a notification of a characteristic's new value to the phone.
     */
    public void sendNotification(GattUuid aCharacteristic, byte[] aValue) {
        BluetoothGattCharacteristic characteristic = find(aCharacteristic);
        characteristic.setValue(aValue.clone());
        mPhone.onCharacteristicChanged(mGatt, characteristic, aValue.clone());
    }

    /**
     * @return the values the phone wrote to a characteristic, oldest first
     */
    public List<byte[]> getWritten(GattUuid aCharacteristic) {
        synchronized (mWritten) {
            return new ArrayList<>(mWritten.getOrDefault(aCharacteristic, new ArrayList<>()));
        }
    }

    private BluetoothGattCharacteristic find(GattUuid aCharacteristic) {
        for (BluetoothGattService service : mServices.values()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(aCharacteristic.getUuid());
            if (characteristic != null) {
                return characteristic;
            }
        }
        throw new IllegalArgumentException("the watch offers no " + aCharacteristic);
    }
}
