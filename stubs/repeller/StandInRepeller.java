/*
 * Fakes a Bluetooth LE peripheral on Robolectric's shadows. The constructor names a remote device,
 * builds a scan result whose record holds only a complete local name, fills six default timer
 * entries and, when accepting, installs a connection interceptor; setInRange then adds or removes
 * that scan result and posts it to scans already running. On connection, accept wraps the app's
 * GATT callback in Relay and exposes one primary service with four read/write characteristics.
 * Relay serves reads from the public fields through answer and feeds writes to apply before
 * posting, so the app's four relayed callbacks run only once the test idles the main looper.
 */
package repeller;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * A stand-in for the DP11R repeller, which these machines lack. It is no rebuild of the device:
 * on Robolectric's Bluetooth shadows it advertises as DP11R, accepts a connection, offers the
 * repeller's service and answers the app's reads from its own state, to which it applies the
 * app's writes. Every callback reaches the app later, on the main looper, as a real stack does.
 */
public class StandInRepeller {

    private static final String NAME = "DP11R";
    private static final String SERVICE = "00002823-0000-1000-8000-00805f9b34fb";
    private static final String STATUS = "00002a51-0000-1000-8000-00805f9b34fb";
    private static final String TIMERS = "00002a53-0000-1000-8000-00805f9b34fb";
    private static final String TIME_SYNC = "00002a54-0000-1000-8000-00805f9b34fb";
    private static final String CODE = "00002a57-0000-1000-8000-00805f9b34fb";
    public static final int SILENT = 0x02;
    public static final int WORKING = 0x08;

    // Status: battery 0-3, mode 0-1, level 1-3, cycle, flags.
    public int battery = 1;
    public int mode = 0;
    public int level = 2;
    public int cycle = 10;
    public int flags = WORKING;
    /** Six timers of {level << 6 | hour, minute, days | 0x80 when on}. */
    public final byte[] timers = new byte[18];
    /** The last time written: {hour, minute, weekday bit}. */
    public byte[] time = new byte[3];
    public String code = "1234";

    private final BluetoothDevice mDevice;
    private final ScanResult mAdvertisement;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;

    /** A repeller at this address; one that accepts no connection when accepting is false. */
    public StandInRepeller(String address, boolean accepting) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = adapter.getRemoteDevice(address);
        shadowOf(mDevice).setName(NAME);
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        mAdvertisement = new ScanResult(mDevice, ScanRecord.parseFromBytes(record), -50, 0);
        for (int i = 0; i < 6; i++) {
            timers[i * 3] = (byte) (1 << 6 | 6 + i);
        }
        if (accepting) {
            shadowOf(mDevice).setGattConnectionInterceptor(this::accept);
        }
    }

    /** Starts or stops advertising: a scan finds the repeller only while it is in range. */
    public void setInRange(boolean inRange) {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        if (inRange) {
            scanner.addScanResult(mAdvertisement);
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                mMain.post(() -> scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, mAdvertisement));
            }
        } else {
            Set<ScanResult> results = ReflectionHelpers.getField(scanner, "scanResults");
            results.remove(mAdvertisement);
        }
    }

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    /** Drops the connection from the repeller's side. */
    public void switchOff() {
        mGatt.disconnect();
    }

    private void accept(BluetoothGatt gatt) {
        mGatt = gatt;
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Relay(app));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{STATUS, TIMERS, TIME_SYNC, CODE}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(answer(uuid));
            service.addCharacteristic(characteristic);
        }
        shadowOf(gatt).addDiscoverableService(service);
        gatt.connect();
    }

    private byte[] answer(String uuid) {
        switch (uuid) {
            case STATUS:
                return new byte[]{(byte) battery, (byte) mode, (byte) level, (byte) cycle, (byte) flags};
            case TIMERS:
                return timers.clone();
            case TIME_SYNC:
                return time.clone();
            default:
                return code.getBytes(StandardCharsets.US_ASCII);
        }
    }

    private void apply(String uuid, byte[] value) {
        switch (uuid) {
            case STATUS:
                if (value[0] == 0x10) {
                    level = value[1];
                } else if (value[0] == 0x11) {
                    mode = value[1];
                    cycle = value[2];
                } else if (value[0] == 0x20) {
                    flags = value[1] != 0 ? flags | SILENT : flags & ~SILENT;
                }
                break;
            case TIMERS:
                timers[value[0] * 3] = (byte) (value[1] << 6 | value[2]);
                timers[value[0] * 3 + 1] = value[3];
                timers[value[0] * 3 + 2] = value[4];
                break;
            case TIME_SYNC:
                time = Arrays.copyOf(value, 3);
                break;
            default:
                code = new String(value, StandardCharsets.US_ASCII);
        }
    }

    /** Sits between the shadow and the app's callback: answers from the state, calls back later. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        Relay(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mMain.post(() -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mMain.post(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] stale, int status) {
            byte[] value = answer(characteristic.getUuid().toString());
            mMain.post(() -> {
                characteristic.setValue(value);
                mApp.onCharacteristicRead(gatt, characteristic, value, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            apply(characteristic.getUuid().toString(), characteristic.getValue());
            mMain.post(() -> mApp.onCharacteristicWrite(gatt, characteristic, status));
        }
    }
}
